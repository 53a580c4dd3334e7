/*
 * Checks that a start with the centralRepairMode system property set leaves repair mode once the
 * first frame, file ID 1, has been delivered.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

class CentralRepairModeTest
{
    @Test
    void centralRepairModeEndsWithTheRepairPass() throws Exception
    {
        System.setProperty("centralRepairMode", "true");
        SPPRegionalCommAPI api = BackEnd.start();

        api.transferDataToNOC(BackEnd.data("P1", 1), "P1");
        BackEnd.waitForIds(3000, "1");
        assertFalse(NmsWrapperUtil.isCentralRepairMode());
    }
}
