// Stand-in for the host server's logger: prints to stdout / stderr with the stream's name.
package com.adventnet.me.opmanager.utils;

public class OpManagerLogger
{
    public static final OpManagerLogger DISTERR = new OpManagerLogger("DISTERR", true);
    public static final OpManagerLogger DISTOUT = new OpManagerLogger("DISTOUT", false);

    private final String name;
    private final boolean toErr;

    private OpManagerLogger(String name, boolean toErr)
    {
        this.name = name;
        this.toErr = toErr;
    }

    public void log(String message, int level)
    {
        (toErr ? System.err : System.out).println("[" + name + "][" + level + "] " + message);
    }

    public void fail(String message, Throwable t)
    {
        log(message, 1);

        if (t != null)
        {
            t.printStackTrace(toErr ? System.err : System.out);
        }
    }

    public static void printLog(int level, String message)
    {
        DISTOUT.log(message, level);
    }
}
