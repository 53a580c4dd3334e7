/*
 * Checks how the handler size and dispatch concurrency are derived from two system properties when
 * the back end restarts with eight regions registered.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RulesTest
{
    /**
     * Shuts the back end down, sets both properties and builds a new one. It then reads the
     * private handler_size by reflection and returns it with dispatchConcurrency as
     * "size/concurrency".
     */
    private static String restart(String bufferSize, String concurrency) throws Exception
    {
        SPPRegionalCommBE.getCommBEInstance().shutDown();
        System.setProperty("ee_datatransfer_buffer_size", bufferSize);
        System.setProperty("ee_inbound_dispatch_concurrency", concurrency);
        SPPRegionalCommBE backEnd = SPPRegionalCommBE.getCommBEInstance();
        Field handlerSize = SPPRegionalCommBE.class.getDeclaredField("handler_size");
        handlerSize.setAccessible(true);
        return handlerSize.get(backEnd) + "/" + backEnd.dispatchConcurrency;
    }

    @Test
    void handlerSizeAndDispatchPermitsFollowTheProbeCount() throws Exception
    {
        BackEnd.start();
        for (int i = 1; i <= 8; i++)
        {
            BackEnd.register("P" + i);
        }

        // A size of 6 is kept, while 9, 4 and x fall back to 5. A concurrency of 3 is kept, while
        // blank, 0 and x give 8, matching the eight registered regions.
        assertEquals("6/8", restart("6", ""));
        assertEquals("5/3", restart("9", "3"));
        assertEquals("5/8", restart("4", "0"));
        assertEquals("5/8", restart("x", "x"));
    }
}
