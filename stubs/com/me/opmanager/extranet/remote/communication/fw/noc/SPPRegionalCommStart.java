// The host server's part, as a short start: registers a module that prints every frame it is
// handed, starts the back end and serves it over RMI until the process stops.
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataListener;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ListenerRegistration;

import java.io.StringWriter;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class SPPRegionalCommStart
{
    // held so the registry stays reachable for as long as the process runs
    private static Registry registry;

    public static void main(String[] args) throws Exception
    {
        ListenerRegistration.addListener(new DataListener()
        {
            public void processData(DataObject dataObject, String regionID) throws Exception
            {
                Object data = dataObject.getObjectData();

                if (dataObject.getDataType() == 1)
                {
                    StringWriter xml = new StringWriter();
                    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(dataObject.getElementData()), new StreamResult(xml));
                    data = xml;
                }

                System.out.println("Module got frame: type " + dataObject.getNotificationType() + ", region " + regionID + ", data " + data);
            }
        });

        SPPRegionalCommAPI api = SPPRegionalCommBE.getInstance();
        Remote stub = UnicastRemoteObject.exportObject(api, 0);
        registry = LocateRegistry.createRegistry(Integer.getInteger("rmiPort", 1099).intValue());
        registry.bind("SPPRegionalCommAPI", stub);

        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            public void run()
            {
                SPPRegionalCommBE.getCommBEInstance().shutDown();
            }
        });

        System.out.println("Back end bound as SPPRegionalCommAPI on port " + Integer.getInteger("rmiPort", 1099));
    }
}
