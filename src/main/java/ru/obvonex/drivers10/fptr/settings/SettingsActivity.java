/*
 * Lets the user edit device connection and driver settings held as one JSON object, then hands the
 * edited JSON back to the caller as an activity result. The JSON comes from saved state or the
 * launching intent, or from the driver's current settings when neither yields a parsable object.
 * createOptionsAdapter turns the JSON into a list of OptionItem rows shown in a ListView, and
 * serializeSettings writes the row values back into the same JSONObject. The Device row's address
 * depends on the Port row: clicking it serializes first and then opens a port-specific settings
 * activity, whose result rewrites the address. The JSON is serialized again on back, on state save
 * and after folder selection.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obvonex.drivers10.fptr.Fptr;
import ru.obvonex.drivers10.fptr.IFptr;
import ru.obvonex.drivers10.fptr.R;

public class SettingsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
        FolderChooserDialog.FolderCallback {
    /**
     * Extra key for the settings JSON string, used for the incoming intent, the returned result
     * and the saved instance state alike.
     */
    public static final String DEVICE_SETTINGS = "DEVICE_SETTINGS";
    private static final String LIBFPTR_SETTING_DEVICE = "Device";
    /**
     * Request code that onActivityResult matches to recognise results from the per-port device
     * settings activities.
     */
    private static final int REQUEST_DEVICE_SETTINGS = 1;
    /**
     * Static, so it is shared by every instance in the process. It is false while a folder chooser
     * is open and set back to true by onFolderSelection or onFolderChooserDismissed, so repeated
     * clicks cannot stack dialogs.
     */
    private static boolean showChoosePath = true;

    /**
     * Working copy of all settings. Rows are written into it in place, and keys that have no row,
     * such as the Bluetooth flags, keep whatever value they arrived with.
     */
    private JSONObject settings;
    private List <OptionItem> options = null;
    private OptionItemArrayAdapter optionsAdapter;
    /**
     * Kept as fields because the Device row's address format and the sub-activity it opens both
     * depend on the Port row's current value.
     */
    private OptionItemSpinner optionPort;
    private OptionItemDevice optionDevice;
    /**
     * Baud rate choices read from the driver once in createOptionsAdapter and forwarded as JSON
     * text to the TTY settings activity.
     */
    private JSONArray baudRateList = null;
    /**
     * Port label seen at the last onContentChanged, used to notice that the port selection has
     * changed.
     */
    private String labelPort = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fptr_settings_activity);

        Toolbar toolbar = findViewById(R.id.toolbar_settings);
        setSupportActionBar(toolbar);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Saved state takes precedence over intent extras, so edits survive recreation;
        // onSaveInstanceState writes under the same key.
        Bundle bnd = savedInstanceState;
        if (bnd == null) bnd = getIntent().getExtras();

        // A missing bundle, a missing key or unparsable JSON each throw, are caught, and leave
        // settings null, which createOptionsAdapter then treats as "use driver settings".
        try {
            settings = new JSONObject(bnd.getString(DEVICE_SETTINGS));
        } catch (JSONException e) {

        } catch (NullPointerException e) {

        }

        // Must run before the adapter is built, because it creates and fills the options list the
        // adapter wraps.
        createOptionsAdapter();

        optionsAdapter = new OptionItemArrayAdapter(this, options);

        ((ListView) SettingsActivity.this.findViewById(R.id.param_list)).setAdapter(optionsAdapter);
        ((ListView) SettingsActivity.this.findViewById(R.id.param_list)).setOnItemClickListener(this);

    }

    /**
     * Builds the rows in display order from settings, using a temporary Fptr only for fallback
     * settings and for the choice lists of spinner rows. The instance is destroyed at the end.
     */
    private void createOptionsAdapter() {
        options = new ArrayList<OptionItem>();
        IFptr fptr = new Fptr(this.getApplication());
        OptionItemCheckbox chk;

        // Fallback used when onCreate could not obtain settings from a bundle.
        if (settings == null) {
            try {
                settings = new JSONObject(fptr.getSettings());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Every choice list is fetched the same way: put the setting name into parameter 65652,
        // call utilMapping, then parse the JSON array read from parameter 65653.
        try {
            fptr.setParam(65652, "BaudRate");
            fptr.utilMapping();
            baudRateList = new JSONArray(fptr.getParamString(65653));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //AutoReconnect
        chk = new OptionItemCheckbox("AutoReconnect", "Автоматически восстанавливать связь с ККТ", "");
        // optBoolean returns false when the key is absent, so unknown settings start unchecked.
        chk.setChecked(settings.optBoolean("AutoReconnect", false));
        options.add(chk);

        //Model
        try {
            fptr.setParam(65652, "Model");
            fptr.utilMapping();
            OptionItemSpinner sp = new OptionItemSpinner("Model", "Модель ККТ", "",
                    new JSONArray(fptr.getParamString(65653)));
            sp.setPrompt("Выберите модель ККТ");
            sp.setValueAsString(settings.optString("Model"));
            options.add(sp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Port
        try {
            fptr.setParam(65652, "Port");
            fptr.utilMapping();
            // A failure to parse this list leaves optionPort null, and later code that reads
            // optionPort assumes it was created.
            optionPort = new OptionItemSpinner("Port", "Порт", "Способ связи с ККТ", new JSONArray(fptr.getParamString(65653)));
            optionPort.setPrompt("Выберите порт");
            // The Port value is kept as a string; a missing key defaults to "1".
            optionPort.setValueAsString(settings.optString("Port", String.valueOf(1)));
            options.add(optionPort);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int currentPort = Integer.parseInt(settings.optString("Port", String.valueOf(1)));

        optionDevice = new OptionItemDevice(LIBFPTR_SETTING_DEVICE, "Устройство", "");
        if(currentPort == 3)
        {
            optionDevice.setDeviceAddr(settings.optString("MACAddress"));
        }
        else if (currentPort == 2)
        {
            optionDevice.setDeviceAddr(settings.optString("IPAddress", "192.168.1.1") +
                    ":" + settings.optString("IPPort", "5555"));
        }
        else if (currentPort == 1)
        {
            optionDevice.setDeviceAddr("");
        }
        else if (currentPort == 0)
        {
            // With defaults this shows "/dev/ttyMT1:115200". serializeSettings later splits that
            // text at the colon back into ComFile and BaudRate.
            optionDevice.setDeviceAddr(settings.optString("ComFile", "/dev/ttyMT1") +
                    ":" + settings.optString("BaudRate", String.valueOf(115200)));
        }
        options.add(optionDevice);

        //OfdChannel
        try {
            fptr.setParam(65652, "OfdChannel");
            fptr.utilMapping();
            OptionItemSpinner sp = new OptionItemSpinner("OfdChannel", "Канал до ОФД", "",
                    new JSONArray(fptr.getParamString(65653)));
            sp.setPrompt("Выберите канал до ОФД");
            sp.setValueAsString(settings.optString("OfdChannel", String.valueOf(0)));
            options.add(sp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //InvertCashDrawerStatus
        chk = new OptionItemCheckbox("InvertCashDrawerStatus", "Инвертировать состояние денежного ящика", "");
        chk.setChecked(settings.optBoolean("InvertCashDrawerStatus", false));
        options.add(chk);

        //ScriptsPath
        OptionItemLineChooseFolder fld =
                new OptionItemLineChooseFolder("ScriptsPath", "Путь к скриптам", "");
        fld.setValueAsString(settings.optString("ScriptsPath",""));
        options.add(fld);

        //ValidateMarksWithFnmOnly
        chk = new OptionItemCheckbox("ValidateMarksWithFnmOnly", "Для проверки КМ использовать прямой доступ к ФН-М", "");
        chk.setChecked(settings.optBoolean("ValidateMarksWithFnmOnly", false));
        options.add(chk);

        //AutoMeasurementUnit
        chk = new OptionItemCheckbox("AutoMeasurementUnit", "Автоматически передавать меру количества (тег 2108) на все позиции", "");
        chk.setChecked(settings.optBoolean("AutoMeasurementUnit", false));
        options.add(chk);


        try {
            fptr.setParam(65652, "SilentReboot");
            fptr.utilMapping();
            OptionItemSpinner sp = new OptionItemSpinner("SilentReboot", "Тихая перезагрузка", "",
                    new JSONArray(fptr.getParamString(65653)));
            sp.setPrompt("Тихая перезагрузка");
            sp.setValueAsString(settings.optString("SilentReboot", String.valueOf(0)));
            options.add(sp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            fptr.setParam(65652, "MergeReceiptItems");
            fptr.utilMapping();
            OptionItemSpinner sp = new OptionItemSpinner("MergeReceiptItems", "Объединять позиции в печатной форме", "",
                    new JSONArray(fptr.getParamString(65653)));
            sp.setPrompt("Объединять позиции в печатной форме");
            sp.setValueAsString(settings.optString("MergeReceiptItems", String.valueOf(0)));
            options.add(sp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //AutoTimeSync
        chk = new OptionItemCheckbox("AutoTimeSync", "Автоматическая синхронизация времени при открытии смены", "");
        chk.setChecked(settings.optBoolean("AutoTimeSync", false));
        options.add(chk);

        //AutoTimeSyncTime
        OptionItemNumericEdit autoTimeSyncTime =
                new OptionItemNumericEdit("AutoTimeSyncTime", "Предел допустимого расхождения (мин)", "");
        // chk still refers to the AutoTimeSync row here, so the minutes field starts enabled only
        // when that box is checked.
        autoTimeSyncTime.setValueAsString(settings.optString("AutoTimeSyncTime", "15"));
        autoTimeSyncTime.setEnabled(chk.isChecked());
        // Allowed range is 0 to 1439 minutes, since 23 * 60 + 59 = 1439, one minute short of a
        // day.
        autoTimeSyncTime.setRange(0, 23 * 60 + 59);
        options.add(autoTimeSyncTime);

        //TimeZone
        try {
            fptr.setParam(65652, "TimeZone");
            fptr.utilMapping();
            OptionItemSpinner timeZone = new OptionItemSpinner("TimeZone", "Часовая зона", "",
                    new JSONArray(fptr.getParamString(65653)));
            timeZone.setPrompt("Часовая зона");
            timeZone.setValueAsString(settings.optString("TimeZone",
                    String.valueOf(2)));
            options.add(timeZone);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //UseCommodityNameForAdvance
        chk = new OptionItemCheckbox("UseCommodityNameForAdvance", "Передавать наименование позиции (тег 1030) при оплате авансом", "");
        chk.setChecked(settings.optBoolean("UseCommodityNameForAdvance", false));
        options.add(chk);

        // Called only after every choice list has been read, because each read goes through this
        // Fptr.
        fptr.destroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only a successful return from a device settings activity. The address is rebuilt
        // from the returned extras for the port currently selected in the Port row.
        if ((requestCode == REQUEST_DEVICE_SETTINGS) && (resultCode == Activity.RESULT_OK)) {

            Bundle extras = data.getExtras();

            int currentPort = Integer.parseInt(optionPort.getValueAsString());
            if (currentPort == 3) {

                // Falls back to the existing address when no MACAddress extra is returned. The
                // Bluetooth flags go straight into settings because no row holds them.
                optionDevice.setDeviceAddr(extras.getString("MACAddress", optionDevice.getDeviceAddr()));
                try {
                    settings.put("AutoEnableBluetooth", extras.getBoolean("AutoEnableBluetooth"));
                    settings.put("AutoDisableBluetooth", extras.getBoolean("AutoDisableBluetooth"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (currentPort == 2) {
                optionDevice.setDeviceAddr(
                    extras.getString("IPAddress") +
                    ":" +
                    extras.getString("IPPort"));
            }
            else if (currentPort == 0) {
                // Same ComFile default as createOptionsAdapter uses when the key is absent.
                String comFile = extras.getString("ComFile");
                if(comFile == null)
                    comFile = "/dev/ttyMT1";
                optionDevice.setDeviceAddr(comFile + ":" + extras.getString("BaudRate"));
            }

            // Re-serializes so the split address keys in settings match the new address before the
            // list is redrawn.
            serializeSettings();
            optionsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        // The result is always RESULT_OK and carries the full serialized JSON, whether or not
        // anything was edited.
        data.putExtra(DEVICE_SETTINGS, serializeSettings());
        setResult(Activity.RESULT_OK, data);
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString(DEVICE_SETTINGS, serializeSettings());
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Writes every row into settings and returns the JSON text. Because settings is changed in
     * place, several callers ignore the return value and call it only for that side effect.
     */
    private String serializeSettings() {
        OptionItem opt;
        OptionItemDevice optDev;

        // В цикле по всем элементам (кроме devAddr, связанного с Port)записываем их значения в json
        for (int i = 0; i < options.size(); i++) {
            opt = options.get(i);
            try {
                // The Device row is never stored under its own name; its address is split into
                // port-specific keys instead.
                if (opt.type == OptionItem.itemType.itDevice) {
                    optDev = (OptionItemDevice) opt;
                    // Но devAddr нужно обработать особым образом
                    // devAddr --->Port-dependent
                    int currentPort = Integer.parseInt(optionPort.getValueAsString());
                    String deviceAddr = optDev.getDeviceAddr();

                    switch (currentPort) {
                        case 2:
                            // Разбить devAddr по двоеточию
                            String[] substringsIP = deviceAddr.split(":");
                            if (substringsIP.length == 2) {
                                settings.put("IPAddress", substringsIP[0]);
                                settings.put("IPPort", substringsIP[1]);
                            }
                            break;

                        case 0:
                            String[] substringsCom = deviceAddr.split(":");
                            if (substringsCom.length == 2) {
                                settings.put("ComFile", substringsCom[0]);
                                settings.put("BaudRate", substringsCom[1]);
                            }
                            break;

                        // Port 1 has no case here, so nothing is written for its empty address.
                        case 3:
                            // В devAddr – mac
                            settings.put("MACAddress", deviceAddr);
                            break;
                    }


                } else {
                    // Check boxes are stored as JSON booleans. Every other row, including numeric
                    // ones such as Port, is stored as a string.
                    if (opt.type == OptionItem.itemType.itCheckBox)
                        settings.put(opt.getName(), ((OptionItemCheckbox) opt).isChecked());
                    else
                        settings.put(opt.getName(), opt.getValueAsString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return settings.toString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The up arrow is routed to onBackPressed so it also returns the settings result. With
            // no break, super is still called afterwards.
            case android.R.id.home:
                onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CompoundButton chbSender;
        OptionItem item;
        OptionItemCheckbox chkItem;

        // Only check box rows and the Device row react to clicks here; other row types handle
        // their own input.
        switch (options.get(position).type) {
            case itCheckBox:
                chkItem = (OptionItemCheckbox) options.get(position);
                chbSender = view.findViewById(R.id.checkBox);
                // Flips the row's check box view to the opposite of the item's stored state.
                if (chbSender != null)
                    chbSender.setChecked(!chkItem.isChecked());

                // AutoTimeSync activated
                if (chkItem.getName().equals("AutoTimeSync")) {
                    for (int i = 0; i < options.size(); i++) {
                        item = options.get(i);
                        if (item.getName().equals("AutoTimeSyncTime")) {
                            item.setEnabled(chkItem.isChecked());
                        }
                        optionsAdapter.notifyDataSetChanged();
                    }
                }

                break;

            case itDevice:
                // Выбор свойств присоединеия в зависимости от порта
                int currentPort = Integer.parseInt(optionPort.getValueAsString());

                Intent intent = null;

                // Serializes first so settings holds the current Device address split into keys,
                // which the extras below are read from.
                serializeSettings();

                if (currentPort == 3) {
                    intent = new Intent(this, BluetoothSettingsActivity.class);

                    intent.putExtra(
                            "AutoEnableBluetooth",
                            settings.optBoolean("AutoEnableBluetooth"));

                    intent.putExtra(
                            "AutoDisableBluetooth",
                            settings.optBoolean("AutoDisableBluetooth"));
                } else if (currentPort == 2) {
                    intent = new Intent(this, TCPSettingsActivity.class);
                    intent.putExtra(
                        "IPAddress",
                        settings.optString("IPAddress"));

                    intent.putExtra(
                            "IPPort",
                            settings.optString("IPPort"));
                } else if (currentPort == 0) {
                    intent = new Intent(this, TTYSettingsActivity.class);
                    intent.putExtra(
                            "ComFile",
                            settings.optString("ComFile"));

                    intent.putExtra(
                            "BaudRate",
                            settings.optString("BaudRate"));

                    // The TTY screen receives the baud rate choices as JSON text, alongside the
                    // current values.
                    intent.putExtra("BaudRateList", baudRateList.toString());
                } else {
                    // Port 1, and any other value, has no device settings screen, so the click
                    // does nothing.
                    break;
                }

                startActivityForResult(intent, REQUEST_DEVICE_SETTINGS);

                break;
            default:
                break;
        }
    }

    /**
     * Opens a folder chooser starting at the external storage root, but only when no chooser is
     * already open, as tracked by showChoosePath.
     */
    public void ChooseFolderClick(View v) {
        if (showChoosePath) {
            new FolderChooserDialog.Builder(v.getContext())
                    .chooseButton(R.string.btn_choose)
                    .cancelButton(R.string.btn_cancel)
                    .initialPath(Environment.getExternalStorageDirectory().toString()) // changes initial path
                    .tag("optional-identifier")
                    .show(getSupportFragmentManager());
            showChoosePath = false;
        }
    }

    @Override
    public void onContentChanged() {
        // Навигируемся по OptionItemDevice & меняем его адрес из json'a

        if ((optionPort != null) && (labelPort != optionPort.getLabel())) {
            labelPort = optionPort.getLabel();
            // The port comes from the spinner's selected index here, whereas other methods parse
            // the row's value string.
            int currentPort = optionPort.getSelectedItem();
            OptionItem opt;
            for (int i = 0; i < options.size(); i++) {
                opt = options.get(i);
                if ((opt.getName() == LIBFPTR_SETTING_DEVICE) && (opt.type == OptionItem.itemType.itDevice)) {
                    OptionItemDevice itemDevice = (OptionItemDevice) opt;
                    if (currentPort == 3) {
                        itemDevice.setDeviceAddr(settings.optString("MACAddress"));
                    }
                    else if (currentPort == 2) {
                        itemDevice.setDeviceAddr(settings.optString("IPAddress", "192.168.1.1") +
                                ":" + settings.optString("IPPort", "5555"));
                    }
                    else if(currentPort == 1) {
                        itemDevice.setDeviceAddr("");
                    }
                    else if(currentPort == 0) {
                        itemDevice.setDeviceAddr(settings.optString("ComFile", "/dev/ttyMT1") +
                                ":" + settings.optString("BaudRate", String.valueOf(115200)));
                    }
                    optionsAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onFolderSelection(FolderChooserDialog dialog, Uri folder) {
        // Clears the guard first so another chooser can be opened. Only the first folder row found
        // receives the path, which is stored both in the row and in settings.
        showChoosePath = true;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).type != OptionItem.itemType.itLineChooseFolder) continue;

            OptionItemLineChooseFolder fld = (OptionItemLineChooseFolder) options.get(i);
            String path = FolderChooserDialog.getNativePath(this, folder);
            fld.setEdit(path);
            try {
                settings.put(fld.getName(), path);
                serializeSettings();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            break;
        }

        optionsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFolderChooserDismissed(FolderChooserDialog dialog) {
        // Dismissing without a choice only re-enables the chooser; the stored path is left as it
        // was.
        showChoosePath = true;
        optionsAdapter.notifyDataSetChanged();
    }
}
