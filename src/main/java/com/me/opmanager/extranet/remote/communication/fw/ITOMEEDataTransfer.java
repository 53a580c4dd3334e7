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

        if (session == null)
        {
            OpManagerLogger.DISTERR.log("No session for region " + regionID + "; data of type " + notificationType + " not sent", 1);
            return false;
        }

        dataObject.setNotificationType(notificationType);
        dataObject.setRegionID(regionID);
        return session.addData(dataObject);
    }
}
