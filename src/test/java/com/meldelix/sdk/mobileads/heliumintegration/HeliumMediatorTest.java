package com.meldelix.sdk.mobileads.heliumintegration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.chartboost.heliumsdk.HeliumSdk;
import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.config.MediatorContext;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeliumMediatorTest {

    private final List<String> mReports = new ArrayList<>();

    private void startWithContext(String contextJson) {
        MediatorContext mediatorContext = new MediatorContext();
        mediatorContext.setContextJsonString(contextJson);
        AdsDelegate delegate = (AdsDelegate) Proxy.newProxyInstance(
            AdsDelegate.class.getClassLoader(), new Class<?>[] {AdsDelegate.class},
            (proxy, method, args) -> {
                if (method.getName().equals("mediatorSdkInitializationFinished")) {
                    mReports.add(args[0] + ":" + args[1]);
                }
                return null;
            });
        HeliumMediator mediator = new HeliumMediator();
        mediator.initialize(RuntimeEnvironment.getApplication(), delegate, null, mediatorContext);
        mediator.initializeSdkIfNecessary();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportsInitializationOnlyWhenHeliumStarts() {
        startWithContext("{\"appId\": \"app-1\", \"appSignature\": \"\"}");
        assertTrue(mReports.isEmpty());

        startWithContext("{\"appId\": \"app-1\", \"appSignature\": \"sig-1\"}");
        assertEquals(List.of(HeliumSdk.class.getName() + ":" + HeliumSdk.getVersion()), mReports);
        assertTrue(HeliumSdk.isStarted());
    }
}
