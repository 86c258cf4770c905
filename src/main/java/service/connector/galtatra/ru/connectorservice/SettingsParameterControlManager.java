/*
 * Builds an editable settings screen from annotated fields. The constructor scans the fields of
 * DeviceParameters and ServiceParameters that carry AnnoParameters with show() set, and reads each
 * value from a ServiceParameters filled by AndroidUtils.readConfig. It pairs a name label with a
 * list or text value control and stores each pair twice: by name for lookups and value collection,
 * and grouped by the annotation's order for layout. fillLayout adds the pairs to a container and
 * then applies visibility, and getCurrentSettings reads the edited values back as name-to-value
 * strings.
 */
package service.connector.galtatra.ru.connectorservice;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import ru.galtatra.parameters.AnnoParameters;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.util.AndroidUtils;
import ru.galtatra.util.Utils;

public class SettingsParameterControlManager {

    private static final String LOG_TAG = SettingsParameterControlManager.class.getSimpleName();
    private static ru.galtatra.util.logging.Log logger = ru.galtatra.util.logging.Log.getInstance();

    /**
     * The LinkedHashMap keeps discovery order, which is the order getCurrentSettings returns. A
     * later field with the same annotation name replaces the earlier entry here, while both remain
     * in ViewOrder.
     */
    Map<String, ParameterControlSet> ParameterSetByName = new LinkedHashMap<>(32);
    /**
     * The TreeMap sorts groups by the PARAM_ORDER enum's declaration order; within a group,
     * controls keep the order in which they were found.
     */
    TreeMap<AnnoParameters.PARAM_ORDER, ArrayList<ParameterControlSet>> ViewOrder = new TreeMap<>();
    /**
     * Activity used to create the views of every control pair.
     */
    private Activity Context;

    SettingsParameterControlManager(Activity Context) {
        this.Context = Context;

        ServiceParameters s_parameter = new ServiceParameters();
        // Every shown value, including those of DeviceParameters fields, is read from this one
        // object.
        AndroidUtils.readConfig(s_parameter);

        Class[] PARAM_CLASSES = {DeviceParameters.class, ServiceParameters.class};

        for (Class c : PARAM_CLASSES) {
            Field fields[] = c.getDeclaredFields();

            for (Field f : fields) {
                if (f.isAnnotationPresent(AnnoParameters.class)) {
                    AnnoParameters annotation = f.getAnnotation(AnnoParameters.class);
                    if (annotation != null) {
                        try {
                            if (annotation.show()) {
                                //TODO: check annotation fields and parameter type
                                //TODO: check generation order
                                f.setAccessible(true);

                                String name;
                                name = annotation.name();
                                ParameterControlSet controls = new ParameterControlSet();
                                controls.NameControl = new SettingsParameterName(name);

                                // Example: an OnOff field whose string is "true" becomes "ON"
                                // before its control is built.
                                String value = convertParamValueBasedOnFieldType(f.get(s_parameter).toString(), annotation.type());
                                if (annotation.type().equals("Enum") || annotation.type().equals("OnOff") ) {
                                    Class<? extends Enum> enm_class = getEnumByAnnoName(name);
                                    // An Enum or OnOff field whose name getEnumByAnnoName does not
                                    // map gets no control at all.
                                    if (enm_class == null) continue;
                                    controls.ValueControl = new SettingsParameterList(name, value, enm_class.getEnumConstants());

                                } else {
                                    controls.ValueControl = new SettingsParameterValue(name, value, annotation.type());
                                }

                                ParameterSetByName.put(name, controls);

                                //стоит ли пытаться зарезервировать место?
                                ArrayList<ParameterControlSet> FieldsByOrder = ViewOrder.get(annotation.order());
                                if (FieldsByOrder != null) {
                                    FieldsByOrder.add(controls);
                                } else {
                                    FieldsByOrder = new ArrayList<>();
                                    FieldsByOrder.add(controls);
                                    ViewOrder.put(annotation.order(), FieldsByOrder);
                                }

                            }
                        } catch (Throwable e) {
                            // A failure for one field is logged and only that field is dropped;
                            // the scan goes on.
                            logger.e(e.getMessage());
                            logger.e(getClass().getName(), e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows IPADDRESS only for the IP connection type and BLUETOOTH_NAME only for BT, and hides
     * both for COM. It then pushes every pair's Visible flag to its views.
     */
    private void setConnectionFieldsVisibility(){
        try {
            ParameterControlSet conType = ParameterSetByName.get("CONNECTION_TYPE");
            if(conType != null) {
                String connType = conType.ValueControl.getValue();
                if (connType.equals(DeviceParameters.Connection.IP.toString())) {
                    ParameterSetByName.get("IPADDRESS").Visible = true;
                    ParameterSetByName.get("BLUETOOTH_NAME").Visible = false;
                } else if (connType.equals(DeviceParameters.Connection.COM.toString())) {
                    ParameterSetByName.get("IPADDRESS").Visible = false;
                    ParameterSetByName.get("BLUETOOTH_NAME").Visible = false;
                } else if (connType.equals(DeviceParameters.Connection.BT.toString())) {
                    ParameterSetByName.get("IPADDRESS").Visible = false;
                    ParameterSetByName.get("BLUETOOTH_NAME").Visible = true;
                } else {
                    logger.e("Unknown connection type! " + connType);
                }
            }
        }catch (Throwable t){
            // A missing IPADDRESS or BLUETOOTH_NAME entry ends up here; the loop below still
            // applies whatever flags were already set.
            logger.e("Unknown parameter!");
        }
        for (Map.Entry<String, ParameterControlSet> output : ParameterSetByName.entrySet()) {
            output.getValue().setControlVisibility();
        }

    }

    /**
     * Rebuilds the container from scratch in ViewOrder order. Rows are cached in each
     * ParameterControlSet, so repeated calls add the same view objects again.
     */
    public void fillLayout(LinearLayout container) {
        LinearLayout.LayoutParams param_weight_70 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.5f);

        container.removeAllViews();
        for (Map.Entry<AnnoParameters.PARAM_ORDER, ArrayList<ParameterControlSet>> output : ViewOrder.entrySet()) {
            for (ParameterControlSet param : output.getValue()) {
                container.addView(param.getControl(), param_weight_70);
            }
        }

        invalidate();
    }

    public void invalidate() {
         setConnectionFieldsVisibility();


    }

    /**
     * Returns values keyed by the label text, or null when the IPADDRESS value fails
     * Utils.isInetAddress with ":" as the separator, so callers must treat null as invalid input.
     * The check runs even when the address row is hidden.
     */
    public Map<String, String> getCurrentSettings() {
        Map<String, String> mapParameterValues = new LinkedHashMap<String, String>(32);
        for (Map.Entry<String, ParameterControlSet> output : ParameterSetByName.entrySet()) {
            ParameterControlSet param = output.getValue();
            if (param.NameControl.getValue().equals("IPADDRESS")) {
                if (!Utils.isInetAddress(param.ValueControl.getValue(), ":")) {
                    mapParameterValues.clear();
                    return null;
                }
            }
            mapParameterValues.put(param.NameControl.getValue(), param.ValueControl.getValue());
        }
        return mapParameterValues;
    }


    /**
     * Turns a field's toString() into the text the controls show. Booleans become "ON"/"OFF" or
     * "Yes"/"No", where anything other than "true" (ignoring case) gives the negative. Address
     * drops the first character, so "x10" becomes "10", and other types pass through unchanged.
     */
    private String convertParamValueBasedOnFieldType(String value, String anno_type) {
        switch (anno_type) {
            case "OnOff":
                return (value.equalsIgnoreCase("true")) ? "ON" : "OFF";
            case "Address":
                return value.substring(1);
            case "YesNo": {
                return (value.equalsIgnoreCase("true")) ? "Yes" : "No";
            }
            default: {
                return value;
            }
        }
    }

    /**
     * Maps an annotation name to the enum whose constants fill the list control. Unknown names
     * return null, which makes the constructor skip that field.
     */
    private Class<? extends Enum> getEnumByAnnoName(String anno_name) {
        switch (anno_name) {
            case "TRIPLEACK":
                return DeviceParameters.OnOff.class;
            case "LOG_TYPE":
                return ru.galtatra.util.logging.Log.LogLevel.class;
            case "CONNECTION_TYPE":
                return DeviceParameters.Connection.class;
        }
        return null;
    }

    /**
     * One settings row: a label control, a value control, a visibility flag set by
     * setConnectionFieldsVisibility, and a row view built lazily.
     */
    private class ParameterControlSet {
        ParameterControl NameControl;
        ParameterControl ValueControl;
        boolean Visible = true;
        LinearLayout Control = null;

        /**
         * Both controls cache their views, so this changes the same views already placed in the
         * row.
         */
        private void setControlVisibility(){
            NameControl.getControl(Context).setVisibility((Visible) ? View.VISIBLE : View.GONE);
            ValueControl.getControl(Context).setVisibility((Visible) ? View.VISIBLE : View.GONE);
        }

        /**
         * Builds the row once, with the label weighted 1.5 and the value 1, and afterwards only
         * reapplies visibility to the cached row.
         */
        View getControl() {
            if (Control != null) {
                setControlVisibility();
                return Control;
            }

            LinearLayout.LayoutParams param_weight_60 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.5f);
            LinearLayout.LayoutParams param_weight_40 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.f);

            LinearLayout ll = new LinearLayout(Context);
            ll.setOrientation(LinearLayout.HORIZONTAL);

            setControlVisibility();
            ll.addView(NameControl.getControl(Context), param_weight_60);
            ll.addView(ValueControl.getControl(Context), param_weight_40);
            Control = ll;
            return ll;
        }
    }
}
