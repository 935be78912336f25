/*
 * Finds a USB device by vendor and product ID through the system UsbManager and opens a connection
 * to it, asking the user for access first when the app does not hold it yet. getConnection
 * registers the permission receiver, sends the request from a helper thread and blocks on
 * connectLock. The receiver then tries to open the device, stores device and connection, and
 * notifies the waiting thread, which returns that connection. getFD exposes the raw descriptor of
 * the result, and closeConnection closes whatever sits in the shared static field.
 */
package ru.obvonex.drivers10.fptr.ports;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Map;

public class UsbDeviceConnector{

	/**
	 * Shared by all instances: set when getConnection opens a device, with access already held or
	 * just granted, and cleared by closeConnection.
	 */
	public static UsbDeviceConnection _UsbconnectionClose;

	private final Object connectLock = new Object();
	private UsbDeviceConnection connection = null;
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private UsbDevice device = null;

	/**
	 * Returns the system device name of the first matching device in the UsbManager list; a
	 * productID of 0xFFFF matches any product of that vendor. Yields an empty string when nothing
	 * matches or any lookup throws.
	 */
	static String getFilePath(final Context context, final int vendorID, final int productID){
		try{
			final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			final HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
			for(final Map.Entry<String, UsbDevice> entry : deviceList.entrySet()){
				final UsbDevice device = entry.getValue();
				if((device.getVendorId() == vendorID) && (productID == 0xFFFF || device.getProductId() == productID)){
					return device.getDeviceName();
				}
			}
		}
		catch(final Exception e){
		}
		return "";
	}

	/**
	 * Uses the same matching as getFilePath, but reports whether access to the first match is
	 * already held; false when nothing matches or the lookup throws.
	 */
	static boolean hasPermission(final Context context, final int vendorID, final int productID){
		try{
			final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			final HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
			for(final Map.Entry<String, UsbDevice> entry : deviceList.entrySet()){
				final UsbDevice device = entry.getValue();
				if((device.getVendorId() == vendorID) && (productID == 0xFFFF || device.getProductId() == productID)){
					return usbManager.hasPermission(device);
				}
			}
		}
		catch(final Exception e){
		}
		return false;
	}

	/**
	 * Returns -1 when no connection could be obtained, which includes a refused permission
	 * request.
	 */
	int getFD(final Context context, final int vendorID, final int productID){
		final UsbDeviceConnection deviceConnection = getConnection(context, vendorID, productID);
		if(deviceConnection == null){
			return -1;
		}
		return deviceConnection.getFileDescriptor();
	}

	/**
	 * Blocks the calling thread while the permission dialog is pending, so it must not run on the
	 * thread that delivers broadcasts to usbPermissionReceiver, or the notify never arrives.
	 */
	UsbDeviceConnection getConnection(final Context context, final int vendorID, final int productID){
		// Reset first so that a failed search or a refused permission returns null rather than an
		// earlier connection.
		connection = null;
		final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		final HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		for(final Map.Entry<String, UsbDevice> entry : deviceList.entrySet()){
			final UsbDevice device = entry.getValue();
			if((device.getVendorId() == vendorID) && (productID == 0xFFFF || device.getProductId() == productID)){
				if(!usbManager.hasPermission(device)){
					final IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
					context.registerReceiver(usbPermissionReceiver, filter);
					final Runnable permissionRequest = new Runnable(){
						@Override
						public void run(){
							try{
								Thread.sleep(300);
							}
							catch(final InterruptedException e){
								e.printStackTrace();
							}
							final PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0,
									new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
							usbManager.requestPermission(device, permissionIntent);
						}
					};
					new Thread(permissionRequest).start();
					// Ждём ответа пользователя на запрос разрешения
					synchronized(connectLock){
						try{
							connectLock.wait();
						}
						catch(final InterruptedException e){
							e.printStackTrace();
						}
					}
				}
				else{
					this.device = device;
					_UsbconnectionClose = connection = usbManager.openDevice(device);
				}
				// Only the first matching device is ever tried.
				break;
			}
		}
		return connection;
	}

	void closeConnection(){
		if(_UsbconnectionClose != null){
			_UsbconnectionClose.close();
			_UsbconnectionClose = null;
		}
	}

	UsbDevice getDevice(){
		return device;
	}

	private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(final Context context, final Intent intent){
			final String action = intent.getAction();

			if(ACTION_USB_PERMISSION.equals(action)){
				try{
					device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)){

						if(device != null){
							final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
							_UsbconnectionClose = connection = usbManager.openDevice(device);
						}
					}
				}
				catch(final Exception e){
					e.printStackTrace();
					connection = null;
				}

				// Wakes getConnection whether or not access was granted; on refusal connection
				// stays null.
				synchronized(connectLock){
					connectLock.notify();
				}

				// The receiver handles one answer per registration, so every new request registers
				// it again.
				context.unregisterReceiver(usbPermissionReceiver);
			}
		}
	};
}
