/*
 * Runs BluetoothPort against Robolectric's Bluetooth shadows, with the adapter switched on. A port
 * set to a bonded device's MAC opens and writes through to the device's RFCOMM socket. It reads
 * back what the test feeds that socket, in pieces. After an ACL disconnect broadcast it reports no
 * connection and its reads throw IOException. An unbonded device and a malformed MAC both fail to
 * open.
 */
package ru.obvonex.drivers10.fptr.ports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BluetoothPort as the driver's native core runs it, on a paired device. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPortTest {
    private static final String MAC = "00:11:22:33:44:55";
    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Opening must throw IOException and leave the port closed. The two flags are the same as in
     * the passing test, so only the address and the bond state decide the outcome.
     */
    private void openFails(String mac) {
        BluetoothPort port = new BluetoothPort(context);
        port.setSettings(mac, true, false);
        try {
            port.open();
            fail("opened " + mac);
        } catch (IOException expected) {
        }
        assertFalse(port.isOpened());
    }

    @Test
    public void exchangesWithPairedDeviceUntilTheLinkIsLost() throws Exception {
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothPort port = new BluetoothPort(context);
        port.setSettings(MAC, true, false);
        port.setWaitTimeout(300);
        port.open();
        assertTrue(port.isOpened());
        assertTrue(port.isConnected());

        // Takes the socket for the well-known serial port profile UUID so that its shadow's
        // streams can be read and fed from the device's side.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        assertEquals(3, port.write(new byte[]{1, 2, 3}));
        byte[] sent = new byte[3];
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        assertEquals(3, sink.read(sent));
        assertArrayEquals(new byte[]{1, 2, 3}, sent);
        shadowOf(socket).getInputStreamFeeder().write(new byte[]{7, 8, 9});
        // Three bytes fed at once come back as 2 and then 1, so read(n) returns n bytes and keeps
        // the rest for the next call.
        assertArrayEquals(new byte[]{7, 8}, port.read(2));
        assertArrayEquals(new byte[]{9}, port.read(1));

        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // The disconnect broadcast is delivered only when the main looper runs, so the port's
        // state is checked after idling it.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(port.isConnected());
        try {
            port.read(1);
            fail("the link is lost");
        } catch (IOException expected) {
        }
        shadowOf(socket).getInputStreamFeeder().close();
        port.close();
        assertFalse(port.isOpened());
    }

    @Test
    public void deviceWithoutBondOrMalformedMacDoesNotOpen() {
        shadowOf(adapter).setEnabled(true);
        // The adapter is on, but this MAC is never bonded in this test, so opening has to fail.
        openFails(MAC);
        // 00:11:22 has three of the six octets of a MAC.
        openFails("00:11:22");
    }
}
