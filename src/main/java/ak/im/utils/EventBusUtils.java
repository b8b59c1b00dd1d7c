package ak.im.utils;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's events go through the default EventBus. Registering twice or unregistering an object
 * that is not registered is ignored.
 */
public class EventBusUtils {

    public static void register(Object subscriber) {
        if (!EventBus.getDefault().isRegistered(subscriber)) EventBus.getDefault().register(subscriber);
    }

    public static void unregister(Object subscriber) {
        if (EventBus.getDefault().isRegistered(subscriber)) EventBus.getDefault().unregister(subscriber);
    }

    public static void sendEvent(Object event) {
        EventBus.getDefault().post(event);
    }

    /** A sticky event: subscribers that register later still receive the last one. */
    public static void sendEventStick(Object event) {
        EventBus.getDefault().postSticky(event);
    }
}
