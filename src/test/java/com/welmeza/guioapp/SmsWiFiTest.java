/*
 * Checks SmsController's sending and receiving and MainActivity's Wi-Fi and mobile-data helpers
 * against Robolectric's shadowed system services. Outcomes that arrive later, such as SMS status
 * broadcasts, scan results and network callbacks, are triggered by hand and then checked in the
 * native call log. Synchronous queries are checked through their return values.
 */
package com.welmeza.guioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;
import com.welmeza.guioapp.java.MainActivity;
import com.welmeza.guioapp.java.SmsController;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class SmsWiFiTest {

    /**
     * The managers are taken from the same activity, so their shadows are the ones the helpers
     * query.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
    private final ConnectivityManager connectivityManager =
            (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

    @Test
    public void longSmsIsSentAsOneMultipartMessageThenDeliveredOrFailed() throws Exception {
        // A phone's SMS service, which divideMessage asks for its preferred subscription.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
        // 200 characters exceed one SMS, so divideMessage splits the text and sendSms has to send
        // it as a multipart message.
        String text = "0123456789".repeat(20);
        new SmsController(activity).sendSms("+15551234567", text);
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+15551234567", sent.getDestinationAddress());
        List<String> parts = SmsManager.getDefault().divideMessage(text);
        assertTrue(parts.size() > 1);
        assertEquals(parts, sent.getParts());

        // Only the first part's delivery report and the sent reports of the first two parts are
        // fired: delivery maps to smsDelivered, a sent OK adds nothing, and
        // RESULT_ERROR_NO_SERVICE (4) becomes smsError with that code.
        sent.getDeliveryIntents().get(0).send();
        sent.getSentIntents().get(0).send(activity, Activity.RESULT_OK, null);
        sent.getSentIntents().get(1).send(activity, SmsManager.RESULT_ERROR_NO_SERVICE, null);
        idleMainLooper();
        assertEquals(List.of("smsDelivered()", "smsError(4, Error sending sms)"), NativeSide.CALLS);
    }

    @Test
    public void receivedSmsReachesTheNativeSideAndEmptyPdusAreAnError() {
        // The controller has to exist for the broadcasts below to be received; the instance itself
        // is not kept.
        new SmsController(activity);
        // An SMS-DELIVER from +15551234567 whose GSM 7-bit text is "hi".
        byte[] pdu = {0x00, 0x04, 0x0B, (byte) 0x91, 0x51, 0x55, 0x21, 0x43, 0x65, (byte) 0xF7, 0x00, 0x00,
                0x62, 0x21, (byte) 0x81, 0x10, 0x00, 0x00, 0x00, 0x02, (byte) 0xE8, 0x34};
        Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The messages from all PDUs in one broadcast are joined, so two copies of hi arrive as
        // hihi.
        activity.sendBroadcast(received.putExtra("pdus", new Object[] {pdu, pdu}));
        // An empty pdus array is reported as an error rather than as an empty message.
        activity.sendBroadcast(new Intent(received).putExtra("pdus", new Object[0]));
        idleMainLooper();
        assertEquals(List.of("smsReceived(+15551234567, hihi)", "smsError(-1, Error receiving sms)"), NativeSide.CALLS);
    }

    @Test
    public void wiFiAndDataStateComeFromTheSystem() {
        wifiManager.setWifiEnabled(false);
        assertFalse(activity.isWiFiEnabled());
        wifiManager.setWifiEnabled(true);
        assertTrue(activity.isWiFiEnabled());

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(wifiManager).setConnectionInfo(info);
        // The SSID comes back in the quoted form that WifiInfo reports.
        assertEquals("\"home\"", activity.getCurrentWiFiSsid());

        shadowOf(connectivityManager).clearAllNetworks();
        assertFalse(activity.isDataEnabled());
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        // Both calls build a Network with id 5; Network equality goes by id, so the cellular
        // capabilities attach to the added network.
        shadowOf(connectivityManager).addNetwork(ShadowNetwork.newInstance(5), null);
        shadowOf(connectivityManager).setNetworkCapabilities(ShadowNetwork.newInstance(5), cellular);
        assertTrue(activity.isDataEnabled());
    }

    @Test
    public void scanReportsItsResultsOrTheCachedOnesOnFailure() {
        ScanResult accessPoint = new ScanResult();
        accessPoint.SSID = "home";
        accessPoint.level = -40;
        // The first scan's results broadcast says results were updated, giving scanSuccess(true)
        // and then one scanResult per access point.
        assertTrue(activity.startWiFiScan());
        shadowOf(wifiManager).setScanResults(List.of(accessPoint));
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        idleMainLooper();
        // Robolectric answers this scan as a failed one: its broadcast says no results were updated.
        assertTrue(activity.startWiFiScan());
        // A failed scan still reports the results the WifiManager last held, so home appears again
        // after scanSuccess(false).
        idleMainLooper();
        assertEquals(List.of("scanSuccess(true)", "scanResult(home, -40)", "scanSuccess(false)", "scanResult(home, -40)"),
                NativeSide.CALLS);
    }

    @Test
    public void connectReportsWhetherTheNetworkCameUpAndReplacesTheLastRequest() {
        activity.connectWiFi("home");
        shadowOf(connectivityManager).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(7));
        // A new request leaves exactly one callback registered, the new one, and its onUnavailable
        // reports false.
        activity.connectWiFi("elsewhere");
        List<ConnectivityManager.NetworkCallback> callbacks = List.copyOf(shadowOf(connectivityManager).getNetworkCallbacks());
        assertEquals(1, callbacks.size());
        callbacks.get(0).onUnavailable();
        assertEquals(List.of("connectSuccess(true)", "connectSuccess(false)"), NativeSide.CALLS);
    }
}
