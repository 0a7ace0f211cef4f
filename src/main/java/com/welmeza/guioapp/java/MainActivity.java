/*
 * Bridges a Qt-based Android activity to platform features that native code reaches through its
 * public methods: USB serial, Wi-Fi status and scanning, optional SMS, file picking and Google
 * Play in-app billing. Native code calls methods such as initializeBillingClient, purchase and
 * connectWiFi, and results come back through the private native callbacks. Billing starts with
 * initializeBillingClient, which connects and runs a first SKU query; queryPurchases,
 * getSkuDetails, purchase and consumePurchase refuse to run until setup has finished. The USB and
 * Wi-Fi controllers are built in onCreate. Lifecycle events reach native code only after
 * registerNativesComplete has been called.
 */
package com.welmeza.guioapp.java;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.qtproject.qt5.android.bindings.QtActivity;

/**
 * Receives Play purchase results directly, because initializeBillingClient passes this activity to
 * setListener.
 */
public class MainActivity extends QtActivity implements PurchasesUpdatedListener {
    private UsbController m_usbController;

    // Switch to true to enable sending SMS.
    // If enabled, make sure to add:
    // <uses-permission android:name="android.permission.SEND_SMS" />
    // to AndroidManifest.xml
    private final static boolean ENABLE_SMS = false;
    private SmsController m_smsController = null;

    private WiFiController m_wifiController = null;

    /**
     * Created only by initializeBillingClient, so it stays null until native code calls that
     * method.
     */
    private BillingClient m_billingClient;
    /**
     * Guards every public billing call. It becomes true when setup finishes, whether or not setup
     * succeeded, and false on disconnect.
     */
    private boolean m_billingClientReady = false;
    /**
     * Filled by the last successful SKU query. purchase() searches it to find the SkuDetails it
     * needs to launch a billing flow.
     */
    private List<SkuDetails> m_skuDetailsList;
    /**
     * Set to true just before the SKU query that runs during setup, so that a failed first query
     * raises no user message. The response handler clears it again.
     */
    private boolean m_ignoreBillingResponse = false;

    /**
     * Set by registerNativesComplete. It keeps onResume and onPause from calling native methods
     * before they are registered.
     */
    private boolean m_nativesRegistered =  false;

    // Called from onResume(), after natives are loaded and registered.
    private native void mainActivityResumed();

    // Called from onPause().
    private native void mainActivityPaused();

    // Called from fileSelected(Uri uri).
    private native void fileSelectedPath(String path);

    // Called from handleOtherBillingResponseCodes() and handlePurchase().
    private native void billingClientMessage(String message);

    // Called from handleOtherBillingResponseCodes().
    private native void purchasingUnsupported();

    // Called from handlePurchasesQueried().
    private native void purchasesEmpty();

    // Called from purchase(), consumePurchase(),
    // queryPurchases(), and getSkuDetails().
    private native void billingClientError(int errorCode, String errorMessage);

    // Called from querySkuDetails()
    private native void skuDetailsChanged(String sku, String price);

    // Called from handlePurchase().
    private native void productPurchased(
            String[] purchaseInfo, long purchaseTime);

    // Called from onBillingSetupFinished() and onBillingServiceDisconnected().
    private native void billingClientInitialized(boolean success);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These controllers are not dependent on native libraries.
        m_usbController = new UsbController(this);
        // The Wi-Fi controller is always created here, so the null checks in the Wi-Fi methods
        // below only matter if onCreate has not run.
        m_wifiController = new WiFiController(this);
        if (ENABLE_SMS) {
            m_smsController = new SmsController(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (m_nativesRegistered) {
            mainActivityResumed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (m_nativesRegistered) {
            mainActivityPaused();
        }
    }

    @Override
    public void onDestroy() {
        if (m_usbController != null) {
            // Clearing the field turns every later USB call into a no-op, because each one checks
            // for null.
            m_usbController = null;
        }

        if (m_billingClient != null) {
            // Closes the Play billing connection only if initializeBillingClient ever created a
            // client.
            m_billingClient.endConnection();
        }

        if (!isFinishing()) {
            // When the activity is destroyed without finishing, for example on a configuration
            // change, the whole process is killed at this point. The lines below, including
            // super.onDestroy, then never run.
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        super.onDestroy();
    }

    @Override
    public void onPurchasesUpdated(
            BillingResult billingResult, List<Purchase> purchases) {
        // ITEM_ALREADY_OWNED is treated as a success whenever a purchase list comes with it, so
        // each purchase is reported again. Only a null list with that code reaches the "already
        // owned" message in handleOtherBillingResponseCodes.
        if (purchases != null
                && (billingResult.getResponseCode()
                == BillingClient.BillingResponseCode.OK
                    || billingResult.getResponseCode()
                == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)) {
            for (Purchase purchase: purchases) {
                // Passes true so that each purchase made through the billing flow shows a
                // "Purchase successful" message.
                handlePurchase(purchase, true);
            }
        } else {
            handleOtherBillingResponseCodes(billingResult);
        }
    }

    /**
     * Turns any non-success billing response code into a text message for native code. Unlisted
     * codes fall through to the final branch, which passes on the library's debug message.
     */
    private void handleOtherBillingResponseCodes(
            BillingResult billingResult) {
        if (billingResult.getResponseCode()
                == BillingClient.BillingResponseCode.USER_CANCELED) {
            billingClientMessage("Purchase canceled");
        } else if (billingResult.getResponseCode()
                == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            billingClientMessage(
                    "Purchasing not supported (update Google Play)");
            // Only BILLING_UNAVAILABLE also sends the separate unsupported signal, so native code
            // can disable purchasing as a whole.
            purchasingUnsupported();
        } else if (billingResult.getResponseCode()
                == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
            billingClientMessage(
                    "Purchase error (developer)");
        } else if (billingResult.getResponseCode()
                == BillingClient.BillingResponseCode.ERROR) {
            billingClientMessage(
                    "Purchase error");
        } else if (billingResult.getResponseCode()
                == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
            billingClientMessage(
                    "Purchase feature not supported on device");
        } else if (billingResult.getResponseCode()
                == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            billingClientMessage(
                    "Purchase item already owned");
        } else if (billingResult.getResponseCode()
                == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
            billingClientMessage(
                    "Purchase item not owned");
        } else if (billingResult.getResponseCode()
                == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
            billingClientMessage(
                    "Purchase item unavailable");
        } else if (billingResult.getResponseCode()
                == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            billingClientMessage(
                    "Play Store service currently disconnected");
        } else if (billingResult.getResponseCode()
                == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
            billingClientMessage(
                    "Play Store service timeout");
        } else if (billingResult.getResponseCode()
                == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
            billingClientMessage(
                    "Purchase service unavailable (check network connection)");
        } else {
            billingClientMessage("Unknown error: " +
                    billingResult.getDebugMessage());
        }
    }

    /**
     * Requests details for the given SKU IDs as one-time (INAPP) products. It returns at once;
     * results arrive later on the listener.
     */
    private void querySkuDetails(final String[] skuList) {
        // The billing API takes a List, so the array is copied element by element. An empty array
        // gives an empty query list.
        List<String> skus = new ArrayList<>();
        for (String sku : skuList) {
            skus.add(sku);
        }

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skus).setType(BillingClient.SkuType.INAPP);

        // Exposes all of the queried SKUs and their prices.
        m_billingClient.querySkuDetailsAsync(params.build(),
            new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(
                        BillingResult billingResult,
                        List<SkuDetails> skuDetailsList) {
                    // Process the result.
                    if (billingResult.getResponseCode()
                            == BillingClient.BillingResponseCode.OK
                            && skuDetailsList != null) {
                        // Replaces any earlier list wholesale, so purchase() only finds SKUs that
                        // were part of the most recent successful query.
                        m_skuDetailsList = skuDetailsList;
                        for (SkuDetails skuDetails : skuDetailsList) {
                            String sku = skuDetails.getSku();
                            String price = skuDetails.getPrice();
                            // Sends one callback per SKU with the localized price string that Play
                            // returns.
                            skuDetailsChanged(sku, price);
                        }
                    } else if (!m_ignoreBillingResponse) {
                        handleOtherBillingResponseCodes(billingResult);
                    }
                    // The flag is cleared whether or not the query succeeded, so only the first
                    // query after setup runs silently.
                    if (m_ignoreBillingResponse) {
                        m_ignoreBillingResponse = false;
                    }
                }
            });
    }

    /**
     * Handles results from queryPurchases. Messages are not shown for purchases restored this way,
     * and native code is told separately when there are none.
     */
    private void handlePurchasesQueried(BillingResult billingResult,
            List<Purchase> purchases) {
        if (billingResult.getResponseCode() ==
                BillingClient.BillingResponseCode.OK
                && purchases != null) {
            if (!purchases.isEmpty()) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase, false);
                }
            } else {
                // An OK response with an empty list is a distinct case from an error, and native
                // code gets purchasesEmpty for it.
                purchasesEmpty();
            }
        } else {
            handleOtherBillingResponseCodes(billingResult);
        }
    }

    /**
     * Only PURCHASED purchases reach native code. The showMessage flag separates new purchases
     * (true) from restored ones (false).
     */
    private void handlePurchase(Purchase purchase, boolean showMessage) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            String obfuscatedAccountId =
                    purchase.getAccountIdentifiers().getObfuscatedAccountId();

            // The array order is fixed, and native code depends on it: order ID, original JSON,
            // package name, purchase token, signature, SKU, then the account identifier passed in
            // by purchase().
            productPurchased(
                    new String[] { purchase.getOrderId(),
                    purchase.getOriginalJson(),
                    purchase.getPackageName(),
                    purchase.getPurchaseToken(),
                    purchase.getSignature(), purchase.getSku(),
                            obfuscatedAccountId },
                    purchase.getPurchaseTime());

            // Purchases that have not yet been acknowledged are acknowledged here.
            // Already-acknowledged purchases, such as those restored by a later query, skip this
            // call.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                   AcknowledgePurchaseParams.newBuilder()
                          .setPurchaseToken(purchase.getPurchaseToken())
                          .build();
                m_billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                    new AcknowledgePurchaseResponseListener() {
                        // The acknowledgement result is received but not acted on, so a failed
                        // acknowledgement reports nothing.
                        @Override
                        public void onAcknowledgePurchaseResponse(
                                BillingResult billingResult) {
                        }
                    });
            }
            if (showMessage) {
                billingClientMessage("Purchase successful");
            }
        } else if (purchase.getPurchaseState()
                == Purchase.PurchaseState.PENDING) {
             // Pending purchases are not handled.
        }
    }

    /**
     * Builds a new client each time it is called and starts an asynchronous connection. The
     * callbacks below run later, after this method has returned.
     */
    public void initializeBillingClient(final String[] skus) {
        m_billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build();
        m_billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(
                    BillingResult billingResult) {
                if (billingResult.getResponseCode()
                        == BillingClient.BillingResponseCode.OK) {
                    // Suppresses error messages from the automatic SKU query that follows setup.
                    m_ignoreBillingResponse = true;
                    querySkuDetails(skus);
                } else {
                    handleOtherBillingResponseCodes(billingResult);
                }
                // These two lines run after both branches, so a failed setup still marks the
                // client ready and reports success.
                m_billingClientReady = true;
                billingClientInitialized(true);
            }
            @Override
            public void onBillingServiceDisconnected() {
                m_billingClientReady = false;
                billingClientInitialized(false);
            }
        });
    }

    /**
     * Unlike the other billing entry points, this one queries synchronously and returns false only
     * when the client is not ready. Each entry point's error code, from -1 to -4, tells which one
     * was refused.
     */
    public boolean queryPurchases() {
        if (!m_billingClientReady) {
            billingClientError(-1, "Billing client error.");
            return false;
        }

        Purchase.PurchasesResult result =
                m_billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        handlePurchasesQueried(result.getBillingResult(),
                result.getPurchasesList());
        return true;
    }

    public void getSkuDetails(final String[] skus) {
        if (!m_billingClientReady) {
            billingClientError(-2, "Billing client error");
            return;
        }
        // Unlike the setup query, this query leaves the ignore flag as it is, so its failures are
        // reported.
        querySkuDetails(skus);
    }

    /**
     * Launches the Play purchase UI for a SKU found by an earlier SKU query. If the SKU is not in
     * that list, the method returns without launching anything or reporting an error.
     */
    public void purchase(String sku, String accountId) {
        if (!m_billingClientReady) {
            billingClientError(-3, "Billing client error");
            return;
        }

        for (SkuDetails skuDetails : m_skuDetailsList) {
            if (sku.equals(skuDetails.getSku())) {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .setObfuscatedAccountId(accountId)
                        .build();
                m_billingClient.launchBillingFlow(this, flowParams);
                return;
            }
        }
    }

    /**
     * Consumes a purchase by its token so that the product can be bought again. Consuming runs
     * asynchronously.
     */
    public void consumePurchase(String purchaseToken) {
        if (!m_billingClientReady) {
            billingClientError(-4, "Billing client error");
            return;
        }

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                          .setPurchaseToken(purchaseToken)
                                          .build();
        m_billingClient.consumeAsync(consumeParams,
            new ConsumeResponseListener() {
                // The consume result and its returned token are ignored, so native code gets no
                // confirmation either way.
                @Override
                public void onConsumeResponse(
                        BillingResult billingResult,
                        String outToken) {
                }
            });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Only the file selection request is handled. Results for any other request, and non-OK
        // results, are dropped.
        if (requestCode == MainUtilities.SELECT_FILE_REQUEST) {
            if (resultCode == RESULT_OK) {
                fileSelected(data.getData());
            }
        }
    }

    /**
     * A null URI, from a pick result that carries no data, is ignored. Otherwise MainUtilities
     * resolves the URI to a path for native code.
     */
    private void fileSelected(Uri uri) {
        if (uri != null) {
            fileSelectedPath(MainUtilities.getPath(this, uri));
        }
    }

    /**
     * Called once native code has registered its methods. From then on, resume and pause events
     * are forwarded.
     */
    public void registerNativesComplete() {
        m_nativesRegistered = true;
    }

    public void initializeUsbDevice() {
        if (m_usbController != null) {
            m_usbController.initializeUsbDevice();
        }
    }

    public void stopUsbDevice() {
        if (m_usbController != null) {
            m_usbController.stopUsbDevice();
        }
    }

    /**
     * The rate is passed through unchecked, so any validation happens inside UsbController.
     */
    public void setUsbBaudRate(int baudRate) {
        if (m_usbController != null) {
            m_usbController.setUsbBaudRate(baudRate);
        }
    }

    public void sendUsbData(String data) {
        if (m_usbController != null) {
            m_usbController.sendUsbData(data);
        }
    }

    public void sendSms(String phoneNumber, String message) {
        // Does nothing while the SMS controller is null: onCreate creates it only when ENABLE_SMS is on.
        if (m_smsController != null) {
            m_smsController.sendSms(phoneNumber, message);
        }
    }

    /**
     * Reports false rather than failing when the Wi-Fi controller does not exist. The other Wi-Fi
     * checks below do the same.
     */
    public boolean isDataEnabled() {
        if (m_wifiController != null) {
            return m_wifiController.isDataEnabled();
        }
        return false;
    }

    public boolean isWiFiEnabled() {
        if (m_wifiController != null) {
            return m_wifiController.isWiFiEnabled();
        }
        return false;
    }

    /**
     * Returns the controller's result for starting the scan; the scan results themselves are not
     * returned here.
     */
    public boolean startWiFiScan() {
        if (m_wifiController != null) {
            return m_wifiController.scan();
        }
        return false;
    }

    /**
     * The result arrives through WiFiController's connectSuccess.
     */
    public void connectWiFi(String ssid) {
        if (m_wifiController != null) {
            m_wifiController.connect(ssid);
        }
    }

    /**
     * Returns null when there is no Wi-Fi controller, so callers must handle a null SSID.
     */
    public String getCurrentWiFiSsid() {
        if (m_wifiController != null) {
            return m_wifiController.currentWiFiSsid();
        }
        return null;
    }
}
