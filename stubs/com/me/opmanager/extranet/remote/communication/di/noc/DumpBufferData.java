// Stand-in for the host's central repair pass over the dumped buffers: nothing to repair here, so
// it logs the pass and hands back to the back end.
package com.me.opmanager.extranet.remote.communication.di.noc;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPRegionalCommBE;

public class DumpBufferData
{
    private volatile boolean shutDown = false;

    public void callMain(String[] args)
    {
        OpManagerLogger.DISTOUT.log("Central repair: no dumped buffer data to repair", 1);

        if (!shutDown)
        {
            SPPRegionalCommBE.getCommBEInstance().setRetryDumpFinished();
        }
    }

    public void shutDown()
    {
        shutDown = true;
    }
}
