// Stand-in for the host's start-up download: a frame naming the region and what it holds.
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;

import java.util.Properties;

public class StartUpDownloadHandler
{
    private static final StartUpDownloadHandler INSTANCE = new StartUpDownloadHandler();

    public static StartUpDownloadHandler getInstance()
    {
        return INSTANCE;
    }

    public DataObject constructDO(String regionID)
    {
        Properties data = new Properties();
        data.setProperty("regionID", regionID);
        data.setProperty("data", "startupDownload");
        return DataObjectUtil.getDataObject(data, false);
    }
}
