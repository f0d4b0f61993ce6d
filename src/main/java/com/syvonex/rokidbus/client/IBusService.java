/*
 * Carries a client's calls into the bus service over Binder. Proxy packs the arguments into a
 * Parcel and transacts; Stub.onTransact unpacks them in the same order and calls the service
 * implementation; Default returns zeros and null. In two-way calls, the Stub writes
 * writeNoException and then any result, and the Proxy calls readException before reading it, so
 * the caller blocks until the service finishes. send and sendBinary are one-way and return at once
 * with no reply. register, unregister and registerPlugin pass an IBusCallback binder, which the
 * Stub rewraps with IBusCallback.Stub.asInterface.
 */
package com.syvonex.rokidbus.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Plain Binder interface to the bus service, mirroring the AIDL Stub/Proxy shape.
 */
public interface IBusService extends IInterface {
    /**
     * Sent as the interface token by each Proxy call and enforced by onTransact for user codes. A
     * peer with a different string is rejected before any method runs.
     */
    String DESCRIPTOR = "com.syvonex.rokidbus.client.IBusService";

    int apiVersion() throws RemoteException;

    void register(String pluginId, String[] capabilities, IBusCallback callback) throws RemoteException;

    void unregister(IBusCallback callback) throws RemoteException;

    void send(String pluginId, String dataType, byte[] payload) throws RemoteException;

    int linkState() throws RemoteException;

    void sendBinary(String pluginId, String dataType, byte[] header, byte[] data) throws RemoteException;

    int registerPlugin(String label, String signingCertSha256, IBusCallback callback) throws RemoteException;

    int capabilities() throws RemoteException;

    String approvedCapabilities(String pluginId) throws RemoteException;

    abstract class Stub extends Binder implements IBusService {
        /**
         * Offsets 0 to 8 are the wire contract with the peer, and both sides must number them
         * identically. For example, offset 3 is send here, so a peer that used 3 for linkState
         * would get no reply. New methods therefore take new, higher offsets.
         */
        static final int TRANSACTION_apiVersion = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_register = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_unregister = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_send = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_linkState = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_sendBinary = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_registerPlugin = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_capabilities = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_approvedCapabilities = IBinder.FIRST_CALL_TRANSACTION + 8;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, and a binder in this process gives the service object itself.
         * Any other binder is wrapped in a new Proxy.
         */
        public static IBusService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IBusService) return (IBusService) iin;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user codes up to LAST_CALL_TRANSACTION carry a token; framework codes such as
            // INTERFACE_TRANSACTION are checked without one.
            if (code >= TRANSACTION_apiVersion && code <= IBinder.LAST_CALL_TRANSACTION) data.enforceInterface(DESCRIPTOR);
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_apiVersion: {
                    // The result is computed before anything is written, so if apiVersion throws,
                    // the reply holds no success marker ahead of a value.
                    int apiVersion = apiVersion();
                    // The success marker must come before the value. The Proxy's readException
                    // consumes it first, and only then does readInt read the version.
                    reply.writeNoException();
                    reply.writeInt(apiVersion);
                    return true;
                }
                case TRANSACTION_register:
                    // Read order matches the Proxy: id, capability array, then the callback
                    // binder. The rewrap yields the original object for a same-process callback,
                    // an IBusCallback Proxy for a remote one, and null for a null binder.
                    register(data.readString(), data.createStringArray(),
                            IBusCallback.Stub.asInterface(data.readStrongBinder()));
                    // There is no result, but the empty success reply is still written because the
                    // Proxy waits on readException for it.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregister:
                    // For a remote callback, asInterface makes a new Proxy on each call. The
                    // objects received here and in register for the same client are therefore
                    // distinct instances, and wrapper identity cannot pair them.
                    unregister(IBusCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_send:
                    // This call is one-way: the Proxy passes no reply Parcel, so nothing is
                    // written back and the caller learns nothing about the outcome.
                    send(data.readString(), data.readString(), data.createByteArray());
                    return true;
                case TRANSACTION_linkState: {
                    int linkState = linkState();
                    reply.writeNoException();
                    reply.writeInt(linkState);
                    return true;
                }
                case TRANSACTION_sendBinary:
                    // header is read before data, the same order in which the Proxy writes them.
                    sendBinary(data.readString(), data.readString(), data.createByteArray(), data.createByteArray());
                    return true;
                case TRANSACTION_registerPlugin: {
                    // Reads the label, then the certificate string, then the callback. The int the
                    // service returns travels back after the success marker.
                    int registerPlugin = registerPlugin(data.readString(), data.readString(),
                            IBusCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(registerPlugin);
                    return true;
                }
                case TRANSACTION_capabilities: {
                    int capabilities = capabilities();
                    reply.writeNoException();
                    reply.writeInt(capabilities);
                    return true;
                }
                case TRANSACTION_approvedCapabilities: {
                    // The result may be null; writeString here and readString in the Proxy carry
                    // null through unchanged.
                    String approved = approvedCapabilities(data.readString());
                    reply.writeNoException();
                    reply.writeString(approved);
                    return true;
                }
            }
            // Unmatched codes fall back to Binder, which handles its own framework codes and
            // returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IBusService {
            private IBinder mRemote;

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

            @Override
            public int apiVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a blocking two-way call. The return value is read from
                    // reply before the finally block recycles both Parcels.
                    mRemote.transact(TRANSACTION_apiVersion, data, reply, 0);
                    // Rethrows an exception that the Stub side wrote in place of writeNoException,
                    // before the int is read.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void register(String pluginId, String[] capabilities, IBusCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pluginId);
                    data.writeStringArray(capabilities);
                    // writeStrongInterface writes callback.asBinder(), or a null binder when
                    // callback is null. A Default callback also arrives as null, because its
                    // asBinder is null.
                    data.writeStrongInterface(callback);
                    mRemote.transact(TRANSACTION_register, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregister(IBusCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(callback);
                    mRemote.transact(TRANSACTION_unregister, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void send(String pluginId, String dataType, byte[] payload) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pluginId);
                    data.writeString(dataType);
                    data.writeByteArray(payload);
                    // One-way: returns without waiting for the service, so only data needs
                    // recycling, since there is no reply Parcel.
                    mRemote.transact(TRANSACTION_send, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public int linkState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_linkState, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendBinary(String pluginId, String dataType, byte[] header, byte[] data) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(pluginId);
                    parcel.writeString(dataType);
                    parcel.writeByteArray(header);
                    parcel.writeByteArray(data);
                    // Like send, this is one-way, so a failure inside the service's sendBinary is
                    // never reported to this caller.
                    mRemote.transact(TRANSACTION_sendBinary, parcel, null, FLAG_ONEWAY);
                } finally {
                    parcel.recycle();
                }
            }

            @Override
            public int registerPlugin(String label, String signingCertSha256, IBusCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(label);
                    data.writeString(signingCertSha256);
                    data.writeStrongInterface(callback);
                    // Blocks until the service returns the int that registerPlugin produces, which
                    // the Stub writes after the success marker.
                    mRemote.transact(TRANSACTION_registerPlugin, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int capabilities() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_capabilities, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String approvedCapabilities(String pluginId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pluginId);
                    mRemote.transact(TRANSACTION_approvedCapabilities, data, reply, 0);
                    reply.readException();
                    // Returns null when the service replied with null.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * apiVersion, linkState, registerPlugin and capabilities return 0, approvedCapabilities
     * returns null, and the void calls do nothing. asBinder is null, so writeStrongInterface sends
     * it across Binder as a null binder.
     */
    class Default implements IBusService {
        @Override
        public int apiVersion() throws RemoteException {
            return 0;
        }

        @Override
        public void register(String pluginId, String[] capabilities, IBusCallback callback) throws RemoteException {}

        @Override
        public void unregister(IBusCallback callback) throws RemoteException {}

        @Override
        public void send(String pluginId, String dataType, byte[] payload) throws RemoteException {}

        @Override
        public int linkState() throws RemoteException {
            return 0;
        }

        @Override
        public void sendBinary(String pluginId, String dataType, byte[] header, byte[] data) throws RemoteException {}

        @Override
        public int registerPlugin(String label, String signingCertSha256, IBusCallback callback) throws RemoteException {
            return 0;
        }

        @Override
        public int capabilities() throws RemoteException {
            return 0;
        }

        @Override
        public String approvedCapabilities(String pluginId) throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
