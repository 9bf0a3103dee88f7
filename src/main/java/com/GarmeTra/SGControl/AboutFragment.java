/*
 * Builds the about screen: inflates its layout and shows the app's version name in the tvVersion
 * label, formatted into the txtVersion string.
 */
package com.GarmeTra.SGControl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class AboutFragment extends Fragment {

    public AboutFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        TextView tvVersion = view.findViewById(R.id.tvVersion);
        // getString puts VERSION_NAME into the resource's format placeholder, so the label follows
        // the build.
        tvVersion.setText(getString(R.string.txtVersion, BuildConfig.VERSION_NAME));
        return view;
    }
}
