/*
 * Checks the outbound path: data sent to a registered region is read back with transferDataToReg,
 * and an unregistered region is told to shut down.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SendDataToProbeTest
{
    @Test
    void sendDataToAProbe() throws Exception
    {
        SPPRegionalCommAPI api = BackEnd.start();
        BackEnd.register("P1");

        assertTrue(ITOMEEDataTransfer.getInstance().sendData("P1", BackEnd.frame("<Config name='a'/>", null, 0, 0), 9));
        assertTrue(ITOMEEDataTransfer.getInstance().sendData("P1", BackEnd.frame("<Config name='b'/>", null, 0, 0), 9));
        // Reading twice without deleteBuffer returns the same head frame, a. Deleting it exposes
        // b, which carries notification type 9.
        assertEquals("a", BackEnd.first(api.transferDataToReg("P1")).getAttribute("name"));
        assertEquals("a", BackEnd.first(api.transferDataToReg("P1")).getAttribute("name"));
        api.deleteBuffer("P1");
        assertEquals(9, api.transferDataToReg("P1").getNotificationType());
        api.deleteBuffer("P1");

        // With the queue empty, transferDataToReg waits at least 9 seconds and then returns null.
        long start = System.currentTimeMillis();
        assertNull(api.transferDataToReg("P1"));
        assertTrue(System.currentTimeMillis() - start >= 9000);
    }

    @Test
    void unregisteredRegionIsToldToRegisterAgain() throws Exception
    {
        SPPRegionalCommAPI api = BackEnd.start();

        // P9 was never registered, so its read gets a shutdown reply.
        assertEquals("true", BackEnd.first(api.transferDataToReg("P9")).getAttribute("shutdown"));
    }
}
