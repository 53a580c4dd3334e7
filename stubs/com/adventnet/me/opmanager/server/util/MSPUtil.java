// Stand-in for the host server's MSP details: records the device and probe details it gets.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.Hashtable;
import java.util.Properties;

public class MSPUtil
{
    private static final MSPUtil INSTANCE = new MSPUtil();

    private final Hashtable details = new Hashtable();

    public static MSPUtil getInstance()
    {
        return INSTANCE;
    }

    public void updateDeviceDetails(Properties props)
    {
        details.put("device", props);
        OpManagerLogger.DISTOUT.log("MSP device details updated: " + props, 1);
    }

    public void updateProbeDetails(Properties props)
    {
        details.put("probe", props);
        OpManagerLogger.DISTOUT.log("MSP probe details updated: " + props, 1);
    }
}
