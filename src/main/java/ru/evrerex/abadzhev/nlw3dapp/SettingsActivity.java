/*
 * Hosts one SettingsFragment as the whole content view and forwards every activity result to it
 * unfiltered, so the fragment decides which request codes it handles.
 */
package ru.evrerex.abadzhev.nlw3dapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows SettingsFragment, and hands it the answer of the location settings screen that its
 * settings check opens through this activity.
 */
public class SettingsActivity extends Activity {

    private SettingsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new fragment is created on every onCreate and replaces whatever the content container
        // held.
        fragment = new SettingsFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this call the fragment would never see the result of a screen it started through
        // the activity.
        fragment.onActivityResult(requestCode, resultCode, data);
    }
}
