/*
 * Stand-in for the 3tee video SDK's MVideo (cn.tee3.avd, no public artifact): the cameras of a
 * room, one object per room. This build carries no media engine and no conference server: the
 * local camera's published state is kept and answered with result 0 on the listener, as is a
 * subscription to a published camera; the cameras of other members are those the video server
 * announces (remoteCameraPublished / remoteCameraUnpublished: no such server runs here, so only a
 * test acting as it announces any), and renderers attached to a camera id stay black. Written from
 * the callers in this project.
 */
package cn.tee3.avd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class MVideo {
    public enum CameraType {
        front,
        back
    }

    /** A camera published in the room. */
    public static class Camera extends Device {
        private final String ownerName;

        public Camera(String id, String ownerName) {
            super(id);
            this.ownerName = ownerName;
        }
    }

    public interface Listener {
        void onCameraStatusNotify(Device.DeviceStatus status, String fromId);

        void onCameraDataNotify(int level, String description, String fromId);

        void onPublishCameraNotify(Camera camera);

        void onUnpublishCameraNotify(Camera camera);

        void onSubscribeResult(int result, String fromId);

        void onUnsubscribeResult(int result, String fromId);

        void onPublishLocalResult(int result, String fromId);

        void onUnpublishLocalResult(int result, String fromId);
    }

    private static final Map<Room, MVideo> videos = new WeakHashMap<>();

    private final Room room;
    private final List<Camera> publishedCameras = new ArrayList<>();
    private final Map<String, VideoRenderer> renderers = new HashMap<>();
    private Listener listener;
    private boolean localCameraPublished;

    private MVideo(Room room) {
        this.room = room;
    }

    public static synchronized MVideo getVideo(Room room) {
        MVideo video = videos.get(room);
        if (video == null) {
            video = new MVideo(room);
            videos.put(room, video);
        }
        return video;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The cameras other members publish in the room. */
    public List<Camera> getPublishedCameras() {
        return new ArrayList<>(publishedCameras);
    }

    /** The user name of the camera's owner, or null for an unknown camera. */
    public String getOwnerName(String deviceId) {
        for (Camera camera : publishedCameras) {
            if (camera.getId().equals(deviceId)) return camera.ownerName;
        }
        return null;
    }

    /** Whether deviceId is a camera of this phone. */
    public boolean isSelfDevice(String deviceId) {
        return false;
    }

    public boolean ispublishedLocalCamera() {
        return localCameraPublished;
    }

    public void publishLocalCamera(CameraType type) {
        localCameraPublished = true;
        if (listener != null) listener.onPublishLocalResult(0, room.getRoomId());
    }

    public void unpublishLocalCamera() {
        localCameraPublished = false;
        if (listener != null) listener.onUnpublishLocalResult(0, room.getRoomId());
    }

    public void subscribe(String deviceId) {
        if (listener != null) listener.onSubscribeResult(getOwnerName(deviceId) != null ? 0 : -1, deviceId);
    }

    public void unsubscribe(String deviceId) {
        renderers.remove(deviceId);
        if (listener != null) listener.onUnsubscribeResult(0, deviceId);
    }

    /** The video server's notice that a member published camera deviceId in the room. */
    public void remoteCameraPublished(String deviceId, String ownerName) {
        Camera camera = new Camera(deviceId, ownerName);
        publishedCameras.add(camera);
        if (listener != null) listener.onPublishCameraNotify(camera);
    }

    /** The video server's notice that camera deviceId is no longer published. */
    public void remoteCameraUnpublished(String deviceId) {
        for (Camera camera : new ArrayList<>(publishedCameras)) {
            if (!camera.getId().equals(deviceId)) continue;
            publishedCameras.remove(camera);
            if (listener != null) listener.onUnpublishCameraNotify(camera);
        }
    }

    /** Shows the camera deviceId in renderer. */
    public void attachRender(String deviceId, VideoRenderer renderer) {
        renderers.put(deviceId, renderer);
        renderer.fillBlack();
    }

    public void detachRender(VideoRenderer renderer) {
        renderers.values().remove(renderer);
    }

    /** Sets the bitrate range, in bits per second, of the stream received from deviceId. */
    public void setVideoBitrate(String deviceId, int minBitrate, int maxBitrate) {
    }
}
