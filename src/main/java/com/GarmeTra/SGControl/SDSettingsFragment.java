/*
 * Shows an editable form of one device's call, SMS report, input, output and bypass settings,
 * fills it from the selected object and sends the changed groups to the server as a JSON command
 * pack. Every widget carries a tag that names its settings group. The key, text, checkbox, radio
 * and spinner listeners pass that tag to setEditMode, which flags the group's settings object,
 * tints its layout and switches the Read and Upload buttons. Upload turns each flagged group into
 * a command in arraySendCmd and posts the pack from a background thread, and the result reaches
 * the UI thread through GetPackHandler. finish then clears the mark of each group whose command
 * code comes back, and refresh reloads every widget and drops all marks, but only while no edit is
 * in progress.
 */
package com.GarmeTra.SGControl;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity must be a MainActivity: onAttach takes both callbacks from it, and the lifecycle
 * methods fetch the object, session and phones fragment from it. onCreateView builds the widgets
 * and settings objects that every other method uses, so nothing here may run before it.
 */
public class SDSettingsFragment extends Fragment {
    // Tags for EditText, Spinners, CheckBox and Layouts of Device Settings
    public static final int DEF_TAG_SETT = 0;
    public static final int DEF_TAG_IN1 = 1;
    public static final int DEF_TAG_IN2 = 2;
    public static final int DEF_TAG_IN3 = 3;
    public static final int DEF_TAG_IN4 = 4;
    public static final int DEF_TAG_OUT1 = 5;
    public static final int DEF_TAG_OUT2 = 6;
    public static final int DEF_TAG_OUT3 = 7;
    /**
     * One tag covers four widgets: bypass-after, alarm signal timeout and both bypass spinners.
     * All of them tint llInputs and upload together as one cmd 222 object.
     */
    public static final int DEF_TAG_BYPASS_AFTER = 8;

    /**
     * Set in onAttach from the activity. It shows the string resources chosen by uploadSettings
     * and GetPackHandler.
     */
    private showMsgCallback shoMsgCB;
    private customReadClockListener customReadClockListener;
    private Button btnRead, btnPatterns;
    protected Button btnUpload;
    Button btnReadClock;
    private TextInputEditText txtMaxCallDurr, txtCallAttempts, txtAutoSMSReport, txtAutoReportPeriod,
            txtSMSOnPowerFail, txtIn1Name, txtIn2Name, txtIn3Name, txtIn4Name, txtOut1Name, txtOut2Name, txtOut3Name,
            txtIn1FilterTime, txtIn2FilterTime, txtIn3FilterTime, txtIn4FilterTime, txtOut1Period, txtBypassAfter, txtAlarmSignalTimeout,
            txtOut2Period, txtOut3Period;
    private Spinner spinnerDialMode, spinnerOut1Activation, spinnerOut2Activation, spinnerOut3Activation, spinnerOut1Mode,
            spinnerOut2Mode, spinnerOut3Mode, spinnerIn1Activation, spinnerIn2Activation, spinnerBypassInput, spinnerAlarmSignal;
    private RadioButton rbOff, rbSMS, rbCall;
    private RadioGroup rgAutoReportType;
    private LinearLayout llCallsSMS, llNoAutoReportType, llAutoReportType, llInput1, llInput2, llInput3, llInput4, llOutput1, llOutput2,
            llOutput3, llActivationIn1FromIn, llActivationIn2FromIn, llInputs;
    LinearLayout llUpdateClock;
    private CheckBox cbSMSUnknownNum, cbIn1SMSRestored, cbIn2SMSRestored, cbIn3SMSRestored, cbIn4SMSRestored,
            cbOut1SMSRestored, cbOut2SMSRestored, cbOut3SMSRestored;
    /**
     * These per-group objects hold both the isEdited mark and the values collected for upload.
     * onCreateView recreates them, which clears every mark along with them.
     */
    MainInfo.SDDevSettings devSett;
    MainInfo.SDInputsSett in1, in2, in3, in4;
    MainInfo.SDOutputsSett out1, out2, out3;
    private MainInfo.Objs currObj;
    protected ImageView imgvWait;
    private SyncHttpClient HttpClient;
    private PersistentCookieStore myCookieStore;
    /**
     * Shared upload queue. uploadEN8128Settings and uploadSettings append to it, the Upload click
     * empties it, and finish compares its length with the number of confirmed replies.
     */
    private JSONArray arraySendCmd;
    /**
     * bypassEdited marks the bypass group, which has no settings object. editModeFlg holds the
     * editMode argument of the last setEditMode call and blocks refresh. userSelectionFlg lets
     * only touch-started spinner selections count as edits. setEN8128 sends the next upload
     * through the phones fragment.
     */
    private boolean bypassEdited = false, editModeFlg = false, userSelectionFlg = false, setEN8128 = false;
    /**
     * Created with the fragment on the UI thread, so messages posted from the upload thread are
     * handled on the UI thread.
     */
    private final GetPackHandler mGetPackHandler = new GetPackHandler(this);

    /**
     * Replaces the listener that onAttach set from the activity.
     */
    public void setCustomReadClockListner(customReadClockListener listener){
        this.customReadClockListener=listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current device object so that onViewStateRestored can reload the form after
        // recreation.
        outState.putParcelable("selectedObj", currObj);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // With no saved state the object comes from onViewCreated or the arguments instead.
        if (savedInstanceState != null) {
            currObj = savedInstanceState.getParcelable("selectedObj");
            refresh(currObj);
        }
        // Drops any marks raised by refresh's setText calls through the listeners, and leaves Read
        // and Upload off.
        setEditMode(false, -1);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // On a first creation the activity's selected object replaces whatever the arguments
        // supplied in onCreateView.
        if (savedInstanceState == null) {
            currObj = ((MainActivity) getActivity()).getObjInfo();
            refresh(currObj);
        }
        if (currObj != null) refresh(currObj);
        setEditMode(false, -1);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        // With no group marked, both buttons are greyed on return to the screen. Marked edits keep
        // them as they were.
        if (!devSett.isEdited && !in1.isEdited && !in2.isEdited && !in3.isEdited && !in4.isEdited && !out1.isEdited && !out2.isEdited && !out3.isEdited && !bypassEdited) {
            Globals.enableBtn(btnRead, false);
            Globals.enableBtn(btnUpload, false);
        }
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sd_fragment_settings, container, false);
        llCallsSMS = view.findViewById(R.id.llCallsSMS);
        llNoAutoReportType = view.findViewById(R.id.llNoAutoReportType);
        // The auto-report rows, the activation-from-input rows and the bypass section start
        // hidden. refresh shows them according to the object's capabilities.
        llNoAutoReportType.setVisibility(View.GONE);
        llAutoReportType = view.findViewById(R.id.llAutoReportType);
        llAutoReportType.setVisibility(View.GONE);
        llInput1 = view.findViewById(R.id.llInput1);
        llInput2 = view.findViewById(R.id.llInput2);
        llInput3 = view.findViewById(R.id.llInput3);
        llInput4 = view.findViewById(R.id.llInput4);
        llOutput1 = view.findViewById(R.id.llOutput1);
        llOutput2 = view.findViewById(R.id.llOutput2);
        llOutput3 = view.findViewById(R.id.llOutput3);
        llActivationIn1FromIn = view.findViewById(R.id.llActivationIn1FromIn);
        llActivationIn1FromIn.setVisibility(View.GONE);
        llActivationIn2FromIn = view.findViewById(R.id.llActivationIn2FromIn);
        llActivationIn2FromIn.setVisibility(View.GONE);
        llInputs = view.findViewById(R.id.llInputs);
        llInputs.setVisibility(View.GONE);

        txtMaxCallDurr = view.findViewById(R.id.txtMaxCallDurr);
        txtCallAttempts = view.findViewById(R.id.txtCallAttempts);
        txtAutoSMSReport = view.findViewById(R.id.txtAutoSMSReport);
        rgAutoReportType = view.findViewById(R.id.rgAutoReportType);
        rbOff = view.findViewById(R.id.rbOff);
        rbSMS = view.findViewById(R.id.rbSMS);
        rbCall = view.findViewById(R.id.rbCall);
        txtAutoReportPeriod = view.findViewById(R.id.txtAutoReportPeriod);
        txtSMSOnPowerFail = view.findViewById(R.id.txtSMSOnPowerFail);
        txtIn1Name = view.findViewById(R.id.txtIn1Name);
        txtIn2Name = view.findViewById(R.id.txtIn2Name);
        txtIn3Name = view.findViewById(R.id.txtIn3Name);
        txtIn4Name = view.findViewById(R.id.txtIn4Name);
        txtOut1Name = view.findViewById(R.id.txtOut1Name);
        txtOut2Name = view.findViewById(R.id.txtOut2Name);
        txtOut3Name = view.findViewById(R.id.txtOut3Name);
        txtIn1FilterTime = view.findViewById(R.id.txtIn1FilterTime);
        txtIn2FilterTime = view.findViewById(R.id.txtIn2FilterTime);
        txtIn3FilterTime = view.findViewById(R.id.txtIn3FilterTime);
        txtIn4FilterTime = view.findViewById(R.id.txtIn4FilterTime);
        txtOut1Period = view.findViewById(R.id.txtOut1Period);
        txtOut2Period = view.findViewById(R.id.txtOut2Period);
        txtOut3Period = view.findViewById(R.id.txtOut3Period);
        txtBypassAfter = view.findViewById(R.id.txtBypassAfter);
        txtAlarmSignalTimeout = view.findViewById(R.id.txtAlarmSignalTimeout);
        spinnerDialMode = view.findViewById(R.id.spinnerDialMode);
        spinnerOut1Activation = view.findViewById(R.id.spinnerOut1Activation);
        spinnerOut2Activation = view.findViewById(R.id.spinnerOut2Activation);
        spinnerOut3Activation = view.findViewById(R.id.spinnerOut3Activation);
        spinnerOut1Mode = view.findViewById(R.id.spinnerOut1Mode);
        spinnerOut2Mode = view.findViewById(R.id.spinnerOut2Mode);
        spinnerOut3Mode = view.findViewById(R.id.spinnerOut3Mode);
        spinnerIn1Activation = view.findViewById(R.id.spinnerIn1Activation);
        spinnerIn2Activation = view.findViewById(R.id.spinnerIn2Activation);
        spinnerBypassInput = view.findViewById(R.id.spinnerBypassInput);
        spinnerAlarmSignal = view.findViewById(R.id.spinnerAlarmSignal);
        cbSMSUnknownNum = view.findViewById(R.id.cbSMSUnknownNum);
        cbIn1SMSRestored = view.findViewById(R.id.cbIn1SMSRestored);
        cbIn2SMSRestored = view.findViewById(R.id.cbIn2SMSRestored);
        cbIn3SMSRestored = view.findViewById(R.id.cbIn3SMSRestored);
        cbIn4SMSRestored = view.findViewById(R.id.cbIn4SMSRestored);
        cbOut1SMSRestored = view.findViewById(R.id.cbOut1SMSRestored);
        cbOut2SMSRestored = view.findViewById(R.id.cbOut2SMSRestored);
        cbOut3SMSRestored = view.findViewById(R.id.cbOut3SMSRestored);

        btnRead = view.findViewById(R.id.btnRead);
        btnUpload = view.findViewById(R.id.btnUpload);
        btnPatterns = view.findViewById(R.id.btnPatterns);
        btnPatterns.setVisibility(View.GONE);
        btnReadClock=view.findViewById(R.id.btnReadClock);
        btnReadClock.setOnClickListener(readClockListener);
        llUpdateClock=view.findViewById(R.id.llUpdateClock);
        imgvWait = view.findViewById(R.id.imgvWait);
        imgvWait.setVisibility(View.INVISIBLE);
        // A new view always starts outside the Patterns flow.
        setEN8128 = false;

        // Preparing and configuring http layer
        HttpClient = null;
        myCookieStore = null;
        // The cookie store is cleared, so the only cookie sent is the session ID header that the
        // activity supplies.
        myCookieStore = new PersistentCookieStore(getContext());
        myCookieStore.clear();
        HttpClient = new SyncHttpClient();
        HttpClient.setCookieStore(myCookieStore);
        // Connect timeout in milliseconds, so 5000 gives up after five seconds without a
        // connection.
        HttpClient.setConnectTimeout(5000);
        HttpClient.setURLEncodingEnabled(true);
        HttpClient.setEnableRedirects(true);
        HttpClient.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());
        HttpClient.addHeader("Cookie", ((MainActivity) getActivity()).getSessionID());
        arraySendCmd = new JSONArray();

        // Preparing Device Settings objects
        devSett = new MainInfo.SDDevSettings();
        in1 = new MainInfo.SDInputsSett();
        in2 = new MainInfo.SDInputsSett();
        in3 = new MainInfo.SDInputsSett();
        in4 = new MainInfo.SDInputsSett();
        out1 = new MainInfo.SDOutputsSett();
        out2 = new MainInfo.SDOutputsSett();
        out3 = new MainInfo.SDOutputsSett();

        // Make lists for spinner controls
        String[] dmArr = getResources().getStringArray(R.array.arrDialMode);
        // Each spinner gets its own adapter over the same item layout. Spinner positions are what
        // gets uploaded, so the order of the resource arrays sets the sent values.
        ArrayAdapter<String> dmAdapter = new ArrayAdapter<>(getContext(), R.layout.sd_list_spinner, R.id.tvName, dmArr);
        spinnerDialMode.setAdapter(dmAdapter);

        String[] out1Act = getResources().getStringArray(R.array.arrOutActivation);
        ArrayAdapter<String> outActAdapter = new ArrayAdapter<>(getContext(), R.layout.sd_list_spinner, R.id.tvName, out1Act);
        spinnerOut1Activation.setAdapter(outActAdapter);

        String[] out2Act = getResources().getStringArray(R.array.arrOutActivation);
        outActAdapter = new ArrayAdapter<>(getContext(), R.layout.sd_list_spinner, R.id.tvName, out2Act);
        spinnerOut2Activation.setAdapter(outActAdapter);


        String[] out3Act = getResources().getStringArray(R.array.arrOutActivation);
        outActAdapter = new ArrayAdapter<>(getContext(), R.layout.sd_list_spinner, R.id.tvName, out3Act);
        spinnerOut3Activation.setAdapter(outActAdapter);

        // Mode spinner positions sit one below the stored mode value: refresh selects mode minus 1
        // and uploadSettings sends the position plus 1.
        String[] out1Mode = getResources().getStringArray(R.array.arrOut1Mode);
        ArrayAdapter<String> out1ModeAdapter = new ArrayAdapter<>(getContext(), R.layout.sd_list_spinner, R.id.tvName, out1Mode);
        spinnerOut1Mode.setAdapter(out1ModeAdapter);

        String[] out2Mode = getResources().getStringArray(R.array.arrOut2Mode);
        out1ModeAdapter = new ArrayAdapter<>(getContext(), R.layout.sd_list_spinner, R.id.tvName, out2Mode);
        spinnerOut2Mode.setAdapter(out1ModeAdapter);

        out1ModeAdapter = new ArrayAdapter<>(getContext(), R.layout.sd_list_spinner, R.id.tvName, out1Mode);
        spinnerOut3Mode.setAdapter(out1ModeAdapter);

        String[] in1Act = getResources().getStringArray(R.array.arrIn1Activation);
        ArrayAdapter<String> in1ActAdapter = new ArrayAdapter<>(getContext(), R.layout.sd_list_spinner, R.id.tvName, in1Act);
        spinnerIn1Activation.setAdapter(in1ActAdapter);

        String[] in2Act = getResources().getStringArray(R.array.arrIn2Activation);
        ArrayAdapter<String> in2ActAdapter = new ArrayAdapter<>(getContext(), R.layout.sd_list_spinner, R.id.tvName, in2Act);
        spinnerIn2Activation.setAdapter(in2ActAdapter);

        String[] bypassInput = getResources().getStringArray(R.array.arrBypassInputs);
        ArrayAdapter<String> bypassInputAdapter = new ArrayAdapter<>(getContext(), R.layout.sd_list_spinner, R.id.tvName, bypassInput);
        spinnerBypassInput.setAdapter(bypassInputAdapter);

        bypassInput = getResources().getStringArray(R.array.arrBypassInputs);
        bypassInputAdapter = new ArrayAdapter<>(getContext(), R.layout.sd_list_spinner, R.id.tvName, bypassInput);
        spinnerAlarmSignal.setAdapter(bypassInputAdapter);

        // Fill Tag attribute text EidittTexts, Spinners (for Listener)
        cbSMSUnknownNum.setTag(DEF_TAG_SETT);
        txtMaxCallDurr.setTag(DEF_TAG_SETT);
        txtCallAttempts.setTag(DEF_TAG_SETT);
        txtAutoSMSReport.setTag(DEF_TAG_SETT);
        rgAutoReportType.setTag(DEF_TAG_SETT);
        rbOff.setTag(DEF_TAG_SETT);
        rbSMS.setTag(DEF_TAG_SETT);
        rbCall.setTag(DEF_TAG_SETT);
        txtAutoReportPeriod.setTag(DEF_TAG_SETT);
        txtSMSOnPowerFail.setTag(DEF_TAG_SETT);
        spinnerDialMode.setTag(DEF_TAG_SETT);

        cbIn1SMSRestored.setTag(DEF_TAG_IN1);
        txtIn1Name.setTag(DEF_TAG_IN1);
        txtIn1FilterTime.setTag(DEF_TAG_IN1);
        spinnerIn1Activation.setTag(DEF_TAG_IN1);

        txtIn2Name.setTag(DEF_TAG_IN2);
        txtIn2FilterTime.setTag(DEF_TAG_IN2);
        cbIn2SMSRestored.setTag(DEF_TAG_IN2);
        spinnerIn2Activation.setTag(DEF_TAG_IN2);

        cbIn3SMSRestored.setTag(DEF_TAG_IN3);
        txtIn3Name.setTag(DEF_TAG_IN3);
        txtIn3FilterTime.setTag(DEF_TAG_IN3);

        cbIn4SMSRestored.setTag(DEF_TAG_IN4);
        txtIn4Name.setTag(DEF_TAG_IN4);
        txtIn4FilterTime.setTag(DEF_TAG_IN4);

        spinnerOut1Activation.setTag(DEF_TAG_OUT1);
        spinnerOut1Mode.setTag(DEF_TAG_OUT1);
        cbOut1SMSRestored.setTag(DEF_TAG_OUT1);
        txtOut1Name.setTag(DEF_TAG_OUT1);
        txtOut1Period.setTag(DEF_TAG_OUT1);

        cbOut2SMSRestored.setTag(DEF_TAG_OUT2);
        txtOut2Name.setTag(DEF_TAG_OUT2);
        txtOut2Period.setTag(DEF_TAG_OUT2);
        spinnerOut2Activation.setTag(DEF_TAG_OUT2);
        spinnerOut2Mode.setTag(DEF_TAG_OUT2);

        spinnerOut3Activation.setTag(DEF_TAG_OUT3);
        spinnerOut3Mode.setTag(DEF_TAG_OUT3);
        cbOut3SMSRestored.setTag(DEF_TAG_OUT3);
        txtOut3Name.setTag(DEF_TAG_OUT3);
        txtOut3Period.setTag(DEF_TAG_OUT3);

        // All four bypass widgets share one tag, so a change to any of them resends the whole
        // bypass command.
        txtBypassAfter.setTag(DEF_TAG_BYPASS_AFTER);
        txtAlarmSignalTimeout.setTag(DEF_TAG_BYPASS_AFTER);
        spinnerBypassInput.setTag(DEF_TAG_BYPASS_AFTER);
        spinnerAlarmSignal.setTag(DEF_TAG_BYPASS_AFTER);

        // Add listeners for EditTexts, Spinners and CheckBox
        txtMaxCallDurr.setOnKeyListener(onKeyListener);
        txtCallAttempts.setOnKeyListener(onKeyListener);
        txtAutoSMSReport.setOnKeyListener(onKeyListener);
        txtAutoReportPeriod.setOnKeyListener(onKeyListener);
        txtSMSOnPowerFail.setOnKeyListener(onKeyListener);
        txtIn1FilterTime.setOnKeyListener(onKeyListener);
        txtIn2FilterTime.setOnKeyListener(onKeyListener);
        txtIn3FilterTime.setOnKeyListener(onKeyListener);
        txtIn3FilterTime.setOnKeyListener(onKeyListener);
        txtIn4FilterTime.setOnKeyListener(onKeyListener);
        txtIn4FilterTime.setOnKeyListener(onKeyListener);
        txtOut1Period.setOnKeyListener(onKeyListener);
        txtOut2Period.setOnKeyListener(onKeyListener);
        txtOut3Period.setOnKeyListener(onKeyListener);
        txtBypassAfter.setOnKeyListener(onKeyListener);
        txtAlarmSignalTimeout.setOnKeyListener(onKeyListener);

        // The radio group marks the device-settings group and also rewrites the period field. See
        // onRGCheckedChanged.
        rgAutoReportType.setOnCheckedChangeListener(onRGCheckedChanged);
        // Touch sets userSelectionFlg before the selection callback runs, which is how a user pick
        // is told apart from setSelection in code.
        spinnerDialMode.setOnTouchListener(onSpinnerTouchListener);
        spinnerOut1Activation.setOnTouchListener(onSpinnerTouchListener);
        spinnerOut2Activation.setOnTouchListener(onSpinnerTouchListener);
        spinnerOut3Activation.setOnTouchListener(onSpinnerTouchListener);
        spinnerOut1Mode.setOnTouchListener(onSpinnerTouchListener);
        spinnerOut2Mode.setOnTouchListener(onSpinnerTouchListener);
        spinnerOut3Mode.setOnTouchListener(onSpinnerTouchListener);
        spinnerIn1Activation.setOnTouchListener(onSpinnerTouchListener);
        spinnerIn2Activation.setOnTouchListener(onSpinnerTouchListener);
        spinnerBypassInput.setOnTouchListener(onSpinnerTouchListener);
        spinnerAlarmSignal.setOnTouchListener(onSpinnerTouchListener);

        spinnerDialMode.setOnItemSelectedListener(onSpinnerItemSelected);
        spinnerOut1Activation.setOnItemSelectedListener(onSpinnerItemSelected);
        spinnerOut2Activation.setOnItemSelectedListener(onSpinnerItemSelected);
        spinnerOut3Activation.setOnItemSelectedListener(onSpinnerItemSelected);
        spinnerOut1Mode.setOnItemSelectedListener(onSpinnerItemSelected);
        spinnerOut2Mode.setOnItemSelectedListener(onSpinnerItemSelected);
        spinnerOut3Mode.setOnItemSelectedListener(onSpinnerItemSelected);
        spinnerIn1Activation.setOnItemSelectedListener(onSpinnerItemSelected);
        spinnerIn2Activation.setOnItemSelectedListener(onSpinnerItemSelected);
        spinnerBypassInput.setOnItemSelectedListener(onSpinnerItemSelected);
        spinnerAlarmSignal.setOnItemSelectedListener(onSpinnerItemSelected);

        // A checkbox toggle marks its group whether the user or setChecked caused it. refresh
        // clears those marks afterwards.
        cbSMSUnknownNum.setOnCheckedChangeListener(onCBCheckedChanged);
        cbIn1SMSRestored.setOnCheckedChangeListener(onCBCheckedChanged);
        cbIn2SMSRestored.setOnCheckedChangeListener(onCBCheckedChanged);
        cbIn3SMSRestored.setOnCheckedChangeListener(onCBCheckedChanged);
        cbIn4SMSRestored.setOnCheckedChangeListener(onCBCheckedChanged);
        cbOut1SMSRestored.setOnCheckedChangeListener(onCBCheckedChanged);
        cbOut2SMSRestored.setOnCheckedChangeListener(onCBCheckedChanged);
        cbOut3SMSRestored.setOnCheckedChangeListener(onCBCheckedChanged);

        // Get selected device from the fragment arguments
        Bundle b = getArguments();
        // Arguments give the object the first time the view is built. onViewCreated or
        // onViewStateRestored may then replace it.
        if (b != null) {
            currObj = b.getParcelable("obj");
            refresh(currObj);
        }

        // Add text listener
        txtIn1Name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setEditMode(true, (int) txtIn1Name.getTag());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        txtIn2Name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setEditMode(true, (int) txtIn2Name.getTag());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        txtIn3Name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setEditMode(true, (int) txtIn3Name.getTag());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        txtIn4Name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setEditMode(true, (int) txtIn4Name.getTag());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        txtOut1Name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setEditMode(true, (int) txtOut1Name.getTag());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        txtOut2Name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setEditMode(true, (int) txtOut2Name.getTag());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        txtOut3Name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setEditMode(true, (int) txtOut3Name.getTag());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        txtBypassAfter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setEditMode(true, (int) txtBypassAfter.getTag());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        txtAlarmSignalTimeout.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setEditMode(true, (int) txtAlarmSignalTimeout.getTag());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Read discards local edits: marks are cleared first, so that refresh is allowed to reload
        // every widget from currObj.
        btnRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEN8128 = false;
                setEditMode(false, -1);
                setLLenable(true);
                // refresh reloads from the object already held and makes no server request of its
                // own.
                refresh(currObj);
            }
        });

        // Upload locks the form and shows the wait image. Either finish or a response error path
        // must later release them.
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableAllElements(false);
                Globals.controlWaitBar(imgvWait, true);
                // Empties the queue so that commands from an earlier upload are not sent again and
                // finish counts only this pack.
                while (arraySendCmd.length() > 0)
                    arraySendCmd.remove(0);
                // After Patterns the upload goes through the phones fragment's Read with the flag
                // passed on. With no phones fragment, finish(false, null) releases the form and
                // leaves the marks in place.
                if (setEN8128) {
                    SDPhonesFragment pf = ((MainActivity) getActivity()).getSDDevSettingsFragment().getSDPhonesFragment();
                    if (pf != null) {
                        pf.setEN8128 = setEN8128;
                        // performClick runs the phones fragment's Read handler at once on the UI
                        // thread.
                        pf.btnRead.performClick();
                    } else
                        finish(false, null);
                } else
                    uploadSettings();
            }
        });

        // Patterns fills a fixed preset into the inputs, outputs, bypass and auto-report fields.
        // It sends nothing; the user must still press Upload.
        btnPatterns.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set first so that the following Upload takes the phones-fragment path.
                setEN8128 = true;
                // setText on a name field fires its TextWatcher, and that is what marks IN1, IN2,
                // OUT1 and OUT2 here. Key listeners do not fire for setText, so the filter and
                // period texts mark nothing by themselves.
                txtIn1Name.setText(R.string.en8128In1Txt);
                txtIn1FilterTime.setText("1");
                // setSelection in code does not mark a group, because userSelectionFlg is false
                // unless a touch set it.
                spinnerIn1Activation.setSelection(0);
                cbIn1SMSRestored.setChecked(false);
                txtIn2Name.setText(R.string.en8128In2Txt);
                txtIn2FilterTime.setText("1");
                spinnerIn2Activation.setSelection(1);
                cbIn2SMSRestored.setChecked(false);
                txtOut1Name.setText(R.string.en8128Out1Txt);
                spinnerOut1Mode.setSelection(0);
                txtOut1Period.setText("10");
                cbOut1SMSRestored.setChecked(false);
                spinnerOut1Activation.setSelection(9);
                txtOut2Name.setText(R.string.en8128Out2Txt);
                spinnerOut2Mode.setSelection(2);
                txtOut2Period.setText("10");
                cbOut2SMSRestored.setChecked(false);
                spinnerOut2Activation.setSelection(0);

                // Makes the next spinner selection callback count as a user edit. The bypass group
                // is also marked by the txtBypassAfter and txtAlarmSignalTimeout TextWatchers
                // below.
                userSelectionFlg = true;
                spinnerBypassInput.setSelection(2);
                spinnerAlarmSignal.setSelection(1);
                txtBypassAfter.setText("30");
                txtAlarmSignalTimeout.setText("10");

                // Checking Call fires onRGCheckedChanged, which enables the period field, writes
                // "12" and marks the device settings. The next line then replaces that default
                // with 72.
                rgAutoReportType.check(rbCall.getId());
                // The period is written only when its field is enabled.
                if (txtAutoReportPeriod.isEnabled())
                    txtAutoReportPeriod.setText("72");
            }
        });
        // The view leaves creation with nothing marked and with Read and Upload off.
        setEditMode(false, -1);
        return view;
    }

    /**
     * The loops switch only the direct children of each group layout. The radio buttons, the
     * auto-report period and the two input activation spinners are also switched by name.
     */
    private void setLLenable(boolean enable) {
        int i;
        for (i = 0; i < llCallsSMS.getChildCount(); i++)
            llCallsSMS.getChildAt(i).setEnabled(enable);
        rbOff.setEnabled(enable);
        rbSMS.setEnabled(enable);
        rbCall.setEnabled(enable);
        txtAutoReportPeriod.setEnabled(enable);

        for (i = 0; i < llInput1.getChildCount(); i++)
            llInput1.getChildAt(i).setEnabled(enable);
        spinnerIn1Activation.setEnabled(enable);
        for (i = 0; i < llInput2.getChildCount(); i++)
            llInput2.getChildAt(i).setEnabled(enable);
        spinnerIn2Activation.setEnabled(enable);
        for (i = 0; i < llInput3.getChildCount(); i++)
            llInput3.getChildAt(i).setEnabled(enable);
        for (i = 0; i < llInput4.getChildCount(); i++)
            llInput4.getChildAt(i).setEnabled(enable);

        for (i = 0; i < llOutput1.getChildCount(); i++)
            llOutput1.getChildAt(i).setEnabled(enable);
        for (i = 0; i < llOutput2.getChildCount(); i++)
            llOutput2.getChildAt(i).setEnabled(enable);
        for (i = 0; i < llOutput3.getChildCount(); i++)
            llOutput3.getChildAt(i).setEnabled(enable);
        for (i = 0; i < llInputs.getChildCount(); i++)
            llInputs.getChildAt(i).setEnabled(enable);
    }

    /**
     * Adjusts the bit flags of the phone entries for the preset and queues a cmd 162 object for
     * each entry it changed, then runs the normal upload. When no phone entry exists,
     * uploadSettings is not called.
     */
    protected void uploadEN8128Settings() {
        SDPhonesFragment pf = ((MainActivity) getActivity()).getSDDevSettingsFragment().getSDPhonesFragment();
        // Only entries with a non-blank event and an ec other than -1 are looked at, and the loop
        // stops after index 4, the fifth entry.
        if (pf != null && pf.phoneAdapter != null && pf.phoneAdapter.getCount() > 0) {
            for (int i = 0; i < pf.phoneAdapter.getCount(); i++) {
                boolean phSett = false;
                MainInfo.Log phi = pf.phoneAdapter.getItem(i);
                if (phi != null && !phi.event.trim().isEmpty() && phi.ec != -1) {
                    // Bits 0x08 and 0x10 are cleared. For example, ec 0x19 becomes 0x01 and the
                    // entry is marked changed.
                    if ((phi.ec & 0x08) > 0 || (phi.ec & 0x10) > 0) {
                        phi.ec &= ~0x08;
                        phi.ec &= ~0x10;
                        phSett = true;
                    }
                    // The entry ends with 0x20 set and 0x40 clear. Continuing the example, 0x01
                    // becomes 0x21, and 0x60 would become 0x20. An entry that is already 0x21
                    // meets neither condition and is not queued.
                    if ((phi.ec & 0x20) <= 0 || (phi.ec & 0x40) > 0) {
                        phi.ec |= 0x20;
                        phi.ec &= ~0x40;
                        phSett = true;
                    }

                    // An unchanged entry adds nothing to the queue. A JSON error drops only that
                    // entry.
                    if (phSett) {
                        try {
                            JSONObject newObj = new JSONObject();
                            newObj.put("cmd", 162);
                            newObj.put("", 0);
                            newObj.put("", phi.zone);
                            newObj.put("", phi.event);
                            newObj.put("", phi.ec);
                            arraySendCmd.put(newObj);
                        } catch (Exception e) {
                        }
                    }
                }
                // Only the first five phone entries are processed
                if (i == 4) break;
            }
            // The queue may already hold 162 commands, so uploadSettings sends a pack even when no
            // group is marked.
            uploadSettings();
        }
    }


    /**
     * Reads the widgets of every marked group into its settings object and appends one set command
     * per group. It then posts the whole queue once on a background thread.
     */
    private void uploadSettings() {
        // Nothing queued and nothing marked: Read and Upload are switched off and no request is
        // made.
        if (arraySendCmd.length() == 0 && !devSett.isEdited && !in1.isEdited && !in2.isEdited && !in3.isEdited && !in4.isEdited && !out1.isEdited && !out2.isEdited && !out3.isEdited && !bypassEdited) {
            Globals.enableBtn(btnRead, false);
            Globals.enableBtn(btnUpload, false);
        } else {
            try {
                // The numbers are parsed without the validation of onKeyListener. An empty or
                // non-numeric field throws and lands in the outer catch before anything is sent.
                if (devSett.isEdited) {
                    devSett.maxTalkTime = Integer.parseInt(txtMaxCallDurr.getText().toString().trim());
                    devSett.callAttempts = Integer.parseInt(txtCallAttempts.getText().toString().trim());
                    devSett.dialingMode = spinnerDialMode.getSelectedItemPosition();

                    // The auto-report value comes from the field that refresh made visible.
                    // autoReportType -1 uses txtAutoSMSReport, and any other type uses the period
                    // field. For example, type -1 with "24" gives 24.
                    devSett.autoReportSms = Integer.parseInt((currObj.sd_sett.autoReportType == -1 ? txtAutoSMSReport.getText().toString() : txtAutoReportPeriod.getText().toString()).trim());
                    devSett.powerFaultSms = Integer.parseInt(txtSMSOnPowerFail.getText().toString().trim());
                    // This is the reverse of refresh: a checked box sends 0 and an unchecked box
                    // sends 1.
                    devSett.smsReplyUnknown = cbSMSUnknownNum.isChecked() ? 0 : 1;
                    // The report type is written only for objects that support it. Off maps to 0,
                    // SMS to 1 and Call to 2, the same mapping refresh uses.
                    if (currObj.sd_sett.autoReportType != -1)
                        devSett.autoReportType = rbOff.isChecked() ? 0 : rbSMS.isChecked() ? 1 : 2;
                    arraySendCmd.put(devSett.makeSetCmdJSON());
                }
                // Each group writes its command number into setCmd before building its JSON.
                // finish maps the same numbers back to tags, so both places must change together.
                if (in1.isEdited) {
                    in1.setCmd = 233;
                    in1.name = txtIn1Name.getText().toString().trim();
                    in1.filter = Integer.parseInt(txtIn1FilterTime.getText().toString().trim());
                    in1.smsOnR = cbIn1SMSRestored.isChecked() ? 1 : 0;
                    in1.fromIn = spinnerIn1Activation.getSelectedItemPosition();
                    arraySendCmd.put(in1.makeSetCmdJSON());
                }
                if (in2.isEdited) {
                    in2.setCmd = 236;
                    in2.name = txtIn2Name.getText().toString().trim();
                    in2.filter = Integer.parseInt(txtIn2FilterTime.getText().toString().trim());
                    in2.smsOnR = cbIn2SMSRestored.isChecked() ? 1 : 0;
                    in2.fromIn = spinnerIn2Activation.getSelectedItemPosition();
                    arraySendCmd.put(in2.makeSetCmdJSON());
                }

                // Inputs 3 and 4 have no activation spinner, so their fromIn is left as it was.
                if (in3.isEdited) {
                    in3.setCmd = 245;
                    in3.name = txtIn3Name.getText().toString().trim();
                    in3.filter = Integer.parseInt(txtIn3FilterTime.getText().toString().trim());
                    in3.smsOnR = cbIn3SMSRestored.isChecked() ? 1 : 0;
                    arraySendCmd.put(in3.makeSetCmdJSON());
                }
                if (in4.isEdited) {
                    in4.setCmd = 249;
                    in4.name = txtIn4Name.getText().toString().trim();
                    in4.filter = Integer.parseInt(txtIn4FilterTime.getText().toString().trim());
                    in4.smsOnR = cbIn4SMSRestored.isChecked() ? 1 : 0;
                    arraySendCmd.put(in4.makeSetCmdJSON());
                }

                // The spinner position plus 1 gives the stored mode. For example, position 0 sends
                // mode 1.
                if (out1.isEdited) {
                    out1.setCmd = 239;
                    out1.name = txtOut1Name.getText().toString().trim();
                    out1.fromIn = spinnerOut1Activation.getSelectedItemPosition();
                    out1.mode = spinnerOut1Mode.getSelectedItemPosition() + 1;
                    out1.pulse = Integer.parseInt(txtOut1Period.getText().toString().trim());
                    out1.smsOnR = cbOut1SMSRestored.isChecked() ? 1 : 0;
                    arraySendCmd.put(out1.makeSetCmdJSON());
                }
                if (out2.isEdited) {
                    out2.setCmd = 242;
                    out2.name = txtOut2Name.getText().toString().trim();
                    out2.fromIn = spinnerOut2Activation.getSelectedItemPosition();
                    out2.mode = spinnerOut2Mode.getSelectedItemPosition() + 1;
                    out2.pulse = Integer.parseInt(txtOut2Period.getText().toString().trim());
                    out2.smsOnR = cbOut2SMSRestored.isChecked() ? 1 : 0;
                    arraySendCmd.put(out2.makeSetCmdJSON());
                }
                if (out3.isEdited) {
                    out3.setCmd = 259;
                    out3.name = txtOut3Name.getText().toString().trim();
                    out3.fromIn = spinnerOut3Activation.getSelectedItemPosition();
                    out3.mode = spinnerOut3Mode.getSelectedItemPosition() + 1;
                    out3.pulse = Integer.parseInt(txtOut3Period.getText().toString().trim());
                    out3.smsOnR = cbOut3SMSRestored.isChecked() ? 1 : 0;
                    arraySendCmd.put(out3.makeSetCmdJSON());
                }
                // The bypass values go out as one cmd 222 object. Its two text fields are sent as
                // trimmed strings and are not parsed as numbers.
                if (bypassEdited) {
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("cmd", 222);
                        jo.put("", 0);
                        jo.put("", txtBypassAfter.getText().toString().trim());
                        jo.put("", spinnerAlarmSignal.getSelectedItemPosition());
                        jo.put("", txtAlarmSignalTimeout.getText().toString().trim());
                        jo.put("", spinnerBypassInput.getSelectedItemPosition());
                    } catch (Exception e) {
                    }
                    arraySendCmd.put(jo);
                }
                // The MainActivity flags are reset before the request, so that the response
                // handler can store a new recID.
                if (arraySendCmd.length() > 0) {
                    ((MainActivity) getActivity()).packIsReady = false;
                    ((MainActivity) getActivity()).recIDPack = "";
                    try {
                        // SyncHttpClient blocks until the request ends, and Android does not allow
                        // network calls on the main thread, so the post runs on its own thread.
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    RequestParams params = new RequestParams();
                                    params.put("", currObj.sn);
                                    params.put("pack", arraySendCmd.toString());
                                    // SyncHttpClient finishes the request on this background
                                    // thread before post returns, so onSuccess and onFailure run
                                    // here and not on the UI thread.
                                    HttpClient.post(String.format(Globals.HexDecryptString(""), "https://server.example", "android/v2_0"), params, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                            // The raw response body is passed on unparsed.
                                            // GetPackHandler turns it into a LogRequest.
                                            String resp = new String(responseBody);
                                            threadMsg(true, resp);
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                            String resp = error.getMessage();
                                            threadMsg(false, resp);
                                        }
                                    });
                                } catch (Throwable ec) {
                                    // Exceptions thrown while building or sending the request are
                                    // reported as a failure, the same way as an HTTP failure.
                                    threadMsg(false, ec.getMessage());
                                }
                            }

                            // Bundles the outcome under "success" and "msg", the keys
                            // GetPackHandler reads, and posts it to the UI thread.
                            private void threadMsg(final boolean status, final String resp) {
                                // Pass the network result to the UI thread handler
                                Message msgObj = mGetPackHandler.obtainMessage();
                                Bundle b = new Bundle();
                                b.putBoolean("success", status);
                                b.putString("msg", resp);
                                msgObj.setData(b);
                                mGetPackHandler.sendMessage(msgObj);
                            }
                        };
                        // Each upload starts a new thread. Nothing else holds a reference to it
                        // once it has started.
                        Thread servCmdThread = new Thread(task);
                        servCmdThread.start();
                    } catch (Exception e) {
                        // Covers only the creation or start of the thread. The form stays disabled
                        // here.
                        Globals.controlWaitBar(imgvWait, false);
                    }
                } else {
                    enableAllElements(true);
                    Globals.controlWaitBar(imgvWait, false);
                }
            } catch (Exception e) {
                // a number field that is empty or unreadable: nothing is sent and the form is released
                enableAllElements(true);
                Globals.controlWaitBar(imgvWait, false);
                // Shown through the activity callback set in onAttach.
                shoMsgCB.showMsg(R.string.msgErrEmptyField);
            }
        }
    }

    /**
     * Marks or clears the group named by tag and switches Read and Upload to match editMode. Tag
     * -1 means all groups when clearing and no group when marking.
     */
    private void setEditMode(boolean editMode, int tag) {
        editModeFlg = editMode;
        if (editMode) {
            switch (tag) {
                // setEditMode(true, -1) marks nothing but still turns Read and Upload on at the
                // end.
                case -1:
                    break;
                case DEF_TAG_SETT:
                    devSett.isEdited = true;
                    llCallsSMS.setBackgroundColor(getResources().getColor(R.color.lightRed));
                    break;
                case DEF_TAG_IN1:
                    in1.isEdited = true;
                    llInput1.setBackgroundColor(getResources().getColor(R.color.lightRed));
                    break;
                case DEF_TAG_IN2:
                    in2.isEdited = true;
                    llInput2.setBackgroundColor(getResources().getColor(R.color.lightRed));
                    break;
                case DEF_TAG_IN3:
                    in3.isEdited = true;
                    llInput3.setBackgroundColor(getResources().getColor(R.color.lightRed));
                    break;
                case DEF_TAG_IN4:
                    in4.isEdited = true;
                    llInput4.setBackgroundColor(getResources().getColor(R.color.lightRed));
                    break;
                case DEF_TAG_OUT1:
                    out1.isEdited = true;
                    llOutput1.setBackgroundColor(getResources().getColor(R.color.lightRed));
                    break;
                case DEF_TAG_OUT2:
                    out2.isEdited = true;
                    llOutput2.setBackgroundColor(getResources().getColor(R.color.lightRed));
                    break;
                case DEF_TAG_OUT3:
                    out3.isEdited = true;
                    llOutput3.setBackgroundColor(getResources().getColor(R.color.lightRed));
                    break;
                case DEF_TAG_BYPASS_AFTER:
                    bypassEdited = true;
                    llInputs.setBackgroundColor(getResources().getColor(R.color.lightRed));
                    break;
            }
        } else {
            // A full reset also clears the error icons of the numeric fields, all nine marks and
            // all tints. The name fields have no errors to clear.
            if (tag == -1) {
                txtMaxCallDurr.setError(null);
                txtCallAttempts.setError(null);
                txtAutoSMSReport.setError(null);
                txtAutoReportPeriod.setError(null);
                txtSMSOnPowerFail.setError(null);
                txtOut1Period.setError(null);
                txtOut2Period.setError(null);
                txtOut3Period.setError(null);

                txtIn1FilterTime.setError(null);
                txtIn2FilterTime.setError(null);
                txtIn3FilterTime.setError(null);
                txtIn4FilterTime.setError(null);
                devSett.isEdited = false;
                in1.isEdited = false;
                in2.isEdited = false;
                in3.isEdited = false;
                in4.isEdited = false;
                out1.isEdited = false;
                out2.isEdited = false;
                out3.isEdited = false;
                bypassEdited = false;
                llCallsSMS.setBackgroundColor(Color.TRANSPARENT);
                llInput1.setBackgroundColor(Color.TRANSPARENT);
                llInput2.setBackgroundColor(Color.TRANSPARENT);
                llInput3.setBackgroundColor(Color.TRANSPARENT);
                llInput4.setBackgroundColor(Color.TRANSPARENT);
                llOutput1.setBackgroundColor(Color.TRANSPARENT);
                llOutput2.setBackgroundColor(Color.TRANSPARENT);
                llOutput3.setBackgroundColor(Color.TRANSPARENT);
                llInputs.setBackgroundColor(Color.TRANSPARENT);
            } else
                switch (tag) {
                    // A per-group clear is what finish uses for each confirmed command. Other
                    // groups keep their marks and tints.
                    case DEF_TAG_SETT:
                        devSett.isEdited = false;
                        llCallsSMS.setBackgroundColor(Color.TRANSPARENT);
                        break;
                    case DEF_TAG_IN1:
                        in1.isEdited = false;
                        llInput1.setBackgroundColor(Color.TRANSPARENT);
                        break;
                    case DEF_TAG_IN2:
                        in2.isEdited = false;
                        llInput2.setBackgroundColor(Color.TRANSPARENT);
                        break;
                    case DEF_TAG_IN3:
                        in3.isEdited = false;
                        llInput3.setBackgroundColor(Color.TRANSPARENT);
                        break;
                    case DEF_TAG_IN4:
                        in4.isEdited = false;
                        llInput4.setBackgroundColor(Color.TRANSPARENT);
                        break;
                    case DEF_TAG_OUT1:
                        out1.isEdited = false;
                        llOutput1.setBackgroundColor(Color.TRANSPARENT);
                        break;
                    case DEF_TAG_OUT2:
                        out2.isEdited = false;
                        llOutput2.setBackgroundColor(Color.TRANSPARENT);
                        break;
                    case DEF_TAG_OUT3:
                        out3.isEdited = false;
                        llOutput3.setBackgroundColor(Color.TRANSPARENT);
                        break;
                    case DEF_TAG_BYPASS_AFTER:
                        bypassEdited = false;
                        llInputs.setBackgroundColor(Color.TRANSPARENT);
                        break;
                }
        }
        // The buttons follow editMode alone. Any clear, even of one group while others stay
        // marked, turns both off.
        Globals.enableBtn(btnRead, editMode);
        Globals.enableBtn(btnUpload, editMode);
    }

    /**
     * Validates a numeric field on each key event it receives. The listener runs before the field
     * handles the key, so the text checked is the text as it was before this keystroke.
     */
    View.OnKeyListener onKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean invalidData = false;
            // The group is marked and the buttons turned on before validation, so an invalid value
            // still counts as an edit.
            setEditMode(true, (int) v.getTag());
            TextInputEditText et = (TextInputEditText) v;
            // An empty field is an error whatever its range. Otherwise the field picks its range.
            // For example, "75" in the call-duration field shows the 1 to 60 message.
            if (et.getText().toString().trim().isEmpty()) {
                et.setError(String.format(getString(R.string.msgErrEmptyField)));
                invalidData = true;
            } else if (v == txtMaxCallDurr) {
                int mt = Integer.parseInt(txtMaxCallDurr.getText().toString());
                if (mt > 60 || mt < 1) {
                    invalidData = true;
                    txtMaxCallDurr.setError(String.format(getString(R.string.msgErrEnterValue), 1, 60));
                }
            } else if (v == txtCallAttempts) {
                int ca = Integer.parseInt(txtCallAttempts.getText().toString());
                if (ca > 5 || ca < 1) {
                    invalidData = true;
                    txtCallAttempts.setError(String.format(getString(R.string.msgErrEnterValue), 1, 5));
                }
            } else if (v == txtAutoSMSReport || v == txtAutoReportPeriod) {
                // Both auto-report fields share the 0 to 720 range. The error goes to whichever of
                // the two fields received the key.
                int smsr = Integer.parseInt((v == txtAutoSMSReport ? txtAutoSMSReport : txtAutoReportPeriod).getText().toString().trim());
                if (smsr > 720 || smsr < 0) {
                    invalidData = true;
                    if (v == txtAutoSMSReport)
                        txtAutoSMSReport.setError(String.format(getString(R.string.msgErrEnterValue), 0, 720));
                    else
                        txtAutoReportPeriod.setError(String.format(getString(R.string.msgErrEnterValue), 0, 720));
                }
            } else if (v == txtSMSOnPowerFail) {
                int sopf = Integer.parseInt(txtSMSOnPowerFail.getText().toString().trim());
                if (sopf > 180 || sopf < 0) {
                    invalidData = true;
                    txtSMSOnPowerFail.setError(String.format(getString(R.string.msgErrEnterValue), 0, 180));
                }
            } else if (v == txtIn1FilterTime || v == txtIn2FilterTime || v == txtIn3FilterTime || v == txtIn4FilterTime) {
                // All four input filter times accept 1 to 6000.
                int sopf = Integer.parseInt(et.getText().toString().trim());
                if (sopf > 6000 || sopf < 1) {
                    invalidData = true;
                    et.setError(String.format(getString(R.string.msgErrEnterValue), 1, 6000));
                }
            } else if (v == txtOut1Period || v == txtOut2Period || v == txtOut3Period || v == txtBypassAfter) {
                // The output pulse periods and bypass-after share 1 to 255. The alarm signal
                // timeout below also accepts 0.
                int sopf = Integer.parseInt(et.getText().toString().trim());
                if (sopf > 255 || sopf < 1) {
                    invalidData = true;
                    et.setError(String.format(getString(R.string.msgErrEnterValue), 1, 255));
                }
            } else if (v == txtAlarmSignalTimeout) {
                int sopf = Integer.parseInt(et.getText().toString().trim());
                if (sopf > 255 || sopf < 0) {
                    invalidData = true;
                    et.setError(String.format(getString(R.string.msgErrEnterValue), 0, 255));
                }
            }
            // An invalid value turns Upload off directly, with the disabled drawable. The next key
            // event turns it back on through setEditMode before checking again.
            if (invalidData) {
                btnUpload.setEnabled(false);
                btnUpload.setBackground(getResources().getDrawable(R.drawable.group_box_disable));
            }
            // Returning false lets the field go on and process the key normally.
            return false;
        }
    };

    View.OnTouchListener onSpinnerTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false keeps the spinner's normal touch handling. The flag only records
            // that a user started the selection.
            userSelectionFlg = true;
            return false;
        }
    };
    AdapterView.OnItemSelectedListener onSpinnerItemSelected = new Spinner.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // The flag is used up by one callback, so a later selection made in code does not
            // count as an edit.
            if (userSelectionFlg) {
                userSelectionFlg = false;
                setEditMode(true, (int) parent.getTag());
            }
            // This part runs for selections made in code too, so refresh also sets which period
            // fields are enabled. Out1 and Out3 enable their period only at position 1. Other
            // positions leave the field unchanged.
            if (parent == spinnerOut1Mode) {
                switch (pos) {
                    case 0:
                        txtOut1Period.setEnabled(false);
                        break;
                    case 1:
                        txtOut1Period.setEnabled(true);
                        break;
                }
            } else if (parent == spinnerOut2Mode) {
                // Out2 position 0 disables only the period. Position 2 disables and greys the
                // period, the activation spinner and the restored checkbox. Every other position
                // enables all three again.
                switch (pos) {
                    case 0:
                        txtOut2Period.setEnabled(false);
                        txtOut2Period.setBackgroundColor(getResources().getColor(R.color.lightLightGrey));
                        spinnerOut2Activation.setEnabled(true);
                        spinnerOut2Activation.setBackgroundColor(Color.TRANSPARENT);
                        cbOut2SMSRestored.setEnabled(true);
                        cbOut2SMSRestored.setBackgroundColor(Color.TRANSPARENT);
                        break;
                    case 2:
                        txtOut2Period.setEnabled(false);
                        txtOut2Period.setBackgroundColor(getResources().getColor(R.color.lightLightGrey));
                        spinnerOut2Activation.setEnabled(false);
                        spinnerOut2Activation.setBackgroundColor(getResources().getColor(R.color.lightLightGrey));
                        cbOut2SMSRestored.setEnabled(false);
                        cbOut2SMSRestored.setBackgroundColor(getResources().getColor(R.color.lightLightGrey));
                        break;
                    default:
                        txtOut2Period.setEnabled(true);
                        txtOut2Period.setBackgroundColor(Color.TRANSPARENT);
                        spinnerOut2Activation.setEnabled(true);
                        spinnerOut2Activation.setBackgroundColor(Color.TRANSPARENT);
                        cbOut2SMSRestored.setEnabled(true);
                        cbOut2SMSRestored.setBackgroundColor(Color.TRANSPARENT);
                        break;
                }
            } else if (parent == spinnerOut3Mode) {
                switch (pos) {
                    case 0:
                        txtOut3Period.setEnabled(false);
                        break;
                    case 1:
                        txtOut3Period.setEnabled(true);
                        break;
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    /**
     * Fires on every change of checked state, made in code or by the user, and marks the
     * checkbox's group.
     */
    CompoundButton.OnCheckedChangeListener onCBCheckedChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setEditMode(true, (int) buttonView.getTag());
        }
    };

    RadioGroup.OnCheckedChangeListener onRGCheckedChanged = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The checked id is read back from the group. When the check is cleared it is -1, and
            // the listener returns without marking anything.
            checkedId = group.getCheckedRadioButtonId();
            if (checkedId == -1) {
                return;
            } else if (checkedId == R.id.rbOff) {
                txtAutoReportPeriod.setText("0");
                txtAutoReportPeriod.setEnabled(false);
            } else {
                txtAutoReportPeriod.setEnabled(true);
                txtAutoReportPeriod.setText("12");
            }
            // Marks the device-settings group through the tag on the radio group.
            setEditMode(true, (int) group.getTag());
        }
    };

    /**
     * Public so that other code can push a newer object. currObj is replaced even when the widgets
     * are not reloaded.
     */
    public void refresh(MainInfo.Objs obj) {
        currObj = obj;
        // While editModeFlg is set, the widgets keep the user's values and only currObj changes.
        if (currObj != null && !editModeFlg) {
            txtMaxCallDurr.setText(String.valueOf(currObj.sd_sett.maxTalkTime));
            txtCallAttempts.setText(String.valueOf(currObj.sd_sett.callAttempts));
            // Objects with autoReportType -1 show the plain SMS report field. The others show the
            // radio group with a period field.
            if (currObj.sd_sett.autoReportType != -1) {
                llAutoReportType.setVisibility(View.VISIBLE);
                llNoAutoReportType.setVisibility(View.GONE);
                RadioButton rb = currObj.sd_sett.autoReportType == 0 ? rbOff : currObj.sd_sett.autoReportType == 1 ? rbSMS : rbCall;
                // check may fire onRGCheckedChanged, which writes "0" or "12". The setText on the
                // next line must follow it, so that the stored period wins. For example, type 1
                // with 24 ends at 24.
                rgAutoReportType.check(rb.getId());
                txtAutoReportPeriod.setText(String.valueOf(currObj.sd_sett.autoReportSms));
            } else {
                llAutoReportType.setVisibility(View.GONE);
                llNoAutoReportType.setVisibility(View.VISIBLE);
                txtAutoSMSReport.setText(String.valueOf(currObj.sd_sett.autoReportSms));
            }
            // An activation-from-input row appears only when the object gives that input a fromIn
            // value other than -1.
            llActivationIn1FromIn.setVisibility(currObj.sd_in1.fromIn != -1 ? View.VISIBLE : View.GONE);
            llActivationIn2FromIn.setVisibility(currObj.sd_in2.fromIn != -1 ? View.VISIBLE : View.GONE);
            // The same firmware check shows both the bypass section and the Patterns button.
            llInputs.setVisibility(currObj.checkFW_EN8128() ? View.VISIBLE : View.GONE);
            btnPatterns.setVisibility(currObj.checkFW_EN8128() ? View.VISIBLE : View.GONE);

            // One hardware check shows or hides input 3, input 4 and output 3 together.
            boolean in34 = currObj.checkHW_In34Ver();
            llInput3.setVisibility(in34 ? View.VISIBLE : View.GONE);
            llInput4.setVisibility(in34 ? View.VISIBLE : View.GONE);
            llOutput3.setVisibility(in34 ? View.VISIBLE : View.GONE);

            txtSMSOnPowerFail.setText(String.valueOf(currObj.sd_sett.powerFaultSms));
            txtIn1Name.setText(currObj.sd_in1.name);
            txtIn2Name.setText(currObj.sd_in2.name);
            txtIn3Name.setText(currObj.sd_in3.name);
            txtIn4Name.setText(currObj.sd_in4.name);
            txtOut1Name.setText(currObj.sd_out1.name);
            txtOut2Name.setText(currObj.sd_out2.name);
            txtOut3Name.setText(currObj.sd_out3.name);

            txtOut1Period.setText(String.valueOf(currObj.sd_out1.pulse));
            txtOut2Period.setText(String.valueOf(currObj.sd_out2.pulse));
            txtOut3Period.setText(String.valueOf(currObj.sd_out3.pulse));

            txtIn1FilterTime.setText(String.valueOf(currObj.sd_in1.filter));
            txtIn2FilterTime.setText(String.valueOf(currObj.sd_in2.filter));
            txtIn3FilterTime.setText(String.valueOf(currObj.sd_in3.filter));
            txtIn4FilterTime.setText(String.valueOf(currObj.sd_in4.filter));

            txtBypassAfter.setText(String.valueOf(currObj.sd_inputsBypassAfter));
            txtAlarmSignalTimeout.setText(String.valueOf(currObj.sd_alarmSignalTimeout));

            // The box is checked when smsReplyUnknown is 0, which is the reverse of
            // uploadSettings.
            cbSMSUnknownNum.setChecked(currObj.sd_sett.smsReplyUnknown == 0);
            cbIn1SMSRestored.setChecked(currObj.sd_in1.smsOnR == 1);
            cbIn2SMSRestored.setChecked(currObj.sd_in2.smsOnR == 1);
            cbIn3SMSRestored.setChecked(currObj.sd_in3.smsOnR == 1);
            cbIn4SMSRestored.setChecked(currObj.sd_in4.smsOnR == 1);
            cbOut1SMSRestored.setChecked(currObj.sd_out1.smsOnR == 1);
            cbOut2SMSRestored.setChecked(currObj.sd_out2.smsOnR == 1);
            cbOut3SMSRestored.setChecked(currObj.sd_out3.smsOnR == 1);

            spinnerDialMode.setSelection(currObj.sd_sett.dialingMode);
            spinnerOut1Activation.setSelection(currObj.sd_out1.fromIn);
            // The stored mode minus 1 gives the spinner position. For example, mode 1 selects
            // position 0.
            spinnerOut1Mode.setSelection(currObj.sd_out1.mode - 1);

            spinnerOut2Activation.setSelection(currObj.sd_out2.fromIn);
            spinnerOut2Mode.setSelection(currObj.sd_out2.mode - 1);

            spinnerOut3Activation.setSelection(currObj.sd_out3.fromIn);
            spinnerOut3Mode.setSelection(currObj.sd_out3.mode - 1);

            spinnerIn1Activation.setSelection(currObj.sd_in1.fromIn);
            spinnerIn2Activation.setSelection(currObj.sd_in2.fromIn);

            spinnerBypassInput.setSelection(currObj.sd_bypassInput);
            spinnerAlarmSignal.setSelection(currObj.sd_alarmSignal);
            // Clears the marks raised by the setText, setChecked and check calls above, so that a
            // freshly loaded form starts unmarked with Read and Upload off.
            setEditMode(false, -1);
            try{
                // The clock row needs firmware above 4.13 as a number. For example, "4.2" shows it
                // and "4.13" hides it. A value that does not parse hides it.
                llUpdateClock.setVisibility(Double.parseDouble(currObj.fw)>4.13?View.VISIBLE:View.GONE);
            }catch (Exception ex){llUpdateClock.setVisibility(View.GONE);}
        }
    }

    /**
     * Switches the buttons and every group widget together. Upload turns them off and finish turns
     * them back on.
     */
    protected void enableAllElements(boolean en) {
        Globals.enableBtn(btnRead, en);
        Globals.enableBtn(btnUpload, en);
        setLLenable(en);
    }

    /**
     * Ends an upload: it hides the wait image and releases the form. On success it clears the mark
     * of each group whose command code appears in scl.
     */
    public void finish(boolean status, ArrayList<MainInfo.Log> scl) {
        Globals.controlWaitBar(imgvWait, false);
        enableAllElements(true);
        boolean phSett = false;
        // Only a successful call with a non-empty list clears marks. Every other call keeps them,
        // so the user can upload again.
        if (status && scl != null && !scl.isEmpty()) {
            int cmd;
            for (int i = 0; i < scl.size(); i++) {
                // Here ec holds the echoed command number, the same value placed in setCmd or the
                // JSON cmd.
                cmd = scl.get(i).ec;
                switch (cmd) {
                    case 233:
                        setEditMode(false, DEF_TAG_IN1);
                        break;
                    case 236:
                        setEditMode(false, DEF_TAG_IN2);
                        break;
                    case 245:
                        setEditMode(false, DEF_TAG_IN3);
                        break;
                    case 249:
                        setEditMode(false, DEF_TAG_IN4);
                        break;
                    case 239:
                        setEditMode(false, DEF_TAG_OUT1);
                        break;
                    case 242:
                        setEditMode(false, DEF_TAG_OUT2);
                        break;
                    case 259:
                        setEditMode(false, DEF_TAG_OUT3);
                        break;
                    // 622 clears the device-settings mark, and 222 clears the bypass group.
                    case 622:
                        setEditMode(false, DEF_TAG_SETT);
                        break;
                    case 222:
                        setEditMode(false, DEF_TAG_BYPASS_AFTER);
                        break;
                    // Any 162 reply ends the Patterns flow. phSett lets the phone message show
                    // once per call, however many 162 replies arrive.
                    case 162:
                        setEN8128 = false;
                        if (!phSett) {
                            phSett = true;
                            ((MainActivity) getActivity()).showMsg(getContext().getResources().getString(R.string.msgPhSettEN8128));
                        }
                        break;
                }
            }
            // A count mismatch means that some commands went unconfirmed. For example, 3 queued
            // and 2 confirmed keeps those 2 groups cleared, turns the buttons back on and shows
            // the upload error.
            if (arraySendCmd.length() != scl.size()) {
                Globals.enableBtn(btnRead, true);
                Globals.enableBtn(btnUpload, true);
                ((MainActivity) getActivity()).showMsg(getContext().getResources().getString(R.string.msgErrUploadSDSettings));
            }
        } else {
            // Failure or an empty reply keeps every mark and turns both buttons back on.
            Globals.enableBtn(btnRead, true);
            Globals.enableBtn(btnUpload, true);
        }
    }

    /**
     * Passes the object's serial to the listener. Without a listener the click does nothing.
     */
    View.OnClickListener readClockListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(customReadClockListener!=null)
            customReadClockListener.onReadClockListener(currObj.sn);
        }
    };


    /**
     * The MainActivity serves as both callbacks. For any other context both stay unset, and only
     * readClockListener checks for that.
     */
    @Override
    public void onAttach(Context context) {
        if (context instanceof MainActivity) {
            MainActivity activity = (MainActivity) context;
            customReadClockListener = activity;
            shoMsgCB = activity;
        }
        super.onAttach(context);
    }

    /**
     * Implemented by the activity. showMsg receives a string resource id.
     */
    public interface showMsgCallback {
        /*****************************************
         * Interface parent-child callback
         *****************************************/
        void showMsg(int mtype);
    }

    /**
     * Receives the serial of the device whose clock should be read.
     */
    public interface customReadClockListener
    {
        void onReadClockListener(String corID);
    }

    /**
     * Static, with only a weak reference to the fragment, so a message still pending does not keep
     * a destroyed fragment alive.
     */
    private static class GetPackHandler extends Handler {
        // Delivers network thread results to the UI thread
        private final WeakReference<SDSettingsFragment> WDSettingsFragment;
        GetPackHandler(SDSettingsFragment activity) {
            WDSettingsFragment = new WeakReference<SDSettingsFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SDSettingsFragment fragment = WDSettingsFragment.get();
            // The result is dropped when the fragment has been collected, is detached, or the
            // activity has suspended its threads.
            if (fragment != null && fragment.getActivity() != null && !((MainActivity) fragment.getActivity()).suspendAllThreads) {
                boolean status = msg.getData().getBoolean("success");
                int type = -1;
                String resp = msg.getData().getString("msg");
                if (status) {
                    //Server request executed. Show information msg to user.
                    MainInfo.Log.LogRequest lr = Globals.getLogRequestByJSON(resp);
                    // A body that does not parse into a LogRequest counts as a query error, like a
                    // network failure.
                    if (lr != null) {
                        switch (lr.errCode) {
                            // Accepted: the recID is stored and the activity starts polling for
                            // the pack. No message is shown and finish is not called here, so the
                            // form stays locked for now.
                            case 0:
                                type = -1;
                                ((MainActivity) fragment.getActivity()).recIDPack = lr.recID;
                                ((MainActivity) fragment.getActivity()).startCheckPackTimer(fragment.currObj.sn, fragment.currObj.dt, false);
                                break;
                            case 5:
                            case 80:
                            case 81:
                                type = R.string.msgErrNonExecutedCmd;
                                break;
                            case 2:
                                type = R.string.msgErrNotRights;
                                break;
                            case 16:
                                type = R.string.msgErrTemporaryDenied;
                                break;
                            // 96 restarts the app through the activity and shows no message.
                            case 96:
                                ((MainActivity)fragment.getActivity()).ManualRestartApp();
                                type = -1;
                                break;
                            default:
                                type = R.string.msgSystemErr;
                                break;
                        }
                    } else {
                        type = R.string.msgErrInQuery;
                    }
                } else {
                    // Server didn't execute the request and didn't give an answer
                    type = R.string.msgErrInQuery;
                }
                // Every other result shows its message and releases the form through finish(false,
                // null), keeping all marks for a retry.
                if (type != -1) {
                    fragment.shoMsgCB.showMsg(type);
                    fragment.finish(false, null);
                }

            }
        }
    }
}
