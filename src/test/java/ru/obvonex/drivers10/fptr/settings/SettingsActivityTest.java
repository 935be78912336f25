/*
 * Drives the driver's settings screens through Robolectric. SettingsActivity is built from an
 * Intent that carries the device settings as JSON, and its option rows are found by name in the
 * param_list ListView. Pressing back returns the edited settings as JSON in the activity's result.
 * The Device row starts a TCP, TTY or Bluetooth screen for a result, depending on Port, and answer
 * delivers that screen's result back as the system would. Other tests cover the system folder
 * picker for ScriptsPath, the conversion of document-tree URIs into file paths, and the numeric
 * input filter.
 */
package ru.obvonex.drivers10.fptr.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.SpannedString;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.test.platform.app.InstrumentationRegistry;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import ru.obvonex.drivers10.fptr.R;

/** The driver's settings screens, started with an Intent as an app starts them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The settings go in as one JSON string under DEVICE_SETTINGS. Values given as JSON numbers
     * come back as strings in the result, as the tests check.
     */
    private static Intent settingsIntent(String json) {
        return new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(SettingsActivity.DEVICE_SETTINGS, json);
    }

    private static ListView list(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** The position of the row of the named option. */
    private static int row(ListView list, String name) {
        // Rows are OptionItem objects matched by getName. A name that no row has fails the test,
        // with the name as the message.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((OptionItem) list.getAdapter().getItem(i)).getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name);
    }

    private static View rowView(ListView list, String name) {
        // Builds a fresh row view from the adapter instead of reading a laid-out child, so it
        // shows the adapter's current state whether or not the row is on screen.
        return list.getAdapter().getView(row(list, name), null, list);
    }

    private static void click(ListView list, int position) {
        // performItemClick needs a view for the row; the position is passed as the id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static JSONObject backWithSettings(Activity activity) throws Exception {
        // Back has to finish the screen with RESULT_OK and the settings JSON under
        // DEVICE_SETTINGS; that is how edits reach the caller.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return new JSONObject(shadowOf(activity).getResultIntent().getStringExtra(SettingsActivity.DEVICE_SETTINGS));
    }

    /** Opens the device row's screen, lets it answer and hands its answer back. */
    private static <T extends Activity> ActivityController<T> openDeviceScreen(SettingsActivity settings, Class<T> screen) {
        ListView params = list(settings, R.id.param_list);
        click(params, row(params, "Device"));
        // The Device row must start the expected screen for a result. That screen is then built
        // from the very intent that started it, so it sees the values SettingsActivity passed.
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started.intent).setup();
    }

    private static void answer(SettingsActivity settings, Activity screen) {
        screen.onBackPressed();
        // Back on the child screen sets its result, which is then handed to SettingsActivity as
        // the answer to the activity it started.
        shadowOf(settings).receiveResult(shadowOf(settings).peekNextStartedActivity(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    @Test
    public void editsGivenSettingsAndReturnsThemOnBack() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                settingsIntent("{\"Port\": 2, \"IPAddress\": \"127.0.0.1\", \"IPPort\": 5555, \"OfdChannel\": 2, \"AutoTimeSyncTime\": 30}"))
                .setup().get();
        assertEquals("Настройки ККТ", ((Toolbar) activity.findViewById(R.id.toolbar_settings)).getTitle().toString());
        ListView params = list(activity, R.id.param_list);
        assertEquals("127.0.0.1:5555", ((TextView) rowView(params, "Device").findViewById(R.id.textDeviceAddr)).getText().toString());
        assertEquals(2, ((Spinner) rowView(params, "OfdChannel").findViewById(R.id.spinner)).getSelectedItemPosition());
        assertFalse(rowView(params, "AutoTimeSyncTime").findViewById(R.id.edit).isEnabled());

        // Clicking a checkbox row toggles it. Turning AutoTimeSync on enables the time field.
        click(params, row(params, "AutoReconnect"));
        click(params, row(params, "AutoTimeSync"));
        assertTrue(rowView(params, "AutoTimeSyncTime").findViewById(R.id.edit).isEnabled());
        Spinner ofd = rowView(params, "OfdChannel").findViewById(R.id.spinner);
        // Calling the spinner's listener directly selects OfdChannel 1, which the result gives
        // back as the string "1".
        ofd.getOnItemSelectedListener().onItemSelected(ofd, null, 1, 1);

        JSONObject result = backWithSettings(activity);
        assertTrue(result.getBoolean("AutoReconnect"));
        assertTrue(result.getBoolean("AutoTimeSync"));
        // Numbers given in the settings come back as strings, 30 as "30". Settings left untouched,
        // such as IPAddress, pass through unchanged.
        assertEquals("30", result.getString("AutoTimeSyncTime"));
        assertEquals("1", result.getString("OfdChannel"));
        assertEquals("127.0.0.1", result.getString("IPAddress"));
    }

    @Test
    public void withoutSettingsShowsTheDriversOwn() throws Exception {
        // Without DEVICE_SETTINGS the screen starts from the driver's own values: Port 1, which is
        // spinner position 1, Model 500 and AutoReconnect off.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView params = list(activity, R.id.param_list);
        assertEquals(1, ((Spinner) rowView(params, "Port").findViewById(R.id.spinner)).getSelectedItemPosition());

        JSONObject result = backWithSettings(activity);
        assertEquals("500", result.getString("Model"));
        assertEquals("1", result.getString("Port"));
        assertFalse(result.getBoolean("AutoReconnect"));

        // given settings without a port open on the default one
        activity = Robolectric.buildActivity(SettingsActivity.class, settingsIntent("{\"Model\": 500}")).setup().get();
        assertEquals("1", backWithSettings(activity).getString("Port"));
    }

    @Test
    public void tcpScreenEditsAddressForSettings() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                settingsIntent("{\"Port\": 2, \"IPAddress\": \"127.0.0.1\", \"IPPort\": 5555}")).setup().get();
        // Port 2 opens the TCP screen, whose first row holds the address field.
        TCPSettingsActivity tcp = openDeviceScreen(settings, TCPSettingsActivity.class).get();
        ListView params = list(tcp, R.id.param_list);
        EditText address = params.getAdapter().getView(0, null, params).findViewById(R.id.edit);
        assertEquals("127.0.0.1", address.getText().toString());
        address.setText("127.0.0.2");
        // The address is taken over only when the field loses focus, so the focus change is sent
        // by hand after setText.
        address.getOnFocusChangeListener().onFocusChange(address, false);
        answer(settings, tcp);
        // The port, left unchanged, comes back as a string under EXTRA_DEVICE_PORT, and both
        // values reach the settings JSON.
        assertEquals("5555", shadowOf(tcp).getResultIntent().getStringExtra(TCPSettingsActivity.EXTRA_DEVICE_PORT));

        JSONObject result = backWithSettings(settings);
        assertEquals("127.0.0.2", result.getString("IPAddress"));
        assertEquals("5555", result.getString("IPPort"));
    }

    @Test
    public void ttyScreenChoosesBaudRateForSettings() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                settingsIntent("{\"Port\": 0, \"ComFile\": \"/dev/ttyS1\", \"BaudRate\": 9600}")).setup().get();
        ActivityController<TTYSettingsActivity> screen = openDeviceScreen(settings, TTYSettingsActivity.class);
        ListView params = list(screen.get(), R.id.param_list);
        assertEquals("/dev/ttyS1", ((EditText) params.getAdapter().getView(0, null, params).findViewById(R.id.edit)).getText().toString());
        // The second row is the baud rate spinner, preset to 9600 from the settings.
        Spinner rate = params.getAdapter().getView(1, null, params).findViewById(R.id.spinner);
        assertEquals("9600", rate.getSelectedItem());
        // Position 7 is 115200 in the screen's list of rates, as the check after recreation shows.
        rate.getOnItemSelectedListener().onItemSelected(rate, null, 7, 7);
        // a rotation keeps the rates and the one chosen
        TTYSettingsActivity tty = screen.recreate().get();
        params = list(tty, R.id.param_list);
        assertEquals("115200", ((Spinner) params.getAdapter().getView(1, null, params).findViewById(R.id.spinner)).getSelectedItem());
        answer(settings, tty);

        JSONObject result = backWithSettings(settings);
        assertEquals("/dev/ttyS1", result.getString("ComFile"));
        assertEquals("115200", result.getString("BaudRate"));
    }

    @Test
    public void bluetoothScreenReturnsChosenPairedDevice() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("KKT");
        // One device named KKT is the only one the adapter reports as paired.
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                settingsIntent("{\"Port\": 3, \"MACAddress\": \"\", \"AutoEnableBluetooth\": true}")).setup().get();
        BluetoothSettingsActivity bluetooth = openDeviceScreen(settings, BluetoothSettingsActivity.class).get();
        ListView options = list(bluetooth, R.id.list);
        assertTrue(((OptionItemCheckbox) options.getAdapter().getItem(0)).isChecked());
        // Clicking the second option turns on the flag that the result later shows as
        // AutoDisableBluetooth true.
        click(options, 1);
        ListView devices = list(bluetooth, R.id.list_devices);
        // the paired devices are listed once the user allows what the screen asks for
        assertEquals(1, devices.getAdapter().getCount());
        // The screen asked for runtime permissions. Granting them and passing one GRANTED result
        // for each of the two requests lists the paired device after a first item that can't be
        // chosen.
        ShadowActivity.PermissionsRequest asked = shadowOf(bluetooth).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        bluetooth.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertFalse(devices.getAdapter().isEnabled(0));
        // A device is listed as its name and its address on two lines.
        assertEquals("KKT\n00:11:22:33:44:55", devices.getAdapter().getItem(1));
        // Choosing the device finishes the screen with its address under EXTRA_DEVICE_ADDRESS.
        // That result is then delivered to SettingsActivity, which puts it in MACAddress.
        click(devices, 1);
        assertTrue(bluetooth.isFinishing());
        assertEquals("00:11:22:33:44:55", shadowOf(bluetooth).getResultIntent().getStringExtra(BluetoothSettingsActivity.EXTRA_DEVICE_ADDRESS));
        shadowOf(settings).receiveResult(bluetooth.getIntent(), Activity.RESULT_OK, shadowOf(bluetooth).getResultIntent());

        JSONObject result = backWithSettings(settings);
        assertEquals("00:11:22:33:44:55", result.getString("MACAddress"));
        assertTrue(result.getBoolean("AutoEnableBluetooth"));
        assertTrue(result.getBoolean("AutoDisableBluetooth"));
    }

    @Test
    public void scriptsPathComesFromSystemFolderPicker() throws Exception {
        // The folder picker starts when the ScriptsPath field gets focus, so the test turns on
        // touch mode, scrolls the row into view, idles the looper so the list lays out, and
        // focuses the row's shown field.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                settingsIntent("{\"ScriptsPath\": \"/sdcard/kassa\"}")).setup().get();
        ListView params = list(activity, R.id.param_list);
        // the user scrolls to the row and taps its field
        params.setSelection(row(params, "ScriptsPath"));
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts from the first visible row, so the row's position is offset by
        // getFirstVisiblePosition.
        View shown = params.getChildAt(row(params, "ScriptsPath") - params.getFirstVisiblePosition());
        shown.findViewById(R.id.edit).requestFocus();
        shadowOf(Looper.getMainLooper()).idle();

        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // The picked tree URI names volume 1A2B-3C4D and the folder kassa/v2, with %3A standing
        // for ':' and %2F for '/'. The screen turns it into /storage/1A2B-3C4D/kassa/v2.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.android.externalstorage.documents/tree/1A2B-3C4D%3Akassa%2Fv2")));
        shadowOf(Looper.getMainLooper()).idle();

        String chosen = "/storage/1A2B-3C4D/kassa/v2";
        assertEquals(chosen, ((EditText) rowView(params, "ScriptsPath").findViewById(R.id.edit)).getText().toString());
        assertEquals(chosen, backWithSettings(activity).getString("ScriptsPath"));
    }

    @Test
    public void nativePathFollowsTheStorage() {
        String tree = "content://com.android.externalstorage.documents/tree/";
        String storage = Environment.getExternalStorageDirectory().toString();
        // primary maps to the external storage directory and home to its Documents folder. Any
        // other volume id maps to /storage/<id>/, and an empty path keeps the trailing slash. A
        // URI that is not a document tree gives null. The context argument is null in every case.
        assertEquals(storage + "/Download", FolderChooserDialog.getNativePath(null, Uri.parse(tree + "primary%3ADownload")));
        assertEquals(storage + "/Documents/fptr", FolderChooserDialog.getNativePath(null, Uri.parse(tree + "home%3Afptr")));
        assertEquals("/storage/4107-1CF3/", FolderChooserDialog.getNativePath(null, Uri.parse(tree + "4107-1CF3%3A")));
        assertNull(FolderChooserDialog.getNativePath(null, Uri.parse("file:///sdcard/fptr")));
    }

    @Test
    public void numberFilterKeepsEditsWithinBounds() {
        InputFilterMinMax filter = new InputFilterMinMax(0, 1439);
        // The filter checks the text the edit would produce, not the typed text, returning null to
        // keep the edit and "" to drop it. 143 plus 9 is 1439, which lies within 0..1439, so it is
        // kept. 144 plus 0 is 1440, so it is dropped. A minus put before 1 gives -1, which is
        // dropped. Deleting the only digit leaves an empty field, which is kept.
        assertNull(filter.filter("9", 0, 1, new SpannedString("143"), 3, 3));
        assertEquals("", filter.filter("0", 0, 1, new SpannedString("144"), 3, 3));
        assertEquals("", filter.filter("-", 0, 1, new SpannedString("1"), 0, 0));
        assertNull(filter.filter("", 0, 0, new SpannedString("1"), 0, 1));
    }
}
