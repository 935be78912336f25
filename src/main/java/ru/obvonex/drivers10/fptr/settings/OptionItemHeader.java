package ru.obvonex.drivers10.fptr.settings;

/**
 * A section title; its value is the title shown.
 */
public class OptionItemHeader extends OptionItem {
    public OptionItemHeader(String name, String text) {
        super(itemType.itHeader, name, text, "");
    }

    @Override
    public String getValueAsString() {
        return getText();
    }

    @Override
    public void setValueAsString(String value) {
    }
}
