// Stand-in for the host's alarm profiles: a frame naming the region and what it holds.
package com.manageengine.opmanager.fault.alarmprofile;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;

import java.util.Properties;

public class AlarmProfileAPIHandler
{
    private static final AlarmProfileAPIHandler INSTANCE = new AlarmProfileAPIHandler();

    public static AlarmProfileAPIHandler getInstance()
    {
        return INSTANCE;
    }

    public DataObject getGroupProfileAssociationsForProbe(String regionID)
    {
        Properties data = new Properties();
        data.setProperty("regionID", regionID);
        data.setProperty("data", "GroupProfileAssociationsSync");
        return DataObjectUtil.getDataObject(data, false);
    }
}
