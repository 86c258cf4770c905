/*
 * Holds one confirmed terminal operation (terminal ID, slip number, response status) and stores
 * such records with Java serialization. There are two storage paths: one record kept in cod.dat
 * inside the shared static dataFolder, and a whole list written to a file the caller passes in.
 * Static helpers work on a LinkedList owned by the caller and use equals, which compares all three
 * fields, to skip duplicates and find the newest record for a terminal. I/O errors are logged,
 * never thrown, so a failed load returns null or leaves the list unchanged.
 */
package ru.galtatra.connector.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

/**
 * Данные о подтверждении проведенной операции.
 */
public class ConfirmOperationData implements Serializable {
    /**
     * Name of the single-record file, joined to dataFolder by getDataFile.
     */
    public static final String FILE_NAME = "cod.dat";
    private static Log logger = Log.getInstance();
    /** папка с файлом данных */
    private static File dataFolder = new File(Utils.getCurrentFolder());

    /** Идентификатор терминала */
    public String terminalID;
    /** Номер чека */
    public String slipNumber;
    /** Статус ответа */
    public String termResponseStatus;

    /**
     * A null or empty terminal ID is stored as the text "null" and a null or empty slip as "0",
     * while the status is kept as given. For example, ("", null, "00") gives terminalID "null",
     * slipNumber "0" and status "00".
     */
    public ConfirmOperationData(String terminalID, String slipNumber, String termResponseStatus) {
        this.terminalID = Utils.isNullOrEmpty(terminalID) ? "null" : terminalID;
        this.slipNumber = Utils.isNullOrEmpty(slipNumber) ? "0" : slipNumber;
        this.termResponseStatus = termResponseStatus;
    }

    /**
     * Returns the tail element, or null only when the list itself is null. Callers must not pass
     * an empty list, because LinkedList.getLast throws on one.
     */
    public static ConfirmOperationData getLast(LinkedList<ConfirmOperationData> confirmsDataList) {
        if (confirmsDataList != null) {
            return confirmsDataList.getLast();
        }
        return null;
    }

    /**
     * Возвращает последнее значение объекта, связанное с терминалом.
     * Если список не пустой, но терминал в параметре не указан, то возвращается последний элемент.
     * @param terminalID номер терминала
     * @return найденный объект или null, если указанный терминал не обнаружен или если список пуст
     */
    public static ConfirmOperationData getLast(LinkedList<ConfirmOperationData> confirmsDataList, String terminalID) {
        if (confirmsDataList != null) {
            // Walks from the tail so the newest match wins. With [A(T1), B(T2), C(T1)] and "T1", C
            // is returned.
            Iterator<ConfirmOperationData> descIterator = confirmsDataList.descendingIterator();
            while (descIterator.hasNext()) {
                ConfirmOperationData value = descIterator.next();
                if (value.terminalID != null && value.terminalID.equals(terminalID)) return value;
            }
            // Falls back to the tail element only when no terminal was given and the list has
            // entries. A non-empty ID with no match still gives null.
            if (!confirmsDataList.isEmpty() && (terminalID == null || terminalID.isEmpty())) {
                return confirmsDataList.getLast();
            }
        }
        return null;
    }

    /**
     * Запись элемента в конец списка, если такого элемента в нем еще нет.
     * @param value значение, которое нужно добавить в конец списка
     */
    public static boolean addLast(LinkedList<ConfirmOperationData> confirmsDataList, ConfirmOperationData value) {
        if (confirmsDataList != null) {
            boolean isExist = false;
            // Scans the whole list with equals, so a record matching on all three fields counts as
            // present.
            Iterator<ConfirmOperationData> descIterator = confirmsDataList.descendingIterator();
            while (descIterator.hasNext()) {
                ConfirmOperationData confirm = descIterator.next();
                if (confirm.equals(value))
                    isExist = true;
            }
            if (!isExist) {
                // LinkedList.offer appends at the tail and returns true.
                return confirmsDataList.offer(value);
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Удалить из списка все вхождения указанного значения, а также пустые элементы.
     * @param value значение, которое надо удалить
     */
    public static void deleteLast(LinkedList<ConfirmOperationData> confirmsDataList, ConfirmOperationData value) {
        // Does nothing for a null or empty list or a null value.
        if (confirmsDataList != null && !confirmsDataList.isEmpty() && value != null) {
            Iterator<ConfirmOperationData> descIterator = confirmsDataList.descendingIterator();
            while (descIterator.hasNext()) {
                ConfirmOperationData confirm = descIterator.next();
                // Null entries must be removed before equals is called on them, because calling
                // equals on a null element would throw. Every entry equal to value is removed, not
                // only the last one.
                if (confirm == null) {
                    descIterator.remove();
                } else {
                    if (confirm.equals(value))
                        descIterator.remove();
                }
            }
        }
    }

    /**
     * Takes effect for every later load, save and delete of cod.dat. A null folder is replaced by
     * the current folder on the next load or save.
     */
    public static void setFilePath(File folder) {
        dataFolder = folder;
        logger.e("Confirm Data setFilePath = " + dataFolder);
    }

    private static void setDefaultFilePath() {
        if (dataFolder == null) dataFolder = new File(Utils.getCurrentFolder());
    }

    //////////////////////////////////////////////////////////
    // сохранение последней подтверждаемой операции в файл
    //////////////////////////////////////////////////////////

    public static ConfirmOperationData loadConfirmOperation() {
        setDefaultFilePath();
        ConfirmOperationData cod = null;
        if (dataFolder != null) {
            final File file = getDataFile();
            // A missing file gives null.
            if (file.exists()) {
                try (FileInputStream fileInputStream = new FileInputStream(file);
                     ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {
                    Object tmp = objectInputStream.readObject();
                    // A stored object of another type leaves cod null.
                    if (tmp instanceof ConfirmOperationData)
                        cod = (ConfirmOperationData) tmp;
                    logger.e("cod is " + cod);
                } catch (IOException | ClassNotFoundException e) {
                    logger.e(e.getMessage(), e);
                }
            }
        }
        return cod;
    }

    /**
     * Unlike load and save, this does not restore the default folder, so a null dataFolder means
     * nothing is deleted.
     */
    public static void deleteConfirmOperation() {
        if (dataFolder != null) {
            final File file = getDataFile();
            if (file.exists()) file.delete();
        }
    }

    public static void saveConfirmOperation(ConfirmOperationData cod) {
        setDefaultFilePath();
        // A null record is not written, and any existing file is kept.
        if (dataFolder == null || cod == null) return;
        final File file = getDataFile();
        try {
            if (!file.exists()) file.createNewFile();
            // Append is false, so each save replaces the previous record and the file never holds
            // more than one.
            try (final ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(file, false))) {
                outputStream.writeObject(cod);
            } catch (IOException e) {
                logger.e(e.getMessage(), e);
            }
        } catch (IOException e) {
            logger.e(e.getMessage(), e);
        }
    }

    private static File getDataFile() {
        return new File(dataFolder.getPath() + File.separator + FILE_NAME);
    }

    //////////////////////////////////////////////////////////
    // сохранение списка операций
    //////////////////////////////////////////////////////////

    /** Загрузка списка из файла в очередь */
    public static void loadConfirms(File file, LinkedList<ConfirmOperationData> confirmsDataList) {
        logger.v("loadConfirms");
        try {
            // A missing file leaves the list as it is.
            if (!file.exists()) {
                logger.v("loadDataFromFile file don`t exists");
                return;
            }
            logger.v("load data from file, file exists");
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                // An empty file, such as the one saveConfirms leaves for an empty list, is
                // skipped. Without this check the ObjectInputStream constructor would fail for
                // lack of a stream header.
                if (fileInputStream.available() > 0) {
                    try (ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {
                        // If the file holds another type, a ClassCastException reaches the outer
                        // catch. Entries already added stay in the list.
                        LinkedList<ConfirmOperationData> loaded = (LinkedList<ConfirmOperationData>) objectInputStream.readObject();
                        Iterator<ConfirmOperationData> iterator = loaded.iterator();
                        while (iterator.hasNext()) {
                            ConfirmOperationData confirm = iterator.next();
                            //если в списке еще нет такого элемента, то добавляем в конец списка, иначе - пропускаем
                            if (!confirmsDataList.contains(confirm)) {
                                confirmsDataList.offer(confirm);
                            }
                            logger.v("TID = " + confirm.terminalID + " num = " + confirm.slipNumber + " status = " + confirm.termResponseStatus);
                        }
                    } catch (IOException e) {
                        logger.e(e.getMessage(), e);
                    }
                } else {
                    logger.v("file is empty");
                }
            } catch (IOException | NullPointerException e) {
                logger.e(e.getMessage(), e);
            }
        } catch (Exception e) {
            // Any other failure, including a null file, ends here.
            logger.v("FileNotFoundException " + e.getMessage());
        }
    }

    public static void saveConfirms(File file, LinkedList<ConfirmOperationData> confirmsDataList) {
        logger.v("saveConfirms");
        try {
            if (!file.exists()) {
                logger.v("create file");
                file.createNewFile();
            }
            // An empty list empties the file, so entries saved earlier do not come back on the
            // next load.
            if (confirmsDataList.isEmpty()) {
                new FileOutputStream(file, false).close();
                return;
            }
            // Logging only, newest entry first; the list itself is not changed.
            Iterator<ConfirmOperationData> descIterator = confirmsDataList.descendingIterator();
            while (descIterator.hasNext()) {
                ConfirmOperationData confirm = descIterator.next();
                logger.v("TID = " + confirm.terminalID + " num = " + confirm.slipNumber + " status = " + confirm.termResponseStatus);
            }
            try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(file, false))) {
                // The whole list is written as one object and replaces the previous contents, so
                // loadConfirms reads it back with a single readObject.
                objectOutputStream.writeObject(confirmsDataList);
                logger.v("save to file");
            } catch (IOException e) {
                logger.e(e.getMessage(), e);
            }
        } catch (NullPointerException | IOException e) {
            logger.e(e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        // Used in the log line written when cod.dat is loaded.
        return "Terminal: " + terminalID + " Response: " + termResponseStatus + " Slip: " + slipNumber;
    }

    /**
     * Two records are equal when all three fields match, with null equal to null. addLast,
     * deleteLast and loadConfirms rely on this to detect duplicates.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConfirmOperationData that = (ConfirmOperationData) o;

        if (terminalID != null ? !terminalID.equals(that.terminalID) : that.terminalID != null) return false;
        if (slipNumber != null ? !slipNumber.equals(that.slipNumber) : that.slipNumber != null) return false;
        return termResponseStatus != null ? termResponseStatus.equals(that.termResponseStatus) : that.termResponseStatus == null;
    }
}
