package ru.obvonex.drivers10.fptr.settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A list to choose from, made from the driver's mapping: a JSON array of {"value", "name"} objects.
 * The selection is an index into it, -1 for none.
 */
public class OptionItemSpinner extends OptionItem {
    private final List<String> values = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private int selectedItem = -1;
    private String prompt = "";

    public OptionItemSpinner(String name, String text, String textHint, JSONArray items) throws JSONException {
        super(itemType.itSpinner, name, text, textHint);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            values.add(item.getString("value"));
            names.add(item.getString("name"));
        }
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public List<String> getNames() {
        return names;
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
    }

    /**
     * The name of the selected item, "" when none is.
     */
    public String getLabel() {
        return selectedItem < 0 ? "" : names.get(selectedItem);
    }

    @Override
    public String getValueAsString() {
        return selectedItem < 0 ? "" : values.get(selectedItem);
    }

    @Override
    public void setValueAsString(String value) {
        selectedItem = values.indexOf(value);
    }
}
