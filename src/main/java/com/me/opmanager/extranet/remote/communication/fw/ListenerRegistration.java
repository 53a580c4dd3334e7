package com.me.opmanager.extranet.remote.communication.fw;

import com.me.opmanager.extranet.utils.server.buffer.Buffer;

import java.util.Vector;

/**
 * The module listeners that inbound frames are handed to, and the buffer of frames kept while the
 * DB was down.
 */
public class ListenerRegistration
{
    public static Buffer pendingDataBuffer;

    protected static final Vector listeners = new Vector();

    public static void addListener(DataListener listener)
    {
        listeners.add(listener);
    }
}
