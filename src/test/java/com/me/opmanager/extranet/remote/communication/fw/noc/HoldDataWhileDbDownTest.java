/*
 * Drives the handler through a database outage with enableDataLossPrevention on. A listener blocks
 * on a latch while it processes file 1, so frame 2 waits in the handler's buffer. The DB flag is
 * then cleared and the latch released, and the test waits until data sits in the pending buffer
 * with processing halted. Frame 3, sent during the outage, must not be delivered. Restoring the
 * flag must deliver 2 and 3 after 1 and clear the halt.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataListener;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ListenerRegistration;

import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class HoldDataWhileDbDownTest
{
    @Test
    void holdDataWhileTheDbIsDown() throws Exception
    {
        System.setProperty("enableDataLossPrevention", "true");
        SPPRegionalCommAPI api = BackEnd.start();
        final CountDownLatch release = new CountDownLatch(1);
        ListenerRegistration.addListener(new DataListener()
        {
            public void processData(DataObject dataObject, String regionID) throws Exception
            {
                // Only file 1 blocks, so later frames are free to flow once the latch opens.
                if (dataObject.getFileID() == 1)
                {
                    release.await();
                }
            }
        });
        final SPPNOCHandler handler = SPPNOCHandler.getInstance();

        api.transferDataToNOC(BackEnd.data("P1", 1), "P1");
        BackEnd.waitForIds(2000, "1");
        api.transferDataToNOC(BackEnd.data("P1", 2), "P1");
        BackEnd.waitUntil(2000, new BackEnd.Until()
        {
            boolean met()
            {
                // A size of 2 means frame 2 is queued behind the blocked frame 1.
                return handler.getBufferSize() == 2;
            }
        });

        // frame 2 is in the handler when the DB goes down
        NmsUtil.isDBConnectionAlive = false;
        release.countDown();
        BackEnd.waitUntil(7000, new BackEnd.Until()
        {
            boolean met()
            {
                return !SPPNOCHandler.pendingDataBuffer.isEmpty() && SPPNOCHandler.halt_data_processing;
            }
        });
        api.transferDataToNOC(BackEnd.data("P1", 3), "P1");
        // The pause gives frame 3 time to get through if holding failed; only 1 may be seen.
        Thread.sleep(500);
        assertEquals("1", BackEnd.ids());

        NmsUtil.isDBConnectionAlive = true;
        BackEnd.waitForIds(8000, "1 2 3");
        assertFalse(SPPNOCHandler.halt_data_processing);
    }
}
