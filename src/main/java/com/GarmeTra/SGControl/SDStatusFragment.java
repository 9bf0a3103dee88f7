/*
 * Shows one device's live state and reports user changes to its outputs. refresh copies names,
 * input and output bits and voltages from a MainInfo.Objs into the views, detaching the switch
 * listener while it sets switches so that only user taps reach customChangeOutStateListner, which
 * onAttach sets to MainActivity. Each report carries the output number stored in the switch's tag,
 * the new state and the object's serial; setOldOutState lets the caller set a switch back without
 * a new report. The object comes from the arguments and is saved and restored across state
 * changes.
 */
package com.GarmeTra.SGControl;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.switchmaterial.SwitchMaterial;

public class SDStatusFragment extends Fragment {

    /**
     * Callback for a user toggle; outNum is 1 to 3, taken from the switch tag.
     */
    public interface customChangeOutStateListner {
        void onSwitchChangeListener(int outNum, boolean newState, String sn);
    }
    private customChangeOutStateListner customChangeOutStateListner;
    public void setCustomChangeOutStateListner(customChangeOutStateListner customChangeOutStateListner) {
        this.customChangeOutStateListner = customChangeOutStateListner;
    }

    TextView txtPCConnected, txtExtPower, txtBatt, txtIn1, txtIn2, txtIn3, txtIn4, txtOut1, txtOut2, txtOut2Ind, txtOut3;
    ImageView imgvIn1, imgvIn2, imgvIn3, imgvIn4;
    LinearLayout llIn3, llIn4, llOut3;
    SwitchMaterial swmOut1, swmOut2, swmOut3;
    private MainInfo.Objs currObj;  // current object or null

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sd_fragment_status, container, false);

        txtExtPower = v.findViewById(R.id.txtExtPower);
        txtBatt = v.findViewById(R.id.txtBatt);

        txtIn1 = v.findViewById(R.id.txtIn1);
        txtIn2 = v.findViewById(R.id.txtIn2);
        txtIn3 = v.findViewById(R.id.txtIn3);
        txtIn4 = v.findViewById(R.id.txtIn4);

        imgvIn1 = v.findViewById(R.id.imgvIn1);
        imgvIn2 = v.findViewById(R.id.imgvIn2);
        imgvIn3 = v.findViewById(R.id.imgvIn3);
        imgvIn4 = v.findViewById(R.id.imgvIn4);

        txtOut1 = v.findViewById(R.id.txtOut1);
        txtOut2 = v.findViewById(R.id.txtOut2);
        txtOut3 = v.findViewById(R.id.txtOut3);
        txtPCConnected = v.findViewById(R.id.txtPCConnected);
        txtPCConnected.setVisibility(View.GONE);

        swmOut1 = v.findViewById(R.id.swmOut1);
        swmOut2 = v.findViewById(R.id.swmOut2);
        swmOut3 = v.findViewById(R.id.swmOut3);
        txtOut2Ind = v.findViewById(R.id.txtOut2Ind);

        // The tag holds the output number so one shared listener can tell the three switches
        // apart.
        swmOut1.setTag(R.id.tagSDOutNum, 1);
        swmOut1.setOnCheckedChangeListener(checkChangeListener);
        swmOut2.setTag(R.id.tagSDOutNum, 2);
        swmOut2.setOnCheckedChangeListener(checkChangeListener);
        swmOut3.setTag(R.id.tagSDOutNum, 3);
        swmOut3.setOnCheckedChangeListener(checkChangeListener);

        llIn3 = v.findViewById(R.id.llIn3);
        llIn4 = v.findViewById(R.id.llIn4);
        llOut3 = v.findViewById(R.id.llOut3);

        Bundle bundle = getArguments();
        if (bundle != null) {  // object delivered from caller in bundle
            // Arguments use the key obj, while saved state uses selectedObj.
            currObj = bundle.getParcelable("obj");
            refresh(currObj);
        }

        return v;
    }

    /**
     * Reaches the listener only for user changes, since refresh and setOldOutState detach it
     * before setting switches.
     */
    CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (customChangeOutStateListner != null)
                customChangeOutStateListner.onSwitchChangeListener((int) buttonView.getTag(R.id.tagSDOutNum), isChecked, currObj.sn);
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("selectedObj", currObj);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after onCreateView, so a restored object replaces the one from the arguments.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            currObj = savedInstanceState.getParcelable("selectedObj");
            refresh(currObj);
        }
    }

    /**
     * A null object is stored and the views keep whatever they showed.
     */
    public void refresh(MainInfo.Objs obj) {
        currObj = obj;
        if (obj == null)
            return;

        // Inputs 3, 4 and output 3 are shown only when the object reports that hardware version.
        boolean fShowIn34 = currObj.checkHW_In34Ver();
        llIn3.setVisibility((fShowIn34) ? View.VISIBLE : View.GONE);
        llIn4.setVisibility((fShowIn34) ? View.VISIBLE : View.GONE);
        llOut3.setVisibility((fShowIn34) ? View.VISIBLE : View.GONE);

        txtIn1.setText(currObj.sd_in1.name);
        // Each input reads its own index of sd_inputs, 0 for input 1 up to 3 for input 4; a true
        // TEST_BIT gives za_open, false gives za_closed.
        imgvIn1.setImageResource((Globals.TEST_BIT(currObj.sd_inputs, 0) ? R.drawable.za_open : R.drawable.za_closed));
        txtIn2.setText(currObj.sd_in2.name);
        imgvIn2.setImageResource((Globals.TEST_BIT(currObj.sd_inputs, 1) ? R.drawable.za_open : R.drawable.za_closed));
        txtIn3.setText(currObj.sd_in3.name);
        imgvIn3.setImageResource((Globals.TEST_BIT(currObj.sd_inputs, 2) ? R.drawable.za_open : R.drawable.za_closed));
        txtIn4.setText(currObj.sd_in4.name);
        imgvIn4.setImageResource((Globals.TEST_BIT(currObj.sd_inputs, 3) ? R.drawable.za_open : R.drawable.za_closed));
        txtOut1.setText(currObj.sd_out1.name);
        txtOut2.setText(currObj.sd_out2.name);
        txtOut3.setText(currObj.sd_out3.name);
        txtPCConnected.setVisibility((Globals.TEST_BIT(currObj.sd_inputs, 7) ? View.VISIBLE : View.GONE));  // bit 7 is a bit of connecting to PC

        // Listeners off while switches are set, otherwise each programmatic change would be
        // reported as a user toggle.
        swmOut1.setOnCheckedChangeListener(null);  // prevent call listener for switch change
        swmOut2.setOnCheckedChangeListener(null);
        swmOut3.setOnCheckedChangeListener(null);
        swmOut1.setChecked(Globals.TEST_BIT(currObj.sd_outputs, 0));
        swmOut2.setVisibility((currObj.sd_out2.mode == 3 ? View.GONE : View.VISIBLE));  // in mode 3, hide output 2 switch
        // In mode 3 the hidden switch keeps its previous checked state.
        if (currObj.sd_out2.mode != 3)
            swmOut2.setChecked(Globals.TEST_BIT(currObj.sd_outputs, 1));
        txtOut2Ind.setVisibility((currObj.sd_out2.mode == 3 ? View.VISIBLE : View.GONE));  // instead of the switch, show indicator with text (only in mode 3)
        swmOut3.setChecked(Globals.TEST_BIT(currObj.sd_outputs, 2));
        swmOut1.setOnCheckedChangeListener(checkChangeListener);
        swmOut2.setOnCheckedChangeListener(checkChangeListener);
        swmOut3.setOnCheckedChangeListener(checkChangeListener);

        // Below 2.0 is dark red, otherwise dark blue: 1.5 shows red, 12.0 shows blue; the battery
        // uses the same rule.
        txtExtPower.setTextColor((currObj.sd_acPower < 2.0) ? getResources().getColor(R.color.darkDarkRed) : getResources().getColor(R.color.darkDarkBlue));
        txtExtPower.setText(String.format("", currObj.sd_acPower));
        txtBatt.setTextColor((currObj.sd_battery < 2.0) ? getResources().getColor(R.color.darkDarkRed) : getResources().getColor(R.color.darkDarkBlue));
        txtBatt.setText(String.format("", currObj.sd_battery));
    }

    /**
     * Sets one switch to val without firing the listener; numbers other than 1 to 3 do nothing.
     */
    protected void setOldOutState(int numOut, boolean val) {
        if (numOut == 1) {
            swmOut1.setOnCheckedChangeListener(null);
            swmOut1.setChecked(val);
            swmOut1.setOnCheckedChangeListener(checkChangeListener);
        } else if (numOut == 2) {
            swmOut2.setOnCheckedChangeListener(null);
            swmOut2.setChecked(val);
            swmOut2.setOnCheckedChangeListener(checkChangeListener);
        } else if (numOut == 3) {
            swmOut3.setOnCheckedChangeListener(null);
            swmOut3.setChecked(val);
            swmOut3.setOnCheckedChangeListener(checkChangeListener);
        }
    }

    @Override
    public void onAttach(Context context) {
        // A MainActivity host becomes the output listener; any other host leaves the listener as
        // it was.
        if(context instanceof MainActivity) {
            setCustomChangeOutStateListner((MainActivity)context);
        }
        super.onAttach(context);
    }

}
