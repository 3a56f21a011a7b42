package com.meldelix.sdk.mobileads.unity;

import com.meldelix.sdk.mobileads.AdsTrackDelegate;

/**
 * Forwards track calls to Unity as one ":"-delimited string of eight fields. Calls made before a
 * Unity object name is set are dropped.
 */
public class UnityAdsTrackDelegate implements AdsTrackDelegate, UnityNativeInterface {

    private static String LOG_TAG = "UnityAdsTrackDelegate";
    private String mUnityObjectName;
    private static final String ZADE_TRACING_COUNTER = "ZADE_tracing";
    private static final String UNITY_MESSAGE_DELIMITER = ":";
    private static final String DELIMITER_SUBSTITUTE = "-";

    public UnityAdsTrackDelegate(String unityObjectName) {
        this.mUnityObjectName = unityObjectName;
    }
    
    public void makeTrackCall(String category,
                    String counterName,
                    String level,
                    String param1,
                    String param2,
                    String param3,
                    String extraData,
                    String deviceType) {

        //early exit if no game object set yet
        if (mUnityObjectName == null) {
            return;
        }

        //skip processing of ZADE_TRACING calls
        if (category.equalsIgnoreCase(ZADE_TRACING_COUNTER)) {
            // Tracing calls are dropped. category must be non-null and is matched ignoring case.
            return;
        }

        //make sure the level, param and extra data fields don't contain
        //the ":" token since that is what we are using to break the tokens
        //up in the unity side. Null fields are passed on as blank strings.
        //We just need to convert the ":" delimiter token to some other delimiter
        //token using the sanitizeString method
        level = sanitizeString(level);
        param1 = sanitizeString(param1);
        param2 = sanitizeString(param2);
        param3 = sanitizeString(param3);
        extraData = sanitizeString(extraData);
        // category and counterName are not sanitized, so they must not contain ":". Example: a
        // null level and param1 "a:b" give "cat:cnt::a-b:...".
        deviceType = sanitizeString(deviceType);

        //construct the message string that will be passed down to the unity layer
        String message = category + UNITY_MESSAGE_DELIMITER
                + counterName + UNITY_MESSAGE_DELIMITER
                + level + UNITY_MESSAGE_DELIMITER
                + param1 + UNITY_MESSAGE_DELIMITER
                + param2 + UNITY_MESSAGE_DELIMITER
                + param3 + UNITY_MESSAGE_DELIMITER
                + extraData + UNITY_MESSAGE_DELIMITER
                + deviceType;

        //send the message
        UnityHelper.sendMessageInBackground(mUnityObjectName, "OnMakeTrackCall", message);
    }


    //method to handle any null value being passed in as empty string
    private String sanitizeString (String input) {
        // Null becomes "" and every ":" becomes "-", so each field stays one token.
        if (input == null) {
            return "";
        } else {
            return input.replace(UNITY_MESSAGE_DELIMITER, DELIMITER_SUBSTITUTE);
        }
    }


}
