/*
 * Holds an FTP address, login and password, and stores them with Java serialization in a file
 * under the app's files directory. loadSettings and saveSettings both find that directory through
 * AndroidContextProvider, so a context must be set there first. Without a context, loading gives
 * the defaults and saving returns false. The whole object is written as one record, so any field
 * added here is stored and read back with it.
 */
package service.connector.galtatra.ru.connectorservice;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import ru.galtatra.util.AndroidContextProvider;

public class SettingsFTP implements Serializable {

    /**
     * Name of the file inside getFilesDir() that saveSettings overwrites and loadSettings reads.
     */
    private static final String FILE_NAME = "ftp_settings.dat";
    private String login;
    private String password;
    private String address;



    public SettingsFTP(String login, String password, String address) {
        this.login = login;
        this.password = password;
        this.address = address;
    }

    /**
     * Defaults that loadSettings returns whenever no stored settings can be read.
     */
    public SettingsFTP(){
        address = "ftp.update.example";
        login = "FTP_LOGIN_PLACEHOLDER";
        password = "FTP_PASSWORD_PLACEHOLDER";
    }

    //чтение настроек
    public static SettingsFTP loadSettings() {

        // Stays null unless a stored SettingsFTP is actually deserialized; the return line turns
        // null into a default instance.
        SettingsFTP settingsFTP = null;

        if (AndroidContextProvider.getInstance().getContext() != null) {
            final String FILE_PATH = AndroidContextProvider.getInstance().getContext().getFilesDir().getPath() + "/" + FILE_NAME;
            File file = new File(FILE_PATH);
            if (file.exists()) {
                try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))) {
                    Object obj = ois.readObject();
                    // A readable file holding some other serialized type is ignored rather than
                    // cast, and the defaults are used.
                    if (obj instanceof SettingsFTP) {
                        settingsFTP = (SettingsFTP) obj;
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return (settingsFTP != null) ? settingsFTP : new SettingsFTP();
    }

    //запись настроек
    public static boolean saveSettings(SettingsFTP settings) {
        ObjectOutputStream oos = null;
        // With a null argument or no context, nothing is written and false is returned.
        if (AndroidContextProvider.getInstance().getContext() != null && settings != null) {
           final String FILE_PATH = AndroidContextProvider.getInstance().getContext().getFilesDir().getPath()+"/"+FILE_NAME;
           File file = new File(FILE_PATH);
           try {
               // The FileOutputStream below opens with append set to false, so an existing file is
               // truncated and holds only the latest object.
               if (!file.exists()) {
                   file.createNewFile();
                }
                try {
                    oos = new ObjectOutputStream(new FileOutputStream(file, false));
                    oos.writeObject(settings);
                    // The finally block still runs after this return. An IOException thrown by
                    // close() reaches the outer catch, and the method then returns false even
                    // though the object was written.
                    return true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if(oos != null){
                        oos.close();
                    }
                }

            } catch (IOException e) {
               e.printStackTrace();
           }
       }
       return false;
   }


    public String getLogin() {
        return login;
    }
    public void setLogin(String login) { this.login = login;  }

    public String getPassword() {
        return password;
    }
    public void setPassword(String password) {
        this.password = password;
    }

    public String getAddress() {
        return address;
    }
    public void setAddress(String address) {
        this.address = address;
    }

}
