/*
 * One registered probe's outbound queue, kept on disk in sessionbuffer/<regionID> under the
 * working directory. Each add is written to its own file at once. getStoredData returns the oldest
 * file without removing it; the file stays until the buffer's deleteFirst runs. addData wakes any
 * thread blocked in waitForData, which waits up to ten seconds while no file is pending.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.buffer.BatchBuffer;

import java.io.File;
import java.util.Vector;

/**
 * A registered probe's outbound queue: one frame a file, kept until the probe deletes it.
 */
public class SPPNOCSession
{
    private static final long WAIT_MS = 10000L;

    private final BatchBuffer buffer;
    private final Object signal = new Object();
    private long lastUpdateTime;
    private long lastDMSUpdateTime;

    public SPPNOCSession(String regionID)
    {
        // With a batch size of 1, each add reaches the size limit and is flushed at once, so no
        // frame waits in memory. Two sessions made for the same region share this folder.
        buffer = new BatchBuffer(FileHandler.getFilePath("sessionbuffer" + File.separator + regionID), 1, "DataID.dmp");
    }

    public boolean addData(DataObject dataObject)
    {
        // The add and the wake-up run under the same lock as the pending-file check in
        // waitForData, so a frame added between that check and the wait cannot be missed.
        synchronized (signal)
        {
            boolean added = buffer.add(dataObject);
            signal.notifyAll();
            return added;
        }
    }

    /**
     * The oldest frame not yet deleted, or null.
     */
    public DataObject getStoredData()
    {
        Vector batch = buffer.getNextBatch();
        // Batches hold one frame each, so element 0 is the whole file.
        return (batch == null || batch.isEmpty()) ? null : (DataObject)batch.get(0);
    }

    public void waitForData()
    {
        synchronized (signal)
        {
            // The count is checked once, not in a loop. The wait can end on a notify, a timeout or
            // a spurious wake-up, so callers must check getStoredData again afterwards.
            if (buffer.getPendingFilesCount() == 0)
            {
                try
                {
                    signal.wait(WAIT_MS);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public BatchBuffer getBuffer()
    {
        return buffer;
    }

    public void setLastUpdateTime(long time, boolean fromDMS)
    {
        if (fromDMS)
        {
            lastDMSUpdateTime = time;
        }
        else
        {
            lastUpdateTime = time;
        }
    }
}
