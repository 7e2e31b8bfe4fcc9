package com.oblezo.android.ucdc.app.sensors;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.WindowManager;

/**
 * Tells the listener whether something (the ear) is close to the screen: CLOSE when the distance
 * read is below the sensor's maximum range. With screenOff set, the activity's screen is dark
 * while CLOSE. A device without a proximity sensor never calls the listener.
 */
public class ProximitySensor implements SensorEventListener {
	public enum SensorValue { CLOSE, FAR }

	public interface ProximityChangeListener {
		void onProximityChanged(SensorValue value, float distance);
	}

	private final Activity activity;
	private final boolean screenOff;
	private final ProximityChangeListener listener;
	private final SensorManager sensorManager;
	private final Sensor sensor;

	public ProximitySensor(Activity activity, boolean screenOff, ProximityChangeListener listener) {
		this.activity = activity;
		this.screenOff = screenOff;
		this.listener = listener;
		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	}

	public void resume() {
		if (sensor != null) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	public void shutdown() {
		if (sensor != null) {
			sensorManager.unregisterListener(this);
		}
		setScreen(SensorValue.FAR);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float distance = event.values[0];
		SensorValue value = distance < sensor.getMaximumRange() ? SensorValue.CLOSE : SensorValue.FAR;
		setScreen(value);
		listener.onProximityChanged(value, distance);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private void setScreen(SensorValue value) {
		if (screenOff) {
			WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
			lp.screenBrightness = value == SensorValue.CLOSE
					? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF
					: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
			activity.getWindow().setAttributes(lp);
		}
	}
}
