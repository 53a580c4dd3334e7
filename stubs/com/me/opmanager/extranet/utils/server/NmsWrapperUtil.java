// Stand-in for the host server's wrapper utilities. The stand-in host is always started and its
// files are local.
package com.me.opmanager.extranet.utils.server;

public class NmsWrapperUtil
{
    private static volatile boolean centralRepairMode = Boolean.getBoolean("centralRepairMode");

    public static boolean isCentralRepairMode()
    {
        return centralRepairMode;
    }

    public static void setCentralRepairMode(boolean mode)
    {
        centralRepairMode = mode;
    }

    public static void waitTillWebNMSModulesAreStarted()
    {
    }

    public static String smbFileFormat(String path)
    {
        return path;
    }
}
