/*
 * Shows the status of one monitored object: battery and mains icons with matching text, its
 * identity fields, and a numbered list of its active trouble flags. Everything is drawn by
 * refresh. When the view is first built, refresh gets the object from MainActivity.getObjInfo().
 * After a restore, it gets the parcelable saved under "selectedObj". currObj keeps the last object
 * passed to refresh so that onSaveInstanceState can store it. Views are bound in onViewCreated
 * before any refresh call, and onViewStateRestored runs after that, so refresh always finds bound
 * views.
 */
package com.GarmeTra.SGControl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class SGBasicInfoFragment extends Fragment {
	private ImageView imgvBatt,imgvAcc;
	private TextView txtBatt,txtAcc;
	private ListView lvTroubles;
	private LinearLayout llTroubles;
	private MainInfo.Objs currObj;
	private TextView txtTypeObj,txtSNObj,txtAccNum,txtMedia,txtFWObj,txtHWObj,txtBLObj;
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sg_fragment_basic_info, container, false);
	}
		
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		imgvBatt = view.findViewById(R.id.imvBattery);
		imgvAcc = view.findViewById(R.id.imvAcc);
		txtBatt = view.findViewById(R.id.txtBatteryStatus);
		txtAcc = view.findViewById(R.id.txtAccStatus);
		txtTypeObj = view.findViewById(R.id.txtTypeObj);
		txtSNObj = view.findViewById(R.id.txtObjSN);
		txtAccNum = view.findViewById(R.id.txtAccNum);
		txtMedia = view.findViewById(R.id.txtMedia);
		txtFWObj = view.findViewById(R.id.txtObjFW);
		txtHWObj = view.findViewById(R.id.txtObjHW);
		txtBLObj = view.findViewById(R.id.txtObjBL);
		llTroubles = view.findViewById(R.id.llTroubles);
		lvTroubles = view.findViewById(R.id.lvTroubles);

		// On a fresh view the object comes from the activity; on restore this is skipped and
		// onViewStateRestored redraws from the saved parcelable instead.
		if(savedInstanceState==null)
			refresh(((MainActivity)getActivity()).getObjInfo());
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		// Stores whatever refresh last received, including null, under the key that
		// onViewStateRestored reads back.
		outState.putParcelable("selectedObj", currObj);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if(savedInstanceState!=null) {
			currObj = savedInstanceState.getParcelable("selectedObj");
			refresh(currObj);
		}
	}

	/**
	 * A null object is still recorded in currObj so that it is saved, but the views keep their
	 * previous contents.
	 */
	public void refresh(MainInfo.Objs selectedObj){
		currObj = selectedObj;
		if(selectedObj!=null){
			//если зажгли лампочку Высокое напряжение питания
			imgvBatt.setImageResource(selectedObj.battHigh==1? R.drawable.batt_oc :
					//иначе если зажгли флаг пропадания напряжения питания
					(selectedObj.battMissing==1? R.drawable.no_batt :
							//иначе если зажгли флаг низкого напряжения питания
							(selectedObj.battLow==1? R.drawable.batt_1 : R.drawable.batt_5)));
			//если зажгли лампочку пропадания напряжения акк.
			imgvAcc.setImageResource(selectedObj.acLoss==1? R.drawable.acc_missing : R.drawable.acc_ok);
			// The array index uses the same priority as the icon: high (3), then missing (1), then
			// low (2), then normal (0). For example, battHigh=0, battMissing=1 and battLow=1 show
			// no_batt and battMode[1].
			String[] battMode = getResources().getStringArray(R.array.battMode);
			String strState = battMode[selectedObj.battHigh==1? 3 :
					(selectedObj.battMissing==1? 1 : (selectedObj.battLow==1? 2 : 0))];
			txtBatt.setText(strState);
			strState = getString(selectedObj.acLoss==1? R.string.acMissing : R.string.acOK);
			txtAcc.setText(strState);

			// The device type id is turned into display text by the activity, not by this
			// fragment.
			String strDeviceType = ((MainActivity)getActivity()).getDTByID(selectedObj.dt);
			txtTypeObj.setText(strDeviceType);
			txtSNObj.setText(selectedObj.sn);
			txtAccNum.setText(selectedObj.accNum);
			switch (selectedObj.media){
				case 1:
					txtMedia.setText("");
					break;
				case 2:
					txtMedia.setText("");
					break;
				case 3:
					txtMedia.setText("");
					break;
				default:
					txtMedia.setText("");
			}
			txtFWObj.setText(selectedObj.fw);
			txtHWObj.setText(selectedObj.hw);
			txtBLObj.setText(selectedObj.bl);

			// The panel's visibility comes from Globals.haveTroubles, while the list text comes
			// from the individual flags checked below.
			boolean haveTroubles = Globals.haveTroubles(selectedObj);
			llTroubles.setVisibility(haveTroubles? View.VISIBLE : View.GONE);
			ArrayList<String> items = new ArrayList<>();
			// Each matching flag pre-increments the counter, so numbering has no gaps. For
			// example, with only AUXLow and KBDMissing set, the list reads "1. ..." and "2. ...".
			int iTrouble = 0;
			if(haveTroubles){
				if(selectedObj.AUXShort==1)
					items.add(++iTrouble + ". " + getString(R.string.troubleAUXShort));
				if(selectedObj.AUXLow==1)
					items.add(++iTrouble + ". " + getString(R.string.troubleAUXLow));
				if(selectedObj.RFIDMissing==1)
					items.add(++iTrouble + ". " + getString(R.string.troubleRFIDMissing));
				if(selectedObj.KBDMissing==1)
					items.add(++iTrouble + ". " + getString(R.string.troubleKBDMissing));
				if(selectedObj.EXPMissing==1)
					items.add(++iTrouble + ". " + getString(R.string.troubleEXPMissing));
				if(selectedObj.WL_ExpMissing==1)
					items.add(++iTrouble + ". " + getString(R.string.troubleWL_EXPMissing));
				if(selectedObj.WL_PIRMissing==1)
					items.add(++iTrouble + ". " + getString(R.string.troubleWL_PIRMissing));
				if(selectedObj.WL_MULTIMissing==1)
					items.add(++iTrouble + ". " + getString(R.string.troubleWL_MULTIMissing));
				if(selectedObj.battLowCapacity==1)
					items.add(++iTrouble + ". " + getString(R.string.troubleBattLowCapacity));
				if(selectedObj.WL_PIRLowBatt==1)
					items.add(++iTrouble + ". " + getString(R.string.troubleWL_PIRLowBatt));
				if(selectedObj.WL_MULTILowBatt==1)
					items.add(++iTrouble + ". " + getString(R.string.troubleWL_MULTILowBatt));
			}else{
				items.add(getString(R.string.noTroubles));
			}
			// If haveTroubles is true but none of the listed flags is 1, items stays empty and the
			// list keeps its previous adapter.
			if(items.size()>0){
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.list_troubles, items){
					@NonNull
					@Override
					public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
						View view = super.getView(position, convertView, parent);
						TextView txt = view.findViewById(R.id.txt_list_trouble);
						txt.setText(items.get(position));
						return view;
					}
				};
				lvTroubles.setAdapter(adapter);
			}
		}
	}
}
