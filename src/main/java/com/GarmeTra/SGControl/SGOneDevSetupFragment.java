/*
 * Shows one device's setup values as text fields, check boxes and two spinners, and collects the
 * ones the user changed into commands for the server. Values arrive as a JSON array of objects
 * holding a "cmd" code and a "prms" array; refresh copies each object into its widgets by code.
 * Each user change marks its widget and turns on the edit mode of the activity's settings menu.
 * getEditedSettings turns the marked widgets into objects whose "cmd" is the read code plus 2 (100
 * becomes 102). refreshOnSvrResponse clears the marks for the codes the server reports.
 */
package com.GarmeTra.SGControl;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

/**
 * Holds no settings model of its own: the widgets themselves carry both the current values and the
 * edited marks.
 */
public class SGOneDevSetupFragment extends Fragment {

    /**
     * Text settings go to the server as trimmed strings, not numbers, including values such as the
     * volume level.
     */
    private TextInputEditText txtDevID, txtUpdClockInt, txtTestSignal, txtReportNoPowerSupply,
            etLostPacketsAlarm, etArmSynckInterval, etDisarmSynckInterval, etVolumeLevel;
    private CheckBox cbTZFormatTime, cbPGMReport, cbInactiveZone, cbResetJumperDisabled, cbMuteAllSounds,
            cbInternalAlarmSiren, cbInternalFireSiren, cbAllowRFID, cbReportRFIDCheckIn,
            cbLedLogo, cbWLAlarmOnDev;
    private Spinner spTimeZone, spDateFormat;

    /**
     * Last object restored from saved state; only onViewStateRestored assigns it, so
     * onSaveInstanceState writes nothing while it is null.
     */
    private JSONObject jsonObj = null;
    /**
     * Shared by both spinners: a touch on either sets it, and the next selection on either spinner
     * consumes it, so selections made from code are not marked as edits.
     */
    protected boolean userSelectionFlg = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    /**
     * Widgets are found and given listeners before the argument data is loaded, and the marks are
     * cleared after loading, so loaded values never count as user edits.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sg_one_dev_setup, container, false);

        // Sections
        txtDevID = view.findViewById(R.id.txtDevID);
        txtUpdClockInt = view.findViewById(R.id.txtUpdClockInt);
        txtTestSignal = view.findViewById(R.id.txtTestSignal);
        txtReportNoPowerSupply = view.findViewById(R.id.txtReportNoPowerSupply);
        etLostPacketsAlarm = view.findViewById(R.id.etLostPacketsAlarm);
        etArmSynckInterval = view.findViewById(R.id.etArmSynckInterval);
        etDisarmSynckInterval = view.findViewById(R.id.etDisarmSynckInterval);
        etVolumeLevel = view.findViewById(R.id.etVolumeLevel);

        // Checkboxes
        cbTZFormatTime = view.findViewById(R.id.cbTZFormatTime);
        cbPGMReport = view.findViewById(R.id.cbPGMReport);
        cbInactiveZone = view.findViewById(R.id.cbInactiveZone);
        cbResetJumperDisabled = view.findViewById(R.id.cbResetJumperDisabled);
        cbMuteAllSounds = view.findViewById(R.id.cbMuteAllSounds);
        cbInternalAlarmSiren = view.findViewById(R.id.cbInternalAlarmSiren);
        cbInternalFireSiren = view.findViewById(R.id.cbInternalFireSiren);
        cbAllowRFID = view.findViewById(R.id.cbAllowRFID);
        cbReportRFIDCheckIn = view.findViewById(R.id.cbReportRFIDCheckIn);
        cbLedLogo = view.findViewById(R.id.cbLedLogo);
        cbWLAlarmOnDev = view.findViewById(R.id.cbWLAlarmOnDev);

        // Spinners
        spTimeZone = view.findViewById(R.id.spTimeZone);
        spDateFormat = view.findViewById(R.id.spDateFormat);


        // Mark all fields as not edited
        setNotEditedSettings();

        // On changes of the text, typed or set by a soft keyboard
        txtDevID.addTextChangedListener(new EditWatcher(txtDevID));
        txtUpdClockInt.addTextChangedListener(new EditWatcher(txtUpdClockInt));
        txtTestSignal.addTextChangedListener(new EditWatcher(txtTestSignal));
        txtReportNoPowerSupply.addTextChangedListener(new EditWatcher(txtReportNoPowerSupply));
        etLostPacketsAlarm.addTextChangedListener(new EditWatcher(etLostPacketsAlarm));
        etArmSynckInterval.addTextChangedListener(new EditWatcher(etArmSynckInterval));
        etDisarmSynckInterval.addTextChangedListener(new EditWatcher(etDisarmSynckInterval));
        etVolumeLevel.addTextChangedListener(new EditWatcher(etVolumeLevel));

        // Checkboxes
        cbTZFormatTime.setOnCheckedChangeListener(onCheckChangeListener);
        cbPGMReport.setOnCheckedChangeListener(onCheckChangeListener);
        cbInactiveZone.setOnCheckedChangeListener(onCheckChangeListener);
        cbResetJumperDisabled.setOnCheckedChangeListener(onCheckChangeListener);
        cbMuteAllSounds.setOnCheckedChangeListener(onCheckChangeListener);
        cbInternalAlarmSiren.setOnCheckedChangeListener(onCheckChangeListener);
        cbInternalFireSiren.setOnCheckedChangeListener(onCheckChangeListener);
        cbAllowRFID.setOnCheckedChangeListener(onCheckChangeListener);
        cbReportRFIDCheckIn.setOnCheckedChangeListener(onCheckChangeListener);
        cbLedLogo.setOnCheckedChangeListener(onCheckChangeListener);
        cbWLAlarmOnDev.setOnCheckedChangeListener(onCheckChangeListener);

        // Spinners
        // A touch marks the following selection as made by the user

        // Time Zone
        String[] items = getResources().getStringArray(R.array.arrTimeZone);
        ArrayAdapter adapter = new ArrayAdapter(getContext(), R.layout.sd_list_spinner,
                R.id.tvName, items);
        spTimeZone.setAdapter(adapter);
        spTimeZone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // setSelection from refresh also calls this method, but the flag is false then, so
                // only a selection that follows a touch turns red and gets tag 1.
                if (userSelectionFlg) {
                    userSelectionFlg = false;
                    setEditMode(true);
                    parent.setBackgroundColor(getResources().getColor(R.color.lightRed));
                    parent.setTag(1);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spTimeZone.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning false lets the spinner still handle the touch and open its list.
                userSelectionFlg = true;
                return false;
            }
        });

        // Date Format
        items = getResources().getStringArray(R.array.arrDateFormat);
        adapter = new ArrayAdapter(getContext(), R.layout.sd_list_spinner, R.id.tvName, items);
        spDateFormat.setAdapter(adapter);
        spDateFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (userSelectionFlg) {
                    userSelectionFlg = false;
                    setEditMode(true);
                    parent.setBackgroundColor(getResources().getColor(R.color.lightRed));
                    parent.setTag(1);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spDateFormat.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                userSelectionFlg = true;
                return false;
            }
        });


        // The "data" argument is a JSON array of {"cmd", "prms"} objects, applied in order, so a
        // later object with the same code overwrites an earlier one.
        if (getArguments() != null) {
            String s = getArguments().getString("data");
            JSONArray arr;
            try {
                arr = new JSONArray(s);
                for (int i = 0; i < arr.length(); i++)
                    this.refresh(arr.getJSONObject(i));
            } catch (JSONException e) {
                // Malformed data or a missing parameter index stops view creation with an
                // unchecked exception instead of showing partial values.
                throw new RuntimeException(e);
            }
        }

        // Loading fired the listeners and turned edit mode on; this turns it off again before the
        // marks are cleared.
        setEditMode(false); // in case some data pre-loaded
        setNotEditedSettings();

        return view;
    }

    // Currently chosen settings turn to not edited yet
    protected void setNotEditedSettings() {
        // Nothing is edit now
        Globals.editedField(txtDevID, false);
        Globals.editedField(txtUpdClockInt, false);
        Globals.editedField(txtTestSignal, false);
        Globals.editedField(txtReportNoPowerSupply, false);
        Globals.editedField(etLostPacketsAlarm, false);
        Globals.editedField(etArmSynckInterval, false);
        Globals.editedField(etDisarmSynckInterval, false);
        Globals.editedField(etVolumeLevel, false);

        Globals.editedField(spTimeZone, false);
        Globals.editedField(spTimeZone, false);
        Globals.editedField(spDateFormat, false);

        Globals.editedField(cbTZFormatTime, false);
        Globals.editedField(cbPGMReport, false);
        Globals.editedField(cbInactiveZone, false);
        Globals.editedField(cbResetJumperDisabled, false);
        Globals.editedField(cbMuteAllSounds, false);
        Globals.editedField(cbInternalAlarmSiren, false);
        Globals.editedField(cbInternalFireSiren, false);
        Globals.editedField(cbAllowRFID, false);
        Globals.editedField(cbReportRFIDCheckIn, false);
        Globals.editedField(cbLedLogo, false);
        Globals.editedField(cbWLAlarmOnDev, false);
    }

    /**
     * Saves only the restored object as a string under "currJSONObj"; the widgets' own values are
     * handled by the framework.
     */
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (jsonObj != null)
            savedState.putString("currJSONObj", jsonObj.toString());
    }

    /**
     * Restored views fire the text and check listeners, so the edit mode and marks are reset at
     * the end, whether or not the saved object could be parsed.
     */
    public void onViewStateRestored(Bundle savedState) {
        super.onViewStateRestored(savedState);
        if (savedState != null) {
            String s = savedState.getString("currJSONObj");
            try {
                // A missing or unparsable string throws here and is silently ignored, leaving the
                // views as the framework restored them.
                jsonObj = new JSONObject(s);
                this.refresh(jsonObj);
            } catch (Exception e) {
            }
        }

        setEditMode(false); // in case some data pre-loaded
        setNotEditedSettings();
    }

    /**
     * Copies one command's parameters into its widgets; unknown codes are ignored, and a missing
     * index in "prms" throws JSONException to the caller.
     */
    protected void refresh(JSONObject jsonObj) throws JSONException {
        int cmd = jsonObj.getInt("cmd");
        JSONArray arr = jsonObj.getJSONArray("prms");
        // Code 0 or an empty "prms" array changes nothing.
        if (cmd == 0 || arr.length() <= 0)
            return;
        switch (cmd) {
            case 100: {
                txtDevID.setText(arr.getString(0));
            }
            break;
            case 130: {
                txtUpdClockInt.setText(arr.getString(0));
            }
            break;
            case 135: {
                txtTestSignal.setText(arr.getString(0));
            }
            break;
            case 76: {
                // ArrayAdapter returns the position as the item id, so prms [3] selects the fourth
                // time zone.
                spTimeZone.setSelection((int) spTimeZone.getAdapter().getItemId(arr.getInt(0)));
            }
            break;
            case 210: {
                spDateFormat.setSelection((int) spDateFormat.getAdapter().getItemId(arr.getInt(0)));
            }
            break;
            case 197: {
                // Only the value 1 checks the box; 0, 2 or any other number clears it.
                cbTZFormatTime.setChecked(arr.getInt(0) == 1);
            }
            break;
            case 83: {
                cbPGMReport.setChecked(arr.getInt(0) == 1);
            }
            break;
            case 103: {
                cbLedLogo.setChecked(arr.getInt(0) == 1);
            }
            break;
            case 73: {
                cbResetJumperDisabled.setChecked(arr.getInt(0) == 1);
            }
            break;
            case 34: {
                cbInactiveZone.setChecked(arr.getInt(0) == 1);
            }
            break;
            case 86: {
                txtReportNoPowerSupply.setText(arr.getString(0));
            }
            break;
            case 270: {
                cbAllowRFID.setChecked(arr.getInt(0) == 1);
                // Code 270 needs two parameters: p0 for RFID allowed and p1 for check-in reports.
                cbReportRFIDCheckIn.setChecked(arr.getInt(1) == 1);
            }
            break;
            case 27: {
                // Code 27 needs four parameters: the volume text, then mute, alarm siren and fire
                // siren flags.
                etVolumeLevel.setText(arr.getString(0));
                cbMuteAllSounds.setChecked(arr.getInt(1) == 1);
                cbInternalAlarmSiren.setChecked(arr.getInt(2) == 1);
                cbInternalFireSiren.setChecked(arr.getInt(3) == 1);
            }
            break;
            case 490: {
                // Code 490 needs four parameters: three text values, then the wireless alarm flag.
                etLostPacketsAlarm.setText(arr.getString(0));
                etArmSynckInterval.setText(arr.getString(1));
                etDisarmSynckInterval.setText(arr.getString(2));
                cbWLAlarmOnDev.setChecked(arr.getInt(3) == 1);
            }
            break;
            default:
                break;
        }
    }

    // Some settings edited by user. Soft keyboards change the text without key events, so the
    // field is marked on every change of its text; values loaded from the device are unmarked
    // again after loading, as for the check boxes.
    private class EditWatcher implements TextWatcher {
        /**
         * The field this watcher marks; each text field gets its own watcher.
         */
        private final TextInputEditText field;

        EditWatcher(TextInputEditText field) {
            this.field = field;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs for any change, including text set by refresh, which is why loading clears the
            // marks afterwards.
            setEditMode(true);
            Globals.editedField(field, true);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    // Some settings edited by user
    CompoundButton.OnCheckedChangeListener onCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
            // Also runs when refresh or state restoring sets a box, for the same reason as the
            // text watcher.
            setEditMode(true);
            Globals.editedField((CheckBox) v, true);
        }
    };

    // From Activity mark on/off menu and save buttons after change any setting
    private void setEditMode(boolean b) {
        if (getActivity() != null)
            ((MainActivity) getActivity()).getSGOneMenuSettFragment().setEditMode(b);
    }

    // Activity check all setting edited by user and should be co send to server
    protected JSONArray getEditedSettings() {
        JSONArray arr = new JSONArray();
        try {
            JSONObject jsonObj;
            // A tag of 1 means edited; the value is sent under "p_0" with the write code, read
            // code plus 2.
            if ((Integer) txtDevID.getTag() == 1
                    && txtDevID.getText() != null) {
                jsonObj = new JSONObject();
                jsonObj.put("cmd", 102);
                jsonObj.put("p_0", txtDevID.getText().toString().trim());
                arr.put(jsonObj);
            }

            if ((Integer) txtUpdClockInt.getTag() == 1
                    && txtUpdClockInt.getText() != null) {
                jsonObj = new JSONObject();
                jsonObj.put("cmd", 132);
                jsonObj.put("p_0", txtUpdClockInt.getText().toString().trim());
                arr.put(jsonObj);
            }

            if ((Integer) txtTestSignal.getTag() == 1
                    && txtTestSignal.getText() != null) {
                jsonObj = new JSONObject();
                jsonObj.put("cmd", 137);
                jsonObj.put("p_0", txtTestSignal.getText().toString().trim());
                arr.put(jsonObj);
            }

            // Sends the selected position, the same index refresh reads from prms.
            if ((Integer) spTimeZone.getTag() == 1) {
                jsonObj = new JSONObject();
                jsonObj.put("cmd", 78);
                jsonObj.put("p_0", spTimeZone.getSelectedItemPosition());
                arr.put(jsonObj);
            }

            if ((Integer) spDateFormat.getTag() == 1) {
                jsonObj = new JSONObject();
                jsonObj.put("cmd", 212);
                jsonObj.put("p_0", spDateFormat.getSelectedItemPosition());
                arr.put(jsonObj);
            }

            if ((Integer) cbTZFormatTime.getTag() == 1) {
                jsonObj = new JSONObject();
                jsonObj.put("cmd", 199);
                jsonObj.put("p_0", cbTZFormatTime.isChecked() ? 1 : 0);
                arr.put(jsonObj);
            }

            if ((Integer) cbPGMReport.getTag() == 1) {
                jsonObj = new JSONObject();
                jsonObj.put("cmd", 85);
                jsonObj.put("p_0", cbPGMReport.isChecked() ? 1 : 0);
                arr.put(jsonObj);
            }

            if ((Integer) cbLedLogo.getTag() == 1) {
                jsonObj = new JSONObject();
                jsonObj.put("cmd", 105);
                jsonObj.put("p_0", cbLedLogo.isChecked() ? 1 : 0);
                arr.put(jsonObj);
            }

            if ((Integer) cbResetJumperDisabled.getTag() == 1) {
                jsonObj = new JSONObject();
                jsonObj.put("cmd", 75);
                jsonObj.put("p_0", cbResetJumperDisabled.isChecked() ? 1 : 0);
                arr.put(jsonObj);
            }

            if ((Integer) cbInactiveZone.getTag() == 1) {
                jsonObj = new JSONObject();
                jsonObj.put("cmd", 36);
                jsonObj.put("p_0", cbInactiveZone.isChecked() ? 1 : 0);
                arr.put(jsonObj);
            }

            if ((Integer) txtReportNoPowerSupply.getTag() == 1
                    && txtReportNoPowerSupply.getText() != null) {
                jsonObj = new JSONObject();
                jsonObj.put("cmd", 88);
                jsonObj.put("p_0", txtReportNoPowerSupply.getText().toString().trim());
                arr.put(jsonObj);
            }

            // The two RFID boxes form one command, so an edit to either sends both current values.
            if ((Integer) cbAllowRFID.getTag() == 1
                    || (Integer) cbReportRFIDCheckIn.getTag() == 1) {
                jsonObj = new JSONObject();
                jsonObj.put("cmd", 272);
                jsonObj.put("p_0", cbAllowRFID.isChecked() ? 1 : 0);
                jsonObj.put("p_1", cbReportRFIDCheckIn.isChecked() ? 1 : 0);
                arr.put(jsonObj);
            }

            // Volume and the three sound boxes form command 29; any one edit sends all four
            // values, in the order refresh reads them for code 27.
            if ((Integer) etVolumeLevel.getTag() == 1
                    || (Integer) cbMuteAllSounds.getTag() == 1
                    || (Integer) cbInternalAlarmSiren.getTag() == 1
                    || (Integer) cbInternalFireSiren.getTag() == 1) {
                jsonObj = new JSONObject();
                jsonObj.put("cmd", 29);
                // Falls back to the number 0 when the field has no text object, otherwise sends
                // the trimmed text.
                jsonObj.put("p_0", (etVolumeLevel.getText() != null)
                        ? etVolumeLevel.getText().toString().trim() : 0);
                jsonObj.put("p_1", cbMuteAllSounds.isChecked() ? 1 : 0);
                jsonObj.put("p_2", cbInternalAlarmSiren.isChecked() ? 1 : 0);
                jsonObj.put("p_3", cbInternalFireSiren.isChecked() ? 1 : 0);
                arr.put(jsonObj);
            }

            // The three wireless text fields and the alarm box form command 492, again sent
            // together.
            if ((Integer) etLostPacketsAlarm.getTag() == 1
                    || (Integer) etArmSynckInterval.getTag() == 1
                    || (Integer) etDisarmSynckInterval.getTag() == 1
                    || (Integer) cbWLAlarmOnDev.getTag() == 1) {
                jsonObj = new JSONObject();
                jsonObj.put("cmd", 492);
                jsonObj.put("p_0", (etLostPacketsAlarm.getText() != null)
                        ? etLostPacketsAlarm.getText().toString().trim() : 0);
                jsonObj.put("p_1", (etArmSynckInterval.getText() != null)
                        ? etArmSynckInterval.getText().toString().trim() : 0);
                jsonObj.put("p_2", (etDisarmSynckInterval.getText() != null)
                        ? etDisarmSynckInterval.getText().toString().trim() : 0);
                jsonObj.put("p_3", cbWLAlarmOnDev.isChecked() ? 1 : 0);
                arr.put(jsonObj);
            }
        } catch (Exception e) {
            return null;
        }
        return arr;
    }

    // Get new server activity from Activity and mark the reported fields as not edited
    public void refreshOnSvrResponse(ArrayList<MainInfo.Log> arr) {
        for (int i = 0; i < arr.size(); i++) {
            switch (arr.get(i).ec) {
                case 102: {
                    Globals.editedField(txtDevID, false);
                }
                break;
                case 132: {
                    Globals.editedField(txtUpdClockInt, false);
                }
                break;
                case 137: {
                    Globals.editedField(txtTestSignal, false);
                }
                break;
                case 78: {
                    Globals.editedField(spTimeZone, false);
                }
                break;
                case 212: {
                    Globals.editedField(spDateFormat, false);
                }
                break;
                case 199: {
                    Globals.editedField(cbTZFormatTime, false);
                }
                break;
                case 85: {
                    Globals.editedField(cbPGMReport, false);
                }
                break;
                case 105: {
                    Globals.editedField(cbLedLogo, false);
                }
                break;
                case 75: {
                    Globals.editedField(cbResetJumperDisabled, false);
                }
                break;
                case 36: {
                    Globals.editedField(cbInactiveZone, false);
                }
                break;
                case 88: {
                    Globals.editedField(txtReportNoPowerSupply, false);
                }
                break;
                // Grouped commands clear every widget of their group, mirroring how they were sent
                // together.
                case 272: {
                    Globals.editedField(cbReportRFIDCheckIn, false);
                    Globals.editedField(cbAllowRFID, false);
                }
                break;
                case 29: {
                    Globals.editedField(cbMuteAllSounds, false);
                    Globals.editedField(cbInternalAlarmSiren, false);
                    Globals.editedField(cbInternalFireSiren, false);
                    Globals.editedField(etVolumeLevel, false);
                }
                break;
                case 492: {
                    Globals.editedField(etLostPacketsAlarm, false);
                    Globals.editedField(etArmSynckInterval, false);
                    Globals.editedField(etDisarmSynckInterval, false);
                    Globals.editedField(cbWLAlarmOnDev, false);
                }
                break;
                default:
                    break;
            }
        }
    }

}
