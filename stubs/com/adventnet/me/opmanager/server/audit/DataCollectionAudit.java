// Stand-in for the host server's data collection audit: counts frames per region and type.
package com.adventnet.me.opmanager.server.audit;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.Hashtable;

public class DataCollectionAudit
{
    private static final DataCollectionAudit INSTANCE = new DataCollectionAudit();

    private final Hashtable counts = new Hashtable();

    public static DataCollectionAudit getInstance()
    {
        return INSTANCE;
    }

    public synchronized void increamentModuleDataCount(String regionID, String type)
    {
        String key = regionID + "/" + type;
        Integer count = (Integer)counts.get(key);
        counts.put(key, Integer.valueOf((count == null) ? 1 : count.intValue() + 1));
        OpManagerLogger.DISTOUT.log("Data count " + key + " = " + counts.get(key), 4);
    }
}
