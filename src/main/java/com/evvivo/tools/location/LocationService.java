/*
 * A bound service that shares one LocationManager subscription per provider among many
 * LocationListeners and offers a one-shot location with a timeout. requestLocationUpdates stores
 * each listener's minTime and minDistance in LocationRegistry. The registry is itself the listener
 * handed to LocationManager, using the smallest stored values, and it passes each fix on only to
 * requests whose own limits are met. getFirstAvailableLocation wraps the caller in a
 * TimeoutLocationListener, which reports the first fix or, on timeout, the newest last-known one.
 * Which providers are used is decided once in onCreate, so every public method relies on onCreate
 * having run.
 */
package com.evvivo.tools.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class handles Locations. On creation it queries whether the GPS and
 * network providers are enabled.<br>
 * <br>
 * The service has to be bound; it provides the means
 * {@link #getFirstAvailableLocation(long, LocationListener)},
 * {@link #getLastKnownLocation()}, {@link #requestLocationUpdates(long, float, LocationListener)}
 * and {@link #removeUpdates(LocationListener)} for location
 * listener registration.
 * 
 */
public class LocationService extends Service {

	/**
	 * The single LocationListener handed to LocationManager; it fans each callback out to the
	 * stored requests.
	 */
	static class LocationRegistry implements LocationListener {
		private final List<LocationRequest> byMinTime = new CopyOnWriteArrayList<LocationService.LocationRequest>();
		private final List<LocationRequest> byMinDistance = new CopyOnWriteArrayList<LocationService.LocationRequest>();

		/**
		 * Holds at most one request per listener; replacement and removal look up the old request
		 * here to drop it from both lists.
		 */
		private final HashMap<LocationListener, LocationRequest> requestsByListener = new HashMap<LocationListener, LocationService.LocationRequest>();

		private LocationRegistry() {
		}

		/**
		 * 0 when there are no requests.
		 */
		public long getMinTime() {
			if (this.byMinTime.isEmpty())
				return 0;
			else
				return this.byMinTime.get(0).minTime;
		}

		public float getMinDistance() {
			if (this.byMinDistance.isEmpty())
				return 0;
			else
				return this.byMinDistance.get(0).minDistance;
		}

		/**
		 * 
		 * @param req
		 *            the request to add
		 * @return true if the new request is the one with the smallest min
		 *         time or distance, false otherwise
		 */
		public boolean addRequest(LocationRequest req) {
			// Both lists hold the same requests, sorted ascending, so index 0 holds the tightest
			// value. A listener's new request replaces its old one.
			removeRequest(req.listener);
			this.byMinTime.add(req);
			Collections.sort(byMinTime, new TimeComparator());

			this.byMinDistance.add(req);
			Collections.sort(byMinDistance, new DistanceComparator());

			this.requestsByListener.put(req.listener, req);

			// Example: with A(minTime 5000, minDistance 10) and B(1000, 20) stored, adding C(2000,
			// 50) sorts the lists to [B, C, A] and [A, B, C]. C heads neither, so the result is
			// false and the subscription is left as it is.
			return req == this.byMinTime.get(0) || req == this.byMinDistance.get(0);
		}

		public boolean hasNoRequests() {
			return this.requestsByListener.isEmpty();
		}

		public void removeRequest(LocationListener listener) {
			LocationRequest req = this.requestsByListener.remove(listener);
			if (req != null) {
				this.byMinTime.remove(req);
				this.byMinDistance.remove(req);
			}
		}

		public void clearRequests() {
			this.requestsByListener.clear();
			this.byMinTime.clear();
			this.byMinDistance.clear();
		}

		@Override
		public void onLocationChanged(Location location) {
			// Each request filters the shared stream by its own limits, so a listener with a
			// larger minTime gets fewer calls than the subscription delivers; lastLocation is set
			// before the listener runs.
			for (LocationRequest req : this.byMinTime) {
				if (req.isUpdateDue(location)) {
					req.lastLocation = location;
					if (req.listener != null)
						req.listener.onLocationChanged(location);
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			// Provider events reach every request regardless of its limits.
			for (LocationRequest req : this.byMinTime) {
				if (req.listener != null)
					req.listener.onProviderDisabled(provider);
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			for (LocationRequest req : this.byMinTime) {
				if (req.listener != null)
					req.listener.onProviderEnabled(provider);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			for (LocationRequest req : this.byMinTime) {
				if (req.listener != null)
					req.listener.onStatusChanged(provider, status, extras);
			}
		}

		class TimeComparator implements Comparator {
			private TimeComparator() {
			}

			public int compareTime(LocationRequest l1, LocationRequest l2) {
				return (int) (l1.minTime - l2.minTime);
			}

			@Override
			public int compare(Object lhs, Object rhs) {
				return compareTime((LocationRequest) lhs, (LocationRequest) rhs);
			}
		}

		class DistanceComparator implements Comparator {
			private DistanceComparator() {
			}

			public int compareDistance(LocationRequest l1, LocationRequest l2) {
				if (l1.minDistance < l2.minDistance) {
					return -1;
				} else if (l1.minDistance > l2.minDistance) {
					return 1;
				} else {
					return 0;
				}
			}

			@Override
			public int compare(Object lhs, Object rhs) {
				return compareDistance((LocationRequest) lhs, (LocationRequest) rhs);
			}
		}

	}

	class LocationRequest {
		public final long minTime;
		public final float minDistance;
		public final LocationListener listener;

		/**
		 * The last fix forwarded to this listener; null until the first one, which is therefore
		 * always due.
		 */
		public Location lastLocation = null;

		public LocationRequest(long minTime, float minDistance, LocationListener listener) {
			this.minTime = minTime;
			this.minDistance = minDistance;
			this.listener = listener;
		}

		public boolean isUpdateDue(Location location) {
			// Example: with minTime 10000 ms, minDistance 50 m and the last fix at time 0, a fix
			// 4000 ms later but 60 m away is due by distance; one 4000 ms later and 20 m away is
			// not.
			return lastLocation == null || location.getTime() - this.lastLocation.getTime() >= this.minTime || location.distanceTo(this.lastLocation) >= this.minDistance;
		}

	}

	class TimeoutLocationListener extends TimerTask implements LocationListener {

		private final LocationListener listener;
		/**
		 * Each instance owns its own Timer and schedules itself on it once.
		 */
		private final Timer timer = new Timer();

		public TimeoutLocationListener(LocationListener listener) {
			this.listener = listener;
		}

		@Override
		public void onLocationChanged(Location location) {
			// The first fix wins: cancelling the timer stops the timeout from reporting as well,
			// and the wrapper is removed from both providers.
			this.timer.cancel();
			this.listener.onLocationChanged(location);
			locationManager.removeUpdates(this);
		}

		@Override
		public void onProviderDisabled(String provider) {
			this.listener.onProviderDisabled(provider);
		}

		@Override
		public void onProviderEnabled(String provider) {
			this.listener.onProviderEnabled(provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			this.listener.onStatusChanged(provider, status, extras);
		}

		public void scheduleTimeout(long millis) {
			this.timer.schedule(this, millis);
		}

		@Override
		public void run() {
			// The timeout path stops further updates, then reports the newer last-known fix of the
			// enabled providers, or null if neither has one. Example: a GPS fix at time 1000 and a
			// network fix at 2000 report the network fix; equal times also choose network.
			this.timer.cancel();
			locationManager.removeUpdates(this);
			Location gpsLocation = null;
			Location networkLocation = null;
			if (gpsEnabled)
				gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (networkEnabled)
				networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			if (gpsLocation != null && networkLocation != null) {
				if (gpsLocation.getTime() > networkLocation.getTime())
					this.listener.onLocationChanged(gpsLocation);
				else
					this.listener.onLocationChanged(networkLocation);
			} else {
				if (gpsLocation != null)
					this.listener.onLocationChanged(gpsLocation);
				else if (networkLocation != null)
					this.listener.onLocationChanged(networkLocation);
				else
					this.listener.onLocationChanged((Location) null);
			}
		}
	}

	private static final long MIN_TIME_MS = 0;
	private static final long MIN_DISTANCE_MM = 0;
	private static final long MIN_GPS_TIME_MS = 0;
	private static final long MIN_GPS_DISTANCE_MM = 0;

	/**
	 * Returned from onBind so clients in the same process can call the service directly.
	 */
	public class LocalBinder extends Binder {
		public LocationService getService() {
			// Return this service instance so clients can call its public
			// methods
			return LocationService.this;
		}
	}

	private LocationManager locationManager;

	private final IBinder binder = new LocalBinder();

	private final LocationRegistry listenerRegistry = new LocationRegistry();
	/**
	 * Read once in onCreate; a provider enabled or disabled later is not picked up.
	 */
	private boolean gpsEnabled = false, networkEnabled = false;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only binding is supported; a start request fails at once.
		throw new IllegalStateException("This Service cant be started to run indefinitely. Use bindService instead!");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	@Override
	public void onCreate() {
		this.locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		// A provider whose query throws is treated as disabled.
		try {
			this.gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}

		try {
			this.networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}
	}

	@Override
	public void onDestroy() {
		// Stops the shared subscription before dropping all stored requests.
		this.locationManager.removeUpdates(this.listenerRegistry);
		this.listenerRegistry.clearRequests();
		super.onDestroy();
	}

	public boolean getFirstAvailableLocation(long timeoutMillis, LocationListener listener) {
		// Returns false without scheduling anything when neither provider was enabled at creation.
		if (!this.gpsEnabled && !this.networkEnabled)
			return false;

		TimeoutLocationListener tmpListener = new TimeoutLocationListener(listener);
		// The timeout is scheduled before updates are requested; whichever comes first, a fix or
		// the timeout, unregisters the wrapper.
		tmpListener.scheduleTimeout(timeoutMillis);
		if (this.gpsEnabled)
			this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, tmpListener);
		if (this.networkEnabled)
			this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, tmpListener);

		return true;
	}

	public Location getLastKnownLocation() {
		// GPS is preferred whenever it is enabled, even if it has no fix and returns null; the
		// network provider is then not asked.
		if (this.gpsEnabled)
			return this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		else if (this.networkEnabled)
			return this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		return null;
	}

	public boolean requestLocationUpdates(long minTime, float minDistance, LocationListener listener) {
		if (!this.gpsEnabled && !this.networkEnabled)
			return false;
		// Returns true even when the subscription stays unchanged because the new request is not
		// the tightest.
		LocationRequest req = new LocationRequest(minTime, minDistance, listener);
		if (this.listenerRegistry.addRequest(req)) {
			// Replaces the subscription with one using the registry's smallest minTime and
			// minDistance, the same pair for both providers.
			this.locationManager.removeUpdates(this.listenerRegistry);
			if (this.gpsEnabled)
				this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, listenerRegistry.getMinTime(), listenerRegistry.getMinDistance(), this.listenerRegistry);
			if (this.networkEnabled)
				this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, listenerRegistry.getMinTime(), listenerRegistry.getMinDistance(), this.listenerRegistry);
		}
		return true;
	}

	public void removeUpdates(LocationListener listener) {
		this.listenerRegistry.removeRequest(listener);
		// The subscription keeps its current limits until the last request is removed; only then
		// is it cancelled.
		if (this.listenerRegistry.hasNoRequests()) {
			this.locationManager.removeUpdates(this.listenerRegistry);
		}
	}
}
