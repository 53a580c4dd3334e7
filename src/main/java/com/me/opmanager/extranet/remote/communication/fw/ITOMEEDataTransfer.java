package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCSession;

/**
 * Hands data for a probe to the probe's session, where its next poll picks it up.
 */
public class ITOMEEDataTransfer
{
    private static final ITOMEEDataTransfer INSTANCE = new ITOMEEDataTransfer();

    public static ITOMEEDataTransfer getInstance()
    {
        return INSTANCE;
    }

    public boolean sendData(String regionID, DataObject dataObject, int notificationType)
    {
        SPPNOCSession session = SPPNOCHandler.getInstance().getSession(regionID);
        dataObject.setNotificationType(notificationType);
        dataObject.setRegionID(regionID);

        if (session == null)
        {
            // kept in the region's session folder on disk, which its next session hands out
            OpManagerLogger.DISTOUT.log("No session for region " + regionID + "; data of type " + notificationType + " kept for its next session", 1);
            return new SPPNOCSession(regionID).addData(dataObject);
        }

        return session.addData(dataObject);
    }
}
