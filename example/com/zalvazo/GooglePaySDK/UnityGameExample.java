package com.zalvazo.GooglePaySDK;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Unity can't run here, so this does a Unity game's part under Robolectric. Every step
 * of the plug-in is logged, and the Unity stand-in logs each message that the game receives under
 * the tag "Unity". The billing stand-in is left unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    @Test
    public void play() {
        ShadowLog.stream = System.out;
        Activity unityActivity = Robolectric.buildActivity(Activity.class).setup().get();

        GooglePaySDKBridge.enableDebug(true, false);
        GooglePaySDKBridge.bind(unityActivity, "GooglePayObject");
        frame();
        System.out.println("isFeatureSupported(0): " + GooglePaySDKBridge.isFeatureSupported(0));
        System.out.println("isFeatureSupported(1): " + GooglePaySDKBridge.isFeatureSupported(1));
        GooglePaySDKBridge.StartQuery("0");
        frame();
        GooglePaySDKBridge.StartPay("gold_100");
        frame();
        GooglePaySDKBridge.StartSubscribe("vip_monthly");
        frame();
        GooglePaySDKBridge.StartQuery("1");
        frame();
        GooglePaySDKBridge.onDestroy();
        frame();
    }

    /** Lets the main looper run, as Unity's frames would. */
    private static void frame() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
