/*
 * Stand-in for AndroidAutoSize's AutoSizeConfig (me.jessyan.autosize, not served on Maven
 * Central): the global scaling settings. Written from the callers in this project.
 */
package me.jessyan.autosize;

import android.content.Context;

public final class AutoSizeConfig {
    private static final AutoSizeConfig INSTANCE = new AutoSizeConfig();
    private final UnitsManager unitsManager = new UnitsManager();
    private Context application;

    public static AutoSizeConfig getInstance() {
        return INSTANCE;
    }

    AutoSizeConfig init(Context context) {
        if (application == null && context != null) application = context.getApplicationContext();
        return this;
    }

    public UnitsManager getUnitsManager() {
        return unitsManager;
    }

    /** Which units are scaled. */
    public static final class UnitsManager {
        private boolean supportSP = true;

        public boolean isSupportSP() {
            return supportSP;
        }

        public UnitsManager setSupportSP(boolean supportSP) {
            this.supportSP = supportSP;
            return this;
        }
    }
}
