/*
 * Scans for Wi-Fi networks, checks Wi-Fi and cellular state, and joins a network by SSID,
 * reporting results to native code. scan registers wifiScanReceiver on first use and starts a
 * scan; the receiver picks success or failure, unregisters itself and sends each result through
 * scanResult. connect uses a network request on Q and later, and an added open-network
 * configuration before that, and reports through connectSuccess. m_wifiScanReceiverRegistered is
 * shared between scan and the two handlers, so the receiver is registered at most once at a time.
 */
package com.welmeza.guioapp.java;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

import java.util.List;

public class WiFiController {

    private Context m_context;
    private WifiManager m_wifiManager;
    private ConnectivityManager m_connectivityManager;
    private IntentFilter m_filter;
    /**
     * Set when scan registers the receiver and cleared when a handler unregisters it, so repeated
     * scans before a result don't register it twice.
     */
    private boolean m_wifiScanReceiverRegistered = false;
    /** The network request of the last connect on Q and later; the next connect releases it. */
    private ConnectivityManager.NetworkCallback m_networkCallback;

    /**
     * EXTRA_RESULTS_UPDATED exists only from M on, so on older versions it reads as false and the
     * broadcast is treated as a success.
     */
    private final BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent.getBooleanExtra(
                    WifiManager.EXTRA_RESULTS_UPDATED, false);
            if (success) {
                handleScanSuccess();
            } else {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    handleScanFailure();
                else
                    handleScanSuccess();
            }
        }
    };

    public WiFiController(Context androidContext) {
        m_context = androidContext;

        m_wifiManager = (WifiManager) m_context.getSystemService(Context.WIFI_SERVICE);
        m_connectivityManager = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        m_filter = new IntentFilter();
        m_filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    }

    /**
     * On M and later, true if any network has cellular transport. Before M, true if the mobile
     * network is connected or connecting, and a missing mobile NetworkInfo counts as not enabled.
     */
    public boolean isDataEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network[] networks = m_connectivityManager.getAllNetworks();
            for (int i = 0; i < networks.length; i++) {
                NetworkCapabilities nc = m_connectivityManager.getNetworkCapabilities(networks[i]);
                if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                    return true;
            }
        } else {
            NetworkInfo mobile = m_connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo.State state = mobile != null ? mobile.getState() : null;
            if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)
                return true;
        }

        return false;
    }

    public boolean isWiFiEnabled() {
        return m_wifiManager.isWifiEnabled();
    }

    /**
     * Returns whether the scan was started; results come later through the receiver, which stays
     * registered until a result broadcast arrives.
     */
    public boolean scan() {
        if (!m_wifiScanReceiverRegistered) {
            m_wifiScanReceiverRegistered = true;
            m_context.registerReceiver(wifiScanReceiver, m_filter);
        }
        return m_wifiManager.startScan();
    }

    public String currentWiFiSsid() {
        return m_wifiManager.getConnectionInfo().getSSID();
    }

    private void handleScanSuccess() {
        if (m_wifiScanReceiverRegistered) {
            m_wifiScanReceiverRegistered = false;
            m_context.unregisterReceiver(wifiScanReceiver);
        }
        scanSuccess(true);
        List<ScanResult> results = m_wifiManager.getScanResults();
        for (ScanResult r : results) {
            scanResult(r.SSID, r.level);
        }
    }

    /**
     * Reports failure but still sends whatever results the manager holds, which may come from an
     * earlier scan.
     */
    private void handleScanFailure() {
        if (m_wifiScanReceiverRegistered) {
            m_wifiScanReceiverRegistered = false;
            m_context.unregisterReceiver(wifiScanReceiver);
        }
        scanSuccess(false);
        List<ScanResult> results = m_wifiManager.getScanResults();
        for (ScanResult r : results) {
            scanResult(r.SSID, r.level);
        }
    }

    /**
     * From Q onward the network request reports through connectSuccess when the network is
     * available or unavailable. Older versions add the SSID as an open network.
     */
    void connect(String ssid) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WifiNetworkSpecifier specifier =
                    new WifiNetworkSpecifier.Builder()
                            .setSsid(ssid)
                            .build();
            // Dropping the internet capability lets the request match a network without internet
            // access, which a default request would otherwise require.
            NetworkRequest request =
                    new NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            // Remove the internet capability request.
                            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .setNetworkSpecifier(specifier)
                            .build();
            // Releasing the previous request first keeps only one active; otherwise each connect
            // would leave another request registered.
            if (m_networkCallback != null) {
                m_connectivityManager.unregisterNetworkCallback(m_networkCallback);
            }
            m_networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    connectSuccess(true);
                }

                @Override
                public void onUnavailable() {
                    connectSuccess(false);
                }

                // Losing the network later is not reported to native code.
                @Override
                public void onLost(Network network) {
                }
            };
            m_connectivityManager.requestNetwork(request, m_networkCallback);
        } else {
            WifiConfiguration wifi = new WifiConfiguration();
            // WifiConfiguration expects an ASCII SSID in double quotes, so an SSID Lab is stored
            // as "Lab" with the quotes.
            wifi.SSID = String.format("\"%s\"", ssid);
            wifi.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            int netid = m_wifiManager.addNetwork(wifi);
            // addNetwork returns -1 when the configuration is rejected, which is reported as a
            // failed connect.
            if (netid == -1) {
                connectSuccess(false);
                return;
            }
            // The device disconnects, enables the new id and reconnects; the reported result only
            // says whether reconnect was accepted, not whether the link came up.
            m_wifiManager.disconnect();
            m_wifiManager.enableNetwork(netid, true);
            boolean connected = m_wifiManager.reconnect();
            connectSuccess(connected);
        }
    }

    private native void scanResult(String ssid, int level);

    private native void scanSuccess(boolean success);

    private native void connectSuccess(boolean success);
}
