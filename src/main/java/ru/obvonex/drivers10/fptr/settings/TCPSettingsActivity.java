/*
 * Lets the user view and edit a TCP address and port, then hands the edited values back to the
 * calling activity. Each setting is an option item in a list view, seeded first from saved state
 * and otherwise from the launching intent's extras. serializeSettings is shared by the back path
 * and by state saving. It writes every option under its own name, which equals the extra keys, so
 * the caller reads the result with the same constants it used to launch the screen.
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

import java.util.ArrayList;
import java.util.List;

import ru.obvonex.drivers10.fptr.R;

public class TCPSettingsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * These strings serve as intent keys, saved-state keys and option item names, so one key is
     * read on start, written on save and returned in the result.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "IPAddress";
    public static final String EXTRA_DEVICE_PORT = "IPPort";

    private List<OptionItem> options = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fptr_tcp_settings_activity);

        Toolbar toolbar = findViewById(R.id.toolbar_tcp_settings);
        setSupportActionBar(toolbar);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // A non-null saved state replaces the intent extras completely; since onSaveInstanceState
        // stores both values under these keys, a recreated screen shows the last edits rather than
        // the originally passed values.
        Bundle extras = savedInstanceState;
        if (extras == null) {
            extras = getIntent().getExtras();
        }

        options = new ArrayList<>();

        OptionItemLineEdit addressItem = new OptionItemLineEdit(EXTRA_DEVICE_ADDRESS, "IP-адрес", "");
        addressItem.setValueAsString(extras.getString(EXTRA_DEVICE_ADDRESS));
        options.add(addressItem);

        OptionItemNumericEdit portItem = new OptionItemNumericEdit(EXTRA_DEVICE_PORT, "IP-порт", "");
        portItem.setValueAsString(extras.getString(EXTRA_DEVICE_PORT));
        // Limits the port item to 0..65535, the full 16-bit TCP port range.
        portItem.setRange(0, 65535);
        options.add(portItem);

        ListView listView = findViewById(R.id.param_list);
        listView.setAdapter(new OptionItemArrayAdapter(this, options));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so every back press
        // reports RESULT_OK with the current values; there is no cancel path.
        Intent data = new Intent();

        Bundle extras = serializeSettings();
        data.putExtras(extras);

        setResult(RESULT_OK, data);
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putAll(serializeSettings());
        super.onSaveInstanceState(outState);
    }

    /**
     * Produces one string entry per option in list order, e.g. {IPAddress: address text, IPPort:
     * "5555"}; the port is returned as a string, not an int.
     */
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
        // The toolbar's up arrow goes through onBackPressed so it delivers the same result; the
        // event is still passed on to super.
        int iid = item.getItemId();
        if (iid == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
