/*
 * Checks the replies to notification type 5001 plug-in requests, where the operation property
 * picks the answer. With apm.installed unset, only the not-installed flag comes back. Once it is
 * set, installation info gives the build and edition, and registration properties give the SSL
 * port and probe key, all read from system properties. An unknown operation yields empty
 * properties.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PluginInformationTest
{
    /**
     * Sends the operation as properties and returns the reply's user properties, which hold the
     * answer.
     */
    private static Properties plugin(String operation) throws Exception
    {
        Properties request = new Properties();
        request.setProperty("operation", operation);
        DataObject dataObject = DataObjectUtil.getDataObject(request, false);
        dataObject.setNotificationType(5001);
        return SPPRegionalCommBE.getInstance().transferDataToNOC(dataObject, "P1").getUserProperties();
    }

    @Test
    void answerPluginInformation() throws Exception
    {
        System.setProperty("apm.build", "1200");
        System.setProperty("apm.sslPort", "8443");
        System.setProperty("apm.probeKey", "k1");
        BackEnd.start();

        // Before apm.installed is set, this single entry is the whole reply.
        assertEquals("{isAPMInstalledInCentral=false}", plugin("getInstallationInfo").toString());
        System.setProperty("apm.installed", "true");
        System.setProperty("apm.edition", "ENTERPRISE");
        Properties installed = plugin("getInstallationInfo");
        assertEquals("1200", installed.getProperty("version"));
        assertEquals("ENTERPRISE", installed.getProperty("edition"));
        Properties registration = plugin("getRegistrationProperties");
        assertEquals("8443", registration.getProperty("port"));
        assertEquals("k1", registration.getProperty("probeKey"));
        assertEquals(0, plugin("other").size());
    }
}
