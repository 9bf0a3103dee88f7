/*
 * Shows one user record passed in the arguments under "user" and lets the person edit its name, RF
 * key, remote-control serial, a TS value from 0 to 9 and four permission checkboxes. The edit
 * listeners are attached only after the fields are filled. Any later edit turns on edit mode,
 * which enables Save only while the trimmed name is non-empty. Save builds a new record, hands it
 * to MainActivity.fillSGOneUserEditedData and goes back. Cancel goes back without handing anything
 * over.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

public class SGOneEditUserFragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Record from the arguments. It is null when no arguments or no "user" entry exist, and then
     * the fields stay empty and the user number label is left as laid out.
     */
    private MainInfo.SGOneUsers userI;
    private EditText etName, etRFKey, etRemoteControlSN;
    private Spinner spTS;
    private CheckBox cbMaster, cbFullArm, cbPartArm, cbDisarm;
    private Button btnSave, btnCancel;
    /**
     * Spinner values whose positions equal the values themselves (position 3 holds 3), so a stored
     * ts can be used directly as a position and a position maps back through this array on save.
     */
    private Integer[] itemsTS;
    /**
     * inEditMode defaults to false, so Save does nothing until an edit happens. userSelectionFlg
     * records that the spinner was touched, so that only touch-driven selections count as edits.
     */
    private boolean inEditMode, userSelectionFlg = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sg_one_fragment_edit_user, container, false);
        etName = (EditText) rootView.findViewById(R.id.etName);
        etRFKey = (EditText) rootView.findViewById(R.id.etRFKey);
        etRemoteControlSN = (EditText) rootView.findViewById(R.id.etRemoteControlSN);
        spTS = (Spinner) rootView.findViewById(R.id.spTS);
        itemsTS = new Integer[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        spTS.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.sd_list_spinner, R.id.tvName, itemsTS));

        cbMaster = (CheckBox) rootView.findViewById(R.id.cbMaster);
        cbFullArm = (CheckBox) rootView.findViewById(R.id.cbFullArm);
        cbPartArm = (CheckBox) rootView.findViewById(R.id.cbPartArm);
        cbDisarm = (CheckBox) rootView.findViewById(R.id.cbDisarm);
        btnCancel = (Button) rootView.findViewById(R.id.btnCancel);
        btnSave = (Button) rootView.findViewById(R.id.btnSave);
        // Save starts disabled, and only setEditMode turns it back on.
        Globals.enableBtn(btnSave, false);

        Toolbar myToolbar = (Toolbar) rootView.findViewById(R.id.tbEditUser);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(myToolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        //проверка входных данных
        Bundle mArgs = getArguments();
        if (mArgs != null)
            userI = mArgs.getParcelable("user");

        if (userI != null) {
            TextView tvUserNum = (TextView) rootView.findViewById(R.id.txtUserNum);
            tvUserNum.setText(String.format(getString(R.string.tvUserNum), userI.num));
            etName.setText(userI.name);
            etRFKey.setText(userI.rfKey);
            etRemoteControlSN.setText(userI.remoteControl);
            // ts is used as a position, which matches the value because the items run 0 to 9.
            spTS.setSelection(userI.ts);
            cbMaster.setChecked(userI.master);
            cbFullArm.setChecked(userI.fullArm);
            cbPartArm.setChecked(userI.stay);
            cbDisarm.setChecked(userI.disarm);
        }

        //прописать события после инициализации полей, иначе сработает как при инициализации
        cbMaster.setOnCheckedChangeListener(onCBCheckedChanged);
        cbFullArm.setOnCheckedChangeListener(onCBCheckedChanged);
        cbPartArm.setOnCheckedChangeListener(onCBCheckedChanged);
        cbDisarm.setOnCheckedChangeListener(onCBCheckedChanged);
        etName.addTextChangedListener(this.textWatcher);
        etRFKey.addTextChangedListener(this.textWatcher);
        etRemoteControlSN.addTextChangedListener(this.textWatcher);
        // The touch listener sets the flag before the selection callback runs. The selection
        // callback the spinner fires on its own after layout finds the flag false and is ignored.
        spTS.setOnTouchListener(onSpinnerTouchListener);
        spTS.setOnItemSelectedListener(onSpinnerItemSelected);

        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A click before any edit is ignored. Editing enables the button only when the
                // name is non-empty.
                if (inEditMode) {
                    // A fresh record is built rather than changing userI. num is copied so the
                    // receiver can match the slot, and use is always set to true.
                    MainInfo.SGOneUsers obj = new MainInfo.SGOneUsers();
                    obj.num = userI.num;
                    obj.use = true;
                    obj.name = etName.getText().toString();
                    obj.rfKey = etRFKey.getText().toString();
                    obj.remoteControl = etRemoteControlSN.getText().toString();
                    // Maps the selected position back to its TS value, for example position 7
                    // gives 7.
                    obj.ts = itemsTS[spTS.getSelectedItemPosition()];
                    obj.master = cbMaster.isChecked();
                    obj.fullArm = cbFullArm.isChecked();
                    obj.stay = cbPartArm.isChecked();
                    obj.disarm = cbDisarm.isChecked();

                    ((MainActivity) requireActivity()).fillSGOneUserEditedData(obj);

                    // Runs only after the activity has received the edited record, so the previous
                    // screen sees the new data.
                    requireActivity().onBackPressed();
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requireActivity().onBackPressed();
            }
        });

        return rootView;
    }

    /**
     * Every checkbox toggle counts as an edit, whether it checks or unchecks.
     */
    CompoundButton.OnCheckedChangeListener onCBCheckedChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton view, boolean isChecked) {
            setEditMode(true);
        }
    };

    // Called after the text has changed, also for soft keyboards, which send no key events.
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every change in any of the three fields re-checks the name. Clearing the name
            // disables Save again, but inEditMode stays true.
            setEditMode(true);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    View.OnTouchListener onSpinnerTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Returns false so the spinner still handles the touch and opens its dropdown.
            userSelectionFlg = true;
            return false;
        }
    };

    AdapterView.OnItemSelectedListener onSpinnerItemSelected = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {

            // The flag is consumed once, so one touch lets exactly one following selection mark
            // the form as edited.
            if (userSelectionFlg) {
                userSelectionFlg = false;
                setEditMode(true);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * With true, Save is enabled only when the trimmed name is non-empty: "  " disables it and "
     * Ann " enables it. With false, Save is disabled.
     */
    private void setEditMode(boolean editMode) {
        inEditMode = editMode;

        if (editMode) {
            boolean isNameFilledFlg = !(etName.getText().toString().trim().isEmpty());
            Globals.enableBtn(btnSave, isNameFilledFlg);
        } else {
            Globals.enableBtn(btnSave, editMode);
        }
    }
}
