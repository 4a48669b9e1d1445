/*
 * Detects shakes from the accelerometer and calls onShake on the handler given to start.
 * onSensorChanged takes at most one sample every 100 ms and compares the size of the acceleration
 * vector with the previous sample. It counts each rise larger than 2.1. Four such rises, each
 * within 500 ms of the one before, call onShake, at most once per second. stop unregisters the
 * listener and resets the state, so the first sample after a restart only sets a new baseline.
 */
package de.velvatec.utils;

import android.content.Context;
import android.hardware.SensorListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorListener
{
	private float lastX = 0, lastY = 0, lastZ = 0;
	private boolean initialized = false;

	private int shakeCount = 0;
	private long lastShake;
	private long lastForce;
	private long lastTick;

	private static final int TIME_THRESHOLD = 100;
	private static final int SHAKE_DURATION = 1000;
	private static final int SHAKE_COUNT = 4;
	private static final int SHAKE_TIMEOUT = 500;
	private static final float FORCE_THRESHOLD = 2.1f;
	private SensorManager sensorManager;
	private ShakeHandler parent;

	public ShakeDetector() {
		super();
	}

	public void start(ShakeHandler parent, Context context) {
		this.parent = parent;
		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		// If registration fails, the listener is unregistered again and no error is reported, so
		// no events arrive.
		boolean success = sensorManager.registerListener(this, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_UI);
		if (!success) {
			sensorManager.unregisterListener(this, SensorManager.SENSOR_ACCELEROMETER);
		}
	}

	public void stop() {
		initialized = false;
		// Call start first, because sensorManager is null until start runs.
		sensorManager.unregisterListener(this, SensorManager.SENSOR_ACCELEROMETER);
	}

	@Override
	public void onAccuracyChanged(int sensor, int accuracy)
	{
	}

	@Override
	public void onSensorChanged(int sensor, float[] values)
	{
		long currentTick = System.currentTimeMillis();

		if ((currentTick - lastForce) >
			SHAKE_TIMEOUT) {
			shakeCount = 0;
		}

		if ((currentTick - lastTick) >
			TIME_THRESHOLD) {
			lastTick = currentTick;

			float x = values[SensorManager.DATA_X];
			float y = values[SensorManager.DATA_Y];
			float z = values[SensorManager.DATA_Z];

			if (initialized)
			{
				// Example: a device at rest reads about 9.8; a next sample of 12.4 gives a force
				// of 2.6, which is above 2.1 and is counted. Only rises count; drops give a
				// negative force.
				double now = (Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2) + Math.pow(z, 2)));
				double prior = (Math.sqrt(Math.pow(lastX, 2) + Math.pow(lastY, 2) + Math.pow(lastZ, 2)));

				double force = now - prior;

				if (force > FORCE_THRESHOLD)
				{
					// The count goes up on every qualifying rise, even during the one-second
					// lockout, so the first rise after the lockout fires at once, as long as no
					// gap longer than 500 ms has reset the count.
					if (++shakeCount >= SHAKE_COUNT && (currentTick - lastShake > SHAKE_DURATION))
					{
						lastShake = currentTick;
						shakeCount = 0;
						parent.onShake();
					}

					lastForce = currentTick;
				}
			}

			lastX = x;
			lastY = y;
			lastZ = z;
			// The first sample after start or stop only records the baseline.
			initialized = true;
		}
	}
}
