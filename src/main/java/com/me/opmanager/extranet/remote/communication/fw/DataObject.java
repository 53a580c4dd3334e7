/*
 * Carries one frame between a probe and the central server: its region, notification type,
 * priority, file ID, user properties, and one payload. The payload is either a serializable object
 * (dataType 0) or XML text (dataType 1). Only same-package code can set the payload, through
 * setData, so the type and the two payload fields are always set together. getElementData turns
 * the stored text back into a DOM element on demand, which keeps the frame serializable.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.io.Serializable;
import java.io.StringReader;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * One frame between a probe and the central server. Element data travels as XML text, since a
 * DOM element cannot be serialized.
 */
public class DataObject implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String regionID;
    // 0 object data, 1 element data
    private int dataType;
    private int notificationType;
    private int dataPriority;
    private Object objectData;
    private String elementData;
    private Properties userProperties;
    private long fileID;

    /**
     * Package-private so only the builders in DataObjectUtil set the payload; they pass null for
     * whichever of objectData and elementData the type does not use.
     */
    void setData(int dataType, Object objectData, String elementData)
    {
        this.dataType = dataType;
        this.objectData = objectData;
        this.elementData = elementData;
    }

    public String getRegionID()
    {
        return regionID;
    }

    public void setRegionID(String regionID)
    {
        this.regionID = regionID;
    }

    public int getDataType()
    {
        return dataType;
    }

    public int getNotificationType()
    {
        return notificationType;
    }

    public void setNotificationType(int notificationType)
    {
        this.notificationType = notificationType;
    }

    public int getDataPriority()
    {
        return dataPriority;
    }

    public void setDataPriority(int dataPriority)
    {
        this.dataPriority = dataPriority;
    }

    public Object getObjectData()
    {
        return objectData;
    }

    /**
     * Parses the element data afresh on every call; null when the frame holds none.
     */
    public Element getElementData()
    {
        // Object frames (dataType 0) hold no XML text, so they end here too.
        if (elementData == null)
        {
            return null;
        }

        try
        {
            // Each call builds a new document, so edits to the returned element are not kept in
            // the frame. A second call returns a separate copy.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(elementData))).getDocumentElement();
        }
        catch (Exception e)
        {
            // A parse failure returns null, the same result as a frame with no element data, so
            // callers cannot tell the two apart from the result alone.
            OpManagerLogger.DISTERR.fail("Unable to parse the element data of region " + regionID, e);
            return null;
        }
    }

    public Properties getUserProperties()
    {
        return userProperties;
    }

    public void setUserProperties(Properties userProperties)
    {
        this.userProperties = userProperties;
    }

    public long getFileID()
    {
        return fileID;
    }

    public void setFileID(long fileID)
    {
        this.fileID = fileID;
    }
}
