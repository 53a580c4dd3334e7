/*
 * Accepts data frames from remote probes, answers priority-0 requests inline and queues the rest
 * on disk for SPPNOCHandler to publish. By default a self-rescheduling scheduleData pass drains
 * the pending buffer and then the shared buffer. When ee.inbound.perProbeQueue is true, frames go
 * to per-probe BatchBuffers instead; once the shared buffers are empty, startupRecovery starts one
 * InboundReader per probe, all sharing the dispatchPermits semaphore. A separate scheduleID loop
 * acknowledges the newest file ID per region; shutDown saves those IDs to DataID.dmp and the
 * constructor reloads them. In per-probe mode EEInboundWatchdog raises and clears SelfMonitoring
 * events about the readers.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.me.appmanager.AppManagerRequestUtil;
import com.adventnet.me.appmanager.CommonUtil;
import com.adventnet.me.appmanager.install.APMPluginConstants;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.itom.framework.usermgmnt.DownloadUserMgmntDOAtStartup;
import com.adventnet.me.opmanager.server.api.MSPRequestDispatcher;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.util.MSPUtil;
import com.adventnet.me.opmanager.server.util.SyncLogicalGroupsAtStartup;
import com.adventnet.me.opmanager.server.util.UserScopeSyncUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.util.NmsUtil;
import com.manageengine.opmanager.fault.alarmprofile.AlarmProfileAPIHandler;
import com.manageengine.opmanager.server.diagnostics.GenerateThreadDump;
import com.me.opmanager.extranet.remote.communication.di.noc.DumpBufferData;
import com.me.opmanager.extranet.remote.communication.di.noc.NocLicenseListener;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.ListenerRegistration;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.remote.services.noc.RegionalServerHandler;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.extranet.utils.server.buffer.BatchBuffer;
import com.me.opmanager.extranet.utils.server.buffer.Buffer;
import com.me.opmanager.extranet.utils.server.buffer.NormalBuffer;
import com.me.opmanager.itomee.fw.ITOMEECommHandler;
import com.me.opmanager.itomee.ncm.noc.NCMEEStartupDownloadListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Singleton reached through getInstance. The private constructor loads the saved IDs, creates the
 * buffers and starts the background threads. shutDown sets handle back to null, so a later
 * getInstance call builds a fresh instance with new buffers and new threads.
 */
public class SPPRegionalCommBE implements SPPRegionalCommAPI
{
    /**
     * The single instance. It stays null when the constructor throws RemoteException, and shutDown
     * resets it to null.
     */
    private static SPPRegionalCommAPI handle;
    /**
     * Shared buffer under the "buffer" folder. In default mode transferDataToNOC appends every
     * queued frame here and scheduleData drains it. In per-probe mode nothing new is added, so it
     * only holds data left from an earlier run, which must be drained before the cutover.
     */
    private Buffer buffer = null;

    // ---- per-probe queue routing (flag ee.inbound.perProbeQueue) --------------------------------------------------
    // When the ee.inbound.perProbeQueue system property is true, each probe
    // gets its own BatchBuffer + InboundReader instead of the single shared inbound buffer.
    private final boolean perProbeQueue = "true".equalsIgnoreCase(System.getProperty("ee.inbound.perProbeQueue"));
    /**
     * Per-probe queues keyed by regionID, or by STAGING_REGION for frames whose region cannot be
     * used as a directory name. Entries are added by getOrCreateProbeQueue and startupRecovery and
     * removed by removeProbeQueue. isBufferEmpty, getPendingFileCount, resetBuffer, shutDown and
     * the watchdog iterate over it from other threads, which is why it is a ConcurrentHashMap.
     */
    private final ConcurrentHashMap<String, ProbeInboundQueue> probeQueues =
        new ConcurrentHashMap<String, ProbeInboundQueue>();
    // sentinel regionID used when the regionID cannot be resolved; such frames go to a
    // dedicated staging queue that has no reader.
    private static final String STAGING_REGION = "__staging__";
    // Set true once the legacy buffers have been drained and the per-probe readers started.
    // Queues created before that are write-only.
    private volatile boolean perProbeReadersActive = false;
    // Set true by scheduleData() once every legacy source has been observed empty.
    private volatile boolean legacyDrainComplete = false;
    // -----------------------------------------------------------------
    
    private volatile boolean shutDownSignal = false;
    /**
     * True while a scheduleData pass is running. shutDown polls it once a second so that the ID
     * tables are saved and the shared buffer is closed only after the current pass has stopped
     * using them.
     */
    private volatile boolean processing = false;

    /**
     * Maps region ID to the last file ID received with priority 1. transferDataToNOC writes it and
     * processIDs reads it to send acknowledgements. storeDataID saves it and the constructor
     * reloads it.
     */
    private Hashtable hpDataID;
    /**
     * Holds the file ID per region that processIDs last acknowledged from hpDataID. An ack goes
     * out only when hpDataID holds a different value. It starts empty on every start, so each
     * loaded region is acknowledged once after a restart.
     */
    private Hashtable updatedHPDataID;
    /**
     * Maps region ID to the last file ID received with any priority other than 0 and 1, for
     * example 2.
     */
    private Hashtable lpDataID;
    /**
     * Holds the value per region that processIDs last acknowledged from lpDataID. It has the same
     * role as updatedHPDataID.
     */
    private Hashtable updatedLPDataID;

    /**
     * The repair-mode dump runner. It is set only by retryDumpBufferData, and shutDown stops it if
     * it exists.
     */
    private DumpBufferData dumpBufferData;
    /**
     * Set by loadFromFile when DataID.dmp cannot be read. isDataIDFileCorrupted reports it.
     */
    private boolean dataIDFileCorrupted = false;
    /**
     * Upper bound on handler.getBufferSize() while scheduleData and the pending drainer publish.
     * Publishing goes on while the size is less than or equal to this value.
     */
    private int handler_size;
    // ---- inbound dispatch concurrency gate -------------------------------
    // per-probe reader threads acquire one of these permits around dispatchInbound(),
    // bounding cross-probe parallelism. The count comes from resolveDispatchConcurrency():
    // the probe count by default, overridable via ee_inbound_dispatch_concurrency.
    final Semaphore dispatchPermits;
    // the resolved permit count, used by the watchdog as the configured baseline.
    int dispatchConcurrency;
    // -----------------------------------------------------------------

    // ---- EE inbound pipeline watchdog ----
    // Runs only in per-probe queue mode; checks per-probe InboundReader state every 60s and
    // raises SelfMonitoring alarms.
    private EEInboundWatchdog watchdog;
    // Start time; the watchdog alarms if the per-probe cutover has not happened
    // within CUTOVER_STUCK_MS of it.
    final long commBEStartTime = System.currentTimeMillis();
    // -----------------------------------------------------------------

    private SPPRegionalCommBE() throws RemoteException
    {
        // The acknowledgement state lives in communication/DataID.dmp. storeDataID writes the same
        // path.
        String dataID = FileHandler.getFilePath("communication"+File.separator+"DataID.dmp");
        FileHandler fileHandler = new FileHandler(dataID);
        
        if(fileHandler.exists())
        {
            // The vector holds the high-priority table first and the low-priority table second, as
            // storeDataID writes them. The first remove(0) takes the high-priority table, and the
            // next remove(0) takes the low-priority table that has moved to index 0.
            Vector v = loadFromFile(new FileHandler(dataID));
            // a corrupted state file yields no data; start with empty tables then
            hpDataID = (v != null) ? (Hashtable)v.remove(0) : new Hashtable();
            lpDataID = (v != null) ? (Hashtable)v.remove(0) : new Hashtable();
        }
        else
        {
            hpDataID = new Hashtable();
            lpDataID = new Hashtable();
        }
        
        updatedHPDataID = new Hashtable();
        updatedLPDataID = new Hashtable();
        
        // Per-probe queues are subdirectories of this same "buffer" folder, named after the region
        // ID. That is why startupRecovery and scanOrphanQueues skip the "quarantine" and staging
        // entries when they list it.
        buffer = Buffer.createBuffer(FileHandler.getFilePath("buffer"), 5, 0);

        // Creates the static pending buffer of ListenerRegistration under the "pendingbuffer"
        // folder, once for each new instance.
        ListenerRegistration.pendingDataBuffer = Buffer.createBuffer(FileHandler.getFilePath("pendingbuffer"), 1, 0);
        
        OpManagerLogger.DISTERR.log ("Status of enableDataLossPrevention Property :: " + System.getProperty("enableDataLossPrevention"), 1);

        // per-probe queue mode requires enableDataLossPrevention; enable it automatically
        // and log that the configuration was inconsistent.
        if (perProbeQueue && !"true".equalsIgnoreCase(System.getProperty("enableDataLossPrevention")))
        {
            // The flag is forced on before scheduleData or any reader runs, so every later read in
            // this process sees true.
            System.setProperty("enableDataLossPrevention", "true");
            OpManagerLogger.DISTERR.log("ee.inbound.perProbeQueue=true but enableDataLossPrevention was not true; auto-enabling it for consistency", 1);
        }

        // Computed before any thread starts, because scheduleData and the pending drainer read
        // handler_size in their loop conditions.
        handler_size = getHandlerBufferSize();

        // The permit count is fixed here for the life of the instance. Probes added later do not
        // change it, and the watchdog uses the stored value as its baseline.
        int permits = resolveDispatchConcurrency();
        // Store resolved count so watchdog can compare available vs configured permits.
        this.dispatchConcurrency = permits;
        dispatchPermits = new Semaphore(permits);
        OpManagerLogger.DISTERR.log("EE inbound dispatch concurrency permits = "
            + permits + " (default = probe count; override via ee_inbound_dispatch_concurrency)", 1);

        // Picks one of three start modes. Per-probe mode drains the shared buffers and starts the
        // watchdog. Central repair mode runs DumpBufferData on its own thread, and scheduleData
        // starts only when setRetryDumpFinished is called. The default mode starts the
        // scheduleData chain at once.
        if (perProbeQueue)
        {
            // drain the legacy buffer first; scheduleData() cuts over to the per-probe
            // readers once every legacy source is empty.
            OpManagerLogger.DISTERR.log("EE inbound per-probe queue mode ENABLED (ee.inbound.perProbeQueue=true); "
                + "draining legacy buffer before per-probe cutover", 1);
            // Starts draining the old buffers. The watchdog is created only in this branch, so it
            // stays null in the other modes and shutDown checks for null.
            scheduleDataUpdate();
            watchdog = new EEInboundWatchdog(this);
            watchdog.start();
        }
        else if (NmsWrapperUtil.isCentralRepairMode())
        {
            retryDumpBufferData();
        }
        else
        {
            scheduleDataUpdate();
        }

        // The acknowledgement loop runs in every mode, including repair mode.
        scheduleIDUpdate();
    }
    
    /**
     * Runs DumpBufferData.callMain(null) on a new thread so the constructor returns at once. The
     * field is set on that thread, where shutDown can find it.
     */
    private void retryDumpBufferData()
    {
        new Thread(new Runnable(){
            public void run()
            {
                dumpBufferData = new DumpBufferData();
                dumpBufferData.callMain(null);
            }
        }).start();
    }
    
    /**
     * Casts the shared singleton to this class. It returns null when construction failed, because
     * getInstance then returns a null handle.
     */
    public static SPPRegionalCommBE getCommBEInstance()
    {
        return (SPPRegionalCommBE)SPPRegionalCommBE.getInstance();
    }
    
    /**
     * Called when the repair-mode dump has finished. It leaves repair mode and runs the first
     * scheduleData pass on the caller's thread; that pass then schedules each later pass on a new
     * thread.
     */
    public void setRetryDumpFinished()
    {
        OpManagerLogger.DISTOUT.log("Dump Buffer Data finished : ", 2);
        NmsWrapperUtil.setCentralRepairMode(false);
        scheduleData();
    }
    
    /**
     * Starts one scheduleData pass on a new thread. Each pass calls this again at its end, so
     * draining is a chain of short-lived threads, one after another, rather than one long-running
     * thread.
     */
    private void scheduleDataUpdate()
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                scheduleData();
            }
        }).start();
    }
    
    /**
     * Runs scheduleID on one thread, which loops until shutdown.
     */
    private void scheduleIDUpdate()
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                scheduleID();
            }
        }).start();
    }
    
    /**
     * Lazy creation under the class lock, so two callers cannot build two instances. If the
     * constructor throws RemoteException, the error is logged, null is returned, and the next call
     * tries again.
     */
    public static synchronized SPPRegionalCommAPI getInstance()
    {
        if(SPPRegionalCommBE.handle == null)
        {
            try
            {
                SPPRegionalCommBE.handle = new SPPRegionalCommBE();
            }
            catch (RemoteException ex)
            {
                OpManagerLogger.DISTERR.fail("Exception occurred : ", ex);
            }
        }
        
        return SPPRegionalCommBE.handle;
    }
    
    /**
     * One drain pass, followed by the cutover check and the scheduling of the next pass. The pass
     * does one of three things. If the DB is down, it sets the halt flag and sleeps 5 s. If the DB
     * is up but the halt flag is set, it waits for the handler buffer to empty. Otherwise it
     * publishes from the pending buffer, or from the shared buffer when the pending buffer is
     * empty. Any exception is logged, and the next pass is still scheduled.
     */
    private void scheduleData()
    {
        if (shutDownSignal)
        {
            return;
        }
        
        int pendingProcessed = 0;
        int legacyProcessed = 0;
        
        try
        {
            SPPNOCHandler handler = SPPNOCHandler.getInstance();
            processing = true;
            // Blocks until the server modules have started, so nothing is published to modules
            // that are not ready.
            NmsWrapperUtil.waitTillWebNMSModulesAreStarted();
            
            if (!NmsUtil.isDBConnectionAlive)
            {
                OpManagerLogger.DISTERR.fail("DB Connection is not alive so halt data processing is set as true during data read process", null);
                OpManagerLogger.DISTOUT.log("scheduleData: DB not alive, enabling halt_data_processing", 1);
                // halt_data_processing is a static flag that the readers and the watchdog share. A
                // later pass clears it once the DB is up and the handler buffer is empty.
                SPPNOCHandler.halt_data_processing = true;
                Thread.sleep(5000);
            }
            else if (SPPNOCHandler.halt_data_processing)
            {
                if (handler.getBufferSize() == 0)
                {
                    OpManagerLogger.DISTOUT.log("scheduleData: clearing halt_data_processing as handler buffer is empty", 1);
                    SPPNOCHandler.halt_data_processing = false;
                }
                else
                {
                    OpManagerLogger.DISTERR.fail("DB Connection is alive but halt data processing is set as true, the buffer Size is :: "+ handler.getBufferSize() +" :: " +" so checking for 1 minute & resetting the count as 0", null);
                    OpManagerLogger.DISTOUT.log("scheduleData: halt_data_processing active, waiting for handler buffer drain", 1);
                    int count = 0;
                    
                    // Polls at most 20 times, 5 s apart, which is about 100 s. If the handler
                    // buffer empties sooner, nothing is reset. If all 20 polls pass, the size is
                    // forced to 0. In both cases the next pass sees a size of 0 and clears the
                    // halt flag.
                    while ((count < 20) && (handler.getBufferSize() != 0))
                    {
                        Thread.sleep(5000);
                        count++;
                    }
                    
                    if (count == 20)
                    {
                        OpManagerLogger.DISTERR.fail("Resetting the buffer size to start data processing", null);
                        OpManagerLogger.DISTOUT.log("scheduleData: handler buffer did not drain in time; resetting buffer size", 1);
                        handler.setBufferSize(0);
                    }
                }
            }
            else if (!SPPNOCHandler.halt_data_processing)
            {
                // The pending buffer takes precedence. The shared buffer is drained only on passes
                // that find the pending buffer empty.
                if (!(SPPNOCHandler.pendingDataBuffer.isEmpty()))
                {
                    // Stops when the pending buffer is empty, when the handler's buffer size goes
                    // above handler_size, or when the DB goes down. For example, with handler_size
                    // 5 it keeps publishing while the handler reports 5 or fewer.
                    while (!(SPPNOCHandler.pendingDataBuffer.isEmpty()) && (handler.getBufferSize() <= handler_size) && NmsUtil.isDBConnectionAlive)
                    {
                        DataObject dataObject = (DataObject) SPPNOCHandler.pendingDataBuffer.get();
                        String regionID = dataObject.getRegionID();
                        
                        try
                        {
                            handler.publish(dataObject, regionID);
                            pendingProcessed++;
                        }
                        catch (Exception e)
                        {
                            // A failed publish is only logged, and the loop goes on to the next
                            // object.
                            OpManagerLogger.DISTERR.fail("Error occurred when sending data to module :: ", e);
                        }
                        
                        // Break On Shutdown
                        if(shutDownSignal) {
                            break;
                        }
                    }
                    if (pendingProcessed > 0)
                    {
                        OpManagerLogger.DISTOUT.log("scheduleData: processed pendingDataBuffer entries count=" + pendingProcessed, 1);
                    }
                }
                else
                {
                    // Uses the same three stop conditions as the pending loop, applied to the
                    // shared buffer.
                    while (!buffer.isEmpty() && (handler.getBufferSize() <= handler_size) && NmsUtil.isDBConnectionAlive)
                    {
                        DataObject dataObject = (DataObject) buffer.get();
                        String regionID = dataObject.getRegionID();
                        
                        try
                        {
                            handler.publish(dataObject, regionID);
                            legacyProcessed++;
                        }
                        catch (Exception e)
                        {
                            OpManagerLogger.DISTERR.fail("Error occurred when sending data to module :: ", e);
                        }
                        
                        // Break On Shutdown
                        if(shutDownSignal) {
                            break;
                        }
                    }
                    if (legacyProcessed > 0)
                    {
                        OpManagerLogger.DISTOUT.log("scheduleData: processed legacy buffer entries count=" + legacyProcessed, 1);
                    }
                }
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.DISTERR.fail("Exception occurred : ", e);
        }
        
        // Cleared before the cutover check and the pause, so shutDown can go on while the next
        // pass is still being scheduled.
        processing = false;

        // Per-probe-queue cutover: once the legacy buffer, the pending buffer and the handler
        // buffer are all empty, start the per-probe readers and stop rescheduling this loop.
        if (perProbeQueue && !legacyDrainComplete && !shutDownSignal)
        {
            SPPNOCHandler handlerCheck = SPPNOCHandler.getInstance();
            // All three must be empty at the same moment. The handler buffer counts too, so frames
            // already handed to the handler are finished before the readers start.
            if(   buffer.isEmpty()
               && SPPNOCHandler.pendingDataBuffer.isEmpty()
               && handlerCheck.getBufferSize() == 0)
            {
                legacyDrainComplete = true;
                OpManagerLogger.DISTOUT.log("scheduleData: legacy buffer drained; initiating per-probe cutover", 1);
                OpManagerLogger.DISTERR.log("EE legacy buffer fully drained; cutting over to per-probe readers", 1);
                // Returning here skips the rescheduling below, so the scheduleData chain ends for
                // good. After the cutover the pending buffer is drained by schedulePendingDrainer.
                startupRecovery();
                return;
            }
        }
        
        if (!shutDownSignal)
        {
            try
            {
                // A 100 ms pause between passes keeps an idle chain from spinning. An interrupt
                // during the sleep is logged and ends the chain.
                Thread.sleep(100);
                scheduleDataUpdate();
            }
            catch(Exception e)
            {
                OpManagerLogger.DISTOUT.log("scheduleData: failed while scheduling next data-processing cycle",1);
            }
        }
    }
    
    /**
     * Every second, acknowledges the high-priority table and then the low-priority table, until
     * shutdown. An exception from the sleep is ignored and the loop goes on.
     */
    private void scheduleID()
    {
        while(!shutDownSignal)
        {
            processIDs(hpDataID,true);
            processIDs(lpDataID,false);
            
            try
            {
                Thread.sleep(1000);
            }
            catch(Exception e){}
        }
    }
    
    public boolean shutDownCalled()
    {
        return shutDownSignal;
    }
    
    /**
     * For each region, reads the current file ID and the last acknowledged ID, stores the current
     * one as acknowledged, and sends an ack when they differ. For example, hpDataID {R1=42} with
     * an empty acknowledged map gives "42".equals(null), which is false, so ACK_DATA_ID=42 goes to
     * R1. The next second both hold 42 and nothing is sent. The one Properties object is reused,
     * and its single key is overwritten for each region.
     */
    private void processIDs(Hashtable dataIDTable, boolean hpID)
    {
        Properties propIDs = new Properties();
        Enumeration ids = dataIDTable.keys();
       
        while (ids.hasMoreElements())
        {
            String dmsID = ids.nextElement().toString();
            String dataID = dataIDTable.get(dmsID).toString();
            String updatedDataID = null;
            
            if (hpID)
            {
                updatedDataID = (String)updatedHPDataID.get(dmsID);
                // The ID is stored as acknowledged before the ack is sent. If sending fails, the
                // same ID is not resent unless a newer one arrives.
                updatedHPDataID.put(dmsID,dataID);
            }
            else
            {
                updatedDataID = (String)updatedLPDataID.get(dmsID);
                updatedLPDataID.put(dmsID,dataID);
            }
            
            if (!dataID.equals(updatedDataID))
            {
                propIDs.setProperty("ACK_DATA_ID", dataID);
                
                Element elt = XmlParseUtil.createNodeFromProperties(propIDs, "AckData");
                Element element = XmlParseUtil.createDocElement(elt);
                DataObject dataObj = DataObjectUtil.getDataObject(element);
                // Sends the one-attribute AckData element to that region through the shared
                // data-transfer singleton.
                ITOMEEDataTransfer.getInstance().sendData(dmsID,dataObj,17);
            }
        }
    }

    // Registration-only mode: only a cold-start (warmStart=false) region ID request is served;
    // every other request is rejected.
    private DataObject processOnDemandRequest(DataObject dataObject, boolean registrationOnly)
    {
        // When registrationOnly is false, no branch can answer, so every request is rejected.
        // Data-type-0 frames and requests whose warmStart is missing or "true" are also rejected.
        String regionID = dataObject.getRegionID();

        if(registrationOnly && dataObject.getDataType() != 0) {
            Element root = dataObject.getElementData();
            if (root != null)
            {
                Element elem = XmlParseUtil.getFirstChild(root);
                String warmStart = elem.getAttribute("warmStart");
                // Only an exact "false" is accepted here, so a warm-start registration with "true"
                // is refused.
                if("false".equals(warmStart)) {
                    return SPPNOCHandler.getInstance().processRegionIdRequest(elem);
                }
            }
        }

        OpManagerLogger.DISTERR.fail("Rejected non-registration request from region :: " + regionID + " authenticated using installation/temporary auth key.", null);
        return null;
    }

    /**
     * The synchronous path for priority-0 frames. Data-type-0 frames either go to the module
     * dispatcher (notification type 585) or are published. For other frames, attributes of the
     * first child element are checked in a fixed order, and the first match produces the reply.
     * Frames that match nothing are published for a region with a live session, or answered with a
     * shutdown response when there is none. Branches that only publish or fail return null.
     */
    private DataObject processOnDemandRequest(DataObject dataObject) throws RemoteException
    {
        String regionID = dataObject.getRegionID();
        SPPNOCHandler handler = SPPNOCHandler.getInstance();
        
        if (dataObject.getDataType() == 0)
        {
            if(dataObject.getNotificationType() == 585) {
                DataObject dObj = null;
                Object tobeReturned = null;
                Map response = new HashMap();
                try {
                    // Any failure is turned into a failure map, so the probe still gets a reply
                    // that carries the error. If that map cannot be serialized, dObj stays null
                    // and null is returned.
                    tobeReturned = ITOMEECommHandler.getInstance().processDataFromSlave(dataObject.getObjectData());
                    response = ITOMEECommHandler.getInstance().getSuccessMap(response,tobeReturned);
                }
                catch (Exception ex) {
                    OpManagerLogger.DISTERR.fail("Exception while processing and sending OnDemand call :: ",ex);
                    response = ITOMEECommHandler.getInstance().getFailureMap(response,ex,tobeReturned);
                }
                try {
                    dObj = DataObjectUtil.getDataObject(response);
                } catch (NotSerializableException ex) {
                    OpManagerLogger.DISTERR.fail("Exception while processing and sending OnDemand call :: ",ex);
                }
                return dObj;
            }
            handler.publish(dataObject);
            return null;
        }
        
        Element root = dataObject.getElementData();
        
        if (root == null)
        {
            return null;
        }
        
        // Element.getAttribute returns an empty string for a missing attribute, so the equals
        // calls below never see null, and a missing attribute matches no branch.
        Element elem = XmlParseUtil.getFirstChild(root);
        String warmStart = elem.getAttribute("warmStart");
        String downloadRequest = elem.getAttribute("downloadRequest");
        String startupDownloadRequest = elem.getAttribute("startupDownloadRequest");
        String notificationType = elem.getAttribute("notificationType");
        String ncmDownloadRequest = elem.getAttribute("NCMStartUpDownloadRequest");
        
        String userDODownloadRequest = elem.getAttribute("UserDODownloadRequest");

        String logicalGroupsSyncReq = elem.getAttribute("LogicalGroupsSyncReq");
        String groupProfileAssociationsSyncReq = elem.getAttribute("GroupProfileAssociationsSyncReq");
        String userEntityGetRequest = elem.getAttribute("UserEntityGetRequest");
        String getAllLicenseData = elem.getAttribute("getAllLicenseData");
        
        // Patch version request: record the probe's SP/FP details and answer via
        // SPPNOCHandler.processPatchVersionRequest.
        if (notificationType.equals("14"))
        {
            DataCollectionAudit.getInstance().increamentModuleDataCount(regionID, notificationType);
            
            // Probe Patch version, Probe FP version details
            HashMap probeDetails = new HashMap();
            // Probe SP details
            NodeList spNodeList = elem.getElementsByTagName("SP");
            // Each SP element writes the same key, so only the last one is kept. With two SP
            // elements, the second sp_name_version wins. FP entries are keyed by name, so several
            // are kept, and the last one wins for a repeated name.
            int listLen = spNodeList.getLength();
            HashMap spDetails = new HashMap();
            
            for (int i = 0; i < listLen; i++)
            {
                Node node = spNodeList.item(i);
                
                if (node.getNodeType() == Node.ELEMENT_NODE)
                {
                    spDetails.put("sp_name_version", ((Element)node).getAttribute("sp_name_version"));
                }
            }
            
            NodeList fpNodeList = elem.getElementsByTagName("FP");
            listLen = fpNodeList.getLength();
            HashMap fpDetails = new HashMap();
            
            for (int i = 0; i < listLen; i++)
            {
                Node node = fpNodeList.item(i);

                if (node.getNodeType() == Node.ELEMENT_NODE)
                {
                    fpDetails.put(((Element)node).getAttribute("name"), ((Element)node).getAttribute("version"));
                }
            }
            
            probeDetails.put("SP", spDetails);
            probeDetails.put("FP", fpDetails);
            
            // The SP and FP details are stored before the patch-version request is handled, so the
            // handler can see them.
            SPPNOCHandler.getInstance().setProbeDetails(regionID, probeDetails);

            OpManagerLogger.DISTOUT.log("Patch Version request Element got from DMS (" + regionID + ") is  " + elem, 4);
            DataObject dataObj = handler.processPatchVersionRequest(elem);
            // The license push runs after the reply has been built, and before the reply is
            // returned to the probe.
            LicenseQueryUtil.getInstance().checkAndUpdateLicenseToProbe(regionID);
            OpManagerLogger.DISTOUT.log("Patch Version response Element to be sent to DMS (" + regionID + ") ", 4);
            return dataObj;
        }

        if(notificationType.equals("13"))
        {
        	 DataCollectionAudit.getInstance().increamentModuleDataCount(regionID, notificationType);

        	 // Replies with the license data object built from AdventNetLicense.xml for this
        	 // region.
        	 return LicenseQueryUtil.getInstance().getLicenseDOForProbe(regionID,"AdventNetLicense.xml");
        }

        if(notificationType.equals("357"))
        {
          DataCollectionAudit.getInstance().increamentModuleDataCount(regionID, notificationType);
          try
          {
            Document doc=XmlParseUtil.createNewDocument();
            Element head=doc.createElement("Root");
            doc.appendChild(head);
            Element child=doc.createElement("Element");
            child.setAttribute("isValidProbe","true");
            head.appendChild(child);
            // The reply is a Root element with one child whose isValidProbe attribute is "true".
            return DataObjectUtil.getDataObject(head);
          }
          catch(Exception e)
          {
            OpManagerLogger.DISTERR.fail("Exception occurred : ",e);
          }
        } 
        else
        {
            // The full license count details are checked only when the notification type is not
            // 357.
            if("true".equals(getAllLicenseData))
            {
                return NocLicenseListener.getInstance().getCompleteLicenseCountDetails(dataObject);
            }
    	}

        // warmStart, downloadRequest and startupDownloadRequest each match on "true" or "false".
        // The later attributes match only on "true". Because of this order, a request that sets
        // both warmStart and downloadRequest is treated as a region ID request.
        if (warmStart.equals("false") || warmStart.equals("true"))
        {
            return handler.processRegionIdRequest(elem);
        }
        else if (downloadRequest.equals("false") || downloadRequest.equals("true"))
        {
            return NocDownloadHandler.getInstance().processDownloadRequest(elem);
        }
        else if (startupDownloadRequest.equals("false") || startupDownloadRequest.equals("true"))
        {
            // The reply copies the request's notification type, region and priority, so the probe
            // can match it to the request. The NCM, user and entity branches below do the same.
            DataObject dataObj = StartUpDownloadHandler.getInstance().constructDO(dataObject.getRegionID());
            dataObj.setNotificationType(dataObject.getNotificationType());
            dataObj.setRegionID(dataObject.getRegionID());
            dataObj.setDataPriority(dataObject.getDataPriority());
            return dataObj;
        }
        else if ("true".equals(ncmDownloadRequest))
        {
            DataObject dataObj = NCMEEStartupDownloadListener.getDataForProbe(regionID);
            dataObj.setNotificationType(dataObject.getNotificationType());
            dataObj.setRegionID(dataObject.getRegionID());
            dataObj.setDataPriority(dataObject.getDataPriority());
            return dataObj;
        }
    	else if ("true".equals(userDODownloadRequest))
        {
            DataObject dataObj = DownloadUserMgmntDOAtStartup.getDataForProbe(regionID);
            dataObj.setNotificationType(dataObject.getNotificationType());
            dataObj.setRegionID(dataObject.getRegionID());
            dataObj.setDataPriority(dataObject.getDataPriority());
            return dataObj;
        }
        else if ("true".equals(userEntityGetRequest))
        {
            try
            {
                OpManagerLogger.DISTOUT.log("Get User Entities data request received in Central from Probe ::: " + regionID, 3);
                // A missing isNewProbe attribute is an empty string, which parseBoolean reads as
                // false.
                boolean isNewProbe = Boolean.parseBoolean(elem.getAttribute("isNewProbe"));
                HashMap<String, Object> bvData = UserScopeSyncUtil.getInstance().getBVDataForProbe(regionID, isNewProbe);
                DataObject dataObj = DataObjectUtil.getDataObject(bvData);
                dataObj.setNotificationType(dataObject.getNotificationType());
                dataObj.setRegionID(dataObject.getRegionID());
                dataObj.setDataPriority(dataObject.getDataPriority());
                OpManagerLogger.DISTOUT.log("User Entities data sent to Probe ::: " + regionID, 3);
                return dataObj;
            } catch (Exception ex)
            {
                // After an exception this branch falls through to the final return null, so the
                // probe gets no data.
                OpManagerLogger.DISTERR.fail("Exception occurred : ", ex);
            }
        }
        else if ("true".equals(logicalGroupsSyncReq))
        {
            OpManagerLogger.DISTOUT.log("Logical Groups sync data request received in Central from Probe ::: " + regionID, 3);
            // A null result is logged, and the method reaches the final return null.
            DataObject dataObj = SyncLogicalGroupsAtStartup.getDataForProbe(regionID);
            if(dataObj != null) {
                dataObj.setNotificationType(dataObject.getNotificationType());
                dataObj.setRegionID(dataObject.getRegionID());
                dataObj.setDataPriority(dataObject.getDataPriority());
                OpManagerLogger.DISTOUT.log("Logical Groups sent to Probe ::: " + regionID, 3);
                return dataObj;
            }
            OpManagerLogger.DISTOUT.log("Error while processing Logical Groups data to be sent to probe. Probe Name ::: " + regionID, 3);
        }
        else if("true".equals(groupProfileAssociationsSyncReq))
        {
            OpManagerLogger.DISTOUT.log("Group profile associations sync request received in Central from Probe ::: " + regionID, 3);
            DataObject dataObj = AlarmProfileAPIHandler.getInstance().getGroupProfileAssociationsForProbe(regionID);
            if(dataObj != null) {
                dataObj.setNotificationType(dataObject.getNotificationType());
                dataObj.setRegionID(dataObject.getRegionID());
                dataObj.setDataPriority(dataObject.getDataPriority());
                OpManagerLogger.DISTOUT.log("Group profile associations sent to Probe ::: " + regionID, 3);
                return dataObj;
            }
            OpManagerLogger.DISTOUT.log("No group profile associations to be sent to Probe ::: " + regionID, 3);
        }
        else
        {
            // no session for this region: answer with a shutdown response
            if (handler.getSession(regionID) == null)
            {
                return handler.sendShutdownResponse();
            }
            
            try
            {
                // Rethrowing here, instead of returning null, tells the remote caller that the
                // frame was not accepted.
                handler.publish(dataObject);
            }
            catch (Exception e)
            {
                // The probe sees the failure rather than a null reply.
                OpManagerLogger.DISTERR.fail("Error occurred when sending data to module :: ", e);
                throw new RemoteException("Failed to publish data", e);
            }

            return null;
        }

        return null;
    }
    
    /**
     * Ordinary entry point. Frames sent through it are never limited to registration.
     */
    public DataObject transferDataToNOC(DataObject dataObject, String regionID) throws RemoteException
    {
        return transferDataToNOC(dataObject, regionID, false);
    }
    
    /**
     * Main entry point for frames from a region. It throws once shutdown has begun, and sends
     * registration-only callers to the restricted handler. Notification types 19, 24, 23, 25, 26
     * and 5001 are handled inline; all except 19 only at priority 0. Any other priority-0 frame
     * gets a synchronous reply. Any other priority is queued, and its file ID is recorded for
     * acknowledgement. The return value is non-null only for replies built here.
     */
    public DataObject transferDataToNOC(DataObject dataObject, String regionID, boolean registrationOnly) throws RemoteException
    {
        if (shutDownSignal)
        {
            throw new RemoteException();
        }

        if(registrationOnly)
        {
            return processOnDemandRequest(dataObject, true);
        }
        
        DataObject dataObj = null;
        
        // Handled for every priority. The reply is the table definition named by the TableName
        // attribute, with the table name in its user properties.
        if(dataObject.getNotificationType() == 19)
        {
            DataCollectionAudit.getInstance().increamentModuleDataCount(regionID, ""+dataObject.getNotificationType());
            
            Element root = dataObject.getElementData();
            if (root == null)
            {
                return null;
            }
            
            Element elem = XmlParseUtil.getFirstChild(root);
            String tableName = elem.getAttribute("TableName");
            
            try {
                TableDefinition tabDef = MetaDataUtil.getTableDefinitionByName(tableName);
                dataObj = DataObjectUtil.getDataObject(tabDef);
                dataObj.setNotificationType(dataObject.getNotificationType());
                Properties p = new Properties();
                p.setProperty("tableName",tableName);
                dataObj.setUserProperties(p);
                return dataObj;
            } catch (Exception e) {
                // An unknown table or a conversion failure is logged, and the caller gets null.
                OpManagerLogger.DISTERR.fail("Exception occurred : ",e);
                return null;
            }
        }
        else if(dataObject.getNotificationType() == 24 && dataObject.getDataPriority() == 0)
        {
            DataCollectionAudit.getInstance().increamentModuleDataCount(regionID, ""+dataObject.getNotificationType());
            
            try
            {
                Properties userProps = dataObject.getUserProperties();
                if (userProps != null && userProps.getProperty("regReqID") != null)
                {
                    // The response is stored only when the user properties carry regReqID. The
                    // object data is expected to be a byte array.
                    MSPRequestDispatcher.getInstance().addResponseMap(userProps, (byte[])dataObject.getObjectData());
                }
            }
            catch(Exception e)
            {
                OpManagerLogger.DISTERR.fail("Exception occurred : ",e);
            }
            return null;
        }
        else if(dataObject.getNotificationType() == 23 && dataObject.getDataPriority() == 0)
        {
            DataCollectionAudit.getInstance().increamentModuleDataCount(regionID, ""+dataObject.getNotificationType());

            try
            {
                // A null map means there is no request waiting for this region, so nothing is
                // returned.
                Map reqObj = MSPRequestDispatcher.getInstance().getRequestDetails(regionID);
                if(reqObj == null)
                {
                    return null;
                }
                dataObj = DataObjectUtil.getDataObject(reqObj);
                dataObj.setNotificationType(dataObject.getNotificationType());

                return dataObj;
            }
            catch(Exception e)
            {
                OpManagerLogger.DISTERR.fail("Exception occurred : ",e);
            }
            return null;
        }
        else if(dataObject.getNotificationType() == 25 && dataObject.getDataPriority() == 0)
        {
            DataCollectionAudit.getInstance().increamentModuleDataCount(regionID, ""+dataObject.getNotificationType());

            try
            {
                Properties userProps = dataObject.getUserProperties();
                if (userProps != null)
                {
                    MSPUtil.getInstance().updateDeviceDetails(userProps);
                }
            }
            catch(Exception e)
            {
                OpManagerLogger.DISTERR.fail("Exception occurred : ",e);
            }
            return null;
        }
        else if(dataObject.getNotificationType() == 26 && dataObject.getDataPriority() == 0)
        {
            DataCollectionAudit.getInstance().increamentModuleDataCount(regionID, ""+dataObject.getNotificationType());

            try
            {
                Properties userProps = dataObject.getUserProperties();
                if (userProps != null)
                {
                    MSPUtil.getInstance().updateProbeDetails(userProps);
                }
            }
            catch(Exception e)
            {
                OpManagerLogger.DISTERR.fail("Exception occurred : ",e);
            }
            return null;
        }
        else if(dataObject.getNotificationType() == 5001 && dataObject.getDataPriority() == 0)
        {
            try
            {
                // The object data must be a Properties object whose "operation" value chooses the
                // reply. An unknown operation returns an empty Properties object, and a
                // non-Properties payload fails the cast, is logged and returns null.
                Properties request = (Properties)dataObject.getObjectData();
                Properties props = new Properties();
                
                OpManagerLogger.printLog(1, "SPPRegionalCommBE.transferDataToNOC() | Operation : " + request.getProperty("operation"));
            
                if ("getInstallationInfo".equals(request.getProperty("operation")))
                {
                    boolean isAPMPluginInstalled = CommonUtil.isAppManagerInstalled();
                    int version = CommonUtil.actual_plugin_build_no;
                    APMPluginConstants.EDITIONS edition = CommonUtil.getAPMPluginEdition();
                    
                    props.setProperty("isAPMInstalledInCentral", String.valueOf(isAPMPluginInstalled));
                
                    // Version and edition are added only when the plugin is installed, so callers
                    // must treat them as optional.
                    if (isAPMPluginInstalled)
                    {
                        props.setProperty("version", String.valueOf(version));
                        props.setProperty("edition", String.valueOf(edition));
                    }
                
                    OpManagerLogger.printLog(1, "SPPRegionalCommBE.transferDataToNOC() | Operation : getInstallationInfo | Properties : " + props.toString());
                }
                else if("getRegistrationProperties".equals(request.getProperty("operation")))
                {
                    props.setProperty("port", String.valueOf(CommonUtil.getAPMSSLPort()));
                    String probeKey = AppManagerRequestUtil.getAPMProbeKey();
                    props.setProperty("probeKey", probeKey);
                    
                    // Only whether the key is present is logged, not the key itself.
                    OpManagerLogger.printLog(1, "SPPRegionalCommBE.transferDataToNOC() | Operation : getInstallationInfo | Probe key non null : "+(probeKey != null));
                }
                
                return DataObjectUtil.getDataObject(props, true);
            }
            catch(Exception e)
            {
                OpManagerLogger.DISTERR.fail("Exception occurred : ",e);
                return null;
            }
        }
        
        int priority = dataObject.getDataPriority();
        SPPNOCHandler.getInstance();
        
        // Priority 0 is answered synchronously, and its data is never queued or acknowledged.
        if(priority == 0)
        {
            dataObj = processOnDemandRequest(dataObject);
        }
        else if(perProbeQueue)
        {
            // route to the owning probe's queue; unresolvable frames go to the staging queue.
            ProbeInboundQueue pq = getOrCreateProbeQueue(resolveRegion(regionID, dataObject));
            // resolveRegion and getOrCreateProbeQueue may both send the frame to the staging
            // queue. The file ID is recorded under the queue's region only after a successful add,
            // so a rejected frame is never acknowledged.
            if(pq.buffer.add(dataObject))
            {
                (priority == 1 ? hpDataID : lpDataID).put(pq.regionID, dataObject.getFileID());
                // wake the probe's InboundReader so it doesn't wait for its idle poll.
                synchronized(pq.signal)
                {
                    // Wakes the reader waiting in waitOnSignal right away, instead of after up to
                    // 3 s of idle wait.
                    pq.signal.notifyAll();
                }
            }
            else
            {
                throw new RemoteException("Failed to add data in per-probe Queue");
            }
        }
        else
        {
            // In default mode the shared buffer takes the frame. A failed add is reported to the
            // remote caller, and no file ID is recorded for it.
            if(!buffer.add(dataObject))
            {
                throw new RemoteException("Failed to add data in Queue");
            }
            (priority == 1 ? hpDataID : lpDataID).put(resolveRegion(regionID, dataObject), dataObject.getFileID());
        }
        
        // Null for every queued frame, and the synchronous reply for priority 0.
        return dataObj;
    }

    /**
     * Used by a probe to fetch data waiting for it. It updates the session's last update time,
     * returns the stored data if there is any, and otherwise calls waitForData once and returns
     * whatever is stored then, which may still be null. A region without a session gets the
     * shutdown response.
     */
    public DataObject transferDataToReg(String regionID)
    {
        SPPNOCHandler handler = SPPNOCHandler.getInstance();
        SPPNOCSession session = handler.getSession(regionID);
        
        // no session for this region: answer with a shutdown response
        if (session == null)
        {
            return handler.sendShutdownResponse();
        }
        
        session.setLastUpdateTime(System.currentTimeMillis(), false);
        
        DataObject dataObj =  session.getStoredData();
        
        if(dataObj == null)
        {
            session.waitForData();
            dataObj =  session.getStoredData();
        }
        
        return dataObj;
    }
    
    /**
     * Drops the first entry of the region's session buffer. It does nothing when the region has no
     * session.
     */
    public void deleteBuffer(String regionID)
    {
        SPPNOCHandler handler = SPPNOCHandler.getInstance();
        SPPNOCSession session = handler.getSession(regionID);
        
        if(session != null)
        {
            session.getBuffer().deleteFirst();
        }
    }
    
    /**
     * Empty only when the shared buffer and every per-probe queue, including the staging queue,
     * are empty.
     */
    public boolean isBufferEmpty()
    {
        if(buffer != null && !buffer.isEmpty())
        {
            return false;
        }
        // per-probe mode: empty only if every probe queue is empty too.
        for(ProbeInboundQueue pq : probeQueues.values())
        {
            if(!pq.buffer.isEmpty())
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * The order of the shutdown steps matters. The flag set first makes transferDataToNOC throw
     * and stops every loop. The watchdog stops next. The method then waits for the running
     * scheduleData pass, saves the IDs, and closes the shared buffer before joining each reader
     * and closing its queue. Only after that does it stop the handler and the repair dump and
     * clear the singleton.
     */
    public void shutDown()
    {
        shutDownSignal = true;
        
        // stop the watchdog first so it cannot raise alarms on a pipeline being torn down.
        if(watchdog != null)
        {
            watchdog.shutDown();
        }
        
        // Waits in 1 s steps until the running scheduleData pass ends. A pass can take up to about
        // 100 s while the halt wait is in progress.
        while(processing)
        {
            try
            {
                Thread.sleep(1000);
            }
            catch(Exception e){}
        }
        
        // transferDataToNOC already refuses new frames, so the ID tables no longer change while
        // they are saved.
        storeDataID();

        if(buffer != null)
        {
            buffer.close();
        }
        for(ProbeInboundQueue pq : probeQueues.values())
        {
            try
            {
                // A reader stops on the flag, but only after the wrapper it is dispatching.
                Thread reader = pq.readerThread;
                if(reader != null)
                {
                    // Joins without a timeout. A reader re-checks the shutdown flag before each
                    // wrapper and after each failed 3 s permit attempt, and it waits at most 5 s
                    // on its signal, so it ends after the wrapper it is dispatching.
                    reader.join();
                }
                pq.buffer.close();
            }
            catch(Exception e)
            {
                OpManagerLogger.DISTERR.fail("Error closing per-probe buffer "+pq.regionID, e);
            }
        }

        // The handler stops only after every reader has been joined, so no reader dispatches into
        // a stopped handler.
        SPPNOCHandler.getInstance().shutDown();

        if(dumpBufferData != null)
        {
            dumpBufferData.shutDown();
        }

        // A later getInstance call will build a new instance with new buffers and threads.
        SPPRegionalCommBE.handle = null;
    }
    
    /**
     * Adds the shared buffer's pending files to those of every per-probe queue, including the
     * staging queue.
     */
    public int getPendingFileCount()
    {
        int total = (buffer != null) ? buffer.getPendingFilesCount() : 0;
        for(ProbeInboundQueue pq : probeQueues.values())
        {
            total += pq.buffer.getPendingFilesCount();
        }
        return total;
    }
    
    /**
     * The shared buffer is cast to BatchBuffer when its type is 1, and to NormalBuffer otherwise,
     * to reach resetFileCounts. Errors are logged, and the method returns true even then.
     */
    public boolean resetBuffer()
    {
        try
        {
            if(buffer != null)
            {
                if(buffer.getType() == 1)
                {
                    ((BatchBuffer)buffer).resetFileCounts();
                }
                else
                {
                    ((NormalBuffer)buffer).resetFileCounts();
                }
            }
            // per-probe buffers track their own file counts; reset them too.
            for(ProbeInboundQueue pq : probeQueues.values())
            {
                pq.buffer.resetFileCounts();
            }
        }
        catch(Exception e)
        {
            OpManagerLogger.DISTERR.fail("Exception occurred : ",e);
        }
        return true;
    }
    
    /**
     * The write order, high priority then low priority, is the order the constructor reads back by
     * index.
     */
    public void storeDataID()
    {
        Vector v = new Vector();
        v.add(hpDataID);
        v.add(lpDataID);
        
        saveToFile(v,new FileHandler(FileHandler.getFilePath("communication"+File.separator+"DataID.dmp")));
    }
    
    /**
     * Serializes the vector through FileHandler. It returns false on failure, and close errors are
     * logged without changing the result.
     */
    private boolean saveToFile(Vector persistV, FileHandler file)
    {
        OutputStream fout = null;
        ObjectOutputStream out = null;
       
        try
        {
            fout = file.getOutputStream();
            out = new ObjectOutputStream(fout);
            out.writeObject(persistV);
            out.flush();
        }
        catch(Exception e)
        {
            OpManagerLogger.DISTERR.fail("Unable to save state "+file.getName(),e);
            return false;
        }
        finally
        {
            try
            {
                if(fout != null)
                {
                    fout.close();
                }
                
                if(out != null)
                {
                    out.close();
                }
            }
            catch(Exception ex)
            {
                OpManagerLogger.DISTERR.fail("Exception occurred : ",ex);
            }
        }
        
        return true;
    }
    
    /**
     * Reads the vector through ITOMObjectInputStream. On any failure it sets dataIDFileCorrupted,
     * logs, sends a message to the client and returns null, which makes the constructor start with
     * empty tables.
     */
    private Vector loadFromFile(FileHandler file)
    {
        InputStream fin = null;
        ITOMObjectInputStream oin = null;
        Vector persistV = null;
        
        try
        {
            fin = file.getInputStream();
            oin = new ITOMObjectInputStream(fin);
            oin.setClassName("java.util.Vector");
            persistV = (Vector)oin.readObject();
        }
        catch(Exception e)
        {
            dataIDFileCorrupted = true;
            
            OpManagerLogger.DISTERR.fail("State File corrupted "+file.getName(),e);
            DistributedNocUtil.getInstance().sendErrMsgtoClient(NmsUtil.GetString("webclient.enterprise.datafile.corrupted"));
        }
        finally
        {
            try
            {
                if(oin != null)
                {
                    oin.close();
                }
                
                if(fin != null)
                {
                    fin.close();
                }
            }
            catch(Exception ee)
            {
                OpManagerLogger.DISTERR.fail("Exception occurred : ",ee);
            }
        }
        
        return persistV;
    }
    
    public boolean isDataIDFileCorrupted()
    {
        return dataIDFileCorrupted;
    }

    /**
     * The default is 5. The property ee_datatransfer_buffer_size replaces it only if the value is
     * at least 5 and no more than the probe count. For example, with 20 probes a value of 12 gives
     * 12; with 3 probes a value of 10 gives 5; with fewer than 5 probes the result is always 5. A
     * value that is not a number is logged and leaves 5.
     */
    private int getHandlerBufferSize()
    {
        int bufferThreadCount = 5;
        String count = "";
        
        try
        {
            int probe_count = RegionalServerHandler.getInstance().getRegionalServerCount();
            count = System.getProperty("ee_datatransfer_buffer_size");
            
            if(count != null && !count.trim().equals(""))
            {
                bufferThreadCount = Integer.parseInt(count.trim());
            }
            
            if(bufferThreadCount < 5 || bufferThreadCount > probe_count)
            {
                bufferThreadCount = 5;
            }
        }
        catch (NumberFormatException ne)
        {
            OpManagerLogger.DISTERR.fail("Number misconfigured for ee_datatransfer_buffer_size in System Property :: "+count, null);
        }
        catch (Exception e)
        {
            OpManagerLogger.DISTERR.fail("Error while parsing the ",e);
        }
        
        OpManagerLogger.DISTOUT.log("Enterprise request handler size: "+bufferThreadCount,2);

        return bufferThreadCount;
    }

    /**
     * Number of inbound dispatch permits: the regional server (probe) count when it is at
     * least 1, otherwise 5. The system property ee_inbound_dispatch_concurrency overrides it;
     * invalid values or values below 1 are ignored.
     */
    private int resolveDispatchConcurrency()
    {
        // Worked cases: 8 probes and no property give 8 permits, and the property "3" gives 3. The
        // value "0" or "abc" is logged and leaves 8. With 0 probes, or when the count lookup
        // fails, the fallback is 5, which an explicit property can still replace.
        int permits = 5;
        try
        {
            int probe_count = RegionalServerHandler.getInstance().getRegionalServerCount();
            if (probe_count >= 1)
            {
                permits = probe_count;
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.DISTERR.fail("Error resolving probe count for dispatch concurrency; defaulting to " + permits, e);
        }

        String cfg = System.getProperty("ee_inbound_dispatch_concurrency");
        if (cfg != null && !cfg.trim().isEmpty())
        {
            try
            {
                int v = Integer.parseInt(cfg.trim());
                if (v >= 1)
                {
                    permits = v;
                }
                else
                {
                    OpManagerLogger.DISTERR.fail("ee_inbound_dispatch_concurrency must be >= 1; ignoring value "
                        + cfg + ", using " + permits, null);
                }
            }
            catch (NumberFormatException ne)
            {
                OpManagerLogger.DISTERR.fail("Invalid ee_inbound_dispatch_concurrency in System Property :: "
                    + cfg + ", using " + permits, null);
            }
        }
        return permits;
    }

    /**
     * Resolve the owning regionID for an inbound frame. Prefers the regionID
     * carried on the request; falls back to the regionID stamped on the DataObject,
     * and otherwise to the staging sentinel.
     */
    private String resolveRegion(String regionID, DataObject dataObject)
    {
        // A region ID that is blank after trimming, such as "  ", counts as missing. The embedded
        // ID is tried next, then the staging sentinel.
        if(regionID != null && regionID.trim().length() > 0)
        {
            return regionID;
        }
        String embedded = (dataObject != null) ? dataObject.getRegionID() : null;
        if(embedded != null && embedded.trim().length() > 0)
        {
            return embedded;
        }
        OpManagerLogger.DISTOUT.log( "resolveRegion: unable to resolve regionID, routing to staging queue", 1);
        return STAGING_REGION;
    }

    /**
     * Returns the per-probe queue, creating it if absent. A new queue gets a reader
     * only when the per-probe readers are already active; before the cutover it is write-only.
     */
    ProbeInboundQueue getOrCreateProbeQueue(String regionID)
    {
        // A name is accepted only if it resolves to a direct child of the buffer folder. For
        // example, "R1" is kept, while "../R1", "a/b", "." and names whose canonical path cannot
        // be resolved are routed to staging. This keeps every queue directory inside the buffer
        // folder.
        if(!isBufferSubDir(regionID))
        {
            OpManagerLogger.DISTOUT.log( "getOrCreateProbeQueue: regionID does not name a directory directly under the buffer folder, routing to staging queue", 1);
            regionID = STAGING_REGION;
        }
        // A quick lookup without a lock, then putIfAbsent to settle races. A thread that loses the
        // race drops its own new object and returns the winner's queue. Only the winner logs and
        // may start a reader.
        ProbeInboundQueue pq = probeQueues.get(regionID);
        if(pq != null)
        {
            return pq;
        }
        ProbeInboundQueue created = new ProbeInboundQueue(regionID);
        ProbeInboundQueue existing = probeQueues.putIfAbsent(regionID, created);
        if(existing != null)
        {
            // another thread created it first; use that one.
            return existing;
        }
        OpManagerLogger.DISTOUT.log( "getOrCreateProbeQueue: created queue for probe " + regionID, 1);
        // perProbeReadersActive is volatile. A queue created while startupRecovery is starting
        // readers may get startReader from both places; the running check in startReader makes
        // sure only one thread starts.
        if(perProbeReadersActive)
        {
            OpManagerLogger.DISTOUT.log( "getOrCreateProbeQueue: cutover active, starting reader for probe " + regionID, 1);
            startReader(created);
        }
        else
        {
            OpManagerLogger.DISTOUT.log( "getOrCreateProbeQueue: cutover pending, queue is write-only for probe " + regionID, 1);
        }
        return created;
    }

    /** Whether the name resolves to a directory directly inside the buffer folder. */
    private static boolean isBufferSubDir(String name)
    {
        try
        {
            File base = new File(FileHandler.getFilePath("buffer")).getCanonicalFile();
            File dir = new File(base, name).getCanonicalFile();
            return base.equals(dir.getParentFile());
        }
        catch(IOException e)
        {
            return false;
        }
    }

    /**
     * Starts at most one reader per queue. The check and the setting of running happen under the
     * queue's lock, so two callers cannot both start a thread. The thread is not a daemon, so the
     * JVM keeps running until the reader sees the shutdown flag. The staging queue never gets a
     * reader, so its frames stay on disk.
     */
    private void startReader(ProbeInboundQueue pq)
    {
        // no reader for the staging sentinel.
        if(STAGING_REGION.equals(pq.regionID))
        {
            OpManagerLogger.DISTOUT.log("startReader: staging queue kept write-only (no reader) until re-routing ships", 1);
            return;
        }
        synchronized(pq)
        {
            if(pq.running)
            {
                return;
            }
            pq.running = true;
            Thread t = new Thread(new InboundReader(pq, this), "EE-InboundReader-" + pq.regionID);
            t.setDaemon(false);
            t.start();
            pq.readerThread = t;
        }
        OpManagerLogger.DISTERR.log("EE-InboundReader started for probe " + pq.regionID, 1);
    }

    /**
     * Called by the watchdog: starts a new reader if the queue's reader thread is missing or
     * no longer alive, and counts the restart.
     *
     * @return true if a fresh reader thread was started; false if the existing reader was still alive.
     */
    boolean restartReaderIfDead(ProbeInboundQueue pq)
    {
        // Under the queue's lock, a reader thread that is missing or finished is cleared, and
        // running is set to false so that startReader's guard lets a new thread start. startReader
        // takes the lock again itself, so it is called after this block ends. The watchdog
        // compares restartCount with MAX_RESTARTS.
        synchronized(pq)
        {
            Thread t = pq.readerThread;
            boolean dead = (t == null || !t.isAlive());
            if(!dead)
            {
                return false;
            }
            pq.running = false;
            pq.readerThread = null;
        }
        startReader(pq);
        pq.restartCount++;
        OpManagerLogger.DISTERR.log("EE-InboundWatchdog: restarted dead reader for probe " + pq.regionID
            + " (restartCount=" + pq.restartCount + ")", 4);
        return true;
    }

    /**
     * Ensures a per-probe queue exists for the probe. No-op when per-probe queue mode is off.
     */
    public void preRegisterProbeQueue(String probeID)
    {
        // Only creates the queue. A reader starts only if the cutover has already happened; before
        // that the queue stays write-only.
        if (perProbeQueue)
        {
            OpManagerLogger.DISTOUT.log("preRegisterProbeQueue: ensuring queue exists for probe " + probeID, 1);
            getOrCreateProbeQueue(probeID);
        }
    }
    
    /**
     * Stops and evicts the per-probe queue of a deleted probe and removes its buffer directory.
     */
    public void removeProbeQueue(String probeID)
    {
        // Removes the queue from the map first, so later lookups create a new one. It then sets
        // running to false, interrupts the reader and wakes it, so its loop ends without waiting
        // for the idle timeout. The reader is not joined here.
        if(!perProbeQueue || probeID == null) { return; }
        try
        {
            ProbeInboundQueue pq = probeQueues.remove(probeID);
            if(pq != null)
            {
                synchronized(pq)
                {
                    pq.running = false;
                    if(pq.readerThread != null)
                    {
                        pq.readerThread.interrupt();
                    }
                }
                // wake any reader stuck waiting so it exits promptly.
                synchronized(pq.signal)
                {
                    pq.signal.notifyAll();
                }
                OpManagerLogger.DISTERR.log("removeProbeQueue: stopped reader and evicted queue for deleted probe " + probeID, 1);
            }
            // remove the buffer directory even if there was no live queue object.
            if(isBufferSubDir(probeID))
            {
                String dirPath = FileHandler.getFilePath("buffer" + File.separator + probeID);
                deleteBufferDirRecursively(dirPath);
                OpManagerLogger.DISTOUT.log("removeProbeQueue: removed buffer dir for deleted probe " + probeID, 1);
            }
        }
        catch(Exception e)
        {
            OpManagerLogger.DISTERR.fail("removeProbeQueue: cleanup failed for probe " + probeID, e);
        }
    }
    
    /** best-effort recursive delete of a file or directory via FileHandler. */
    private void deleteBufferDirRecursively(String dirPath)
    {
        // Deletes depth-first: the children first, then the directory or file itself. If listing
        // fails, the entry is treated as having no children, and the result of delete is ignored.
        FileHandler dirFH = new FileHandler(NmsWrapperUtil.smbFileFormat(dirPath));
        if(!dirFH.exists()) { return; }
        if(dirFH.isDirectory())
        {
            String[] children = null;
            try { children = dirFH.list(); } catch(Exception ignored) { children = null; }
            if(children != null)
            {
                for(String child : children)
                {
                    deleteBufferDirRecursively(dirPath + File.separator + child);
                }
            }
        }
        dirFH.delete();
    }

    /**
     * Whether the regionID has a row in the regional server info. A lookup error
     * returns true so a DB blip is not treated as a deleted probe.
     */
    boolean isRegionInDB(String regionID)
    {
        // Returns false only when the lookup gives null or an empty Properties object.
        try
        {
            Properties info = RegionalServerHandler.getInstance().getRegionalServerInfo(regionID);
            return info != null && !info.isEmpty();
        }
        catch(Exception e)
        {
            OpManagerLogger.DISTERR.fail("isRegionInDB check failed for " + regionID, e);
            return true;
        }
    }

    /**
     * Per-probe cutover, called once the legacy buffers are drained. Adopts existing
     * per-probe buffer directories of probes still in the DB, marks the readers active,
     * starts a reader for every queue and starts the pending buffer drainer.
     * A second call is a no-op.
     */
    private synchronized void startupRecovery()
    {
        // Synchronized together with the flag check, so a second call, even a concurrent one, only
        // logs and returns.
        if(perProbeReadersActive) {
            OpManagerLogger.DISTOUT.log( "startupRecovery: per-probe readers already active, skipping", 1);
            return;
        }
        OpManagerLogger.DISTOUT.log( "startupRecovery: scanning existing per-probe queue directories", 1);
        File bufferBase = new File(FileHandler.getFilePath("buffer"));
        // list returns null if the buffer folder is missing; then no directory is adopted, and
        // only queues already in the map get readers.
        String[] entries = bufferBase.list();
        if(entries != null)
        {
            for(String entry : entries)
            {
                File f = new File(bufferBase, entry);
                if(!f.isDirectory()) { continue; }
                // the quarantine and staging dirs are not probes.
                if(entry.equals("quarantine") || entry.equals(STAGING_REGION)) { continue; }
                // a buffer dir of a probe no longer in the DB is left untouched.
                if(!isRegionInDB(entry))
                {
                    OpManagerLogger.DISTERR.log("startupRecovery: buffer dir for probe " + entry
                        + " not in DB (deleted?) \u2014 NOT adopting", 1);
                    continue;
                }
                // Only creates a queue object here. Readers for all queues, whether adopted or
                // registered earlier, start in the loop below.
                if(probeQueues.get(entry) == null)
                {
                    ProbeInboundQueue created = new ProbeInboundQueue(entry);
                    probeQueues.putIfAbsent(entry, created);
                }
            }
        }
        // Set before any reader starts, so a queue that getOrCreateProbeQueue creates from now on
        // starts its own reader instead of waiting.
        perProbeReadersActive = true;
        OpManagerLogger.DISTOUT.log( "startupRecovery: cutover enabled, starting readers for "
            + probeQueues.size() + " queue(s)", 1);
        for(ProbeInboundQueue pq : probeQueues.values())
        {
            startReader(pq);
        }
        // start a daemon to drain the pendingDataBuffer after cutover.
        schedulePendingDrainer();
        OpManagerLogger.DISTERR.log( "EE per-probe cutover complete; " + probeQueues.size()
            + " probe queue(s) active", 1);
    }

    /**
     * After cutover, a daemon thread keeps publishing pendingDataBuffer entries to the
     * SPPNOCHandler, polling every 5 s until shutdown.
     */
    private void schedulePendingDrainer()
    {
        // Runs a drain pass every 5 s with the same stop conditions as scheduleData's pending
        // loop, plus the shutdown flag. Publish failures are logged, and that object is skipped.
        // Any other exception, including an interrupt of the sleep, is logged and the loop goes
        // on. The thread is a daemon, so it never keeps the JVM alive.
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                SPPNOCHandler handler = SPPNOCHandler.getInstance();
                while(!shutDownSignal)
                {
                    try
                    {
                        if(NmsUtil.isDBConnectionAlive && SPPNOCHandler.pendingDataBuffer != null && !SPPNOCHandler.pendingDataBuffer.isEmpty())
                        {
                            int drained = 0;
                            while(!SPPNOCHandler.pendingDataBuffer.isEmpty() && handler.getBufferSize() <= handler_size && NmsUtil.isDBConnectionAlive && !shutDownSignal)
                            {
                                DataObject dataObject = (DataObject) SPPNOCHandler.pendingDataBuffer.get();
                                String rid = dataObject.getRegionID();
                                try
                                {
                                    handler.publish(dataObject, rid);
                                    drained++;
                                }
                                catch(Exception e)
                                {
                                    OpManagerLogger.DISTERR.fail("post-cutover pending drainer publish failed", e);
                                }
                            }
                            if(drained > 0)
                            {
                                OpManagerLogger.DISTOUT.log("post-cutover pending drainer processed " + drained + " entries", 1);
                            }
                        }
                        Thread.sleep(5000);
                    }
                    catch(Exception e)
                    {
                        OpManagerLogger.DISTERR.fail("post-cutover pending drainer error", e);
                    }
                }
            }
        }, "EE-PendingDrainer");
        t.setDaemon(true);
        t.start();
        OpManagerLogger.DISTERR.log( "post-cutover pendingDataBuffer drainer started", 1);
    }

    /**
     * Reader of one probe's queue: takes one batch at a time, dispatches every wrapper through
     * SPPNOCHandler.dispatchInbound under a dispatch permit, then deletes the batch file.
     * On DB_DOWN it sets the halt flag and backs off, keeping the file for a retry.
     */
    static final class InboundReader implements Runnable
    {
        /**
         * The longest idle wait between checks for new files. The notifyAll in transferDataToNOC
         * can end it early.
         */
        private static final long IDLE_WAIT_MS = 3000L;
        /**
         * The wait after the DB is found down or a dispatch reports DB_DOWN, before the same batch
         * is tried again.
         */
        private static final long DB_DOWN_BACKOFF_MS = 5000L;
        // crashes on the same file before it is quarantined and skipped
        private static final int MAX_POISON_CRASHES = 3;
        /**
         * Queue state shared with the watchdog and with removeProbeQueue. The reader writes the
         * progress fields and counters.
         */
        private final ProbeInboundQueue pq;
        private final SPPRegionalCommBE owner;

        InboundReader(ProbeInboundQueue pq, SPPRegionalCommBE owner)
        {
            this.pq = pq;
            this.owner = owner;
        }

        /**
         * Loops until removeProbeQueue clears running or shutdown begins. Each pass waits for the
         * DB, takes one batch, dispatches its wrappers, and then keeps, quarantines or deletes the
         * batch file. Any Throwable is caught in the loop, so the thread ends only through those
         * two flags.
         */
        public void run()
        {
            SPPNOCHandler handler = SPPNOCHandler.getInstance();
            pq.readerStartTime = System.currentTimeMillis();
            pq.lastProgressTime = System.currentTimeMillis();
            OpManagerLogger.DISTOUT.log("InboundReader: started for probe " + pq.regionID, 1);
            while(pq.running && !owner.shutDownSignal)
            {
                try
                {
                    // every loop pass counts as progress, so an idle reader is not seen as stalled.
                    pq.lastProgressTime = System.currentTimeMillis();
                    // Waits for the server modules on every pass, just as scheduleData does.
                    NmsWrapperUtil.waitTillWebNMSModulesAreStarted();
                    if(!NmsUtil.isDBConnectionAlive)
                    {
                        OpManagerLogger.DISTOUT.log( "InboundReader: DB down for probe " + pq.regionID + ", backing off", 1);
                        // Sets the same static halt flag that scheduleData uses, so the watchdog's
                        // stall check stays quiet while the DB is down.
                        SPPNOCHandler.halt_data_processing = true;
                        pq.dbDownCycles.incrementAndGet();
                        waitOnSignal(DB_DOWN_BACKOFF_MS);
                        continue;
                    }
                    // DB is alive: clear a stale halt flag.
                    if(SPPNOCHandler.halt_data_processing)
                    {
                        // Any reader that finds the DB up clears the flag, even when another
                        // thread set it.
                        SPPNOCHandler.halt_data_processing = false;
                    }
                    // transferData returns the number of pending files. Zero or less means there
                    // is nothing to read, and the reader waits.
                    int pendingFiles = pq.buffer.transferData();
                    if(pendingFiles <= 0)
                    {
                        waitOnSignal(IDLE_WAIT_MS);
                        continue;
                    }
                    Vector batch = pq.buffer.getNextBatch();
                    if(batch == null)
                    {
                        waitOnSignal(IDLE_WAIT_MS);
                        continue;
                    }
                    OpManagerLogger.DISTOUT.log( "InboundReader: picked batch for probe " + pq.regionID + " size=" + batch.size(), 4);
                    handler.getSession(pq.regionID);
                    boolean dbDown = false;
                    boolean hadPermanentFailure = false;
                    boolean shutdownInterrupted = false;
                    int processedCount = 0;
                    // Dispatches in file order. One batch holds one permit at a time, so the
                    // semaphore limits how many wrappers are dispatched at once across all probes.
                    for(int i=0; i<batch.size(); i++)
                    {
                        if(owner.shutDownSignal)
                        {
                            shutdownInterrupted = true;
                            break;
                        }
                        // The shutdown flag is checked before this read, and again each time a
                        // permit attempt times out.
                        DataObject wrapper = (DataObject) batch.get(i);
                        // timed permit acquire, so the shutdown flag is re-checked at least every 3 s.
                        if(!owner.dispatchPermits.tryAcquire(3000, TimeUnit.MILLISECONDS))
                        {
                            // no permit within the timeout: retry the same frame.
                            i--;
                            continue;
                        }
                        SPPNOCHandler.DispatchResult result;
                        // The permit is released in finally, so a dispatch that throws still
                        // returns it before the outer catch runs.
                        try {
                            result = handler.dispatchInbound(wrapper, pq.regionID);
                        } finally {
                            owner.dispatchPermits.release();
                        }
                        // Stops at the first DB_DOWN. The batch file is kept, so wrappers already
                        // dispatched from this batch are dispatched again when the batch is
                        // retried.
                        if(result == SPPNOCHandler.DispatchResult.DB_DOWN)
                        {
                            dbDown = true;
                            break;
                        }
                        if(result == SPPNOCHandler.DispatchResult.FAILED)
                        {
                            // A FAILED result does not stop the batch; the remaining wrappers are
                            // still dispatched, and the file is quarantined before it is deleted.
                            hadPermanentFailure = true;
                        }
                        else
                        {
                            processedCount++;
                            pq.dispatchedWrappers.incrementAndGet();
                        }
                        // progress stamp per dispatched wrapper, so long batches are not seen as stalled.
                        pq.lastProgressTime = System.currentTimeMillis();
                    }
                    if(dbDown)
                    {
                        // keep the batch file; it is retried after the back-off.
                        OpManagerLogger.DISTOUT.log("InboundReader: batch processing paused due to DB down for probe " + pq.regionID, 1);
                        SPPNOCHandler.halt_data_processing = true;
                        pq.dbDownCycles.incrementAndGet();
                        waitOnSignal(DB_DOWN_BACKOFF_MS);
                        continue;
                    }
                    if(shutdownInterrupted)
                    {
                        // leave the batch file in place for reprocessing after restart.
                        OpManagerLogger.DISTOUT.log( "InboundReader: shutdown mid-batch for probe " + pq.regionID + ", leaving file for reprocessing", 1);
                        break;
                    }
                    if(hadPermanentFailure)
                    {
                        // keep a copy of the batch file in quarantine, then advance.
                        OpManagerLogger.DISTOUT.log( "InboundReader: permanent dispatch failure seen for probe " + pq.regionID + ", quarantining batch", 1);
                        quarantine();
                        pq.quarantinedFiles.incrementAndGet();
                    }
                    // Deleting the first file commits the batch. This happens after a full pass
                    // without DB_DOWN or shutdown, including when some wrappers failed.
                    pq.buffer.deleteFirst();
                    pq.committedBatches.incrementAndGet();
                    // progress stamp and reset of the poison-file crash counter after a commit.
                    pq.lastProgressTime = System.currentTimeMillis();
                    // Reset after a commit, so a later crash on another file starts its count at
                    // 1.
                    pq.poisonCrashCount = 0;
                    pq.poisonCrashFileSeq = -1;
                    OpManagerLogger.DISTOUT.log( "InboundReader: committed batch for probe " + pq.regionID + " processed=" + processedCount, 4);
                    continue;
                }
                catch(Throwable e)
                {
                    // count crashes on the current file; after MAX_POISON_CRASHES on the same
                    // file it is quarantined and skipped so the reader can move on.
                    OpManagerLogger.DISTERR.fail("EE-InboundReader unhandled error probe " + pq.regionID, e);
                    // The file sequence number identifies the batch that was being processed. For
                    // example, three crashes in a row on sequence 7 give counts 1, 2 and 3; at 3
                    // the file is copied to quarantine and deleted. A crash on sequence 8 in
                    // between would restart the count at 1.
                    int seq = pq.buffer.readFileCount();
                    if(seq == pq.poisonCrashFileSeq)
                    {
                        pq.poisonCrashCount++;
                    }
                    else
                    {
                        pq.poisonCrashFileSeq = seq;
                        pq.poisonCrashCount = 1;
                    }
                    if(pq.poisonCrashCount >= MAX_POISON_CRASHES)
                    {
                        OpManagerLogger.DISTERR.log( "EE-InboundReader: file seq=" + seq + " for probe " + pq.regionID + " crashed " + pq.poisonCrashCount + " times; quarantining and advancing", 1);
                        try
                        {
                            quarantine();
                            pq.quarantinedFiles.incrementAndGet();
                            pq.buffer.deleteFirst();
                            pq.lastProgressTime = System.currentTimeMillis();
                        }
                        catch(Throwable t2)
                        {
                            OpManagerLogger.DISTERR.fail("EE-InboundReader: quarantine-and-advance failed probe " + pq.regionID, t2);
                        }
                        pq.poisonCrashCount = 0;
                        pq.poisonCrashFileSeq = -1;
                    }
                    // Waits after every crash, so a reader that keeps failing does not spin.
                    waitOnSignal(IDLE_WAIT_MS);
                }
            }
            OpManagerLogger.DISTERR.log("EE-InboundReader stopped for probe " + pq.regionID, 1);
        }

        /** Copy the current batch file into the queue's quarantine/ directory through FileHandler.
         *  No-op if the source file does not exist. */
        private void quarantine()
        {
            try
            {
                // Builds the source path BUF<seq>.dmp inside this probe's buffer directory, from
                // the buffer's current file count.
                String srcName = "BUF" + pq.buffer.readFileCount() + ".dmp";
                String srcPath = NmsWrapperUtil.smbFileFormat(pq.bufferDir + File.separator + srcName);
                FileHandler srcFH = new FileHandler(srcPath);
                if(!srcFH.exists())
                {
                    OpManagerLogger.DISTERR.log( "EE-InboundReader: permanent failure on in-memory batch probe " + pq.regionID
                        + " (no BUF file to quarantine)", 1);
                    return;
                }
                // The quarantine directory lives inside this probe's buffer directory, for example
                // buffer/R1/quarantine. countQuarantineFiles counts the same place.
                String qDir = pq.bufferDir + File.separator + "quarantine";
                FileHandler qDirFH = new FileHandler(qDir);
                if(!qDirFH.isDirectory())
                {
                    qDirFH.mkdirs();
                }
                // The destination name adds the current time in milliseconds to the sequence
                // number, so quarantining the same sequence twice never overwrites the first copy.
                String dstPath = NmsWrapperUtil.smbFileFormat(qDir + File.separator + "poison-" + pq.buffer.readFileCount()
                    + "-" + System.currentTimeMillis() + ".dmp");
                // Copies in 8 KB blocks. The source is left in place, because the caller's
                // deleteFirst removes it.
                InputStream in = srcFH.getInputStream();
                OutputStream out = null;
                try
                {
                    out = new FileHandler(dstPath).getOutputStream();
                    byte[] buf = new byte[8192];
                    int n;
                    while((n = in.read(buf)) != -1)
                    {
                        out.write(buf, 0, n);
                    }
                    out.flush();
                }
                finally
                {
                    try { in.close(); }
                    catch (Exception ex) { OpManagerLogger.DISTERR.fail("Exception occurred : ", ex); }
                    try { if(out != null) { out.close(); } }
                    catch (Exception ex) { OpManagerLogger.DISTERR.fail("Exception occurred : ", ex); }
                }
                OpManagerLogger.DISTERR.log( "EE-InboundReader: quarantined batch probe " + pq.regionID
                    + " seqNum=" + pq.buffer.readFileCount() + " \u2192 " + dstPath, 1);
            }
            catch(Exception e)
            {
                OpManagerLogger.DISTERR.fail("EE-InboundReader: quarantine write failed probe " + pq.regionID, e);
            }
        }

        /**
         * Returns on notifyAll, on timeout or on interrupt. The interrupt status is set again, but
         * the reader's loop still ends only through running or the shutdown flag.
         */
        private void waitOnSignal(long ms)
        {
            synchronized(pq.signal)
            {
                try
                {
                    pq.signal.wait(ms);
                }
                catch(InterruptedException ie)
                {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    // -----------------------------------------------------------------
    // EE inbound pipeline watchdog.
    //
    // Every 60 s it checks the per-probe inbound queues and raises SelfMonitoring events
    // (severity 6) in Operation History, clearing them (severity 5) on recovery:
    //   - cutover not done within CUTOVER_STUCK_MS of startup,
    //   - dead reader (restarted up to MAX_RESTARTS times, then a crash-loop alarm),
    //   - stalled reader (pending files, no progress for STALL_SEC, DB alive, no halt),
    //   - queue backlog (above BACKLOG_HIGHWATER or rising for BACKLOG_RISING_TICKS ticks),
    //   - quarantine growth, orphan buffer directories,
    //   - dispatch permit starvation / leak and a halt flag stuck while the DB is alive.
    static final class EEInboundWatchdog
    {
        private static final boolean ENABLED = true;
        /**
         * The first check runs 60 s after start, then every 60 s at a fixed rate, on one daemon
         * thread.
         */
        private static final long INTERVAL_SEC = 60L;
        private static final long INITIAL_DELAY_SEC = 60L;
        /**
         * A reader counts as stalled when it has made no progress for 300 s, which is five ticks.
         */
        private static final long STALL_SEC = 300L;
        /**
         * More than 500 pending files raises the backlog alarm at once, whatever the trend.
         */
        private static final int BACKLOG_HIGHWATER = 500;
        /**
         * Five rising ticks in a row, about five minutes, also raise the backlog alarm.
         */
        private static final int BACKLOG_RISING_TICKS = 5;
        /**
         * After five restarts without recovery, the watchdog stops restarting the reader and
         * raises the crash-loop alarm instead.
         */
        private static final int MAX_RESTARTS = 5;
        private static final boolean CLEAR_STUCK_HALT = false;
        // consecutive ticks before a permit or halt anomaly is alarmed.
        private static final int PERMIT_ANOMALY_TICKS = 3;

        // quarantine directories are counted every Nth tick.
        private static final int QUARANTINE_SCAN_EVERY_N_TICKS = 5;
        // minimum time between two full thread dumps.
        private static final long THREAD_DUMP_COOLDOWN_MS = 10L * 60L * 1000L;
        // time after startup after which a still pending cutover is alarmed.
        private static final long CUTOVER_STUCK_MS = 30L * 60L * 1000L;

        /**
         * The alarm code set on every event this watchdog raises or clears.
         */
        private static final String WATCHDOG_ALARM_CODE = "EE_INBOUND_WATCHDOG";

        private final SPPRegionalCommBE owner;
        /**
         * Created in start and stopped in shutDown. Because it is single-threaded, ticks never
         * overlap, so the plain counters below need no locking.
         */
        private ScheduledExecutorService executor;

        // watchdog tick count used to sample quarantine counts. Only accessed on the watchdog thread.
        private long tickCount = 0L;
        // last time a thread dump was triggered; only accessed on the watchdog thread.
        private long lastThreadDumpTime = 0L;

        /**
         * Counts consecutive ticks in which no permit was free while work was pending. An alarm is
         * raised at PERMIT_ANOMALY_TICKS.
         */
        private int permitStarvationTicks = 0;
        /**
         * Counts consecutive ticks with nothing pending but fewer free permits than configured.
         */
        private int permitLeakTicks = 0;
        /**
         * Counts consecutive ticks in which the halt flag was set while the DB was up.
         */
        private int haltStuckTicks = 0;


        EEInboundWatchdog(SPPRegionalCommBE owner)
        {
            this.owner = owner;
        }

        /**
         * Creates the executor with a daemon thread factory, so the watchdog never keeps the JVM
         * alive, and schedules check at a fixed rate.
         */
        void start()
        {
            executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
            {
                public Thread newThread(Runnable r)
                {
                    Thread t = new Thread(r, "EE-InboundWatchdog");
                    t.setDaemon(true);
                    return t;
                }
            });
            executor.scheduleAtFixedRate(new Runnable()
            {
                public void run()
                {
                    check();
                }
            }, INITIAL_DELAY_SEC, INTERVAL_SEC, TimeUnit.SECONDS);
            OpManagerLogger.DISTERR.log("EE-InboundWatchdog started; interval=" + INTERVAL_SEC + "s stall=" + STALL_SEC + "s", 1);
        }

        /**
         * shutdownNow interrupts a check that is running and cancels future runs.
         */
        void shutDown()
        {
            if(executor != null)
            {
                executor.shutdownNow();
            }
        }

        /**
         * One tick. Alarms follow one pattern: an alert is raised only when the entity's previous
         * severity is 5, so an active alarm is not repeated each tick, and a clear is sent only
         * when the previous severity is not 5. The dead-reader, quarantine and orphan alarms skip
         * that gate and can be raised on every tick where the condition holds.
         */
        private void check()
        {
            try
            {
                tickCount++;
                long now = System.currentTimeMillis();

                // Before the cutover only the cutover-stuck alarm is evaluated.
                if (!owner.perProbeReadersActive)
                {
                    OpManagerLogger.DISTOUT.log("EE-InboundWatchdog: pre-cutover (draining); legacyPending=" + (owner.buffer != null ? owner.buffer.getPendingFilesCount() : -1), 4);
                    // Measures from the time the instance was created. For example, if the cutover
                    // has still not happened 31 minutes after start, the alert text shows 1860
                    // seconds.
                    long cutoverAgeMs = now - owner.commBEStartTime;
                    if (cutoverAgeMs > CUTOVER_STUCK_MS)
                    {
                        String entity = "EE_InboundCutoverStuck";
                        String text = msg("opmee.inbound.watchdog.cutover.stuck.alert", String.valueOf(cutoverAgeMs / 1000L));
                        boolean raised = false;
                        if (EventMgr.emgr.getPreviousAlarmSeverity(entity).intValue() == 5)
                        {
                            try
                            {
                                Event evt = new Event();
                                evt.setSource("System"); evt.setDisplayName("System"); evt.setCategory("SelfMonitoring");
                                evt.setEntity(entity); evt.setText(text); evt.setAlarmCode(WATCHDOG_ALARM_CODE);
                                evt.setEventType("SelfMonitoring Alarm"); evt.setSeverity(6);
                                EventMgr.emgr.addEvent(evt);
                                OpManagerLogger.DISTERR.log("EE-InboundWatchdog event[sev=6] " + entity + " :: " + text, 4);
                            } catch (Exception e) { OpManagerLogger.DISTERR.fail("EE-InboundWatchdog: failed to raise event " + entity, e); }
                            raised = true;
                        }
                        // The client message is pushed only when the alarm is new.
                        if (raised) { pushClient(text); }
                    }
                    // Before the cutover the per-probe queues have no readers, so none of the
                    // checks below would mean anything.
                    return;
                }
                // clear the stuck-pre-cutover alarm now that we are post-cutover.
                {
                    String entity = "EE_InboundCutoverStuck";
                    // Sent on every tick after the cutover until the entity's previous severity
                    // reads 5.
                    if (EventMgr.emgr.getPreviousAlarmSeverity(entity).intValue() != 5)
                    {
                        String text = msg("opmee.inbound.watchdog.cutover.stuck.clear");
                        try
                        {
                            Event evt = new Event();
                            evt.setSource("System"); evt.setDisplayName("System"); evt.setCategory("SelfMonitoring");
                            evt.setEntity(entity); evt.setText(text); evt.setAlarmCode(WATCHDOG_ALARM_CODE);
                            evt.setEventType("SelfMonitoring Alarm"); evt.setSeverity(5);
                            EventMgr.emgr.addEvent(evt);
                            OpManagerLogger.DISTERR.log("EE-InboundWatchdog event[sev=5] " + entity + " :: " + text, 4);
                        } catch (Exception e) { OpManagerLogger.DISTERR.fail("EE-InboundWatchdog: failed to raise event " + entity, e); }
                    }
                }
                int expected = 0;
                int aliveReaders = 0;
                int totalPending = 0;
                int unhealthy = 0;

                for(ProbeInboundQueue pq : owner.probeQueues.values())
                {
                    expected++;
                    Thread t = pq.readerThread;
                    boolean alive = (t != null && t.isAlive());
                    if(alive) { aliveReaders++; }
                    int pending = pq.buffer.getPendingFilesCount();
                    totalPending += pending;

                    // The reader updates lastProgressTime on each loop pass and after each
                    // wrapper, so an idle reader stays fresh and only a reader stuck inside one
                    // step grows old.
                    long progressAgeMs = now - pq.lastProgressTime;

                    // Dead means the queue should have a reader but the thread is not alive. The
                    // staging queue, and queues created before the cutover that were never
                    // started, have running false and are not counted as dead.
                    boolean dead = pq.running && !alive;
                    if(dead)
                    {
                        if(pq.restartCount < MAX_RESTARTS)
                        {
                            // Restarts first and then alerts on every such tick, using the count
                            // after the increment. The first death reports 1. Once five restarts
                            // pass without a healthy tick in between, the crash-loop branch alerts
                            // once and stops restarting.
                            owner.restartReaderIfDead(pq);
                            String entity = "EE_InboundReaderDead_" + pq.regionID;
                            String text = msg("opmee.inbound.watchdog.reader.dead.alert", pq.regionID,
                                String.valueOf(pq.restartCount));
                            try
                            {
                                Event evt = new Event();
                                evt.setSource("System"); evt.setDisplayName("System"); evt.setCategory("SelfMonitoring");
                                evt.setEntity(entity); evt.setText(text); evt.setAlarmCode(WATCHDOG_ALARM_CODE);
                                evt.setEventType("SelfMonitoring Alarm"); evt.setSeverity(6);
                                EventMgr.emgr.addEvent(evt);
                                OpManagerLogger.DISTERR.log("EE-InboundWatchdog event[sev=6] " + entity + " :: " + text, 4);
                            }
                            catch(Exception e) { OpManagerLogger.DISTERR.fail("EE-InboundWatchdog: failed to raise event " + entity, e); }
                        }
                        else
                        {
                            String entity = "EE_InboundReaderCrashLoop_" + pq.regionID;
                            String text = msg("opmee.inbound.watchdog.reader.crashloop.alert",
                                pq.regionID, String.valueOf(pq.restartCount));
                            boolean raised = false;
                            if(EventMgr.emgr.getPreviousAlarmSeverity(entity).intValue() == 5)
                            {
                                try
                                {
                                    Event evt = new Event();
                                    evt.setSource("System"); evt.setDisplayName("System"); evt.setCategory("SelfMonitoring");
                                    evt.setEntity(entity); evt.setText(text); evt.setAlarmCode(WATCHDOG_ALARM_CODE);
                                    evt.setEventType("SelfMonitoring Alarm"); evt.setSeverity(6);
                                    EventMgr.emgr.addEvent(evt);
                                    OpManagerLogger.DISTERR.log("EE-InboundWatchdog event[sev=6] " + entity + " :: " + text, 4);
                                }
                                catch(Exception e) { OpManagerLogger.DISTERR.fail("EE-InboundWatchdog: failed to raise event " + entity, e); }
                                raised = true;
                            }
                            if(raised) { pushClient(text); }
                        }
                        unhealthy++;
                        // A dead reader skips the stall, backlog and quarantine checks for this
                        // tick.
                        continue;
                    }
                    // a live reader with recent progress gets its restart budget back and
                    // its crash-loop alarm cleared.
                    if (alive && progressAgeMs < STALL_SEC * 1000L)
                    {
                        // Giving back the restart budget needs a live reader that made progress
                        // within 300 s. A reader stuck in one wrapper for longer keeps its count.
                        if (pq.restartCount != 0) { pq.restartCount = 0; }
                        String entity = "EE_InboundReaderCrashLoop_" + pq.regionID;
                        if (EventMgr.emgr.getPreviousAlarmSeverity(entity).intValue() != 5)
                        {
                            String text = msg("opmee.inbound.watchdog.reader.crashloop.clear", pq.regionID);
                            try
                            {
                                Event evt = new Event();
                                evt.setSource("System"); evt.setDisplayName("System"); evt.setCategory("SelfMonitoring");
                                evt.setEntity(entity); evt.setText(text); evt.setAlarmCode(WATCHDOG_ALARM_CODE);
                                evt.setEventType("SelfMonitoring Alarm"); evt.setSeverity(5);
                                EventMgr.emgr.addEvent(evt);
                                OpManagerLogger.DISTERR.log("EE-InboundWatchdog event[sev=5] " + entity + " :: " + text, 4);
                            }
                            catch (Exception e) { OpManagerLogger.DISTERR.fail("EE-InboundWatchdog: failed to raise event " + entity, e); }
                        }
                    }
                    // Stalled only when the DB is alive and data processing is not halted.
                    boolean stalled = pending > 0 && progressAgeMs > STALL_SEC * 1000L && NmsUtil.isDBConnectionAlive && !SPPNOCHandler.halt_data_processing;
                    // Four conditions must hold together: files are pending, there has been no
                    // progress for more than 300 s, the DB is up, and the halt flag is clear. A DB
                    // outage or a halt therefore never counts as a stall.
                    if(stalled)
                    {
                        String entity = "EE_InboundReaderStall_" + pq.regionID;
                        String text = msg("opmee.inbound.watchdog.reader.stalled.alert", pq.regionID,
                            String.valueOf(progressAgeMs / 1000L), String.valueOf(pending));
                        boolean raised = false;
                        if(EventMgr.emgr.getPreviousAlarmSeverity(entity).intValue() == 5)
                        {
                            try
                            {
                                Event evt = new Event();
                                evt.setSource("System"); evt.setDisplayName("System"); evt.setCategory("SelfMonitoring");
                                evt.setEntity(entity); evt.setText(text); evt.setAlarmCode(WATCHDOG_ALARM_CODE);
                                evt.setEventType("SelfMonitoring Alarm"); evt.setSeverity(6);
                                EventMgr.emgr.addEvent(evt);
                                OpManagerLogger.DISTERR.log("EE-InboundWatchdog event[sev=6] " + entity + " :: " + text, 4);
                            }
                            catch(Exception e) { OpManagerLogger.DISTERR.fail("EE-InboundWatchdog: failed to raise event " + entity, e); }
                            raised = true;
                        }
                        // diagnostics only when the alarm is newly raised.
                        if(raised) { captureReaderStack(pq, progressAgeMs);
                            // The reader's stack and a full dump are taken only when the stall
                            // alarm is new, and the dump is also limited by its cooldown.
                            maybeThreadDump();
                            pushClient(text);
                        }
                        unhealthy++;
                    }
                    else
                    {
                        String entity = "EE_InboundReaderStall_" + pq.regionID;
                        if(EventMgr.emgr.getPreviousAlarmSeverity(entity).intValue() != 5)
                        {
                            String text = msg("opmee.inbound.watchdog.reader.stalled.clear", pq.regionID);
                            try
                            {
                                Event evt = new Event();
                                evt.setSource("System"); evt.setDisplayName("System"); evt.setCategory("SelfMonitoring");
                                evt.setEntity(entity); evt.setText(text); evt.setAlarmCode(WATCHDOG_ALARM_CODE);
                                evt.setEventType("SelfMonitoring Alarm"); evt.setSeverity(5);
                                EventMgr.emgr.addEvent(evt);
                                OpManagerLogger.DISTERR.log("EE-InboundWatchdog event[sev=5] " + entity + " :: " + text, 4);
                            }
                            catch(Exception e) { OpManagerLogger.DISTERR.fail("EE-InboundWatchdog: failed to raise event " + entity, e); }
                        }
                    }

                    // backlog: pending above the high-water mark, or rising for
                    // BACKLOG_RISING_TICKS consecutive ticks.
                    boolean rising = pending > pq.lastPendingSeen;
                    // Counts consecutive ticks with more pending files than the tick before. For
                    // example, 10, 12, 15, 20 and 30 on five ticks alarm even below 500, while any
                    // tick that equals or drops below the previous count resets the run to 0.
                    // lastPendingSeen starts at 0, so the first tick with any pending file counts
                    // as rising.
                    pq.backlogRisingTicks = rising ? pq.backlogRisingTicks + 1 : 0;
                    pq.lastPendingSeen = pending;
                    boolean backlog = (pending > BACKLOG_HIGHWATER) || (pq.backlogRisingTicks >= BACKLOG_RISING_TICKS);
                    if(backlog)
                    {
                        String entity = "EE_InboundQueueBacklog_" + pq.regionID;
                        if(EventMgr.emgr.getPreviousAlarmSeverity(entity).intValue() == 5)
                        {
                            String text = msg("opmee.inbound.watchdog.queue.backlog.alert", pq.regionID, String.valueOf(pending));
                            try
                            {
                                Event evt = new Event();
                                evt.setSource("System"); evt.setDisplayName("System"); evt.setCategory("SelfMonitoring");
                                evt.setEntity(entity); evt.setText(text); evt.setAlarmCode(WATCHDOG_ALARM_CODE);
                                evt.setEventType("SelfMonitoring Alarm"); evt.setSeverity(6);
                                EventMgr.emgr.addEvent(evt);
                                OpManagerLogger.DISTERR.log("EE-InboundWatchdog event[sev=6] " + entity + " :: " + text, 4);
                            }
                            catch(Exception e) { OpManagerLogger.DISTERR.fail("EE-InboundWatchdog: failed to raise event " + entity, e); }
                        }
                        unhealthy++;
                    }
                    else
                    {
                        String entity = "EE_InboundQueueBacklog_" + pq.regionID;
                        if(EventMgr.emgr.getPreviousAlarmSeverity(entity).intValue() != 5)
                        {
                            String text = msg("opmee.inbound.watchdog.queue.backlog.clear", pq.regionID);
                            try
                            {
                                Event evt = new Event();
                                evt.setSource("System"); evt.setDisplayName("System"); evt.setCategory("SelfMonitoring");
                                evt.setEntity(entity); evt.setText(text); evt.setAlarmCode(WATCHDOG_ALARM_CODE);
                                evt.setEventType("SelfMonitoring Alarm"); evt.setSeverity(5);
                                EventMgr.emgr.addEvent(evt);
                                OpManagerLogger.DISTERR.log("EE-InboundWatchdog event[sev=5] " + entity + " :: " + text, 4);
                            }
                            catch(Exception e) { OpManagerLogger.DISTERR.fail("EE-InboundWatchdog: failed to raise event " + entity, e); }
                        }
                    }

                    // quarantine growth: alarm when <bufferDir>/quarantine holds more files than at the last sample.
                    if(tickCount % QUARANTINE_SCAN_EVERY_N_TICKS == 0L)
                    {
                        // Sampled every fifth tick, about every five minutes. An alert is raised
                        // on every sample that finds more files than the last one, and the alarm
                        // is never cleared. A first sample, or a failed one (-1), is stored
                        // without being compared.
                        long qc = countQuarantineFiles(pq);
                        if(pq.lastQuarantineCount >= 0 && qc > pq.lastQuarantineCount)
                        {
                            String entity = "EE_InboundQuarantine_" + pq.regionID;
                            String text = msg("opmee.inbound.watchdog.quarantine.growth.alert", pq.regionID, String.valueOf(qc));
                            try
                            {
                                Event evt = new Event();
                                evt.setSource("System"); evt.setDisplayName("System"); evt.setCategory("SelfMonitoring");
                                evt.setEntity(entity); evt.setText(text); evt.setAlarmCode(WATCHDOG_ALARM_CODE);
                                evt.setEventType("SelfMonitoring Alarm"); evt.setSeverity(6);
                                EventMgr.emgr.addEvent(evt);
                                OpManagerLogger.DISTERR.log("EE-InboundWatchdog event[sev=6] " + entity + " :: " + text, 4);
                            }
                            catch(Exception e) { OpManagerLogger.DISTERR.fail("EE-InboundWatchdog: failed to raise event " + entity, e); }
                        }
                        pq.lastQuarantineCount = qc;
                    }

                    // Writes one diagnostic line per unhealthy probe, along with its counters and
                    // the thread state.
                    if(stalled || backlog || dead)
                    {
                        OpManagerLogger.DISTERR.log("EE-InboundWatchdog[UNHEALTHY] probe=" + pq.regionID
                            + " pending=" + pending + " progressAge=" + (progressAgeMs / 1000L) + "s"
                            + " alive=" + alive + " restarts=" + pq.restartCount
                            + " committed=" + pq.committedBatches.get()
                            + " quarantined=" + pq.quarantinedFiles.get()
                            + " threadState=" + (t == null ? "none" : t.getState()), 4);
                    }
                }

                // buffer dirs with data but no in-memory queue.
                scanOrphanQueues();

                // A snapshot, taken once after the probe loop, that feeds both the starvation
                // check and the leak check.
                int avail = owner.dispatchPermits.availablePermits();
                // configured permit count is the baseline for the starvation/leak checks.
                int configured = owner.dispatchConcurrency;
                // permit starvation: no permit free while there is pending work.
                if(avail == 0 && totalPending > 0)
                {
                    // Three ticks in a row, about three minutes, with no permit free and files
                    // pending raise the starvation alarm. Any other tick resets the run and sends
                    // a clear.
                    permitStarvationTicks++;
                    if(permitStarvationTicks >= PERMIT_ANOMALY_TICKS)
                    {
                        String entity = "EE_InboundPermitStarvation";
                        if(EventMgr.emgr.getPreviousAlarmSeverity(entity).intValue() == 5)
                        {
                            String text = msg("opmee.inbound.watchdog.permit.starvation.alert", String.valueOf(totalPending));
                            try
                            {
                                Event evt = new Event();
                                evt.setSource("System"); evt.setDisplayName("System"); evt.setCategory("SelfMonitoring");
                                evt.setEntity(entity); evt.setText(text); evt.setAlarmCode(WATCHDOG_ALARM_CODE);
                                evt.setEventType("SelfMonitoring Alarm"); evt.setSeverity(6);
                                EventMgr.emgr.addEvent(evt);
                                OpManagerLogger.DISTERR.log("EE-InboundWatchdog event[sev=6] " + entity + " :: " + text, 4);
                            }
                            catch(Exception e) { OpManagerLogger.DISTERR.fail("EE-InboundWatchdog: failed to raise event " + entity, e); }
                        }
                    }
                }
                else
                {
                    permitStarvationTicks = 0;
                    String entity = "EE_InboundPermitStarvation";
                    if(EventMgr.emgr.getPreviousAlarmSeverity(entity).intValue() != 5)
                    {
                        String text = msg("opmee.inbound.watchdog.permit.starvation.clear");
                        try
                        {
                            Event evt = new Event();
                            evt.setSource("System"); evt.setDisplayName("System"); evt.setCategory("SelfMonitoring");
                            evt.setEntity(entity); evt.setText(text); evt.setAlarmCode(WATCHDOG_ALARM_CODE);
                            evt.setEventType("SelfMonitoring Alarm"); evt.setSeverity(5);
                            EventMgr.emgr.addEvent(evt);
                            OpManagerLogger.DISTERR.log("EE-InboundWatchdog event[sev=5] " + entity + " :: " + text, 4);
                        }
                        catch(Exception e) { OpManagerLogger.DISTERR.fail("EE-InboundWatchdog: failed to raise event " + entity, e); }
                    }
                }
                // permit leak: no pending work but fewer permits free than configured.
                if(totalPending == 0 && avail < configured)
                {
                    // With nothing pending, every permit should be free. For example, 7 free out
                    // of 8 configured for three ticks in a row raises the leak alarm. Because
                    // three ticks are needed, a permit held by a dispatch at the moment of one
                    // sample does not alarm by itself.
                    permitLeakTicks++;
                    if(permitLeakTicks >= PERMIT_ANOMALY_TICKS)
                    {
                        String entity = "EE_InboundPermitLeak";
                        if(EventMgr.emgr.getPreviousAlarmSeverity(entity).intValue() == 5)
                        {
                            String text = msg("opmee.inbound.watchdog.permit.leak.alert", String.valueOf(avail), String.valueOf(configured));
                            try
                            {
                                Event evt = new Event();
                                evt.setSource("System"); evt.setDisplayName("System"); evt.setCategory("SelfMonitoring");
                                evt.setEntity(entity); evt.setText(text); evt.setAlarmCode(WATCHDOG_ALARM_CODE);
                                evt.setEventType("SelfMonitoring Alarm"); evt.setSeverity(6);
                                EventMgr.emgr.addEvent(evt);
                                OpManagerLogger.DISTERR.log("EE-InboundWatchdog event[sev=6] " + entity + " :: " + text, 4);
                            }
                            catch(Exception e) { OpManagerLogger.DISTERR.fail("EE-InboundWatchdog: failed to raise event " + entity, e); }
                        }
                    }
                }
                else
                {
                    permitLeakTicks = 0;
                    String entity = "EE_InboundPermitLeak";
                    if(EventMgr.emgr.getPreviousAlarmSeverity(entity).intValue() != 5)
                    {
                        String text = msg("opmee.inbound.watchdog.permit.leak.clear");
                        try
                        {
                            Event evt = new Event();
                            evt.setSource("System"); evt.setDisplayName("System"); evt.setCategory("SelfMonitoring");
                            evt.setEntity(entity); evt.setText(text); evt.setAlarmCode(WATCHDOG_ALARM_CODE);
                            evt.setEventType("SelfMonitoring Alarm"); evt.setSeverity(5);
                            EventMgr.emgr.addEvent(evt);
                            OpManagerLogger.DISTERR.log("EE-InboundWatchdog event[sev=5] " + entity + " :: " + text, 4);
                        }
                        catch(Exception e) { OpManagerLogger.DISTERR.fail("EE-InboundWatchdog: failed to raise event " + entity, e); }
                    }
                }

                // halt flag set while the DB is alive: alarm only, the flag is left alone.
                boolean halt = SPPNOCHandler.halt_data_processing;
                // Only raises an alarm, after three ticks in a row. The flag itself is left for
                // scheduleData and the readers to clear.
                if (halt && NmsUtil.isDBConnectionAlive)
                {
                    haltStuckTicks++;
                    if (haltStuckTicks >= PERMIT_ANOMALY_TICKS)
                    {
                        String entity = "EE_InboundHaltStuck";
                        if (EventMgr.emgr.getPreviousAlarmSeverity(entity).intValue() == 5)
                        {
                            String text = msg("opmee.inbound.watchdog.halt.stuck.alert");
                            try
                            {
                                Event evt = new Event();
                                evt.setSource("System"); evt.setDisplayName("System"); evt.setCategory("SelfMonitoring");
                                evt.setEntity(entity); evt.setText(text); evt.setAlarmCode(WATCHDOG_ALARM_CODE);
                                evt.setEventType("SelfMonitoring Alarm"); evt.setSeverity(6);
                                EventMgr.emgr.addEvent(evt);
                                OpManagerLogger.DISTERR.log("EE-InboundWatchdog event[sev=6] " + entity + " :: " + text, 4);
                            }
                            catch (Exception e) { OpManagerLogger.DISTERR.fail("EE-InboundWatchdog: failed to raise event " + entity, e); }
                        }
                    }
                }
                else {
                    // reset the tick counter and clear the stuck-halt alarm.
                    haltStuckTicks = 0;
                    String entity = "EE_InboundHaltStuck";
                    if (EventMgr.emgr.getPreviousAlarmSeverity(entity).intValue() != 5)
                    {
                        String text = msg("opmee.inbound.watchdog.halt.stuck.clear");
                        try
                        {
                            Event evt = new Event();
                            evt.setSource("System"); evt.setDisplayName("System"); evt.setCategory("SelfMonitoring");
                            evt.setEntity(entity); evt.setText(text); evt.setAlarmCode(WATCHDOG_ALARM_CODE);
                            evt.setEventType("SelfMonitoring Alarm"); evt.setSeverity(5);
                            EventMgr.emgr.addEvent(evt);
                            OpManagerLogger.DISTERR.log("EE-InboundWatchdog event[sev=5] " + entity + " :: " + text, 4);
                        }
                        catch (Exception e) { OpManagerLogger.DISTERR.fail("EE-InboundWatchdog: failed to raise event " + entity, e); }
                    }
                }

                // A summary line on every tick after the cutover, whether or not any alarm is
                // raised.
                OpManagerLogger.DISTERR.log("EE-InboundWatchdog[HEALTH] readers=" + aliveReaders + "/" + expected
                    + " totalPending=" + totalPending + " permits=" + avail + "/" + configured
                    + " halt=" + halt
                    + " dbAlive=" + NmsUtil.isDBConnectionAlive
                    + " unhealthy=" + unhealthy, 4);
            }
            catch(Throwable th)
            {
                // Catching Throwable keeps every error inside the tick. A ScheduledExecutorService
                // stops all later runs of a task that throws.
                OpManagerLogger.DISTERR.fail("EE-InboundWatchdog: tick failed", th);
            }
        }

        /**
         * Walks the buffer parent dir for probe dirs holding BUF*.dmp files but having no
         * in-memory queue. Dirs of probes no longer in the DB are left alone and alarmed;
         * others get a queue (and reader) and an alarm.
         */
        private void scanOrphanQueues()
        {
            // Finds buffer subdirectories that hold BUF*.dmp files but have no queue in the map.
            // This runs only after the cutover, so getOrCreateProbeQueue starts a reader for each
            // adopted directory at once. Directories whose probe is not in the DB are left as they
            // are and alerted on every tick they are found.
            try
            {
                File bufferBase = new File(FileHandler.getFilePath("buffer"));
                String[] entries = bufferBase.list();
                if(entries == null) { return; }

                for(String entry : entries)
                {
                    if(entry.equals("quarantine") || entry.equals(SPPRegionalCommBE.STAGING_REGION)) { continue; }
                    if(owner.probeQueues.containsKey(entry)) { continue; }
                    File dir = new File(bufferBase, entry);
                    if(!dir.isDirectory()) { continue; }
                    String[] files = dir.list();
                    boolean hasBuf = false;
                    if(files != null)
                    {
                        for(String f : files)
                        {
                            // Only BUF*.dmp files count. A directory holding nothing but a
                            // quarantine subdirectory or other files is not adopted.
                            if(f.startsWith("BUF") && f.endsWith(".dmp")) { hasBuf = true; break; }
                        }
                    }
                    if(!hasBuf) { continue; }

                    if(!owner.isRegionInDB(entry))
                    {
                        OpManagerLogger.DISTERR.log("EE-InboundWatchdog: orphan buffer dir for probe " + entry
                            + " not in DB (deleted?) \u2014 NOT adopting; leaving data + alarm", 4);
                        String entity = "EE_InboundOrphanDeletedProbe_" + entry;
                        String text = msg("opmee.inbound.watchdog.orphan.queue.alert", entry);
                        try
                        {
                            Event evt = new Event();
                            evt.setSource("System"); evt.setDisplayName("System"); evt.setCategory("SelfMonitoring");
                            evt.setEntity(entity); evt.setText(text); evt.setAlarmCode(WATCHDOG_ALARM_CODE);
                            evt.setEventType("SelfMonitoring Alarm"); evt.setSeverity(6);
                            EventMgr.emgr.addEvent(evt);
                            OpManagerLogger.DISTERR.log("EE-InboundWatchdog event[sev=6] " + entity + " :: " + text, 4);
                        }
                        catch(Exception e) { OpManagerLogger.DISTERR.fail("EE-InboundWatchdog: failed to raise event " + entity, e); }
                        continue;
                    }
                    OpManagerLogger.DISTERR.log("EE-InboundWatchdog: orphan queue dir with data and no reader \u2014 starting reader for probe "
                        + entry, 4);
                    // Adopting goes through getOrCreateProbeQueue, so the directory-name check
                    // also applies here.
                    owner.getOrCreateProbeQueue(entry);
                    String entity = "EE_InboundOrphanQueue_" + entry;
                    String text = msg("opmee.inbound.watchdog.orphan.queue.alert", entry);
                    try
                    {
                        Event evt = new Event();
                            evt.setSource("System"); evt.setDisplayName("System"); evt.setCategory("SelfMonitoring");
                            evt.setEntity(entity); evt.setText(text); evt.setAlarmCode(WATCHDOG_ALARM_CODE);
                            evt.setEventType("SelfMonitoring Alarm"); evt.setSeverity(6);
                            EventMgr.emgr.addEvent(evt);
                            OpManagerLogger.DISTERR.log("EE-InboundWatchdog event[sev=6] " + entity + " :: " + text, 4);
                    }
                    catch(Exception e) { OpManagerLogger.DISTERR.fail("EE-InboundWatchdog: failed to raise event " + entity, e); }
                }
            }
            catch(Exception e)
            {
                OpManagerLogger.DISTERR.fail("EE-InboundWatchdog: orphan scan failed", e);
            }
        }

        /**
         * count files under <bufferDir>/quarantine/ for this probe. Returns -1 on
         * error so the growth detector does not alarm on the next sample.
         */
        private long countQuarantineFiles(ProbeInboundQueue pq)
        {
            // Returns 0 when there is no quarantine directory or it cannot be listed, and -1 only
            // when an exception is thrown.
            try
            {
                File qdir = new File(pq.bufferDir + File.separator + "quarantine");
                if(!qdir.isDirectory()) { return 0L; }
                String[] files = qdir.list();
                return (files == null) ? 0L : files.length;
            }
            catch(Exception e)
            {
                return -1L;
            }
        }

        /**
         * Logs the stalled reader's current stack. No-op if the reader thread is gone.
         */
        private void captureReaderStack(ProbeInboundQueue pq, long progressAgeMs)
        {
            // Reads the reader field once, so a restart that happens at the same time cannot
            // change the thread between the null check and the stack walk.
            try
            {
                Thread t = pq.readerThread;
                if(t == null) { return; }
                StringBuilder sb = new StringBuilder();
                sb.append("EE-InboundWatchdog: STALLED reader probe=").append(pq.regionID)
                  .append(" state=").append(t.getState())
                  .append(" noProgressFor=").append(progressAgeMs / 1000L).append("s\n");
                for(StackTraceElement ste : t.getStackTrace())
                {
                    sb.append("\tat ").append(ste.toString()).append("\n");
                }
                OpManagerLogger.DISTERR.log(sb.toString(), 4);
            }
            catch(Exception e)
            {
                OpManagerLogger.DISTERR.fail("EE-InboundWatchdog: could not capture reader stack for probe " + pq.regionID, e);
            }
        }

        // full thread dump via GenerateThreadDump, at most once per cooldown, on its own
        // thread so the watchdog tick does not block.
        private void maybeThreadDump()
        {
            // At most one dump every 10 minutes. The time is recorded before the dump thread
            // starts, so even a failed start uses up the cooldown.
            long now = System.currentTimeMillis();
            if((now - lastThreadDumpTime) < THREAD_DUMP_COOLDOWN_MS) { return; }
            lastThreadDumpTime = now;
            try
            {
                Thread dumpThread = new Thread(new Runnable()
                {
                    public void run()
                    {
                        GenerateThreadDump.getInstance().generate(5, 30);
                    }
                }, "EE-InboundWatchdog-ThreadDump");
                dumpThread.start();
            }
            catch(Throwable th)
            {
                OpManagerLogger.DISTERR.fail("EE-InboundWatchdog: thread dump failed", th);
            }
        }

        /**
         * Looks up the resource string for the key and fills its numbered placeholders with params
         * in order.
         */
        private String msg(String key, Object... params)
        {
            return MessageFormat.format(NmsUtil.GetString(key), params);
        }

        /**
         * Sends the text to connected clients. A failure is logged and never stops the tick.
         */
        private void pushClient(String msg)
        {
            try
            {
                DistributedNocUtil.getInstance().sendErrMsgtoClient(msg);
            }
            catch(Exception e)
            {
                OpManagerLogger.DISTERR.fail("EE-InboundWatchdog: failed to push client message", e);
            }
        }
    }

    /**
     * All state for one probe: its on-disk queue, the wake-up monitor, the reader thread, and the
     * counters the watchdog reads. The reader, the watchdog, the request threads and
     * removeProbeQueue all use it, which is why the fields shared between threads are volatile or
     * atomic.
     */
    static final class ProbeInboundQueue
    {
        final String regionID;
        final String bufferDir;
        final BatchBuffer buffer;
        /**
         * The monitor the reader waits on in waitOnSignal. transferDataToNOC and removeProbeQueue
         * call notifyAll on it to wake the reader early.
         */
        final Object signal = new Object();
        /**
         * Written under the queue's lock by startReader, restartReaderIfDead and removeProbeQueue.
         * It is volatile because the reader checks it without the lock.
         */
        volatile boolean running = false;
        /**
         * Set under the queue's lock when a reader starts, and cleared by restartReaderIfDead. The
         * watchdog and shutDown read it to check whether the reader is alive and to join it.
         */
        Thread readerThread = null;
        // last forward-progress time (ms), stamped by the reader; used by the watchdog's stall check.
        volatile long lastProgressTime = System.currentTimeMillis();
        // start time of the current reader thread.
        volatile long readerStartTime = 0L;
        /** reader observability counters. */
        final AtomicLong committedBatches = new AtomicLong(0L);
        /**
         * Counts wrappers whose dispatch did not return FAILED; batches that stopped on DB_DOWN
         * are counted again on retry.
         */
        final AtomicLong dispatchedWrappers = new AtomicLong(0L);
        /**
         * Counts batch files copied to quarantine, whether after a FAILED dispatch or after
         * repeated crashes.
         */
        final AtomicLong quarantinedFiles = new AtomicLong(0L);
        /**
         * Counts DB-down back-offs, both before a batch and in the middle of one.
         */
        final AtomicLong dbDownCycles = new AtomicLong(0L);
        /** watchdog restarts of this queue's reader; reset when the reader is alive and progressing. */
        volatile int restartCount = 0;

        /** per-queue backlog sampling: previous-tick pending count and consecutive rising ticks. */
        volatile int lastPendingSeen = 0;
        /**
         * Only the watchdog thread reads and writes this count of rising ticks.
         */
        int backlogRisingTicks = 0;

        /** per-queue quarantine sample. -1 means "first sample, do not compare yet". */
        long lastQuarantineCount = -1L;

        /** crashes seen on the file with sequence poisonCrashFileSeq. */
        int poisonCrashCount = 0;
        /**
         * Sequence number of the file that last crashed the reader; -1 means none. Only the reader
         * thread uses these two fields.
         */
        int poisonCrashFileSeq = -1;

        /**
         * The queue's files live in buffer/<regionID>, next to the shared buffer's files. The
         * BatchBuffer keeps its own DataID.dmp in that directory.
         */
        ProbeInboundQueue(String regionID)
        {
            this.regionID = regionID;
            this.bufferDir = FileHandler.getFilePath("buffer" + File.separator + regionID);
            this.buffer = new BatchBuffer(this.bufferDir, 5, "DataID.dmp");
        }
    }
}
