/*
 * Sends MSP notifications of types 23 to 26 straight to the back end and checks three things: none
 * gets a reply, the log records the right details, and none is left in the buffer.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MspRelayTest
{
    /**
     * Puts one property in a DataObject of the given notification type, passes it to the back end
     * for region P1 and returns the back end's reply.
     */
    private static DataObject msp(int type, String key, String value) throws Exception
    {
        Properties props = new Properties();
        props.setProperty(key, value);
        DataObject dataObject = DataObjectUtil.getDataObject(props, true);
        dataObject.setNotificationType(type);
        return SPPRegionalCommBE.getInstance().transferDataToNOC(dataObject, "P1");
    }

    @Test
    void relayMspRequestsAndDetails() throws Exception
    {
        BackEnd.start();

        assertNull(msp(23, "any", "1"));
        assertNull(msp(24, "regReqID", "r1"));
        // A type 24 frame without regReqID must not log a response line; the check for "regReqID
        // null" below proves that.
        assertNull(msp(24, "other", "r2"));
        assertNull(msp(25, "device", "d1"));
        assertNull(msp(26, "probe", "p1"));
        String log = BackEnd.out.toString();
        assertTrue(log.contains("MSP response recorded for regReqID r1"));
        assertFalse(log.contains("regReqID null"));
        assertTrue(log.contains("MSP device details updated: {device=d1}"));
        assertTrue(log.contains("MSP probe details updated: {probe=p1}"));
        assertTrue(SPPRegionalCommBE.getCommBEInstance().isBufferEmpty());
    }
}
