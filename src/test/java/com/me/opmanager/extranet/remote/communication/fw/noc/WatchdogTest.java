/*
 * Checks the watchdog over per-probe queues. Batch files left under a registered region and under
 * an unknown one raise severity 6 alarms on the first tick. The registered region's frame is still
 * delivered, and the halt-stuck alarm reads 5.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.nms.eventdb.EventMgr;

import java.util.Vector;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WatchdogTest
{
    @Test
    void watchThePerProbePipeline() throws Exception
    {
        System.setProperty("ee.inbound.perProbeQueue", "true");
        BackEnd.start();
        BackEnd.register("P7");
        Vector batch = new Vector();
        batch.add(BackEnd.data("P7", 70));
        BackEnd.write("buffer/P7/BUF0.dmp", batch);
        // GONE is never registered, and its alarm is keyed by that folder name.
        BackEnd.write("buffer/GONE/BUF0.dmp", batch);

        // the first tick comes 60 s after start
        BackEnd.waitUntil(75000, new BackEnd.Until()
        {
            boolean met()
            {
                return EventMgr.emgr.getPreviousAlarmSeverity("EE_InboundOrphanQueue_P7").intValue() == 6
                    && EventMgr.emgr.getPreviousAlarmSeverity("EE_InboundOrphanDeletedProbe_GONE").intValue() == 6;
            }
        });
        BackEnd.waitForIds(3000, "70");
        assertEquals(5, EventMgr.emgr.getPreviousAlarmSeverity("EE_InboundHaltStuck").intValue());
    }
}
