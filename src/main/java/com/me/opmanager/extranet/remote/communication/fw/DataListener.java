package com.me.opmanager.extranet.remote.communication.fw;

/**
 * Implemented by the host's modules that take the frames the back end hands on.
 */
public interface DataListener
{
    public void processData(DataObject dataObject, String regionID) throws Exception;
}
