/*
 * Checks that frames are held on disk and in memory while the DB flag is down, and are all
 * delivered in order once it is back.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.nms.util.NmsUtil;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QueueProbeDataTest
{
    @Test
    void queueProbeData() throws Exception
    {
        SPPRegionalCommAPI api = BackEnd.start();
        SPPRegionalCommBE backEnd = SPPRegionalCommBE.getCommBEInstance();
        BackEnd.register("P1");

        api.transferDataToNOC(BackEnd.data("P1", 1), "P1");
        BackEnd.waitForIds(1500, "1");
        assertTrue(backEnd.isBufferEmpty());

        // with the DB down the frames stay queued: five make a file, the sixth waits in memory
        NmsUtil.isDBConnectionAlive = false;
        for (int i = 2; i <= 7; i++)
        {
            api.transferDataToNOC(BackEnd.data("P1", i), "P1");
        }
        // Frames 2 to 6 fill that file and frame 7 waits, so exactly one file is pending.
        assertEquals(1, backEnd.getPendingFileCount());
        assertFalse(backEnd.isBufferEmpty());
        // resetBuffer reports success but leaves the pending file count at one, so the held frames
        // survive it.
        assertTrue(backEnd.resetBuffer());
        assertEquals(1, backEnd.getPendingFileCount());

        NmsUtil.isDBConnectionAlive = true;
        // All seven ids arrive in order after the flag returns, which leaves the buffer empty.
        BackEnd.waitForIds(12000, "1 2 3 4 5 6 7");
        assertTrue(backEnd.isBufferEmpty());
    }
}
