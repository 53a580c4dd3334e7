/*
 * Checks how a probe's data IDs are acknowledged. Each data frame carries a file ID. The test then
 * fetches the probe's next outbound frame, expects notification type 17, reads its ACK_DATA_ID,
 * and deletes it. A repeated ID is not acknowledged twice, and a priority 2 frame is acknowledged.
 * After the back end shuts down and starts again, the probe is told to shut down until it
 * registers again, and the acknowledgements still pending come back then.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AcknowledgeDataIdsTest
{
    /**
     * Fetches one outbound frame for P1, deletes it, and returns its acknowledged ID.
     */
    private static String ack(SPPRegionalCommAPI api) throws Exception
    {
        DataObject reply = api.transferDataToReg("P1");
        assertEquals(17, reply.getNotificationType());
        api.deleteBuffer("P1");
        return BackEnd.first(reply).getAttribute("ACK_DATA_ID");
    }

    @Test
    void acknowledgeDataIds() throws Exception
    {
        SPPRegionalCommAPI api = BackEnd.start();
        BackEnd.register("P1");

        api.transferDataToNOC(BackEnd.data("P1", 42), "P1");
        assertEquals("42", ack(api));

        // the same ID again is not acknowledged again, so the next ack is the new ID
        api.transferDataToNOC(BackEnd.data("P1", 42), "P1");
        Thread.sleep(1500);
        api.transferDataToNOC(BackEnd.data("P1", 43), "P1");
        assertEquals("43", ack(api));
        // data() builds priority 1 frames, so this one differs only in priority and ID.
        DataObject low = BackEnd.data("P1", 7);
        low.setDataPriority(2);
        api.transferDataToNOC(low, "P1");
        assertEquals("7", ack(api));

        SPPRegionalCommBE.getCommBEInstance().shutDown();
        // The counts file must have been written to disk by the time shutDown returns.
        assertTrue(new File("communication/DataID.dmp").exists());
        api = SPPRegionalCommBE.getInstance();
        // as after a real restart, P1 has no session until it is told to register again
        assertEquals("true", BackEnd.first(api.transferDataToReg("P1")).getAttribute("shutdown"));
        Thread.sleep(1500);
        api.transferDataToNOC(BackEnd.frame("<Element warmStart='true' regionID='P1'/>", "P1", 0, 0), "P1");
        // Each ack fetches and deletes one frame. Sorting makes the check independent of delivery
        // order; as strings, "43" sorts before "7".
        String[] acks = new String[] {ack(api), ack(api)};
        Arrays.sort(acks);
        assertEquals("[43, 7]", Arrays.toString(acks));
    }
}
