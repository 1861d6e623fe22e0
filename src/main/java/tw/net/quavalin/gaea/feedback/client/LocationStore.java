/*
 * Keeps the latest location fix delivered by the platform's location callbacks and logs it.
 * getCurrentLocation returns that fix, or null before any update or after a null update. The
 * provider enable, disable and status callbacks do nothing.
 */
package tw.net.quavalin.gaea.feedback.client;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

class LocationStore implements LocationListener 
{
  private Location currentLocation;
  
  @Override
  public void onLocationChanged(Location location) {
    currentLocation = location;
    if (currentLocation != null)
      Log.d("Feedback","CURRENT LOCATION: " + currentLocation.getLatitude() +", " + currentLocation.getLongitude());
    else
    	Log.d("Feedback","CURRENT LOCATION: UNKNOWN");
  }

  public Location getCurrentLocation() {
  	return currentLocation;	 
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
