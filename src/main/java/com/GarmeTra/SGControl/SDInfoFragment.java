/*
 * Shows the fields of one MainInfo.Objs in six text views. The object comes from MainActivity on a
 * fresh start, from the "obj" argument whenever arguments exist, and from saved state under
 * "selectedObj" on recreation. onViewStateRestored runs after onViewCreated, so on recreation the
 * saved object wins.
 */
package com.GarmeTra.SGControl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class SDInfoFragment extends Fragment {

	private MainInfo.Objs currObj;
	private TextView txtDT, txtSN, txtIdentificator, txtFW, txtHW, txtBL;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sd_fragment_info, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    	txtDT = view.findViewById(R.id.txtDT);
   		txtSN = view.findViewById(R.id.txtSN);
    	txtIdentificator = view.findViewById(R.id.txtIdentificator);
    	txtFW =  view.findViewById(R.id.txtFW);
    	txtHW =  view.findViewById(R.id.txtHW);
    	txtBL = view.findViewById(R.id.txtBL);
		// On a fresh start the activity's current object is shown first, and an argument object
		// then replaces it.
		if (savedInstanceState == null) {
			currObj = ((MainActivity)getActivity()).getObjInfo();
			refresh(currObj);
		}
		final Bundle args = this.getArguments();
		if (args != null) {
			currObj = args.getParcelable("obj");
			refresh(currObj);
		}
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		outState.putParcelable("selectedObj", currObj);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			currObj = savedInstanceState.getParcelable("selectedObj");
			refresh(currObj);
		}
	}

	/**
	 * Stores obj even when it is null, but a null leaves the text views unchanged. dt is turned
	 * into display text by the activity.
	 */
	public void refresh(MainInfo.Objs obj) {
		currObj = obj;
		if (currObj != null) {
			txtDT.setText(((MainActivity)getContext()).getDTByID(currObj.dt));
			txtSN.setText(currObj.sn);
			txtIdentificator.setText(currObj.sd_identifier);
			txtFW.setText(currObj.fw);
			txtHW.setText(currObj.hw);
			txtBL.setText(currObj.bl);
		}
	}

}
