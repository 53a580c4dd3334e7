// Stand-in for the host's user management data at start-up: a frame naming the region and what
// it holds.
package com.adventnet.me.itom.framework.usermgmnt;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;

import java.util.Properties;

public class DownloadUserMgmntDOAtStartup
{
    public static DataObject getDataForProbe(String regionID)
    {
        Properties data = new Properties();
        data.setProperty("regionID", regionID);
        data.setProperty("data", "UserDODownload");
        return DataObjectUtil.getDataObject(data, false);
    }
}
