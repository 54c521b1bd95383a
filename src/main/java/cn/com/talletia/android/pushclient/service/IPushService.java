/*
 * Hand-written in the shape the aidl tool generates from IPushService.aidl:
 *   interface IPushService {
 *       boolean register(in Bundle mBundle, String userId, String appId, String packageName);
 *       boolean unregister(in Bundle mBundle, String userId, String appId, String packageName);
 *       boolean queryRegister(in Bundle mBundle, String userId, String appId, String packageName);
 *       void sendMessage(in Bundle mBundle, String userId, String appId, String packageName, in PushMessage msg);
 *       boolean isChannelOpen(in Bundle mBundle);
 *   }
 */
package cn.com.talletia.android.pushclient.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import cn.com.talletia.android.pushclient.model.PushMessage;

/**
 * 推送服务的跨进程接口
 */
public interface IPushService extends IInterface {

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IPushService {

        /**
         * Interface token that every proxy call writes first and that the stub checks with
         * enforceInterface; asInterface also uses it to find an in-process implementation, so both
         * sides must use the identical string.
         */
        private static final String DESCRIPTOR = "cn.com.talletia.android.pushclient.service.IPushService";

        /**
         * Codes follow declaration order from FIRST_CALL_TRANSACTION; proxy and stub must agree,
         * so inserting or reordering a method changes the numbers and breaks any peer built with
         * the old order.
         */
        static final int TRANSACTION_register = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_unregister = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_queryRegister = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_sendMessage = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_isChannelOpen = IBinder.FIRST_CALL_TRANSACTION + 4;

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface on it returns the
            // stub itself for callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IPushService interface, generating a proxy if needed.
         */
        public static IPushService asInterface(IBinder obj) {
            // A null binder gives null rather than a proxy.
            if (obj == null) {
                return null;
            }
            // In the same process the binder returns the stub, so calls run directly with no
            // parcelling; the instanceof check rejects an object registered under the descriptor
            // that does not implement this interface.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IPushService) {
                return (IPushService) iin;
            }
            // Otherwise the binder belongs to another process and is wrapped in a Proxy that
            // marshals each call.
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder, so a caller who passes it on sends this object.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            // Answers a descriptor query with the token, without reading any arguments.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // These three calls share one layout (bundle, userId, appId, packageName in, one
            // boolean out), so the arguments are read once and the code only chooses which method
            // runs.
            case TRANSACTION_register:
            case TRANSACTION_unregister:
            case TRANSACTION_queryRegister: {
                // Consumes the token the proxy wrote and rejects a call whose token differs; it
                // must come first so that the reads after it line up.
                data.enforceInterface(DESCRIPTOR);
                // Reads must mirror the proxy's write order exactly, or every later value is taken
                // from the wrong position.
                Bundle bundle = readBundle(data);
                String userId = data.readString();
                String appId = data.readString();
                String packageName = data.readString();
                boolean result;
                if (code == TRANSACTION_register) {
                    result = this.register(bundle, userId, appId, packageName);
                } else if (code == TRANSACTION_unregister) {
                    result = this.unregister(bundle, userId, appId, packageName);
                } else {
                    result = this.queryRegister(bundle, userId, appId, packageName);
                }
                // The no-exception marker goes before the result, because the proxy calls
                // readException before readInt.
                reply.writeNoException();
                // A boolean travels as an int: 1 for true, 0 for false.
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            case TRANSACTION_sendMessage: {
                data.enforceInterface(DESCRIPTOR);
                Bundle bundle = readBundle(data);
                String userId = data.readString();
                String appId = data.readString();
                String packageName = data.readString();
                PushMessage msg = null;
                // The int is a presence marker: 0 means a null message, and any other value means
                // a PushMessage follows; the proxy writes it this way in sendMessage.
                if (0 != data.readInt()) {
                    msg = PushMessage.CREATOR.createFromParcel(data);
                }
                this.sendMessage(bundle, userId, appId, packageName, msg);
                // There is no result, so the reply carries only the exception status, yet the
                // caller still waits for it.
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_isChannelOpen: {
                data.enforceInterface(DESCRIPTOR);
                Bundle bundle = readBundle(data);
                // Only the bundle is sent for this call, so no strings are read.
                boolean result = this.isChannelOpen(bundle);
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            default:
                // Unknown codes fall through to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Reads the 1/0 marker that writeBundle writes, so a null bundle sent by the proxy arrives
         * as null; the two helpers must stay paired.
         */
        private static Bundle readBundle(Parcel data) {
            if (0 != data.readInt()) {
                return Bundle.CREATOR.createFromParcel(data);
            }
            return null;
        }

        private static void writeBundle(Parcel data, Bundle bundle) {
            if (bundle != null) {
                data.writeInt(1);
                bundle.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
        }

        /**
         * Caller-side view of a remote stub: each method writes the token and its arguments in the
         * stub's read order, makes a blocking transact and then reads the exception status and the
         * result.
         */
        private static class Proxy implements IPushService {

            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Shared by register, unregister and queryRegister, which have the same layout; only
             * the transaction code differs.
             */
            private boolean callBoolean(int code, Bundle mBundle, String userId, String appId, String packageName)
                    throws RemoteException {
                // Parcels come from a pool, and the finally block recycles both even when transact
                // or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeBundle(data, mBundle);
                    data.writeString(userId);
                    data.writeString(appId);
                    data.writeString(packageName);
                    // Flags 0 make this a two-way call that returns only after the remote
                    // onTransact has finished and filled the reply.
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows an exception that the remote side recorded in the reply; this must
                    // happen before the result is read.
                    reply.readException();
                    // Any non-zero value counts as true, matching the 1/0 the stub writes.
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean register(Bundle mBundle, String userId, String appId, String packageName)
                    throws RemoteException {
                return callBoolean(TRANSACTION_register, mBundle, userId, appId, packageName);
            }

            @Override
            public boolean unregister(Bundle mBundle, String userId, String appId, String packageName)
                    throws RemoteException {
                return callBoolean(TRANSACTION_unregister, mBundle, userId, appId, packageName);
            }

            @Override
            public boolean queryRegister(Bundle mBundle, String userId, String appId, String packageName)
                    throws RemoteException {
                return callBoolean(TRANSACTION_queryRegister, mBundle, userId, appId, packageName);
            }

            @Override
            public void sendMessage(Bundle mBundle, String userId, String appId, String packageName, PushMessage msg)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeBundle(data, mBundle);
                    data.writeString(userId);
                    data.writeString(appId);
                    data.writeString(packageName);
                    // Same presence marker as the stub expects: 1 and then the message's parcel,
                    // or only 0 for null.
                    if (msg != null) {
                        data.writeInt(1);
                        msg.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Although the method is void, this is still a blocking two-way call, so
                    // remote exceptions reach the caller through readException.
                    mRemote.transact(TRANSACTION_sendMessage, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isChannelOpen(Bundle mBundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeBundle(data, mBundle);
                    // Only the token and the bundle are written, matching the stub's isChannelOpen
                    // branch.
                    mRemote.transact(TRANSACTION_isChannelOpen, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Implemented by a Stub subclass in the service; other processes reach it through asInterface,
     * and the Bundle argument may be null on both sides.
     */
    boolean register(Bundle mBundle, String userId, String appId, String packageName) throws RemoteException;

    boolean unregister(Bundle mBundle, String userId, String appId, String packageName) throws RemoteException;

    boolean queryRegister(Bundle mBundle, String userId, String appId, String packageName) throws RemoteException;

    void sendMessage(Bundle mBundle, String userId, String appId, String packageName, PushMessage msg)
            throws RemoteException;

    boolean isChannelOpen(Bundle mBundle) throws RemoteException;
}
