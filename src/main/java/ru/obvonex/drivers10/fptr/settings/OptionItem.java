package ru.obvonex.drivers10.fptr.settings;

/**
 * One row of a settings screen: its setting name, title and hint, and its value as a string.
 * OptionItemArrayAdapter picks the row layout by type.
 */
public abstract class OptionItem {
    public enum itemType {
        itHeader, itCheckBox, itNumericEdit, itDevice, itSpinner, itLineEdit, itLineChooseFolder
    }

    public itemType type;
    private final String name;
    private final String text;
    private final String textHint;
    private boolean enabled = true;

    protected OptionItem(itemType type, String name, String text, String textHint) {
        this.type = type;
        this.name = name;
        this.text = text;
        this.textHint = textHint;
    }

    public itemType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public String getTextHint() {
        return textHint;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public abstract String getValueAsString();

    public abstract void setValueAsString(String value);
}
