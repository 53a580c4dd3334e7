/*
 * The RMI remote interface a probe calls. Every call can throw RemoteException, and DataObject
 * frames are passed by serialization. In the test, each transferDataToReg is followed by
 * deleteBuffer before the next fetch.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The calls a probe makes on the central server's back end.
 */
public interface SPPRegionalCommAPI extends Remote
{
    public DataObject transferDataToNOC(DataObject dataObject, String regionID) throws RemoteException;

    public DataObject transferDataToNOC(DataObject dataObject, String regionID, boolean registrationOnly) throws RemoteException;

    public DataObject transferDataToReg(String regionID) throws RemoteException;

    public void deleteBuffer(String regionID) throws RemoteException;
}
