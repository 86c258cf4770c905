/*
 * Stand-in for the input-mask-android library (com.redmadrobot inputmask, not served): only what
 * SettingsParameterValue uses. A TextWatcher that keeps an EditText's text in the shape of a mask
 * and tells a ValueListener, after every edit, whether all mandatory places are filled.
 * Mask syntax handled: "[...]" holds digit places, 0 = mandatory digit, 9 = optional digit;
 * "{...}" holds fixed characters, which are part of the value; other characters are fixed too but
 * left out of the extracted value. Example: "[099]{.}[099]{.}[099]{.}[099]{:}[00009]".
 */
package com.redmadrobot.inputmask;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Only 0 and 9 are accepted inside brackets here; the library also takes letter and alphanumeric
 * places (A, a, _, -) and the ellipsis, all of which throw in this stub.
 */
public class MaskedTextChangedListener implements TextWatcher {

    public static final Companion Companion = new Companion();

    public interface ValueListener {
        void onTextChanged(boolean maskFilled, String extractedValue, String formattedValue);
    }

    public static final class Companion {
        private Companion() {}

        /**
         * Adds a listener for mask to editText and reports the state of its current text (the
         * text itself is changed only by later edits).
         */
        public MaskedTextChangedListener installOn(EditText editText, String mask, ValueListener valueListener) {
            MaskedTextChangedListener listener = new MaskedTextChangedListener(mask, valueListener);
            editText.addTextChangedListener(listener);
            listener.report(listener.apply(editText.getText().toString()));
            return listener;
        }
    }

    /** One place of the mask: a digit (mandatory or optional) or a fixed character. */
    private static final class Slot {
        final boolean digit;
        final boolean mandatory;
        final char fixed;
        final boolean extracted;

        Slot(boolean digit, boolean mandatory, char fixed, boolean extracted) {
            this.digit = digit;
            this.mandatory = mandatory;
            this.fixed = fixed;
            this.extracted = extracted;
        }
    }

    private static final class Result {
        final String formatted;
        final String extracted;
        final boolean filled;

        Result(String formatted, String extracted, boolean filled) {
            this.formatted = formatted;
            this.extracted = extracted;
            this.filled = filled;
        }
    }

    private final List<Slot> slots;
    private final ValueListener valueListener;
    private boolean formatting = false;

    private MaskedTextChangedListener(String mask, ValueListener valueListener) {
        this.slots = parse(mask);
        this.valueListener = valueListener;
    }

    private static List<Slot> parse(String mask) {
        List<Slot> slots = new ArrayList<>();
        boolean inDigits = false;
        boolean inFixed = false;
        for (char c : mask.toCharArray()) {
            if (c == '[') {
                inDigits = true;
            } else if (c == ']') {
                inDigits = false;
            } else if (c == '{') {
                inFixed = true;
            } else if (c == '}') {
                inFixed = false;
            } else if (inDigits) {
                if (c != '0' && c != '9') {
                    throw new IllegalArgumentException("Unsupported mask place '" + c + "' in " + mask);
                }
                slots.add(new Slot(true, c == '0', '\0', true));
            } else {
                slots.add(new Slot(false, false, c, inFixed));
            }
        }
        return slots;
    }

    /**
     * Fits text into the mask: digits go to digit places, an optional place is left empty when
     * the next character is not a digit, fixed characters are put in (a typed one is taken over),
     * characters that fit nowhere are dropped. Stops at the end of the text.
     */
    private Result apply(String text) {
        StringBuilder formatted = new StringBuilder();
        StringBuilder extracted = new StringBuilder();
        int i = 0;
        int slot = 0;
        while (slot < slots.size() && i < text.length()) {
            Slot s = slots.get(slot);
            char c = text.charAt(i);
            if (!s.digit) {
                formatted.append(s.fixed);
                if (s.extracted) {
                    extracted.append(s.fixed);
                }
                if (c == s.fixed) {
                    i++;
                }
                slot++;
            } else if (Character.isDigit(c)) {
                formatted.append(c);
                extracted.append(c);
                i++;
                slot++;
            } else if (!s.mandatory) {
                slot++;
            } else {
                i++;
            }
        }
        boolean filled = true;
        for (; slot < slots.size(); slot++) {
            if (slots.get(slot).mandatory) {
                filled = false;
                break;
            }
        }
        return new Result(formatted.toString(), extracted.toString(), filled);
    }

    private void report(Result result) {
        if (valueListener != null) {
            valueListener.onTextChanged(result.filled, result.extracted, result.formatted);
        }
    }

    /** The mask's shape with every digit place shown as 0, e.g. "000.000.000.000:00000". */
    public String placeholder() {
        StringBuilder text = new StringBuilder();
        for (Slot s : slots) {
            text.append(s.digit ? '0' : s.fixed);
        }
        return text.toString();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Empty in this stub; the library's listener does its masking in this callback and leaves
     * afterTextChanged only to write the result back.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        Result result = apply(s.toString());
        if (!result.formatted.contentEquals(s)) {
            formatting = true;
            s.replace(0, s.length(), result.formatted);
            // The cursor always goes to the end here; the library puts it back where the edit left
            // it.
            Selection.setSelection(s, s.length());
            formatting = false;
        }
        report(result);
    }
}
