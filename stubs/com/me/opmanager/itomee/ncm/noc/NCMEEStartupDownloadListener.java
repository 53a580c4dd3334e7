// Stand-in for the host's configuration-management start-up data: a frame naming the region and
// what it holds.
package com.me.opmanager.itomee.ncm.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;

import java.util.Properties;

public class NCMEEStartupDownloadListener
{
    public static DataObject getDataForProbe(String regionID)
    {
        Properties data = new Properties();
        data.setProperty("regionID", regionID);
        data.setProperty("data", "NCMStartUpDownload");
        return DataObjectUtil.getDataObject(data, false);
    }
}
