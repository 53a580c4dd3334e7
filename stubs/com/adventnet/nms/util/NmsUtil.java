// Stand-in for the host server's utilities: the DB connection state and the message texts.
package com.adventnet.nms.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class NmsUtil
{
    public static volatile boolean isDBConnectionAlive = true;

    public static String GetString(String key)
    {
        try
        {
            return ResourceBundle.getBundle("messages").getString(key);
        }
        catch (MissingResourceException e)
        {
            return key;
        }
    }
}
