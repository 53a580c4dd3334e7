// Stand-in for the host server's MSP request relay: records responses; it has no request pending.
package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MSPRequestDispatcher
{
    private static final MSPRequestDispatcher INSTANCE = new MSPRequestDispatcher();

    private final HashMap responses = new HashMap();

    public static MSPRequestDispatcher getInstance()
    {
        return INSTANCE;
    }

    public synchronized void addResponseMap(Properties userProps, byte[] response)
    {
        String regReqID = userProps.getProperty("regReqID");
        responses.put(regReqID, (response == null) ? new byte[0] : response);
        OpManagerLogger.DISTOUT.log("MSP response recorded for regReqID " + regReqID, 1);
    }

    public Map getRequestDetails(String regionID)
    {
        return null;
    }
}
