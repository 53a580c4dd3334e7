/*
 * Tests the per-probe queue mode, which the ee.inbound.perProbeQueue system property turns on and
 * which keeps each region's frames under buffer/ and the region name. The first test moves legacy
 * buffer data into the new mode, quarantines a failing frame's batch, creates and removes queues,
 * and carries held data across a shutdown. The second sends frames whose region cannot name a safe
 * folder and expects them to be staged, not delivered. The third plants an unreadable batch file
 * and expects it to be quarantined as poison while later frames still arrive.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataListener;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ListenerRegistration;

import java.io.File;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PerProbeQueuesTest
{
    @Test
    void perProbeQueues() throws Exception
    {
        // data left in the legacy buffer by a run without per-probe queues
        NmsUtil.isDBConnectionAlive = false;
        SPPRegionalCommAPI api = BackEnd.start();
        BackEnd.register("P1");
        api.transferDataToNOC(BackEnd.data("P1", 1), "P1");
        // With the DB down, frame 1 stays in the legacy buffer, and shutDown puts it on disk
        // before the mode is switched.
        SPPRegionalCommBE.getCommBEInstance().shutDown();

        System.setProperty("ee.inbound.perProbeQueue", "true");
        // The back end is built after the property is set, so it starts in per-probe mode.
        SPPRegionalCommBE backEnd = SPPRegionalCommBE.getCommBEInstance();
        backEnd.transferDataToNOC(BackEnd.data("P1", 2), "P1");
        assertTrue(new File("buffer/P1").isDirectory());
        NmsUtil.isDBConnectionAlive = true;
        // Frame 1 from the legacy buffer and frame 2 from the new queue must both arrive, in that
        // order.
        BackEnd.waitForIds(10000, "1 2");

        // a failed frame's batch is copied to quarantine and the queue moves on
        ListenerRegistration.addListener(new DataListener()
        {
            public void processData(DataObject dataObject, String regionID) throws Exception
            {
                if (dataObject.getFileID() == 3)
                {
                    throw new Exception("module failed");
                }
            }
        });
        backEnd.transferDataToNOC(BackEnd.data("P1", 3), "P1");
        // The listener throws for frame 3, yet its id is still recorded, and frame 4 must follow,
        // which shows the queue moved past the failure.
        BackEnd.waitForIds(5000, "1 2 3");
        backEnd.transferDataToNOC(BackEnd.data("P1", 4), "P1");
        BackEnd.waitForIds(5000, "1 2 3 4");
        // Exactly one quarantine file, holding frame 3's batch.
        assertEquals(1, new File("buffer/P1/quarantine").list().length);

        backEnd.preRegisterProbeQueue("P3");
        assertTrue(new File("buffer/P3").isDirectory());
        backEnd.removeProbeQueue("P3");
        assertFalse(new File("buffer/P3").exists());

        // kept while the DB is down, written at shutdown, adopted by the next start
        NmsUtil.isDBConnectionAlive = false;
        backEnd.transferDataToNOC(BackEnd.data("P1", 5), "P1");
        backEnd.shutDown();
        NmsUtil.isDBConnectionAlive = true;
        SPPRegionalCommBE.getInstance();
        BackEnd.waitForIds(10000, "1 2 3 4 5");
    }

    @Test
    void unresolvableRegionsGoToStaging() throws Exception
    {
        System.setProperty("ee.inbound.perProbeQueue", "true");
        SPPRegionalCommAPI api = BackEnd.start();
        BackEnd.register("P2");

        // A null region, a parent-relative path and a slash must not create folders outside
        // buffer. Only frame 4, built for the registered P2 though passed an empty region, is
        // delivered.
        api.transferDataToNOC(BackEnd.data(null, 1), null);
        api.transferDataToNOC(BackEnd.data("../x", 2), "../x");
        api.transferDataToNOC(BackEnd.data("a/b", 3), "a/b");
        api.transferDataToNOC(BackEnd.data("P2", 4), "");
        BackEnd.waitForIds(5000, "4");
        assertTrue(new File("buffer/__staging__").isDirectory());
        assertFalse(new File("x").exists() || new File("buffer/a").exists());
        // The staged frames keep the buffer from being empty.
        assertFalse(SPPRegionalCommBE.getCommBEInstance().isBufferEmpty());
        // P2's acknowledgement names data ID 4, the frame that went through.
        assertEquals("4", BackEnd.first(api.transferDataToReg("P2")).getAttribute("ACK_DATA_ID"));
    }

    @Test
    void aFileThatCrashesTheReaderThreeTimesIsQuarantined() throws Exception
    {
        System.setProperty("ee.inbound.perProbeQueue", "true");
        BackEnd.start();
        BackEnd.register("P4");
        Vector batch = new Vector();
        batch.add("not a frame");
        BackEnd.write("buffer/P4/BUF0.dmp", batch);

        SPPRegionalCommBE.getCommBEInstance().preRegisterProbeQueue("P4");
        SPPRegionalCommBE.getInstance().transferDataToNOC(BackEnd.data("P4", 9), "P4");
        // The long wait lets the reader fail on the bad file three times before frame 9 gets
        // through.
        BackEnd.waitForIds(15000, "9");
        assertFalse(new File("buffer/P4/BUF0.dmp").exists());
        assertTrue(new File("buffer/P4/quarantine").list()[0].startsWith("poison-0-"));
    }
}
