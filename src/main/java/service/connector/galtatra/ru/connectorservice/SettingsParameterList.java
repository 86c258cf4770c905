/*
 * Value control for enum-backed settings, shown as a Spinner that lists the toString() of each
 * supplied constant. The view is created on the first getControl call and cached, and the current
 * text lives in Value, which getValue returns. When the user picks a different entry, a local
 * broadcast carries the parameter name and the new text, and only then is Value updated; check
 * always accepts.
 */
package service.connector.galtatra.ru.connectorservice;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

class SettingsParameterList implements ParameterControl {
    private View Control = null;
    private String ParameterName;
    private String Value;
    /**
     * Constants whose toString() texts are the spinner's choices; the stored Value is matched
     * against these texts.
     */
    private Enum [] ValueList;

    SettingsParameterList(String name, String value, Enum [] values){
        ParameterName = name;
        ValueList = values;
        Value = value;
    }

    @Override
    public View getControl(Context context) {
        if(Control != null) {
            return Control;
        }

        Spinner parameter_list = new Spinner(context);

        //TODO: много вызова toString - не само ли это мед. посудинка?
        ArrayList<String> spinnerList = new ArrayList<>();
        for(int i=0; i<ValueList.length; i++){
            spinnerList.add(ValueList[i].toString());
        }

        final ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, spinnerList);
        parameter_list.setAdapter(spinnerAdapter);
        // The selection is found by text, so the initial value must equal one constant's
        // toString() exactly.
        int pos = spinnerList.indexOf(Value);
        parameter_list.setSelection(pos);
        parameter_list.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                String new_value = parent.getItemAtPosition(position).toString();
                // A callback for the entry already held, such as the one for the initial
                // selection, sends no broadcast.
                if(new_value.equals(Value)){

                } else {
                    notifyParentThatSpinnerValueChanged(context ,new_value);
                    Value = new_value;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                // Do nothing for now
            }
        });
        this.Control = parameter_list;
        return parameter_list;
    }

    private void notifyParentThatSpinnerValueChanged(Context context, String value) {
        // Receivers filter on the action from R.string.value_update_spinner and read the
        // "Parameter" and "Value" extras.
        Intent broadcastIntent = new Intent(context.getString(R.string.value_update_spinner));
        broadcastIntent.putExtra("Parameter", ParameterName);
        broadcastIntent.putExtra("Value", value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    @Override
    public String getValue() {
        return Value;
    }

    @Override
    public boolean check() {
        return true;
    }
}
