/*
 * Android input filter that builds the text an edit would leave and lets the edit through only
 * when that text is empty or parses as an int within min..max, both ends included.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Refuses an edit that leaves the field's number outside min..max; an emptied field stays allowed.
 */
public class InputFilterMinMax implements InputFilter {
    private final int min;
    private final int max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Splices the typed characters into the old text in place of the replaced range, so the
        // whole result is checked; e.g. old "12" plus "5" typed at the end gives "125".
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (result.isEmpty()) {
            return null;
        }
        try {
            int value = Integer.parseInt(result);
            if (value >= min && value <= max) {
                return null;
            }
        } catch (NumberFormatException e) {
        }
        // Non-digit text, overflowing numbers and out-of-range values all end here; returning ""
        // drops the typed text, while null keeps it.
        return "";
    }
}
