package com.ixreza.deviceid;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * This is the client side of the binder interface. Every call writes the descriptor token and then
 * its arguments, then reads the exception header before the result.
 */
final class DeviceidProxy implements IDeviceidInterface {

  /**
   * 服务端的Binder对象
   * */
  private IBinder remote;

  /**
   * The proxy keeps this binder for its whole life, and asBinder returns the same object.
   */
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
    // Both parcels come from the pool and are recycled in finally, so neither may be used after
    // the method returns.
    Parcel parcel1 = Parcel.obtain();
    Parcel parcel2 = Parcel.obtain();
    try {
      parcel1.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
      // transact returns false when the code is not handled. Because getDefaultImpl is always
      // null, the reply is still read.
      if (!this.remote.transact(1, parcel1, parcel2, 0) && DeviceidStub.getDefaultImpl() != null)
        return DeviceidStub.getDefaultImpl().getOaid();
      // readException rethrows any failure the service wrote into the reply, before the result is
      // read.
      parcel2.readException();
      return parcel2.readString();
    } finally {
      parcel2.recycle();
      parcel1.recycle();
    }
  }

  @Override
  public final String getVaid() throws RemoteException {
    Parcel parcel1 = Parcel.obtain();
    Parcel parcel2 = Parcel.obtain();
    try {
      parcel1.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
      if (!this.remote.transact(2, parcel1, parcel2, 0) && DeviceidStub.getDefaultImpl() != null)
        return DeviceidStub.getDefaultImpl().getVaid();
      parcel2.readException();
      return parcel2.readString();
    } finally {
      parcel2.recycle();
      parcel1.recycle();
    }
  }

  @Override
  public final boolean isSupported() throws RemoteException {
    boolean bool2 = false;
    Parcel parcel1 = Parcel.obtain();
    Parcel parcel2 = Parcel.obtain();
    try {
      parcel1.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
      IBinder iBinder = this.remote;
      if (!iBinder.transact(3, parcel1, parcel2, 0) && DeviceidStub.getDefaultImpl() != null)
        return DeviceidStub.getDefaultImpl().isSupported();
      parcel2.readException();
      // Any non-zero int counts as supported.
      if (parcel2.readInt() != 0)
        bool2 = true;
      return bool2;
    } finally {
      parcel2.recycle();
      parcel1.recycle();
    }
  }

  @Override
  public final String getOaidForPackage(String paramString) throws RemoteException {
    Parcel parcel1 = Parcel.obtain();
    Parcel parcel2 = Parcel.obtain();
    try {
      parcel1.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
      // The argument order must match the stub: the token first, then the package name string.
      parcel1.writeString(paramString);
      if (!this.remote.transact(4, parcel1, parcel2, 0) && DeviceidStub.getDefaultImpl() != null)
        return DeviceidStub.getDefaultImpl().getOaidForPackage(paramString);
      parcel2.readException();
      return parcel2.readString();
    } finally {
      parcel2.recycle();
      parcel1.recycle();
    }
  }

  @Override
  public final String getVaidForPackage(String paramString) throws RemoteException {
    Parcel parcel1 = Parcel.obtain();
    Parcel parcel2 = Parcel.obtain();
    try {
      parcel1.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
      parcel1.writeString(paramString);
      if (!this.remote.transact(5, parcel1, parcel2, 0) && DeviceidStub.getDefaultImpl() != null)
        return DeviceidStub.getDefaultImpl().getVaidForPackage(paramString);
      parcel2.readException();
      return parcel2.readString();
    } finally {
      parcel2.recycle();
      parcel1.recycle();
    }
  }

  @Override
  public final String getAaidForPackage(String paramString) throws RemoteException {
    Parcel parcel1 = Parcel.obtain();
    Parcel parcel2 = Parcel.obtain();
    try {
      parcel1.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
      parcel1.writeString(paramString);
      if (!this.remote.transact(6, parcel1, parcel2, 0) && DeviceidStub.getDefaultImpl() != null)
        return DeviceidStub.getDefaultImpl().getAaidForPackage(paramString);
      parcel2.readException();
      return parcel2.readString();
    } finally {
      parcel2.recycle();
      parcel1.recycle();
    }
  }
}
