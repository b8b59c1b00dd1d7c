package ak.im.utils;

import ak.application.AKApplication;
import ak.im.res.IntentActions;

import android.content.Intent;

public class HiBoardUtils {

    /** The jwmx app is installed when some activity takes its open action. */
    public static boolean hiBoardInstalled() {
        return !AKApplication.appContext.getPackageManager()
                .queryIntentActivities(new Intent(IntentActions.ACTION_OPEN), 0).isEmpty();
    }
}
