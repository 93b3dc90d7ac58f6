/*
 * Client-side Binder proxy for IDeviceidInterface. Each call obtains request and reply Parcels,
 * writes the interface token and sends a transaction. Its code, 1 to 6, selects the method in
 * DeviceidStub.onTransact, and the proxy then reads the result. If transact returns false and
 * getDefaultImpl() returns an object, the call is handed to that object instead. Both Parcels are
 * recycled in the finally block on every path, including early returns and exceptions.
 */
package com.ixreza.deviceid;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class DeviceidProxy implements IDeviceidInterface {

  /**
   * 服务端的Binder对象
   * */
  private IBinder remote;

  DeviceidProxy(IBinder paramIBinder) {
    this.remote = paramIBinder;
  }

  @Override
  public final IBinder asBinder() {
    return this.remote;
  }

  /**
   * 返回oaid
   */
  @Override
  public final String getOaid() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      // The stub checks this token with enforceInterface before it runs the call, so the two
      // strings must be equal.
      data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
      if (!this.remote.transact(1, data, reply, 0) && DeviceidStub.getDefaultImpl() != null)
        return DeviceidStub.getDefaultImpl().getOaid();
      // readException rethrows any exception the remote side reported. Only after that is the
      // value read, in the order the stub wrote them.
      reply.readException();
      return reply.readString();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public final String getVaid() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
      if (!this.remote.transact(2, data, reply, 0) && DeviceidStub.getDefaultImpl() != null)
        return DeviceidStub.getDefaultImpl().getVaid();
      reply.readException();
      return reply.readString();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public final boolean isSupported() throws RemoteException {
    boolean supported = false;
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
      if (!this.remote.transact(3, data, reply, 0) && DeviceidStub.getDefaultImpl() != null)
        return DeviceidStub.getDefaultImpl().isSupported();
      reply.readException();
      // The stub writes 1 or 0, and any non-zero int counts as supported.
      if (reply.readInt() != 0)
        supported = true;
      return supported;
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public final String getOaidForPackage(String paramString) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
      // The package name follows the token, in the same order that case 4 of the stub reads them.
      data.writeString(paramString);
      if (!this.remote.transact(4, data, reply, 0) && DeviceidStub.getDefaultImpl() != null)
        return DeviceidStub.getDefaultImpl().getOaidForPackage(paramString);
      reply.readException();
      return reply.readString();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public final String getVaidForPackage(String paramString) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
      data.writeString(paramString);
      // Code 5 maps to getVaidForPackage in the stub, so the numbers on both sides must stay in
      // step.
      if (!this.remote.transact(5, data, reply, 0) && DeviceidStub.getDefaultImpl() != null)
        return DeviceidStub.getDefaultImpl().getVaidForPackage(paramString);
      reply.readException();
      return reply.readString();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public final String getAaidForPackage(String paramString) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
      data.writeString(paramString);
      if (!this.remote.transact(6, data, reply, 0) && DeviceidStub.getDefaultImpl() != null)
        return DeviceidStub.getDefaultImpl().getAaidForPackage(paramString);
      reply.readException();
      return reply.readString();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }
}
