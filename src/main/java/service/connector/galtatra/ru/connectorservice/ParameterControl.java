/*
 * Contract for one settings parameter: a boolean check, its current value as a string, and the
 * view built for a given context.
 */
package service.connector.galtatra.ru.connectorservice;

import android.content.Context;
import android.view.View;

public interface ParameterControl {
    public boolean check();
    public String getValue();
    public View getControl(Context currentContext);
}
