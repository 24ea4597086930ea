/*
 * Defines a Binder callback contract with thirteen calls, plus both ends of its cross-process
 * transport. A caller holding an IBinder uses Stub.asInterface to get either the local
 * implementation or a Proxy. Each Proxy method writes the interface token and its arguments into a
 * Parcel, sends a numbered transaction, and reads back an exception header; the two boolean
 * queries also read back an int result. On the receiving side, Stub.onTransact checks the token,
 * reads the arguments in the same order, calls the abstract method a subclass supplies, and writes
 * the reply. The transaction numbers, the argument order and the descriptor string must stay
 * identical on both sides, or calls reach the wrong method or are rejected.
 */
package com.htc.mirrorlinkserver.model;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method can throw RemoteException because, through a Proxy, it runs as a blocking call into
 * another process. Boolean arguments travel as ints, and Bundle arguments may be null.
 */
public interface VncCommonApiCallback extends IInterface {
    boolean hasFeature(int id) throws RemoteException;

    boolean isSupported(int id) throws RemoteException;

    void notifyData(Bundle data) throws RemoteException;

    void notifyEvent(Bundle data) throws RemoteException;

    void notifyInfo(Bundle data) throws RemoteException;

    void notifyStatus(Bundle data) throws RemoteException;

    void onErrorCode(int errorCode) throws RemoteException;

    void setConnected(boolean connected) throws RemoteException;

    void setDisplayOption(int pipRatio, int bpp, boolean forceBpp) throws RemoteException;

    void setEnabled(boolean enabled) throws RemoteException;

    void setState(int state) throws RemoteException;

    void setVisible(boolean visible) throws RemoteException;

    void setViewport(int dtw, int dth, int vtw, int vth, int vx, int vy) throws RemoteException;

    /**
     * This is the receiving end: a concrete subclass implements the callback methods, and Binder
     * routes each incoming transaction to onTransact, which unpacks it and calls them.
     */
    abstract class Stub extends Binder implements VncCommonApiCallback {
        public Stub() {
            // Registers this object under the descriptor string, so queryLocalInterface in the
            // same process returns it and incoming parcels can be checked against the same string.
            this.attachInterface(this, "com.htc.mirrorlinkserver.common.IVncCommonApiCB");
        }

        /**
         * Returns null for a null binder. Returns the object itself when the binder is local and
         * already implements this interface. Otherwise wraps the binder in a Proxy that marshals
         * each call.
         */
        public static VncCommonApiCallback asInterface(IBinder binder) {
            VncCommonApiCallback result;
            if(binder == null) {
                result = null;
            }
            else {
                IInterface localInterface = binder.queryLocalInterface("com.htc.mirrorlinkserver.common.IVncCommonApiCB");
                // A same-process binder yields its own Stub here, so calls skip parceling entirely
                // and Bundles are handed over as the same object.
                if(localInterface != null && localInterface instanceof VncCommonApiCallback) {
                    result = ((VncCommonApiCallback)localInterface);
                }
                else {
                    // A remote binder, or a local one registered under another descriptor, has no
                    // matching local interface, so every call goes through the Proxy's transact
                    // path.
                    result = new VncCommonApiCallback.Stub.Proxy(binder);
                }
            }

            return result;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches by transaction code. Each numbered case must read its arguments in the exact
         * order the matching Proxy method wrote them, after enforceInterface has consumed the
         * token. Every code handled in this switch returns true.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean handled = true;
            boolean resultValue = false;
            boolean flag = false;
            // The Bundle cases share this variable. It stays null when the sender wrote the 0
            // marker, so a null Bundle on the Proxy side arrives here as null.
            Bundle bundle = null;
            switch(code) {
                case 1: {
                    data.enforceInterface("com.htc.mirrorlinkserver.common.IVncCommonApiCB");
                    // Booleans are read as ints, and any nonzero value means true; the Proxy sends
                    // 1 or 0.
                    if(data.readInt() != 0) {
                        flag = true;
                    }

                    this.setConnected(flag);
                    reply.writeNoException();
                    break;
                }
                case 2: {
                    data.enforceInterface("com.htc.mirrorlinkserver.common.IVncCommonApiCB");
                    if(data.readInt() != 0) {
                        flag = true;
                    }

                    this.setEnabled(flag);
                    reply.writeNoException();
                    break;
                }
                case 3: {
                    data.enforceInterface("com.htc.mirrorlinkserver.common.IVncCommonApiCB");
                    if(data.readInt() != 0) {
                        flag = true;
                    }

                    this.setVisible(flag);
                    reply.writeNoException();
                    break;
                }
                case 4: {
                    data.enforceInterface("com.htc.mirrorlinkserver.common.IVncCommonApiCB");
                    // The int marker before a Bundle says whether one follows. For a nonzero
                    // marker the Bundle is rebuilt from the following bytes; for 0 nothing more is
                    // read.
                    if(data.readInt() != 0) {
                        bundle = android.os.Bundle.CREATOR.createFromParcel(data);
                    }

                    this.notifyEvent(bundle);
                    reply.writeNoException();
                    break;
                }
                case 5: {
                    data.enforceInterface("com.htc.mirrorlinkserver.common.IVncCommonApiCB");
                    if(data.readInt() != 0) {
                        bundle = android.os.Bundle.CREATOR.createFromParcel(data);
                    }

                    this.notifyStatus(bundle);
                    reply.writeNoException();
                    break;
                }
                case 6: {
                    data.enforceInterface("com.htc.mirrorlinkserver.common.IVncCommonApiCB");
                    if(data.readInt() != 0) {
                        bundle = android.os.Bundle.CREATOR.createFromParcel(data);
                    }

                    this.notifyInfo(bundle);
                    reply.writeNoException();
                    break;
                }
                case 7: {
                    data.enforceInterface("com.htc.mirrorlinkserver.common.IVncCommonApiCB");
                    if(data.readInt() != 0) {
                        bundle = android.os.Bundle.CREATOR.createFromParcel(data);
                    }

                    this.notifyData(bundle);
                    reply.writeNoException();
                    break;
                }
                case 8: {
                    data.enforceInterface("com.htc.mirrorlinkserver.common.IVncCommonApiCB");
                    this.setState(data.readInt());
                    reply.writeNoException();
                    break;
                }
                case 9: {
                    data.enforceInterface("com.htc.mirrorlinkserver.common.IVncCommonApiCB");
                    // The two query cases write the no-exception header first and then the answer
                    // as an int. This matches the Proxy's readException followed by readInt.
                    boolean supported = this.isSupported(data.readInt());
                    reply.writeNoException();
                    if(supported) {
                        resultValue = true;
                    }

                    // For example, isSupported returning true writes 1, and the Proxy's readInt !=
                    // 0 turns it back into true.
                    reply.writeInt(resultValue ? 1 : 0);
                    break;
                }
                case 10: {
                    data.enforceInterface("com.htc.mirrorlinkserver.common.IVncCommonApiCB");
                    // Java evaluates arguments left to right, so the three reads map to pipRatio,
                    // bpp and forceBpp in the order the Proxy wrote them.
                    this.setDisplayOption(data.readInt(), data.readInt(), data.readInt() != 0 ? true : false);
                    reply.writeNoException();
                    break;
                }
                case 11: {
                    data.enforceInterface("com.htc.mirrorlinkserver.common.IVncCommonApiCB");
                    // The six ints arrive in the order dtw, dth, vtw, vth, vx, vy. Reordering
                    // either this call or the Proxy's writes would swap values silently, since all
                    // of them are plain ints.
                    this.setViewport(data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    break;
                }
                case 12: {
                    data.enforceInterface("com.htc.mirrorlinkserver.common.IVncCommonApiCB");
                    this.onErrorCode(data.readInt());
                    reply.writeNoException();
                    break;
                }
                case 13: {
                    data.enforceInterface("com.htc.mirrorlinkserver.common.IVncCommonApiCB");
                    boolean featurePresent = this.hasFeature(data.readInt());
                    reply.writeNoException();
                    if(featurePresent) {
                        flag = true;
                    }

                    reply.writeInt(flag ? 1 : 0);
                    break;
                }
                // For this code the reply holds only the descriptor string, with no token check
                // and no exception header.
                case 1598968902: {
                    reply.writeString("com.htc.mirrorlinkserver.common.IVncCommonApiCB");
                    break;
                }
                // Codes not listed here go to Binder's own handling, and its result becomes the
                // return value.
                default: {
                    handled = super.onTransact(code, data, reply, flags);
                }
            }

            return handled;
        }

        /**
         * This is the sending end: it wraps a binder for another process and turns each interface
         * call into a blocking transaction, using the code the Stub's switch expects.
         */
        private static class Proxy implements VncCommonApiCallback {
            /**
             * Each transaction is sent to this binder. It is also what asBinder reports, so the
             * proxy stands for the remote object wherever an IBinder is needed.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                super();
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Sends code 13 with the id and waits for the reply, where a nonzero int means true.
             * readException rethrows any exception the receiving side recorded before the result
             * is read, so a returned false is always the remote answer.
             */
            public boolean hasFeature(int id) throws RemoteException {
                boolean result = false;
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must come first, because the Stub's enforceInterface reads and
                    // checks it before any argument.
                    request.writeInterfaceToken("com.htc.mirrorlinkserver.common.IVncCommonApiCB");
                    request.writeInt(id);
                    // Flags 0 makes this a two-way call, so the reply parcel is filled before
                    // transact returns.
                    this.remote.transact(13, request, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    }
                }
                finally {
                    // Both parcels go back to the pool even when transact or readException throws;
                    // neither may be used after recycle.
                    reply.recycle();
                    request.recycle();
                }

                return result;
            }

            /**
             * Works the same way as hasFeature but uses code 9. Keeping the two codes distinct is
             * what routes the id to isSupported rather than hasFeature on the receiving side.
             */
            public boolean isSupported(int id) throws RemoteException {
                boolean result = false;
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken("com.htc.mirrorlinkserver.common.IVncCommonApiCB");
                    request.writeInt(id);
                    this.remote.transact(9, request, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    }
                }
                finally {
                    reply.recycle();
                    request.recycle();
                }

                return result;
            }

            public void notifyData(Bundle data) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken("com.htc.mirrorlinkserver.common.IVncCommonApiCB");
                    // Writes a 1 marker followed by the Bundle's contents, or a lone 0 for null,
                    // so the Stub rebuilds a null Bundle as null.
                    if(data != null) {
                        request.writeInt(1);
                        data.writeToParcel(request, 0);
                    }
                    else {
                        request.writeInt(0);
                    }

                    // The Stub maps code 7 to notifyData; the reply carries only the exception
                    // header.
                    this.remote.transact(7, request, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            /**
             * Uses the same Bundle encoding as notifyData, sent under code 4 for notifyEvent.
             */
            public void notifyEvent(Bundle data) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken("com.htc.mirrorlinkserver.common.IVncCommonApiCB");
                    if(data != null) {
                        request.writeInt(1);
                        data.writeToParcel(request, 0);
                    }
                    else {
                        request.writeInt(0);
                    }

                    this.remote.transact(4, request, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            /**
             * Uses the same Bundle encoding, with code 6 for notifyInfo.
             */
            public void notifyInfo(Bundle data) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken("com.htc.mirrorlinkserver.common.IVncCommonApiCB");
                    if(data != null) {
                        request.writeInt(1);
                        data.writeToParcel(request, 0);
                    }
                    else {
                        request.writeInt(0);
                    }

                    this.remote.transact(6, request, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            /**
             * Uses the same Bundle encoding, with code 5 for notifyStatus.
             */
            public void notifyStatus(Bundle data) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken("com.htc.mirrorlinkserver.common.IVncCommonApiCB");
                    if(data != null) {
                        request.writeInt(1);
                        data.writeToParcel(request, 0);
                    }
                    else {
                        request.writeInt(0);
                    }

                    this.remote.transact(5, request, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            /**
             * Passes the error code as a raw int under code 12; neither side checks its range.
             */
            public void onErrorCode(int errorCode) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken("com.htc.mirrorlinkserver.common.IVncCommonApiCB");
                    request.writeInt(errorCode);
                    this.remote.transact(12, request, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            /**
             * Encodes the flag as 1 or 0 and sends code 1. For example, setConnected(false) writes
             * 0, which the Stub reads back as false.
             */
            public void setConnected(boolean connected) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    int value = 0;
                    request.writeInterfaceToken("com.htc.mirrorlinkserver.common.IVncCommonApiCB");
                    if(connected) {
                        value = 1;
                    }

                    request.writeInt(value);
                    this.remote.transact(1, request, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            /**
             * Writes pipRatio, bpp and the forceBpp flag (as 1 or 0), in that order, under code
             * 10; the Stub reads them back in the same order.
             */
            public void setDisplayOption(int pipRatio, int bpp, boolean forceBpp) throws RemoteException {
                int value = 0;
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken("com.htc.mirrorlinkserver.common.IVncCommonApiCB");
                    request.writeInt(pipRatio);
                    request.writeInt(bpp);
                    if(forceBpp) {
                        value = 1;
                    }

                    request.writeInt(value);
                    this.remote.transact(10, request, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            /**
             * Sends code 2 with the boolean as 1 or 0, the same layout as setConnected.
             */
            public void setEnabled(boolean enabled) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    int value = 0;
                    request.writeInterfaceToken("com.htc.mirrorlinkserver.common.IVncCommonApiCB");
                    if(enabled) {
                        value = 1;
                    }

                    request.writeInt(value);
                    this.remote.transact(2, request, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            /**
             * Passes the state as a raw int under code 8, with no check of its value.
             */
            public void setState(int state) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken("com.htc.mirrorlinkserver.common.IVncCommonApiCB");
                    request.writeInt(state);
                    this.remote.transact(8, request, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            /**
             * Starts from 1 and clears it for false, which gives the same 1/0 encoding as the
             * other boolean calls; sent under code 3.
             */
            public void setVisible(boolean visible) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    int value = 1;
                    request.writeInterfaceToken("com.htc.mirrorlinkserver.common.IVncCommonApiCB");
                    if(!visible) {
                        value = 0;
                    }

                    request.writeInt(value);
                    this.remote.transact(3, request, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            /**
             * Writes the six ints under code 11 in parameter order. The Stub's argument list reads
             * them in that same order, so the two must change together.
             */
            public void setViewport(int dtw, int dth, int vtw, int vth, int vx, int vy) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken("com.htc.mirrorlinkserver.common.IVncCommonApiCB");
                    request.writeInt(dtw);
                    request.writeInt(dth);
                    request.writeInt(vtw);
                    request.writeInt(vth);
                    request.writeInt(vx);
                    request.writeInt(vy);
                    this.remote.transact(11, request, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    request.recycle();
                }
            }
        }

    }
}
