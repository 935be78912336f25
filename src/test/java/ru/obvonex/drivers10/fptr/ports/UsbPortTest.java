/*
 * Drives UsbPort and UsbDeviceConnector against a simulated CDC device. CdcConnection keeps what
 * bulk OUT transfers send and answers bulk IN transfers from a queue the test fills.
 * AskingUsbManager captures the PendingIntent of each permission request. attach registers a
 * device with the shadow UsbManager, and withAnswer plays the user answering the permission
 * request while the waiting call runs on a worker thread. The tests cover an exchange with a
 * device that already has permission, loss of the device on detach, opening after access is
 * granted, a missing product, and the connector's lookup, permission and connection calls.
 */
package ru.obvonex.drivers10.fptr.ports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

/** UsbPort and UsbDeviceConnector as the driver's native core runs them, on a CDC device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbPortTest.CdcConnection.class, UsbPortTest.AskingUsbManager.class})
public class UsbPortTest {
    // attach gives every device these ids. The error for an absent device names them in hex, as in
    // 2912:0006.
    private static final int VENDOR = 0x2912;
    private static final int PRODUCT = 0x0005;

    /** The device's side of the bulk endpoints: what the port sent, and what the test feeds it to read. */
    @Implements(UsbDeviceConnection.class)
    public static class CdcConnection extends ShadowUsbDeviceConnection {
        /**
         * These are static so the test can reach them without the shadow instance. setUp clears
         * them before each test, since they would otherwise carry data from one test to the next.
         */
        static final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        static final BlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // The direction comes from the endpoint address as attach builds it: 0x02 is OUT and
            // 0x81 has the IN bit 0x80 set.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                sent.write(buffer, 0, length);
                return length;
            }
            try {
                // An IN transfer waits up to the timeout for one queued chunk and copies it whole.
                // It returns -1 when nothing arrives or the wait is interrupted. A chunk must fit
                // in the buffer, or System.arraycopy throws.
                byte[] data = incoming.poll(timeout, TimeUnit.MILLISECONDS);
                if (data == null) {
                    return -1;
                }
                System.arraycopy(data, 0, buffer, 0, data.length);
                return data.length;
            } catch (InterruptedException e) {
                return -1;
            }
        }
    }

    /** Keeps the PendingIntent that access is asked with, which the system sends with the user's answer. */
    @Implements(UsbManager.class)
    public static class AskingUsbManager extends ShadowUsbManager {
        /**
         * Volatile because the call that asks runs on withAnswer's worker thread, while the test
         * thread polls this field.
         */
        static volatile PendingIntent asked;

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
            asked = pendingIntent;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbManager manager = context.getSystemService(UsbManager.class);

    @Before
    public void setUp() {
        CdcConnection.sent.reset();
        CdcConnection.incoming.clear();
    }

    /** A register with a control interface and a CDC data interface with bulk endpoints. */
    private UsbDevice attach(String name, boolean permission) {
        UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[0]);
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        // Endpoint 0x81 is bulk IN and 0x02 is bulk OUT, both with 64-byte packets. exchange
        // checks that the port takes 0x81 as its IN endpoint.
        data.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "cdc", 0, 100);
        configuration.setInterfaces(new Parcelable[]{control, data});
        UsbDevice device = new UsbDevice.Builder(name, VENDOR, PRODUCT, UsbConstants.USB_CLASS_COMM, 0, 0, "maker",
                "register", "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        // The flag sets whether the app already holds permission for the device. Only a device
        // attached with false makes the port or the connector ask for access.
        shadowOf(manager).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /**
     * Runs a call that waits for the user's answer on a worker, as the native core does, answers
     * once it waits and has asked, as the system does: by sending the asking PendingIntent with the
     * answer filled in, and delivers the answer on the main looper until the call ends.
     */
    private <T> T withAnswer(UsbDevice device, boolean granted, Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Thread worker = new Thread(task);
        worker.start();
        // Polls until the worker is blocked and the request has been captured, so the answer can't
        // arrive before the call waits for it. A call that never asks keeps this loop polling.
        while (worker.getState() != Thread.State.WAITING || AskingUsbManager.asked == null) {
            Thread.sleep(5);
        }
        if (granted) {
            // Granting in the manager shadow before answering makes hasPermission true afterwards,
            // as the connector test checks.
            manager.grantPermission(device);
        }
        // The intent carries the device and the answer, as the system fills them in. Clearing
        // asked lets a later withAnswer wait for a fresh request.
        AskingUsbManager.asked.send(context, 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        AskingUsbManager.asked = null;
        // The answer arrives as a broadcast on the main looper, which this thread has to idle
        // while the worker waits. task.get then returns the call's result or throws its failure
        // wrapped in ExecutionException.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return task.get();
    }

    // Four bytes written arrive as one OUT transfer. A queued three-byte chunk is read as 2 and
    // then 1, so the port keeps unread bytes. The control transfer returns 7, the length of the
    // buffer passed.
    private static void exchange(UsbPort port) throws Exception {
        assertTrue(port.isOpened());
        assertEquals(0x81, port.getEpIn());
        assertEquals(4, port.write(new byte[]{1, 2, 3, 4}));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, CdcConnection.sent.toByteArray());
        CdcConnection.incoming.add(new byte[]{10, 20, 30});
        assertArrayEquals(new byte[]{10, 20}, port.read(2));
        assertArrayEquals(new byte[]{30}, port.read(1));
        assertEquals(7, port.controlTransfer(0x21, 0x20, 0, 0, new byte[7], 100));
    }

    @Test
    public void opensHeldDeviceExchangesAndLosesItOnDetach() throws Exception {
        UsbDevice device = attach("/dev/bus/usb/001/002", true);
        UsbPort port = new UsbPort(context);
        // 0xFFFF is given as the product here, and the port still opens the only attached device
        // of this vendor, which was attached with PRODUCT.
        port.setSettings(VENDOR, 0xFFFF, 0);
        port.setWaitTimeout(300);
        port.open();
        exchange(port);

        // Detach arrives as a broadcast handled on the main looper. After it, reads throw, but
        // close still works and leaves the port closed.
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(port.isConnected());
        try {
            port.read(1);
            fail("a detached device can't be read");
        } catch (IOException expected) {
        }
        port.close();
        assertFalse(port.isOpened());
    }

    @Test
    public void opensDeviceOnceAccessIsGranted() throws Exception {
        UsbDevice device = attach("/dev/bus/usb/001/003", false);
        UsbPort port = new UsbPort(context);
        port.setSettings(VENDOR, PRODUCT, 0);
        port.setWaitTimeout(300);
        // The device has no permission, so open blocks until the user answers and has to run
        // through withAnswer.
        withAnswer(device, true, () -> {
            port.open();
            return null;
        });
        exchange(port);
        port.close();
    }

    @Test
    public void absentDeviceDoesNotOpen() {
        attach("/dev/bus/usb/001/004", true);
        UsbPort port = new UsbPort(context);
        port.setSettings(VENDOR, 0x0006, 0);
        try {
            port.open();
            fail("no such device");
        } catch (IOException expected) {
            // The message names the vendor and product searched for, in hex.
            assertTrue(expected.getMessage().contains("2912:0006"));
        }
        assertFalse(port.isOpened());
    }

    @Test
    public void connectorFindsDeviceAndOpensConnection() throws Exception {
        UsbDevice device = attach("/dev/bus/usb/002/005", false);
        // getFilePath gives the device name, here its path under /dev/bus/usb, and an empty string
        // when no device matches.
        assertEquals("/dev/bus/usb/002/005", UsbDeviceConnector.getFilePath(context, VENDOR, PRODUCT));
        assertEquals("", UsbDeviceConnector.getFilePath(context, VENDOR, 0x0006));
        assertFalse(UsbDeviceConnector.hasPermission(context, VENDOR, PRODUCT));
        assertFalse(UsbDeviceConnector.hasPermission(context, 0x1234, 0xFFFF));

        UsbDeviceConnector connector = new UsbDeviceConnector();
        // A refused answer makes getFD return -1.
        assertEquals(-1, (int) withAnswer(device, false, () -> connector.getFD(context, VENDOR, PRODUCT)));
        UsbDeviceConnection granted = withAnswer(device, true, () -> connector.getConnection(context, VENDOR, PRODUCT));
        assertNotNull(granted);
        // The granted connection is also kept in the static _UsbconnectionClose, which
        // closeConnection releases and sets back to null.
        assertSame(granted, UsbDeviceConnector._UsbconnectionClose);
        assertTrue(UsbDeviceConnector.hasPermission(context, VENDOR, PRODUCT));

        // With permission already held, getFD returns without asking. 0 is the descriptor the
        // shadowed connection gives here.
        assertEquals(0, connector.getFD(context, VENDOR, PRODUCT));
        assertNotNull(UsbDeviceConnector._UsbconnectionClose);
        connector.closeConnection();
        assertNull(UsbDeviceConnector._UsbconnectionClose);
    }
}
