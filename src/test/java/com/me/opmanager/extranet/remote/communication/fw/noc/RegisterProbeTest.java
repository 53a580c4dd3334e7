/*
 * Checks that a cold-start registration registers the region, echoes its region ID and opens a
 * session, and that nothing else from an unknown region does.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class RegisterProbeTest
{
    @Test
    void registerAProbe() throws Exception
    {
        BackEnd.start();

        assertEquals("P1", BackEnd.first(BackEnd.register("P1")).getAttribute("regionID"));
        assertNotNull(SPPNOCHandler.getInstance().getSession("P1"));
    }

    @Test
    void registrationOnlyServesAColdStartAlone() throws Exception
    {
        SPPRegionalCommAPI api = BackEnd.start();

        // Through the three-argument transferDataToNOC, a frame with warmStart false registers P2
        // and echoes its ID.
        assertEquals("P2", BackEnd.first(api.transferDataToNOC(BackEnd.frame("<Element warmStart='false' regionID='P2'/>", "P2", 0, 0), "P2", true)).getAttribute("regionID"));
        // A warm start and a non-registration frame from the unknown P3 both get null, and P3 gets
        // no session.
        assertNull(api.transferDataToNOC(BackEnd.frame("<Element warmStart='true' regionID='P3'/>", "P3", 0, 0), "P3", true));
        assertNull(api.transferDataToNOC(BackEnd.frame("<Element notificationType='14'/>", "P3", 0, 14), "P3", true));
        assertNull(SPPNOCHandler.getInstance().getSession("P3"));
    }
}
