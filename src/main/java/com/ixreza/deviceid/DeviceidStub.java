/*
 * Server-side Binder base for IDeviceidInterface; a concrete service subclasses it to supply the
 * six methods. asInterface turns an IBinder into a usable interface: null stays null, a local
 * object registered under the descriptor is returned directly, and anything else is wrapped in a
 * DeviceidProxy. onTransact unpacks each numbered call, verifies the interface token, calls the
 * matching method and writes a no-exception marker followed by the result.
 */
package com.ixreza.deviceid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class DeviceidStub extends Binder implements IDeviceidInterface {
  /**
   * 构建远程代理对象
   */
  public static IDeviceidInterface asInterface(IBinder obj) {
    if (obj == null)
      return null;
    IInterface iInterface = obj.queryLocalInterface("com.zui.deviceidservice.IDeviceidInterface");
    if (iInterface != null && iInterface instanceof IDeviceidInterface)
      return (IDeviceidInterface)iInterface;
    return new DeviceidProxy(obj);
  }

  /**
   * 获取默认实现
   */
  public static IDeviceidInterface getDefaultImpl() {
    return null;
  }

  /**
   * onTransact根据code调用不同的接口
   */
  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    String str;
    boolean bool;
    // This one code is answered with just the descriptor string, and unknown codes fall back to
    // Binder's default handling.
    if (code != 1598968902) {
      switch (code) {
        default:
          return super.onTransact(code, data, reply, flags);
        case 6:
          data.enforceInterface("com.zui.deviceidservice.IDeviceidInterface");
          str = getAaidForPackage(data.readString());
          reply.writeNoException();
          reply.writeString(str);
          return true;
        case 5:
          data.enforceInterface("com.zui.deviceidservice.IDeviceidInterface");
          str = getVaidForPackage(data.readString());
          reply.writeNoException();
          reply.writeString(str);
          return true;
        case 4:
          data.enforceInterface("com.zui.deviceidservice.IDeviceidInterface");
          str = getOaidForPackage(data.readString());
          reply.writeNoException();
          reply.writeString(str);
          return true;
        case 3:
          data.enforceInterface("com.zui.deviceidservice.IDeviceidInterface");
          bool = isSupported();
          reply.writeNoException();
          // Booleans travel as an int of 1 or 0, which DeviceidProxy.isSupported reads back.
          reply.writeInt(bool ? 1 : 0);
          return true;
        case 2:
          data.enforceInterface("com.zui.deviceidservice.IDeviceidInterface");
          str = getVaid();
          reply.writeNoException();
          reply.writeString(str);
          return true;
        // Case 1 leaves the switch and is handled by the getOaid code that follows it.
        case 1:
          break;
      }
      data.enforceInterface("com.zui.deviceidservice.IDeviceidInterface");
      str = getOaid();
      reply.writeNoException();
      reply.writeString(str);
      return true;
    }
    reply.writeString("com.zui.deviceidservice.IDeviceidInterface");
    return true;
  }
}
