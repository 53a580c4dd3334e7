// Stand-in for the host's licence counts: there is no licence data, so it always refuses.
package com.me.opmanager.extranet.remote.communication.di.noc;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;

public class NocLicenseListener
{
    private static final NocLicenseListener INSTANCE = new NocLicenseListener();

    public static NocLicenseListener getInstance()
    {
        return INSTANCE;
    }

    public DataObject getCompleteLicenseCountDetails(DataObject request)
    {
        OpManagerLogger.DISTERR.log("No licence data: licence counts refused for probe " + request.getRegionID(), 1);
        return null;
    }
}
