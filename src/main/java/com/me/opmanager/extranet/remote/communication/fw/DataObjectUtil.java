/*
 * Builds DataObject frames. An element is written out as XML text, giving a dataType 1 frame. A
 * serializable object, or a Properties set, gives a dataType 0 frame. Region, priority and
 * notification type are left unset for the caller to fill in.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import java.io.NotSerializableException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Properties;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Builds frames from element, object or properties data.
 */
public class DataObjectUtil
{
    public static DataObject getDataObject(Element element)
    {
        StringWriter xml = new StringWriter();

        try
        {
            // An identity transform writes the element and its whole subtree as text.
            // DataObject.getElementData later parses that text, and the element becomes the root
            // of the parsed document.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(element), new StreamResult(xml));
        }
        catch (Exception e)
        {
            // A transform failure becomes unchecked, so no caller has to declare it.
            throw new IllegalStateException("Unable to write element " + element.getTagName(), e);
        }

        DataObject dataObject = new DataObject();
        dataObject.setData(1, null, xml.toString());
        return dataObject;
    }

    public static DataObject getDataObject(Object object) throws NotSerializableException
    {
        // A null object fails this instanceof test too, so null throws with the message "null"
        // instead of giving a frame with no payload.
        if (!(object instanceof Serializable))
        {
            throw new NotSerializableException(String.valueOf(object));
        }

        DataObject dataObject = new DataObject();
        dataObject.setData(0, object, null);
        return dataObject;
    }

    /**
     * userProps true carries the properties as the frame's user properties, false as its object
     * data.
     */
    public static DataObject getDataObject(Properties props, boolean userProps)
    {
        DataObject dataObject = new DataObject();
        // With userProps true the object data is null, so getObjectData returns null and the
        // properties come back only from getUserProperties.
        dataObject.setData(0, userProps ? null : props, null);

        if (userProps)
        {
            dataObject.setUserProperties(props);
        }

        return dataObject;
    }
}
