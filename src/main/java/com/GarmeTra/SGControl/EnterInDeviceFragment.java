/*
 * Lets the user unlock a device by entering a six-digit password and, when the device object has
 * uid 0, a numeric user ID. onCreateView builds a blocking HTTP client and reads the device
 * object, saved pin and uid from the fragment arguments to pre-fill the form. The button handler
 * checks the input, shows a progress dialog and runs the POST on a new worker thread. Every
 * outcome is packed into a Bundle and posted to ConnectDeviceHandler on the looper thread, which
 * closes the dialog and maps the server errCode to MainActivity calls and a message. On errCode 0
 * it also pops this fragment off the back stack.
 */
package com.GarmeTra.SGControl;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;

public class EnterInDeviceFragment extends Fragment {
    /**
     * Rebuilt and cleared on every onCreateView, so the client starts without any stored cookies
     * from earlier requests.
     */
    private PersistentCookieStore myCookieStore;
    /**
     * SyncHttpClient blocks the calling thread and runs the response callbacks on it, which is why
     * the request runs on a worker thread and results reach the UI only through
     * mConnectDeviceHandler.
     */
    private SyncHttpClient HttpClient;

    private EditText etPassDevice;
    private Button btnEnterDevice;
    private RadioGroup rgSavePass;
    private TextView tvEnterInDevice;
    /**
     * Device object taken from the "obj" argument; it stays null when there are no arguments, and
     * then the button only shows an error.
     */
    private MainInfo.Objs objI;

    /**
     * Written on the UI thread and cancelled by the handler on every message, so the dialog closes
     * whatever the result.
     */
    public volatile ProgressDialog mDialog;

    private EditText etUI;
    private LinearLayout llUI;

    /**
     * A Handler built with no looper argument binds to the looper of the thread that constructs
     * the fragment, and that is the thread where handleMessage runs.
     */
    private final EnterInDeviceFragment.ConnectDeviceHandler mConnectDeviceHandler = new EnterInDeviceFragment.ConnectDeviceHandler(this);

    /**
     * Static and holding only a weak reference, so a message still in the queue does not keep a
     * closed fragment alive; if the fragment is already gone, the message is ignored.
     */
    private static class ConnectDeviceHandler extends Handler {
        private final WeakReference<EnterInDeviceFragment> WREnterInDeviceFragment;

        ConnectDeviceHandler(EnterInDeviceFragment frag) {
            WREnterInDeviceFragment = new WeakReference<>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            EnterInDeviceFragment fragment = WREnterInDeviceFragment.get();

            if (fragment != null) {
                // Cancelled before any activity check, so the dialog closes even when the fragment
                // is detached.
                fragment.mDialog.cancel();

                if (fragment.getActivity() != null) {
                    // While MainActivity has suspendAllThreads set, the result is thrown away and
                    // only the query-error message is shown.
                    if (!((MainActivity) fragment.getActivity()).suspendAllThreads) {
                        boolean _success = msg.getData().getBoolean("success");
                        String _pin = msg.getData().getString("pin");
                        String _sn = msg.getData().getString("");
                        Integer dt = msg.getData().getInt("");
                        String Response = msg.getData().getString("Response");
                        int _savePass = msg.getData().getInt("savePass");
                        int _uid = msg.getData().getInt("uid");

                        // This is the default message; a case that does not reassign it (243) ends
                        // up showing the no-connection text.
                        int msgId = R.string.msgNoConnectionToSvr;

                        if (_success) {
                            // A null parse result means the body was not usable JSON, and the else
                            // branch below shows the query-error message.
                            MainInfo.Log.LogRequest oConnectResult = Globals.getResultByJSON(Response);
                            if (oConnectResult != null) {
                                switch (oConnectResult.errCode) {
                                    case 0:
                                        // The pin stored here is the hash made by makeHashPass,
                                        // not the typed digits, and RememberPass becomes 1 or -1
                                        // as chosen on the radio group.
                                        fragment.objI.pin = _pin;
                                        fragment.objI.RememberPass = _savePass;
                                        ((MainActivity) fragment.getActivity()).setPINToObj(fragment.objI.dt, fragment.objI.sn, _pin);
                                        ((MainActivity) fragment.getActivity()).setUIDToObj(fragment.objI.dt, fragment.objI.sn, _uid);
                                        ((MainActivity) fragment.getActivity()).getStatus(fragment.objI.dt, fragment.objI.sn, _uid, _pin, ((MainActivity) fragment.getActivity()).getDefTS(), true, fragment.objI.sd_verStatus, fragment.objI.sd_verInfo, fragment.objI.sd_verSettings, (oConnectResult.recID.isEmpty() ? 0 : Integer.parseInt(oConnectResult.recID)), null);
                                        // Zero means no message; here success is reported only
                                        // through the status request and the back-stack pop. An
                                        // empty recID is passed to getStatus as 0.
                                        msgId = 0;
                                        break;
                                    // Access denied: the stored pin is reset to "0", the uid to 0
                                    // and the remember flag to -1, so the next visit opens with an
                                    // empty form set to don't save.
                                    case 2:
                                        ((MainActivity) fragment.getActivity()).setPINToObj(dt, _sn, "0");
                                        ((MainActivity) fragment.getActivity()).setUIDToObj(dt, _sn, 0);
                                        ((MainActivity) fragment.getActivity()).setRememberPINToObj(dt, _sn, -1);
                                        msgId = R.string.msgDeniedAccess;
                                        break;
                                    case 16:
                                        ((MainActivity) fragment.getActivity()).setPINToObj(dt, _sn, "0");
                                        ((MainActivity) fragment.getActivity()).setUIDToObj(dt, _sn, 0);
                                        ((MainActivity) fragment.getActivity()).setRememberPINToObj(dt, _sn, -1);
                                        // Same reset as case 2, but with the temporary-denial
                                        // message.
                                        msgId = R.string.msgErrTemporaryDenied;
                                        break;
                                    case 33:
                                    case 34:
                                        ((MainActivity) fragment.getActivity()).setPINToObj(dt, _sn, "0");
                                        ((MainActivity) fragment.getActivity()).setUIDToObj(dt, _sn, 0);
                                        ((MainActivity) fragment.getActivity()).setRememberPINToObj(dt, _sn, -1);
                                        // Codes 33 and 34 do the same reset as case 2, silently.
                                        msgId = 0;
                                        break;
                                    case 96:
                                        ((MainActivity) fragment.getActivity()).ManualRestartApp();
                                        // The app is restarted by MainActivity and no message is
                                        // shown.
                                        msgId = 0;
                                        break;
                                    case 243:
                                        // keeps the no-connection message
                                        break;
                                    case 80:
                                        msgId = R.string.msgOfflineDevice;
                                        break;
                                    case 81:
                                    case 82:
                                        msgId = R.string.msgTimeOutErr;
                                        break;
                                    default:
                                        msgId = R.string.msgSystemErr;
                                        break;
                                }

                                // Only codes 33, 34, 96 and 0 leave msgId at 0; every other code
                                // shows a message.
                                if (msgId != 0)
                                    ((MainActivity) fragment.getActivity()).showMsg(fragment.getString(msgId));

                                // POP_BACK_STACK_INCLUSIVE removes the entry named
                                // ENTER_IN_DEVICE_FRAGMENT together with everything above it,
                                // closing this screen.
                                if (oConnectResult.errCode == 0)
                                    fragment.getActivity().getSupportFragmentManager().popBackStackImmediate("ENTER_IN_DEVICE_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }  else
                                ((MainActivity) fragment.getActivity()).showMsg(fragment.getString(R.string.msgErrInQuery));
                        } else {
                            ((MainActivity) fragment.getActivity()).showMsg(fragment.getString(R.string.msgNoConnectionToSvr));
                        }
                    } else
                        ((MainActivity) fragment.getActivity()).showMsg(fragment.getString(R.string.msgErrInQuery));
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the fragment take part in the options menu; onPrepareOptionsMenu below leaves that
        // menu as it is.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_enter_in_device, container, false);

        Toolbar tbEnterInDevice = view.findViewById(R.id.tbEnterInDevice);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(tbEnterInDevice);

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        // All state is reset before it is rebuilt, so a recreated view never reuses a client,
        // dialog or device object from an earlier view.
        this.myCookieStore = null;
        this.HttpClient = null;
        this.mDialog = null;
        this.objI = null;

        this.myCookieStore = new PersistentCookieStore(getContext());
        this.myCookieStore.clear();
        this.HttpClient = new SyncHttpClient();
        this.HttpClient.setCookieStore(this.myCookieStore);
        // The connect timeout is 5000 ms; a device that cannot be reached fails through onFailure.
        this.HttpClient.setConnectTimeout(5000);
        this.HttpClient.setURLEncodingEnabled(true);
        this.HttpClient.setEnableRedirects(true);

        int uid = 0;
        String pin = "0";
        Bundle bundle = getArguments();

        if (bundle != null) {
            // Adds a Cookie header taken from the arguments to every request this client sends.
            this.HttpClient.addHeader("Cookie", bundle.getString(""));

            this.objI = (MainInfo.Objs) bundle.getParcelable("obj");
            pin = bundle.getString("pin");
            uid = bundle.getInt("uid");
        }

        this.tvEnterInDevice = view.findViewById(R.id.tvEnterInDevice);
        // The device name goes into the title, or an empty string when no device object was
        // passed.
        this.tvEnterInDevice.setText(getString(R.string.tvEnterInDevice, (this.objI != null ? this.objI.name : "")));

        this.etPassDevice = view.findViewById(R.id.etPassDevice);
        // Limits typing to 6 characters, which matches the button's rule of exactly 6 characters
        // after trimming.
        this.etPassDevice.setFilters(new InputFilter[] { new
                InputFilter.LengthFilter(6)});
        this.btnEnterDevice = view.findViewById(R.id.btnEnterDevice);

        this.rgSavePass = view.findViewById(R.id.rgSaveDevice);
        RadioButton rbDontSave = view.findViewById(R.id.rbDontSavePass);
        rbDontSave.setText(R.string.tvDontSavePass);
        RadioButton rbSave = view.findViewById(R.id.rbSaveOnServer);
        rbSave.setText(R.string.tvSaveOnServer);

        // The default choice is don't save; it switches to save only when a stored pin other than
        // "0" was passed, since "0" is the value the error cases store to mean no pin.
        this.rgSavePass.clearCheck();
        this.rgSavePass.check(rbDontSave.getId());

        if (pin != null && !pin.equalsIgnoreCase("0")) {
            this.etPassDevice.setText(pin);
            this.rgSavePass.check(rbSave.getId());
        }

        this.etUI = view.findViewById(R.id.etUI);
        // A uid of 0 leaves the field empty rather than showing "0".
        if (uid != 0)
            this.etUI.setText(String.valueOf(uid));

        this.llUI = view.findViewById(R.id.llUI);
        // The user-ID row is shown only when a device object exists and its uid is 0, the same
        // condition the button uses to check the field.
        this.llUI.setVisibility(this.objI != null && this.objI.uid == 0 ? View.VISIBLE : View.GONE);

        this.mDialog = new ProgressDialog(getContext());

        this.btnEnterDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the row is shown, the ID must be non-empty, non-zero and below 65535:
                // "65534" passes, while "65535" and "0" are rejected.
                if (objI != null && objI.uid == 0 && (etUI.getText().toString().trim().isEmpty() || Integer.parseInt(etUI.getText().toString().trim()) == 0 || Integer.parseInt(etUI.getText().toString().trim()) >= 65535)) {
                    etUI.setError(getString(R.string.msgErrUI));
                    etUI.requestFocus();
                } else if (etPassDevice.getText().toString().trim().length() != 6) {
                    etPassDevice.setError(getString(R.string.msgErrPassDevice));
                    etPassDevice.requestFocus();
                } else
                    try {
                        // Without a device object no request is made; the dialog is closed and a
                        // query error is shown.
                        if (objI != null) {
                            mDialog.setMessage(getString(R.string.msgWait));
                            mDialog.show();

                            Runnable thread = new Runnable() {
                                // These fields are evaluated when the Runnable is built on the UI
                                // thread, so the worker never reads views. savePass is 1 or -1,
                                // and the pin is hashed before it is sent.
                                final int savePass = getSavePassInSvr(rgSavePass.getCheckedRadioButtonId());
                                final String pin = Globals.makeHashPass(etPassDevice.getText().toString().trim());
                                final int uid = Integer.parseInt(etUI.getText().toString().trim());

                                @Override
                                public void run() {
                                    try {
                                        RequestParams params = new RequestParams();
                                        params.put("", objI.dt);
                                        params.put("", objI.sn);
                                        params.put("uid", uid);
                                        params.put("pin", pin);
                                        // The server receives 1 for save and 0 otherwise; the
                                        // local -1 is never sent.
                                        params.put("save", (savePass == 1 ? 1 : 0));

                                        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
                                            @Override
                                            public void onSuccess(int statusCode, Header[] responseHeaders, byte[] responseBody) {
                                                // Decoded with the platform default charset before
                                                // JSON parsing in the handler.
                                                String Response = new String(responseBody);
                                                threadMsg(true, Response);
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] responseHeaders, byte[] responseBody, Throwable error) {
                                                // This text is stored as Response, but the handler
                                                // ignores Response when success is false and shows
                                                // the no-connection message.
                                                String Err = getString(R.string.msgErrInQuery);
                                                threadMsg(false, Err);
                                            }
                                        };

                                        // The URL comes from a decoded format template filled with
                                        // the base address and API path; post blocks until one of
                                        // the callbacks above has run.
                                        HttpClient.post(String.format(Globals.HexDecryptString(""), "https://api.example", "android/v2_0"), params, handler);
                                    } catch (Throwable throwable) {
                                        // Any error while building or sending the request is
                                        // reported as a failure with an empty response, so the
                                        // dialog still closes.
                                        threadMsg(false, "");
                                    }
                                }

                                // Sends the result and the request values to the handler, which
                                // uses pin, savePass and uid when saving a successful login.
                                private void threadMsg(boolean success, String Response) {
                                    Message msgObj = mConnectDeviceHandler.obtainMessage();
                                    Bundle b = new Bundle();
                                    b.putBoolean("success", success);
                                    b.putString("pin", pin);
                                    b.putInt("", objI.dt);
                                    b.putString("", objI.sn);
                                    b.putInt("savePass", savePass);
                                    b.putInt("uid", uid);
                                    b.putString("Response", Response);
                                    msgObj.setData(b);
                                    mConnectDeviceHandler.sendMessage(msgObj);
                                }
                            };
                            // Each valid tap starts its own thread and request.
                            new Thread(thread).start();
                        } else {
                            mDialog.cancel();
                            ((MainActivity) getActivity()).showMsg(getString(R.string.msgErrInQuery));
                        }
                    } catch (Exception ex) {
                        mDialog.cancel();
                        ((MainActivity) getActivity()).showMsg(getString(R.string.msgErrInQuery));
                    }
            }
        });
        return view;
    }

    /**
     * Turns the checked radio button into the save flag; no selection (-1) or an unknown id gives
     * -1, the same as don't save.
     */
    private int getSavePassInSvr(int rb) {
        switch (rb) {
            case R.id.rbDontSavePass:
                return -1;
            case R.id.rbSaveOnServer:
                return 1;
        }
        return -1;
    }

    /**
     * An empty override that does not call super, so the menu stays unchanged.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }
}
