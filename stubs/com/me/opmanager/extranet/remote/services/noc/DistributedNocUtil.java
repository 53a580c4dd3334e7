// Stand-in for the host server's push to its web clients: prints the message.
package com.me.opmanager.extranet.remote.services.noc;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

public class DistributedNocUtil
{
    private static final DistributedNocUtil INSTANCE = new DistributedNocUtil();

    public static DistributedNocUtil getInstance()
    {
        return INSTANCE;
    }

    public void sendErrMsgtoClient(String message)
    {
        OpManagerLogger.DISTOUT.log("Message to web clients: " + message, 1);
    }
}
