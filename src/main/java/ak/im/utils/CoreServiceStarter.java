package ak.im.utils;

import ak.im.res.BroadcastHelper;

/** Starts the core service of the app once the process is set up. */
public class CoreServiceStarter {
    private static final CoreServiceStarter instance = new CoreServiceStarter();

    public static CoreServiceStarter getInstance() {
        return instance;
    }

    public void start() {
        AkeyChatUtils.startAKCoreService(BroadcastHelper.get());
    }
}
