/*
 * Free-text value control built as an EditText whose input rules depend on the type string.
 * Integer gets a numeric keyboard, Address gets a digit, dot and colon filter plus an input mask,
 * and any other type gets a single-line text field. The view is built once and cached, and every
 * edit is copied into Value, which getValue returns. check reports whether an Address mask is
 * completely filled and returns true for other types.
 */
package service.connector.galtatra.ru.connectorservice;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;

import com.redmadrobot.inputmask.MaskedTextChangedListener;

class SettingsParameterValue implements ParameterControl {
    private View Control = null;
    private String ParameterName;
    private String Type;
    private String Value;
    /**
     * Set only by the Address mask listener; it stays false for other types, where check ignores
     * it.
     */
    private boolean MaskFilled = false;

    SettingsParameterValue(String name, String value, String type){
        ParameterName = name;
        Value = value;
        Type = type;
    }

    /**
     * Keeps Value in step with the field after every change; it is registered after the initial
     * setText.
     */
    final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            Value = s.toString();
        }
    };

    @Override
    public View getControl(Context context) {
        if(Control != null) {
            return Control;
        }

        EditText parameter_value = new EditText(context);

        if(Type.equals("Integer")) {
            //Нужен digits only с ограничением по диапазону
            parameter_value.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        else if(Type.equals("Address")) {
            parameter_value.setInputType(InputType.TYPE_CLASS_NUMBER);
            parameter_value.setKeyListener(DigitsKeyListener.getInstance("0123456789.:"));
            // The mask takes four dot-separated groups of one to three digits, then a colon and
            // four or five digits; the listener records whether the mask is complete.
            MaskedTextChangedListener maskedvalues = MaskedTextChangedListener.Companion.installOn(parameter_value,
                    "[099]{.}[099]{.}[099]{.}[099]{:}[00009]",
                    new  MaskedTextChangedListener.ValueListener() {
                        @Override
                        public void onTextChanged(boolean maskFilled, String extractedValue, String formattedValue) {
                            MaskFilled = maskFilled;
                        }
                    });
            // The hint is the mask's placeholder text rather than a fixed string.
            parameter_value.setHint(maskedvalues.placeholder());
        }
        else {
            //TO-DO: enum
            parameter_value.setInputType(InputType.TYPE_CLASS_TEXT);
            parameter_value.setMaxLines(1);
        }
        // Set after the mask listener is installed, so an address's MaskFilled follows the saved value.
        parameter_value.setText(Value);
        // Places the cursor after the preset text.
        parameter_value.setSelection(parameter_value.getText().length());
        parameter_value.addTextChangedListener(textWatcher);

        Control = parameter_value;
        return parameter_value;
    }

    @Override
    public String getValue() {
        return Value;
    }

    @Override
    public boolean check() {
        return !Type.equals("Address") || MaskFilled;
    }
}
