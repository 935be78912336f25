/*
 * Serial-style byte transport to a paired Bluetooth device over an RFCOMM socket. open() enables
 * the adapter if allowed, connects with retries and registers a broadcast receiver. close()
 * reverses those steps. A ReceiverThread copies incoming bytes into a shared list under lock, and
 * read() polls that list until enough bytes arrive or the timeout ends. The receiver runs on a
 * different thread and marks the port disconnected when the link, bond or adapter goes away. Later
 * reads and writes then throw until the port is closed and reopened.
 */
package ru.obvonex.drivers10.fptr.ports;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BluetoothPort
{
    private BluetoothAdapter adapter;
    private boolean autoEnableBluetooth;
    private boolean autoDisableBluetooth;

    private BluetoothSocket socket;
    private InputStream inStream;
    private OutputStream outStream;
    private int timeout;

    private boolean isOpened;
    /**
     * Written by the broadcast receiver and by write(), and read by caller threads, hence
     * volatile.
     */
    private volatile boolean isConnected;
    /**
     * Filled by ReceiverThread and drained by read(); every access through addData, getData and
     * clearData holds lock.
     */
    private List<Byte> data;
    private final Object lock = new Object();
    private Context context;
    private String mac;
    /**
     * Set during connectToDevice; the pairing-request handler confirms pairing only when this was
     * BONDED.
     */
    private int bondStateOnOpening = BluetoothDevice.BOND_NONE;

    public BluetoothPort(Context context)
    {
        this.mac = "";
        this.autoEnableBluetooth = true;
        this.autoDisableBluetooth = false;
        this.adapter = null;
        this.socket = null;
        this.inStream = null;
        this.outStream = null;
        this.isOpened = false;
        this.isConnected = false;
        this.data = new ArrayList<Byte>();
        this.receiverThread = null;
        this.context = null;

        adapter = BluetoothAdapter.getDefaultAdapter();
        // Reads wait at most 2000 ms unless setWaitTimeout changes it.
        setWaitTimeout(2000);

        this.context = context;
    }

    private String bondState(int bondState)
    {
        switch (bondState)
        {
            case BluetoothDevice.BOND_NONE:
                return "NONE";
            case BluetoothDevice.BOND_BONDED:
                return "BONDED";
            case BluetoothDevice.BOND_BONDING:
                return "BONDING";
            default:
                return "???";
        }
    }

    public boolean isConnected()
    {
        return isConnected;
    }

    public void setSettings(String mac, boolean autoEnableBluetooth, boolean autoDisableBluetooth)
    {
        this.mac = mac;
        this.autoEnableBluetooth = autoEnableBluetooth;
        this.autoDisableBluetooth = autoDisableBluetooth;
    }

    /**
     * The receiver is registered only after connectToDevice succeeds. If enabling or connecting
     * throws, isOpened stays false and nothing needs unregistering.
     */
    public void open() throws IOException
    {
        if (isOpened)
            return;

        enableBluetooth();
        connectToDevice();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);

        context.registerReceiver(disconnectReceiver, filter);

        isOpened = true;
    }

    /**
     * Clears isOpened before tearing down, so receiver events arriving during disconnect see the
     * port as closed and do nothing.
     */
    public void close()
    {
        if (!isOpened)
            return;

        try
        {
            // An exception from unregistering, for example when the receiver is not registered, is
            // ignored so the rest of the teardown still runs.
            if (context != null)
                context.unregisterReceiver(disconnectReceiver);
        }
        catch (Exception ignored)
        {
        }

        isOpened = false;

        purge();
        disconnectFromDevice();
        // Because disconnectFromDevice sleeps 1000 ms, close() blocks for at least one second.
        disableBluetooth();
    }

    public boolean isOpened()
    {
        return isOpened;
    }

    /**
     * Returns exactly bytesCount bytes, or null when the port is closed, the count is not
     * positive, or the timeout passes first. Bytes that arrived but are too few stay buffered for
     * the next call.
     */
    public byte[] read(int bytesCount) throws IOException
    {
        if (!isOpened())
            return null;

        if (bytesCount <= 0)
            return null;

        if (!isConnected())
            throw new IOException("Соединение потеряно");

        byte[] result = null;
        long t0 = SystemClock.elapsedRealtime();
        long tEnd = t0 + timeout;
        // Busy-polls getData without sleeping. With the default 2000 ms, a request for 10 bytes
        // when only 6 arrive returns null after about two seconds, and the 6 bytes remain.
        while (SystemClock.elapsedRealtime() <= tEnd)
        {
            result = getData(bytesCount);
            if (result != null)
                break;
        }
        return result;
    }

    /**
     * Returns -1 when closed, 0 for null data, and otherwise the full length. A failed write drops
     * any buffered input and marks the connection lost before rethrowing, so further calls throw
     * until reopened.
     */
    public int write(byte[] data) throws IOException
    {
        if (!isOpened())
            return -1;

        if (data == null)
            return 0;

        if (!isConnected())
            throw new IOException("Соединение потеряно");

        try
        {
            outStream.write(data);
            outStream.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            clearData();
            isConnected = false;
            throw e;
        }

        return data.length;
    }

    /**
     * A value of -1 leaves the current timeout unchanged; any other value, including zero or
     * negatives, replaces it.
     */
    public void setWaitTimeout(int timeout)
    {
        if (timeout != -1)
            this.timeout = timeout;
    }

    public void purge()
    {
        clearData();
    }

    /**
     * When auto-enable is off, a disabled adapter is not an error here; connectToDevice then
     * throws because the adapter is not enabled.
     */
    private void enableBluetooth() throws IOException
    {
        if (adapter == null)
            throw new IOException("Bluetooth-адаптер не найден");

        if (!adapter.isEnabled() && autoEnableBluetooth)
        {
            waitForBluetoothEnabling();
            if (!adapter.isEnabled())
                throw new IOException("Не удалось включить Bluetooth-адаптер");
        }
    }

    /**
     * Waits up to 5000 ms in 100 ms steps for the adapter to report enabled. If enable() returns
     * false, it returns at once without waiting.
     */
    private void waitForBluetoothEnabling()
    {
        if (adapter.enable())
        {
            long tEnd = SystemClock.elapsedRealtime() + ADAPTER_ENABLE_TIMEOUT;
            while (SystemClock.elapsedRealtime() <= tEnd && !adapter.isEnabled())
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    /**
     * Turns the adapter off only when the setting asks for it.
     */
    private void disableBluetooth()
    {
        if (adapter != null)
            if (adapter.isEnabled() && autoDisableBluetooth)
            {
                adapter.disable();
                Log.d(TAG, "Disabling bluetooth adapter.");
            }
    }

    /**
     * Connect to the server device.
     *
     * @param device
     * @return a valid BluetoothSocket if successfully connected,
     * otherwise null is returned.
     */
    private BluetoothSocket doConnect(BluetoothDevice device) throws IOException
    {
        BluetoothSocket result = device.createRfcommSocketToServiceRecord(SPP_UUID);
        if (result == null)
            return null;

        try
        {
            result.connect();
        } catch (IOException e)
        {
            // A failed connect closes the half-open socket and reports failure as null instead of
            // an exception.
            try
            {
                result.close();
            } catch (IOException e1)
            {
            }
            return null;
        }

        return result;
    }

    /**
     * Connect to the remote Bluetooth device.
     */
    private void connectToDevice() throws IOException
    {
        if (adapter == null)
            throw new IOException("Bluetooth-адаптер не найден");
        if (!adapter.isEnabled())
            throw new IOException("Bluetooth-адаптер не включен");
        if (mac == null)
            throw new IOException("MAC-адрес не задан");
        if (!BluetoothAdapter.checkBluetoothAddress(mac.toUpperCase(Locale.getDefault())))
            throw new IOException(String.format("Некорректный MAC <%s>", mac.toUpperCase(Locale.getDefault())));

        BluetoothDevice device = null;
        try
        {
            device = adapter.getRemoteDevice(mac.toUpperCase(Locale.getDefault()));
        } catch (IllegalArgumentException e)
        {
        }

        if (device == null)
            throw new IOException("Не удалось найти устройство по MAC");

        adapter.cancelDiscovery();

        bondStateOnOpening = device.getBondState();
        if (bondStateOnOpening != BluetoothDevice.BOND_BONDED)
            throw new IOException("Нет сопряжения с устройством");

        // Up to three attempts. A null from doConnect retries immediately, while an exception from
        // socket creation waits 100 ms first.
        for (int i = 0; i < 3; i++)
        {
            try
            {
                socket = doConnect(device);
                if (socket != null)
                    break;
            } catch (IOException e)
            {
                sleep(100);
            }
        }
        if (socket == null)
            throw new IOException("Не удалось подключиться к устройству");

        // If the streams cannot be obtained, the socket is closed and cleared so no half-connected
        // state remains.
        try
        {
            inStream = socket.getInputStream();
            outStream = socket.getOutputStream();
        } catch (IOException e)
        {
            e.printStackTrace();
            try
            {
                socket.close();
            } catch (IOException ee)
            {
                ee.printStackTrace();
            }
            socket = null;
            throw new IOException("Не удалось подключиться к устройству");
        }

        // The reader thread starts before isConnected is set, so any bytes arriving right away are
        // already buffered.
        receiverThread = new ReceiverThread(inStream);
        receiverThread.start();

        isConnected = true;
    }

    /**
     * Disconnect from the remote Bluetooth device.
     * Free local resources.
     */
    private void disconnectFromDevice()
    {
        // Cancelling only sets a flag that the thread checks between reads. Closing the socket
        // below is what makes a blocked read throw, which ends the thread.
        if (receiverThread != null)
        {
            receiverThread.cancel();
            receiverThread = null;
        }
        inStream = null;
        outStream = null;

        if (socket != null)
        {
            try
            {
                socket.close();
            } catch (IOException e)
            {
            }
            socket = null;
        }
        isConnected = false;
        // Gives the device and stack a second to settle before a possible reopen.
        sleep(1000);
    }

    private void sleep(int milliseconds)
    {
        try
        {
            Thread.sleep(milliseconds);
        } catch (InterruptedException ee)
        {
        }
    }

    private void addData(byte[] data)
    {
        synchronized (lock)
        {
            for (byte b : data)
                this.data.add(b);
        }
    }

    /**
     * Returns null, taking nothing, when fewer than bytesCount bytes are buffered. Otherwise it
     * removes bytes from the front. With 5 buffered and a request for 3, the first 3 are returned
     * and 2 remain.
     */
    private byte[] getData(int bytesCount)
    {
        synchronized (lock)
        {
            if (data.size() < bytesCount)
                return null;

            byte[] result = new byte[bytesCount];
            for (int i = 0; i < bytesCount; i++)
            {
                result[i] = data.remove(0);
            }
            return result;
        }
    }

    private void clearData()
    {
        synchronized (lock)
        {
            data.clear();
        }
    }

    /**
     * Runs until cancelled or until any read error ends the loop. It owns no state except the
     * stream it was given.
     */
    private class ReceiverThread extends Thread
    {
        private boolean mCanceled = false;
        private InputStream mInStream;

        ReceiverThread(InputStream inStream)
        {
            mInStream = inStream;
        }

        public void cancel()
        {
            mCanceled = true;
        }

        public void run()
        {
            int numRead;
            byte buffer[] = new byte[256];

            // any failure ends the receiving loop
            try
            {
                while (!mCanceled)
                {
                    if (mInStream != null)
                    {
                        // A -1 end-of-stream result makes the array allocation below throw, and
                        // the catch then ends the loop like any other failure.
                        numRead = mInStream.read(buffer); // this call blocks until some data is ready.
                        byte[] data = new byte[numRead];
                        System.arraycopy(buffer, 0, data, 0, numRead);
                        addData(data);
                    }
                }
            } catch (Throwable th)
            {
            }
        }
    }

    /**
     * Events about other devices are ignored by comparing each device's address with mac, in
     * either case. The handled cases only clear buffered input and mark the port disconnected;
     * they never close the socket themselves.
     */
    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            Log.d(TAG, intent.getAction());

            // When the already-bonded device asks to pair again, confirmation is sent
            // automatically through setPairingConfirmation, looked up by reflection. Any failure
            // is only printed.
            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action))
            {
                if (bondStateOnOpening != BluetoothDevice.BOND_BONDED)
                    return;

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null)
                    return;
                if (device.getAddress().equalsIgnoreCase(mac))
                {
                    try
                    {
                        Log.d(TAG, BluetoothPort.this.toString() + " " + action);

                        Method confirm = device.getClass().getMethod("setPairingConfirmation", boolean.class);
                        confirm.invoke(device, true);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)
                    || BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action))
            {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null)
                    return;
                if (device.getAddress().equalsIgnoreCase(mac) && isOpened && isConnected)
                {
                    Log.d(TAG, BluetoothPort.this.toString() + " " + action);
                    clearData();
                    isConnected = false;
                    Log.d(TAG, "Connection lost (disconnected)");
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
            {
                // The port counts as lost as soon as the adapter starts turning off, not only once
                // it is off.
                int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
                if ((state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF)
                        && isOpened && isConnected)
                {
                    Log.d(TAG, BluetoothPort.this.toString() + " " + action);
                    clearData();
                    BluetoothPort.this.isConnected = false;
                    Log.d(TAG, "Connection lost (adapter disabled)");
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
            {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null)
                    return;
                if (device.getAddress().equalsIgnoreCase(mac) && isOpened && isConnected)
                {
                    Log.d(TAG, BluetoothPort.this.toString() + " " + action);
                    int newBondState = device.getBondState();
                    Log.d(TAG, String.format("Bond state of <%s> changed to %s", mac, bondState(newBondState)));
                    // Losing the bond ends the connection, while a change that leaves the device
                    // BONDED is only logged.
                    if (newBondState != BluetoothDevice.BOND_BONDED)
                    {
                        clearData();
                        isConnected = false;
                        Log.d(TAG, "Connection lost (bond losted)");
                    }

                }
            }
        }
    };

    private static final String TAG = "Drivers10";
    /**
     * Service UUID passed to createRfcommSocketToServiceRecord for every connection attempt.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int ADAPTER_ENABLE_TIMEOUT = 5000; // миллисекунды

    private ReceiverThread receiverThread = null;
}
