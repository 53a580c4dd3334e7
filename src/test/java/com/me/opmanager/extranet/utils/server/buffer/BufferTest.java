/*
 * Tests the two disk buffers. Buffer splits added objects into files of a fixed size and returns
 * them in order, even after close and a new instance on the same folder. BatchBuffer hands out
 * whole files as batches and keeps the head batch until deleteFirst. It stores its read-file count
 * in a named file, so the count carries over restarts.
 */
package com.me.opmanager.extranet.utils.server.buffer;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BufferTest
{
    /**
     * Empties the named folder under buffertest so each test starts with no files, and returns the
     * folder's absolute path.
     */
    private static String folder(String name)
    {
        File folder = new File("buffertest/" + name);
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
        {
            files[i].delete();
        }
        return folder.getAbsolutePath();
    }

    @Test
    void normalBufferKeepsItsOrderAcrossCloseAndANewInstance()
    {
        String folder = folder("normal");
        Buffer buffer = Buffer.createBuffer(folder, 3, 0);
        for (int i = 1; i <= 7; i++)
        {
            buffer.add("o" + i);
        }
        // Seven objects at three per file leave 2 full files pending.
        assertEquals(2, buffer.getPendingFilesCount());
        assertEquals("o1", buffer.get());
        buffer.close();

        // o1 was taken before close, so the new instance resumes at o2 and returns everything up
        // to o7, the one outside a full file.
        Buffer again = Buffer.createBuffer(folder, 3, 0);
        for (int i = 2; i <= 7; i++)
        {
            assertEquals("o" + i, again.get());
        }
        assertNull(again.get());
        assertTrue(again.isEmpty());
    }

    @Test
    void batchBufferReadsWholeBatchesAndKeepsCountingAcrossRestarts()
    {
        String folder = folder("batch");
        BatchBuffer buffer = new BatchBuffer(folder, 2, "counts.dmp");
        buffer.add("a");
        buffer.add("b");
        buffer.add("c");
        // With 3 objects and 2 per file, transferData returns 2.
        assertEquals(2, buffer.transferData());
        assertEquals(Arrays.asList("a", "b"), buffer.getNextBatch());
        // Without deleteFirst, getNextBatch returns the same head batch again.
        assertEquals(Arrays.asList("a", "b"), buffer.getNextBatch());
        buffer.deleteFirst();
        assertEquals(1, buffer.readFileCount());
        assertEquals(Arrays.asList("c"), buffer.getNextBatch());
        buffer.deleteFirst();
        assertNull(buffer.getNextBatch());

        BatchBuffer again = new BatchBuffer(folder, 2, "counts.dmp");
        again.add("d");
        assertEquals(1, again.transferData());
        // The new instance starts from the count kept in counts.dmp, which is 2 after the two
        // deleteFirst calls.
        assertEquals(2, again.readFileCount());
        assertEquals(Arrays.asList("d"), again.getNextBatch());
    }
}
