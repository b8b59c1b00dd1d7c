/*
 * Keeps the user's language choice in a private preferences file and turns it into a Locale for
 * the app. A tag stored by setCurrentLanguage(String) wins over the stored number, and storing a
 * number clears the tag. getCurrentLocale maps numbers 0 to 3 to fixed locales and matches any
 * other number against the hash of a server language code, falling back to the system locale.
 */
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
    private static final String KEY_TAG = "current_language_tag";
    private static volatile LocaleHelper instance;
    private final SharedPreferences prefs;

    private LocaleHelper(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static LocaleHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (LocaleHelper.class) {
                if (instance == null) {
                    // The application context is taken so the singleton does not keep the caller's
                    // context; with a null context it falls back to AKApplication.appContext, and
                    // if that is null too, to the given context.
                    Context c = context != null ? context.getApplicationContext() : AKApplication.appContext;
                    instance = new LocaleHelper(c != null ? c : context);
                }
            }
        }
        return instance;
    }

    public void setCurrentLanguage(int language) {
        // The tag must be removed because getCurrentLocale checks it first; if it stayed, a later
        // numbered choice would never take effect.
        prefs.edit().putInt(KEY, language).remove(KEY_TAG).apply();
    }

    /** The language chosen by its tag (e.g. "zh-Hans-CN"); it counts until a numbered one is set again. */
    public void setCurrentLanguage(String tag) {
        // The stored number is left as it is, so it applies again once the tag is cleared.
        prefs.edit().putString(KEY_TAG, tag).apply();
    }

    public int getCurrentLanguage() {
        return prefs.getInt(KEY, 0);
    }

    public Locale getCurrentLocale() {
        String tag = prefs.getString(KEY_TAG, null);
        // An empty tag counts as no tag.
        if (tag != null && !tag.isEmpty()) return Locale.forLanguageTag(tag);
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
                    // The first language pack whose code's String.hashCode() equals the stored
                    // number wins.
                    if (d.getLng_code() != null && d.getLng_code().hashCode() == getCurrentLanguage()) {
                        return Locale.forLanguageTag(d.getLng_code());
                    }
                }
                // With no matching pack, the system locale is used, as for 0.
                return Resources.getSystem().getConfiguration().getLocales().get(0);
        }
    }
}
