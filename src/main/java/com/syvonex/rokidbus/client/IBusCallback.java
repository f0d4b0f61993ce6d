/*
 * Carries bus events from the service to a client over Binder. Stub receives a Parcel and calls
 * the four event methods. Proxy packs the same arguments, in the same order, and sends each call
 * as a one-way transaction. Default does nothing. asInterface chooses between the local object and
 * a Proxy. Every Proxy call is one-way, so the sender does not wait for the handler and gets no
 * result or handler exception back.
 */
package com.syvonex.rokidbus.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface the bus service calls into, written as a plain Binder in the AIDL Stub/Proxy shape.
 */
public interface IBusCallback extends IInterface {
    /**
     * Every Proxy call writes this as its interface token, and Stub.onTransact checks it. Both
     * sides must use the identical string, or enforceInterface rejects the call with a
     * SecurityException.
     */
    String DESCRIPTOR = "com.syvonex.rokidbus.client.IBusCallback";

    void onMessage(String pluginId, String dataType, byte[] payload) throws RemoteException;

    void onLinkState(int state) throws RemoteException;

    void onBinaryMessage(String pluginId, String dataType, byte[] header, byte[] data) throws RemoteException;

    void onGlassesAiButton(boolean pressed) throws RemoteException;

    abstract class Stub extends Binder implements IBusCallback {
        /**
         * These offsets from FIRST_CALL_TRANSACTION are the wire contract with the peer process.
         * If either side reorders or reuses them, the receiver runs a different method than the
         * sender meant, so a new method needs a new, higher offset.
         */
        static final int TRANSACTION_onMessage = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onLinkState = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onBinaryMessage = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onGlassesAiButton = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. If the binder lives in this process, it returns that
         * object itself, so calls skip marshalling. Otherwise it returns a new Proxy that forwards
         * calls over Binder.
         */
        public static IBusCallback asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IBusCallback) return (IBusCallback) iin;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user transaction codes carry an interface token. INTERFACE_TRANSACTION and the
            // other framework codes lie above LAST_CALL_TRANSACTION and are answered without one.
            if (code >= TRANSACTION_onMessage && code <= IBinder.LAST_CALL_TRANSACTION) data.enforceInterface(DESCRIPTOR);
            // Answers the framework's descriptor query. That code lies outside the user range, so
            // the token check above did not run for it.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onMessage:
                    // Reads must follow the Proxy's write order exactly: two strings, then the
                    // array. A null array written by the Proxy is read back here as null.
                    onMessage(data.readString(), data.readString(), data.createByteArray());
                    return true;
                case TRANSACTION_onLinkState:
                    onLinkState(data.readInt());
                    return true;
                case TRANSACTION_onBinaryMessage:
                    // header is read before data, matching the Proxy. If either side swaps the
                    // order, the two arrays are silently exchanged.
                    onBinaryMessage(data.readString(), data.readString(), data.createByteArray(), data.createByteArray());
                    return true;
                case TRANSACTION_onGlassesAiButton:
                    // The boolean travels as an int. Any non-zero value reads as pressed, so the
                    // Proxy's 1 maps to true and 0 to false.
                    onGlassesAiButton(data.readInt() != 0);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IBusCallback {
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
            public void onMessage(String pluginId, String dataType, byte[] payload) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pluginId);
                    data.writeString(dataType);
                    data.writeByteArray(payload);
                    // With FLAG_ONEWAY and a null reply, transact returns without waiting for the
                    // handler, and the Stub writes nothing back.
                    mRemote.transact(TRANSACTION_onMessage, data, null, FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the Parcel to the pool even when transact
                    // throws, and the Parcel must not be touched afterwards.
                    data.recycle();
                }
            }

            @Override
            public void onLinkState(int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(state);
                    mRemote.transact(TRANSACTION_onLinkState, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onBinaryMessage(String pluginId, String dataType, byte[] header, byte[] data) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(pluginId);
                    parcel.writeString(dataType);
                    parcel.writeByteArray(header);
                    parcel.writeByteArray(data);
                    mRemote.transact(TRANSACTION_onBinaryMessage, parcel, null, FLAG_ONEWAY);
                } finally {
                    parcel.recycle();
                }
            }

            @Override
            public void onGlassesAiButton(boolean pressed) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(pressed ? 1 : 0);
                    mRemote.transact(TRANSACTION_onGlassesAiButton, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation whose asBinder is null. Written with writeStrongInterface, it travels
     * as a null binder, which the receiving asInterface turns into null.
     */
    class Default implements IBusCallback {
        @Override
        public void onMessage(String pluginId, String dataType, byte[] payload) throws RemoteException {}

        @Override
        public void onLinkState(int state) throws RemoteException {}

        @Override
        public void onBinaryMessage(String pluginId, String dataType, byte[] header, byte[] data) throws RemoteException {}

        @Override
        public void onGlassesAiButton(boolean pressed) throws RemoteException {}

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
