/*
 * Lets the user edit a serial device path and pick a baud rate, then hands both back to the caller
 * as string extras. The baud rate choices arrive as JSON array text in the launching intent, while
 * current values come from saved state or the intent. On a fixed set of device models, recognised
 * by reading the ro.product.device system property through getprop, the device path field is shown
 * but disabled. Leaving by back or the up arrow serializes each option by name and returns it with
 * RESULT_OK.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.obvonex.drivers10.fptr.R;

public class TTYSettingsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Option names equal these keys, so the same strings are used for input extras, saved state
     * and the returned result.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "ComFile";
    /**
     * Holds JSON array text of selectable rates; it is only read from the intent and never written
     * to the result or saved state.
     */
    public static final String EXTRA_DEVICE_BAUDRATE_LIST = "BaudRateList";
    public static final String EXTRA_DEVICE_BAUDRATE = "BaudRate";

    private List<OptionItem> options = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fptr_tty_settings_activity);

        Toolbar toolbar = findViewById(R.id.toolbar_tty_settings);
        setSupportActionBar(toolbar);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Restored state takes precedence over the intent; since onSaveInstanceState stores only
        // option values, BaudRateList is always read from the intent.
        Bundle extras = savedInstanceState;
        if (extras == null) {
            extras = getIntent().getExtras();
        }

        options = new ArrayList<>();

        OptionItemLineEdit deviceItem = new OptionItemLineEdit(EXTRA_DEVICE_ADDRESS, "Устройство", "");
        deviceItem.setValueAsString(extras.getString(EXTRA_DEVICE_ADDRESS));
        // On recognised models the path cannot be edited, but its value is still serialized and
        // returned unchanged.
        deviceItem.setEnabled(!isSigma());
        options.add(deviceItem);

        // If the rate list text fails to parse as JSON, the spinner is left out, so the result
        // then carries only ComFile and no BaudRate entry.
        try {
            OptionItemSpinner baudRateItem = new OptionItemSpinner(EXTRA_DEVICE_BAUDRATE,
                    "Скорость", "", new JSONArray(getIntent().getStringExtra(EXTRA_DEVICE_BAUDRATE_LIST)));
            baudRateItem.setPrompt("Выберите скорость ККТ");
            baudRateItem.setValueAsString(extras.getString(EXTRA_DEVICE_BAUDRATE));

            options.add(baudRateItem);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ListView listView = findViewById(R.id.param_list);
        listView.setAdapter(new OptionItemArrayAdapter(this, options));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();

        Bundle extras = serializeSettings();
        data.putExtras(extras);

        setResult(RESULT_OK, data);
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the same name-to-value entries as the result, which onCreate reads back in place
        // of the intent extras.
        outState.putAll(serializeSettings());
        super.onSaveInstanceState(outState);
    }

    private Bundle serializeSettings() {
        Bundle res = new Bundle();

        for (int i = 0; i < options.size(); ++i) {
            OptionItem item = options.get(i);
            res.putString(item.getName(), item.getValueAsString());
        }

        return res;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int iid = item.getItemId();
        if (iid == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Exact, case-sensitive comparison of the device property against nine fixed model names; any
     * other value, including output from a failed lookup, gives false.
     */
    private boolean isSigma() {
        String device = readProp("ro.product.device");
        return device.equals("sigma8") || device.equals("sigma8wl") ||
                device.equals("sigma7") || device.equals("sigma7wl") ||
                device.equals("sigma10") || device.equals("sigma10wl") || device.equals("c111")
                || device.equals("stb6") || device.equals("tb8766p1_bsp_ztk");
    }

    // Returns the last line printed by getprop for the given key
    private String readProp(String key) {
        String line = "";

        try {
            ProcessBuilder processBuilder = new ProcessBuilder("/system/bin/getprop", key);
            // With stderr merged, any error text getprop prints is read as if it were the value.
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String lastLine = "";
            // Only the final line is kept, so for multi-line output the earlier lines are dropped;
            // with no output lastLine stays empty.
            while ((line = reader.readLine()) != null) {
                lastLine = line;
            }
            line = lastLine;
            process.destroy();
        } catch (IOException e) {
            // If the process cannot be started, the initial empty line is returned.
            e.printStackTrace();
        }

        return line;
    }
}
