/*
 * Fetches the device's last known location from the fused location provider and keeps it for later
 * reads. setUserLocationRetrieve has to run first, and it asks only when fine or coarse location
 * permission is granted.
 */
package com.symevio.SymeVio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class SymeVioExtra {
    private FusedLocationProviderClient mLocationClient;
    private Location lastLocation;
    public void setUserLocationRetrieve(Context c) {
        mLocationClient =  LocationServices.getFusedLocationProviderClient(c);
        if (ActivityCompat.checkSelfPermission(c, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(c, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The location arrives asynchronously, so getLastLocation returns null until this
            // success listener has run, or if permission was missing.
            Task<Location> task = mLocationClient.getLastLocation();
            task.addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    lastLocation = location;
                }
            });
        }
    }
    /**
     * May also be null when the provider itself reports no known location.
     */
    public Location getLastLocation() {
        return lastLocation;
    }
}
