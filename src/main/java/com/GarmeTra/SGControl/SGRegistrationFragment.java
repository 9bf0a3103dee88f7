/*
 * Gives a form for registering a new device with the cloud service, using a serial number, an
 * activation code and a password. The button handler checks the fields, builds the new object on
 * the main thread, then runs a blocking SyncHttpClient post on a new worker thread. The result
 * comes back through CreateDeviceHandler on the thread that created the fragment. On error code 0
 * that handler adds the object to MainActivity and opens the objects screen; other codes map to
 * messages. The session cookie and dt are read from the fragment arguments in onCreateView, so
 * those arguments must be set before the view is created.
 */
package com.GarmeTra.SGControl;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;

public class SGRegistrationFragment extends Fragment {

    private EditText etSN;
    private EditText etActivationCode;
    private EditText etPass;
    private Button btnCreate;

    /**
     * Taken from the fragment arguments and copied into each new object; it stays 0 when there are
     * no arguments.
     */
    private int dt;


    /**
     * Cleared each time the view is created so that no cookies carry over; the session is sent
     * through an explicit Cookie header instead.
     */
    private PersistentCookieStore myCookieStore;
    /**
     * A synchronous client: post blocks its calling thread and runs its callbacks on that thread,
     * so it is only used inside the worker thread started below.
     */
    private SyncHttpClient HttpClient;

    public volatile ProgressDialog mDialog;

    private final CreateDeviceHandler mCreateDeviceHandler = new CreateDeviceHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets this fragment take part in the options menu of the toolbar it installs in
        // onCreateView.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.sg_fragment_reg, container, false);

        final Toolbar toolbar = rootView.findViewById(R.id.tbCreateDevice);

        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            // The fragment's own toolbar becomes the activity's action bar, with the up arrow
            // shown.
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {

                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);

            }
        }

        // Drops any client, store and dialog left from an earlier view, so each view creation
        // starts with fresh ones.
        myCookieStore = null;
        HttpClient = null;
        mDialog = null;

        myCookieStore = new PersistentCookieStore(getContext());
        myCookieStore.clear();

        HttpClient = new SyncHttpClient();
        HttpClient.setCookieStore(myCookieStore);
        HttpClient.setTimeout(30000);
        HttpClient.setConnectTimeout(5000);
        HttpClient.setURLEncodingEnabled(true);
        HttpClient.setEnableRedirects(true);

        final Bundle args = getArguments();
        // Without arguments, no Cookie header is added and dt keeps its earlier value, which is 0
        // on first creation.
        if (args != null) {
            String sessionID = args.getString("");
            HttpClient.addHeader("Cookie", sessionID);
            dt = args.getInt("");
        }

        etSN = rootView.findViewById(R.id.etSN);
        etActivationCode = rootView.findViewById(R.id.etActivationCode);
        etPass = rootView.findViewById(R.id.etPass);
        btnCreate = rootView.findViewById(R.id.btnCreateDevice);
        mDialog = new ProgressDialog(getContext());

        btnCreate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // All three fields must be non-empty before parsing. This check uses the untrimmed
                // text, while the code and password are trimmed afterwards.
                if (!(etSN.getText().toString().equalsIgnoreCase("") ||
                        etActivationCode.getText().toString().equalsIgnoreCase("") ||
                        etPass.getText().toString().equalsIgnoreCase(""))) {

                    final long sn = Long.parseLong(etSN.getText().toString());
                    final String activationCode = etActivationCode.getText().toString().trim();
                    final String password = etPass.getText().toString().trim();
                    // serial number must fit into an unsigned 32-bit value
                    if (sn <= 4294967295L) {
                        // The trimmed activation code needs at least 8 characters; the same 8 is
                        // passed into the error text.
                        if (activationCode.length() >= 8) {
                            // The trimmed password must be exactly 6 characters, so "12345" and
                            // "1234567" are both rejected.
                            if (password.length() == 6) {
                                try {
                                    if (Globals.isDeviceOnline(getContext())) {
                                        mDialog.setMessage(getString(R.string.msgWait));
                                        mDialog.show();
                                        // Built before the thread starts so the worker, the
                                        // message and the handler all share it. pin holds the hash
                                        // of the password until a successful reply replaces it.
                                        final MainInfo.Objs newObj = new MainInfo.Objs();
                                        newObj.dt = dt;
                                        newObj.sn = String.valueOf(sn);
                                        newObj.name = ((MainActivity) getActivity()).getDefaultObjName();
                                        newObj.pin = Globals.makeHashPass(password);
                                        Runnable runnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    RequestParams params = new RequestParams();
                                                    params.put("", newObj.dt);
                                                    params.put("", newObj.sn);
                                                    params.put("code", activationCode);
                                                    params.put("name", newObj.name);
                                                    // The icon is always sent as 1.
                                                    params.put("icon", 1);
                                                    params.put("pin", newObj.pin);
                                                    final String url = String.format(Globals.HexDecryptString(""),
                                                            "https://cloud-service.example", "android/v2_0");

                                                    // Because the client is synchronous, onSuccess or
                                                    // onFailure runs on this worker thread before post
                                                    // returns, so the result is forwarded to the main
                                                    // thread through the handler.
                                                    HttpClient.post(url, params, new AsyncHttpResponseHandler() {
                                                        @Override
                                                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                                            String responseData = new String(response);
                                                            threadMsg(true, responseData);
                                                        }

                                                        @Override
                                                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                                            // On a failed request, only the text
                                                            // msgUnsuccessfulCreateDevice is put in the message,
                                                            // but the handler does not show it and reports
                                                            // msgErrDuringAddDevice instead.
                                                            threadMsg(false, getString(R.string.msgUnsuccessfulCreateDevice));
                                                        }
                                                    });
                                                } catch (Throwable t) {
                                                    // Any throwable in the worker still sends a message,
                                                    // so the handler always runs and closes the dialog.
                                                    threadMsg(false, "");
                                                }
                                            }
                                            // Bundles the outcome, the raw reply and the new
                                            // object so the handler can add the object when the
                                            // reply succeeds.
                                            private void threadMsg(boolean success, String titleMsg) {
                                                Message msgObj = mCreateDeviceHandler.obtainMessage();
                                                Bundle b = new Bundle();
                                                b.putBoolean("success", success);
                                                b.putString("Response", titleMsg);
                                                b.putParcelable("newObj", newObj);
                                                msgObj.setData(b);
                                                mCreateDeviceHandler.sendMessage(msgObj);
                                            }
                                        };
                                        new Thread(runnable).start();
                                    } else {
                                        mDialog.cancel();
                                        ((MainActivity) getActivity()).showMsg(getString(R.string.msgNotConnected));
                                    }
                                } catch (Exception e) {
                                    // Reached if the online check or the request setup throws on
                                    // the main thread; the worker has not started yet, so the
                                    // dialog is closed here.
                                    mDialog.cancel();
                                    ((MainActivity) getActivity()).showMsg(getString(R.string.msgUnsuccessfulCreateDevice));
                                }
                            } else {
                                etPass.setError(getString(R.string.msgErrPassDevice));
                                etPass.requestFocus();
                            }
                        } else {
                            etActivationCode.setError(getString(R.string.msgErrActivationCode, 8));
                            etActivationCode.requestFocus();
                        }
                    } else {
                        etSN.setError(getString(R.string.msgErrSN));
                        etSN.requestFocus();
                    }
                } else {
                    ((MainActivity) getActivity()).showMsg(getString(R.string.msgErrCreateDev));
                }
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final TextView tvCreateDevice = view.findViewById(R.id.tvCreateDevice);
        tvCreateDevice.setText(R.string.tvCreateSGDevice);
    }

    /**
     * Handler holding only a weak reference, so a late reply does not keep a destroyed fragment
     * alive.
     */
    private static class CreateDeviceHandler extends Handler {
        private final WeakReference<SGRegistrationFragment> WRSGRegFragment;

        CreateDeviceHandler(SGRegistrationFragment fragment) {
            this.WRSGRegFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final SGRegistrationFragment fragment = WRSGRegFragment.get();
            if (fragment != null) {
                // The dialog is closed first whenever the fragment still exists, even if no
                // message follows.
                fragment.mDialog.cancel();
                if (fragment.getActivity() != null) {
                    // While suspendAllThreads is set, the reply is not processed and only the
                    // generic add-device error is shown.
                    if (!((MainActivity) fragment.getActivity()).suspendAllThreads) {
                        boolean success = msg.getData().getBoolean("success");
                        String tmpData = msg.getData().getString("Response");
                        MainInfo.Objs newObj = msg.getData().getParcelable("newObj");
                        if (success) {
                            // The reply is parsed with the create-device parser; a null result
                            // means it could not be read.
                            final MainInfo dataGlob = Globals.getCreateDevDataByJSON(tmpData);
                            if (dataGlob != null) {
                                int strId;

                                switch (dataGlob.errCode) {
                                    case 0:
                                        // On success, pin is set to "0" and uid is taken from the
                                        // reply before the object is added. The activity then
                                        // shows the success message, calls objsList and opens the
                                        // objects fragment.
                                        if (newObj != null) {
                                            newObj.pin = "0";
                                            newObj.uid = dataGlob.userID;
                                        }
                                        ((MainActivity) fragment.getActivity()).addNewDevice(newObj);
                                        ((MainActivity) fragment.getActivity()).showMsg(fragment.getString(R.string.msgSuccessfullyCreatedObject));
                                        ((MainActivity) fragment.getActivity()).objsList();
                                        ((MainActivity) fragment.getActivity()).openObjectsFragment();
                                        // Returns so that the error-message step after the switch
                                        // is skipped.
                                        return;
                                    case 65:
                                        strId = R.string.msgErrDupDevice;
                                        break;
                                    case 80:
                                        strId = R.string.msgOfflineDevice;
                                        break;
                                    case 81:
                                        strId = R.string.msgLostComm;
                                        break;
                                    case 96:
                                        ((MainActivity) fragment.getActivity()).ManualRestartApp();
                                        // Code 96 restarts the app, and strId -1 keeps any message
                                        // from being shown.
                                        strId = -1;
                                        break;
                                    case 243:
                                        strId = R.string.msgNoConnectionToSvr;
                                        break;
                                    case 2:
                                        strId = R.string.msgImpossibleAddDevice;
                                        break;
                                    default:
                                        // Any unlisted code falls back to the general system error
                                        // message.
                                        strId = R.string.msgSystemErr;
                                        break;
                                }
                                if (strId != -1) {
                                    ((MainActivity) fragment.getActivity()).showMsg(fragment.getString(strId));
                                }
                            } else {
                                ((MainActivity) fragment.getActivity()).showMsg(fragment.getString(R.string.msgErrDuringAddDevice));
                            }
                        } else {
                            ((MainActivity) fragment.getActivity()).showMsg(fragment.getString(R.string.msgErrDuringAddDevice));
                        }
                    } else {
                        ((MainActivity) fragment.getActivity()).showMsg(fragment.getString(R.string.msgErrDuringAddDevice));
                    }
                }
            }
        }
    }
}
