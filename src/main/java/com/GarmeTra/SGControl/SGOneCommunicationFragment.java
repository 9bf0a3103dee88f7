/*
 * Edits a device's communication settings: server addresses and ports, GPRS and Wi-Fi parameters,
 * connection check boxes and four role and arm-state spinners. setNotEditedSettings clears the
 * edit marks on the listed widgets. The key, check-change and spinner listeners then mark the
 * widget the user touches via Globals.editedField and switch the settings menu fragment into edit
 * mode. A spinner selection counts as an edit only after a touch, because onSpinnerTouch sets
 * userSelectionFlg and the next selection consumes it. The current JSON object is saved across
 * recreation and reloaded in onViewStateRestored, after which edit mode and the marks are reset.
 */
package com.GarmeTra.SGControl;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SGOneCommunicationFragment extends Fragment {

    private TextInputEditText etSvr1IP, etSvr1Port, etSvr2IP, etSvr2Port;
    private TextInputEditText etRemoteSvrIP, etRemoteSvrPort, etDisarmedAutoDisconnect, etDisarmedSyncInterval;
    private TextInputEditText etArmedAutoDisconnect, etArmedSyncInterval, etCommCheck, etAPN, etUser, etPass, etOpCode, etDNS;
    private TextInputEditText etSSID, etWifiPass, etWifiDNS, etLocalIP, etGateway, etSubnetMask;
    private TextInputEditText etUserDNS;

    private CheckBox cbCloudConnect, cbeGuardConnect, cbGPRSPreferredDNS;
    private CheckBox cbWifiPreferredDNS, cbUseDHCP;

    private Spinner spArmed, spDisarmed, spRole, spWifiRole;

    /**
     * Raised by a touch on any spinner and cleared by the next selection. Selections made without
     * a touch, such as the initial one after setAdapter, do not mark the spinner as edited.
     */
    protected boolean userSelectionFlg = false;
    /**
     * Written to the saved state only when non-null and reassigned when that state is restored.
     */
    private JSONObject jsonObj = null;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View oneCOMMRootView = inflater.inflate(R.layout.fragment_sg_one_communication, container, false);

        etSvr1IP = oneCOMMRootView.findViewById(R.id.etSvr1IP);
        etSvr1Port = oneCOMMRootView.findViewById(R.id.etSvr1Port);
        etSvr2IP = oneCOMMRootView.findViewById(R.id.etSvr2IP);
        etSvr2Port = oneCOMMRootView.findViewById(R.id.etSvr2Port);
        etRemoteSvrIP = oneCOMMRootView.findViewById(R.id.etRemoteSvrIP);
        etRemoteSvrPort = oneCOMMRootView.findViewById(R.id.etRemoteSvrPort);
        etDisarmedAutoDisconnect = oneCOMMRootView.findViewById(R.id.etDisarmedAutoDisconnect);
        etDisarmedSyncInterval = oneCOMMRootView.findViewById(R.id.etDisarmedSyncInterval);
        etArmedAutoDisconnect = oneCOMMRootView.findViewById(R.id.etArmedAutoDisconnect);
        etArmedSyncInterval = oneCOMMRootView.findViewById(R.id.etArmedSyncInterval);
        etCommCheck  = oneCOMMRootView.findViewById(R.id.etCommCheck);
        etAPN = oneCOMMRootView.findViewById(R.id.etAPN);
        etUser = oneCOMMRootView.findViewById(R.id.etUser);
        etPass = oneCOMMRootView.findViewById(R.id.etPass);
        etOpCode = oneCOMMRootView.findViewById(R.id.etOpCode);
        etDNS = oneCOMMRootView.findViewById(R.id.etDNS);
        etSSID = oneCOMMRootView.findViewById(R.id.etSSID);
        etWifiPass = oneCOMMRootView.findViewById(R.id.etWifiPass);
        etWifiDNS = oneCOMMRootView.findViewById(R.id.etWifiDNS);
        etLocalIP = oneCOMMRootView.findViewById(R.id.etLocalIP);
        etGateway = oneCOMMRootView.findViewById(R.id.etGateway);
        etSubnetMask = oneCOMMRootView.findViewById(R.id.etSubnetMask);
        etUserDNS = oneCOMMRootView.findViewById(R.id.etUserDNS);
        // Starts disabled. It is enabled by checking cbWifiPreferredDNS or by fixWiFiDisplay.
        etUserDNS.setEnabled(false);

        cbCloudConnect = oneCOMMRootView.findViewById(R.id.cbCloudConnect);
        cbeGuardConnect = oneCOMMRootView.findViewById(R.id.cbeGuardConnect);
        cbGPRSPreferredDNS = oneCOMMRootView.findViewById(R.id.cbGPRSPreferredDNS);
        cbWifiPreferredDNS = oneCOMMRootView.findViewById(R.id.cbWifiPreferredDNS);
        cbUseDHCP = oneCOMMRootView.findViewById(R.id.cbUseDHCP);

        spArmed = oneCOMMRootView.findViewById(R.id.spArmed);
        spDisarmed = oneCOMMRootView.findViewById(R.id.spDisarmed);
        spRole = oneCOMMRootView.findViewById(R.id.spRole);
        spWifiRole = oneCOMMRootView.findViewById(R.id.spWifiRole);

        // Runs before any listener is attached.
        setNotEditedSettings();

        etSvr1IP.setOnKeyListener(onKeyListener);
        etSvr1Port.setOnKeyListener(onKeyListener);
        etSvr2IP.setOnKeyListener(onKeyListener);
        etSvr2Port.setOnKeyListener(onKeyListener);
        etRemoteSvrIP.setOnKeyListener(onKeyListener);
        etRemoteSvrPort.setOnKeyListener(onKeyListener);
        etDisarmedAutoDisconnect.setOnKeyListener(onKeyListener);
        etDisarmedSyncInterval.setOnKeyListener(onKeyListener);
        etArmedAutoDisconnect.setOnKeyListener(onKeyListener);
        etArmedSyncInterval.setOnKeyListener(onKeyListener);
        etCommCheck.setOnKeyListener(onKeyListener);
        etAPN.setOnKeyListener(onKeyListener);
        etUser.setOnKeyListener(onKeyListener);
        etPass.setOnKeyListener(onKeyListener);
        etOpCode.setOnKeyListener(onKeyListener);
        etDNS.setOnKeyListener(onKeyListener);
        etSSID.setOnKeyListener(onKeyListener);
        etWifiPass.setOnKeyListener(onKeyListener);
        etWifiDNS.setOnKeyListener(onKeyListener);
        etLocalIP.setOnKeyListener(onKeyListener);
        etGateway.setOnKeyListener(onKeyListener);
        etSubnetMask.setOnKeyListener(onKeyListener);
        etUserDNS.setOnKeyListener(onKeyListener);

        cbCloudConnect.setOnCheckedChangeListener(onCheckChangeListener);
        cbeGuardConnect.setOnCheckedChangeListener(onCheckChangeListener);
        cbGPRSPreferredDNS.setOnCheckedChangeListener(onCheckChangeListener);
        cbWifiPreferredDNS.setOnCheckedChangeListener(onCheckChangeListener);
        cbUseDHCP.setOnCheckedChangeListener(onCheckChangeListener);

        // Both arm-state spinners share the arrArmDisarm entries, and both role spinners share
        // arrRole; each gets its own adapter instance.
        spArmed.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.sd_list_spinner, R.id.tvName, getResources().getStringArray(R.array.arrArmDisarm)));
        spArmed.setOnItemSelectedListener(onSpinnerItemSelected);
        spArmed.setOnTouchListener(onSpinnerTouch);

        spDisarmed.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.sd_list_spinner, R.id.tvName, getResources().getStringArray(R.array.arrArmDisarm)));
        spDisarmed.setOnItemSelectedListener(onSpinnerItemSelected);
        spDisarmed.setOnTouchListener(onSpinnerTouch);

        spRole.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.sd_list_spinner, R.id.tvName, getResources().getStringArray(R.array.arrRole)));
        spRole.setOnItemSelectedListener(onSpinnerItemSelected);
        spRole.setOnTouchListener(onSpinnerTouch);

        spWifiRole.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.sd_list_spinner, R.id.tvName, getResources().getStringArray(R.array.arrRole)));
        spWifiRole.setOnItemSelectedListener(onSpinnerItemSelected);
        spWifiRole.setOnTouchListener(onSpinnerTouch);

        return oneCOMMRootView;
    }

    protected void setNotEditedSettings(){
        Globals.editedField(etSvr1IP, false);
        Globals.editedField(etSvr1Port, false);
        Globals.editedField(etSvr2IP, false);
        Globals.editedField(etSvr2Port, false);
        Globals.editedField(etRemoteSvrIP, false);
        Globals.editedField(etRemoteSvrPort, false);
        Globals.editedField(etDisarmedAutoDisconnect, false);
        Globals.editedField(etDisarmedSyncInterval, false);
        Globals.editedField(etArmedAutoDisconnect, false);
        Globals.editedField(etArmedSyncInterval, false);
        Globals.editedField(etCommCheck, false);
        Globals.editedField(etAPN, false);
        Globals.editedField(etUser, false);
        Globals.editedField(etPass, false);
        Globals.editedField(etOpCode, false);
        Globals.editedField(etDNS, false);
        Globals.editedField(etSSID, false);
        Globals.editedField(etWifiPass, false);
        Globals.editedField(etWifiDNS, false);
        Globals.editedField(etLocalIP, false);
        Globals.editedField(etGateway, false);
        Globals.editedField(etSubnetMask, false);
        Globals.editedField(cbCloudConnect, false);
        Globals.editedField(cbeGuardConnect, false);
        Globals.editedField(cbGPRSPreferredDNS, false);
        Globals.editedField(cbWifiPreferredDNS, false);
        Globals.editedField(cbUseDHCP, false);
        Globals.editedField(spArmed, false);
        Globals.editedField(spDisarmed, false);
        Globals.editedField(spRole, false);
        Globals.editedField(spWifiRole, false);
    }

    AdapterView.OnItemSelectedListener onSpinnerItemSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            // The flag is cleared at once, so one touch marks at most one selection. The edited
            // spinner is tinted light red and tagged 1.
            if (userSelectionFlg) {
                userSelectionFlg = false;
                setEditMode(true);
                parent.setBackgroundColor(getResources().getColor(R.color.lightRed));
                parent.setTag(1);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
    };

    View.OnTouchListener onSpinnerTouch = new View.OnTouchListener() {
        @Override public boolean onTouch(View v, MotionEvent motionEvent){
            userSelectionFlg = true;
            // Returning false leaves the touch unconsumed, so the spinner still opens normally.
            return false;
        }
    };

    CompoundButton.OnCheckedChangeListener onCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Any checked-state change counts as an edit, including changes made in code.
            setEditMode(true);
            CheckBox change_cb = ((CheckBox)buttonView);
            Globals.editedField(change_cb, true);
            // The user DNS field follows the Wi-Fi preferred DNS box. Toggling DHCP instead
            // recomputes the whole Wi-Fi section.
            if (change_cb == cbWifiPreferredDNS) etUserDNS.setEnabled(buttonView.isChecked());
            if (change_cb == cbUseDHCP) fixWiFiDisplay();
        }
    };

    View.OnKeyListener onKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Fires for every key event on the field, including key-up and navigation keys.
            // Returning false lets the text field still process the key.
            setEditMode(true);
            Globals.editedField(((TextInputEditText)v), true);
            return false;
        }
    };

    private void setEditMode(boolean flg) {
        // Skipped while detached. Otherwise the edit state is forwarded to the settings menu
        // fragment held by MainActivity.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).getSGOneMenuSettFragment().setEditMode(flg);

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null object is saved, so a restore may find no "currJSONObj" entry.
        if (jsonObj != null) {
            outState.putString("currJSONObj", jsonObj.toString());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // If the key is missing or the JSON is invalid or incomplete, the exception is swallowed
        // and the fields keep their values.
        if (savedInstanceState != null) {
            String savedValue = savedInstanceState.getString("currJSONObj");
            try{
                jsonObj = new JSONObject(savedValue);
                refresh(jsonObj);
            }catch (Exception exx){
            }
        }
        // Runs after the restore so that values reloaded from state are not shown as user edits.
        setEditMode(false);
        setNotEditedSettings();
    }

    /**
     * Throws JSONException when "cmd" or the array key is missing or has the wrong type; the
     * caller in onViewStateRestored swallows it.
     */
    protected void refresh(JSONObject queryRequest) throws JSONException {
        int cmd = queryRequest.getInt("cmd");
        JSONArray jArr = queryRequest.getJSONArray("");
        if (cmd != 0){
            jArr.length();
        }
    }

    /**
     * Returns a new, empty array on each call.
     */
    protected JSONArray getEditedSettings(){
        JSONArray jArr = new JSONArray();
        return jArr;
    }

    public void refreshOnSvrResponse(ArrayList<MainInfo.Log> logRecords){
        for (int j = 0; j < logRecords.size(); j++){
            int ec = logRecords.get(j).ec;
        }
    }

    /**
     * Any role position above 0 counts as the Wi-Fi module being on. The static address fields are
     * enabled only when it is on and DHCP is off, and the user DNS field only when it is on and
     * DHCP is on. For example, at position 2 with DHCP checked, the SSID, password and user DNS
     * fields are enabled, while local IP, subnet mask and gateway are disabled.
     */
    public void fixWiFiDisplay(){
        boolean wifiModuleOn = spWifiRole.getSelectedItemPosition() > 0;

        cbUseDHCP.setEnabled(wifiModuleOn);
        cbWifiPreferredDNS.setEnabled(wifiModuleOn);
        etSSID.setEnabled(wifiModuleOn);
        etWifiPass.setEnabled(wifiModuleOn);
        etLocalIP.setEnabled(wifiModuleOn && (!cbUseDHCP.isChecked()));
        etSubnetMask.setEnabled(wifiModuleOn && (!cbUseDHCP.isChecked()));
        etGateway.setEnabled(wifiModuleOn && (!cbUseDHCP.isChecked()));
        etUserDNS.setEnabled(wifiModuleOn && (cbUseDHCP.isChecked()));
    }
}
