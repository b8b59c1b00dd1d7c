/*
 * Stand-in for PJSUA2's Endpoint (org.pjsip.pjsua2, native SIP stack with no public artifact): the
 * SIP library of the process. This build carries no SIP stack and no media: the SIP requests of
 * its calls (INVITE, 180, 200, 486, 603, BYE, CANCEL, as one line "METHOD-OR-CODE CALL-ID [video]")
 * go through the transport the app gives with transportSetHandler, and come in through
 * transportReceive; no sound or video flows.
 */
package org.pjsip.pjsua2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Endpoint {
    /** Carries a SIP line to the account whose URI is toUri. */
    public interface Transport {
        void send(String toUri, String line);
    }

    private static Endpoint instance;

    final Map<String, Call> calls = new ConcurrentHashMap<>();
    private final VidDevManager vidDevManager = new VidDevManager();
    private final ThreadLocal<Boolean> registered = new ThreadLocal<>();
    Transport transport;
    Account account;
    private boolean started;

    public Endpoint() {
        instance = this;
    }

    static Endpoint instance() {
        return instance;
    }

    public void libCreate() {
    }

    public void libStart() {
        started = true;
    }

    public void libDestroy() {
        started = false;
        calls.clear();
        account = null;
    }

    public boolean libIsStarted() {
        return started;
    }

    public void libRegisterThread(String name) {
        registered.set(Boolean.TRUE);
    }

    public boolean libIsThreadRegistered() {
        return registered.get() != null;
    }

    public VidDevManager vidDevManager() {
        return vidDevManager;
    }

    public void transportSetHandler(Transport transport) {
        this.transport = transport;
    }

    /** A SIP line from fromUri: a new INVITE goes to the account, the rest to their call. */
    public void transportReceive(String fromUri, String line) {
        String[] p = line.trim().split(" ");
        if (p.length < 2) return;
        Call call = calls.get(p[1]);
        if ("INVITE".equals(p[0])) {
            if (call != null || account == null) return;
            OnIncomingCallParam prm = new OnIncomingCallParam(p[1], fromUri, p.length > 2 && "video".equals(p[2]));
            account.onIncomingCall(prm);
            return;
        }
        if (call != null) call.receive(p[0]);
    }

    void send(String toUri, String line) {
        if (transport != null) transport.send(toUri, line);
    }
}
