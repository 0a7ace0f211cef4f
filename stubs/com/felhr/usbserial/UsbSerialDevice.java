// Stand-in for the UsbSerial driver of a USB serial chip, a device that is not rebuilt here. It
// moves bytes through Android's USB host API alone: a chip's own control transfers are not
// rebuilt, so the line settings are only kept on the object.
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class UsbSerialDevice {

    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private UsbRequest request;
    private volatile boolean reading = false;

    private int baudRate;
    private int dataBits;
    private int stopBits;
    private int parity;
    private int flowControl;

    private UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        return connection == null ? null : new UsbSerialDevice(device, connection);
    }

    /** Claims the device's first interface and finds its bulk IN and OUT endpoints. */
    public boolean open() {
        if (device.getInterfaceCount() == 0) {
            return false;
        }
        usbInterface = device.getInterface(0);
        if (!connection.claimInterface(usbInterface, true)) {
            return false;
        }
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    inEndpoint = endpoint;
                } else {
                    outEndpoint = endpoint;
                }
            }
        }
        return inEndpoint != null && outEndpoint != null;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }

    public void setParity(int parity) {
        this.parity = parity;
    }

    public void setFlowControl(int flowControl) {
        this.flowControl = flowControl;
    }

    public void write(byte[] data) {
        connection.bulkTransfer(outEndpoint, data, data.length, 0);
    }

    /** Reads the IN endpoint on a thread of its own and hands each chunk to the callback. */
    public void read(UsbSerialInterface.UsbReadCallback callback) {
        request = new UsbRequest();
        request.initialize(connection, inEndpoint);
        reading = true;
        new Thread(() -> {
            ByteBuffer buffer = ByteBuffer.allocate(inEndpoint.getMaxPacketSize());
            while (reading && request.queue(buffer) && connection.requestWait() == request) {
                callback.onReceivedData(Arrays.copyOf(buffer.array(), buffer.position()));
                buffer.clear();
            }
        }).start();
    }

    public void close() {
        reading = false;
        if (request != null) {
            request.close();
        }
        connection.releaseInterface(usbInterface);
        connection.close();
    }
}
