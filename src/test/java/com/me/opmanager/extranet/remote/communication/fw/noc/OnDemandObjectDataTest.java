/*
 * Checks that plain object data is published to the listeners, while notification type 585 calls
 * are answered at once with a status map. A call carrying data gets status success, with its data
 * echoed back as the result. A call with empty properties gets status failure and the thrown
 * exception. Neither call is published.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;

import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OnDemandObjectDataTest
{
    @Test
    void answerOnDemandObjectData() throws Exception
    {
        SPPRegionalCommAPI api = BackEnd.start();

        DataObject published = DataObjectUtil.getDataObject((Object)"status report");
        published.setRegionID("P1");
        published.setFileID(3);
        assertNull(api.transferDataToNOC(published, "P1"));
        BackEnd.waitForIds(2000, "3");

        DataObject call = DataObjectUtil.getDataObject((Object)"call");
        call.setNotificationType(585);
        // The reply's object data is the status map, not the object that was sent.
        Map success = (Map)api.transferDataToNOC(call, "P1").getObjectData();
        assertEquals("success", success.get("status"));
        assertEquals("call", success.get("result"));

        // a call without object data makes the host's handler throw
        DataObject empty = DataObjectUtil.getDataObject(new Properties(), true);
        empty.setNotificationType(585);
        Map failure = (Map)api.transferDataToNOC(empty, "P1").getObjectData();
        assertEquals("failure", failure.get("status"));
        assertTrue(failure.get("exception") instanceof Exception);
        // Only file 3 reached the listeners; the two 585 calls were answered but never delivered.
        assertEquals("3", BackEnd.ids());
    }
}
