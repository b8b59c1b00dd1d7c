package ak.im.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The interface that AKCoreService offers to the screens bound to it: the operations of an unstable
 * (one-off) chat between the local JID and the remote JID. The service runs in the app's process,
 * so the binder is used directly.
 */
public interface ConnectionService extends IInterface {
    void unstablechat_accept(String from, String to, String chatId) throws RemoteException;

    void unstablechat_heart(String from, String to, String chatId) throws RemoteException;

    void unstablechat_hangup(String from, String to, String chatId) throws RemoteException;

    void unstablechat_destroy(String from, String to, String chatId) throws RemoteException;

    void unstablechat_config(String from, String to, String chatId) throws RemoteException;

    void unstablechat_invite(String from, String to, String chatId) throws RemoteException;

    abstract class CoreServiceStub extends Binder implements ConnectionService {
        private static final String DESCRIPTOR = "ak.im.service.ConnectionService";

        public CoreServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ConnectionService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ConnectionService ? (ConnectionService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
