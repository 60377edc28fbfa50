/*
 * Turns accelerometer readings into shake events for a Listener. start registers once with the
 * given SensorManager; a repeat call while registered returns true. stop unregisters. The count
 * and window start are per-instance state, reset after each shake or when the window runs out.
 */
package com.mivenex.Utils;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Accelerometer shake detector: SHAKE_COUNT readings above the threshold within SHAKE_WINDOW ms
 * make one shake, then the count starts again.
 */
public class ShakeUtils implements SensorEventListener {
    static final int SHAKE_COUNT = 3;
    static final long SHAKE_WINDOW = 500;

    public interface Listener {
        void hearShake();
    }

    private final Listener _listener;
    private SensorManager _sensorManager;
    private Sensor _sensor;
    private float _threshold = 13; // m/s², including gravity
    private int _count = 0;
    private long _first = 0;

    public ShakeUtils(Listener listener) {
        _listener = listener;
    }

    /**
     * false when the device has no accelerometer.
     */
    public boolean start(SensorManager sensorManager) {
        if (_sensor != null)
            return true;
        _sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (_sensor != null) {
            _sensorManager = sensorManager;
            sensorManager.registerListener(this, _sensor, SensorManager.SENSOR_DELAY_GAME);
        }
        return _sensor != null;
    }

    public void stop() {
        if (_sensor != null) {
            _sensorManager.unregisterListener(this, _sensor);
            _sensorManager = null;
            _sensor = null;
        }
    }

    /**
     * The acceleration (m/s²) a reading must pass to count.
     */
    public void setSensitivity(float threshold) {
        _threshold = threshold;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Squared magnitudes avoid a square root. At rest, gravity alone gives about 9.8, which is
        // below the default 13, so it never counts.
        if (x * x + y * y + z * z < _threshold * _threshold)
            return;
        // Sensor timestamps are in nanoseconds; dividing by 1000000 gives ms to compare with
        // SHAKE_WINDOW.
        long now = event.timestamp / 1000000;
        // Example: strong readings at 0, 200 and 400 ms reach count 3 and give one shake. A second
        // reading at 600 ms after a first at 0 instead starts a new window with count 1.
        if (_count == 0 || now - _first > SHAKE_WINDOW) {
            _first = now;
            _count = 0;
        }
        if (++_count >= SHAKE_COUNT) {
            _count = 0;
            _listener.hearShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
