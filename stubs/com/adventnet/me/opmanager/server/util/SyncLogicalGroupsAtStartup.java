// Stand-in for the host's logical groups sync: a frame naming the region and what it holds.
package com.adventnet.me.opmanager.server.util;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;

import java.util.Properties;

public class SyncLogicalGroupsAtStartup
{
    public static DataObject getDataForProbe(String regionID)
    {
        Properties data = new Properties();
        data.setProperty("regionID", regionID);
        data.setProperty("data", "LogicalGroupsSync");
        return DataObjectUtil.getDataObject(data, false);
    }
}
