/*
 * Shadow classes, one per bridge class, turn each native call into a formatted string in CALLS.
 * Tests on the main thread read CALLS directly after idling the looper, while calls made from
 * other threads are polled for with await. The Provider lets Robolectric empty CALLS between
 * tests, so each test sees only its own calls.
 */
package com.welmeza.guioapp;

import com.welmeza.guioapp.java.MainActivity;
import com.welmeza.guioapp.java.MainUtilities;
import com.welmeza.guioapp.java.SmsController;
import com.welmeza.guioapp.java.UsbController;
import com.welmeza.guioapp.java.WiFiController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the app's native (Qt/C++) side: Robolectric shadows with one implementation for
 * each native method of the bridge. Each call, name and arguments, is appended to one ordered log
 * that tests and the example read, and printed as it arrives.
 */
public final class NativeSide {

    /**
     * Synchronized because calls can arrive from background threads, such as expression
     * evaluation; iterating still has to lock the list itself, as await does.
     */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

    /**
     * Formats the call as name(arg1, arg2), expanding an Object[] argument:
     * call("productPurchased", new String[] {"a", "b"}, 5L) logs productPurchased([a, b], 5), and
     * a null argument prints as null.
     */
    private static void call(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            call.append(i > 0 ? ", " : "").append(args[i] instanceof Object[]
                    ? Arrays.toString((Object[]) args[i]) : String.valueOf(args[i]));
        }
        CALLS.add(call.append(')').toString());
        System.out.println("native: " + call);
    }

    /** Waits up to five seconds for a call that starts with the prefix, for calls made off the main thread. */
    public static String await(String prefix) throws InterruptedException {
        // 500 rounds of 10 ms give the five-second limit, and null is returned when nothing
        // matched in time.
        for (int i = 0; i < 500; i++) {
            // Iterating a synchronized list needs the list's own lock, or a concurrent add could
            // throw ConcurrentModificationException; the lock is released before sleeping so
            // writers are not held up.
            synchronized (CALLS) {
                // The first matching entry in log order wins, so a prefix must be specific enough
                // to tell repeated calls apart.
                for (String call : CALLS) {
                    if (call.startsWith(prefix)) {
                        return call;
                    }
                }
            }
            Thread.sleep(10);
        }
        return null;
    }

    /**
     * Clears only the log, the one piece of state held here.
     */
    @Resetter
    public static void reset() {
        CALLS.clear();
    }

    /** Has Robolectric run the resetter between tests. */
    public static final class Provider implements ShadowProvider {
        @Override
        public void reset(ClassTracker classTracker) {
            NativeSide.reset();
        }

        /**
         * No packages or shadows are contributed; the provider supplies nothing but the reset
         * hook.
         */
        @Override
        public String[] getProvidedPackageNames() {
            return new String[0];
        }

        @Override
        public Collection<Map.Entry<String, String>> getShadows() {
            return Collections.emptyList();
        }
    }

    /**
     * Extending ShadowActivity keeps the usual activity shadow for MainActivity, so
     * shadowOf(activity) still returns a ShadowActivity that records started activities and
     * results, as the other tests need.
     */
    @Implements(MainActivity.class)
    public static class ShadowMainActivity extends ShadowActivity {
        @Implementation
        protected void mainActivityResumed() {
            call("mainActivityResumed");
        }

        @Implementation
        protected void mainActivityPaused() {
            call("mainActivityPaused");
        }

        @Implementation
        protected void fileSelectedPath(String path) {
            call("fileSelectedPath", path);
        }

        @Implementation
        protected void billingClientMessage(String message) {
            call("billingClientMessage", message);
        }

        @Implementation
        protected void purchasingUnsupported() {
            call("purchasingUnsupported");
        }

        @Implementation
        protected void purchasesEmpty() {
            call("purchasesEmpty");
        }

        @Implementation
        protected void billingClientError(int errorCode, String errorMessage) {
            call("billingClientError", errorCode, errorMessage);
        }

        @Implementation
        protected void skuDetailsChanged(String sku, String price) {
            call("skuDetailsChanged", sku, price);
        }

        /**
         * purchaseInfo is logged expanded, which is the form the billing tests match with a
         * regular expression.
         */
        @Implementation
        protected void productPurchased(String[] purchaseInfo, long purchaseTime) {
            call("productPurchased", purchaseInfo, purchaseTime);
        }

        @Implementation
        protected void billingClientInitialized(boolean success) {
            call("billingClientInitialized", success);
        }
    }

    /**
     * MainUtilities' native methods are static, so these implementations are static too.
     */
    @Implements(MainUtilities.class)
    public static class ShadowMainUtilities {
        @Implementation
        protected static void expressionEvaluated(String uid, double result, boolean success) {
            call("expressionEvaluated", uid, result, success);
        }

        @Implementation
        protected static void utilitiesIntentError(String message) {
            call("utilitiesIntentError", message);
        }

        @Implementation
        protected static void appReviewFlowComplete(boolean result) {
            call("appReviewFlowComplete", result);
        }

        @Implementation
        protected static void appUpdateAvailable(boolean result) {
            call("appUpdateAvailable", result);
        }
    }

    @Implements(UsbController.class)
    public static class ShadowUsbController {
        @Implementation
        protected void usbError(int errorCode, String err) {
            call("usbError", errorCode, err);
        }

        @Implementation
        protected void usbBaudRateChanged(int newBaudRate) {
            call("usbBaudRateChanged", newBaudRate);
        }

        @Implementation
        protected void usbDeviceAttached(boolean attached) {
            call("usbDeviceAttached", attached);
        }

        @Implementation
        protected void usbDataReceived(String usbData) {
            call("usbDataReceived", usbData);
        }

        @Implementation
        protected void usbDeviceConnected(boolean connected) {
            call("usbDeviceConnected", connected);
        }
    }

    @Implements(WiFiController.class)
    public static class ShadowWiFiController {
        @Implementation
        protected void scanResult(String ssid, int level) {
            call("scanResult", ssid, level);
        }

        @Implementation
        protected void scanSuccess(boolean success) {
            call("scanSuccess", success);
        }

        @Implementation
        protected void connectSuccess(boolean success) {
            call("connectSuccess", success);
        }
    }

    @Implements(SmsController.class)
    public static class ShadowSmsController {
        @Implementation
        protected void smsError(int code, String errorMessage) {
            call("smsError", code, errorMessage);
        }

        @Implementation
        protected void smsDelivered() {
            call("smsDelivered");
        }

        @Implementation
        protected void smsReceived(String number, String text) {
            call("smsReceived", number, text);
        }
    }
}
