// Stand-in for the plug-in's installation details, read from system properties; not installed
// when apm.installed is unset.
package com.adventnet.me.appmanager;

import com.adventnet.me.appmanager.install.APMPluginConstants;

public class CommonUtil
{
    public static int actual_plugin_build_no = Integer.getInteger("apm.build", 0).intValue();

    public static boolean isAppManagerInstalled()
    {
        return Boolean.getBoolean("apm.installed");
    }

    public static APMPluginConstants.EDITIONS getAPMPluginEdition()
    {
        return APMPluginConstants.EDITIONS.valueOf(System.getProperty("apm.edition", "PROFESSIONAL"));
    }

    public static int getAPMSSLPort()
    {
        return Integer.getInteger("apm.sslPort", 0).intValue();
    }
}
