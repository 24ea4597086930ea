/*
 * Defines a two-call Binder callback that carries key and pointer input, with Stub receiving
 * transactions and Proxy sending them. Proxy writes the interface token and arguments and waits
 * for the reply. Stub.onTransact checks the token, reads the arguments in the same order and calls
 * the subclass's onPointerEvent or onKeyEvent. Codes 1 and 2 and the descriptor string must match
 * on both ends.
 */
package com.htc.mirrorlinkserver.model;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface VncServerCallback
  extends IInterface
{
  public abstract void onKeyEvent(int keyCode)
    throws RemoteException;
  
  public abstract void onPointerEvent(byte first, byte second)
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements VncServerCallback
  {
    public Stub()
    {
      attachInterface(this, "com.htc.mirrorlinkserver.common.IVncServerCB");
    }
    
    /**
     * Returns null for a null binder. Returns the same-process implementation when the binder is
     * registered under this descriptor, and a Proxy otherwise.
     */
    public static VncServerCallback asInterface(IBinder binder)
    {
      VncServerCallback result;
      if (binder == null)
      {
        result = null;
      }
      else
      {
        IInterface localInterface = binder.queryLocalInterface("com.htc.mirrorlinkserver.common.IVncServerCB");
        if ((localInterface != null) && ((localInterface instanceof VncServerCallback))) {
          result = (VncServerCallback)localInterface;
        } else {
          result = new Proxy(binder);
        }
      }
      return result;
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    /**
     * Code 1 carries two bytes for onPointerEvent, and code 2 carries one int for onKeyEvent. Any
     * other code except the descriptor query falls through to Binder's own handling.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      boolean handled = true;
      switch (code)
      {
      default: 
        return super.onTransact(code, data, reply, flags);
      case 1: 
        data.enforceInterface("com.htc.mirrorlinkserver.common.IVncServerCB");
        // The first readByte is evaluated first and becomes first, matching the Proxy's write
        // order.
        onPointerEvent(data.readByte(), data.readByte());
        reply.writeNoException();
        break;
      case 2: 
        data.enforceInterface("com.htc.mirrorlinkserver.common.IVncServerCB");
        onKeyEvent(data.readInt());
        reply.writeNoException();
        break;
      // Replies with only the descriptor string, with no token check and no exception header.
      case 1598968902: 
        reply.writeString("com.htc.mirrorlinkserver.common.IVncServerCB");
      }
      return handled;
    }
    
    private static class Proxy
      implements VncServerCallback
    {
      private IBinder remote;
      
      Proxy(IBinder remote)
      {
        this.remote = remote;
      }
      
      public IBinder asBinder()
      {
        return this.remote;
      }
      
      public void onKeyEvent(int keyCode)
        throws RemoteException
      {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          request.writeInterfaceToken("com.htc.mirrorlinkserver.common.IVncServerCB");
          request.writeInt(keyCode);
          this.remote.transact(2, request, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          request.recycle();
        }
      }
      
      /**
       * Sends two single bytes under code 1. Swapping the writes here or the reads in the Stub
       * would silently swap first and second.
       */
      public void onPointerEvent(byte first, byte second)
        throws RemoteException
      {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          request.writeInterfaceToken("com.htc.mirrorlinkserver.common.IVncServerCB");
          request.writeByte(first);
          request.writeByte(second);
          this.remote.transact(1, request, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          request.recycle();
        }
      }
    }
  }
}
