/*
 * Binder interface for reading device identifiers; DeviceidProxy calls its methods remotely and
 * DeviceidStub dispatches them by transaction codes 1 to 6.
 */
package com.ixreza.deviceid;

import android.os.IInterface;
import android.os.RemoteException;

public interface IDeviceidInterface extends IInterface {

  String getOaid() throws RemoteException;

  String getVaid() throws RemoteException;

  String getAaidForPackage(String s) throws RemoteException;

  String getOaidForPackage(String s) throws RemoteException;

  String getVaidForPackage(String s) throws RemoteException;

  boolean isSupported() throws RemoteException;
}
