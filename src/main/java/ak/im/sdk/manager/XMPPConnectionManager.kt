package ak.im.sdk.manager

import ak.im.event.GroupRefreshEvent
import ak.im.event.LoginType
import ak.im.module.Server
import ak.im.R
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.StringUtils
import ak.smack.LoginResultEvent
import io.reactivex.Observable
import org.jivesoftware.smack.AbstractConnectionListener
import org.jivesoftware.smack.AbstractXMPPConnection
import org.jivesoftware.smack.ConnectionListener
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.ReconnectionManager
import org.jivesoftware.smack.SmackConfiguration
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.StreamError
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.sasl.SASLErrorException
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.bookmarks.BookmarkManager
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jivesoftware.smackx.ping.PingManager
import org.jivesoftware.smackx.time.EntityTimeManager
import java.io.IOException

/**
 * The XMPP session of the app: builds the connection to the server that discovery found, logs the
 * account in, reports the result as a LoginResultEvent, keeps the session alive (ping and
 * automatic reconnection) and sends IQs for the managers. AKConnectedListener runs on every new
 * authenticated session.
 */
class XMPPConnectionManager private constructor() {

    @Volatile
    private var mConnection: XMPPTCPConnection? = null

    @Volatile
    var isDoLogin = false

    private var conflictHint: String? = null

    /** Listeners that every new connection gets (the core service adds AKConnectedListener). */
    private val connectionListeners = java.util.concurrent.CopyOnWriteArrayList<ConnectionListener>()

    /** Adds a listener to the current connection and to every later one. */
    fun addConnectionListener(listener: ConnectionListener) {
        if (connectionListeners.addIfAbsent(listener)) mConnection?.addConnectionListener(listener)
    }

    /** Watches the session: a conflict (same account logged in elsewhere) is reported as 901. */
    private val stateListener = object : AbstractConnectionListener() {
        override fun connectionClosed() {
            Log.i(TAG, "connection closed")
            AccountManager2.getInstance().isOnline = false
        }

        override fun connectionClosedOnError(e: Exception) {
            Log.w(TAG, "connection closed on error," + e.message)
            AccountManager2.getInstance().isOnline = false
            if (e is XMPPException.StreamErrorException &&
                e.streamError.condition == StreamError.Condition.conflict) {
                loginCode = 901
                conflictHint = e.streamError.descriptiveText
                mConnection?.let { ReconnectionManager.getInstanceFor(it).disableAutomaticReconnection() }
                EventBusUtils.sendEvent(LoginResultEvent(901, conflictHint ?: ""))
            }
        }

        override fun authenticated(connection: XMPPConnection, resumed: Boolean) {
            loginCode = 0
            // The account's name on the server (a phone or login key logs in as it), before the
            // connected listeners load its data
            val am = AccountManager2.getInstance()
            val local = connection.user?.localpartOrNull?.toString()
            if (!local.isNullOrEmpty() && local != am.username) am.username = local
            am.isOnline = true
            // The token of the app server's REST calls, handed out for this session
            try {
                am.accessToken = ManagerIQ.request("access-token", emptyMap(), com.asim.protobuf.Akeychat.AccessTokenResponse.parser()).token
            } catch (e: Exception) {
                Log.w(TAG, "no access token," + e.message)
            }
            MessageReliabilityManager.getInstance().resendOfflineMessages(connection)
        }
    }

    val connection: AbstractXMPPConnection?
        get() = mConnection

    /** Whether the session is up and logged in, so stanzas can be sent. */
    fun isEffective(): Boolean {
        val c = mConnection ?: return false
        return c.isConnected && c.isAuthenticated
    }

    fun getConflictHint(): String? = conflictHint

    fun getRoster(): Roster? = mConnection?.let { Roster.getInstanceFor(it) }

    /**
     * Logs the account of AccountManager2 in to the server it holds. Runs on the calling thread
     * (never the main thread); the outcome is a LoginResultEvent on failure, or the connected
     * listener's sync on success.
     */
    @Synchronized
    fun login(loginType: LoginType) {
        Log.i(TAG, "login for " + loginType.loginType)
        mLoginType = loginType.loginType
        val am = AccountManager2.getInstance()
        val server = am.server
        if (server == null || server.xmppDomain.isNullOrEmpty()) {
            EventBusUtils.sendEvent(LoginResultEvent(911, StringUtils.getStrByResId(R.string.pls_choose_a_server)))
            return
        }
        isDoLogin = true
        try {
            val conn = mConnection?.takeIf { sameServer(it, server) } ?: createConnection(server).also {
                mConnection?.let { old -> closeQuietly(old) }
                mConnection = it
            }
            if (!conn.isConnected) conn.connect()
            if (!conn.isAuthenticated) {
                val user = loginName(am)
                val pwd = loginPassword(am)
                conn.login(user, pwd, org.jxmpp.jid.parts.Resourcepart.from(am.resource))
            }
            am.setOnline(true)
            am.saveLoginConfig()
            readServerTime(conn)
            ReconnectionManager.getInstanceFor(conn).enableAutomaticReconnection()
        } catch (e: SASLErrorException) {
            // Smack keeps a connection's SASL failure until it connects again: the next try needs a new one
            mConnection?.instantShutdown()
            mConnection = null
            val text = e.saslFailure.descriptiveText
            val code = parseCode(text) ?: when (e.saslFailure.saslErrorString) {
                "account-disabled" -> 403
                "credentials-expired" -> 47
                else -> 401
            }
            // a refused password without the server's text still tells the user that the sign-in failed
            reportFailure(code, text ?: if (code == 401) StringUtils.getStrByResId(R.string.login_error_hint_2) else "")
        } catch (e: XMPPException.XMPPErrorException) {
            // the server refuses this device at binding (19: a new device, verified with the code it sent; the code's
            // login then needs a new connection, as after a SASL failure)
            mConnection?.instantShutdown()
            mConnection = null
            val text = e.xmppError.descriptiveText
            reportFailure(parseCode(text) ?: -1, text ?: "")
        } catch (e: XMPPException.StreamErrorException) {
            val text = e.streamError.descriptiveText
            val code = if (e.streamError.condition == StreamError.Condition.conflict) 901 else parseCode(text) ?: -1
            conflictHint = text
            reportFailure(code, text ?: "")
        } catch (e: SmackException.ConnectionException) {
            reportFailure(913, StringUtils.getStrByResId(R.string.net_error_hint))
        } catch (e: IOException) {
            reportFailure(913, StringUtils.getStrByResId(R.string.net_error_hint))
        } catch (e: SmackException.NoResponseException) {
            reportFailure(913, StringUtils.getStrByResId(R.string.net_error_hint))
        } catch (e: Exception) {
            Log.w(TAG, "login failed," + e.message)
            reportFailure(-1, e.message ?: "")
        } finally {
            isDoLogin = false
        }
    }

    /** Reads the server's clock (XEP-0202), so times shown and sent follow the server. */
    private fun readServerTime(conn: XMPPTCPConnection) {
        try {
            val time = EntityTimeManager.getInstanceFor(conn).getTime(conn.xmppServiceDomain)
            time?.time?.let { AccountManager2.getInstance().updateInternetTime(it.time) }
        } catch (e: Exception) {
            Log.w(TAG, "server time unknown," + e.message)
        }
    }

    private fun reportFailure(code: Int, description: String) {
        Log.w(TAG, "login failed with $code,$description")
        loginCode = code
        AccountManager2.getInstance().isOnline = false
        EventBusUtils.sendEvent(LoginResultEvent(code, description.removePrefix("$code:")))
    }

    /** The server sends its own result code at the start of a failure text, e.g. "403:locked" (the user sees "locked"). */
    private fun parseCode(text: String?): Int? {
        if (text.isNullOrEmpty()) return null
        val head = text.trim().takeWhile { it.isDigit() }
        return head.toIntOrNull()
    }

    /** Logs in by user name when known, else by what the user typed (login key or phone). */
    private fun loginName(am: AccountManager2): String {
        val byPhone = am.loginCategory == 1 || am.loginCategory == 3
        val name = when {
            mLoginType == "manual_login" && byPhone && !am.phone.isNullOrEmpty() -> am.phone
            mLoginType == "manual_login" && !am.loginKey.isNullOrEmpty() -> am.loginKey
            !am.username.isNullOrEmpty() -> am.username
            byPhone && !am.phone.isNullOrEmpty() -> am.phone
            else -> am.loginKey
        }
        return name ?: ""
    }

    /** The code (MD5) of a trusted-device verification or of a code login, the one-key token, or the MD5 of the password. */
    private fun loginPassword(am: AccountManager2): String {
        if (mVerifyCode.isNotEmpty()) return ak.im.utils.Md5Util.MD5Encode(mVerifyCode)
        if (!am.loginCode.isNullOrEmpty()) return am.loginCode
        if (am.isOneKeyLogin && !am.oneKeyLoginToken.isNullOrEmpty()) return am.oneKeyLoginToken
        return am.password ?: ""
    }

    private fun sameServer(conn: XMPPTCPConnection, server: Server): Boolean =
        conn.xmppServiceDomain?.toString() == server.xmppDomain && conn.host == hostOf(server)

    private fun hostOf(server: Server): String =
        if (!server.xmppIP.isNullOrEmpty()) server.xmppIP else server.appSrvHost

    private fun createConnection(server: Server): XMPPTCPConnection {
        val port = if (server.xmppPort > 0) server.xmppPort else 5222
        val config = XMPPTCPConnectionConfiguration.builder()
            .setXmppDomain(server.xmppDomain)
            .setHost(hostOf(server))
            .setPort(port)
            .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
            .setSendPresence(true)
            .setConnectTimeout(30000)
            .build()
        val conn = XMPPTCPConnection(config)
        conn.replyTimeout = SmackConfiguration.getDefaultReplyTimeout().toLong()
        conn.addConnectionListener(stateListener)
        connectionListeners.forEach { conn.addConnectionListener(it) }
        MessageManager.getInstance().listenTo(conn)
        // a group made with the account, or that it is invited into, while it is online: the server has put the room
        // among its bookmarks; the session's copy of them takes it too, and that group is synced and entered as at login,
        // and the groups list reloads
        MultiUserChatManager.getInstanceFor(conn).addInvitationListener { c, muc, _, _, _, _, _ ->
            val bookmarks = BookmarkManager.getBookmarkManager(c)
            bookmarks.addBookmarkedConference(muc.room.localpart.toString(), muc.room, true, null, null)
            bookmarks.bookmarkedConferences.filter { it.jid == muc.room }.forEach { GroupManager.getInstance().syncRoom(it) }
            EventBusUtils.sendEvent(GroupRefreshEvent())
        }
        return conn
    }

    private fun closeQuietly(conn: XMPPTCPConnection) {
        try {
            connectionListeners.forEach { conn.removeConnectionListener(it) }
            conn.disconnect()
        } catch (e: Exception) {
            Log.w(TAG, "close connection failed," + e.message)
        }
    }

    /** Sends a ping every interval seconds, so a dead session is noticed and re-established. */
    fun startPing(interval: Int) {
        val c = mConnection ?: return
        PingManager.getInstanceFor(c).pingInterval = interval
    }

    fun disconnect(reason: String) {
        Log.i(TAG, "disconnect for $reason")
        mConnection?.let {
            ReconnectionManager.getInstanceFor(it).disableAutomaticReconnection()
            it.disconnect()
        }
        AccountManager2.getInstance().isOnline = false
    }

    /**
     * Connects and logs in again with the session's own credentials; force drops the current
     * connection first.
     */
    fun reconnect(force: Boolean) {
        val c = mConnection
        if (c == null) {
            login(LoginType("normal_auto_login"))
            return
        }
        if (force && c.isConnected) c.disconnect()
        if (!c.isConnected) {
            Thread {
                try {
                    c.connect()
                    if (!c.isAuthenticated) c.login()
                } catch (e: Exception) {
                    Log.w(TAG, "reconnect failed," + e.message)
                }
            }.start()
        }
    }

    /** Drops the connection, e.g. after another server was chosen; the next login builds a new one. */
    fun resetConnection() {
        mConnection?.let { closeQuietly(it) }
        mConnection = null
        AccountManager2.getInstance().isOnline = false
    }

    /** Sends the IQ and waits for its answer; throws when there is none or it is an error. */
    fun sendIQDirectly(iq: IQ): IQ {
        val c = mConnection ?: throw SmackException.NotConnectedException()
        return c.createStanzaCollectorAndSend(iq).nextResultOrThrow<IQ>()
    }

    /** The same, as an Observable that runs when subscribed. */
    fun sendIQWithRx(iq: IQ): Observable<IQ> = Observable.fromCallable { sendIQDirectly(iq) }

    private object Holder {
        val INSTANCE = XMPPConnectionManager()
    }

    companion object {
        private const val TAG = "XMPPConnectionManager"

        /** The result code of the last login (0 after a good one, 901 after a conflict). */
        @Volatile
        private var loginCode = 0

        @Volatile
        private var mLoginType: String = "default"

        @Volatile
        private var mVerifyCode: String = ""

        @JvmStatic
        fun getInstance(): XMPPConnectionManager = Holder.INSTANCE

        @JvmStatic
        fun getLoginCode(): Int = loginCode

        @JvmStatic
        fun setmLoginType(type: String) {
            mLoginType = type
        }

        /** The code of a trusted-device verification, sent with the next login. */
        @JvmStatic
        fun setmVerifyCode(code: String) {
            mVerifyCode = code
        }
    }
}
