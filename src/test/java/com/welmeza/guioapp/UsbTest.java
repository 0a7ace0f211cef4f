/*
 * Robolectric tests that drive MainActivity's USB serial path against a shadowed UsbManager and
 * compare the whole list of strings in NativeSide.CALLS with what each case expects. plugIn
 * registers a fake serial device that has no permission yet, and connect asks the activity to open
 * it and then broadcasts a granted permission. The connection that was opened is read back out of
 * the activity by reflection.
 */
package com.welmeza.guioapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.welmeza.guioapp.java.MainActivity;

import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UsbTest {

    /**
     * JUnit builds a new UsbTest for each method, so every test gets a fresh activity; setup()
     * takes it through create, start and resume.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);

    /** A serial chip with a bulk IN endpoint of five-byte packets and a bulk OUT endpoint. */
    private UsbDevice plugIn(int vendorId) {
        UsbInterface serial = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        // The IN endpoint's max packet size of 5 means "hello" in dataMovesBothWays fits in a
        // single read.
        serial.setEndpoints(new Parcelable[] {
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 5, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 50);
        configuration.setInterfaces(new Parcelable[] {serial});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 0x6001, 0, 0, 0, "maker",
                "chip", "1.0", new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        // The false flag registers the device without permission, so only the broadcast in
        // answerPermission grants or refuses it.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        return device;
    }

    private void answerPermission(UsbDevice device, boolean granted) {
        activity.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // sendBroadcast only queues delivery on the main looper, and idling runs the receiver
        // before the test goes on.
        idleMainLooper();
    }

    private UsbDeviceConnection connect() {
        UsbDevice device = plugIn(0x0403);
        activity.initializeUsbDevice();
        answerPermission(device, true);
        // These field names must match the activity's and its controller's, or every test that
        // connects fails here.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "m_usbController"), "m_usbDeviceConnection");
    }

    @Test
    public void grantedSupportedDeviceConnects() {
        connect();
        assertEquals(List.of("usbDeviceConnected(true)"), NativeSide.CALLS);
        activity.stopUsbDevice();
    }

    @Test
    public void dataMovesBothWays() throws Exception {
        UsbDeviceConnection connection = connect();
        activity.sendUsbData("ping");
        byte[] sent = new byte[4];
        // "ping" is four UTF-8 bytes, and readFully blocks until all four have reached the OUT
        // endpoint.
        new DataInputStream(shadowOf(connection).getOutgoingDataStream()).readFully(sent);
        assertEquals("ping", new String(sent, StandardCharsets.UTF_8));

        shadowOf(connection).writeIncomingData("hello".getBytes(StandardCharsets.UTF_8));
        // Incoming bytes are handed over on the reader's own thread, so the test waits for the
        // call instead of reading CALLS at once.
        assertEquals("usbDataReceived(hello)", NativeSide.await("usbDataReceived"));
        activity.stopUsbDevice();
    }

    @Test
    public void baudRateChangesOnlyWhileClosedThenStopAttachAndDetachAreReported() {
        // Two equal rates set while closed give one usbBaudRateChanged entry, and the 9600 set
        // after connect() gives none.
        activity.setUsbBaudRate(115200);
        activity.setUsbBaudRate(115200);
        connect();
        activity.setUsbBaudRate(9600);
        activity.stopUsbDevice();
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        // One idle delivers both broadcasts in the order they were sent.
        idleMainLooper();
        assertEquals(List.of("usbBaudRateChanged(115200)", "usbDeviceConnected(true)", "usbDeviceConnected(false)",
                "usbDeviceAttached(true)", "usbDeviceAttached(false)"), NativeSide.CALLS);
    }

    @Test
    public void missingUnsupportedAndDeniedDevicesAreErrors() {
        // Nothing is plugged in yet, which gives -5.
        activity.initializeUsbDevice();
        UsbDevice device = plugIn(0x1234);
        // The 0x1234 device is found but rejected with -6.
        activity.initializeUsbDevice();
        // The device is removed so that the next call sees only the 0x2341 one.
        shadowOf(usbManager).removeUsbDevice(device);
        device = plugIn(0x2341);
        activity.initializeUsbDevice();
        // 0x2341 gets past the support check, so the refusal gives -4.
        answerPermission(device, false);
        assertEquals(List.of("usbError(-5, USB device not found.)", "usbError(-6, USB device not supported.)",
                "usbError(-4, USB device permission error.)"), NativeSide.CALLS);
    }
}
