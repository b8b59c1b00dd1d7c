package ak.im.utils;

/** Prepares the app's folders once per process (made on first use). */
public class AppSetup {
    private static volatile AppSetup instance;

    private AppSetup() {
        FileUtil.getGlobalCachePath();
        FileUtil.getGlobalLogPath();
    }

    public static AppSetup getInstance() {
        if (instance == null) {
            synchronized (AppSetup.class) {
                if (instance == null) instance = new AppSetup();
            }
        }
        return instance;
    }
}
