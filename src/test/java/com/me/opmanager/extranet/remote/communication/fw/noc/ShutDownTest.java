/*
 * Checks that shutDown writes the data ID file and the pending buffer to disk, and that the old
 * API then refuses frames with a RemoteException. It also checks that getInstance builds a new
 * back end, which delivers the saved frame once the DB is back.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.rmi.RemoteException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

class ShutDownTest
{
    @Test
    void shutDownSavesStateRefusesFramesAndStartsAfresh() throws Exception
    {
        SPPRegionalCommAPI api = BackEnd.start();
        // With the DB down, frame 1 stays buffered, so shutDown has something to write.
        NmsUtil.isDBConnectionAlive = false;
        api.transferDataToNOC(BackEnd.data("P1", 1), "P1");

        SPPRegionalCommBE.getCommBEInstance().shutDown();
        assertTrue(new File("communication/DataID.dmp").exists());
        assertTrue(new File("buffer/BUF0.dmp").exists());
        try
        {
            api.transferDataToNOC(BackEnd.data("P1", 2), "P1");
            fail("frame taken after shutDown");
        }
        catch (RemoteException expected)
        {
        }

        NmsUtil.isDBConnectionAlive = true;
        assertNotSame(api, SPPRegionalCommBE.getInstance());
        BackEnd.waitForIds(3000, "1");
    }
}
