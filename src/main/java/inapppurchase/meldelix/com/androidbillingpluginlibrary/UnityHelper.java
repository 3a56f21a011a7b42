package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends JSON messages to a Unity game object. Every result has "success". A success carries
 * "data" when there is any. An error carries "code" and, when given, "message", "data" and
 * "diagnostics". A native exception carries "exception" (the class name), "message" and
 * "diagnostics" instead of a code. A log message carries "tag", "level", "code" and "message".
 * A null value in a data map is sent as JSON null.
 */
public class UnityHelper {

	private static final String LOG_TAG = "GooglePlayBilling";

	public static void UnitySendSuccessMessage(String gameObjectName, String callbackName, Map<String, Object> data)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("success", true);
			if (data != null)
			{
				json.put("data", new JSONObject(data));
			}
		}
		catch (JSONException e)
		{
			Log.e(LOG_TAG, "UnitySendSuccessMessage:: could not build the message", e);
		}
		send(gameObjectName, callbackName, json);
	}

	public static void UnitySendErrorMessage(String gameObjectName, String callbackName, int errorCode)
	{
		sendError(gameObjectName, callbackName, errorCode, null, null, null);
	}

	public static void UnitySendErrorMessage(String gameObjectName, String callbackName, int errorCode, String errorMessage)
	{
		sendError(gameObjectName, callbackName, errorCode, errorMessage, null, null);
	}

	public static void UnitySendErrorMessage(String gameObjectName, String callbackName, int errorCode, Map<String, Object> data)
	{
		sendError(gameObjectName, callbackName, errorCode, null, data, null);
	}

	public static void UnitySendErrorWithDiagnostics(String gameObjectName, String callbackName, int errorCode, String diagnostics)
	{
		sendError(gameObjectName, callbackName, errorCode, null, null, diagnostics);
	}

	public static void UnitySendNativeException(String gameObjectName, String callbackName, Exception exception, String diagnostics)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("success", false);
			json.put("exception", exception.getClass().getName());
			json.put("message", exception.getMessage());
			json.put("diagnostics", diagnostics);
		}
		catch (JSONException e)
		{
			Log.e(LOG_TAG, "UnitySendNativeException:: could not build the message", e);
		}
		send(gameObjectName, callbackName, json);
	}

	/**
	 * Writes the message to the Android log at the given level and tag, and sends it to Unity.
	 */
	public static void UnitySendLogMessage(String gameObjectName, String callbackName, String tag, int level, int code, String message)
	{
		Log.println(level, tag, code + ": " + message);
		JSONObject json = new JSONObject();
		try
		{
			json.put("tag", tag);
			json.put("level", level);
			json.put("code", code);
			json.put("message", message);
		}
		catch (JSONException e)
		{
			Log.e(LOG_TAG, "UnitySendLogMessage:: could not build the message", e);
		}
		send(gameObjectName, callbackName, json);
	}

	private static void sendError(String gameObjectName, String callbackName, int errorCode, String errorMessage, Map<String, Object> data, String diagnostics)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("success", false);
			json.put("code", errorCode);
			json.put("message", errorMessage);
			if (data != null)
			{
				json.put("data", new JSONObject(data));
			}
			json.put("diagnostics", diagnostics);
		}
		catch (JSONException e)
		{
			Log.e(LOG_TAG, "sendError:: could not build the message", e);
		}
		send(gameObjectName, callbackName, json);
	}

	private static void send(String gameObjectName, String callbackName, JSONObject json)
	{
		UnityPlayer.UnitySendMessage(gameObjectName, callbackName, json.toString());
	}
}
