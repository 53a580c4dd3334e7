/*
 * A disk-backed FIFO of serializable objects. add collects objects in memory, and when size of
 * them are held, flush writes them as the next file, BUF<writeCount>.dmp. get takes the oldest
 * object from the oldest file, writing the remaining objects back to that same file, and falls
 * back to memory once no file is pending. resetFileCounts rebuilds the read and write counts from
 * the files in the folder, and saveCounts is a hook run after each count change. Every public
 * method synchronizes on the buffer.
 */
package com.me.opmanager.extranet.utils.server.buffer;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

/**
 * A FIFO of serializable objects kept in its folder as files BUF<n>.dmp, each a Vector of up to
 * size objects. Files run from readCount to writeCount - 1; objects not yet making up a full file
 * are held in memory until close.
 */
public abstract class Buffer
{
    protected final String folder;
    protected final int size;
    protected int readCount = 0;
    protected int writeCount = 0;
    /**
     * Holds fewer than size objects between calls. These are written only by a flush, triggered by
     * reaching size or by close.
     */
    protected Vector memory = new Vector();

    protected Buffer(String folder, int size)
    {
        this.folder = folder;
        this.size = size;
    }

    /**
     * Type 1 gives a BatchBuffer, any other type a NormalBuffer.
     */
    public static Buffer createBuffer(String folder, int size, int type)
    {
        if (type == 1)
        {
            // The file name passed here matches the counts file SPPNOCSession uses.
            return new BatchBuffer(folder, size, "DataID.dmp");
        }

        return new NormalBuffer(folder, size);
    }

    public abstract int getType();

    public synchronized boolean add(Serializable object)
    {
        memory.add(object);

        // For example, with size 3, the third add reaches 3 and flushes. If that write fails, only
        // the third object is removed and false is returned; the first two stay in memory.
        if (memory.size() >= size && !flush())
        {
            memory.remove(memory.size() - 1);
            return false;
        }

        return true;
    }

    /**
     * The oldest object, taken from the oldest file, else from memory; null when empty.
     */
    public synchronized Object get()
    {
        while (readCount < writeCount)
        {
            Vector objects = read(readCount);
            // A file holding an empty Vector gives null here, so it is deleted and the loop moves
            // on to the next file.
            Object first = objects.isEmpty() ? null : objects.remove(0);

            if (objects.isEmpty())
            {
                removeFirstFile();
            }
            else
            {
                // The rest is written back under the same number, so readCount advances only once
                // a file is empty.
                write(readCount, objects);
            }

            if (first != null)
            {
                return first;
            }
        }

        // Memory holds the newest objects, so it is read only after every file. This keeps FIFO
        // order.
        return memory.isEmpty() ? null : memory.remove(0);
    }

    public synchronized boolean isEmpty()
    {
        return readCount >= writeCount && memory.isEmpty();
    }

    public synchronized int getPendingFilesCount()
    {
        // Objects held in memory are not counted.
        return writeCount - readCount;
    }

    public synchronized void close()
    {
        // Close only flushes, so the buffer can still be used afterwards.
        flush();
    }

    /**
     * Counts again from the BUF files present in the folder.
     */
    public synchronized void resetFileCounts()
    {
        int first = -1;
        int last = -1;
        String[] names = new FileHandler(folder).list();

        for (int i = 0; names != null && i < names.length; i++)
        {
            // Only BUF<digits>.dmp names count, so counts files such as DataID.dmp are ignored.
            if (names[i].matches("BUF\\d+\\.dmp"))
            {
                // For example, BUF12.dmp has length 9, so substring(3, 5) gives 12.
                int n = Integer.parseInt(names[i].substring(3, names[i].length() - 4));
                first = (first < 0 || n < first) ? n : first;
                last = Math.max(last, n);
            }
        }

        if (last >= 0)
        {
            // For example, with BUF4.dmp and BUF5.dmp present, readCount becomes 4 and writeCount
            // becomes 6.
            readCount = first;
            writeCount = last + 1;
        }
        else
        {
            // With no files, writeCount is kept (BatchBuffer loads it from its counts file), so
            // numbering keeps rising. A NormalBuffer starts at 0 and 0.
            readCount = writeCount;
        }

        saveCounts();
    }

    protected void saveCounts()
    {
    }

    /**
     * Writes the objects held in memory as the next file.
     */
    protected boolean flush()
    {
        // Empty memory counts as success and writes no file.
        if (memory.isEmpty())
        {
            return true;
        }

        // On failure, writeCount and memory are left unchanged, so the next flush tries the same
        // file number again.
        if (!write(writeCount, memory))
        {
            return false;
        }

        writeCount++;
        memory = new Vector();
        saveCounts();
        return true;
    }

    protected void removeFirstFile()
    {
        // The delete result is ignored, and readCount advances either way.
        new FileHandler(path(readCount)).delete();
        readCount++;
        saveCounts();
    }

    protected String path(int n)
    {
        return folder + File.separator + "BUF" + n + ".dmp";
    }

    protected Vector read(int n)
    {
        try (ObjectInputStream in = new ObjectInputStream(new FileHandler(path(n)).getInputStream()))
        {
            return (Vector)in.readObject();
        }
        catch (Exception e)
        {
            // A read failure is unchecked and propagates out of get or getNextBatch.
            throw new IllegalStateException("Unable to read buffer file " + path(n), e);
        }
    }

    private boolean write(int n, Vector objects)
    {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileHandler(path(n)).getOutputStream()))
        {
            out.writeObject(objects);
            return true;
        }
        catch (Exception e)
        {
            OpManagerLogger.DISTERR.fail("Unable to write buffer file " + path(n), e);
            return false;
        }
    }
}
