package com.calvitia.map.views.about.attribution;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** Shows the attributions of the libraries the SDK uses (AttributionSettingsFragment) full screen. */
public class AttributionActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AttributionSettingsFragment())
                    .commit();
        }
    }
}
