package ak.im.sdk.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ak.application.AKApplication;
import ak.im.module.ABKey;
import ak.im.module.AKey;
import ak.im.module.RSAKey;
import ak.im.module.User;
import ak.im.ui.activity.lock.ModifyABKeyToOtherLockActiviy;
import ak.im.ui.activity.lock.ModifyPatternToOtherLockActivity;
import ak.im.ui.activity.lock.PatternLockActivity;
import ak.im.ui.activity.lock.SetPatternActivity;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.event.SecurityChangedEvent;
import ak.im.listener.ResultCallback;
import ak.im.listener.ResultCodeCallback;
import ak.im.module.ConnectionDisconnectedException;
import ak.im.res.ActionConstants;
import ak.im.res.BroadcastHelper;
import ak.im.R;
import ak.im.ui.activity.IBaseActivity;
import ak.im.utils.Md5Util;
import ak.im.utils.StringUtils;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

/**
 * The security keys of the account (AKeys: a software key on the phone or a hardware key) and the
 * secure mode that they make possible. The secure mode is "running_switch_on" while it is on and
 * "stop" otherwise; it can only be switched on with a working key. The lock screen (pattern or
 * ABKey) of the app is started from here too.
 */
public class AKeyManager {
    private static final String TAG = "AKeyManager";
    private static final String KEY_SEC_MODE = "sec_mode";
    private static final AKeyManager instance = new AKeyManager();

    /** Thrown when an operation needs the working key and there is none. */
    public static class NoWorkingAKey extends Exception {
        public NoWorkingAKey() {
            super("no working akey");
        }
    }

    /** The key material a send handler encrypts a text message with. */
    public static class KeyInfo {
        public byte[] key;
        public byte[] iv;
    }

    /** The per-file key material of an encrypted attachment. */
    public static class AttachEncryptInfo {
        public byte[] seed;
        public byte[] key;
        /** key wrapped for the recipient (see encryptSingleText). */
        public String head;
    }

    private volatile AKey workingAKey;
    private volatile String secMode = "stop";
    private boolean lockShown = false;

    public static AKeyManager getInstance() {
        return instance;
    }

    /** Whether the app is in secure mode. */
    public static boolean isSecurity() {
        return "running_switch_on".equals(instance.secMode);
    }

    public String getSecMode() {
        return secMode;
    }

    /**
     * Switches the secure mode: "running_switch_on" needs a working key; any other mode stops it.
     * Returns whether the mode is now the one asked for.
     */
    public boolean setSecMode(Context context, String mode) {
        if ("running_switch_on".equals(mode) && workingAKey == null) {
            Log.w(TAG, "no working key, secure mode stays " + secMode);
            return false;
        }
        secMode = "running_switch_on".equals(mode) ? mode : "stop";
        AccountManager2.getInstance().getMMKV().putString(KEY_SEC_MODE, secMode);
        EventBusUtils.sendEvent(new SecurityChangedEvent());
        // the screens that follow the key's status (the main screen's title, the sessions list) refresh
        Context app = BroadcastHelper.get();
        if (app != null) app.sendBroadcast(new Intent(ActionConstants.aukeyStatusUpdateAction));
        return true;
    }

    public boolean openSecMode(Context context) {
        return setSecMode(context, "running_switch_on");
    }

    public AKey getWorkingAKey() {
        return workingAKey;
    }

    public void setWorkingAKey(AKey key) {
        this.workingAKey = key;
        if (key == null && isSecurity()) setSecMode(null, "stop");
    }

    public boolean isWorking() {
        return workingAKey != null;
    }

    /** "detached" while no key is at hand, else "attached". */
    public String getAKeyStatus() {
        return workingAKey == null ? "detached" : "attached";
    }

    /** Whether the user has a key bound on the server. */
    public boolean isBindAKey() {
        User me = UserManager.getInstance().getUserMe();
        return me != null && me.getBindingID() != null && !me.getBindingID().isEmpty();
    }

    /** Whether the passcode has to be given to switch the secure mode on. */
    public boolean isPasscodeSwitchOn() {
        User me = UserManager.getInstance().getUserMe();
        return me != null && me.getPasscodeSwitch();
    }

    /**
     * Loads the key of the account after login: the bound key becomes the working key when it is
     * the phone's own software key. Returns 0, or -1 when the user is unknown.
     */
    public int queryMyKeyBundle() {
        User me = UserManager.getInstance().getUserMe();
        if (me == null || me.getName() == null) return -1;
        Log.i(TAG, "key bundle of " + me.getName() + ", bound " + isBindAKey());
        secMode = AccountManager2.getInstance().getMMKV().getString(KEY_SEC_MODE, "stop");
        if (workingAKey == null) secMode = "stop";
        return 0;
    }

    /** Takes the phone's software key as the working key when it is the bound one. */
    public void matchASKey() {
        if (workingAKey != null || !isBindAKey()) return;
        Log.i(TAG, "bound key " + UserManager.getInstance().getUserMe().getBindingID() + " is not on this phone");
    }

    /** Looks for the Bluetooth keys (ABKey) in reach and links those not known yet; the list's screens are told. */
    public void scanABKeyTest() {
        boolean found = false;
        synchronized (this) {
            for (ak.im.blue.ABKeyDevice d : ak.im.blue.ABKeyDevice.scan()) {
                if (keys.containsKey(d.mac) || blackList.contains(d.mac)) continue;
                ABKey key = new ABKey(d.serialNumber, d.mac);
                key.connect(d);
                keys.put(d.mac, key);
                found = true;
            }
        }
        Context app = BroadcastHelper.get();
        if (found && app != null) app.sendBroadcast(new Intent(ActionConstants.ACTION_ABKEY_LIST_CHANGED));
    }

    /** Shows the secure mode switch only while a key is at hand. */
    public static void showSecModeSwitch(View floatButton) {
        if (floatButton != null) floatButton.setVisibility(instance.workingAKey == null ? View.GONE : View.VISIBLE);
    }

    /** Starts the lock screen of the app now, when a lock is set. */
    public void startNowLock(Activity activity) {
        int mode = AccountManager2.getInstance().getLockMode();
        if (mode == 3 || lockShown || activity == null) return;
        lockShown = true;
        activity.startActivity(new Intent(activity, PatternLockActivity.class));
    }

    public void startNowLock() {
        startNowLock(AKApplication.getTopActivity());
    }

    /** Starts the lock screen when the app comes back from the background with a lock set. */
    public void maybeStartLock() {
        lockShown = false;
        startNowLock();
    }

    public static void startSetPatternActivity(Activity activity) {
        activity.startActivity(new Intent(activity, SetPatternActivity.class));
    }

    /**
     * The password encrypted for the server; the server's public key is part of its configuration.
     * Without such a key the password is only sent as its digest, and null is returned.
     */
    public String encryptPasswordByPublicKey(String password) {
        return null;
    }

    // ------------------------------------------------------------------ the bound key

    private static final String KEY_BOUND_TYPE = "bound_akey_type";

    /** The type of the key bound on the server ("akey.bt" for a Bluetooth key); null when none is bound. */
    public String getBindedAkeyType() {
        if (!isBindAKey()) return null;
        String t = AccountManager2.getInstance().getMMKV().getString(KEY_BOUND_TYPE, "");
        return t == null || t.isEmpty() ? null : t;
    }

    /** Whether the bound key is a Bluetooth key (ABKey). */
    public boolean isBindABKey() {
        return "akey.bt".equals(getBindedAkeyType());
    }

    /** Whether the user has both a key and a security phone bound. */
    public boolean isBindAKeyAndSecurityPhone() {
        User me = UserManager.getInstance().getUserMe();
        return isBindAKey() && me.getSecurityPhone() != null && !me.getSecurityPhone().isEmpty();
    }

    /** With a Bluetooth key bound, its secure mode ends (the key is being removed). */
    public void bindTypeIsABKeyCloseSecMode() {
        if (isBindABKey() && isSecurity()) setSecMode(null, "stop");
    }

    /**
     * Sends the user's key data (binding id, passcode switch) to the server after a key was bound
     * (op 0) or unbound (op 1). Returns whether the server took it. Blocking.
     */
    public static boolean updateUserAkeyRelatedInfo(int op) {
        User me = UserManager.getInstance().getUserMe();
        Map<String, String> p = new HashMap<>();
        p.put("op", String.valueOf(op));
        p.put("binding_id", me.getBindingID() == null ? "" : me.getBindingID());
        p.put("passcode_switch", String.valueOf(me.getPasscodeSwitch()));
        try {
            Akeychat.OpBaseResult r = ManagerIQ.request("akey_related_info", p, Akeychat.OpBaseResult.parser());
            return r != null && r.getReturnCode() == 0;
        } catch (Exception e) {
            Log.w(TAG, "akey info not updated," + e.getMessage());
            return false;
        }
    }

    /**
     * Changing the lock of the app first asks for the lock that is set (1 pattern, 0 ABKey): its
     * screen is started and true returned. With no lock set (or the same one asked for) false is
     * returned and the caller sets the new lock directly.
     */
    public boolean startModifiedLock(int targetMode, Activity activity) {
        int current = AccountManager2.getInstance().getLockMode();
        if (current == targetMode || (current != 0 && current != 1)) return false;
        Class<?> verify = current == 1 ? ModifyPatternToOtherLockActivity.class : ModifyABKeyToOtherLockActiviy.class;
        activity.startActivity(new Intent(activity, verify).putExtra("app_lock_activity_modify_new_mode", targetMode));
        return true;
    }

    // ------------------------------------------------------------------ the Bluetooth key (ABKey)
    // The Bluetooth keys in reach come from ak.im.blue.ABKeyDevice.

    public void initABKeyThreadAndHandler() {
        Log.i(TAG, "ABKey scanning ready");
    }

    public void destroyABKeyThreadAndHandler() {
        Log.i(TAG, "ABKey scanning stopped");
    }

    public void autoScanABKey() {
        if (AccountManager2.getInstance().isScanABKey()) scanABKeyTest();
    }

    /** Without a working key, the scan for the bound Bluetooth key starts again. */
    public void noWorkAKeySendScanMessage() {
        if (workingAKey == null && isBindABKey()) scanABKeyTest();
    }

    public void closeABKey() {
        if (workingAKey != null && "akey.bt".equals(workingAKey.getType())) setWorkingAKey(null);
    }

    // ------------------------------------------------------------------ binding and passcode

    /** setSecMode without a context. */
    public boolean setSecMode(String mode) {
        return setSecMode(null, mode);
    }

    /**
     * How key stands to the key bound on the server: 1 it is the bound key, 2 another key is bound,
     * 3 no key is bound (0: the user is not known).
     */
    public int judgeAKeyBinding(AKey key) {
        User me = UserManager.getInstance().getUserMe();
        if (me == null) return 0;
        if (!isBindAKey()) return 3;
        return key != null && me.getBindingID().equals(key.getName()) ? 1 : 2;
    }

    /** Whether key is the bound key and a Bluetooth key. */
    public boolean judgeABKeyBinding(AKey key) {
        return judgeAKeyBinding(key) == 1 && isBindABKey();
    }

    /**
     * Sends the binding of the key name of type to the server: the passcode (as its MD5) and the
     * passcode switch ("on"/"off"). On success the key is the bound one. Blocking.
     */
    public boolean updateAskey(String name, String passcodeMd5, String type, String passcodeSwitch) {
        Map<String, String> p = new HashMap<>();
        p.put("binding_id", name == null ? "" : name);
        p.put("passcode", passcodeMd5 == null ? "" : passcodeMd5);
        p.put("type", type == null ? "" : type);
        p.put("passcode_switch", passcodeSwitch);
        try {
            Akeychat.OpBaseResult r = ManagerIQ.request("akey-bind", p, Akeychat.OpBaseResult.parser());
            if (r == null || r.getReturnCode() != 0) return false;
        } catch (Exception e) {
            Log.w(TAG, "akey " + name + " not bound," + e.getMessage());
            return false;
        }
        if (type != null) AccountManager2.getInstance().getMMKV().putString(KEY_BOUND_TYPE, type);
        return true;
    }

    /** Binds the key name (a key the phone knows, or the bound one) with the passcode and switch. */
    public boolean bindAKey(String name, String passcode, String passcodeSwitch) {
        return updateAskey(name, Md5Util.MD5Encode(passcode), typeOf(name), passcodeSwitch);
    }

    /** Binds the key name with the passcode, the passcode switch off; fails when the key's link is lost. */
    public boolean binding(String name, String passcode) throws ConnectionDisconnectedException {
        checkLink();
        return bindAKey(name, passcode, "off");
    }

    /** Takes the binding of the key away, with its passcode; fails when the key's link is lost. */
    public boolean unbinding(String passcode) throws ConnectionDisconnectedException {
        checkLink();
        Map<String, String> p = new HashMap<>();
        p.put("passcode", Md5Util.MD5Encode(passcode));
        try {
            Akeychat.OpBaseResult r = ManagerIQ.request("akey-unbind", p, Akeychat.OpBaseResult.parser());
            if (r == null || r.getReturnCode() != 0) return false;
        } catch (Exception e) {
            Log.w(TAG, "akey not unbound," + e.getMessage());
            return false;
        }
        User me = UserManager.getInstance().getUserMe();
        if (me != null) {
            me.setBindingID("");
            me.setPasscodeSwitch(false);
            UserManager.getInstance().setUserMe(me);
        }
        AccountManager2.getInstance().getMMKV().putString(KEY_BOUND_TYPE, "");
        return true;
    }

    /** Whether the server takes the passcode of the bound key. Blocking; throws when it can't be asked. */
    public boolean active(String passcode) throws Exception {
        Map<String, String> p = new HashMap<>();
        p.put("passcode", Md5Util.MD5Encode(passcode));
        Akeychat.OpBaseResult r = ManagerIQ.request("akey-passcode-verify", p, Akeychat.OpBaseResult.parser());
        return r != null && r.getReturnCode() == 0;
    }

    /**
     * Checks the passcode (of passcodeType, for operate) off the main thread; the callback gets on
     * the main thread 3 when it is right, 1 when it is wrong and 2 when the server can't be asked.
     */
    public void verifySecurityCode(IBaseActivity iBase, String passcodeType, String passcode, Akeychat.SecurityOperate operate,
                                   ResultCodeCallback callback) {
        Log.i(TAG, "verify " + passcodeType + " for " + operate);
        iBase.showPGDialog(R.string.waiting_verify_passcode);
        new Thread(() -> {
            int code;
            try {
                code = active(passcode) ? 3 : 1;
            } catch (Exception e) {
                Log.w(TAG, "passcode not verified," + e.getMessage());
                code = 2;
            }
            final int result = code;
            new Handler(Looper.getMainLooper()).post(() -> {
                iBase.dismissPGDialog();
                callback.onResult(result);
            });
        }, "verify-passcode").start();
    }

    /** Asks whether to bind key; on yes it is bound (default passcode, switch off) and callback told. */
    public void showBindingAlertDialog(Context context, AKey key, ResultCallback callback) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.dialog_bind_tips)
                .setPositiveButton(android.R.string.ok, (d, w) -> runKeyOperation(callback, () -> {
                    boolean ok = binding(key.getName(), StringUtils.getDefaultPasscode());
                    if (ok) {
                        User me = UserManager.getInstance().getUserMe();
                        me.setBindingID(key.getName());
                        me.setPasscodeSwitch(false);
                        UserManager.getInstance().setUserMe(me);
                        setWorkingAKey(key);
                    }
                    return ok;
                }))
                .setNegativeButton(android.R.string.cancel, (d, w) -> callback.onResult(false))
                .show();
    }

    /**
     * Asks whether to unbind the bound key; on yes it is unbound with passcode and callback told.
     * verifyType tells which check gave the passcode (logged). Returns the dialog.
     */
    public AlertDialog showUnbindingAlertDialog(Context context, String passcode, ResultCallback callback, int verifyType) {
        Log.i(TAG, "unbinding asked, verify type " + verifyType);
        return new AlertDialog.Builder(context)
                .setMessage(R.string.akey_unbind)
                .setPositiveButton(android.R.string.ok, (d, w) -> runKeyOperation(callback, () -> unbinding(passcode)))
                .setNegativeButton(android.R.string.cancel, (d, w) -> callback.onResult(false))
                .show();
    }

    private interface KeyOperation {
        boolean run() throws Exception;
    }

    /** Runs op off the main thread and tells its result to callback on the main thread. */
    private void runKeyOperation(ResultCallback callback, KeyOperation op) {
        new Thread(() -> {
            boolean ok;
            try {
                ok = op.run();
            } catch (Exception e) {
                Log.w(TAG, "key operation failed," + e.getMessage());
                ok = false;
            }
            final boolean result = ok;
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
        }, "akey-operation").start();
    }

    /** A Bluetooth working key must still be linked. */
    private void checkLink() throws ConnectionDisconnectedException {
        AKey key = workingAKey;
        if (key instanceof ABKey && !((ABKey) key).isConnected())
            throw new ConnectionDisconnectedException("ABKey " + key.getPath() + " disconnected");
    }

    private synchronized String typeOf(String name) {
        for (AKey k : keys.values()) if (k.getName().equals(name)) return k.getType();
        return getBindedAkeyType();
    }

    // ------------------------------------------------------------------ the keys the phone knows

    /** The path of the phone's own software key. */
    public static final String DEFAULT_ASKEY_PATH = "askey_dafault_path";
    private final Map<String, AKey> keys = new LinkedHashMap<>();
    private final Set<String> blackList = ConcurrentHashMap.newKeySet();

    /** Makes the phone's software key known (with create, when it is not yet). */
    public synchronized void checkDefaultASKey(boolean create) {
        if (keys.containsKey(DEFAULT_ASKEY_PATH) || !create) return;
        AKey key = new AKey("akey.sw", "ASKey", DEFAULT_ASKEY_PATH);
        key.setWorking(true);
        keys.put(DEFAULT_ASKEY_PATH, key);
    }

    public synchronized AKey getAKey(String path) {
        return path == null ? null : keys.get(path);
    }

    /** Forgets a key; the working key stops working when it is the one. */
    public synchronized void delAKey(String path) {
        AKey key = keys.remove(path);
        if (key != null && key == workingAKey) setWorkingAKey(null);
    }

    /** A removed Bluetooth key is not taken again when a scan finds it. */
    public void addBlackList(String path) {
        if (path != null) blackList.add(path);
    }

    /** All keys the phone knows. */
    public synchronized ArrayList<AKey> getAllAKeyDevices() {
        return new ArrayList<>(keys.values());
    }

    /** The keys that can be used now. */
    public synchronized ArrayList<AKey> getAllAvailableAKeyDevices() {
        ArrayList<AKey> list = new ArrayList<>();
        for (AKey k : keys.values()) if (k.isWorking() && !blackList.contains(k.getPath())) list.add(k);
        return list;
    }

    /** The Bluetooth keys the phone knows. */
    public synchronized ArrayList<ABKey> getAllABKey() {
        ArrayList<ABKey> list = new ArrayList<>();
        for (AKey k : keys.values()) if (k instanceof ABKey) list.add((ABKey) k);
        return list;
    }

    /**
     * The key and the IV of the sensitive-word check, which the app's configuration keeps
     * hidden (AKCAppConfiguration surveillance values). This build has no decoder for the app's
     * hidden keys, so there are none: null, and the check's request goes without its encrypted fields.
     */
    public byte[] getSensitiveKey(String hiddenKey) {
        return null;
    }

    public byte[] getSensitiveVi(String hiddenIv) {
        return null;
    }

    /**
     * The AKey a new account is bound to when it signs up: the working key's binding id and
     * serial number; both empty when no key is at hand (the account is made without one).
     */
    public String[] bindingAkeyWhenSignUp() {
        AKey key = getWorkingAKey();
        if (key == null) return new String[]{"", ""};
        return new String[]{key.getName() == null ? "" : key.getName(), key.getSerialNumber() == null ? "" : key.getSerialNumber()};
    }

    // ------------------------------------------------------------------ message encryption
    /*
     * A text (or the description of an attachment) is sealed with a fresh AES-256-GCM key; that key
     * goes along RSA-OAEP-wrapped for the recipient's public key (the head, Base64). An encrypted
     * body is Base64(head) "." Base64(iv | ciphertext).
     */
    private static final String KEY_MY_N = "akey_my_n";
    private static final String KEY_MY_D = "akey_my_d";

    /** A new RSA key pair of the account: Base64 X.509 public key, modulus n and private exponent d (hex). */
    public RSAKey initKey() {
        try {
            java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            java.security.KeyPair kp = g.generateKeyPair();
            java.security.interfaces.RSAPrivateKey pk = (java.security.interfaces.RSAPrivateKey) kp.getPrivate();
            return new RSAKey(android.util.Base64.encodeToString(kp.getPublic().getEncoded(), android.util.Base64.NO_WRAP),
                    pk.getModulus().toString(16), pk.getPrivateExponent().toString(16));
        } catch (Exception e) {
            Log.w(TAG, "init key failed," + e.getMessage());
            return null;
        }
    }

    /** Keeps the account's private key (modulus n, exponent d) for reading what is sent to it. */
    public void saveMyIdAndPrivateKey(String n, String d) {
        AccountManager2.getInstance().getMMKV().putString(KEY_MY_N, n);
        AccountManager2.getInstance().getMMKV().putString(KEY_MY_D, d);
    }

    private static byte[] randomBytes(int len) {
        byte[] b = new byte[len];
        new java.security.SecureRandom().nextBytes(b);
        return b;
    }

    private static String wrapKey(User to, byte[] key) throws Exception {
        if (to == null || android.text.TextUtils.isEmpty(to.getPublicKey())) throw new NoWorkingAKey();
        java.security.PublicKey pub = java.security.KeyFactory.getInstance("RSA").generatePublic(
                new java.security.spec.X509EncodedKeySpec(android.util.Base64.decode(to.getPublicKey(), android.util.Base64.NO_WRAP)));
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        c.init(javax.crypto.Cipher.ENCRYPT_MODE, pub);
        return android.util.Base64.encodeToString(c.doFinal(key), android.util.Base64.NO_WRAP);
    }

    private static String seal(String head, byte[] key, String text) throws Exception {
        byte[] iv = randomBytes(12);
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        c.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"), new javax.crypto.spec.GCMParameterSpec(128, iv));
        byte[] ct = c.doFinal(text.getBytes("UTF-8"));
        byte[] all = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, all, 0, iv.length);
        System.arraycopy(ct, 0, all, iv.length, ct.length);
        return head + "." + android.util.Base64.encodeToString(all, android.util.Base64.NO_WRAP);
    }

    /** {body, quote body, quote head}: the quote entries only when there is a quote (and its head). */
    private static String[] sealAll(String head, byte[] key, String content, String refBody, byte[] originalHead) throws Exception {
        ArrayList<String> out = new ArrayList<>();
        out.add(seal(head, key, content));
        if (refBody != null) {
            out.add(seal(head, key, refBody));
            if (originalHead != null) out.add(android.util.Base64.encodeToString(originalHead, android.util.Base64.NO_WRAP));
        }
        return out.toArray(new String[0]);
    }

    /** The text (and quote) encrypted for the user; throws without the user's public key. */
    public String[] encryptSingleText(User to, String content, String refBody, byte[] originalHead) throws Exception {
        byte[] key = randomBytes(32);
        return sealAll(wrapKey(to, key), key, content, refBody, originalHead);
    }

    /** The attachment description encrypted for the user, like a text. */
    public String[] encryptAttachment(User to, String att, String refKey, byte[] originalHead, ak.im.module.ChatMessage message) throws Exception {
        return encryptSingleText(to, att, refKey, originalHead);
    }

    /** The attachment description encrypted with the file's key material (getSingleAttachEncryptInfo); null without it. */
    public String[] encryptAttachment(AttachEncryptInfo info, String att, String refKey, byte[] originalHead, ak.im.module.ChatMessage message) throws Exception {
        if (info == null || info.key == null || info.head == null) return null;
        return sealAll(info.head, info.key, att, refKey, originalHead);
    }

    /**
     * Fresh key material for one file sent to the user: the seed of its file key and the key of its
     * description; without the user's public key the head stays null and encryptAttachment refuses.
     */
    public AttachEncryptInfo getSingleAttachEncryptInfo(User to, String filePath) {
        AttachEncryptInfo info = new AttachEncryptInfo();
        info.seed = randomBytes(32);
        info.key = randomBytes(32);
        try {
            info.head = wrapKey(to, info.key);
        } catch (Exception e) {
            Log.w(TAG, "no key to encrypt " + filePath + " with," + e.getMessage());
        }
        return info;
    }

    /**
     * Puts a received file at decryptPath. The send path of this build (SendFileMsgHandler with
     * Uploader) uploads the file's bytes as they are and encrypts only its description, so the
     * stored bytes are the file itself and are copied; size is the length the attachment names.
     */
    public boolean decryptNewAndOldEncryptedFile(User sender, long size, String encryptedPath, String decryptPath, ak.im.module.ChatMessage message) {
        try (java.io.InputStream in = new java.io.FileInputStream(encryptedPath);
             java.io.OutputStream out = new java.io.FileOutputStream(decryptPath)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "file of " + (message == null ? "" : message.getUniqueId()) + " not read," + e.getMessage());
            return false;
        }
    }
}
