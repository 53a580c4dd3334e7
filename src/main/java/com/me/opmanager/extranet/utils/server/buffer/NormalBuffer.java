package com.me.opmanager.extranet.utils.server.buffer;

/**
 * A buffer that counts its files afresh from the folder at every start.
 */
public class NormalBuffer extends Buffer
{
    public NormalBuffer(String folder, int size)
    {
        super(folder, size);
        resetFileCounts();
    }

    public int getType()
    {
        return 0;
    }
}
