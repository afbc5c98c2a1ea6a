/*
 * Displays a single titled marker on a Google map. onCreate only asks the layout's map fragment
 * for the map. The intent extras are read only once that map is ready, and they set the map type,
 * the coordinates and the camera.
 */
package ru.alvatix.pro;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Shows one client on a map. ClientsViewerActivity opens it with the extras "lat", "lng",
 * "mapType" and "client".
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maps_layout);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // getMapAsync hands the map over later through onMapReady, so nothing may touch the map
        // before that callback runs.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        Bundle extras = getIntent().getExtras();
        // Only the exact string "hybrid" selects the hybrid type; any other value, or a missing
        // extra, gives the normal map.
        map.setMapType("hybrid".equals(extras.getString("mapType")) ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
        // The coordinates arrive as strings, such as "55.75", and are parsed into doubles here.
        LatLng point = new LatLng(Double.parseDouble(extras.getString("lat")), Double.parseDouble(extras.getString("lng")));
        map.addMarker(new MarkerOptions().position(point).title(extras.getString("client")));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15));
    }
}
