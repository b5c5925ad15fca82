package com.selletor.hid.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.selletor.tgcsapi.AppContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Class that represents the interface with USB bulk.
 */
public class BulkTransferBridge {

    int referenceId = 0;
    int readStart = 0;
    int samsungFlag = 0;
    int attempt = 15;

    /**
     * Last command written to the device.
     */
    byte[] cmd;

    private int _productId;
    private int _vendorId;
    private Context _context;

    private String _deviceName;

    private Object _locker = new Object();

    private Queue<byte[]> _receivedQueue;

    private Thread _readingThread = null;

    private UsbManager _usbManager = null;
    private UsbDevice _usbDevice = null;

    private static final String ACTION_USB_PERMISSION = "com.example.company.app.testhid.USB_PERMISSION";

    /**
     * Constructor of the bulk bridge class.
     *
     * @param context   Not used; the context is taken from AppContext.
     * @param productId Identifier of the product.
     * @param vendorId  Identifier of the vendor.
     */
    public BulkTransferBridge(Context context, int productId, int vendorId) {
        this._context = AppContext.getContext();
        this._productId = productId;
        this._vendorId = vendorId;
        this._receivedQueue = new LinkedList<byte[]>();
        readStart = 0;
    }

    /**
     * Native JNI method to buffer data received.
     *
     * @param deviceId Identifier of the device.
     * @param buffer   Received information.
     */
    protected native void jnibufferData(int deviceId, byte[] buffer);

    /**
     * Native JNI method to parse and add status data.
     *
     * @param deviceId Identifier of the device.
     * @param buffer   Received information.
     */
    protected native void jniparseStatusData(int deviceId, byte[] buffer);

    protected native void jniSamsungWrite(int deviceId, int op);

    protected native void jniSamsungRead(int deviceId, int op);

    /**
     * Looks up the device by product id and requests permission to use it.
     */
    public void OpenDevice() {
        try {
            // Polls the device list up to the value of attempt, 15 by default, with no delay
            // between passes; attempt is not reset, so a second call after exhausting it does no
            // search. When several devices share the vendor and product ids, the last one iterated
            // wins.
            while ((_usbDevice == null || _usbManager == null) && attempt != 0) {
                _usbManager = (UsbManager) _context.getSystemService(Context.USB_SERVICE);

                HashMap<String, UsbDevice> deviceList = _usbManager.getDeviceList();

                // Discover Usb devices
                for (Iterator<UsbDevice> deviceIterator = deviceList.values().iterator(); deviceIterator.hasNext(); ) {
                    UsbDevice device = deviceIterator.next();

                    Log.d("OpenDevice BulkTransferBridge", "productId: " + device.getProductId());

                    if (device.getProductId() == _productId && device.getVendorId() == _vendorId) {

                        _usbDevice = device;
                        _deviceName = _usbDevice.getDeviceName();
                    }
                }

                attempt--;
            }
            if (_usbManager == null) {
                throw new NullPointerException("Usb Manager Null");
            } else if (_usbDevice == null) {
                Log.d("OpenDevice BulkTransferBridge", "Cannot find the device. Did you forgot to plug it?");
                Log.d("OpenDevice BulkTransferBridge", String.format("\t I search for VendorId: %s and ProductId: %s", _vendorId, _productId));
                throw new NullPointerException("Usb Device Null");
            } else {
                //Request Permission.
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(_context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                // Each call registers the same receiver again; CloseTheDevice unregisters it.
                _context.registerReceiver(mUsbReceiver, filter);

                _usbManager.requestPermission(_usbDevice, mPermissionIntent);

                Log.d("OpenDevice BulkTransferBridge", "Found the device");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the reading thread.
     */
    public void CloseTheDevice() {
        Log.d("Stop thread TRACE", "Stop thread");
        this.StopReadingThread();
        try {
            _context.unregisterReceiver(mUsbReceiver);
        } catch (RuntimeException e) {
            // OpenDevice found no device or had no context, so the receiver was never registered.
        }

    }

    /**
     * Start reading data from the usb bus.
     */
    public void StartReadingThread() {
        // Checking if thread is already running
        if (this._readingThread == null) {
            this._readingThread = new Thread(this.readerReceiver);
            this._readingThread.start();
            Log.d("StartReadingThread() BulkTransferBridge", "Inicia el hilo");
        }
        else {
            Log.d("StartReadingThread() BulkTransferBridge", "Reading thread already started");
        }
    }

    /**
     * Stop reading data from the usb bus.
     */
    public void StopReadingThread() {
        if (this._readingThread != null) {
            // interrupt only asks the thread to stop; it exits once its loop next sees the flag,
            // which may be after a pending transfer finishes.
            this._readingThread.interrupt();

            // Clearing the field at once lets StartReadingThread start a second thread while the
            // old one may still be running.
            this._readingThread = null;
        }
        else
        {
            Log.d("StopReadingThread() BulkTransferBridge", "No reading thread to stop");
        }
    }

    /**
     * Write data to the usb bus.
     *
     * @param tcmd          Command to be sent.
     * @param Wait4Response A value of 5 keeps the reading thread from being started after the write.
     * @param deviceId      Reference identifier passed to the native callbacks.
     * @return true if the bulk transfer succeeded.
     */
    public boolean WriteData(byte[] tcmd, int Wait4Response, int deviceId) {
        boolean res = false;
        try {
            this.cmd = tcmd;
            this.referenceId = deviceId;
            UsbEndpoint epOut = null;
            UsbEndpoint epIN = null;
            UsbEndpoint epInt = null;
            int r = -1;

            // Locking
            synchronized (_locker) {
                // _usbDevice is null until OpenDevice finds a device; then this call throws
                // NullPointerException, caught below, and false is returned.
                UsbInterface intf = _usbDevice.getInterface(2);
                UsbInterface intfInterrupt = _usbDevice.getInterface(1);

                for (int i = 0; i < intf.getEndpointCount(); i++) {
                    if (intf.getEndpoint(i).getAddress() == 0x03) {
                        epOut = intf.getEndpoint(i);
                        Log.d("WriteData TRACE OUT", "bulk epOut" + epOut);
                    } else if (intf.getEndpoint(i).getAddress() == 0x83) {
                        epIN = intf.getEndpoint(i);
                    }
                }

                for (int i = 0; i < intfInterrupt.getEndpointCount(); i++) {
                    if (intfInterrupt.getEndpoint(i).getAddress() == 0x82) {
                        epInt = intfInterrupt.getEndpoint(i);
                        Log.d("WriteData TRACE Interupt", "bulk Interrupt" + epInt);
                    }
                }

                UsbDeviceConnection conn = _usbManager.openDevice(_usbDevice);

                // Interface 2 holds bulk OUT 0x03 and bulk IN 0x83; interface 1 holds interrupt IN
                // 0x82, which is found here but not used for the write.
                conn.claimInterface(intf, true);

                // bulkTransfer returns the number of bytes sent or a negative value on failure;
                // only -1 is treated as an error, with a 50 ms timeout.
                r = conn.bulkTransfer(epOut, tcmd, tcmd.length, 50);
                if (r != -1) {
                    Log.d("WriteData BulkTransferBridge", String.format("Written %s bytes to the dongle. Data written: %s total %s", tcmd.length, r, toFormatedHexString(tcmd)));
                    res = true;
                } else {
                    Log.d("WriteData BulkTransferBridge", "Error happened while writing data. No ACK");
                    res = false;
                }

                // The reading thread is started at most once per instance, on the first write
                // whose Wait4Response is not 5; readStart is never reset, so after CloseTheDevice
                // a later write does not restart it.
                if (readStart == 0 && Wait4Response != 0x05) {
                    Log.d("WriteData BulkTransferBridge", "Inicia el Hilo");
                    this.StartReadingThread();
                    readStart = 1;
                }

                // Not reached when an earlier call throws, in which case the connection stays open
                // until the NullPointerException handler returns.
                conn.releaseInterface(intf);
                conn.close();
            }
            return res;

        } catch (NullPointerException e) {
            Log.d("WriteData BulkTransferBridge", "Error happend while writing. Could not connect to the device or interface is busy?");

            Log.e("WriteData BulkTransferBridge", Log.getStackTraceString(e));
            return res;
        }
    }

    /**
     * Read data from the usb bus.
     */
    public boolean ReadResponse(int deviceId) {
        try {

            UsbEndpoint epIN = null;
            UsbEndpoint epInt = null;
            int r = -1;
            String traceMsg2 = "ReadResponse read...";

            this.referenceId = deviceId;

            // Locking
            synchronized (_locker) {
                UsbInterface intf = _usbDevice.getInterface(2);
                UsbInterface intfInterrupt = _usbDevice.getInterface(1);

                for (int i = 0; i < intf.getEndpointCount(); i++) {
                    if (intf.getEndpoint(i).getAddress() == 0x83) {
                        epIN = intf.getEndpoint(i);
                    }
                }

                for (int i = 0; i < intfInterrupt.getEndpointCount(); i++) {
                    if (intfInterrupt.getEndpoint(i).getAddress() == 0x82) {
                        epInt = intfInterrupt.getEndpoint(i);
                        Log.d("ReadResponse TRACE Interupt", "bulk Interrupt" + epInt);
                    }
                }

                UsbDeviceConnection conn = _usbManager.openDevice(_usbDevice);

                conn.claimInterface(intf, true);
                conn.claimInterface(intfInterrupt, true);

                int packetSize2 = epInt.getMaxPacketSize();
                byte[] buffer = new byte[packetSize2];

                // The interrupt read result only drives a log line; the method goes on to the bulk
                // read either way.
                r = conn.bulkTransfer(epInt, buffer, packetSize2, 50);

                if (r == -1) {
                    Log.d("ReadResponse BulkTransferBridge", "Error Interrupt happened while writing data. No ACK");
                }


                r = -1;
                final int packetSize = epIN.getMaxPacketSize();

                Log.d("ReadResponse BulkTransferBridge", "packetSize: " + packetSize);

                byte[] bufferOut = new byte[packetSize];

                r = conn.bulkTransfer(epIN, bufferOut, packetSize, 50);

                Log.d("ReadResponse BulkTransferBridge", "packetSize r: " + r);

                // If received some data.
                if (r >= 0) {
                    byte[] buf = new byte[r];
                    int i = 0;

                    // Copy the r bytes received.
                    for (byte b : bufferOut) {
                        if (i < r) buf[i] = b;
                        i++;
                    }

                    Log.d("ReadResponse TRACE antes jnibufferData", "jnibufferData" + deviceId);
                    // Unlike the reading thread, this passes the packet to jnibufferData
                    // before queuing and does not call jniparseStatusData.
                    jnibufferData(deviceId, buf);
                    Log.d("ReadResponse TRACE despues jnibufferData", "jnibufferData");
                    this._receivedQueue.add(buf);
                    traceMsg2 += Integer.toString(buf.length) + ",";
                    traceMsg2 += toFormatedHexString(buf) + ")";
                    Log.d("ReadResponse BulkTransferBridge READ WRITE...", "->" + traceMsg2);

                    Log.d("ReadResponse BulkTransferBridge", String.format("Message received of lengths %s and content: %s", r, composeString(buf)));

                    conn.releaseInterface(intfInterrupt);
                    conn.releaseInterface(intf);
                    conn.close();

                    return true;
                }

                // Nothing was read: the connection is let go all the same.
                conn.releaseInterface(intfInterrupt);
                conn.releaseInterface(intf);
                conn.close();
            }

            return false;
        } catch (NullPointerException e) {
            Log.d("ReadResponse BulkTransferBridge", "Error happend while writing. Could not connect to the device or interface is busy?");

            Log.e("ReadResponse BulkTransferBridge", Log.getStackTraceString(e));

            return false;
        }
    }

    /**
     * Checks if there is any data received.
     *
     * @return Boolean value, true if there is any received data, otherwise false.
     */
    public boolean IsThereAnyReceivedData() {
        synchronized (_locker) {
            return !(this._receivedQueue.isEmpty());
        }
    }

    /**
     * Get data received from usb bus queue.
     *
     * @return Array of data received.
     */
    public byte[] GetReceivedDataFromQueue() {
        synchronized (_locker) {
            // Returns null when the queue is empty.
            return this._receivedQueue.poll();
        }
    }

    private UsbDataListener listener;

    /**
     * Background task that polls the device and passes received data to the native layer.
     */
    private Runnable readerReceiver = new Runnable() {
        public void attach(UsbDataListener listener) {
            BulkTransferBridge.this.listener = listener;
        }

        protected void notify(byte[] buffer) {
            // Throws NullPointerException if nothing was attached; attach and notify are not
            // reachable through the Runnable type.
            listener.usbDataEventOcurred(buffer);
        }

        public void run() {
            // The endpoint where to read the data
            UsbEndpoint epIN = null;
            UsbEndpoint epOut = null;
            UsbDeviceConnection readConnection = null;
            UsbInterface readIntf2 = null;

            UsbEndpoint epInt = null;

            int r = -1;
            String traceMsg2 = "readerReceiver read...";

            boolean readerStartedMsgWasShown = false;

            // One grace period of 10 s is allowed for OpenDevice to find the device before the
            // thread gives up for good.
            if (_usbDevice == null) {
                Log.d("readerReceiver BulkTransferBridge", "No device. Recheking in 10 sec...");
                Sleep(10000);
            }

            if (_usbDevice == null) {
                Log.d("readerReceiver BulkTransferBridge", "No device to read from");
                return;
            }

            UsbInterface readIntf = _usbDevice.getInterface(1);
            readIntf2 = _usbDevice.getInterface(2);


            for (int i = 0; i < readIntf2.getEndpointCount(); i++) {
                if (readIntf2.getEndpoint(i).getAddress() == 0x03) {
                    epOut = readIntf2.getEndpoint(i);
                    Log.d("readerReceiver TRACE OUT", "bulk epOut" + epOut);
                } else if (readIntf2.getEndpoint(i).getAddress() == 0x83) {
                    // The reading loop below dereferences epIN, epInt and readIntf2 without
                    // checks, so a device lacking endpoint 0x83 on interface 2 or 0x82 on
                    // interface 1 ends each pass in the NullPointerException handler instead of
                    // reading.
                    epIN = readIntf2.getEndpoint(i);
                    Log.d("readerReceiver TRACE IN", "bulk epIN" + epIN);
                }
            }

            for (int i = 0; i < readIntf.getEndpointCount(); i++) {
                if (readIntf.getEndpoint(i).getAddress() == 0x82) {
                    epInt = readIntf.getEndpoint(i);
                    Log.d("readerReceiver TRACE Interupt", "bulk Interrupt" + epInt);
                }
            }

            // Looping for reading
            while (!Thread.interrupted()) {
                // Locking
                synchronized (_locker) {

                    try {
                        // DEVICE RECONNECTION LOGIC: if the device is not present on the USB just wait
                        if (!_usbManager.getDeviceList().containsKey(_deviceName)) {
                            Log.d("readerReceiver BulkTransferBridge", "Failed to connect to the device. Retrying to acquire it.");

                            if (!_usbManager.getDeviceList().containsKey(_deviceName)) {
                                Log.d("readerReceiver BulkTransferBridge", "No device. Recheking in 10 sec...");
                                Sleep(10000);
                                continue;
                            }
                        }

                        // Connect to the device
                        try {
                            // A new connection is opened and the interfaces claimed with
                            // force=true on every pass, so this thread and WriteData/ReadResponse
                            // take turns owning the device, serialized only by _locker.
                            readConnection = _usbManager.openDevice(_usbDevice);

                            if (readConnection == null) {
                                Log.d("readerReceiver BulkTransferBridge", "Cannot start reader because the user didn't gave me permissions or the device is not present. Retrying in 2 sec...");
                                Sleep(2000);
                                // continue skips the Sleep(10) at the bottom of the loop; the lock
                                // is free during the Sleep(2000) above, which waits on it.
                                continue;
                            }
                            readConnection.claimInterface(readIntf2, true);
                            readConnection.claimInterface(readIntf, true);
                        }
                        catch (SecurityException securityException) {
                            Log.d("readerReceiver BulkTransferBridge", "Cannot start reader because the user didn't gave me permissions. Retrying in 2 sec...");
                            Sleep(2000);
                            continue;
                        }

                        if (!readerStartedMsgWasShown) {
                            Log.d("readerReceiver BulkTransferBridge", "!!! Reader was started !!!");
                            readerStartedMsgWasShown = true;
                        }

                        int packetSize2 = epInt.getMaxPacketSize();
                        byte[] buffer = new byte[packetSize2];

                        // The interrupt endpoint is read with a 50 ms timeout on every pass; its
                        // data is only logged, and a failure here does not skip the bulk read that
                        // follows.
                        r = readConnection.bulkTransfer(epInt, buffer, packetSize2, 50);

                        if (r != -1) {
                            Log.d("readerReceiver BulkTransferBridge", String.format("Interupt %s bytes to the dongle. Data written: %s", r, composeString(buffer)));
                        } else {
                            Log.d("readerReceiver BulkTransferBridge", "Error Interrupt happened while writing data. No ACK");
                        }

                        // Read from the bulk IN endpoint
                        r = -1;
                        final int packetSize = epIN.getMaxPacketSize();

                        Log.d("readerReceiver BulkTransferBridge", "packetSize: " + packetSize);

                        byte[] bufferOut = new byte[packetSize];

                        r = readConnection.bulkTransfer(epIN, bufferOut, packetSize, 50);

                        Log.d("readerReceiver BulkTransferBridge", "packetSize r: " + r);

                        if (r >= 0) {
                            // The copy keeps the r bytes read, as HidAndroidDevice's reader does.
                            byte[] buf = new byte[r];
                            byte[] bufSta = new byte[16];
                            int i = 0;
                            int x = 0;

                            // Copy received data; bytes 8..23 hold the status.
                            for (byte b : bufferOut) {
                                if (i < r) buf[i] = b;

                                // Positions 8 through 23 are sixteen bytes, which exactly fills
                                // bufSta; for example, a 64-byte packet yields buf of 64 bytes and
                                // bufSta holding bufferOut[8]..bufferOut[23]. A packet size under
                                // 24 leaves the tail of bufSta as zeros.
                                if (i >= 8 && i <= 23) {
                                    bufSta[x] = b;
                                    x++;
                                }

                                i++;
                            }


                            Log.d("readerReceiver TRACE antes jniparseStatusData", "jniparseStatusData" + referenceId);
                            Log.d("BulkTransferBridge TRACE ParseStatus 1 ", "antes jni");

                            Log.d("Status", String.format("Message received of lengths %s and content: %s", bufSta.length, composeString(bufSta)));

                            // Status is handed to the native layer before the full packet, and
                            // both calls use referenceId, which is the deviceId of the most recent
                            // WriteData or ReadResponse call rather than a value fixed when the
                            // thread started.
                            jniparseStatusData(referenceId, bufSta);
                            // This add happens while _locker is held, which is what keeps it
                            // consistent with IsThereAnyReceivedData and GetReceivedDataFromQueue;
                            // the queue itself is a plain LinkedList with no locking of its own.
                            _receivedQueue.add(buf);
                            traceMsg2 += Integer.toString(buf.length) + ",";
                            traceMsg2 += toFormatedHexString(buf) + ")";
                            Log.d("readerReceiver READ...", "->" + traceMsg2);

                            Log.d("readerReceiver BulkTransferBridge", String.format("Message received of lengths %s and content: %s", r, composeString(buf)));
                            Log.d("BulkTransferBridge TRACE ParseStatus 2 ", "despues jni");
                            jnibufferData(referenceId, buf);
                            Log.d("readerReceiver TRACE despues jniparseStatusData", "jniparseStatusData");

                        }

                        // Releasing and closing each pass lets WriteData and ReadResponse open
                        // their own connection while the lock is free during the Sleep(10) below.
                        readConnection.releaseInterface(readIntf2);
                        readConnection.releaseInterface(readIntf);
                        readConnection.close();
                    }
                    catch (NullPointerException exception) {
                        Log.d("readerReceiver BulkTransferBridge", "Error happened while reading. No device or the connection is busy");

                        Log.e("readerReceiver BulkTransferBridge", Log.getStackTraceString(exception));


                        if (readConnection != null) {
                            readConnection.releaseInterface(readIntf2);
                            readConnection.releaseInterface(readIntf);
                            readConnection.close();

                        }
                    }
                    catch (Exception e) {
                        if (readConnection != null) {
                            readConnection.releaseInterface(readIntf2);
                            readConnection.releaseInterface(readIntf);
                            readConnection.close();
                        }

                        e.printStackTrace();
                    }
                    catch (ThreadDeath e) {
                        if (readConnection != null) {
                            readConnection.releaseInterface(readIntf2);
                            readConnection.releaseInterface(readIntf);
                            readConnection.close();
                        }

                        throw e;
                    }
                }

                // Sleeping outside the synchronized block gives other threads a window to take
                // _locker between polls.
                Sleep(10);
            }
        }
    };

    /**
     * @param miliseconds time in miliseconds.
     */
    private void Sleep(int miliseconds) {
        try {
            // Inside _locker the pause waits on it, so WriteData, ReadResponse and the queue
            // accessors can take the lock meanwhile.
            if (Thread.holdsLock(_locker)) {
                _locker.wait(miliseconds);
            } else {
                Thread.sleep(miliseconds);
            }
        } catch (InterruptedException e) {
            // Keep the interrupt, which tells the reading thread to stop.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Helper routine to compose a message from a buffer raw byte array.
     *
     * @param buffer buffer to be composed.
     * @return String of bytes.
     */
    private String composeString(byte[] buffer) {
        StringBuilder composedMessageSB = new StringBuilder();

        // Compose the message received
        for (byte dataByte : buffer) {
            // Bytes print as signed decimals, e.g. 0x83 appears as -125.
            composedMessageSB.append(dataByte);
            composedMessageSB.append(" ");
        }

        return composedMessageSB.toString();
    }

    /**
     * Helper routine to compose a String from a data buffer in HEX format.
     *
     * @param byteArray of bytes.
     * @return String format of raw data.
     */
    public static String toFormatedHexString(byte[] byteArray) {
        // Create return String
        StringBuffer returnString = new StringBuffer();

        // Add header
        returnString.append("[");
        returnString.append(byteArray.length);
        returnString.append("]");

        // Print each hex content letter
        for (int cont = 0; cont < byteArray.length; cont++) {
            // Integer.toHexString widens the signed byte, so values 0x80 and above print as eight
            // digits, e.g. (byte)0x83 prints ffffff83.
            returnString.append(Integer.toHexString(byteArray[cont]) + " ");
        }

        return returnString.toString();
    }

    /**
     * Logs when USB permission for the device is denied.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // This locks the receiver itself, not _locker, so it does not order against the
                // transfer code.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        Log.d("BulkTransferBridge", "permission denied for the device " + device);
                    }
                }
            }
        }
    };

}
