/*
 * Checks that setLocation hands the engine a position through one of two calls, chosen by whether
 * the location has an altitude. The same Location object is passed twice, so the first call must
 * come before setAltitude.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Location;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformLocationTest {

	@Test
	public void locationReachesTheEngineWithOrWithoutAltitude() throws Exception {
		final ArchitectView view = new ArchitectView(Robolectric.buildActivity(Activity.class).setup().get());
		final Location location = new Location("gps");
		location.setLatitude(47.5);
		location.setLongitude(15.25);
		location.setAccuracy(8);
		final int mark = EngineLog.mark();
		// No altitude set yet, so the call without altitude is expected; an accuracy of 8 is
		// logged as 8.
		view.setLocation(location);
		location.setAltitude(400);
		// Now that an altitude is set, it goes to the engine between longitude and accuracy.
		view.setLocation(location);
		final List<String> calls = EngineLog.since(mark);
		assertTrue(calls.toString(), calls.contains("SensorService.setLocationAltitudeUnknown(47.5, 15.25, 8)"));
		assertTrue(calls.toString(), calls.contains("SensorService.setLocation(47.5, 15.25, 400, 8)"));
		view.onDestroy();
	}
}
