/*
 * Builds and reads the small DOM trees used as frame element data. Property sets become the
 * attributes of a single element. createDocElement wraps a copy of an element in a Root element in
 * a new document, and getFirstChild finds the first child element.
 */
package com.me.opmanager.extranet.utils.common;

import java.util.Enumeration;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers for the element data of frames.
 */
public class XmlParseUtil
{
    public static Document createNewDocument()
    {
        try
        {
            // A new empty document is made on each call. Configuration failures are turned into
            // unchecked exceptions.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        }
        catch (Exception e)
        {
            throw new IllegalStateException("No XML document builder", e);
        }
    }

    /**
     * An element named tag with one attribute per property.
     */
    public static Element createNodeFromProperties(Properties props, String tag)
    {
        // The element belongs to a new document but is not attached to it. createDocElement
        // imports a copy rather than moving it.
        Element element = createNewDocument().createElement(tag);
        Enumeration names = props.propertyNames();

        // propertyNames also returns names that come only from the Properties defaults, so
        // defaults become attributes too.
        while (names.hasMoreElements())
        {
            String name = (String)names.nextElement();
            // Names must be valid XML names, or DOM setAttribute throws a DOMException.
            element.setAttribute(name, props.getProperty(name));
        }

        return element;
    }

    /**
     * A new document whose root, Root, holds a copy of the element; returns that root.
     */
    public static Element createDocElement(Element element)
    {
        Document doc = createNewDocument();
        Element root = doc.createElement("Root");
        doc.appendChild(root);
        // A deep import is needed because the element belongs to another document. The source
        // element is not changed.
        root.appendChild(doc.importNode(element, true));
        // The root is returned rather than the document, so the frame's text includes the Root
        // wrapper and the reader's document element is Root.
        return root;
    }

    public static Element getFirstChild(Element element)
    {
        // Skips text and comment nodes, such as whitespace before the first element.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                return (Element)node;
            }
        }

        return null;
    }
}
