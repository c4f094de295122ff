/*
 * Requests a network-provider location fix and stores it in shared preferences as integer
 * microdegrees under the Latitude and Longitude keys. It also forwards the fix to an optional
 * UserLocationChanged callback. The listener unregisters itself after its first update, so each
 * fix call delivers at most one location. When the network provider is disabled, the optional
 * ProviderDisabled callback runs instead. Callbacks need to be set before fix or fixInsubThread is
 * called.
 */
package cn.selnelin.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class LocationInfo {
	private Context mContext;
	private LocationManager locationManager;
	private TheLocationListener networkLocationListener;
	public static final String SHARE_KEY_LATITUDE = "Latitude";
	public static final String SHARE_KEY_LONGITUDE = "Longitude";
	private ProviderDisabled providerDisabled;
	private UserLocationChanged userLocationChanged;

	public LocationInfo(Context context) {
		this.mContext = context;
	}

	public void fix() {
		locationManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			SamDebug.println("网络定位开关已经打开");
			networkLocationListener = new TheLocationListener();
			// Requests updates every 5000 ms with no minimum distance; without a Looper argument,
			// callbacks arrive on the calling thread's looper, so that thread must have one.
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 5000, 0,
					networkLocationListener);
		} else {
			SamDebug.println("网络定位开关已经关闭");
			if (providerDisabled != null) {
				providerDisabled.onProviderDisabled();
			}
		}
	}

	/**
	 * For a worker thread that has already called Looper.prepare(); Looper.loop() then blocks this
	 * thread to deliver updates until the looper quits.
	 */
	public void fixInsubThread() {
		locationManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			SamDebug.println("网络定位开关已经打开");
			networkLocationListener = new TheLocationListener();
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 5000, 0,
					networkLocationListener, Looper.myLooper());
			Looper.loop();
		} else {
			SamDebug.println("网络定位开关已经关闭");
			if (providerDisabled != null) {
				providerDisabled.onProviderDisabled();
			}
		}
	}

	private class TheLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {

			// Coordinates are scaled by 1E6 and cast to int, so 39.9042 becomes 39904200.
			String strLog = "Latitude is :"
					+ (int) (location.getLatitude() * 1E6) + "  "
					+ "the Longitude is "
					+ (int) (location.getLongitude() * 1E6);

			System.out.println(strLog);
			SharedPreferencesHandler.putString(mContext, SHARE_KEY_LATITUDE,
					"" + (int) (location.getLatitude() * 1E6));
			SharedPreferencesHandler.putString(mContext, SHARE_KEY_LONGITUDE, ""
					+ (int) (location.getLongitude() * 1E6));
			if (userLocationChanged != null) {
				userLocationChanged.onUserLocationChanged(
						(int) (location.getLatitude() * 1E6),
						(int) (location.getLongitude() * 1E6));
			}
			// Removing the listener after the first update makes each request one-shot.
			locationManager.removeUpdates(networkLocationListener);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	public interface ProviderDisabled {
		public void onProviderDisabled(); 
	}

	public interface UserLocationChanged {
		public void onUserLocationChanged(int latitude,int longitude);
	}

	/**
	 * Each setter holds a single callback, so a later call replaces the earlier one.
	 */
	public void setonLocationFixListener(UserLocationChanged userLocationChanged) {
		this.userLocationChanged = userLocationChanged;
	}

	public void setonProviderDisabled(ProviderDisabled providerDisabled) {
		this.providerDisabled = providerDisabled;
	}
}
