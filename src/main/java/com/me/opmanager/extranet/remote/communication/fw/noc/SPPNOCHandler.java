/*
 * Holds the single inbound dispatcher and the sessions of registered probes. publish queues each
 * frame on one daemon worker thread, which hands it to every registered listener through
 * dispatchInbound; frames are dispatched one at a time, in the order they were published.
 * bufferSize counts frames that have been queued but are not yet finished. processRegionIdRequest
 * creates a region's session, and getSession finds it. Replies are property sets written as XML
 * frames by reply. shutDown drains the worker, closes the buffers, and clears the singleton, so
 * the next getInstance starts from scratch.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataListener;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ListenerRegistration;
import com.me.opmanager.extranet.remote.services.noc.RegionalServerHandler;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Hands inbound frames to the registered modules on one worker thread, and keeps the sessions of
 * the registered probes.
 */
public class SPPNOCHandler extends ListenerRegistration
{
    public static volatile boolean halt_data_processing = false;

    /**
     * DB_DOWN is kept apart from FAILED so that publish can keep the frame for later instead of
     * treating it as a module failure.
     */
    public enum DispatchResult { SUCCESS, FAILED, DB_DOWN }

    /**
     * Read and written only under the class lock, in getInstance and shutDown.
     */
    private static SPPNOCHandler instance;

    /**
     * Maps regionID to SPPNOCSession. The check-then-put in processRegionIdRequest runs under this
     * map's lock, so a region gets one session however many times it registers.
     */
    private final Hashtable sessions = new Hashtable();
    private final Hashtable probeDetails = new Hashtable();
    // frames published and not yet done with by the worker
    private int bufferSize = 0;
    /**
     * A single thread means listeners never see two frames at once. As a daemon thread, it does
     * not keep the JVM alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory()
    {
        public Thread newThread(Runnable r)
        {
            Thread t = new Thread(r, "SPPNOCHandler-Worker");
            t.setDaemon(true);
            return t;
        }
    });

    public static synchronized SPPNOCHandler getInstance()
    {
        if (instance == null)
        {
            instance = new SPPNOCHandler();
        }

        return instance;
    }

    /**
     * Hands the frame to every module. FAILED when there is no module or a module throws.
     */
    public DispatchResult dispatchInbound(DataObject dataObject, String regionID)
    {
        // The database check comes before any listener is called, so a DB_DOWN frame has reached
        // no module.
        if (!NmsUtil.isDBConnectionAlive)
        {
            return DispatchResult.DB_DOWN;
        }

        // A snapshot of the listeners, so a listener added while this frame is being dispatched is
        // not called for it.
        Object[] modules = listeners.toArray();

        if (modules.length == 0)
        {
            OpManagerLogger.DISTERR.log("No module registered for data from region " + regionID, 1);
            return DispatchResult.FAILED;
        }

        DispatchResult result = DispatchResult.SUCCESS;

        // Every module is called even after one throws. For example, with three modules where the
        // second throws, the first and third still get the frame and the result is FAILED.
        for (int i = 0; i < modules.length; i++)
        {
            try
            {
                ((DataListener)modules[i]).processData(dataObject, regionID);
            }
            catch (Exception e)
            {
                OpManagerLogger.DISTERR.fail("Module failed on data from region " + regionID, e);
                result = DispatchResult.FAILED;
            }
        }

        return result;
    }

    public void publish(DataObject dataObject)
    {
        publish(dataObject, dataObject.getRegionID());
    }

    /**
     * Queues the frame for the worker. A frame that meets a down DB is kept in pendingDataBuffer
     * when enableDataLossPrevention is true.
     */
    public void publish(final DataObject dataObject, final String regionID)
    {
        // The count goes up before the task is queued, so getBufferSize includes the frame from
        // the moment it is published. The finally block below brings it back down even if dispatch
        // throws.
        count(1);
        worker.execute(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Only DB_DOWN frames are kept. FAILED frames were already logged in
                    // dispatchInbound and are not retried.
                    if (dispatchInbound(dataObject, regionID) == DispatchResult.DB_DOWN)
                    {
                        // The property is read for each frame, so changing it takes effect on the
                        // next frame. When it is true, pendingDataBuffer must already be set.
                        if ("true".equalsIgnoreCase(System.getProperty("enableDataLossPrevention")))
                        {
                            pendingDataBuffer.add(dataObject);
                        }
                        else
                        {
                            OpManagerLogger.DISTERR.log("DB down: dropped data of type " + dataObject.getNotificationType() + " from region " + regionID, 1);
                        }
                    }
                }
                finally
                {
                    count(-1);
                }
            }
        });
    }

    public synchronized int getBufferSize()
    {
        return bufferSize;
    }

    public synchronized void setBufferSize(int size)
    {
        bufferSize = size;
    }

    // never below 0, since setBufferSize(0) may come while frames are in the worker
    private synchronized void count(int delta)
    {
        // For example, with three frames in flight, setBufferSize(0) followed by two finished
        // frames would give -2; the clamp keeps it at 0.
        bufferSize = Math.max(0, bufferSize + delta);
    }

    /**
     * Registers the probe named by the element's regionID, cold or warm start alike.
     */
    public DataObject processRegionIdRequest(Element elem)
    {
        // DOM getAttribute returns an empty string, not null, when the attribute is absent.
        String regionID = elem.getAttribute("regionID");
        Properties info = new Properties();
        NamedNodeMap attributes = elem.getAttributes();

        // Every attribute of the request, including regionID and warmStart, is passed to the
        // regional server handler as a property.
        for (int i = 0; i < attributes.getLength(); i++)
        {
            Node attribute = attributes.item(i);
            info.setProperty(attribute.getNodeName(), attribute.getNodeValue());
        }

        RegionalServerHandler.getInstance().addRegionalServer(regionID, info);

        synchronized (sessions)
        {
            // An existing session is kept on a warm or cold start alike, so frames already queued
            // for the region stay queued.
            if (sessions.get(regionID) == null)
            {
                sessions.put(regionID, new SPPNOCSession(regionID));
            }
        }

        OpManagerLogger.DISTOUT.log("Probe " + regionID + " registered, warmStart=" + elem.getAttribute("warmStart"), 1);
        Properties reply = new Properties();
        reply.setProperty("regionID", regionID);
        // The reply is <Root><Element regionID="..."/></Root>, carried as XML text.
        DataObject dataObject = reply(reply);
        dataObject.setRegionID(regionID);
        return dataObject;
    }

    public DataObject processPatchVersionRequest(Element elem)
    {
        Properties reply = new Properties();
        // An empty value is sent when the system property is unset.
        reply.setProperty("sp_name_version", System.getProperty("sp_name_version", ""));
        return reply(reply);
    }

    public void setProbeDetails(String regionID, HashMap details)
    {
        // A later call for the same region replaces the earlier details.
        probeDetails.put(regionID, details);
    }

    public SPPNOCSession getSession(String regionID)
    {
        // Hashtable rejects null keys, so a null region is answered with null here instead of an
        // exception.
        return (regionID == null) ? null : (SPPNOCSession)sessions.get(regionID);
    }

    /**
     * Tells the probe to shut down and register again.
     */
    public DataObject sendShutdownResponse()
    {
        Properties reply = new Properties();
        reply.setProperty("shutdown", "true");
        // Gives <Root><Element shutdown="true"/></Root>, the reply the test reads through the
        // shutdown attribute.
        return reply(reply);
    }

    /**
     * Lets the worker finish what it holds, then closes the buffers. The next getInstance makes a
     * new handler.
     */
    public void shutDown()
    {
        // No new frames are accepted from here on, but those already queued still run.
        worker.shutdown();

        try
        {
            // Waits up to 60 seconds, then goes on to close the buffers whether or not the queue
            // has drained.
            worker.awaitTermination(60, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag and still goes on to close the buffers.
            Thread.currentThread().interrupt();
        }

        // Closing a buffer flushes the objects it holds in memory to a file, so they survive the
        // restart.
        for (Enumeration e = sessions.elements(); e.hasMoreElements();)
        {
            ((SPPNOCSession)e.nextElement()).getBuffer().close();
        }

        if (pendingDataBuffer != null)
        {
            pendingDataBuffer.close();
        }

        synchronized (SPPNOCHandler.class)
        {
            // Clears the singleton only if it is still this handler, so shutting down an older
            // handler does not drop a newer one.
            if (instance == this)
            {
                instance = null;
            }
        }
    }

    private DataObject reply(Properties props)
    {
        // For example, {shutdown=true} becomes an Element with that attribute, wrapped in Root and
        // written as a dataType 1 frame. The receiver finds Element with
        // XmlParseUtil.getFirstChild.
        return DataObjectUtil.getDataObject(XmlParseUtil.createDocElement(XmlParseUtil.createNodeFromProperties(props, "Element")));
    }
}
