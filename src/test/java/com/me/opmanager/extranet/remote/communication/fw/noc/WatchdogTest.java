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
        BackEnd.write("buffer/GONE/BUF0.dmp", batch);

        // the first tick comes 60 s after start
        BackEnd.waitForIds(75000, "70");
        assertEquals(6, EventMgr.emgr.getPreviousAlarmSeverity("EE_InboundOrphanQueue_P7").intValue());
        assertEquals(6, EventMgr.emgr.getPreviousAlarmSeverity("EE_InboundOrphanDeletedProbe_GONE").intValue());
        assertEquals(5, EventMgr.emgr.getPreviousAlarmSeverity("EE_InboundHaltStuck").intValue());
    }
}
