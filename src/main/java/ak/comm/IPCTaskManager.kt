package ak.comm

import ak.im.listener.KvCallback
import ak.im.service.IpcService
import ak.im.utils.Log
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's side of the "ak.service.ipc" key/value channel that the PDF signing screen binds:
 * what a client sends goes to the registered handlers (on the main thread), and
 * serverTalkToClient sends a pair back to every registered client.
 */
class IPCTaskManager private constructor() {

    private val handlers = CopyOnWriteArrayList<KvCallback>()
    private val clients = ConcurrentHashMap<String, IpcService.IpcServiceCallback>()

    val binder: IBinder = object : IpcService.IpcServiceStub() {
        override fun registerCallBack(key: String, callback: IpcService.IpcServiceCallback?) {
            if (callback != null) clients[key] = callback
        }

        override fun unregisterCallBack(key: String) {
            clients.remove(key)
        }

        override fun communicateKV(key: String, value: String?) {
            Handler(Looper.getMainLooper()).post { handlers.forEach { it.handleKV(key, value ?: "") } }
        }
    }

    fun configKVHandler(handler: KvCallback) {
        if (!handlers.contains(handler)) handlers.add(handler)
    }

    fun removeKVHandler(handler: KvCallback) {
        handlers.remove(handler)
    }

    fun serverTalkToClient(key: String, value: String) {
        for ((name, client) in clients) {
            try {
                client.onKV(key, value)
            } catch (e: RemoteException) {
                Log.w("IPCTaskManager", "client $name is gone: " + e.message)
                clients.remove(name)
            }
        }
    }

    companion object {
        private val instance = IPCTaskManager()

        fun getInstance() = instance
    }
}

/** The bound service (action "ak.service.ipc") that hands out IPCTaskManager's binder. */
class IPCTaskService : Service() {
    override fun onBind(intent: Intent?): IBinder = IPCTaskManager.getInstance().binder
}
