/*
 * Checks under Robolectric that the process is seen as Android and that MainActivity, once set up,
 * shows its six control buttons.
 */
package service.connector.galtatra.ru.connectorservice;

import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.galtatra.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static {
        // Set in a static block so it holds before any test runs; the first assertion checks that
        // Utils then reports ANDROID.
        System.setProperty("java.specification.vendor", "The Android Project");
    }

    @Test
    public void opensWithItsButtons() {
        assertTrue(Utils.getOSType() == Utils.OSType.ANDROID);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int id : new int[] {R.id.startServiceButton, R.id.stopServiceButton, R.id.editSettingsButton,
                R.id.editExportLogToEmail, R.id.buttonDownloadSettings, R.id.buttonUpdateService}) {
            assertTrue(activity.findViewById(id) instanceof Button);
        }
    }
}
