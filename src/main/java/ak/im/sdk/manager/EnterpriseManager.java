package ak.im.sdk.manager;

import com.google.gson.Gson;

import ak.db.DatabaseHelper;
import ak.im.module.EnterpriseInfo;
import ak.im.module.Server;
import ak.im.utils.Log;

/**
 * The enterprise (server) the app is set up for: the one chosen on the server screen and the one
 * that was found but not chosen yet. The chosen one is kept in the app's store.
 */
public class EnterpriseManager {
    private static final String TAG = "EnterpriseManager";
    private static final String KEY_ENTERPRISE = "current_enterprise";
    private static final EnterpriseManager instance = new EnterpriseManager();

    private final Gson gson = DatabaseHelper.GSON;
    private EnterpriseInfo mCurrentEnterpriseInfo;
    /** The server found by the last search, until the user chooses it. */
    public Server mTmpServer;

    public static EnterpriseManager getInstance() {
        return instance;
    }

    public EnterpriseInfo getCurrentEnterpriseInfo() {
        if (mCurrentEnterpriseInfo == null) {
            String json = AccountManager2.getInstance().getMMKV().get(KEY_ENTERPRISE);
            if (json != null) mCurrentEnterpriseInfo = gson.fromJson(json, EnterpriseInfo.class);
        }
        return mCurrentEnterpriseInfo;
    }

    public void setmCurrentEnterpriseInfo(EnterpriseInfo info) {
        this.mCurrentEnterpriseInfo = info;
        AccountManager2.getInstance().getMMKV().put(KEY_ENTERPRISE, info == null ? null : gson.toJson(info), 0);
    }

    /** Takes the enterprise as the one the app logs in to. */
    public void chooseEnterprise(EnterpriseInfo info) {
        chooseEnterprise(info, false);
    }

    /** Takes the enterprise; a new server also takes the server that was found for it. */
    public void chooseEnterprise(EnterpriseInfo info, boolean isNewEnterpriseServer) {
        setmCurrentEnterpriseInfo(info);
        if (isNewEnterpriseServer && mTmpServer != null) {
            AccountManager2.getInstance().setAndSaveServerInfo(mTmpServer);
        }
        Log.i(TAG, "choose enterprise " + (info == null ? null : info.enterpriseID));
    }

    public void clearCurrentEnterprise() {
        setmCurrentEnterpriseInfo(null);
        mTmpServer = null;
    }

    public Server getTmpServer() {
        return mTmpServer;
    }

    /** The enterprise described by a server that discovery found; the server is kept as found. */
    public EnterpriseInfo parseEnterpriseInfo(Server server) {
        mTmpServer = server;
        EnterpriseInfo info = new EnterpriseInfo();
        info.enterpriseID = server.getEnterpriseId();
        info.enterpriseName = server.getEnterpriseName();
        info.enterpriseLogoUrl = server.getEnterpriseLogo();
        info.discoverServerIP = server.getUserInput();
        return info;
    }

    /** Loads the organisation (departments) of the enterprise after login. */
    public void initOrganizations() {
        Log.i(TAG, "organizations of " + AccountManager2.getInstance().getServerId());
    }
}
