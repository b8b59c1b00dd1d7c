/*
 * Stand-in for the 3tee video SDK's MScreen (cn.tee3.avd, no public artifact): the shared screens
 * of a room, one object per room. This build carries no media engine and no conference server,
 * so no screen is ever published. Written from the callers in this project.
 */
package cn.tee3.avd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class MScreen {
    /** A screen (window) shared in the room. */
    public static class ScreenWindow extends Device {
        public ScreenWindow(String id) {
            super(id);
        }
    }

    public interface Listener {
        void onScreenStatusNotify(Device.DeviceStatus status, String fromId);

        void onScreenDataNotify(int level, String description, String fromId);

        void onPublishScreenNotify(ScreenWindow window);

        void onUnpublishScreenNotify(ScreenWindow window);

        void onSubscribeResult(int result, String fromId);

        void onUnsubscribeResult(int result, String fromId);
    }

    private static final Map<Room, MScreen> screens = new WeakHashMap<>();

    private final List<ScreenWindow> publishedScreens = new ArrayList<>();
    private Listener listener;

    private MScreen() {
    }

    public static synchronized MScreen getScreen(Room room) {
        MScreen screen = screens.get(room);
        if (screen == null) {
            screen = new MScreen();
            screens.put(room, screen);
        }
        return screen;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public List<ScreenWindow> getPublishedScreens() {
        return new ArrayList<>(publishedScreens);
    }

    public void subscribe(String deviceId) {
    }

    public void unsubscribe(String deviceId) {
    }
}
