/*
 * Talks to one USB reader over two interrupt endpoints. open finds the first device with vendor
 * 0x2015 and product 0x08, requests permission if it lacks it, and otherwise claims its first
 * interface; the connection and endpoints stored there are what every later transfer uses, and
 * release clears them. exchange and transmit each write one 64-byte packet and read the reply in
 * 64-byte packets, assembling them into a 3000-byte array by the length found in the first packet.
 * state is stored for callers through setState and getState and is not consulted by the transfers
 * themselves.
 */
package com.renletro.reader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import com.renletro.common.util.ByteReader;
import com.renletro.icardreader.codec.HexUtil;
import com.renletro.message.Message2;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * USB连接的阅读器
 */
public class UsbReader {
    private Context context;
    private int state;
    private UsbManager usbManager;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private UsbDeviceConnection connection;
    private PendingIntent permissionIntent;
    private StateListener listener;

    public UsbReader(Context context) {
        this.state = 0;
        this.context = context;
    }

    /**
     * Only the first interface's first two endpoints are used. Both must be interrupt endpoints,
     * one IN and one OUT, and the device must open with its interface claimed, otherwise this
     * returns false.
     */
    private boolean openDevice(UsbDevice device) {
        boolean result = true;
        // Endpoint roles come from each endpoint's type and direction, not its index, so either
        // order works; non-interrupt endpoints are ignored.
        UsbInterface usbInterface = device.getInterface(0);
        UsbEndpoint firstEndpoint = usbInterface.getEndpoint(0);
        UsbEndpoint secondEndpoint = usbInterface.getEndpoint(1);

        if (firstEndpoint == null || secondEndpoint == null) {
            result = false;
        } else {
            if (firstEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                if (firstEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    inEndpoint = firstEndpoint;
                }
                if (firstEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    outEndpoint = firstEndpoint;
                }
            }
            if (secondEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                if (secondEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    inEndpoint = secondEndpoint;
                } else if (secondEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    outEndpoint = secondEndpoint;
                }
            }
            // Both roles must be filled before the device is opened.
            if (inEndpoint == null || outEndpoint == null) {
                result = false;
            } else {
                if (device != null) {
                    UsbDeviceConnection usbConnection = usbManager.openDevice(device);

                    // If the interface cannot be claimed with force, the opened connection is
                    // closed again and connection stays null.
                    if (usbConnection != null && usbConnection.claimInterface(usbInterface, true)) {
                        Log.d("hidreader", "open SUCCESS");
                        connection = usbConnection;
                    } else {
                        Log.d("hidreader", "open FAIL");
                        if (usbConnection != null) {
                            usbConnection.close();
                        }
                        connection = null;
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Copies as much of srcBytes as fits from destIndex and returns the same destBytes; a 65-byte
     * packet at index 2944 of a 3000-byte array copies only 56 bytes.
     */
    private byte[] copyInto(byte[] destBytes, int destIndex, byte[] srcBytes) {
        int i = 0;
        int count = Math.min(srcBytes.length, destBytes.length - destIndex);
        while (i < count) {
            destBytes[destIndex + i] = srcBytes[i];
            ++i;
        }
        return destBytes;
    }

    /**
     * Only 64 bytes of the 65-byte buffer are queued. The result is false only when waiting
     * throws; a completion for a different request still falls through to true.
     */
    private boolean sendCommand(final byte[] arr) {
        boolean result = true;

        Log.i("OTGCardReader", HexUtil.hexDump(arr, 0x00, arr.length));

        final ByteBuffer buffer = ByteBuffer.allocate(65);
        UsbRequest cardUsbRequestOut = new UsbRequest();
        cardUsbRequestOut.initialize(connection, outEndpoint);
        buffer.put(arr);
        cardUsbRequestOut.queue(buffer, 64);
        try {
            if (cardUsbRequestOut.equals(connection.requestWait())) {
                return result;
            }
        } catch (Exception e) {
            Log.i("OTGCardReader", "sendCmd fail");
            return false;
        } finally {
            cardUsbRequestOut.close();
        }
        Log.i("OTGCardReader", "sendCmd end");
        return result;
    }

    /**
     * The first 64-byte packet supplies a data length through ByteReader.readInt; when it exceeds
     * 64, further packets are copied at offsets 64, 128 and so on until the offset reaches that
     * length or the 3000-byte array ends. Example: a length of 200 reads packets at 0, 64, 128 and
     * 192, four in all. The array returned is always 3000 bytes, and bytes past the last copied
     * packet stay zero.
     */
    private byte[] receiveResponse() {
        UsbRequest cardUsbRequestIn = new UsbRequest();
        cardUsbRequestIn.initialize(connection, inEndpoint);
        ByteBuffer buffer = ByteBuffer.allocate(65);

        // 打开身份证返回的最大长度3000字节
        byte[] result = new byte[3000];
        cardUsbRequestIn.queue(buffer, 64);

        if (connection.requestWait() == cardUsbRequestIn) {
            Log.i("OTGCardReader", HexUtil.hexDump(buffer.array(), 0x00, 64));
            // Each copy writes all 65 buffer bytes; the extra byte is overwritten by the next
            // packet at offset i + 64.
            result = copyInto(result, 0, buffer.array());

            int dataLen = ByteReader.readInt(false, 2, 2, buffer.array());
            if (dataLen > 64) {
                int i = 64;
                while (i < dataLen && i < result.length) {
                    cardUsbRequestIn.queue(buffer, 64);
                    Log.d("OTGCardReader", "dataLen:" + dataLen);

                    // A completion for another request leaves i unchanged, so the same offset is
                    // queued again.
                    if (connection.requestWait() == cardUsbRequestIn) {
                        Log.i("OTGCardReader", HexUtil.hexDump(buffer.array(), 0x00, 64));
                        result = copyInto(result, i, buffer.array());
                        i += 64;
                    }
                }
            }
        }
        cardUsbRequestIn.close();
        return result;
    }

    public int getState() {
        return state;
    }

    /**
     * Sends the message's bytes, then parses the 3000-byte reply into a Message2; an IOException
     * from building or parsing the message yields null.
     */
    public Message2 exchange(Message2 message) {
        Message2 result = null;

        try {
            sendCommand(message.toBytes());
            byte[] bytes = receiveResponse();
            if (bytes != null) {
                Message2 reply = new Message2();
                reply.parse(bytes);
                result = reply;
            }
        } catch (IOException e) {
            Log.d("OTGCardReader", Log.getStackTraceString(e));
        }

        return result;
    }

    public void setState(int state) {
        StorageLogger.writeLog("READER_STATE:" + state);
        this.state = state;
        if (listener != null) {
            listener.stateChanged(state);
        }
    }

    /**
     * Same write and read as exchange but on raw bytes, returning the 3000-byte reply array, or
     * null when any exception is thrown.
     */
    public byte[] transmit(byte[] bytes) {
        byte[] result = null;

        try {
            sendCommand(bytes);
            byte[] response = receiveResponse();
            if (response != null) result = response;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Closes the device connection, which also releases the claimed interface. open must run again
     * before any further transfer.
     */
    public void release() {
        if (connection != null) {
            connection.close();
        }
        connection = null;
        inEndpoint = null;
        outEndpoint = null;
    }

    public boolean open() {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        boolean opened = false;
        // Only the first device matching vendor 0x2015 and product 0x08 is considered; the loop
        // stops there whether or not it opened.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == 0x2015 &&
                    device.getProductId() == 0x08) {
                if (usbManager.hasPermission(device)) {
                    opened = openDevice(device);
                } else {
                    // Without permission this only requests it and returns false; open has to be
                    // called again once the user grants it.
                    permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED), 0);
                    usbManager.requestPermission(device, permissionIntent);
                }
                break;
            }
        }
        return opened;
    }

    public byte[] queryVersion() {
        // The frame sent here is fixed; transactOnce calls this after each round and ignores the
        // returned bytes.
        byte[] arr = new byte[]{0x55, (byte) 0xAA, 0x2, 0, (byte) 0x91, 0, (byte) 0x91};
        return transmit(arr);
    }
}
