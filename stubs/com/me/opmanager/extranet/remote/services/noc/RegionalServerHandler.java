// Stand-in for the host server's table of probes, kept in memory.
package com.me.opmanager.extranet.remote.services.noc;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.Hashtable;
import java.util.Properties;

public class RegionalServerHandler
{
    private static final RegionalServerHandler INSTANCE = new RegionalServerHandler();

    private final Hashtable servers = new Hashtable();

    public static RegionalServerHandler getInstance()
    {
        return INSTANCE;
    }

    public void addRegionalServer(String regionID, Properties info)
    {
        servers.put(regionID, info);
        OpManagerLogger.DISTOUT.log("Regional server recorded: " + regionID + " " + info, 1);
    }

    /**
     * Empty when the region is unknown.
     */
    public Properties getRegionalServerInfo(String regionID)
    {
        Properties info = (Properties)servers.get(regionID);
        return (info == null) ? new Properties() : info;
    }

    public int getRegionalServerCount()
    {
        return servers.size();
    }
}
