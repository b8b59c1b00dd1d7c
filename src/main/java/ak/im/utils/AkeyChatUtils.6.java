package ak.im.utils;

import ak.application.AKApplication;
import ak.im.module.AKeyMenuOperation;
import ak.im.module.AppAction;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.ImageTokenResult;
import ak.im.module.LanResourceData;
import ak.im.module.User;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.IBaseActivity;
import ak.im.uitls.AKTools;
import ak.smack.LoginResultEvent;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tbruyelle.rxpermissions2.RxPermissions;
import codec.Md5Util;
import reactive.Observable2;
import ak.im.res.BroadcastHelper;
import res.StringRes;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AkeyChatUtils {
    private static String TAG = "AkeyChatUtils";
    public static HashMap<String, Integer> codeMap = new HashMap<>();

    @NonNull
    public static ArrayList<AKeyMenuOperation> getGroupMemberHandleItem
            (final GroupUser groupUser, final Group group, final IBaseActivity baseActivity, boolean isOwnerOrManager) {
        String  kickMember = ResourceUtils.getString(baseActivity.getContext(), StringRes.kick_member);
        ArrayList<AKeyMenuOperation> handleList = new ArrayList<>();
        final User user = groupUser.getUser();
        // A member with no user gets an empty menu rather than a failure.
        if (user == null) {
            Log.w(TAG, "group user is null");
            return handleList;
        }
        if (isOwnerOrManager) {
            // Only the owner sees manager items. "Cancel manager" is offered for managers other
            // than the owner, and "set manager" for plain members.
            if (group.isOwner(AccountManager2.getInstance().getUsername())) {
                if (group.isOwnerOrManager(user.getJID())) {
                    if (!group.isOwner(user.getJID())) {
                        String text = StringUtils.getStrByResId(StringRes.cancel_manager);
                        handleList.add(new AKeyMenuOperation(text, new AKeyMenuOperation.OpCallback() {
                            @Override
                            public void execute() {
                                showGroupProhibitDialog(group, user, groupUser, baseActivity.getActivity(), false);
                            }
                        }));
                    }
                } else {
                    String text = StringUtils.getStrByResId(StringRes.set_manager);
                    handleList.add(new AKeyMenuOperation(text, new AKeyMenuOperation.OpCallback() {
                        @Override
                        public void execute() {
                            showGroupProhibitDialog(group, user, groupUser, baseActivity.getActivity(), true);
                        }
                    }));
                }
            }
            String onlyCheckTitle ;
            if (user.getName().equals(AccountManager2.getInstance().getUsername())) onlyCheckTitle = ResourceUtils.getString(baseActivity.getContext(), StringRes.only_check_x_mine);
            else {
                if ("Female".equals(user.getGender())) onlyCheckTitle = ResourceUtils.getString(baseActivity.getContext(), StringRes.only_check_x_her);
                else onlyCheckTitle = ResourceUtils.getString(baseActivity.getContext(), StringRes.only_check_x_his);

            }
            String finalOnlyCheckTitle = StringUtils.getStrByResId(StringRes.only_check_x_msg, onlyCheckTitle);
            handleList.add(new AKeyMenuOperation(finalOnlyCheckTitle, () -> watchSomeoneMessages(user, baseActivity, group)));

            if (group.isOwnerOrManager(AccountManager2.getInstance().getUsername())) {
                final User me = UserManager.getInstance().getUserMe();
                // The owner never gets a kick item for themselves. The owner may kick anyone else,
                // while a manager may kick only plain members.
                if (((!group.isOwner(me.getJID())) || (!me.getJID().equals(user.getJID()))) &&
                        (group.isOwner(AccountManager2.getInstance().getUsername()) || (!group.isOwnerOrManager(user.getJID())))) {
                    handleList.add(new AKeyMenuOperation(kickMember, () -> kickGroupMember(groupUser, group, baseActivity)));
                }
                // No ban item is shown for a manager target unless the viewer is the owner, and
                // never for the owner.
                if ((group.isOwnerOrManager(user.getName()))
                        && ((!group.isOwner(AccountManager2.getInstance().getUsername())) || (group.isOwner(user.getName())))) {
                    Log.w(TAG, "click member or manager:" + groupUser.getName());
                } else {
                    boolean isBanned = group.isMemberBanSpeak(user.getName());
                    String banStatus ;
                    if (isBanned) banStatus = ResourceUtils.getString(baseActivity.getContext(), StringRes.cancel_ban);
                    else banStatus = ResourceUtils.getString(baseActivity.getContext(), StringRes.ban_speak);
                    handleList.add(new AKeyMenuOperation(banStatus, () -> banOrCancelSpeak(baseActivity, group, groupUser, isBanned)));
                    // This is logged each time the menu is built. The last argument is 1 when the
                    // item will ban and 0 when it will lift a ban.
                    logNormalAppAction(true, group.getSimpleName(), AppAction.APP_ACTION_26, JSON.toJSONString(new String[]{groupUser.getName()}), isBanned ? 0L : 1L);
                }
            }
        }

        // Attention items are shown for every member except the current account.
        if (!AccountManager2.getInstance().getUsername().equals(user.getName()))
            if(group.isMemberInAttentionList(user.getName())) {
                String  title = ResourceUtils.getString(baseActivity.getActivity(), StringRes.cancel_attention_list);
                handleList.add((new AKeyMenuOperation(title, ()->cancelMemberAttentionFromDialog(group, user))));
            } else {
                String title = ResourceUtils.getString(baseActivity.getActivity(), StringRes.add_attention_list);
                handleList.add(new AKeyMenuOperation(title, ()->addMemberAttentionFromDialog(group, user)));
            }
        return handleList;
    }

    public static Intent getImageCaptureIntent(Context context, File cacheFile) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE );
        // A FileProvider URI lets the camera app write into cacheFile.
        Uri uri = getUriByFileProvider(context, cacheFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        Log.i(TAG, "check uri :" + uri);
        return intent;
    }

    public static int getButtonValue(int rule) {
        // -1 means this rule has no check on the current device. 0 means granted or enabled, and 1
        // means not.
        int value = -1;
        Context context = BroadcastHelper.get();
        if ("xiaomi".equals(AKApplication.getRealPushType())) {
            if (rule == 1) {
                value = checkOp(context, 10008);
            } else if(rule==2){
                value = checkOp(context,10021);
            } else if(rule == 7){
                value = checkOp(context,10020);
            }

        } else if ("vivo".equals(AKApplication.getRealPushType())) {
            if (rule == 1) {
                value = getVivoBgStartPermissionStatus(context,"bg_start_up_apps");

            }else if(rule==2){
                value = getVivoBgStartPermissionStatus(context,"start_bg_activity");
            } else if(rule == 7){
                // 后台锁屏显示
                value = getVivoBgStartPermissionStatus(context,"control_locked_screen_action");
            }

        }  else {
            // The name at the start of getRom() is this one only for the "huawei" push type when
            // that property has a value. That means only those devices get a rule 2 answer in this
            // branch.
            if (getRom().startsWith("hw_sc.build.platform.version")) {
                if(rule == 2 )
                    value = checkOpForHm(context);
            }
    }
        // Rules 3, 5, 6 and 8 are set here whatever the push type, and they replace any value set
        // above.
        if (3 == rule){
            value = isIgnoringBatteryOptimizations() ? 0 : 1;
        }
        if (5 == rule){
            boolean isFloatGranted = true;
            // Below Android M, overlay drawing needs no runtime grant, so it counts as granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                isFloatGranted = Settings.canDrawOverlays(context);
            }
            value = isFloatGranted ? 0 : 1;
        }
        if (6 == rule) {
            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            boolean isOpened = manager.areNotificationsEnabled();
            value = isOpened ? 0 : 1;
        }
        if (8 == rule) {
            value = AccountManager2.getInstance().isHadStartForeground() ? 0 : 1;

        }
        Log.debug("getButtonValue", "rule is "+rule+",value is "+value);
        return value;
    }

    public static String getPackageNameFromApk(String path){
        PackageManager pm = BroadcastHelper.get().getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(path, 0);
        // An archive the package manager cannot parse yields "".
        if(info != null){
            return info.packageName;
        }else{
            return "";
        }
    }

    public static String getLan(boolean addCountry) {
            Locale locale = LocaleHelper.getInstance(AKApplication.h).getCurrentLocale();
            // When no locale has been chosen, the first system locale is used, or
            // Locale.getDefault() before Android N.
            if (locale == null)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    locale = LocaleList.getDefault().get(0);
                } else {
                    locale = Locale.getDefault();
                }
            String lan = locale.getLanguage();
            android.util.Log.i(TAG, "lwxlan before " + lan);
        // With addCountry, or for any Chinese locale, the region-qualified form is returned.
        // Otherwise the bare language code, e.g. "en", is returned.
        if (addCountry) {
            lan = getShowLanguage(locale);
        } else if (lan.startsWith("zh")) {
            lan = getShowLanguage(locale);
        }
        android.util.Log.i(TAG, "lwxlan after " + lan);
        return lan;
    }

    public static String getLanForInterface() {
        String lan = "en-US";
        // Any exception in this block leaves lan at "en-US" or at whatever was chosen before the
        // failure.
        try {
            String tag = LocaleHelper.getInstance(null).getCurrentLocale().toLanguageTag().replace("_", "-");
            Log.i(TAG, "antiFraud tag:" + tag);
            String language;
            if (tag.contains("-")) {
                language = tag.split("-")[0];
            } else {
                language = tag;
            }
            if (tag.startsWith("zh")) {
                if (tag.contains("-")) {
                    String[] parts = tag.split("-");
                    if ("CN".equalsIgnoreCase(parts[1]) || "hans".equalsIgnoreCase(parts[1])) {
                        lan = "zh-CN";
                    } else if ("TW".equals(parts[1]) || parts.length == 3 && "TW".equals(parts[2])) {
                        lan = "zh-TW";
                    } else if ("HK".equals(parts[1]) || parts.length == 3 && "HK".equals(parts[2])
                            || "hant".equalsIgnoreCase(parts[1])) {
                        lan = "zh-HK";
                    } else {
                        // Any other Chinese tag, such as plain "zh" or an unknown region, falls
                        // back to "zh-CN".
                        lan = "zh-CN";
                    }
                } else {
                    lan = "zh-CN";
                }
            } else if (!language.equals("en")) {
                if (language.equals("vi")) {
                    lan = "vi-VN";
                } else {
                    // For other languages, the first server language with the same base code is
                    // used, e.g. "fr" matches "fr-FR". With no match the result stays "en-US".
                    List<LanResourceData> lanDatas = AccountManager2.getInstance().getLanResourceDatas();
                    if (lanDatas != null) {
                        for (LanResourceData lanResourceData : lanDatas) {
                            String lng = lanResourceData.getLng_code();
                            String c = lng.contains("-") ? lng.split("-")[0] : lng;
                            if (c.equals(language)) {
                                lan = lng;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // falls back to the value chosen so far
        }
        Log.i(TAG, "getLanForInterface zh:" + lan);
        return lan;
    }

    @NonNull
    public static String getShowLanguage(Locale locale) {
        String lan = "zh-CN";
        HashMap<Integer, String> lan_hash_map = getIntegerStringHashMap();
            int ch_lan = AccountManager2.getInstance().getChooseLan();
        try {
            // A non-zero chosen language takes precedence over the locale. If its id has no entry
            // in the map, the method falls through to "en".
            if (ch_lan != 0) {
                String could_lan = lan_hash_map.get(ch_lan);
                    Log.i(TAG, "getShowLanguage chooseLan is " + ch_lan + ",value:" + could_lan);
                if (!TextUtils.isEmpty(could_lan)) {
                    if (could_lan.equals("zh-Hans")) {
                        lan = "zh-CN";
                    } else if (could_lan.equals("zh-Hant")) {
                        lan = "zh-HK";
                    } else {
                        lan = could_lan;
                    }
                    // Values from the chosen language and from the server list are lower-cased,
                    // e.g. "zh-hk". The Chinese values derived from the locale below keep "zh-CN"
                    // / "zh-HK".
                    lan = lan.toLowerCase();
                    return lan;
                }
            } else {
                lan = locale.getLanguage();
                if (lan.startsWith("zh")) {
                    String script = locale.getScript();
                    String country = locale.getCountry();
                    // Traditional script or a TW, HK or MO region maps to "zh-HK". Every other
                    // Chinese locale maps to "zh-CN".
                    if (script.equals("Hant") || country.equals("TW") || country.equals("HK")
                            || country.equals("MO")) {
                        lan = "zh-HK";
                    } else {
                        lan = "zh-CN";
                    }
                    return lan;
                } else {
                    String tag = locale.toLanguageTag();
                    tag = tag.replace("_", "-");
                        Log.i(TAG, "getShowLanguage tag:" + tag + ",lan:" + lan);
                    if (tag.contains("-"))
                        tag = tag.split("-")[0];
                    for (String could_lan : lan_hash_map.values()) {
                        String c = could_lan;
                        if (could_lan.contains("-"))
                            c = could_lan.split("-")[0];
                        if (tag.equals(c)) {
                            lan = could_lan;
                            lan = lan.toLowerCase();
                            return lan;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logException(e);
        }
            // This is reached on an exception, an unmatched locale, or an unknown chosen id.
            lan = "en";
        return lan;
    }

    public static HashMap<Integer, String> getIntegerStringHashMap() {
        HashMap<Integer, String> lan_hash_map = AKTools.getIntegerStringHashMap();
            Log.i(TAG, "ChangeLanguageActivity before:" + JSON.toJSONString(lan_hash_map.keySet()));
        Collection<String> lan_set = lan_hash_map.values();
        List<LanResourceData> lanDatas = AccountManager2.getInstance().getLanResourceDatas();
        if (lanDatas != null) {
            for (LanResourceData lanResourceData : lanDatas) {
                String lng = lanResourceData.getLng_code();
                // A code already in the built-in map is skipped, so it keeps its built-in key.
                if (lan_set.contains(lng))
                    continue;
                // Server languages are keyed by String.hashCode of their code, e.g. "fr" gives
                // 102*31+114 = 3276. Chosen-language ids looked up in getShowLanguage must use the
                // same keys. A hash equal to an existing key replaces that entry.
                lan_hash_map.put(lng.hashCode(), lng);
            }
        }
            Log.i(TAG, "ChangeLanguageActivity after:" + JSON.toJSONString(lan_hash_map.keySet()));
        return lan_hash_map;
    }

    public static String getLocalErrorByReturnCode(int code, String resultStr, String key) {
        // codeMap is filled lazily by initMap on first use.
        if (codeMap.isEmpty())
            initMap();
        String returnStr = null;
        // The lookup key is the prefix followed by the code, e.g. prefix "p" and code 5 give "p5".
        // An entry in codeMap wins over a string resource with that name.
        String msg = key + code;
        if (codeMap.containsKey(msg)) {
            Integer strId = codeMap.get(msg);
            if (strId != null)
                returnStr = ResourceUtils.getString(BroadcastHelper.getResource(), strId.intValue());
        } else {
            returnStr = ResourceUtils.getStringByKey(msg);

        }
        if (!TextUtils.isEmpty(returnStr))
            return getServerDes(resultStr, returnStr);
        // null means no local text exists for this code.
        return null;
    }

    public static String getServerDes(String resultStr, String returnStr) {
        if (TextUtils.isEmpty(resultStr)) {
            Pattern p = Pattern.compile("\\{(.*?)\\}");
            Matcher matcher = p.matcher(returnStr);

            // With no server data, a template that still has a {placeholder} returns null, so raw
            // braces are never shown.
            if (matcher.find())
                return null;
            return returnStr;
        } else {
            try {
                JSONObject jsonObject = JSON.parseObject(resultStr);

                if (jsonObject == null)
                    return returnStr;
                Pattern p = Pattern.compile("\\{(.*?)\\}");
                Matcher matcher = p.matcher(returnStr);

                // Each {key} is replaced with that field of the server JSON, e.g. "Wait {sec} s"
                // with {"sec":"30"} becomes "Wait 30 s". A key missing from the JSON leaves its
                // placeholder in place.
                while (matcher.find()) {
                    String key = matcher.group(1);
                    String value = jsonObject.getString(key);
                    if (value != null)
                        returnStr = returnStr.replace("{" + key + "}", value);

                }
            } catch (Exception e) {
                // On a parse failure the template is returned as it stands, with any replacements
                // made so far.
                logException(e);
            }
        }
        return returnStr;
    }

    public static String getServerIdByDomain(String domain) {
        if (TextUtils.isEmpty(domain)) {
            return domain;
        }
        // only host names are reduced, plain IPv4 addresses are returned unchanged
        if (domain.contains(".")
                && !domain.matches("\\b(([01]?\\d?\\d|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d?\\d|2[0-4]\\d|25[0-5])\\b")) {
            String lowerDomain = domain.toLowerCase();
            Log.i(TAG, "getServerIdByDomain old is " + lowerDomain);
            // A domain holding this suffix keeps it as the default. The chain below is tried in
            // order, and the first suffix that matches wins. A domain with none of them keeps an
            // empty suffix and is returned in its original case.
            String suffix = ".one.alpha.example";
            if (!lowerDomain.contains(".one.alpha.example")) {
                if (lowerDomain.contains(".one.bravo.example")) {
                    suffix = ".one.bravo.example";
                } else if (lowerDomain.contains(".one.charlie.example")) {
                    suffix = ".one.charlie.example";
                } else if (lowerDomain.contains(".two.delta.example")) {
                    suffix = ".two.delta.example";
                } else if (lowerDomain.contains(".three.bravo.example")) {
                    suffix = ".three.bravo.example";
                } else if (lowerDomain.contains(".three.echo.example")) {
                    suffix = ".three.echo.example";
                } else if (lowerDomain.contains(".four.foxtrot.example")) {
                    suffix = ".four.foxtrot.example";
                } else if (lowerDomain.contains(".four.delta.example")) {
                    suffix = ".four.delta.example";
                } else if (lowerDomain.contains(".one.hotel.example")) {
                    suffix = ".one.hotel.example";
                } else if (lowerDomain.contains(".five.four.delta.example")) {
                    suffix = ".five.four.delta.example";
                } else {
                    suffix = "";
                }
            }
            if (!TextUtils.isEmpty(suffix)) {
                // String.split takes a regular expression, so the suffix acts as a pattern here.
                // For "abc.one.alpha.example" parts[0] is "abc" and becomes the result. For
                // "x.y.one.alpha.example" parts[0] is "x.y", which still holds a dot, so the
                // domain is returned unchanged.
                String[] parts = lowerDomain.split(suffix);
                if (parts.length > 0 && !parts[0].contains(".")) {
                    Log.i(TAG, "getServerIdByDomain new is " + parts[0]);
                    domain = parts[0];
                }
            }
        }
        // The result is lower-cased only when it was reduced to its first label. Otherwise the
        // caller gets back exactly what it passed in.
        return domain;
    }

    public static Observable2<String> getFilePathByUri(Context context, Uri uri) {
        // Resolution is deferred until the observable is subscribed.
        return Observable2.create(emitter -> resolveUriToPath(uri, context, emitter));
    }

    public static String getFormatFileSize(long size) {
        if (size == -1L) {
            return StringUtils.getStrByResId(StringRes.unknown_size);
        }
        // Integer division truncates, so 1536 gives "1 KB" and 1048575 gives "1023 KB". Only -1
        // means unknown; other negative sizes print as bytes.
        return size < 1024L ? size + " B"
                : size < 1048576L ? size / 1024L + " KB"
                : size < 1073741824L ? size / 1048576L + " MB" : size / 1073741824L + " GB";
    }

    public static String getMimeTypeByBase64Data(String base64Date){
        // This returns the text between "data:" and "base64,". Input not in that form is taken as
        // "image/jpg".
        return base64Date.startsWith("data:") && base64Date.contains("base64,") ?
                base64Date.substring(5,base64Date.indexOf("base64,")) : "image/jpg";
    }

    public static int getNumFromString(String text) {
        // Only the first run of digits is used, e.g. "a12b34" gives 12. No digits, or a value
        // beyond int range, gives -1.
        Matcher matcher = Pattern.compile("\\d+").matcher(text);
        if (matcher.find()) {
            try {
                return Integer.parseInt(matcher.group());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    public static final String getChannelJid(String channelName){
        if (channelName ==null){
            Log.w(TAG,"null channel name");
            return null;
        }
        // An argument that already holds "@channel." is returned unchanged rather than given a
        // second domain.
        if (channelName.contains("@channel.")){
            Log.w(TAG,"error logic pls check your code:"+channelName);
            return channelName;
        }
        // For example, "news" becomes "news@channel." followed by the server's XMPP domain.
        return channelName + "@channel."+ AccountManager2.getInstance().getServer().getXmppDomain();
    }

    public static LoginResultEvent getEnvironmentDetectResult(Context context) {
        LoginResultEvent event = null;
        String appName = ResourceUtils.getString(context, StringRes.app_name);
        // The checks run in order and each hit overwrites the last one. So a connected debugger
        // (816) wins over a debuggable build (815), which wins over root (814). null means none
        // applied.
        if (checkIsRootIfNecessary()){
            String content = ResourceUtils.getString(context,StringRes.root_hint, appName);
            event = new LoginResultEvent(814, content);
        }
        if (checkIsDebuggableIfNecessary(context)){
            String content = ResourceUtils.getString(context,StringRes.debuggable_hint, appName, appName);
            event = new LoginResultEvent(815, content);
        }
        if (checkIsDebuggerConnectIfNecessary()){
            String content = ResourceUtils.getString(context,StringRes.debugger_connect_hint, appName, appName);
            event = new LoginResultEvent(816, content);
        }
        return event;
    }

    /**
     * 获取到版本号信息
     *
     * @return
     */
    public static String getRom() {
        AccountManager2 accountManager2 = AccountManager2.getInstance();
        String brand = Build.BRAND;
        String romVersionPropName = "ro.build.version.emui";
        String romVersion;
        String emuiProp = "hw_sc.build.platform.version";
        brand = brand.toLowerCase(Locale.ROOT);
        // The result has the form "<property name>***<value>", for example
        // "ro.build.version.release***13". getButtonValue matches on the name prefix, so the
        // property names are part of the contract.
        switch (AKApplication.getRealPushType()) {
            case "meizu":
                romVersionPropName = "ro.build.display.id";
                romVersion = accountManager2.getPropValue("ro.build.display.id");
                break;
            case "vivo":
                romVersionPropName = "ro.vivo.os.version";
                romVersion = accountManager2.getPropValue("ro.vivo.os.version");
                break;
            case "xiaomi":
                romVersionPropName = "ro.miui.ui.version.name";
                romVersion = accountManager2.getPropValue("ro.miui.ui.version.name");
                break;
            case "oppo":
                romVersionPropName = "ro.build.version.opporom";
                romVersion = accountManager2.getPropValue("ro.build.version.opporom");
                if (TextUtils.isEmpty(romVersion)){
                    romVersionPropName = "ro.build.version.oplusrom";
                    romVersion = accountManager2.getPropValue("ro.build.version.oplusrom");
                }
                break;
            case "huawei":
                // If the hw_sc property is empty, the name stays "ro.build.version.emui" from its
                // initial value. Only a non-empty hw_sc value puts "hw_sc.build.platform.version"
                // at the start of the result.
                romVersion = accountManager2.getPropValue(emuiProp);
                if (TextUtils.isEmpty(romVersion)){
                    romVersion = accountManager2.getPropValue("ro.build.version.emui");
                    break;
                }
                romVersionPropName = emuiProp;
                break;
            default:
                romVersionPropName = "ro.build.version.release";
                romVersion = accountManager2.getPropValue("ro.build.version.release");
                break;
        }

        return romVersionPropName+"***"+romVersion;
    }

    public static String getNewDisplayPhone(String countryCode, String phoneNumber){
        String displayPhone = phoneNumber;
        if (isChina(countryCode))
            return phoneNumber;
        else {
            // Empty or null numbers outside China become "", while China numbers are returned as
            // given.
            if (TextUtils.isEmpty(phoneNumber)) return "";
            // "00"+countryCode is stripped only when digits remain after it. For example, code
            // "44" turns "0044123" into "123".
            if (phoneNumber.length() > countryCode.length() + 2) {
                String start = "00"+countryCode;
                if(phoneNumber.startsWith(start)){
                    displayPhone = phoneNumber.substring(start.length());
                }
            }
        }
        return displayPhone;

    }
    public static String getDisplayPhone(String countryCode, String phoneNumber){
        Log.i(TAG, "getDisplayPhone:"+countryCode+",phone:"+phoneNumber);
        if (phoneNumber == null)return null;
        String displayPhone = phoneNumber;
        if (isChina(countryCode))
            if (phoneNumber.length() >= 8)
                displayPhone = "+86 " + phoneNumber.substring(0, 3) + " " + phoneNumber.substring(3, 7) + " " + phoneNumber.substring(7);
            else if (phoneNumber.length() >= 4) {
                displayPhone = "+86 " + phoneNumber.substring(0, 3) + " " + phoneNumber.substring(3);
            } else displayPhone = "+86 " + phoneNumber;
        else {
            if(phoneNumber.length() >= 4){
                // The number is expected to start with two characters and then the country code.
                // For example, code "44" and "0044123456" give "+44 123456".
                displayPhone = "+" + phoneNumber.substring(2, countryCode.length()+2) + " " + phoneNumber.substring(countryCode.length()+2);
            }

        }
        return displayPhone;

    }

    public static String getDownloadUrl(String ku) {
        if(ku == null) {
            // A null key logs a stack trace and returns null instead of throwing.
            new Exception("pls-check-your-code-for-null-ku").printStackTrace();
            return null;
        }
        // Absolute http(s) URLs pass through, and anything else is treated as a storage key.
        if(ku.startsWith("http://") || ku.startsWith("https://")) {
            return ku;
        } else {
            return FileUtil.getDownloadUrlByKey(ku);
        }
    }

    public static Observable2<ImageTokenResult> getCheckApiToken(String ku) {
        return getCheckApiToken(ku, "", false);
    }

    public static String getUnzipFolderPath(ChatMessage chatMessage, String unzipFileName){
        Context context = BroadcastHelper.get();
        String cacheDir = context.getCacheDir()+"";
        String hexStr = Md5Util.MD5Encode(chatMessage.getUniqueId());
        // The path is cacheDir/md5(uniqueId), plus /md5(unzipFileName) when a name is given.
        // Hashing keeps the folder names a fixed length and free of path separators taken from
        // message data.
        String path = cacheDir +File.separator + hexStr;
        if(!TextUtils.isEmpty(unzipFileName)) {
            String hexName = Md5Util.MD5Encode(unzipFileName);
            path = path + File.separator + hexName;
        }
        return path;
    }

    public static Observable2<Integer> getRequestWriteAndReadPermissions(RxPermissions rxPermissions) {
        Observable2<Boolean> listObservable2;
        // Android 14 and later also ask for partial media access. Android 13 asks only for the
        // media permissions, and older releases use the legacy storage pair.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
            listObservable2 = rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        }else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
            listObservable2 = rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        }else {
            listObservable2 = rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return listObservable2.map(AkeyChatUtils::checkPermissionsForCapture);
    }

    public static Observable2<Boolean> getRequestWriteAndReadPermissionsAgain(RxPermissions rxPermissions) {
        // This repeat request asks only for image and video access on Android 13 and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return rxPermissions.request( Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        }else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
            return rxPermissions.request( Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        }else {
            return rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }
}
