/*
 * Lets the user mark places on a map and returns a snapshot of the map, saved as an image file, to
 * the calling activity. On each resume, the map is taken once from the layout's map fragment, and
 * a location client is built once and then connected. Once connected, the last known location is
 * read, and read again every 5 seconds by a runnable posted on the OK button. The first reading
 * after the map is set up moves the camera to that location. Map taps add markers, taps on an info
 * window open an edit dialog, and the OK button saves a snapshot and finishes with its path.
 */
package com.cydeno.widget.attachbar.images;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cydeno.widget.attachbar.R;
import com.cydeno.widget.attachbar.util.BitmapSaver;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GoogleMapActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener {

    private Button okButton;

    private GoogleMap map;
    private GoogleApiClient apiClient;
    private static final LocationRequest locationRequest = LocationRequest.create().setInterval(5000).setFastestInterval(16).setPriority(100);
    /**
     * Set when the map is first obtained and cleared once a location fix has moved the camera, so
     * the camera is centred once per map instead of following every poll.
     */
    private boolean needsCentering;
    /**
     * Marker whose info window the last tap opened; a second tap on the same marker closes the
     * window instead, see onMarkerClick.
     */
    private Marker selectedMarker;
    /**
     * Posted by updateLocation on okButton's message queue, so polling runs on the UI thread;
     * onPause removes it through the same button.
     */
    private final Runnable locationPoll = new Runnable() {
        @Override
        public void run() {
            updateLocation();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map_google);

        okButton = (Button) findViewById(R.id.buttonOk);
        okButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureSnapshot();
            }
        });
    }

    /**
     * Does nothing until setUpMap has obtained a map. The snapshot arrives asynchronously. The
     * callback saves it under "map_" plus a yyyyMMdd_HHmmss timestamp, then returns the path in
     * the "imagePath" extra with RESULT_OK and closes the activity.
     */
    private void captureSnapshot() {
        if (map != null) {
            GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap snapshot) {
                    // Return the image
                    Intent resultIntent = new Intent();
                    String path = BitmapSaver.save(snapshot, "map_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()));
                    resultIntent.putExtra("imagePath", path);
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
            };
            map.snapshot(callback);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both setup calls do their work only once, so later resumes reuse the same map and client
        // and only reconnect.
        setUpMap();
        buildApiClient();
        apiClient.connect();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the pending poll stops the 5-second loop. Disconnecting also stops it from
        // being posted again, since updateLocation re-posts only while the client is connected.
        okButton.removeCallbacks(locationPoll);
        if (apiClient != null) {
            apiClient.disconnect();
        }
    }

    private void setUpMap() {
        if (map == null) {
            // If getMap returns null, no listeners or flags are set and map stays null, so the
            // next resume tries again.
            map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            if (map != null) {
                map.setMyLocationEnabled(true);
                map.setOnMapClickListener((GoogleMap.OnMapClickListener) this);
                map.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener) this);
                map.setOnInfoWindowClickListener((GoogleMap.OnInfoWindowClickListener) this);
                // Returning null from getInfoWindow keeps the default window frame, while
                // getInfoContents fills it with the map_marker layout showing the marker's title
                // and snippet.
                map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                    @Override
                    public View getInfoWindow(Marker marker) {
                        return null;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        View view = getLayoutInflater().inflate(R.layout.map_marker, null);
                        TextView titleView = (TextView) view.findViewById(R.id.title);
                        TextView infoView = (TextView) view.findViewById(R.id.info);
                        titleView.setText(marker.getTitle());
                        infoView.setText(marker.getSnippet());
                        return view;
                    }

                });
                needsCentering = true;
            }
        }
    }

    private void buildApiClient() {
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this.getApplicationContext())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                    .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                    .build();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (needsCentering) {
            // Moves the camera without animation to the fix at zoom level 15; later fixes are
            // ignored, so after this the user can pan freely.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15);
            map.moveCamera(cameraUpdate);
            needsCentering = false;
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        updateLocation();
    }

    // Polls the last known location every 5 seconds while connected.
    private void updateLocation() {
        // Reads the fused provider's cached fix instead of waiting for a new one, so it can be
        // null before any fix exists; in that case only the next poll is scheduled.
        Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        if (location != null) {
            onLocationChanged(location);
        }
        // Each call schedules at most one later call, so one chain runs per connection, and the
        // chain ends once the client disconnects.
        if (apiClient.isConnected()) {
            okButton.postDelayed(locationPoll, 5000);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Every tap adds another draggable marker with the default title and snippet strings, so
        // markers build up and none is replaced.
        map.addMarker(new MarkerOptions()
                .position(latLng)
                .title(getString(R.string.map_marker_title))
                .snippet(getString(R.string.map_marker_snippet))
                .draggable(true));
    }

    /**
     * Edits are applied only by the positive button; the cancel listener is empty, so cancelling
     * just dismisses the dialog. showInfoWindow redraws the window through the adapter with the
     * new text.
     */
    private void showMarkerEditDialog(final Marker marker) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = getLayoutInflater().inflate(R.layout.map_marker_edit, null);
        final EditText titleEdit = (EditText) layout.findViewById(R.id.etTitle); 
        final EditText descEdit = (EditText) layout.findViewById(R.id.etDesc);
        builder.setView(layout);
        builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                marker.setTitle(titleEdit.getText().toString());
                marker.setSnippet(descEdit.getText().toString());
                marker.showInfoWindow();
            }
        });
        builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        builder.show();
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        showMarkerEditDialog(marker);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true consumes the tap, so the map neither reopens the window nor moves the
        // camera; returning false keeps the default behaviour of showing the window and centring
        // on the marker. Example: tapping A opens its window, tapping A again closes it and clears
        // the selection, and tapping B instead selects B.
        if (selectedMarker != null && selectedMarker.equals(marker)) {
            selectedMarker = null;
            marker.hideInfoWindow();
            return true;
        } else {
            selectedMarker = marker;
            return false;
        }
    }
}
