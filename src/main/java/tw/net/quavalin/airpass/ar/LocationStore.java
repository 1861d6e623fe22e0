/*
 * Keeps the most recent location fix and copies its latitude and longitude into FeedbackClient's
 * static setters. The provider status callbacks do nothing.
 */
package tw.net.quavalin.airpass.ar;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import tw.net.quavalin.gaea.feedback.client.FeedbackClient;

class LocationStore implements LocationListener {
	
	private Location currentLocation;
	@Override
	public void onLocationChanged(Location location) {
		// A null update clears the stored fix but leaves the values already given to
		// FeedbackClient unchanged.
		currentLocation = location;
		if (currentLocation != null) {
			ARLog.d("Location: CURRENT LOCATION -  " + currentLocation.getLatitude() + ", " + currentLocation.getLongitude());
			FeedbackClient.setCurrentLatitude(currentLocation.getLatitude());
			FeedbackClient.setCurrentLongitude(currentLocation.getLongitude());
		} else {
			ARLog.d("Location: CURRENT LOCATION - UNKNOWN");
		}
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

	public Location getCurrentLocation() {
		return currentLocation;
	}
}
