/*
 * Test fixture that runs the back end in process. start clears the data folders and, the first
 * time only, copies System.out into out and registers a module that records every frame it
 * receives. frame, data and register build the XML frames the tests send. ids, waitUntil and
 * waitForIds poll what the module received until an expected state is reached or time runs out.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataListener;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ListenerRegistration;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the back end as the host does, with one module that records the frames it gets.
 */
class BackEnd
{
    /**
     * Filled on the handler's worker thread, so a synchronized Vector is used.
     */
    static final Vector<DataObject> received = new Vector<DataObject>();
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Static, so it carries over between tests in the same JVM.
     */
    private static boolean listening = false;

    static abstract class Until
    {
        abstract boolean met() throws Exception;
    }

    /**
     * Starts a back end from empty data folders, after shutting down one that an earlier test
     * left; the module is registered once.
     */
    static SPPRegionalCommAPI start()
    {
        if (listening)
        {
            // The earlier back end is shut down before its folders are deleted. Buffers flushed by
            // the shutdown are then removed too, not left behind for the next test.
            SPPRegionalCommBE.getCommBEInstance().shutDown();
        }

        // Relative paths, resolved against the working directory as FileHandler.getFilePath does.
        for (String folder : new String[] {"buffer", "pendingbuffer", "sessionbuffer", "communication"})
        {
            delete(new File(folder));
        }

        received.clear();

        // On later starts the method returns here, so the module is not registered twice and
        // System.out is not wrapped twice.
        if (listening)
        {
            return SPPRegionalCommBE.getInstance();
        }

        listening = true;
        final PrintStream console = System.out;
        // Every byte goes to both the capture and the real console. Autoflush pushes each println
        // through at once.
        System.setOut(new PrintStream(new OutputStream()
        {
            public void write(int b)
            {
                out.write(b);
                console.write(b);
            }
        }, true));
        // The listener list is static and kept across handler restarts, so this one registration
        // serves every later back end.
        ListenerRegistration.addListener(new DataListener()
        {
            public void processData(DataObject dataObject, String regionID)
            {
                received.add(dataObject);
            }
        });
        return SPPRegionalCommBE.getInstance();
    }

    /**
     * Writes the object serialized to path, making its folder.
     */
    static void write(String path, Object object) throws Exception
    {
        new File(path).getAbsoluteFile().getParentFile().mkdirs();
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path));
        out.writeObject(object);
        out.close();
    }

    static void delete(File file)
    {
        // listFiles returns null for a file or a missing path. Children are deleted first because
        // File.delete fails on a non-empty directory.
        File[] children = file.listFiles();

        for (int i = 0; children != null && i < children.length; i++)
        {
            delete(children[i]);
        }

        file.delete();
    }

    /**
     * A frame holding <Root>xml</Root>.
     */
    static DataObject frame(String xml, String region, int priority, int type) throws Exception
    {
        // For example, <Data id='42'/> becomes <Root><Data id='42'/></Root>, and the whole Root is
        // stored as the frame's XML text.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader("<Root>" + xml + "</Root>"))).getDocumentElement();
        DataObject dataObject = DataObjectUtil.getDataObject(root);
        dataObject.setRegionID(region);
        dataObject.setDataPriority(priority);
        dataObject.setNotificationType(type);
        return dataObject;
    }

    static DataObject data(String region, long fileID) throws Exception
    {
        // Data frames use priority 1 and notification type 7. The file ID is also set on the frame
        // itself, which ids() reports.
        DataObject dataObject = frame("<Data id='" + fileID + "'/>", region, 1, 7);
        dataObject.setFileID(fileID);
        return dataObject;
    }

    static DataObject register(String region) throws Exception
    {
        // A cold-start registration (warmStart false), sent with priority 0 and type 0.
        return SPPRegionalCommBE.getInstance().transferDataToNOC(frame("<Element warmStart='false' regionID='" + region + "'/>", region, 0, 0), region);
    }

    static Element first(DataObject reply)
    {
        // The reply's document element is Root, so this is the first element inside it, such as
        // Element.
        return XmlParseUtil.getFirstChild(reply.getElementData());
    }

    /**
     * The ids of the frames received, in order.
     */
    static String ids()
    {
        StringBuilder sb = new StringBuilder();

        // Copies the list first because the worker may add frames during the loop.
        for (DataObject dataObject : received.toArray(new DataObject[0]))
        {
            // For example, frames with IDs 42 and 43 give "42 43".
            sb.append(dataObject.getFileID()).append(' ');
        }

        return sb.toString().trim();
    }

    static void waitUntil(long ms, Until until) throws Exception
    {
        long end = System.currentTimeMillis() + ms;

        while (!until.met())
        {
            if (System.currentTimeMillis() > end)
            {
                // fail throws, which ends the polling loop.
                fail("Not met within " + ms + " ms; received " + ids());
            }

            Thread.sleep(50);
        }
    }

    static void waitForIds(long ms, final String ids) throws Exception
    {
        waitUntil(ms, new Until()
        {
            boolean met()
            {
                // Exact equality, so an extra or missing frame also counts as not met.
                return ids().equals(ids);
            }
        });
    }
}
