// Stand-in for the plug-in's constants: its editions.
package com.adventnet.me.appmanager.install;

public class APMPluginConstants
{
    public enum EDITIONS { PROFESSIONAL, ENTERPRISE }
}
