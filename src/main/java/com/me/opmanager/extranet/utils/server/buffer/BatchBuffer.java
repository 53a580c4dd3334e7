package com.me.opmanager.extranet.utils.server.buffer;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.Vector;

/**
 * A buffer read a whole file (batch) at a time. Its write count is kept in countsFile, so file
 * numbers keep rising across restarts.
 */
public class BatchBuffer extends Buffer
{
    private final String countsFile;

    public BatchBuffer(String folder, int size, String countsFile)
    {
        super(folder, size);
        this.countsFile = folder + File.separator + countsFile;

        if (new FileHandler(this.countsFile).exists())
        {
            try (DataInputStream in = new DataInputStream(new FileHandler(this.countsFile).getInputStream()))
            {
                writeCount = in.readInt();
            }
            catch (Exception e)
            {
                OpManagerLogger.DISTERR.fail("Unable to read buffer counts " + this.countsFile, e);
            }
        }

        resetFileCounts();
    }

    public int getType()
    {
        return 1;
    }

    /**
     * Writes the partly filled batch and returns the count of files pending.
     */
    public synchronized int transferData()
    {
        flush();
        return getPendingFilesCount();
    }

    /**
     * The oldest batch, left in place until deleteFirst; null when no file is pending.
     */
    public synchronized Vector getNextBatch()
    {
        return (readCount < writeCount) ? read(readCount) : null;
    }

    public synchronized void deleteFirst()
    {
        if (readCount < writeCount)
        {
            removeFirstFile();
        }
    }

    public synchronized int readFileCount()
    {
        return readCount;
    }

    protected void saveCounts()
    {
        try (DataOutputStream out = new DataOutputStream(new FileHandler(countsFile).getOutputStream()))
        {
            out.writeInt(writeCount);
        }
        catch (Exception e)
        {
            OpManagerLogger.DISTERR.fail("Unable to save buffer counts " + countsFile, e);
        }
    }
}
