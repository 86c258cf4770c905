/*
 * Reaches Android services through the context held by AndroidContextProvider, so every method
 * needs that context set first or it fails on a null context. readConfig loads saved settings into
 * an IParameters, and getUSBPermission prompts for attached USB devices. LogToEmail zips the log
 * folder's files once into the cache folder, then copies that zip to folders or shares it by
 * e-mail. The private zipLogs and copy helpers stream through a 16 KB buffer and overwrite any
 * existing target file.
 */
package ru.galtatra.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.galtatra.parameters.IParameters;
import ru.galtatra.util.logging.Log;
import ru.galtatra.xml.Config;
import service.connector.galtatra.ru.connectorservice.R;

/**
 * Android side of the service: config file, USB permission and log export. The context comes from
 * AndroidContextProvider.
 */
public class AndroidUtils {
    private static Log logger = Log.getInstance();

    /** Same action as the USB permission requests in USBFactory and USBDeviceComm. */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    private AndroidUtils() {}

    /**
     * Fills parameters from the config file (R.string.config_file_name in the files folder, the
     * one ServiceSettings saves). A missing or unreadable file leaves the defaults.
     */
    public static void readConfig(IParameters parameters) {
        Context context = AndroidContextProvider.getInstance().getContext();
        File file = new File(context.getFilesDir(), context.getString(R.string.config_file_name));
        if (!file.exists()) {
            logger.d("Default config, no file " + file);
            return;
        }
        // Only IOException is caught here; anything else thrown while parsing or filling reaches
        // the caller.
        try (FileInputStream fis = new FileInputStream(file)) {
            Config config = new Config(fis);
            parameters.fill(config.getParams());
        } catch (IOException e) {
            logger.e("Default config" + System.lineSeparator() + e.getMessage());
        }
    }

    /**
     * Asks the user for permission for every attached USB device that lacks it. The answer is not
     * awaited: the device loop checks hasPermission again on its next pass.
     */
    public static void getUSBPermission() {
        Context context = AndroidContextProvider.getInstance().getContext();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return;
        }
        // Devices that already have permission are skipped, so repeated calls prompt only for the
        // rest.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (!usbManager.hasPermission(device)) {
                // One broadcast intent with request code 0 is built per device; the user's answer
                // comes back as a broadcast with this action.
                PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                logger.i("Request permission for USB device " + device.getDeviceName());
                usbManager.requestPermission(device, permissionIntent);
            }
        }
    }

    /**
     * Exports the log files zipped into Log.LOG_ZIP. An address starting with "/" is a folder the
     * zip is copied to; an address with '@' gets an e-mail (ACTION_SEND) with the zip attached.
     * Throws when there is no log, the zip or the copy fails, or no e-mail application is found.
     */
    public static void LogToEmail(List<String> addresses) throws Exception {
        Context context = AndroidContextProvider.getInstance().getContext();
        // The zip is built before any address is checked. With no log files, nothing is exported
        // and an exception is thrown, even for an empty address list.
        File zip = zipLogs(new File(context.getCacheDir(), Log.LOG_ZIP));

        List<String> emails = new ArrayList<>();
        // Addresses are handled in order: an invalid one throws after earlier folder copies are
        // done and before any e-mail is sent.
        for (String address : addresses) {
            if (address.startsWith("/")) {
                File folder = new File(address);
                if (!folder.isDirectory() && !folder.mkdirs()) {
                    throw new IOException("Cannot create folder " + folder);
                }
                File target = new File(folder, Log.LOG_ZIP);
                copy(zip, target);
                logger.i("Log exported to " + target);
            } else if (address.indexOf('@') > 0) {
                emails.add(address);
            } else {
                throw new IllegalArgumentException("Invalid address " + address);
            }
        }

        if (!emails.isEmpty()) {
            // FileProvider needs this authority to match a provider declared for the package whose
            // paths cover the cache folder; otherwise it throws.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", zip);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/zip");
            intent.putExtra(Intent.EXTRA_EMAIL, emails.toArray(new String[0]));
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " log");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // NEW_TASK is needed because the application context is not an activity; the read
            // grant lets the mail application open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            logger.i("Log sent to " + emails);
        }
    }

    /** Zips the files of Log.getLogFileNames() (names in the log folder) into zip. */
    private static File zipLogs(File zip) throws IOException {
        List<String> names = Log.getLogFileNames();
        if (names.isEmpty()) {
            throw new IOException("No log files in " + Utils.getLogFolder());
        }
        byte[] buffer = new byte[16384];
        // Closing the ZipOutputStream completes the archive; FileOutputStream overwrites any
        // earlier zip of the same name.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                // Entries use the bare file names, so the archive has no folders.
                out.putNextEntry(new ZipEntry(name));
                try (InputStream in = new FileInputStream(new File(Utils.getLogFolder(), name))) {
                    int n;
                    // read returns -1 at end of file, which ends the loop.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                out.closeEntry();
            }
        }
        return zip;
    }

    private static void copy(File from, File to) throws IOException {
        byte[] buffer = new byte[16384];
        // Both streams close even if a read or write fails, and an existing target is replaced.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}
