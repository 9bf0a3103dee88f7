/*
 * Shows a device-registration menu whose buttons open the matching registration screen through
 * MainActivity.switchFragment. Each SG button passes a device-type code in the arguments bundle,
 * the SD button passes an empty bundle, and each click is ignored while the target screen is
 * already loaded so repeated taps add only one copy.
 */
package com.GarmeTra.SGControl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

public class DeviceRegistrationFragment extends Fragment {


    public DeviceRegistrationFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_device_reg, container, false);
        Toolbar myToolbar = view.findViewById(R.id.tbDeviceReg);
        AppCompatActivity aCompatActivity = (AppCompatActivity)getActivity();

        if (aCompatActivity != null) {
            aCompatActivity.setSupportActionBar(myToolbar);
            ActionBar ab = aCompatActivity.getSupportActionBar();
            if (ab != null) {
                ab.setHomeButtonEnabled(true);
                ab.setDisplayHomeAsUpEnabled(true);
            }
        }

        ImageButton btnSG = view.findViewById(R.id.imgBtnSG);
        ImageButton btnSD = view.findViewById(R.id.imgBtnSD);
        ImageButton btnSGOne = view.findViewById(R.id.imgBtnSGOne);
        // The third button starts hidden; nothing in this class makes it visible again.
        btnSGOne.setVisibility(View.GONE);

        btnSG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //add protection from quick clicked SG_REG_FRAGMENT
                if ( ((MainActivity)getActivity()).getSGRegFragment() != null )//the fragment has already been loaded
                    return;

                Bundle bundle = new Bundle();
                // This code is one of the values EditObjFragment switches on to show the SG
                // notification checkboxes.
                bundle.putInt("", 55255); //type of device

                ((MainActivity)getActivity()).switchFragment( new SGRegistrationFragment(), bundle, "SG_REG_FRAGMENT", true);
            }
        });

        btnSD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //add protection from quick clicked SD_REG_FRAGMENT
                if ( ((MainActivity)getActivity()).getSDRegFragment() != null )//the fragment has already been loaded
                    return;

                // The SD screen gets an empty bundle, so it receives no device-type code.
                Bundle bundle = new Bundle();

                ((MainActivity)getActivity()).switchFragment( new SDRegistrationFragment(), bundle, "SD_REG_FRAGMENT", true);
            }
        });

        btnSGOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //add protection from quick clicked SG_REG_FRAGMENT
                if ( ((MainActivity)getActivity()).getSGRegFragment() != null )//the fragment has already been loaded
                    return;

                Bundle bundle = new Bundle();
                // Opens the same screen under the same tag as the first button; only this code
                // differs, and the guard above blocks either one while that screen is loaded.
                bundle.putInt("", 55249); //type of device

                ((MainActivity)getActivity()).switchFragment( new SGRegistrationFragment(), bundle, "SG_REG_FRAGMENT", true);
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tvDeviceReg = view.findViewById(R.id.tvDeviceReg);
        // Sets the header text after the view hierarchy is ready.
        tvDeviceReg.setText(R.string.tvDeviceReg);
    }
}
