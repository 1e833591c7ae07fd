// Stand-in for Google Maps' OnMapReadyCallback (maps below 17 on the support Fragment is not served).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
