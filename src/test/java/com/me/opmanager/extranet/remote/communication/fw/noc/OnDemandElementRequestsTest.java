/*
 * Exercises the request and reply path for element frames sent to the back end for region P1. Most
 * request kinds get a reply DataObject whose first element carries the answer, and some get null.
 * Ordinary data frames with priority 0 reach the listeners only when their region is registered;
 * an unknown region gets a shutdown reply instead.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;

import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class OnDemandElementRequestsTest
{
    /**
     * Builds a frame from the XML for region P1 and returns the back end's reply unchanged.
     */
    private static DataObject ask(String xml) throws Exception
    {
        return SPPRegionalCommBE.getInstance().transferDataToNOC(BackEnd.frame(xml, "P1", 0, 50), "P1");
    }

    @Test
    void answerPatchVersionLicenceAndValidProbe() throws Exception
    {
        System.setProperty("sp_name_version", "SP-3");
        BackEnd.start();
        BackEnd.register("P1");

        // The reply carries SP-3 from the sp_name_version system property, not the SP-1 sent in
        // the request.
        assertEquals("SP-3", BackEnd.first(ask("<Element notificationType='14'><SP sp_name_version='SP-1'/><FP name='f' version='2'/></Element>")).getAttribute("sp_name_version"));
        assertNull(ask("<Element notificationType='13'/>"));
        assertNull(ask("<Element getAllLicenseData='true'/>"));
        assertEquals("true", BackEnd.first(ask("<Element notificationType='357'/>")).getAttribute("isValidProbe"));
    }

    @Test
    void answerDownloadAndSyncRequests() throws Exception
    {
        BackEnd.start();
        BackEnd.register("P1");

        assertEquals("x", BackEnd.first(ask("<Element downloadRequest='true' file='x'/>")).getAttribute("file"));
        // Each of these requests must be answered with notification type 50 and addressed back to
        // P1.
        String[] requests = {"startupDownloadRequest", "NCMStartUpDownloadRequest", "UserDODownloadRequest", "UserEntityGetRequest", "LogicalGroupsSyncReq", "GroupProfileAssociationsSyncReq"};
        for (int i = 0; i < requests.length; i++)
        {
            DataObject reply = ask("<Element " + requests[i] + "='true'/>");
            assertEquals(50, reply.getNotificationType(), requests[i]);
            assertEquals("P1", reply.getRegionID(), requests[i]);
        }
        assertEquals(Boolean.FALSE, ((HashMap)ask("<Element UserEntityGetRequest='true' isNewProbe='false'/>").getObjectData()).get("isNewProbe"));
        assertEquals("P1", ((Properties)ask("<Element LogicalGroupsSyncReq='true'/>").getObjectData()).getProperty("regionID"));
    }

    @Test
    void otherElementFramesArePublishedForRegisteredRegionsOnly() throws Exception
    {
        SPPRegionalCommAPI api = BackEnd.start();
        BackEnd.register("P1");

        DataObject other = BackEnd.data("P1", 5);
        other.setDataPriority(0);
        assertNull(api.transferDataToNOC(other, "P1"));
        BackEnd.waitForIds(2000, "5");
        DataObject stranger = BackEnd.data("P8", 6);
        stranger.setDataPriority(0);
        // P8 was never registered, so its frame gets a shutdown reply and is not published; after
        // the pause the ids seen are still just 5.
        assertEquals("true", BackEnd.first(api.transferDataToNOC(stranger, "P8")).getAttribute("shutdown"));
        Thread.sleep(300);
        assertEquals("5", BackEnd.ids());
    }
}
