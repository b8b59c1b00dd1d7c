package ak.im.sdk.manager;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ak.application.AKApplication;
import ak.db.DatabaseHelper;
import ak.im.module.BoxBean;
import ak.im.module.EnterpriseInfo;
import ak.im.module.OrganizationBean;
import ak.im.module.Server;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.HttpURLTools;
import ak.im.utils.Log;
import app.network.ApiService;
import app.network.OrganizationApi;
import app.network.RetrofitRequestBodies;
import io.reactivex.Observable;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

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
    /** The box (a local server) found by the last discovery, until it is registered. */
    public BoxBean currentBoxBean;
    /** The departments of the enterprise by id, parents before children. */
    private final Map<String, OrganizationBean> organizations = new LinkedHashMap<>();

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

    /** Loads the organisation (departments) of the enterprise after login, in the background. */
    public void initOrganizations() {
        queryOrganizationFromServer()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(list -> inflateOrganizationData(list, true),
                        e -> Log.w(TAG, "organizations not loaded," + e.getMessage()));
    }

    /** The departments of the enterprise, as the app server lists them. */
    public Observable<ArrayList<OrganizationBean>> queryOrganizationFromServer() {
        String baseUrl = AccountManager2.getInstance().getBaseURL();
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(RetrofitRequestBodies.getAKGsonConvertFactory())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(HttpURLTools.getOkHttpClientBuilder(baseUrl, AccountManager2.getInstance().getAccessToken(), false).build())
                .build()
                .create(OrganizationApi.class)
                .getOrganizations();
    }

    /**
     * Takes the departments as the organisation tree: each gets its children's ids, its level and
     * its full name. With clear, the departments known before are dropped.
     */
    public synchronized void inflateOrganizationData(List<OrganizationBean> list, boolean clear) {
        if (clear) organizations.clear();
        if (list == null) return;
        for (OrganizationBean o : list) {
            o.setChildIds(new ArrayList<>());
            organizations.put(o.getmId(), o);
        }
        List<OrganizationBean> sorted = new ArrayList<>(organizations.values());
        Collections.sort(sorted, (a, b) -> Integer.compare(a.getmPriority(), b.getmPriority()));
        for (OrganizationBean o : sorted) {
            OrganizationBean parent = getOrganizationById(o.getmParentId());
            if (parent != null && parent != o) parent.getChildIds().add(o.getmId());
        }
        for (OrganizationBean o : sorted) {
            int level = 0;
            StringBuilder name = new StringBuilder(o.mDepartment == null ? "" : o.mDepartment);
            OrganizationBean p = getOrganizationById(o.getmParentId());
            while (p != null && p != o && level < organizations.size()) {
                level++;
                name.insert(0, (p.mDepartment == null ? "" : p.mDepartment) + "/");
                p = getOrganizationById(p.getmParentId());
            }
            o.setLevel(level);
            o.setDetailOrgName(name.toString());
        }
        Log.i(TAG, "organizations " + organizations.size());
    }

    public synchronized OrganizationBean getOrganizationById(String id) {
        return id == null ? null : organizations.get(id);
    }

    /** The names of the department's path, from the top department down to it (empty when unknown). */
    public synchronized List<String> getOrganizationListById(String id) {
        List<String> path = new ArrayList<>();
        OrganizationBean o = getOrganizationById(id);
        while (o != null && path.size() <= organizations.size()) {
            path.add(0, o.mDepartment);
            o = getOrganizationById(o.getmParentId());
        }
        return path;
    }

    /** The departments, in no particular order (UserManager.getAllOrgList). */
    public synchronized List<OrganizationBean> getOrganizationList() {
        return new ArrayList<>(organizations.values());
    }

    public synchronized int getOrganizationSize() {
        return organizations.size();
    }

    /** The number of all departments below the department, its direct children included. */
    public synchronized int getChildOrgCount(String id) {
        OrganizationBean o = getOrganizationById(id);
        if (o == null) return 0;
        int n = 0;
        for (String child : o.getChildIds()) {
            n += 1 + getChildOrgCount(child);
        }
        return n;
    }

    /** The number of the departments below the department's direct children. */
    public synchronized int getOrgNodeChildCountExceptForDirectChild(OrganizationBean org) {
        if (org == null) return 0;
        return getChildOrgCount(org.getmId()) - org.getChildIds().size();
    }

    /** Asks the discovery service at root (a base URL, or host[:port] for https) for the box of the domain. */
    public Observable<BoxBean> discoverBox(String root, String domain) {
        if (!root.contains("://")) root = "https://" + root;
        String baseUrl = root.endsWith("/") ? root : root + "/";
        return AkeyChatUtils.boxtalkBaseApi(baseUrl).create(ApiService.class).discoverBox("discovery", domain);
    }

    /** The enterprise server address the user entered on the enterprise address screen. */
    public static String getLocalEnterpriseIPAddress() {
        return AKApplication.appContext.getSharedPreferences("enterprise_config", Context.MODE_PRIVATE)
                .getString("enterpriser_info_key", "");
    }
}
