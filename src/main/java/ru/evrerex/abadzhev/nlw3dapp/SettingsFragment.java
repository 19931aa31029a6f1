/*
 * Shows a settings screen stored in the "PREFS" file and guards its auto-location switch. Turning
 * the switch on starts a chain: a three-second throttle, the fine-location permission check with
 * an optional rationale dialog, then a location settings check through the shared GPSHelper client
 * with a possible resolution dialog. A refusal at any step flips the switch back through
 * undoAutoLoc and, when no city name is stored, asks the user to type one. The fragment subscribes
 * to GPSHelper between onStart and onStop, and listens for preference changes only between
 * onResume and onPause.
 */
package ru.evrerex.abadzhev.nlw3dapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.annotation.NonNull;
import android.support.v13.app.FragmentCompat;
import android.support.v4.content.ContextCompat;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

public class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, FragmentCompat.OnRequestPermissionsResultCallback, GPSHelper.GPSCallbacks {

    private SharedPreferences sPrefs;
    private long lastLocUpdate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opens the same "PREFS" file the preference manager is pointed at below, so direct reads
        // see the values the switches write.
        sPrefs = getActivity().getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        // Must come before addPreferencesFromResource so the inflated preferences bind to "PREFS"
        // rather than the default file.
        getPreferenceManager().setSharedPreferencesName("PREFS");
        addPreferencesFromResource(R.xml.preferences);

        // findPreference returns null when the XML has no preference with this key, and the next
        // line would then throw.
        Preference button = findPreference("button");
        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pPreference) {

                // Opens a store details page through a market URI; startActivity throws
                // ActivityNotFoundException if no installed app handles that scheme.
                Uri uri = Uri.parse("market://details?id=com.example.nlw3d");
                Intent linkIntent2 = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(linkIntent2);

                return true;
            }
        });

        Preference buttonPro = findPreference("button_pro");
        buttonPro.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pPreference) {
                Uri uri = Uri.parse("market://details?id=com.example.nlw3dapppro");
                Intent linkIntent2 = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(linkIntent2);
                return true;
            }
        });
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pSharedPrefs, String pKey) {

        // Only the auto-location switch triggers any work here; other keys are ignored.
        if (pKey.equals("autoLocation")) {

            // Time is compared in whole seconds and a change needs more than 3 since the last
            // accepted one: last at 1000, a change at 1003 is rejected, one at 1004 passes.
            // lastLocUpdate starts at 0, so the first change always passes.
            if (System.currentTimeMillis() / 1000 - lastLocUpdate > 3) {
                lastLocUpdate = System.currentTimeMillis() / 1000;

                // A missing key reads as true, matching the default used in onConnected.
                if (pSharedPrefs.getBoolean(pKey, true))
                    checkLocPermission();

                // Switching off with no stored city leaves no location source, so the user is
                // asked for a city.
                if (!pSharedPrefs.getBoolean(pKey, true) && sPrefs.getString("cityName", "").isEmpty()) {
                    showCityDialog();
                }
            }else {
                // The rejected change is reversed, and lastLocUpdate is not moved, so the wait
                // counts from the last accepted change.
                undoAutoLoc();
                Toast.makeText(getActivity(), getResources().getString(R.string.too_freq_requests), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Ends in checkLocSettings when the permission is already granted; otherwise shows a rationale
     * dialog or requests the permission, whose answer comes back in onRequestPermissionsResult.
     */
    private void checkLocPermission(){

        try {

            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // True when the user denied the permission before without choosing not to be asked
                // again, so the reason is shown first.
                if (FragmentCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {

                    new AlertDialog.Builder(getActivity())
                            .setMessage(getActivity().getResources().getString(R.string.loc_request_text))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface pDialogInterface, int pI) {
                                    // Request code 100; onRequestPermissionsResult does not check
                                    // the code, so any permission result takes that path.
                                    FragmentCompat.requestPermissions(SettingsFragment.this
                                            , new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface pDialogInterface, int pI) {
                                    // Cancelling the rationale is handled like a denial.
                                    undoAutoLoc();
                                    if (sPrefs.getString("cityName", "").isEmpty()) { //if there is no value - show dialog
                                        showCityDialog();
                                    }
                                }
                            })
                            .show();
                } else {
                    FragmentCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                }

            } else {
                checkLocSettings();
            }

        }catch(NullPointerException pE){
            // A NullPointerException anywhere in the check, such as getActivity() returning null
            // once the fragment is detached, is handled like a refusal.
            undoAutoLoc();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // grantResults is empty when the request was interrupted, which is handled like a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkLocSettings();
        } else {
            undoAutoLoc();
            if (sPrefs.getString("cityName","").isEmpty()){ //if there is no value - show dialog
                showCityDialog();
            }
        }
    }

    /**
     * Prompts for a city name; OK with non-empty text stores it and turns auto-location off, while
     * empty text or dismissing the dialog stores nothing.
     */
    void showCityDialog(){
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        final EditText edittext = new EditText(getActivity());
        alert.setTitle(getString(R.string.city_name_title));
        alert.setView(edittext);

        alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if(!edittext.getText().toString().isEmpty()) { //if the name isn't empty
                    SharedPreferences.Editor editor = sPrefs.edit();
                    editor.putString("cityName", edittext.getText().toString());
                    editor.putBoolean("autoLocation", false);
                    editor.apply();
                }
            }
        });
        alert.show();
    }

    /**
     * Reverses the switch in whichever state it is in, which is how both a rejected switch-on and
     * a rejected switch-off are undone.
     */
    void undoAutoLoc(){
        // The listener is removed first because setChecked persists the new value and would
        // otherwise re-enter onSharedPreferenceChanged and restart the chain; it is added back
        // right after.
        getActivity().getSharedPreferences("PREFS", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
        SwitchPreference pref = (SwitchPreference) getPreferenceScreen().findPreference("autoLocation");
        pref.setChecked(!pref.isChecked());
        getActivity().getSharedPreferences("PREFS", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onConnected(Bundle bundle) {

        if(sPrefs.getBoolean("autoLocation",true))
            checkLocPermission();
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    //check whether the location settings allow the request
    private void checkLocSettings(){

        // The request only describes what the settings check must verify; this method asks for no
        // location updates itself.
        LocationRequest locationRequest = new LocationRequest();

        long mLocationUpdateInterval = 1800000; //30 * 60 * 1000; update every half of an hour
        locationRequest.setInterval(mLocationUpdateInterval);
        locationRequest.setFastestInterval(mLocationUpdateInterval / 2); //15 minutes
        locationRequest.setSmallestDisplacement(1000 * 10); //10km minimal distance
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(GPSHelper.getInstance(getActivity()).getClient(), builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult result) {

                final Status status = result.getStatus();

                switch (status.getStatusCode()) {

                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Shows the system dialog for changing settings; request code 111 is
                            // the one onActivityResult matches.
                            status.startResolutionForResult(getActivity(), 111);
                        } catch (IntentSender.SendIntentException e) {
                            // A failed send is only logged, and the switch stays on.
                            e.printStackTrace();
                        }
                        break;

                    // All location settings are satisfied.
                    case LocationSettingsStatusCodes.SUCCESS:
                        break;

                    // Location settings are not satisfied and can't be fixed by a dialog.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // The settings cannot be fixed, so auto-location is reverted just like a
                        // refused permission.
                        undoAutoLoc();
                        if (sPrefs.getString("cityName", "").isEmpty()) { //if there is no value - show dialog
                            showCityDialog();
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onActivityResult(int pRequestCode, int pResultCode, Intent pIntent) {
        // Only the settings resolution code 111 is handled; OK leaves the switch on and cancel
        // reverts it.
        switch (pRequestCode) {
            case 111:
                switch (pResultCode) {

                    case Activity.RESULT_OK:
                        break;

                    case Activity.RESULT_CANCELED:
                        undoAutoLoc();
                        if (sPrefs.getString("cityName", "").isEmpty()) { //if there is no value - show dialog
                            showCityDialog();
                        }
                        break;

                    default:
                        break;
                }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with disconnect in onStop to keep GPSHelper's subscriber list balanced.
        GPSHelper.getInstance(getActivity()).connect(this);
    }

    @Override
    public void onStop() {
        GPSHelper.getInstance(getActivity()).disconnect(this);
        super.onStop();
        // Leaving the screen also closes the hosting activity; a permission or settings dialog
        // over it only pauses it, so its answer still arrives.
        getActivity().finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, paired with the removal in onPause.
        getActivity().getSharedPreferences("PREFS", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause(){
        super.onPause();
        getActivity().getSharedPreferences("PREFS", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
    }
}
