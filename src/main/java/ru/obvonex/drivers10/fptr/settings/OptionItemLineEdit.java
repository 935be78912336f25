package ru.obvonex.drivers10.fptr.settings;

/**
 * A row with an edit field; its value is the field's text.
 */
public class OptionItemLineEdit extends OptionItem {
    private String edit = "";

    public OptionItemLineEdit(String name, String text, String textHint) {
        super(itemType.itLineEdit, name, text, textHint);
    }

    public String getEdit() {
        return edit;
    }

    public void setEdit(String edit) {
        this.edit = edit;
    }

    @Override
    public String getValueAsString() {
        return edit;
    }

    @Override
    public void setValueAsString(String value) {
        edit = value;
    }
}
