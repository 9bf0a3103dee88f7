/*
 * Shows the settings screen with one switch, whose state is read from and saved to the app's
 * private preferences under KEEP_SCREEN_ON.
 */
package com.GarmeTra.SGControl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.switchmaterial.SwitchMaterial;

public class SettingsFragment extends Fragment {

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        final SharedPreferences appPref = requireContext().getSharedPreferences("SGControlPrefsFile", Context.MODE_PRIVATE);
        SwitchMaterial swKeepScreenOn = view.findViewById(R.id.swKeepScreenOn);
        // The switch defaults to off when the key was never saved.
        swKeepScreenOn.setChecked(appPref.getBoolean("KEEP_SCREEN_ON", false));
        // The listener is attached after setChecked, so restoring the saved state does not write
        // it back; apply saves asynchronously.
        swKeepScreenOn.setOnCheckedChangeListener((buttonView, isChecked) ->
                appPref.edit().putBoolean("KEEP_SCREEN_ON", isChecked).apply());
        return view;
    }
}
