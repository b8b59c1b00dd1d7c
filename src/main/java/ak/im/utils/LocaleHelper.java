package ak.im.utils;

import ak.application.AKApplication;
import ak.im.module.LanResourceData;
import ak.im.sdk.manager.AccountManager2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The language the user chose: 0 follows the system, 1 simplified Chinese, 2 traditional
 * Chinese, 3 English, any other number the language file from the server whose code has that
 * hash (AKTools numbers them so).
 */
public class LocaleHelper {
    private static final String PREFS = "locale_helper";
    private static final String KEY = "current_language";
    private static volatile LocaleHelper instance;
    private final SharedPreferences prefs;

    private LocaleHelper(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static LocaleHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (LocaleHelper.class) {
                if (instance == null) {
                    Context c = context != null ? context.getApplicationContext() : AKApplication.appContext;
                    instance = new LocaleHelper(c != null ? c : context);
                }
            }
        }
        return instance;
    }

    public void setCurrentLanguage(int language) {
        prefs.edit().putInt(KEY, language).apply();
    }

    public int getCurrentLanguage() {
        return prefs.getInt(KEY, 0);
    }

    public Locale getCurrentLocale() {
        switch (getCurrentLanguage()) {
            case 0:
                return Resources.getSystem().getConfiguration().getLocales().get(0);
            case 1:
                return Locale.forLanguageTag("zh-Hans-CN");
            case 2:
                return Locale.forLanguageTag("zh-Hant-TW");
            case 3:
                return Locale.ENGLISH;
            default:
                for (LanResourceData d : AccountManager2.getInstance().getLanResourceDatas()) {
                    if (d.getLng_code() != null && d.getLng_code().hashCode() == getCurrentLanguage()) {
                        return Locale.forLanguageTag(d.getLng_code());
                    }
                }
                return Resources.getSystem().getConfiguration().getLocales().get(0);
        }
    }
}
