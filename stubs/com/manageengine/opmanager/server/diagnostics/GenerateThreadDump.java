// Stand-in for the host server's diagnostics: logs dumps of all threads.
package com.manageengine.opmanager.server.diagnostics;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.Iterator;
import java.util.Map;

public class GenerateThreadDump
{
    private static final GenerateThreadDump INSTANCE = new GenerateThreadDump();

    public static GenerateThreadDump getInstance()
    {
        return INSTANCE;
    }

    /**
     * count dumps, interval seconds apart.
     */
    public void generate(int count, int interval)
    {
        for (int i = 0; i < count; i++)
        {
            StringBuilder sb = new StringBuilder("Thread dump " + (i + 1) + "/" + count + "\n");

            for (Iterator it = Thread.getAllStackTraces().entrySet().iterator(); it.hasNext();)
            {
                Map.Entry entry = (Map.Entry)it.next();
                sb.append(((Thread)entry.getKey()).getName()).append("\n");
                StackTraceElement[] stack = (StackTraceElement[])entry.getValue();

                for (int j = 0; j < stack.length; j++)
                {
                    sb.append("\tat ").append(stack[j]).append("\n");
                }
            }

            OpManagerLogger.DISTERR.log(sb.toString(), 1);

            try
            {
                Thread.sleep(interval * 1000L);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }
}
