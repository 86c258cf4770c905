/*
 * Label control that shows a parameter name in a TextView, created once and cached. getValue
 * returns the name, which SettingsParameterControlManager uses as the key for each collected
 * value.
 */
package service.connector.galtatra.ru.connectorservice;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

class SettingsParameterName implements ParameterControl {
    private String Name;
    private View Control = null;

    SettingsParameterName(String name){
        Name = name;
    }

    @Override
    public View getControl(Context context) {
        if(Control != null) {
            return Control;
        }
        TextView param_name = new TextView(context);
        param_name.setText(Name);
        Control = param_name;
        return Control;
    }

    @Override
    public String getValue() {
        return Name;
    }

    @Override
    public boolean check() {
        return true;
    }
}
