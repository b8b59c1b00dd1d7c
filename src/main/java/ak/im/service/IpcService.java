/*
 * Carries key/value strings between this app and another process over a binder, with hand-written
 * stub and proxy classes for both directions in place of generated AIDL code. A client wraps the
 * service's IBinder with IpcServiceStub.asInterface, then calls registerCallBack with an
 * IpcServiceCallback.Stub subclass under a key, and communicateKV to send pairs. Each Proxy call
 * writes the interface token and its arguments into a Parcel, and the matching onTransact reads
 * them in the same order. Pairs coming back reach the callback's onKV as one-way transactions.
 * Transaction codes and descriptors must agree on both sides of each interface.
 */
package ak.im.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The interface of the IPC service of a companion app (bound by action "ak.service.ipc" and its
 * package): the app registers a callback under a key, and the two sides exchange key/value pairs.
 * It crosses processes the way AIDL interfaces do (transactions on the binder).
 */
public interface IpcService extends IInterface {
    /**
     * The callback crosses the process boundary as its binder; the receiving side rebuilds it with
     * IpcServiceCallback.Stub.asInterface.
     */
    void registerCallBack(String key, IpcServiceCallback callback) throws RemoteException;

    void unregisterCallBack(String key) throws RemoteException;

    void communicateKV(String key, String value) throws RemoteException;

    /** What the companion app sends back: one key/value pair at a time. */
    interface IpcServiceCallback extends IInterface {
        void onKV(String key, String value) throws RemoteException;

        /**
         * A subclass supplies onKV; the same object receives the incoming onKV transactions
         * through onTransact.
         */
        abstract class Stub extends Binder implements IpcServiceCallback {
            private static final String DESCRIPTOR = "ak.im.service.IpcServiceCallback";
            /**
             * This is the only code the callback side handles; any other code falls through to
             * Binder's default handling.
             */
            static final int TRANSACTION_onKV = IBinder.FIRST_CALL_TRANSACTION;

            public Stub() {
                attachInterface(this, DESCRIPTOR);
            }

            /**
             * Inside the same process this returns the stub itself, so onKV is a direct call;
             * otherwise it returns an anonymous proxy that sends a transaction.
             */
            public static IpcServiceCallback asInterface(IBinder binder) {
                if (binder == null) return null;
                IInterface local = binder.queryLocalInterface(DESCRIPTOR);
                if (local instanceof IpcServiceCallback) return (IpcServiceCallback) local;
                return new IpcServiceCallback() {
                    @Override
                    public void onKV(String key, String value) throws RemoteException {
                        Parcel data = Parcel.obtain();
                        try {
                            // The descriptor token goes ahead of the arguments, and
                            // enforceInterface on the receiving side checks it before anything is
                            // read.
                            data.writeInterfaceToken(DESCRIPTOR);
                            data.writeString(key);
                            data.writeString(value);
                            // This call is one-way with no reply parcel, so the caller does not
                            // wait and no exception comes back from the receiver.
                            binder.transact(TRANSACTION_onKV, data, null, IBinder.FLAG_ONEWAY);
                        } finally {
                            data.recycle();
                        }
                    }

                    @Override
                    public IBinder asBinder() {
                        return binder;
                    }
                };
            }

            @Override
            public IBinder asBinder() {
                return this;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                if (code == TRANSACTION_onKV) {
                    data.enforceInterface(DESCRIPTOR);
                    // The arguments are read in the order the proxy wrote them, key then value.
                    onKV(data.readString(), data.readString());
                    return true;
                }
                return super.onTransact(code, data, reply, flags);
            }
        }
    }

    abstract class IpcServiceStub extends Binder implements IpcService {
        private static final String DESCRIPTOR = "ak.im.service.IpcService";
        /**
         * Proxy.call and onTransact both switch on these codes: register is
         * FIRST_CALL_TRANSACTION, unregister +1 and communicate +2. Changing one side alone breaks
         * the link.
         */
        static final int TRANSACTION_register = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregister = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_communicate = IBinder.FIRST_CALL_TRANSACTION + 2;

        public IpcServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service itself in the same process, else a proxy that calls it over the binder. */
        public static IpcService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IpcService) return (IpcService) local;
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_register:
                    data.enforceInterface(DESCRIPTOR);
                    // A null strong binder makes asInterface return null, so registerCallBack can
                    // receive a null callback.
                    registerCallBack(data.readString(), IpcServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    // The reply is null for one-way calls. Writing "no exception" lets
                    // Proxy.call's readException return normally.
                    if (reply != null) reply.writeNoException();
                    return true;
                case TRANSACTION_unregister:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterCallBack(data.readString());
                    if (reply != null) reply.writeNoException();
                    return true;
                case TRANSACTION_communicate:
                    data.enforceInterface(DESCRIPTOR);
                    communicateKV(data.readString(), data.readString());
                    if (reply != null) reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IpcService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * One helper serves all three calls. Argument a (the key) is always written. b is
             * written only for communicate and cb only for register, so an unregister parcel holds
             * just the token and the key.
             */
            private void call(int code, String a, String b, IBinder cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(a);
                    if (code == TRANSACTION_register) data.writeStrongBinder(cb);
                    else if (code == TRANSACTION_communicate) data.writeString(b);
                    // Flags 0 make the call synchronous, so it blocks until the service's
                    // onTransact returns. readException then rethrows any exception the service
                    // wrote.
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCallBack(String key, IpcServiceCallback callback) throws RemoteException {
                // A null callback is sent as a null binder rather than failing on asBinder.
                call(TRANSACTION_register, key, null, callback == null ? null : callback.asBinder());
            }

            @Override
            public void unregisterCallBack(String key) throws RemoteException {
                call(TRANSACTION_unregister, key, null, null);
            }

            @Override
            public void communicateKV(String key, String value) throws RemoteException {
                call(TRANSACTION_communicate, key, value, null);
            }
        }
    }
}
