/*
 * Checks LocationService on Robolectric's location manager. A first-available request delivers one
 * location and stops listening; on timeout it gives the newer last-known location, or null.
 * Last-known lookups prefer GPS whenever it is enabled. Update listeners share one provider
 * request at the smallest interval and distance, each hearing only the updates due under its own
 * minimums, and provider listening ends with the last listener. bind enables providers, creates
 * the service and fetches it through its LocalBinder before any call.
 */
package com.evvivo.tools.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

	private ShadowLocationManager locations;

	/** Records the fixes it gets, from any thread. */
	static class Fixes implements LocationListener {
		/**
		 * Synchronized because locations may arrive off the test thread.
		 */
		final List<Location> got = Collections.synchronizedList(new ArrayList<Location>());

		@Override
		public void onLocationChanged(final Location location) {
			got.add(location);
		}

		@Override
		public void onProviderDisabled(final String provider) {
		}

		@Override
		public void onProviderEnabled(final String provider) {
		}

		@Override
		public void onStatusChanged(final String provider, final int status, final Bundle extras) {
		}

		/** Waits, within a bound, for the given number of fixes. */
		List<Location> await(final int count) throws InterruptedException {
			// Up to 200 × 5 ms, about 1 s; returns the list even if it is still short, so a
			// caller's get(0) then fails.
			for (int i = 0; i < 200 && got.size() < count; i++) {
				Thread.sleep(5);
			}
			return got;
		}
	}

	@Before
	public void setUp() {
		locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	/** Creates the service with the given providers enabled and binds to it, as an app does. */
	private LocationService bind(final boolean gps, final boolean network) {
		// Providers are set before the service is created.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
		final LocationService service = Robolectric.buildService(LocationService.class).create().get();
		// The binder's getService hands back the service instance that was just created.
		return ((LocationService.LocalBinder) service.onBind(new Intent())).getService();
	}

	private static Location fix(final String provider, final double latitude, final long millis) {
		final Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(15);
		location.setTime(millis);
		// Both clocks come from the same millis, so any comparison by time orders the locations
		// the same way.
		location.setElapsedRealtimeNanos(millis * 1000000L);
		return location;
	}

	@Test
	public void firstFixFromEitherProviderIsDelivered() throws Exception {
		final LocationService service = bind(true, true);
		final Fixes fixes = new Fixes();
		// true means a provider was enabled and the request was made.
		assertTrue(service.getFirstAvailableLocation(10000, fixes));
		final Location fix = fix(LocationManager.NETWORK_PROVIDER, 47, 1000);
		locations.simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, fixes.got.size());
		assertEquals(47, fixes.got.get(0).getLatitude(), 0);
		// After the first location the service removes its provider listener.
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void timeoutGivesTheNewerLastKnownFixOrNull() throws Exception {
		final LocationService service = bind(true, true);
		final Location gps = fix(LocationManager.GPS_PROVIDER, 47, 2000);
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 48, 1000));
		final Fixes newer = new Fixes();
		// The 10 ms timeout passes with no location: GPS at time 2000 is newer than network at
		// 1000, so latitude 47 wins.
		service.getFirstAvailableLocation(10, newer);
		assertEquals(47, newer.await(1).get(0).getLatitude(), 0);

		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		final Fixes none = new Fixes();
		service.getFirstAvailableLocation(10, none);
		// With no last-known location on either provider the listener gets one call with null.
		assertNull(none.await(1).get(0));
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void lastKnownPrefersGpsAndNoProviderGivesNothing() {
		final Location network = fix(LocationManager.NETWORK_PROVIDER, 48, 1000);
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
		// With GPS enabled its last-known location is taken, even though it is absent and network
		// has one.
		assertNull(bind(true, true).getLastKnownLocation());
		assertSame(network, bind(false, true).getLastKnownLocation());

		final LocationService none = bind(false, false);
		assertNull(none.getLastKnownLocation());
		// With no provider enabled both kinds of request return false.
		assertFalse(none.getFirstAvailableLocation(10, new Fixes()));
		assertFalse(none.requestLocationUpdates(0, 0, new Fixes()));
	}

	@Test
	public void updatesShareTheSmallestMinimumsAndEndWithTheLastListener() throws Exception {
		final LocationService service = bind(true, false);
		final Fixes rare = new Fixes();
		final Fixes often = new Fixes();
		service.requestLocationUpdates(5000, 100, rare);
		// The shared GPS request moves to the smaller interval, 1000 ms, and distance, 10 m.
		service.requestLocationUpdates(1000, 10, often);
		final List<ShadowLocationManager.RoboLocationRequest> requests = locations.getLegacyLocationRequests(LocationManager.GPS_PROVIDER);
		assertEquals(1000, requests.get(requests.size() - 1).getIntervalMillis());
		assertEquals(10, requests.get(requests.size() - 1).getMinUpdateDistanceMeters(), 0);

		// the second fix is 2 s later and about 22 m away: due for the frequent request only
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 47, 1000));
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 47.0002, 3000));
		shadowOf(Looper.getMainLooper()).idle();
		// rare needs 5 s and 100 m, so only the first location reaches it; often needs 1 s and 10
		// m and gets both.
		assertEquals(1, rare.got.size());
		assertEquals(2, often.got.size());

		service.removeUpdates(often);
		// Provider listening continues until the last listener is removed.
		assertFalse(locations.getLocationUpdateListeners().isEmpty());
		service.removeUpdates(rare);
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void aListenerMayLeaveFromItsUpdateAndANewRequestReplacesItsOldOne() throws Exception {
		final LocationService service = bind(true, false);
		final Fixes once = new Fixes() {
			@Override
			public void onLocationChanged(final Location location) {
				super.onLocationChanged(location);
				// Removing itself from inside its own update must not disturb delivery.
				service.removeUpdates(this);
			}
		};
		service.requestLocationUpdates(0, 0, once);
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 47, 1000));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, once.got.size());
		assertTrue(locations.getLocationUpdateListeners().isEmpty());

		// the same listener asks again, more often: it hears each fix once and leaves at once
		final Fixes fixes = new Fixes();
		service.requestLocationUpdates(5000, 100, fixes);
		// The second request replaces the first for this listener instead of adding another entry.
		service.requestLocationUpdates(1000, 10, fixes);
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 47, 1000));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, fixes.got.size());
		service.removeUpdates(fixes);
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
	}

	@Test(expected = IllegalStateException.class)
	public void startingItUnboundThrows() {
		// Starting the service without binding to it first throws IllegalStateException.
		Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
	}
}
