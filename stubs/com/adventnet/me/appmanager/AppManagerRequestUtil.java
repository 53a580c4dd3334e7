// Stand-in for the plug-in's request utilities: the probe key from a system property.
package com.adventnet.me.appmanager;

public class AppManagerRequestUtil
{
    public static String getAPMProbeKey()
    {
        return System.getProperty("apm.probeKey");
    }
}
