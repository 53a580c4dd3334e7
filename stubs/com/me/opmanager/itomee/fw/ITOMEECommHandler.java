// Stand-in for the host's handler of on-demand calls from probes: the data it gets is its result.
package com.me.opmanager.itomee.fw;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.Map;

public class ITOMEECommHandler
{
    private static final ITOMEECommHandler INSTANCE = new ITOMEECommHandler();

    public static ITOMEECommHandler getInstance()
    {
        return INSTANCE;
    }

    public Object processDataFromSlave(Object data) throws Exception
    {
        if (data == null)
        {
            throw new IllegalArgumentException("No data from probe");
        }

        OpManagerLogger.DISTOUT.log("On-demand data from probe: " + data, 1);
        return data;
    }

    public Map getSuccessMap(Map response, Object result)
    {
        response.put("status", "success");
        response.put("result", result);
        return response;
    }

    public Map getFailureMap(Map response, Exception exception, Object result)
    {
        response.put("status", "failure");
        response.put("result", result);
        response.put("exception", exception);
        return response;
    }
}
