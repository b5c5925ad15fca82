package com.selletor.hid.android;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.util.Log;
import android.widget.TextView;

import com.selletor.hid.DisconnectEvent;
import com.selletor.hid.HidAsync;
import com.selletor.hid.HidConst;
import com.selletor.hid.HidDevice;
import com.selletor.hid.HidException;
import com.selletor.hid.HidExceptionEvent;
import com.selletor.hid.HidListener;
import com.selletor.hid.ReportEvent;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * HidDevice es una implementacion de la interface HidDevice para target Android.
 *
 *                      Standard Request Codes
 *
 *                            USB Spec
 *                        (Control Transfer)
 *      @HidDevice          Request Code        TODO
 *     ==========================================
 *      getReport           0x01                Ok
 *      setReport           0x09                Ok
 *      getIdle             0x02                Ok
 *      setIdle             0x0A                Ok
 *      getProtocol         0x03                Ok
 *      setProtocol         0x0B                Ok
 *      setDescriptor       0x07                Ok
 *      getDescriptor       0x06                Ok
 *      getConfiguration    0x08                TODO
 *      setConfiguration    0x09                Ok
 *
 */
public class HidAndroidDevice implements HidDevice {

	public HidAndroidDevice(UsbInterface usbInterface0, UsbDeviceConnection usbDeviceConnection,UsbDevice usbDevice) {
		super();
		this.usbInterface = usbInterface0;
		this.usbDeviceConnection = usbDeviceConnection;
		this.usbDevice = usbDevice;
	}

	private UsbDevice usbDevice = null;
	private UsbDeviceConnection usbDeviceConnection = null;
	private UsbInterface usbInterface = null;
	private UsbEndpoint epOut = null;
	private UsbEndpoint epIn = null;
	private UsbInterface usbInterfaceInt = null;
	private UsbEndpoint mEndpointIntr= null;
	private boolean isConnected = false;
	private Object _locker = new Object();
	private Thread _readingThread = null;
	private Queue<byte[]> _receivedQueue;
	private List<HidListener> listeners = new CopyOnWriteArrayList<HidListener>();
	private int usage = 0;
	TextView mLog=null;

    public void setText(TextView tv){
    	mLog=tv;
    }
    public TextView getTextView() {
        return mLog;
    }

	/**
	 * Estado de la conexion con el device.
	 * 
	 * @return
	 */
	public boolean isConnected() {
		return isConnected;
	}

	/**
	 * Cierra la conexion y lo avisa a los listeners.
	 */
	public void disconnect() {
		StopReadingThread();
		isConnected = false;
		DisconnectEvent event = new DisconnectEvent(this, new HidException("HID device disconnected"));
		for (HidListener listener : listeners) {
			listener.hidDeviceDisconnected(event);
		}
	}

	/**
	 * Obtiene el reporte cuya longitud se deduce a partir del reporte
	 * conectado.
	 * 
	 * @param reportType
	 * @param reportID
	 * @return
	 * @throws HidException
	 */
	public byte[] getReport(byte reportType, byte reportID) throws HidException {
		// getReport reads with a 511-byte buffer first and grows it by 255 bytes per attempt (511,
		// 766, 1021...) while the transfer fills the whole buffer, capped at 65535, the largest
		// control-transfer length that fits in a 16-bit wLength.
		int attemptLen = 511;
		int nextAttemptLen = attemptLen;
		int actualLen = 0;
		byte[] data = null;
		int attempt = 0;
		do {
			attemptLen = nextAttemptLen;
			if (attemptLen > 65535) {
				attemptLen = 65535;
			}
			data = new byte[attemptLen];
			attempt++;
			// TODO: BG: tryCatch Logic
			Log.d("getReport", "Before submitRequest...");
			// bmRequestType 0xa1 is device-to-host, class, interface, and bRequest 1 is
			// GET_REPORT; wValue carries the report type in the high byte and the report ID in the
			// low byte, so type 1 with ID 2 gives 0x0102.
			actualLen = submitRequest(HidConst.HID_GET_REPORT_REQUESTTYPE, HidConst.HID_GET_REPORT_REQUEST,
					(short) (reportType << 8 | reportID & 0xFF), data, true);
			Log.d("getReport", "After submitRequest...");

			/*
			 * AttemptLen was added in order to deduce the actual report length.
			 */
			nextAttemptLen = nextAttemptLen + 255;
		} while (actualLen == attemptLen && attemptLen < 65535);
		// The reply is trimmed to the length the last transfer reported, so the caller never sees
		// the unused tail of the buffer.
		byte[] report = new byte[actualLen];
		System.arraycopy(data, 0, report, 0, report.length);
		Log.d("getreport", toFormatedHexString(report));
		return report;
	}

	/**
	 * Funcion para obtener el Indice de Inactividad del dispositivo
	 * 
	 * @param reportID
	 *            Identificador del reporte
	 * @return Indice de inactividad del dispositivo
	 */
	@Override
	public byte getIdle(byte reportID) throws HidException {
		byte[] idle = new byte[1];
		submitRequest(HidConst.HID_GET_IDLE_REQUESTTYPE, HidConst.HID_GET_IDLE_REQUEST, (short) (reportID & 0xFF), idle, true);
		return idle[0];
	}

	@Override
	public void setIdle(byte reportID, byte duration) throws HidException {
		submitRequest(HidConst.HID_SET_IDLE_REQUESTTYPE, HidConst.HID_SET_IDLE_REQUEST,
				(short) (duration << 8 | reportID & 0xFF), new byte[0], true);
	}

	/**
	 * Funcion para obtener el protocolo usado por el dispositivo
	 * 
	 * @return el protocolo usado por el dispositivo (0x00 Boot Protocol, 0x01
	 *         Report Protocol)
	 * @throws HidException
	 */
	@Override
	public byte getProtocol() throws HidException {
		byte[] protocol = new byte[1];
		submitRequest(HidConst.HID_GET_PROTOCOL_REQUESTTYPE, HidConst.HID_GET_PROTOCOL_REQUEST, (short) 0, protocol, true);
		return protocol[0];
	}

	/**
	 * 
	 * @param protocol
	 *            (0x00 Boot Protocol, 0x01 Report Protocol)
	 * @throws HidException
	 * @throws IllegalArgumentException
	 */
	@Override
	public void setProtocol(byte protocol) throws HidException,
			IllegalArgumentException {
		if (protocol != HidConst.HID_PROTOCOL_TYPE_BOOT && protocol != HidConst.HID_PROTOCOL_TYPE_REPORT) {
			throw new IllegalArgumentException("protocol " + protocol);
		}
		submitRequest(HidConst.HID_SET_PROTOCOL_REQUESTTYPE, HidConst.HID_SET_PROTOCOL_REQUEST, (short) protocol, new byte[0], true);
	}

	@Override
	public void connect() throws HidException{
		if (isConnected)
			return;
		Log.d("", "->connect");

		// The queue is recreated on every connect that gets past the isConnected check, so data
		// queued before it is dropped.
		_receivedQueue = new LinkedList<byte[]>();

		// Endpoints must be resolved before the reader thread starts, because the thread reads
		// mEndpointRead and claims mUsbInterfaceWriteBulk on each pass.
		updateBulkTransferEndpoints(usbDevice);
		
		StartReadingThread();

		isConnected = true; // Set variable to true.
		Log.d("", "<-connect");
	}

	public void log(String s)
	{
		if (getTextView()!=null)
		{
			getTextView().append(s+"\n");
		}
	}

	/**
	 * Obtiene el descriptor del device
	 */
	@Override
	public byte[] getDescriptor(byte descriptorType, byte descriptorIndex)
			throws HidException {
		byte[] data = new byte[4096];
		int length = submitRequest(HidConst.HID_GET_DESCRIPTOR_REQUESTTYPE, HidConst.HID_GET_DESCRIPTOR_REQUEST,
				(short) (descriptorType << 8 | descriptorIndex & 0xFF), data, true);
		byte[] descriptor = new byte[length];
		System.arraycopy(data, 0, descriptor, 0, length);
		return descriptor;
	}

	@Override
	public void setDescriptor(byte descriptorType, byte descriptorIndex,
			short descriptorLength, byte[] descriptor) throws HidException {
		byte[] data = new byte[0xFFFF & descriptorLength];
		System.arraycopy(descriptor, 0, data, 0, data.length);
		submitRequest(HidConst.HID_SET_DESCRIPTOR_REQUESTTYPE, HidConst.HID_SET_DESCRIPTOR_REQUEST,
				(short) (descriptorType << 8 | descriptorIndex & 0xFF), data, true);
	}

	/**
	 * SET_CONFIGURATION, the standard request 0x09 to the device.
	 */
	@Override
	public void setConfiguration(byte configuration) throws HidException {
		submitRequest((byte) 0x00, (byte) 0x09, (short) (configuration & 0xFF), new byte[0], true);
	}

	@Override
	public void async(HidAsync hidAsync) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selletor.hid.HidDevice#addHidListener(com.selletor.hid.HidListener
	 * )
	 */
	@Override
	public void addHidListener(HidListener listener) {
		listeners.add(listener);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selletor.hid.HidDevice#getSynchronizedHidDevice()
	 */
	@Override
	public HidDevice getSynchronizedHidDevice() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selletor.hid.HidDevice#getUnsynchronizedHidDevice()
	 */
	@Override
	public HidDevice getUnsynchronizedHidDevice() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selletor.hid.HidDevice#getUsage()
	 */
	@Override
	public int getUsage() {
		return usage;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selletor.hid.HidDevice#removeHidListener(com.selletor.hid.HidListener)
	 */
	@Override
	public void removeHidListener(HidListener listener) {
		listeners.remove(listener);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selletor.hid.HidDevice#setUsage(int)
	 */
	@Override
	public void setUsage(int s) {
		usage = s;
	}
	
	public void setReport(byte reportType, byte reportID, short reportLength,byte[] report) throws HidException {
		// TODO: no siempre se le hace un "Set_Report" poniendo como 1er parm un
		// 4. (enviando comando a la maquina.
		// hay que contar excepciones.

		// TODO: Verificar cuando devuelve first parm 0, como imprimir el msg
		// del error.
	
		byte[] data = new byte[0xFFFF & reportLength];
		// reportLength is masked with 0xFFFF so a negative short such as -1 is read as 65535
		// rather than giving a negative array size; report must hold at least that many bytes or
		// arraycopy throws.
		System.arraycopy(report, 0, data, 0, data.length);

		/*
		 * 0x21 = USB_TYPE_CLASS | USB_RECIP_INTERFACE | USB_ENDPOINT_OUT
		 */
		Log.d("", "Before submitRequest...");
		// bmRequestType 0x21 is host-to-device, class, interface, and bRequest 9 is SET_REPORT;
		// wValue packs the report type and ID the same way getReport does.
		submitRequest(HidConst.HID_SET_REPORT_REQUESTTYPE, HidConst.HID_SET_REPORT_REQUEST,(short)(reportType << 8 | reportID & 0xFF), data, true);
		Log.d("", "After submitRequest...");
	}

	@Override
	public int  bulkTransferWrite(byte[] src, int timeoutMillis) throws HidException{
		Log.d("", "-> bulkTransferWrite (" + src.length + " bytes): "+toFormatedHexString(src));

		int amtWritten = 0;
		
        // The write holds _locker so it cannot run while the reader thread holds the same
        // interface claimed for a bulk read.
        synchronized (_locker) { // Get a lock on the _locker object.
			usbDeviceConnection.claimInterface(mUsbInterfaceWriteBulk, false);
			amtWritten = usbDeviceConnection.bulkTransfer(mEndpointWrite,
					src, src.length, timeoutMillis);
		    usbDeviceConnection.releaseInterface(mUsbInterfaceWriteBulk);
        }

		// A zero or negative count is treated as failure; the message reports that count as the
		// offset.
		if (amtWritten <= 0) {
			throw new HidException("Error writing " + src.length
					+ " bytes at offset " + amtWritten + " length="
					+ src.length);
		}

		Log.d("", "<- bulkTransferWrite");
		return amtWritten;
	}
	
	private String composeString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b:bytes)
			sb.append(b).append(" ");
		return sb.toString();
	}
		
		protected UsbEndpoint mEndpointWrite = null;
		protected UsbInterface mUsbInterfaceWriteBulk = null;
		protected UsbInterface mUsbInterfaceInterrupt = null;
		protected UsbEndpoint mEndpointRead = null;
		protected UsbEndpoint mEndpointInterrupt = null;
		/**
		 * The device must expose interface 2 with bulk endpoints 0x03 (out) and 0x83 (in), and
		 * interface 1 with interrupt endpoint 0x82; otherwise IllegalArgumentException is thrown
		 * and no endpoint field is changed.
		 */
		protected void updateBulkTransferEndpoints(UsbDevice usbDevice) {
			UsbEndpoint epBulkIn = null;
			UsbEndpoint epBulkOut = null;
			UsbEndpoint epInterruptIn = null;
			
			// List all interfaces
			for(int i = 0; i < usbDevice.getInterfaceCount(); i++ ) {
				Log.d("","\n\n>>> Interface " + i + ": " + usbDevice.getInterface(i) );
			}

			//Se usa para enviar comandos al capturador.
			mUsbInterfaceWriteBulk = usbDevice.getInterface(2);
			for(int i = 0; i < mUsbInterfaceWriteBulk.getEndpointCount(); i++ ){
				if(mUsbInterfaceWriteBulk.getEndpoint(i).getAddress() == 0x03 ){
					epBulkOut = mUsbInterfaceWriteBulk.getEndpoint(i);
				} else if(mUsbInterfaceWriteBulk.getEndpoint(i).getAddress() == 0x83 ){
					epBulkIn = mUsbInterfaceWriteBulk.getEndpoint(i);
				}
			}

			//Se usa para recibir eventos del capturador.
			mUsbInterfaceInterrupt = usbDevice.getInterface(1);
			for(int i = 0; i < mUsbInterfaceInterrupt.getEndpointCount(); i++ ){
				if(mUsbInterfaceInterrupt.getEndpoint(i).getAddress() == 0x82 ){
				epInterruptIn = mUsbInterfaceInterrupt.getEndpoint(i);
				}
			}

			// All three endpoints are required together, so a partly matching device leaves the
			// earlier endpoint values in place.
			if (epBulkOut != null && epBulkIn != null && epInterruptIn != null)
			{
				mEndpointWrite = epBulkOut;
				Log.d("","Output Endpoint: addr: 0x" + Integer.toHexString(epBulkOut.getAddress()) + ": " + epBulkOut);
				mEndpointRead = epBulkIn;
				Log.d("","Input Endpoint: addr: 0x" + Integer.toHexString(epBulkIn.getAddress()) + ": " + epBulkIn);
				mEndpointInterrupt = epInterruptIn;
				Log.d("","Interrupt Endpoint: addr: 0x" + Integer.toHexString(epInterruptIn.getAddress()) + ": " + epInterruptIn);
			
			}
			else {
				throw new IllegalArgumentException("not all endpoints found");
			}
		}
		
	protected void checkInterface(){


		// GET_INTERFACE (0x0A) sobre la interfaz 2
		UsbRequest usbRequest = new UsbRequest();
       // 0x81 is device-to-host, standard, interface; GET_INTERFACE returns one byte, the current
       // alternate setting, read into dataBuffer.
       byte requestType = (byte) 0x81;
       byte request = HidConst.HID_GET_INTERFACE_REQUEST;
       short value = 0x0000;
       short index = 0x0002;//use the UsbInterface of which the usbEndpoint claims.
       int dataLength = 0;
       byte result = 0x02;
     
       ByteBuffer buffer = ByteBuffer.allocate(2);
       byte[] dataBuffer = {result};

		usbRequest.initialize(usbDeviceConnection, mEndpointWrite);
        usbRequest.queue(buffer, 2);
		
         dataLength =  usbDeviceConnection.controlTransfer(requestType, request, value, index, dataBuffer, dataBuffer.length, 0);
       
         Log.d("","Getting interface set...");
       usbDeviceConnection.requestWait();
       Log.d("","Response "+toFormatedHexString(buffer.array())+", data: " + toFormatedHexString(dataBuffer));
	}
	
	protected void setAlternateInterface(){


		// SET_INTERFACE (0x0B): alternativa 2 de la interfaz 2
		UsbRequest usbRequest = new UsbRequest();
       // 0x01 is host-to-device, standard, interface; SET_INTERFACE with wValue 2 and wIndex 2
       // selects alternate setting 2 of interface 2 and sends no data.
       byte requestType = (byte) 0x01;
       byte request = HidConst.HID_SET_INTERFACE_REQUEST;
       short value = 0x0002;
       short index = 0x0002;//use the UsbInterface of which the usbEndpoint claims.
       int dataLength = 0;
     
       ByteBuffer buffer = ByteBuffer.allocate(2);
       byte[] dataBuffer = {};

		usbRequest.initialize(usbDeviceConnection, mEndpointWrite);
        usbRequest.queue(buffer, 2);
		
         dataLength =  usbDeviceConnection.controlTransfer(requestType, request, value, index, dataBuffer, dataBuffer.length, 0);
       
         Log.d("","Setting alternate interface...");
       usbDeviceConnection.requestWait();
       Log.d("","Response "+toFormatedHexString(buffer.array())+", data: " + toFormatedHexString(dataBuffer));
		
	}
	
	//Funcion para obtener datos del thread lector.
	
	/**
	 * Inicia el hilo de lectura asincrono
	 */
	public void StartReadingThread()
	{
		// Only one reader thread is started; a second call just logs while _readingThread is
		// non-null.
		if (_readingThread==null) 
		{
			_readingThread= new Thread(readerReceiver);
			_readingThread.start();
		}
		else 
			Log.d("", "Reading thread already started");
				
	}
	
	/**
	 * Matar el hilo de lectura asincrono
	 */
	public void StopReadingThread()
	{
		if (_readingThread !=null)
		{
			// The reader ends at its next pass once interrupted; it releases the interface on
			// every pass.
			_readingThread.interrupt();
			_readingThread=null;
		}
		else 
			Log.d("", "No reading thread to stop");
	}
	
	/**
	 * Both queue accessors take _locker because the reader thread adds to the same LinkedList,
	 * which has no locking of its own.
	 */
	public boolean IsThereAnyReceivedData()
	{
		synchronized (_locker) {
			return !_receivedQueue.isEmpty();
		}
	}
	
	public byte [] GetReceivedDataFromQueue()
	{
		synchronized (_locker) {
			// poll returns null when the queue is empty, so callers get null rather than an
			// exception.
			return _receivedQueue.poll();
		}
	}
	
	/**
	 * Metodo <b>privado</b> ejecutado como parte del hilo de lectura asincrono
	 */
	private Runnable readerReceiver = new Runnable() {
		public void run() {
			// Variable used for debugging purposes... to show the log 'Reader was started' just once.
			boolean readerStartedMsgWasShown = false;
			
			Log.d("Reading...method", "running thread!");
			byte[] buffer = new byte[64];
			while(!Thread.interrupted()) {
				// It the loker object is locked, then... wait here until it gets unlocked.
				synchronized (_locker) {
					try {
						// If there is a device connected...
						try {
							if (usbDeviceConnection == null) {
								Log.d("",
										"Cannot start reader because the user didn't gave me permissions or the device is not present. Retrying in 2 sec...");
								// Sleep waits on _locker, so writers and the queue accessors are
								// not held up for these 2 seconds.
								Sleep(2000);
								continue;
							}
							
							// Take a hold of the interface...
							// Needed for bulk transfer
							usbDeviceConnection.claimInterface(mUsbInterfaceWriteBulk, true);
							
						} catch (SecurityException e) {
							// In case it couldn't get the permissions, wait and retry.
							Log.d("",
									"Cannot start reader because the user didn't gave me permissions. Retrying in 2 sec...");
							Sleep(2000);
							continue;
						}
						
						if (!readerStartedMsgWasShown) {
							Log.d("", "!!! Reader was started !!!");
							readerStartedMsgWasShown = true;
						}

						// Check the max package size
						final int maxPackageSize = mEndpointRead
								.getMaxPacketSize();
						// Each read takes at most one packet of the bulk-in endpoint's maximum
						// packet size, so longer replies arrive as several queue entries. It waits
						// at most 50 ms, so writers and the queue accessors soon get _locker.
						byte[] bytes = new byte[maxPackageSize];

						// Perform a bulkTransfer to read the response into
						// bytes.
						int r = usbDeviceConnection.bulkTransfer(mEndpointRead,
								bytes, maxPackageSize, 50);

						// If there is a response...
						if (r >= 0) {
							
							// Translate the byte[] to the correct length.
							byte [] truncatedBytes = new byte[r];
							for (int i = 0; i < r; i++)
								truncatedBytes[i] = bytes[i];
							_receivedQueue.add(truncatedBytes);
							ReportEvent report = new ReportEvent(HidAndroidDevice.this, truncatedBytes);
							for (HidListener listener : listeners) {
								listener.reportEventOccurred(report);
							}
							Log.d("", String.format(
									"Message received of lengths %s and content: %s",
									r, composeString(bytes)));
						}
						
						// Let go of the interface...
						usbDeviceConnection
								.releaseInterface(mUsbInterfaceWriteBulk);
					} catch (NullPointerException e) {
						Log.d("",
								"Error happened while reading. No device or the connection is busy");
						Log.e("HidBridge",Log.getStackTraceString(e));
						HidExceptionEvent event = new HidExceptionEvent(HidAndroidDevice.this,
								new HidException("Error while reading: " + e));
						for (HidListener listener : listeners) {
							listener.hidExceptionEventOccurred(event);
						}
					}catch(ThreadDeath th){
						//Clean up the runnable thread.
						if(usbDeviceConnection!=null)
							usbDeviceConnection
							.releaseInterface(mUsbInterfaceWriteBulk);
						// ThreadDeath is rethrown after the release so the thread really ends.
						throw th;
					}
				}
				// The pause is taken outside the lock so other threads can get _locker between
				// reads.
				Sleep(10);
			}
		}
	};
	
	private void Sleep(int milliseconds) {
		try {
			// Inside the reader's lock the pause waits on it, which lets other threads take it.
			if (Thread.holdsLock(_locker)) {
				_locker.wait(milliseconds);
			} else {
				Thread.sleep(milliseconds);
			}
		} catch (InterruptedException e) {
			// keep the interrupt, which tells the reader to stop
			Thread.currentThread().interrupt();
		}
	}
	
	protected int submitRequest(byte bmRequestType, byte bRequest, short wValue, byte[] data, boolean sync) throws HidException {


		Log.d("","-> submitRequest");
		ByteBuffer buffer = ByteBuffer.allocate(2);

		UsbRequest usbRequest = new UsbRequest();
		Log.d("","<- submitRequest");

		Log.d("", "usbDeviceConnection="+usbDeviceConnection+",epOut="+mEndpointWrite);
		if (bmRequestType == HidConst.HID_GET_REPORT_REQUESTTYPE) {
			usbRequest.initialize(usbDeviceConnection, mEndpointInterrupt);
		}else
			usbRequest.initialize(usbDeviceConnection, mEndpointRead);
        usbRequest.queue(buffer, 2);

        // para ambas UsbRequests. A request to the device (recipient 0) has wIndex 0.
        short windex = (short) ((bmRequestType & 0x1F) == 0 ? 0 : usbInterface.getId() & 0xFF);

        String traceMsg = sync?"sync":"async";
        traceMsg += " submitRequest(";
        traceMsg += "0x"+Integer.toHexString(bmRequestType)+",";
        traceMsg += "0x"+Integer.toHexString(bRequest)+",";
        traceMsg += "0x"+Integer.toHexString(wValue)+",";
        traceMsg += "0x"+Integer.toHexString(windex)+",";
        traceMsg += Integer.toString(data.length)+",";
        traceMsg += toFormatedHexString(data)+")";
        
        if(HidConst.HID_GET_DESCRIPTOR_REQUESTTYPE==bmRequestType)
        	traceMsg = "HID_GET_DESCRIPTOR : " + traceMsg;
        if(HidConst.HID_GET_REPORT_REQUESTTYPE==bmRequestType)
        	traceMsg = "HID_GET_REPORT : " + traceMsg;
        
      
        Log.d("","->" + traceMsg);

		int r = usbDeviceConnection.controlTransfer(bmRequestType, bRequest, wValue, windex, data, data.length, 0);
        if(usbDeviceConnection.requestWait() == usbRequest){
        	buffer.get(0);
        	Log.d("","Response "+toFormatedHexString(buffer.array()));
        }
        usbRequest.close();

        Log.d("","<-" + r);
        if (r < 0) {
        	throw new HidException("Control transfer failed: " + traceMsg);
        }

		return r;
	}
	
	public static String toFormatedHexString(byte[] byteArray) {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		sb.append(byteArray.length);
		sb.append("]");
		for (int i=0;i<byteArray.length; i++)
			sb.append(Integer.toHexString(byteArray[i]) + " ");
		return sb.toString();
	}
	
}
