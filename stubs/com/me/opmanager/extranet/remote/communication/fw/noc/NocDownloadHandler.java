// Stand-in for the host's download handler: answers with a frame holding the request it got.
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import org.w3c.dom.Element;

public class NocDownloadHandler
{
    private static final NocDownloadHandler INSTANCE = new NocDownloadHandler();

    public static NocDownloadHandler getInstance()
    {
        return INSTANCE;
    }

    public DataObject processDownloadRequest(Element request)
    {
        DataObject dataObject = DataObjectUtil.getDataObject(XmlParseUtil.createDocElement(request));
        dataObject.setRegionID(request.getAttribute("regionID"));
        return dataObject;
    }
}
