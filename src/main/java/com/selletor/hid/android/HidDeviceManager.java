package com.selletor.hid.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

public class HidDeviceManager {

	/**
	 * Keys are product IDs autoboxed to Integer, so there is at most one device per product ID and
	 * a later one replaces an earlier one.
	 */
	private Hashtable hashTable = new Hashtable();
	private static HidDeviceManager hidDeviceManager = null;
	private Context context = null;
	private UsbManager usbManager = null;
	
	private static final String TAG = "HidDeviceManager";

	public static final int INTERFACE_ZERO = 0;
	public static final int INTERFACE_ONE = 1;
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	public static int CASH_DRAWER_PID = 0x4557;
	public static int POSPRINTER_PID = 0x4535;
	
	private int devicesWaittingPermission = 0;
	private boolean isInit = false;
	private PendingIntent pendingIntent;

	private HidDeviceManager() {
		super();
	}

	/**
	 * The singleton is created lazily without synchronization, so getInstance should be first
	 * called from a single thread.
	 */
	public static HidDeviceManager getInstance() {
		if (hidDeviceManager == null) {
			hidDeviceManager = new HidDeviceManager();
		}
		return hidDeviceManager;
	}

	/**
	 * The context must be set before init, which registers receivers and looks up UsbManager
	 * through it.
	 */
	public void setContext(Context c) {
		this.context = c;
	}

	public Context getContext() {
		return this.context;
	}

	public boolean hasHidDevice(int productId) {
		return hashTable.containsKey(productId);
	}

	public HidAndroidDevice getHidDevice(int productId) {
		return (HidAndroidDevice) hashTable.get(productId);
	}

	/**
	 * 
	 * Inicializa el HidDeviceManager. Registra un BroadcastReceiver para
	 * actualizarse con cada dispositivo USB que se conecte/desconecte.
	 */
	public void init() {

		// 1. Registro el broadcast para cuando conecta/desconecta algun usb.
		// 2. Mantener un hashTable con productIds<-->hidDevice
		// 3. El hidDevice tiene la UsbDeviceConnection. En android
		// es solo una clase que representa la conexion con un puerto USB.(ante
		// una eventual perdida de conexion, habra que hacer algo al respecto).

		trace("->init()");

		// init runs once; later calls return early so the receivers are not registered twice.
		if (isInit) {
			trace("<-init() : already initialized");
			return;
		}

		/* Registro el broadcast para cuando conecta o desconecta */
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

		trace("usbBroadcastReceiver: " + usbBroadcastReceiver);
		getContext().registerReceiver(usbBroadcastReceiver, filter);

		usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);

		// Iterate the UsbDevice's. Temporary (TODO)

		if (usbManager.getDeviceList().size() == 0)
			trace("None USB devices found!");
		Collection deviceList = usbManager.getDeviceList().values();
		Iterator iterator = deviceList.iterator();
		
		// The pending intent and the permission receiver are set up before the device loop because
		// createHidDevice may request permission for any device found.
		pendingIntent = PendingIntent.getBroadcast(getContext(), 0, new Intent(
				ACTION_USB_PERMISSION), 0);
		IntentFilter filter2 = new IntentFilter(ACTION_USB_PERMISSION);
		getContext().registerReceiver(permissionBroadcastReceiver, filter2);

		while (iterator.hasNext()) {
			UsbDevice usbDevice = (UsbDevice) iterator.next();

			createHidDevice(usbDevice);
		}

		isInit = true;
		trace("<-init()");
	}

	void trace(String msg){
		Log.d(TAG, msg+"\n");
	}
	
	BroadcastReceiver usbBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			trace("onReceive()" + action);

			// verify if it's a UsbManager intent
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {

				UsbDevice device = intent
						.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				actionUsbDeviceAttached(device);

			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {

				UsbDevice device = intent
						.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				actionUsbDeviceDettached(device);
			}
		}
	};

	/**
	 * TODO
	 * 
	 * @param newUsbDevice
	 */
	void actionUsbDeviceAttached(UsbDevice newUsbDevice) {

		trace("->actionUsbDeviceAttached()");
		createHidDevice(newUsbDevice);
		
		// TODO: Polymorphism!
		// 1. Iterar las Interfaces del device. Por cada una, voy a necesitar
		// el in & out Endpoint
		// 2. Crear el HidDevice.
		// 3. Ingresar en el hashTable con clave el productId
		// 4. Inicializar el device (enviar comandos de inicializacion para ese
		// producto)

		// TODO: Lo correcto seria el orden CLASS, SUBCLASS, PRODUCT-ID. El
		// productId es bastante aleatorio, aunque sirve mientras se trabaje
		// con los del fabricante.
		trace("<->actionUsbDeviceAttached()");
	}

	void actionUsbDeviceDettached(UsbDevice usbDevice) {
		// 1. Sacarlo del hashTable
		// 2. Disconnect() the HidDevice de android (?)
		// 3. Pegarle a un callback register del hidManager para que les habrá a los apps que
		// si desconecto un usb
		// y si estaban sacando el dinero del cajón de dinero o imprimiendo etc tengan tiempo 
		// de avisarle al usuario: disconnect() se lo avisa a los HidListener del device.
		trace("->actionUsbDeviceDettached()");
		HidAndroidDevice hidAndroidDevice = (HidAndroidDevice) hashTable.remove(usbDevice.getProductId());
		if (hidAndroidDevice != null) {
			hidAndroidDevice.disconnect();
		}
		trace("<-actionUsbDeviceDettached()");
	}
	
	/**
	 * TODO: bo'rrame despue's (?)
	 */
	void actionUsbPermittionGranted(UsbDevice usbDevice, boolean isGranted){
		
		trace("->actionUsbPermittionGranted()");
		
		if (!isGranted) {
			trace("permission denied for device " + usbDevice);
		} else {
			// yes permission granted
			if (usbDevice != null) {
				createHidDevice(usbDevice);
			}
		}
		trace("<-actionUsbPermittionGranted");
		
		// The counter drops on every permission reply, granted or not, matching the increment made
		// when the request was sent.
		devicesWaittingPermission--;
	}

	/**
	 * Crea el HidDevice para este UsbDevice. Si no cuento con los permisos
	 * necesarios al UsbDevice, se piden al usuario. 
	 * 
	 * @param device
	 */
	void createHidDevice(UsbDevice device) {
    	try {

			int idVendor = device.getVendorId();
			int idProduct = device.getProductId();

			String idVendorStr = "0x" + Integer.toHexString(idVendor);
			String idPoductStr = "0x" + Integer.toHexString(idProduct);
			String ids = "<" + idVendorStr + "," + idPoductStr + ">";

			trace("createHidDevice for UsbDevice " + ids);

			// Temporal. Mas adelante, sera hasHandler
			if ((device.getProductId() != CASH_DRAWER_PID)
					&& (device.getProductId() != POSPRINTER_PID)) {
				trace("ignoring device : " + ids);
				return;
			}

			trace("hasPermission ? "
					+ usbManager.hasPermission(device));
			// Without permission the device is not added now; it is added later from the
			// permission receiver if the user grants it.
			if (usbManager.hasPermission(device) == false) {
				trace("Requesting permission...");
				usbManager.requestPermission(device,
						pendingIntent);
				trace("permission requested");
				devicesWaittingPermission++;
				return;
			}

			UsbInterface usbInterface = null;
			
			// The cash drawer uses interface 0 and every other accepted product uses interface 1.
			if (idProduct == CASH_DRAWER_PID)
				usbInterface = device.getInterface(INTERFACE_ZERO);
			else
				usbInterface = device.getInterface(INTERFACE_ONE);

			if (usbInterface != null) {

				UsbDeviceConnection usbDeviceConnection = usbManager
						.openDevice(device);

				// TODO: Por lo visto, solo me importaria lo del init() el poder
				// ingresarlo al hashTable. No es necesario (?)
				trace("Creating HIDAndroidDevice for UsbDeviceConnection:" 
						+ usbDeviceConnection);
				HidAndroidDevice hidAndroidDevice = new HidAndroidDevice(
														usbInterface
														, usbDeviceConnection
														, device);

				// Ingreso el HidDevice en el
				// hashTable. (en este caso se pisa lo que haya antes, para un
				// mismo productId).
				hashTable.put(idProduct, hidAndroidDevice);

				trace(hashTable.toString());
			}
			else {
				trace("usbInterface equals to null");
			}
    	} catch (Exception e) {
			StringWriter sW = new StringWriter();
			PrintWriter pW = new PrintWriter(sW, true);
			e.printStackTrace(pW);

			trace("Exception-" + e.toString());
			trace(sW.toString());
		}

	}
	
	
	/**
	 * Callback de pedidos de permisos de acceso al device (porque un usuario lo
	 * pidio, o porque android le giro' el pedido al usuario)
	 */
	private final BroadcastReceiver permissionBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (ACTION_USB_PERMISSION.equals(action)) {
				// Permission replies lock on the manager instance to handle them one at a time.
				synchronized (HidDeviceManager.this) {
					UsbDevice usbDevice = intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if (intent.getBooleanExtra(
							UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						actionUsbPermittionGranted(usbDevice, true);
					} else {
						actionUsbPermittionGranted(usbDevice, false);
					}

				}
			}
		}
	};
}
