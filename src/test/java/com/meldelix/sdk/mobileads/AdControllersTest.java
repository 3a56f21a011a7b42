package com.meldelix.sdk.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.chartboost.heliumsdk.HeliumSdk;
import com.meldelix.sdk.mobileads.config.MediatorContext;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The controllers' rules, with the Helium stand-in and recording fakes of the services.
 */
@RunWith(RobolectricTestRunner.class)
public class AdControllersTest {

    private final List<String> mCalls = new ArrayList<>();
    private final Map<String, List<LineItem>> mInventory = new HashMap<>();
    private Activity mActivity;
    private HandlerThread mThread;
    private DefaultAdFactory mFactory;

    @Before
    public void setUp() throws Exception {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        setMediator(MediatorType.HELIUM);
        HeliumSdk.start(mActivity, "app", "signature", error -> { });
        AdConfiguration config = fake(AdConfiguration.class, null);
        AdReportService report = fake(AdReportService.class, "r.");
        mThread = new HandlerThread("test");
        DefaultAdFactory.DefaultAdFactoryParameters p = new DefaultAdFactory.DefaultAdFactoryParameters();
        p.mConfiguration = config;
        p.mRemoteService = fake(AdRemoteService.class, "s.");
        p.mReportService = report;
        p.mLocalStorage = new DefaultAdLocalStorage(config, mThread);
        p.mIncentivizedCreditQueue = new DefaultIncentivizedCreditQueue(report, config);
        p.mAdServices = Collections.emptyMap();
        p.mHandlerThread = mThread;
        p.mAppId = "app";
        mFactory = new DefaultAdFactory(p);
        AdsDelegate adsDelegate = fake(AdsDelegate.class, "a.");
        mFactory.start(mActivity, adsDelegate, null);
        mFactory.setAdsDelegate(adsDelegate);
        idle();
        mCalls.clear();
    }

    @After
    public void tearDown() throws Exception {
        mFactory.destroy();
        mThread.join(2000);
    }

    @Test
    public void wrongSlotTypeOrNoContentFailsTheLoad() throws Exception {
        serve("wrong", "Rewarded", true);
        serve("empty", "Interstitial", false);
        InterstitialAd ad = mFactory.createInterstitialAd(mActivity, "wrong", "empty");
        ad.setDelegate(fake(InterstitialAdDelegate.class, "d."));

        ad.precache();
        idle();

        assertTrue(has("r.reportFailedLoad wrong InvalidAd"));
        assertTrue(has("r.reportFailedLoad empty InvalidAd"));
        assertEquals(1, count("d.onFailedToLoadAd empty"));
        assertFalse(has("d.onLoadedAd"));
    }

    @Test
    public void missingAdapterFactoryFailsTheLoad() throws Exception {
        setMediator(MediatorType.GAM);
        serve("inter", "Interstitial", true);
        InterstitialAd ad = mFactory.createInterstitialAd(mActivity, "inter");
        ad.setDelegate(fake(InterstitialAdDelegate.class, "d."));

        ad.precache();
        idle();

        assertTrue(has("r.reportFailedLoad inter AdapterFailed"));
        assertTrue(has("d.onFailedToLoadAd inter"));
    }

    @Test
    public void prestitialShownWhileLoadingWaitsForTheAd() throws Exception {
        serve("wait", "Interstitial", true);
        PrestitialAd ad = mFactory.createPrestitialAd(mActivity, "wait");
        ad.setDelegate(fake(PrestitialAdDelegate.class, "p."));

        ad.precache();
        ad.showIfAvailable();
        idle();

        assertEquals(List.of("p.onLoadedAd wait", "p.onDisplayedAd wait", "p.onDismissedAd wait false"),
                mCalls.stream().filter(call -> call.startsWith("p.")).collect(Collectors.toList()));
    }

    @Test
    public void bannerWithoutAnAdapterFailsAndRequestsOnlyWhileShown() throws Exception {
        serve("ban", "Banner", true);
        BannerView banner = mFactory.createBannerView(mActivity, "ban", 320, 50);
        banner.setDelegate(fake(BannerAdDelegate.class, "b."));

        banner.onViewShown();
        banner.onViewHidden();
        idle();
        assertFalse(has("b."));

        banner.onViewShown();
        idle();
        assertTrue(has("r.reportFailedLoad ban AdapterFailed"));
        assertTrue(has("b.onFailedAd ban"));
        assertEquals(2, count("s.selectAds ban"));
    }

    @Test
    public void bannerRequestsOnceRejectsOtherSlotTypesAndStopsOnDestroy() throws Exception {
        serve("ban", "Banner", true);
        serve("wrong", "Interstitial", true);
        BannerView banner = mFactory.createBannerView(mActivity, "ban", 320, 50);
        banner.setDelegate(fake(BannerAdDelegate.class, "b."));
        BannerView wrong = mFactory.createBannerView(mActivity, "wrong", 320, 50);
        wrong.setDelegate(fake(BannerAdDelegate.class, "w."));

        banner.onViewShown();
        banner.onViewShown();
        wrong.onViewShown();
        banner.destroy();
        idle();
        banner.onViewShown();
        idle();

        assertEquals(1, count("s.selectAds ban"));
        assertFalse(has("b."));
        assertTrue(has("r.reportFailedLoad wrong InvalidAd"));
        assertTrue(has("w.onFailedAd wrong"));
    }

    private void serve(String slot, String type, boolean withContent) throws Exception {
        JSONObject json = new JSONObject().put("lineItemId", 7).put("adSlotName", slot)
                .put("adSlotType", type).put("impressionId", "imp-" + slot).put("prestitialLoadInterval", 60);
        if (withContent) {
            json.put("contents", new JSONArray().put(new JSONObject()
                    .put("contentClass", "THIRDPARTY").put("vic", "placement-" + slot)));
        }
        mInventory.put(slot, List.of(new LineItem(json)));
    }

    private static void setMediator(MediatorType type) throws Exception {
        Field field = MeldelixAdsManager.class.getDeclaredField("mMediatorContext");
        field.setAccessible(true);
        ((MediatorContext) field.get(null)).setMediatorType(type);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean has(String prefix) {
        return mCalls.stream().anyMatch(call -> call.startsWith(prefix));
    }

    private long count(String call) {
        return mCalls.stream().filter(call::equals).count();
    }

    /**
     * A fake that records each call as "prefix + method + its text arguments" (prefix null: not
     * recorded) and answers selectAds from the inventory on the main looper.
     */
    @SuppressWarnings("unchecked")
    private <T> T fake(Class<T> type, String prefix) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : prefix;
            }
            if (method.getName().equals("selectAds")) {
                String slot = (String) args[0];
                SelectAdsListener listener = (SelectAdsListener) args[1];
                new Handler(Looper.getMainLooper()).post(() -> listener.onSelectAdsSuccess(slot,
                        mInventory.getOrDefault(slot, Collections.emptyList())));
            }
            if (prefix != null) {
                StringBuilder call = new StringBuilder(prefix + method.getName());
                for (Object arg : args == null ? new Object[0] : args) {
                    if (arg instanceof String || arg instanceof Boolean || arg instanceof Enum) {
                        call.append(' ').append(arg);
                    }
                }
                mCalls.add(call.toString());
            }
            Class<?> returnType = method.getReturnType();
            return returnType == boolean.class ? Boolean.FALSE : returnType == int.class
                    ? (Object) 0 : returnType == float.class ? (Object) 1f : null;
        });
    }
}
