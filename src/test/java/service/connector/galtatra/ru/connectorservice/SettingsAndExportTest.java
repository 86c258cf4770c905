/*
 * Opens the settings screen and the log export dialog from a fresh MainActivity and checks what
 * they write. That covers the config file read back through AndroidUtils.readConfig, the port the
 * restarted service answers on, the rows shown for each connection type, the broadcast receivers
 * left registered, and the zip produced for a folder or a mail. Robolectric does not launch
 * activities itself, so each screen is built from the intent MainActivity last started. Work
 * posted to the main looper only runs when idle is called.
 */
package service.connector.galtatra.ru.connectorservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static service.connector.galtatra.ru.connectorservice.AppTestHost.get;
import static service.connector.galtatra.ru.connectorservice.AppTestHost.idle;
import static service.connector.galtatra.ru.connectorservice.AppTestHost.runStartedService;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.protocol.http.ServiceHttpNanoServer;
import ru.galtatra.util.AndroidUtils;

/** Jobs 17 and 18: the settings screen and the log export, opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndExportTest {
    static {
        System.setProperty("java.specification.vendor", "The Android Project");
    }

    private Application app;
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        ServiceHttpNanoServer.stop();
        MainActivity.serviceRunning.set(false);
    }

    private ServiceSettings openSettings() {
        main.findViewById(R.id.editSettingsButton).performClick();
        // Takes the intent the click queued; building the activity with it is what opens the
        // screen.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(ServiceSettings.class, intent).setup().get();
    }

    /** The editor of the row with this name, or null when there is no such row. */
    private static View value(ServiceSettings settings, String name) {
        // Each child of the table is a row with the label TextView at index 0 and its editor
        // (EditText or Spinner) at index 1; a row of another shape throws ClassCastException.
        ViewGroup rows = settings.findViewById(R.id.settings_main_tableLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) rows.getChildAt(i);
            if (((TextView) row.getChildAt(0)).getText().toString().equals(name)) {
                return row.getChildAt(1);
            }
        }
        return null;
    }

    private static void select(Spinner spinner, String item) {
        // There is no break: if an item appears twice the last match is selected, and an absent
        // item leaves the selection as it was.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(item)) {
                spinner.setSelection(i);
            }
        }
        // The selection callback is posted, so idling is what lets dependent rows change their
        // visibility.
        idle();
    }

    private static String text(ServiceSettings settings, String name) {
        // Throws if the row is missing (null) or holds a Spinner.
        return ((EditText) value(settings, name)).getText().toString();
    }

    @Test
    public void savedPortIsWhereTheRestartedServiceAnswers() throws Exception {
        AppTestHost.writeConfig(19601);
        main.findViewById(R.id.startServiceButton).performClick();
        ServiceController<BackgroundService> service = runStartedService();
        assertTrue(get(19601).contains("WORK"));

        ServiceSettings settings = openSettings();
        ((EditText) value(settings, "SERVERPORT")).setText("19602");
        select((Spinner) value(settings, "TRIPLEACK"), "ON");
        settings.findViewById(R.id.saveSettingsButton).performClick();
        ServiceParameters read = new ServiceParameters();
        // Reads the saved file back into a fresh object, so only what was written counts.
        AndroidUtils.readConfig(read);
        assertEquals(19602, read.getServerPort());
        assertTrue(read.isTripleACK());
        // Untouched fields must survive the save: the IP connection and the default address of a
        // new DeviceParameters.
        assertEquals(DeviceParameters.Connection.IP, read.getConnection());
        assertEquals(new DeviceParameters().getIpAddress(), read.getIpAddress());

        // The new port only takes effect on a fresh start: stop, destroy, idle, then start again.
        main.findViewById(R.id.stopServiceButton).performClick();
        service.destroy();
        idle();
        main.findViewById(R.id.startServiceButton).performClick();
        runStartedService();
        assertNull(get(19601));
        assertTrue(get(19602).contains("WORK"));
    }

    @Test
    public void rowsFollowTheParameters() {
        // This test has no writeConfig, so the screen shows the default parameters.
        ServiceSettings settings = openSettings();
        Spinner connection = (Spinner) value(settings, "CONNECTION_TYPE");
        assertEquals("COM", connection.getSelectedItem());
        // There are three connection types: COM, IP and BT.
        assertEquals(3, connection.getCount());
        assertEquals("OFF", ((Spinner) value(settings, "TRIPLEACK")).getSelectedItem());
        assertEquals("ADVANCED", ((Spinner) value(settings, "LOG_TYPE")).getSelectedItem());
        assertEquals("127.0.0.1:9016", text(settings, "IPADDRESS"));
        // The hint gives the address format, port included.
        assertEquals("000.000.000.000:00000", ((EditText) value(settings, "IPADDRESS")).getHint());
        assertEquals("Yes", text(settings, "HEX_STRING_FORMAT"));
        assertEquals("No", text(settings, "CONFIRM_OPERATION"));
        assertEquals("9015", text(settings, "SERVERPORT"));
        // not shown (show = false), and no value (null)
        assertNull(value(settings, "CONNECTION_COM_PORT"));
        assertNull(value(settings, "IPADDRESS_GUI"));

        View ip = value(settings, "IPADDRESS");
        View bt = value(settings, "BLUETOOTH_NAME");
        // With COM selected, both the IP and Bluetooth editors are hidden; each other type shows
        // only its own editor.
        assertArrayEquals(new int[] {View.GONE, View.GONE}, new int[] {ip.getVisibility(), bt.getVisibility()});
        select(connection, "IP");
        assertArrayEquals(new int[] {View.VISIBLE, View.GONE}, new int[] {ip.getVisibility(), bt.getVisibility()});
        select(connection, "BT");
        assertArrayEquals(new int[] {View.GONE, View.VISIBLE}, new int[] {ip.getVisibility(), bt.getVisibility()});
    }

    @Test
    public void invalidAddressIsRefused() throws Exception {
        AppTestHost.writeConfig(19600);
        File config = new File(app.getFilesDir(), app.getString(R.string.config_file_name));
        // Bytes taken before the edit, to prove that a refused save leaves the file untouched.
        byte[] before = Files.readAllBytes(config.toPath());
        ServiceSettings settings = openSettings();
        ((EditText) value(settings, "IPADDRESS")).setText("999.1.1.1:9016");
        // 999 is out of range for an octet, so the save stops with a toast.
        settings.findViewById(R.id.saveSettingsButton).performClick();
        assertEquals("Error format", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(before, Files.readAllBytes(config.toPath()));
    }

    @Test
    public void closedSettingsStopListening() throws Exception {
        // Reaches into LocalBroadcastManager's private receiver map by reflection to count
        // registrations; it depends on that field's name.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        Map<?, ?> registered = (Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(app));
        int before = registered.size();
        main.findViewById(R.id.editSettingsButton).performClick();
        ActivityController<ServiceSettings> settings =
                Robolectric.buildActivity(ServiceSettings.class, shadowOf(app).getNextStartedActivity()).setup();
        // The settings screen registers exactly one receiver while it is open.
        assertEquals(before + 1, registered.size());
        settings.get().findViewById(R.id.cancelSettingsButton).performClick();
        // Cancel is pressed and the lifecycle then run to destroy; the count must return to where
        // it began.
        settings.pause().stop().destroy();
        assertEquals(before, registered.size());
    }

    private static EditText findEdit(View view) {
        // Depth-first search of the view tree; returns the first EditText found, or null.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText edit = findEdit(((ViewGroup) view).getChildAt(i));
            if (edit != null) {
                return edit;
            }
        }
        return null;
    }

    /** Types the address into the export dialog and presses OK; returns what the dialog offered first. */
    private String export(String address) {
        main.findViewById(R.id.editExportLogToEmail).performClick();
        // The export button opens an androidx AlertDialog; its text field is found by type in the
        // window's view tree.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = findEdit(dialog.getWindow().getDecorView());
        // The prefilled text is returned so the test can check what the dialog remembers.
        String offered = edit.getText().toString();
        edit.setText(address);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the posted export finish before the caller looks at files or intents.
        idle();
        return offered;
    }

    private static void assertLogZip(InputStream in) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            // Only the first entry is checked: its name must start with Connector.
            assertTrue(zip.getNextEntry().getName().startsWith("Connector"));
        }
    }

    @Test
    public void exportLog() throws Exception {
        File folder = new File(app.getFilesDir(), "export");
        // A folder path makes the export write dc.log.zip into that folder.
        export(folder.getPath());
        assertLogZip(new FileInputStream(new File(folder, "dc.log.zip")));

        // The next dialog is prefilled with the last value entered, here the folder path.
        assertEquals(folder.getPath(), export("support@example.org"));
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The attachment is a content Uri that must open to the same kind of zip.
        assertLogZip(app.getContentResolver().openInputStream((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)));

        // An entry that is neither a folder nor a valid mail address gets the invalid-address
        // toast and starts no activity.
        export("support.example.org");
        assertEquals(app.getString(R.string.string_exportEmailInvalidAddress), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
