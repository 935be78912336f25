/*
 * Lets the user pick a paired Bluetooth device and set two on/off options: whether to turn
 * Bluetooth on when needed and whether to turn it off at the end. It hands back the device's MAC
 * address and the option values as result extras. onCreate builds the paired-device list and the
 * option list, and requests runtime permissions. onStart, or onRequestPermissionsResult once
 * BLUETOOTH_CONNECT is granted, either launches the system enable request or fills the list with
 * bonded devices. Tapping a device row validates its address and finishes with RESULT_OK; back or
 * home finishes with RESULT_OK and only the options. The waitingForBluetoothEnabling flag holds
 * off clicks and listing while the enable request is pending.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ru.obvonex.drivers10.fptr.R;

public class BluetoothSettingsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Result extra key holding the chosen device's MAC address, written only by
     * closeActivity(BluetoothDevice).
     */
    @SuppressWarnings("unused")
    public static final String EXTRA_DEVICE_ADDRESS = "MACAddress";
    /**
     * Key used three ways: read from the caller's extras or saved state in onCreate, used as the
     * checkbox item's name, and written back by serializeSettings, so caller and activity share
     * one name.
     */
    @SuppressWarnings("unused")
    public static final String EXTRA_BLUETOOTH_AUTOENABLE = "AutoEnableBluetooth";
    @SuppressWarnings("unused")
    public static final String EXTRA_BLUETOOTH_AUTODISABLE = "AutoDisableBluetooth";

    private static final int REQUEST_ENABLE_BLUETOOTH = 1;

    private BluetoothAdapter btAdapter;
    private SeparatedListAdapter dataAdapter;
    private ActivityResultLauncher<Intent> enableBtLauncher;

    private ArrayAdapter<String> pairedDevicesArrayAdapter;

    /**
     * Set to true just before the enable-Bluetooth request is launched and cleared in the launcher
     * callback on both outcomes; while it is true, device taps are ignored and startSearchDevices
     * does nothing.
     */
    private boolean waitingForBluetoothEnabling = false;

    /**
     * Stays null unless a Bluetooth adapter exists; its indexes match the rows of the settings
     * ListView, which optionClickListener relies on.
     */
    private List<OptionItem> options = null;

    /**
     * Handles taps on the paired-device list, turning the tapped row back into a device and
     * returning it to the caller.
     */
    private AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {

            if (waitingForBluetoothEnabling)
                return; //подождём пока включится блютуз

            // On Android 12+ a tap does nothing without BLUETOOTH_SCAN, because cancelDiscovery
            // needs that permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                if (ActivityCompat.checkSelfPermission(BluetoothSettingsActivity.this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    return ;
                }
            }

            // Прерываем поиск. Поиск производится интенсивно и парализует работу остальных соединений
            btAdapter.cancelDiscovery();

            // Получаем MAC адрес устройства
            String info = ((TextView) v).getText().toString();
            // Rows are built in startDiscovery as name, newline, address, and a colon-separated
            // MAC is 17 characters (six hex pairs and five colons), so the address is the row's
            // tail; for example "Printer\n00:11:22:AA:BB:CC" yields "00:11:22:AA:BB:CC".
            String address = info.substring(info.length() - 17);
            BluetoothDevice foundDevice = null;
            // getRemoteDevice throws IllegalArgumentException for an address not in valid MAC
            // form; that leaves foundDevice null, so such a tap leaves the activity open.
            try {
                //проверяем валидность MAC адреса
                foundDevice = btAdapter.getRemoteDevice(address.toUpperCase(Locale.getDefault()));
            } catch (IllegalArgumentException e){
                foundDevice = null;
            }

            // если MAC адрес валидный, завершаем работу и передаем его в родительский класс
            if (foundDevice!=null){
                closeActivity(foundDevice);
            }
        }
    };

    /**
     * Tapping anywhere on a checkbox row flips its CompoundButton; the button's change listener
     * set in OptionItemArrayAdapter then stores the new state in the item, so the model is updated
     * through the view. Rows of other types are ignored here.
     */
    private AdapterView.OnItemClickListener optionClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            //по клику на строку с флажком переключаем флажок
            switch (options.get(position).getType()) {
                case itCheckBox:
                    OptionItemCheckbox checkbox = (OptionItemCheckbox) options.get(position);
                    CompoundButton cb = view.findViewById(R.id.checkBox);
                    if (cb != null) {
                        // The new state is the inverse of the item's stored value rather than the
                        // view's, which keeps the two in step.
                        cb.setChecked(!checkbox.isChecked());
                    }
                    break;
            }
        }
    };

    //Проверка Bluetooth
    private static final int MY_PERMISSIONS_REQUEST_BLUETOOTH = 2;


    /**
     * Вызывается при первом показе формы
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // определяем шаблон формы
        setContentView(R.layout.fptr_bluetooth_settings_activity);

        // Permissions are requested before anything else; on Android 12+ onStart and
        // startDiscovery quietly return until BLUETOOTH_CONNECT is granted, and
        // onRequestPermissionsResult then does what onStart skipped.
        ensureBluetoothPermissions();

        // Устанавливаем заголовок окна
        setSupportActionBar(findViewById(R.id.toolbar_bluetooth));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // устанавливаем по умолчанию возвращаемый результат работы программы
        setResult(RESULT_CANCELED);

        // Получаем адаптер Bluetooth
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the activity finishes with a toast and the RESULT_CANCELED set above;
        // the lists and options are never built.
        if (btAdapter == null) {
            // если Bluetooth адаптер не обнаружен в устройстве, завершаем работу
            closeActivity("Bluetooth адаптер не найден");
        } else {
            // registerForActivityResult has to run before the activity starts, so it is done here
            // rather than in onStart. The flag is cleared in both branches; when the user refuses,
            // only a toast is shown and the activity stays open.
            enableBtLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        waitingForBluetoothEnabling = false;
                        startSearchDevices();
                    } else {
                        waitingForBluetoothEnabling = false;
                        // Пользователь не включил Bluetooth
                        Toast.makeText(this, "Bluetooth не включен", Toast.LENGTH_SHORT).show();
                    }
                });


            // Инициализируем массив для ListView
            pairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.fptr_device_name);

            // The paired-device adapter becomes one titled section of dataAdapter, which is the
            // adapter the ListView uses; startDiscovery fills the inner list and then notifies
            // dataAdapter.
            dataAdapter = new SeparatedListAdapter(this);
            dataAdapter.addSection("Подключенные устройства", pairedDevicesArrayAdapter);

            ListView listView = findViewById(R.id.list_devices);
            listView.setAdapter(dataAdapter);
            listView.setOnItemClickListener(deviceClickListener);

            // Saved state comes first so toggles survive recreation, since onSaveInstanceState
            // writes the same keys; on first launch the caller's extras are read instead.
            Bundle settings = savedInstanceState;
            if (settings == null) {
                settings = getIntent().getExtras();
            }

            // Формируем список настроек BT модуля
            options = new ArrayList<OptionItem>();
            OptionItemCheckbox el;

            el = new OptionItemCheckbox(
                    EXTRA_BLUETOOTH_AUTOENABLE,
                    "Включать Bluetooth",
                    "Включать при надобности модуль Bluetooth");
            // Bundle.getBoolean returns false for an absent key, so an option the caller didn't
            // pass starts unchecked.
            el.setChecked(settings.getBoolean(EXTRA_BLUETOOTH_AUTOENABLE));
            options.add(el);

            el = new OptionItemCheckbox(
                    EXTRA_BLUETOOTH_AUTODISABLE,
                    "Выключать Bluetooth",
                    "Выключать модуль Bluetooth при завершении работы");
            el.setChecked(settings.getBoolean(EXTRA_BLUETOOTH_AUTODISABLE));
            options.add(el);

            ListView listSettings = findViewById(R.id.list);
            listSettings.setAdapter(new OptionItemArrayAdapter(this, options));
            listSettings.setOnItemClickListener(optionClickListener);
        }
    }

    /**
     * Отобразить всплывающее сообщение
     */
    private void showError(String error) {
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    /**
     * Завершить работу окна сообщением
     */
    private void closeActivity(String msg) {
        showError(msg);
        finish();
    }

    /**
     * Завершить работу окна возвратом найденного устройства
     */
    private void closeActivity(BluetoothDevice device) {
        // A null device leaves the activity open with its current result.
        if (device == null) {
            return;
        }

        // The result carries the MAC address plus every option as a separate extra under the
        // option's name.
        Intent intent = new Intent();

        // Возвращаем MAC адрес устройства
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());

        // Возвращаем описание параметров
        Bundle extras = serializeSettings();
        intent.putExtras(extras);

        //Установка резалта
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Leaving without choosing a device still returns RESULT_OK, but with only the option extras
     * and no address, so the caller can keep option changes on their own.
     */
    public void onBackPressed () {
        Intent intent = new Intent();

        // Возвращаем описание параметров
        Bundle extras = serializeSettings();
        intent.putExtras(extras);

        setResult(Activity.RESULT_OK, intent);
        finish();
        super.onBackPressed();
    }

    /**
     * Вызывается при каждом отображении формы
     */
    @Override
    public void onStart() {
        super.onStart();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return ;
            }
        }

        // Если Bluetooth не включен попросим его включить
        if (!btAdapter.isEnabled()) {
            // The flag is raised before the launch so that taps and startSearchDevices wait for
            // the launcher callback, which clears it and starts the listing.
            waitingForBluetoothEnabling = true;
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBtLauncher.launch(enableBtIntent);
        } else {
            startSearchDevices();
        }
    }

    /**
     * Once BLUETOOTH_CONNECT is granted, does what onStart skipped without it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this activity's own request code is handled; it goes on whenever BLUETOOTH_CONNECT
        // is granted, even if BLUETOOTH_SCAN was refused.
        if (requestCode != MY_PERMISSIONS_REQUEST_BLUETOOTH
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (!btAdapter.isEnabled()) {
            waitingForBluetoothEnabling = true;
            enableBtLauncher.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        } else {
            startSearchDevices();
        }
    }

    /**
     * Обработка результата запроса на включение Bluetooth
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_ENABLE_BLUETOOTH is handled; any result other than RESULT_OK closes the
        // activity with a message.
        switch (requestCode) {
            case REQUEST_ENABLE_BLUETOOTH:
                if (resultCode != Activity.RESULT_OK) {
                    closeActivity("Не удалось включить модуль Bluetooth");
                }
        }
    }

    /**
     * Начать поиск устройств
     */
    private void startSearchDevices() {

        // Both guards are needed because onStart and the launcher callback can each call this
        // method, and getBondedDevices only gives a useful list with the adapter on.
        if (waitingForBluetoothEnabling)
            return; //если ждем включения блютуз - дождемся

        if (!btAdapter.isEnabled())
            return; //если выключен - ничего не искать

        startDiscovery();
    }

    /**
     * Lists the bonded devices and nothing else; it doesn't start a radio scan. The list is
     * cleared first so that repeated onStart calls don't add duplicate rows.
     */
    private void startDiscovery(){
        pairedDevicesArrayAdapter.clear();

        // Получите набор сопряженных устройств
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
        // Если есть сопряженные устройства,
        // добавьте каждое устройство в ArrayAdapter
        if (!pairedDevices.isEmpty()) {
            for (BluetoothDevice device : pairedDevices) {
                // The name, newline, address format is what deviceClickListener depends on when it
                // takes the last 17 characters.
                pairedDevicesArrayAdapter.add(device.getName()+"\n"+device.getAddress());
            }
        }

        // The change is raised on the wrapping adapter because that is the one attached to the
        // ListView.
        dataAdapter.notifyDataSetChanged();
    }

    /**
     * Required by the implemented interface; both ListViews use the listener fields instead.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under the same keys onCreate reads back, so the checkbox states survive
        // recreation.
        Bundle settings = serializeSettings();
        outState.putAll(settings);

        super.onSaveInstanceState(outState);
    }

    /**
     * Each checkbox item is saved as a boolean and any other item as its string value, keyed by
     * the item's name; here that gives two booleans, AutoEnableBluetooth and AutoDisableBluetooth.
     */
    private Bundle serializeSettings() {
        Bundle settings = new Bundle();
        for (int i = 0; i < options.size(); i++) {
            OptionItem item = options.get(i);
            if (item.getType() == OptionItem.itemType.itCheckBox) {
                settings.putBoolean(item.getName(), ((OptionItemCheckbox) item).isChecked());
            } else {
                settings.putString(item.getName(), item.getValueAsString());
            }
        }
        return settings;
    }

    // нажатие на кнопку "домой" в Action bar
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up button goes through onBackPressed, so it returns the options in the same way
            // as Back.
            case android.R.id.home:
                //закрываем активность при нажатии на home
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    //Проверка Bluetooth
    private void ensureBluetoothPermissions(){
        // Below Android 12 nothing is requested here. From 12 on, only the missing permissions
        // among SCAN and CONNECT are requested, under the code that onRequestPermissionsResult
        // checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String[] btPermissions = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
            List<String> askAgain = new ArrayList<>();
            for (int i = 0; i < btPermissions.length; i++) {
                String permission = btPermissions[i];
                if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    askAgain.add(permission);
                }
            }
            if (!askAgain.isEmpty()) {
                ActivityCompat.requestPermissions(this, askAgain.toArray(new String[0]), MY_PERMISSIONS_REQUEST_BLUETOOTH);
            }
        }
    }

}
