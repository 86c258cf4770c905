/*
 * Exercises the static list helpers of ConfirmOperationData and its file round trip. The entries
 * are built from a terminal, a slip number and a confirmation status.
 */
package ru.galtatra.connector.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Test;

/**
 * The order rules of the confirmed-operations list and of its file.
 */
public class ConfirmOperationDataTest {
    private final ConfirmOperationData t1 = new ConfirmOperationData("T1", "10", "1");
    private final ConfirmOperationData t2 = new ConfirmOperationData("T2", "20", "1");
    /**
     * Same terminal as t1 with another slip, to show that entries of one terminal are told apart.
     */
    private final ConfirmOperationData t1Newer = new ConfirmOperationData("T1", "11", "1");

    @Test
    public void lastOfATerminalIsItsNewestEntry() {
        LinkedList<ConfirmOperationData> list = new LinkedList<>(Arrays.asList(t1, t1Newer, t2));
        assertSame(t1Newer, ConfirmOperationData.getLast(list, "T1"));
        assertNull(ConfirmOperationData.getLast(list, "T3"));
        // An empty terminal id yields the last entry of the whole list, t2.
        assertSame(t2, ConfirmOperationData.getLast(list, ""));
    }

    @Test
    public void addLastAppendsOnceAndDeleteLastRemovesEveryCopyAndNulls() {
        LinkedList<ConfirmOperationData> list = new LinkedList<>();
        ConfirmOperationData.addLast(list, t1);
        ConfirmOperationData.addLast(list, t2);
        // A new object equal to t1 in terminal, slip and status counts as already present, so it
        // is not added.
        assertFalse(ConfirmOperationData.addLast(list, new ConfirmOperationData("T1", "10", "1")));
        list.add(null);
        list.add(new ConfirmOperationData("T1", "10", "1"));
        // deleteLast removes t1, its equal copy and the null, leaving only t2.
        ConfirmOperationData.deleteLast(list, t1);
        assertEquals(Arrays.asList(t2), list);
    }

    @Test
    public void fileKeepsTheOrderAndLoadingMergesWithoutCopies() throws Exception {
        File file = File.createTempFile("cod", ".dat");
        try {
            ConfirmOperationData.saveConfirms(file, new LinkedList<>(Arrays.asList(t2, t1)));
            LinkedList<ConfirmOperationData> list = new LinkedList<>(Arrays.asList(t1Newer, t1));
            ConfirmOperationData.loadConfirms(file, list);
            // Saved order [t2, t1] merged into [t1Newer, t1]: t1 is already present, so only t2 is
            // appended at the end.
            assertEquals(Arrays.asList(t1Newer, t1, t2), list);
            // an empty list empties the file: the handled entries do not come back
            ConfirmOperationData.saveConfirms(file, new LinkedList<>());
            list.clear();
            ConfirmOperationData.loadConfirms(file, list);
            assertEquals(Arrays.asList(), list);
        } finally {
            file.delete();
        }
    }
}
