/*
 * Finds a USB serial device whose vendor id is in a fixed list, asks the user for permission to
 * use it, then opens it and streams its data to native code. initializeUsbDevice picks the device
 * and requests permission. The broadcast receiver registered in the constructor gets the answer,
 * opens and configures the port, and starts reading through m_callback. m_usbDevice,
 * m_usbSerialDevice and the connected flag are shared between these steps, so the permission reply
 * acts on the device last chosen by initializeUsbDevice.
 */
package com.welmeza.guioapp.java;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Pair;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UsbController {

    /**
     * Each error is a negative code paired with a message, and both halves are passed to usbError.
     */
    public static final Pair<Integer, String> UNSUPPORTED_ENCODING = Pair.create(-1, "Unsupported encoding error.");
    public static final Pair<Integer, String> CANNOT_OPEN_DEVICE = Pair.create(-2, "Cannot open the USB device.");
    public static final Pair<Integer, String> INVALID_DEVICE = Pair.create(-3, "Invalid USB device.");
    public static final Pair<Integer, String> DEVICE_PERMISSION_ERROR = Pair.create(-4, "USB device permission error.");
    public static final Pair<Integer, String> DEVICE_NOT_FOUND_ERROR = Pair.create(-5, "USB device not found.");
    public static final Pair<Integer, String> UNSUPPORTED_DEVICE_ERROR = Pair.create(-6, "USB device not supported.");
    
    public static final Integer[] SUPPORTED_USB_VID_LIST = {
        0x0403,
        0x1A86,
        0x2341,
        0x16C0,
        0x10C4,
        0x067B,
        0x1B5F,
        0x0557
    };

    public static final Set<Integer> SUPPORTED_USB_VID_SET = new HashSet<>(Arrays.asList(SUPPORTED_USB_VID_LIST));
    /**
     * Used both for the permission PendingIntent and for the receiver's filter; the two must match
     * for the permission reply to arrive.
     */
    public final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    private Context m_context;

    private boolean m_usbSerialDeviceConnected;
    /**
     * Applied only when the port is opened, so a later change has no effect on an open port.
     */
    private int m_usbBaudRate = 9600;

    private UsbSerialDevice m_usbSerialDevice;
    private UsbManager m_usbManager;
    private UsbDevice m_usbDevice;
    private UsbDeviceConnection m_usbDeviceConnection;

    /**
     * The serial library calls this with each chunk read from the port; each chunk is decoded as
     * UTF-8 on its own and handed to usbDataReceived.
     */
    UsbSerialInterface.UsbReadCallback m_callback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] bytes) {
            try {
                String data = new String(bytes, "UTF-8");
                usbDataReceived(data);
            } catch (UnsupportedEncodingException e) {
                usbError(UNSUPPORTED_ENCODING.first, UNSUPPORTED_ENCODING.second);
            }
        }
    };

    /**
     * Handles the permission reply by opening the port, and forwards attach and detach events; a
     * detach also closes the port.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
                boolean granted = intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
                // Each failure step reports its own code: refused permission gives -4, a device
                // the library can't wrap gives -3, and a failed open gives -2.
                if (granted) {
                    m_usbDeviceConnection = m_usbManager.openDevice(m_usbDevice);
                    m_usbSerialDevice = UsbSerialDevice.createUsbSerialDevice(m_usbDevice, m_usbDeviceConnection);
                    if (m_usbSerialDevice != null) {
                        if (m_usbSerialDevice.open()) {
                            // The port is set to the stored baud rate, 8 data bits, 1 stop bit, no
                            // parity and no flow control before reading starts.
                            m_usbSerialDevice.setBaudRate(m_usbBaudRate);
                            m_usbSerialDevice.setDataBits(UsbSerialInterface.DATA_BITS_8);
                            m_usbSerialDevice.setStopBits(UsbSerialInterface.STOP_BITS_1);
                            m_usbSerialDevice.setParity(UsbSerialInterface.PARITY_NONE);
                            m_usbSerialDevice.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                            m_usbSerialDevice.read(m_callback);
                            m_usbSerialDeviceConnected = true;
                            usbDeviceConnected(m_usbSerialDeviceConnected);
                        }
                        else
                            usbError(CANNOT_OPEN_DEVICE.first, CANNOT_OPEN_DEVICE.second);
                    }
                    else
                        usbError(INVALID_DEVICE.first, INVALID_DEVICE.second);
                }
                else
                    usbError(DEVICE_PERMISSION_ERROR.first, DEVICE_PERMISSION_ERROR.second);

            } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                usbDeviceAttached(true);
            } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                usbDeviceAttached(false);
                stopUsbDevice();
            }
        }
    };

    public UsbController(Context androidContext) {
        m_context = androidContext;
        m_usbManager = (UsbManager) m_context.getSystemService(Context.USB_SERVICE);
        m_usbSerialDeviceConnected = false;

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        m_context.registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Takes a new rate only while no port is open and only when it differs. For example, changing
     * 9600 to 115200 while disconnected stores it and notifies native code, while the same call
     * when connected is ignored.
     */
    public void setUsbBaudRate(int baudRate) {
        if (!m_usbSerialDeviceConnected && (m_usbBaudRate != baudRate)) {
            m_usbBaudRate = baudRate;
            usbBaudRateChanged(baudRate);
        }
    }

    /**
     * Reports -5 when no USB device is present and -6 when none has a listed vendor id. Otherwise
     * it requests permission for the first match in the map's iteration order, and the answer
     * arrives later in the broadcast receiver.
     */
    public void initializeUsbDevice() {
        HashMap<String, UsbDevice> usbDevices = m_usbManager.getDeviceList();
        if (!usbDevices.isEmpty()) {
            boolean keep = true;
            for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {

                // Overwritten for each device examined, so after the loop it holds the match, or
                // the last device looked at if none matched.
                m_usbDevice = entry.getValue();
                int vid = m_usbDevice.getVendorId();

                if (SUPPORTED_USB_VID_SET.contains(vid)) {
                    // User has supported device connected, request permission
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(m_context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                    m_usbManager.requestPermission(m_usbDevice, pendingIntent);
                    keep = false;
                }

                if (!keep)
                    break;
            }
            if (keep)
                usbError(UNSUPPORTED_DEVICE_ERROR.first, UNSUPPORTED_DEVICE_ERROR.second);
        }
        else
            usbError(DEVICE_NOT_FOUND_ERROR.first, DEVICE_NOT_FOUND_ERROR.second);
    }

    /**
     * Does nothing unless a port is open; after closing it, native code is told the device is no
     * longer connected.
     */
    public void stopUsbDevice() {
        if (m_usbSerialDeviceConnected) {
            m_usbSerialDevice.close();
            m_usbSerialDeviceConnected = false;
            usbDeviceConnected(m_usbSerialDeviceConnected);
        }
    }

    /**
     * Data sent while no port is open is dropped without an error; the bytes use the platform
     * default charset.
     */
    public void sendUsbData(String data) {
        if (m_usbSerialDeviceConnected) {
            m_usbSerialDevice.write(data.getBytes());
        }
    }

    /**
     * Declared native, so these callbacks are implemented outside Java and reached through JNI.
     */
    private native void usbError(int errorCode, String err);

    private native void usbBaudRateChanged(int newBaudRate);

    private native void usbDeviceAttached(boolean attached);

    private native void usbDataReceived(String usbData);

    private native void usbDeviceConnected(boolean connected);
}
