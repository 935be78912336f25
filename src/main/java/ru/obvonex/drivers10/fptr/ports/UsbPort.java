/*
 * Provides a byte stream over a USB CDC data interface. open finds the device by vendor and
 * product ID, obtains access (waiting for the user's answer if needed), picks the IN and OUT bulk
 * endpoints, claims the interface and starts a receiver thread. That thread keeps reading the IN
 * endpoint into a list guarded by dataLock, from which read takes exactly the requested count
 * before the wait timeout. write sends chunks on the OUT endpoint and reopens the port when a
 * transfer fails. A detach broadcast marks the port disconnected. setSettings must come before
 * open.
 */
package ru.obvonex.drivers10.fptr.ports;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsbPort{
	private final static String TAG = "Drivers10";

	private Context context = null;

	private int vendorID = 0;
	private int productID = 0;
	private int interfaceNumber = 0;
	/**
	 * Milliseconds read waits for enough bytes; it starts at 0, so until it is set, read checks
	 * the buffer about once.
	 */
	private int timeout;

	private boolean isOpened = false;
	private boolean isConnected = false;

	private UsbDevice device = null;
	private UsbDeviceConnection connection = null;
	private final Object connectLock = new Object();
	private final Object dataLock = new Object();
	private UsbEndpoint epIn = null;
	private UsbEndpoint epOut = null;

	private ReceiverThread receiverThread = null;

	/**
	 * Bytes received but not yet read, oldest first; touched only under dataLock.
	 */
	private List<Byte> data = new ArrayList<>();

	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	public UsbPort(final Context context){
		this.context = context;
	}

	public void setSettings(final int vendorID, final int productID, final int interfaceNumber){
		this.vendorID = vendorID;
		this.productID = productID;
		this.interfaceNumber = interfaceNumber;
	}

	public boolean isOpened(){
		return isOpened;
	}

	/**
	 * Returns at once if the port is already open. A productID of 0xFFFF accepts any product of
	 * that vendor, and only the first match is tried.
	 */
	public void open() throws IOException{
		if(isOpened == true){
			return;
		}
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
					connection = usbManager.openDevice(device);
				}
				break;
			}
		}
		// In the permission path, device and connection are filled in by usbPermissionReceiver, so
		// a refusal leaves them null and ends here.
		if(device == null){
			final String message = String.format(
					"Устройство %04X:%04X не найдено", vendorID, productID);
			throw new IOException(message);
		}
		if(connection == null){
			throw new IOException("Не удалось выполнить подключение");
		}
		// interfaceNumber must index an existing interface: with 2 interfaces, only 0 and 1 pass.
		// A failure from here on closes the connection that was opened, since close returns early
		// while the port is not open.
		if((interfaceNumber < 0) || (interfaceNumber > (device.getInterfaceCount() - 1))){
			connection.close();
			throw new IOException("Неверное количество интерфейсов устройства");
		}
		UsbInterface usbInterface = null;
		UsbInterface inInterface = null;
		UsbInterface outInterface = null;
		epIn = null;
		epOut = null;
		// Scans upward from interfaceNumber, considering only CDC data interfaces, and stops once
		// both directions are known; within one interface, a later endpoint of the same direction
		// replaces an earlier one.
		for(int i = interfaceNumber; (i < device.getInterfaceCount()) && ((epIn == null) || (epOut == null));
				i++){
			usbInterface = device.getInterface(i);
			if(usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA){
				for(int j = 0; j < usbInterface.getEndpointCount(); j++){
					final UsbEndpoint usbEndPoint = usbInterface.getEndpoint(j);
					if(usbEndPoint.getDirection() == UsbConstants.USB_DIR_IN){
						epIn = usbEndPoint;
						inInterface = usbInterface;
					}
					else{
						epOut = usbEndPoint;
						outInterface = usbInterface;
					}
				}
			}
		}
		if((epIn == null) || (epOut == null)){
			connection.close();
			throw new IOException("Не удалось найти endpoint-ы");
		}
		// The interfaces that own the two endpoints are claimed, once if they are the same; force
		// true lets the system detach any kernel driver bound to them.
		if(!connection.claimInterface(inInterface, true)
				|| ((outInterface != inInterface) && !connection.claimInterface(outInterface, true))){
			connection.close();
			throw new IOException("Не удалось захватить интерфейс");
		}
		// Reception starts only after the claim succeeds, since the thread transfers on epIn right
		// away.
		receiverThread = new ReceiverThread();
		receiverThread.start();
		final IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
		context.registerReceiver(usbDetachReceiver, filter);
		isOpened = true;
		isConnected = true;
	}

	/**
	 * The receiver thread notices cancel within one 100 ms transfer timeout, so join waits only
	 * briefly. Unread input is discarded, and the detach receiver is unregistered, so open
	 * registers it again.
	 */
	public void close(){
		if(isOpened() == false){
			return;
		}
		if(connection != null){
			connection.close();
		}
		if(receiverThread != null){
			receiverThread.cancel();
			try{
				receiverThread.join();
			}
			catch(final InterruptedException e){
				e.printStackTrace();
			}
			receiverThread = null;
		}
		connection = null;
		device = null;
		isOpened = false;
		isConnected = false;
		purge();
		context.unregisterReceiver(usbDetachReceiver);
	}

	public void purge(){
		clearData();
	}

	/**
	 * Returns null when closed, for a non-positive size, or when fewer than size bytes arrive
	 * before the timeout; it never returns a partial result. Example: asking for 5 bytes with 3
	 * buffered keeps polling every 5 ms until two more arrive.
	 */
	public byte[] read(final int size) throws IOException{
		if(isOpened() == false){
			return null;
		}
		if(size <= 0){
			return null;
		}
		if(isConnected() == false){
			throw new IOException("Соединение потеряно");
		}
		final long t = SystemClock.elapsedRealtime() + timeout;
		while(SystemClock.elapsedRealtime() <= t){
			final byte[] bytes = getData(size);
			if(bytes != null){
				return bytes;
			}
			sleep(5);
		}
		return null;
	}

	/**
	 * Returns -1 when closed, 0 for null data or when reconnection fails, otherwise the number of
	 * bytes sent.
	 */
	public int write(final byte[] data) throws IOException{
		if(isOpened() == false){
			return -1;
		}
		if(data == null){
			return 0;
		}
		if(isConnected() == false){
			throw new IOException("Соединение потеряно");
		}
		int count = 0;
		// Разбиваем данные на пачки не более 1024 байт
		while(count < data.length){
			int tx_len = 1024;
			byte[] tx_buf = new byte[1024];
			// Циклически шлём данные пачками, пока есть что слать
			tx_len = Math.min(data.length - count, tx_len);
			// The first chunk passes the caller's array directly, since bulkTransfer sends only
			// tx_len bytes from its start; later chunks are copied. Example: 2500 bytes go out as
			// 1024, 1024 and 452 when each transfer sends in full.
			if(count == 0){
				tx_buf = data;
			}
			else{
				System.arraycopy(data, count, tx_buf, 0, tx_len);
			}
			final int bytesSent = connection.bulkTransfer(epOut, tx_buf, tx_len, 1000);
			// A failed transfer leaves count unchanged, so after a successful reconnect the same
			// chunk is sent again.
			if(bytesSent <= 0){
				if(reconnect() == false){
					return 0;
				}
				continue;
			}
			count = count + bytesSent;
		}
		return count;
	}

	/**
	 * buffer must not be null, because its length is passed as the transfer size.
	 */
	public int controlTransfer(final int type, final int request, final int value, final int index,
			final byte[] buffer, final int timeout){
		if(isOpened() == false){
			return -1;
		}
		return connection.controlTransfer(type, request, value, index, buffer,
				buffer.length, timeout);
	}

	// Пытаемся переоткрыть порт в течение 10 секунд
	private boolean reconnect(){
		// Each attempt closes, waits one second and reopens, so about ten attempts fit in the
		// window; an exception from open just leads to the next try.
		final long t = SystemClock.elapsedRealtime() + 1000 * 10;
		while(SystemClock.elapsedRealtime() <= t){
			close();
			sleep(1000);
			try{
				open();
				if(isOpened() == false){
					continue;
				}
				return true;
			}
			catch(final Throwable e){
			}
		}
		return false;
	}

	/**
	 * A value of -1 leaves the current timeout unchanged.
	 */
	public void setWaitTimeout(final int value){
		if(value != -1){
			timeout = value;
		}
	}

	private void sleep(final int value){
		try{
			Thread.sleep(value);
		}
		catch(final InterruptedException e){
		}
	}

	private class ReceiverThread extends Thread{
		private boolean canceled = false;

		ReceiverThread() {
		}

		public void cancel(){
			canceled = true;
		}

		@Override
		public void run(){
			// Each transfer reads up to 256 bytes and waits up to 100 ms, which bounds how long
			// cancel takes to be noticed.
			final byte[] packet = new byte[256];
			try{
				while(canceled == false){
					final int i = connection.bulkTransfer(epIn, packet, packet.length, 100);
					// Only the bytes actually received are copied out, so short packets carry no
					// stale bytes from earlier reads.
					if(i > 0){
						final byte[] data = new byte[i];
						System.arraycopy(packet, 0, data, 0, data.length);
						addData(data);
					}
				}
			}
			catch(final Throwable e){
				// Any failure ends the thread; isConnected false then makes read and write throw
				// until the port is reopened.
				Log.d(TAG, "Connection lost " + e.getMessage());
				isConnected = false;
			}
		}
	}

	private void addData(final byte[] data){
		synchronized(dataLock){
			for(final byte data_byte : data){
				this.data.add(data_byte);
			}
		}
	}

	/**
	 * All or nothing: returns null unless size bytes are buffered, then removes them from the
	 * front in arrival order.
	 */
	private byte[] getData(final int size){
		synchronized(dataLock){
			if(data.size() < size){
				return null;
			}
			final byte[] data_buf = new byte[size];
			for(int i = 0; i < size; i++){
				data_buf[i] = data.remove(0);
			}
			return data_buf;
		}
	}

	private void clearData(){
		synchronized(dataLock){
			data.clear();
		}
	}

	private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(final Context context, final Intent intent){
			final String action = intent.getAction();

			if(ACTION_USB_PERMISSION.equals(action)){
				try{
					// Fills the outer device field, which open checks after it wakes.
					device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)){

						if(device != null){
							final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
							connection = usbManager.openDevice(device);
						}
					}
				}
				catch(final Exception e){
					e.printStackTrace();
					connection = null;
				}

				// Wakes open whatever the answer; on refusal connection stays null and open
				// throws.
				synchronized(connectLock){
					connectLock.notify();
				}

				context.unregisterReceiver(usbPermissionReceiver);
			}
		}
	};

	/**
	 * Uses the same vendor and product rule as open. It stops the receiver thread but leaves
	 * isOpened true, so close must still be called before reopening.
	 */
	private BroadcastReceiver usbDetachReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			if(intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)){
				final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if((device.getVendorId() == vendorID) && (productID == 0xFFFF || device.getProductId() == productID)){
					Log.d(TAG, "ACTION_USB_DEVICE_DETACHED");
					isConnected = false;
					if(receiverThread != null){
						receiverThread.cancel();
						try{
							receiverThread.join();
						}
						catch(final InterruptedException e){
							e.printStackTrace();
						}
						receiverThread = null;
					}
				}
			}
		}
	};

	public boolean isConnected(){
		return isConnected;
	}

	/**
	 * Valid only after a successful open, since epIn and epOut are null before that.
	 */
	public int getEpIn(){
		return epIn.getAddress();
	}

	public int getEpOut(){
		return epOut.getAddress();
	}
}
