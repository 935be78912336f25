/*
 * Checkbox settings row that holds its value as a boolean and stores it as the string "true" or
 * "false".
 */
package ru.obvonex.drivers10.fptr.settings;

public class OptionItemCheckbox extends OptionItem {
    private boolean checked = false;

    public OptionItemCheckbox(String name, String text, String textHint) {
        super(itemType.itCheckBox, name, text, textHint);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public String getValueAsString() {
        return String.valueOf(checked);
    }

    @Override
    public void setValueAsString(String value) {
        // parseBoolean ignores case and gives false for null or any other text, so an unknown
        // stored value leaves the box unchecked.
        checked = Boolean.parseBoolean(value);
    }
}
