// Stand-in for the host's licence queries: there is no licence data, so it always refuses.
package com.me.opmanager.extranet.utils.common;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;

public class LicenseQueryUtil
{
    private static final LicenseQueryUtil INSTANCE = new LicenseQueryUtil();

    public static LicenseQueryUtil getInstance()
    {
        return INSTANCE;
    }

    public void checkAndUpdateLicenseToProbe(String regionID)
    {
        OpManagerLogger.DISTERR.log("No licence data: nothing updated for probe " + regionID, 1);
    }

    public DataObject getLicenseDOForProbe(String regionID, String fileName)
    {
        OpManagerLogger.DISTERR.log("No licence data: " + fileName + " refused for probe " + regionID, 1);
        return null;
    }
}
