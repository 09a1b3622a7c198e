/*
 * Opens an RFCOMM client socket to one Bluetooth reader device on a daemon thread and hands the
 * result back to the owning BtReaderConnection. The constructor uses DeviceCapability to choose
 * how the socket is created. run then blocks in connect and reports the outcome through connected
 * or connectionFailed. cancel may be called from another thread to close the socket. Once a socket
 * exists, run clears the connection's connectThread field when it finishes, so the owner can tell
 * that no attempt is still in progress.
 */
package com.renletro.reader;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class ConnectThread extends Thread {

	private BluetoothDevice device;
	
    private BluetoothSocket socket;
    
    final BtReaderConnection reader;

	/**
	 * Constructor of class
	 * @param reader
	 * @param device
	 */
	public ConnectThread(BtReaderConnection reader, BluetoothDevice device) {
        super();
        setName("Reader-Connector");
        setDaemon(true);
        
		this.reader = reader;
        this.device = device;
        
        try {
            // There are three routes: reflective creation on the fixed channel, a secure
            // service-record socket, or an insecure one. Only the reflective route can leave
            // socket null without an IOException being thrown.
            if (DeviceCapability.shouldUseFixChannel()) {
            	StorageLogger.writeLog("DeviceDependency:shouldUseFixChannel");
                Log.e(this.reader.TAG, "DeviceDependency:shouldUseFixChannel");
                
                // 通过反射在固定通道 6 上创建非安全 RFCOMM 连接
                try {
                  Method createRfcommSocketMethod = device.getClass().getMethod(
                          "createInsecureRfcommSocket", int.class);
                  // Any reflection failure is only printed. This leaves socket null, so the
                  // SDK-based fallback below still produces a socket.
                  this.socket = ((BluetoothSocket) createRfcommSocketMethod.invoke(device, 6));
              } catch (InvocationTargetException e) {
                  e.printStackTrace();
              } catch (SecurityException e) {
                  e.printStackTrace();
              } catch (NoSuchMethodException e) {
                  e.printStackTrace();
              } catch (IllegalArgumentException e) {
                  e.printStackTrace();
              } catch (IllegalAccessException e) {
                  e.printStackTrace();
              }
                Log.d(this.reader.TAG, "DeviceDependency:shouldUseFixChannel");
                StorageLogger.writeLog("DeviceDependency:shouldUseFixChannel");
            } else {
                if (DeviceCapability.shouldUseSecure()) {
                    Log.d(this.reader.TAG, "DeviceDependency:shouldUseSecure");
                    StorageLogger.writeLog("DeviceDependency:shouldUseSecure");
                    this.socket = device.createRfcommSocketToServiceRecord(ReaderDriver.SERIAL_PORT_UUID);
                } else {
                    Log.d(this.reader.TAG, "DeviceDependency:else");
                    StorageLogger.writeLog("DeviceDependency:else");
                    this.socket = device.createInsecureRfcommSocketToServiceRecord(ReaderDriver.SERIAL_PORT_UUID);
                }

            }
            // Only a failed reflective call reaches this point with null. API level
            // GINGERBREAD_MR1 and newer gets the insecure variant; older levels get the secure
            // one.
            if (this.socket == null) {
                int sdk = android.os.Build.VERSION.SDK_INT;
                StorageLogger.writeLog("DeviceDependency:SDK-"+sdk);
                if (sdk >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
                    socket = device.createInsecureRfcommSocketToServiceRecord(ReaderDriver.SERIAL_PORT_UUID); 
                } else {
                    socket = device.createRfcommSocketToServiceRecord(ReaderDriver.SERIAL_PORT_UUID);
                }
            }
        } catch (IOException e) {
            // An IOException from any of the creation calls leaves socket null, and run turns that
            // into connectionFailed.
            Log.e(this.reader.TAG, "create() failed", e);
            StorageLogger.writeLog(e.getMessage());
        }
    }

    /**
     * Closing the socket from another thread makes a blocking connect in run fail with an
     * IOException, which then takes the failure path there.
     */
    public void cancel() {
        try {
            if (this.socket != null) this.socket.close();
        } catch (IOException e) {
            Log.e(reader.TAG, "close() of connect socket failed", e);
            StorageLogger.writeLog("close() of connect socket failed "+e.getMessage());
        }
    }

    @Override
    public void run() {
        if (this.socket == null) {
            this.reader.connectionFailed();
            return;
        }
        Log.i(this.reader.TAG, "BEGIN mConnectThread");
        StorageLogger.writeLog("BEGIN mConnectThread");

        // Discovery is cancelled before connecting because an ongoing scan slows down or disturbs
        // the connect call.
        reader.adapter.cancelDiscovery();
        try {
            socket.connect();
            reader.connected(socket);
        } catch (IOException e1) {
            e1.printStackTrace();
            // The failure is reported before the socket is closed, and a failure to close is only
            // logged.
            reader.connectionFailed();

            try {
                socket.close();
            } catch (IOException e2) {
                Log.e(reader.TAG, "unable to close() socket during connection failure", e2);
                StorageLogger.writeLog("unable to close() socket during connection failure "+e2.getMessage());
            }
        } finally {
            // Runs after both success and failure, but not after the early return for a null
            // socket above.
            reader.connectThread = null;
        }
    }
}
