package org.evnodex.npspassport;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

/**
 * Hosts a list tab and a map tab. In NEARBY mode it also obtains a location and shares it through
 * static fields.
 */
public class TabActivityMapList extends TabActivity implements LocationListener
{
    /**
     * ParkLocationMapActivity reads these statics directly; they outlive this activity and persist
     * across instances.
     */
    public static Location lastLocation = null;
    public static double searchRadius;

    private GpsMode mode;
    private LocationManager locationManager;
    private ProgressDialog progressDialog;

    /**
     * Passed between activities by ordinal, so reordering the constants changes what stored values
     * mean.
     */
    public static enum GpsMode {
        NEARBY,
        VISITED
    }

    private void broadcastDistanceChanged() {
        Intent intent = new Intent("LocalNotificationGPSDistanceChanged");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastPositionChanged() {
        Intent intent = new Intent("LocalNotificationGPSUserPositionChanged");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void requestLocation() {
        if (isLocationEnabled())
        {
            Criteria criteria = new Criteria();
            // A coarse fix is requested once; it arrives in onLocationChanged on this thread's
            // looper.
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);

            if (criteria != null) {
                // Initiate the gps acquisition. Location updates received in onLocationChanged.
                locationManager.requestSingleUpdate(criteria, this, null);

                // Display a progress dialog.
                // TODO: I18n strings
                progressDialog = ProgressDialog.show(this, "Acquiring Location", "Please be patient. This may take some time.", true, true);
            }
        }
        else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(R.string.location_services_alert_message);
            alertDialog.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                // TODO: Should probably call close() instead of finish()
                TabActivityMapList.this.finish();
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Returns false when locationManager is null, which is always the case outside NEARBY mode.
     */
    private boolean isLocationEnabled() {
        // TODO: Do we also need to check for WIFI connection?
        boolean isProviderEnabled = false;

        // Exceptions will be thrown if provider is not permitted.
        if (locationManager != null) {
            boolean gps_enabled = false;
            boolean network_enabled = false;

            // Each provider is checked separately so that an exception from one does not hide the
            // other.
            try {
                gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch(Exception ex) {}

            try {
                network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch(Exception ex) {}

            if (gps_enabled || network_enabled) {
                isProviderEnabled = true;
            }
        }

        return isProviderEnabled;
    }

    /**
     * Does nothing when no dialog is showing, so every callback can call it.
     */
    private void dismissProgress()
    {
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabhost_map_list);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            int modeValue = extras.getInt("gpsMode", GpsMode.NEARBY.ordinal());
            mode = GpsMode.values()[modeValue];
        } else {
            mode = GpsMode.NEARBY;
        }

        AppUtils.configureActionBar(this, true);

        TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);

        // Create TabSpecs
        TabSpec listHost = tabHost.newTabSpec("List");
        listHost.setIndicator("List", getResources().getDrawable(R.drawable.collections_view_as_list));

        TabSpec mapHost = tabHost.newTabSpec("Map");
        mapHost.setIndicator("Map", getResources().getDrawable(R.drawable.location_map));

        // FindByActivity is used for the list tab content.
        Intent listIntent = new Intent(TabActivityMapList.this, FindByActivity.class);
        listIntent.putExtra("showActionBar", false);

        Intent mapIntent = new Intent(TabActivityMapList.this, ParkLocationMapActivity.class);

        if (mode == GpsMode.NEARBY) {
            // The radius is reset to the first menu option's value each time NEARBY mode starts.
            TabActivityMapList.searchRadius = 2500.0;

            // LocationManager is only allocated for NEARBY gpsmode
            // TODO: This should probably be holding more state than it is. Maybe this really should be an AsyncTask
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // Send the last known location to activity context for configuring each tab
            listIntent.putExtra("GPS", TabActivityMapList.lastLocation);
            // This may be null or left over from an earlier session.
            mapIntent.putExtra("GPS", TabActivityMapList.lastLocation);

            requestLocation();
        } else {
            setTitle(getString(R.string.find_by_parksVisited));
            // Display the visited park entries
            listIntent.putExtra("Visited", true);
            // Without this, the map activity defaults to NEARBY.
            mapIntent.putExtra("gpsMode", GpsMode.VISITED.ordinal());
            mapIntent.putExtra("Visited", true);
        }

        listHost.setContent(listIntent);
        mapHost.setContent(mapIntent);

        // Add TabSpecs to TabHost
        tabHost.addTab(listHost);
        tabHost.addTab(mapHost);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The distance menu is only shown in NEARBY mode.
        if (mode == GpsMode.NEARBY) {
            // Inflate the menu
            getMenuInflater().inflate(R.menu.tabhost_map_list, menu);
        }

        return true;
    }

    public void onLocationChanged(Location location) {
        // Broadcast the received location to the active map/list activity
        TabActivityMapList.lastLocation = location;
        broadcastPositionChanged();

        // Dismiss the update progress dialog
        dismissProgress();
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // TODO: Is there a way to highlight this option in the list when it is selected.
        switch (item.getItemId()) {
            case android.R.id.home: // Respond in the case of back arrow
                // TODO: Should probably call close() instead of finish()
                finish();
                return true;
            case R.id.refreshDistance:
                requestLocation();
                return true;
            // These cases return early without broadcasting; the radius items and any unmatched id
            // fall through to the broadcast below.
            case R.id.changeDistance: // We only care about the subitems in the distance menu, not the top level
                return true;

            case R.id.fiftymiles:
                TabActivityMapList.searchRadius = 2500;
                item.setChecked(true);
                break;
            case R.id.onehundredmiles:
                TabActivityMapList.searchRadius = 10000;
                item.setChecked(true);
                break;
            case R.id.twohundredfiftymiles:
                TabActivityMapList.searchRadius = 62500;
                item.setChecked(true);
                break;
        }

        // Broadcast to current fragment that the dataset needs to be reloaded
        broadcastDistanceChanged();

        return true;
    }

    @Override
    protected void onDestroy() {
        // A fix that has not arrived yet is no longer wanted.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    public void onProviderDisabled(String provider) {
        dismissProgress();
    }

    public void onProviderEnabled(String provider) {
        dismissProgress();
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
        dismissProgress();
    }
}
