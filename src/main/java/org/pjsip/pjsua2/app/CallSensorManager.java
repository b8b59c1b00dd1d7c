package org.pjsip.pjsua2.app;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the proximity sensor while a call screen is shown: with the phone at the ear during a
 * call that has media and neither loudspeaker nor video on, the director is told to turn the
 * screen off (onProximityTrackingChanged(true)); otherwise to turn it on again.
 */
public class CallSensorManager implements SensorEventListener {
    public interface ProximityDirector {
        void onProximityTrackingChanged(boolean shouldActive);

        /** Whether the screen wants the proximity sensor now (it is in front). */
        boolean shouldActivateProximity();
    }

    private final SensorManager sensorManager;
    private final Sensor proximity;
    private final ProximityDirector director;
    private boolean tracking;
    private boolean near;
    private boolean active;

    public CallSensorManager(Context context, ProximityDirector director) {
        this.director = director;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        proximity = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    public void startTracking() {
        if (tracking || proximity == null) return;
        tracking = sensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stopTracking() {
        if (!tracking) return;
        sensorManager.unregisterListener(this);
        tracking = false;
        near = false;
    }

    /** Turns the screen on again; flags are unused. */
    public void release(int flags) {
        if (active) {
            active = false;
            director.onProximityTrackingChanged(false);
        }
    }

    /** Re-evaluates after the call changed (accepted, loudspeaker or video switched). */
    public void updateProximitySensorMode() {
        SipCall call = VoIpManager.getInstance().getmCurrentCall();
        boolean shouldActive = near && director.shouldActivateProximity() && call != null && call.hasMedia() && !call.isLoudspeaker() && !call.isOutputVideo();
        if (shouldActive != active) {
            active = shouldActive;
            director.onProximityTrackingChanged(shouldActive);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        near = event.values[0] < Math.min(event.sensor.getMaximumRange(), 5f);
        updateProximitySensorMode();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
