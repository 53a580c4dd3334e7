/*
 * Checks start-up. A back end restores per-region data IDs from communication/DataID.dmp and
 * starts delivering, while an unreadable file is flagged as corrupted and reported in the output.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartTest
{
    @Test
    void startRestoresDataIDsAndStartsTheLoops() throws Exception
    {
        BackEnd.start();
        SPPRegionalCommBE.getCommBEInstance().shutDown();
        // The file holds a Vector of two Hashtables. The first maps P1 to 7, which
        // transferDataToReg must return as ACK_DATA_ID.
        Hashtable hp = new Hashtable();
        hp.put("P1", "7");
        Vector tables = new Vector();
        tables.add(hp);
        tables.add(new Hashtable());
        BackEnd.write("communication/DataID.dmp", tables);
        // the host's handler knows P1 before the back end starts
        SPPNOCHandler.getInstance().processRegionIdRequest(BackEnd.first(BackEnd.frame("<Element warmStart='true' regionID='P1'/>", "P1", 0, 0)));

        SPPRegionalCommBE backEnd = SPPRegionalCommBE.getCommBEInstance();

        assertFalse(backEnd.isDataIDFileCorrupted());
        assertEquals("7", BackEnd.first(backEnd.transferDataToReg("P1")).getAttribute("ACK_DATA_ID"));
        // A new frame, 8, is still delivered after the restore.
        backEnd.transferDataToNOC(BackEnd.data("P1", 8), "P1");
        BackEnd.waitForIds(2000, "8");
    }

    @Test
    void corruptedDataIDFileStartsEmptyAndTellsTheClients() throws Exception
    {
        BackEnd.start();
        SPPRegionalCommBE.getCommBEInstance().shutDown();
        new File("communication").mkdirs();
        // Bytes that are not a serialized object make the read of the file fail.
        FileOutputStream out = new FileOutputStream("communication/DataID.dmp");
        out.write("not a vector".getBytes());
        out.close();

        assertTrue(SPPRegionalCommBE.getCommBEInstance().isDataIDFileCorrupted());
        // Corruption is both flagged and written to the captured output.
        assertTrue(BackEnd.out.toString().contains("The data ID file of the probe communication is corrupted"));
    }
}
