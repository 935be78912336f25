package ru.obvonex.drivers10.fptr.settings;

/**
 * An edit field for a number; -1 for a bound means none.
 */
public class OptionItemNumericEdit extends OptionItemLineEdit {
    private int min = -1;
    private int max = -1;

    public OptionItemNumericEdit(String name, String text, String textHint) {
        super(name, text, textHint);
        type = itemType.itNumericEdit;
    }

    public void setRange(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }
}
