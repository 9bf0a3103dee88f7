/*
 * Shows a password-change form, checks the current, new and confirmation fields, and posts the
 * current and new passwords to a server on a background thread. onCreateView builds a
 * SyncHttpClient with a freshly cleared persistent cookie store and a Cookie header taken from
 * MainActivity, then wires the button. The blocking post runs on a plain Thread. Its success or
 * failure callback packs a flag and a text into a Message for ChangePassHandler, which dismisses
 * the progress dialog and maps the server's error code to a message. A successful change pops the
 * fragment off the back stack.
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
import androidx.fragment.app.FragmentManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;

public class ChangePassFragment extends Fragment {
    /**
     * Created with the fragment, so it binds to the looper of the thread that constructs the
     * fragment; the worker thread hands results to it instead of touching views itself.
     */
    private final ChangePassHandler mChangePassHandler = new ChangePassHandler(this);
    private EditText etPass;
    private EditText etNewPass;
    private EditText etConfirmNewPass;
    private Button btnChangePass;
    private SyncHttpClient HttpClient;
    private PersistentCookieStore myCookieStore;
    /**
     * Assigned on the UI thread but also cancelled from the worker thread's catch block, which is
     * why it is volatile.
     */
    public volatile ProgressDialog mDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_change_pass, container, false);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.tbChangePass);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        myCookieStore = null;
        HttpClient = null;
        mDialog = null;
        myCookieStore = new PersistentCookieStore(getContext());
        // The store is emptied every time the view is built, so the session travels only in the
        // explicit Cookie header added below.
        myCookieStore.clear();
        // SyncHttpClient performs the request on the calling thread and runs its callbacks there
        // as well, which is why the post is made from a separate Thread.
        HttpClient = new SyncHttpClient();
        HttpClient.setCookieStore(myCookieStore);
        HttpClient.setConnectTimeout(5000);
        HttpClient.setURLEncodingEnabled(true);
        HttpClient.setEnableRedirects(true);
        // Requires the host activity to be a MainActivity; the header value is whatever its
        // getSessionID returns.
        HttpClient.addHeader("Cookie", ((MainActivity) getActivity()).getSessionID());

        mDialog = new ProgressDialog(getContext());
        etPass = (EditText) view.findViewById(R.id.etPass);
        etNewPass = (EditText) view.findViewById(R.id.etNewPass);
        etConfirmNewPass = (EditText) view.findViewById(R.id.etConfirmNewPass);
        btnChangePass = (Button) view.findViewById(R.id.btnChangePass);
        btnChangePass.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // check() stops at the first invalid field, marks it with an error and focuses it,
                // so nothing is sent and no dialog appears.
                if (!check()) return;

                // The dialog is shown before the worker starts and is dismissed either by the
                // handler or by the catch block below.
                mDialog.setMessage(getString(R.string.msgWait));
                mDialog.show();


                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            RequestParams params = new RequestParams();
                            // Values are trimmed the same way check() trimmed them before testing
                            // their lengths; the confirmation field is not sent.
                            params.put("", etPass.getText().toString().trim());
                            params.put("", etNewPass.getText().toString().trim());
                            String strUrl = String.format(Globals.HexDecryptString(""), "https://cloud.service.example", "android/v2_0");
                            // This call blocks the worker thread until a response or a failure
                            // arrives, and both callbacks below run on that same thread, so they
                            // only forward their result through threadMsg.
                            HttpClient.post(strUrl, params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    String tmpStr = new String(responseBody);
                                    threadMsg(true, tmpStr);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    // This text is packed into the message, but on failure the
                                    // handler shows msgErrInQuery and does not read it.
                                    String tmpStr = getString(R.string.msgFailed);
                                    threadMsg(false, tmpStr);
                                }
                            });
                        } catch (Throwable e) {
                            // If building or sending the request throws, only the dialog is
                            // cancelled; no message reaches the handler, so no result text is
                            // shown.
                            mDialog.cancel();
                        }
                    }

                    private void threadMsg(boolean bResult, String Response) {
                        // The Bundle keys "success" and "Response" must match the keys read in
                        // handleMessage.
                        Message msgObj = mChangePassHandler.obtainMessage();
                        Bundle b = new Bundle();
                        b.putBoolean("success", bResult);
                        b.putString("Response", Response);
                        msgObj.setData(b);
                        mChangePassHandler.sendMessage(msgObj);
                    }
                };
                // Each valid click starts a new thread of its own.
                Thread threadChangePass = new Thread(r);
                threadChangePass.start();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tvChangePass = (TextView) view.findViewById(R.id.tvChangePass);
        tvChangePass.setText(R.string.tvChangePass);
    }

    /**
     * Rules in order: current password present, current password 6 to 30 characters after
     * trimming, new password present, new password 6 to 30 characters, confirmation equal to the
     * new password after trimming. For example, "  abc  " trims to 3 characters and fails with
     * msgErrPass.
     */
    private boolean check() {
        if (etPass.getText() == null || etPass.getText().toString().trim().isEmpty()) {
            etPass.setError(getString(R.string.msgEnterPassword));
            etPass.requestFocus();
            return false;
        }
        String str = etPass.getText().toString().trim();
        if (str.length() < 6 || str.length() > 30) {
            etPass.setError(getString(R.string.msgErrPass));
            etPass.requestFocus();
            return false;
        }
        if (etNewPass.getText() == null || etNewPass.getText().toString().trim().isEmpty()) {
            etNewPass.setError(getString(R.string.msgEnterNewPassword));
            etNewPass.requestFocus();
            return false;
        }
        str = etNewPass.getText().toString().trim();
        if (str.length() < 6 || str.length() > 30) {
            etNewPass.setError(getString(R.string.msgErrNewPass));
            etNewPass.requestFocus();
            return false;
        }

        if (!etNewPass.getText().toString().trim().equals(etConfirmNewPass.getText().toString().trim())) {
            etConfirmNewPass.setError(getString(R.string.msgNewConfirmPass));
            etConfirmNewPass.requestFocus();
            return false;
        }
        return true;
    }


    /**
     * Static and holding only a weak reference, so queued messages do not keep a destroyed
     * fragment alive; once the fragment is collected, the message is dropped.
     */
    private static class ChangePassHandler extends Handler {
        private final WeakReference<ChangePassFragment> WRChangePassFragment;

        ChangePassHandler(ChangePassFragment f) {
            WRChangePassFragment = new WeakReference<>(f);
        }

        @Override
        public void handleMessage(Message msg) {
            int ResText = 0;
            boolean bSuccess = false;
            String Response = null;

            ChangePassFragment f = WRChangePassFragment.get();
            if (f != null) {
                // The dialog is cancelled before any other check, so it does not stay up once a
                // result reaches a live fragment.
                f.mDialog.cancel();
                // If the activity is gone or MainActivity has suspendAllThreads set, the result is
                // discarded; a generic query-error text appears only when an activity still
                // exists.
                if ((f.getActivity() == null) || ((MainActivity) f.getActivity()).suspendAllThreads) {
                    if (f.getActivity() != null)
                        ((MainActivity) f.getActivity()).showMsg(f.getString(R.string.msgErrInQuery));
                    return;
                }

                bSuccess = msg.getData().getBoolean("success");
                Response = msg.getData().getString("Response");

                if (bSuccess) {
                    MainInfo mainInfo = Globals.getDataByJSON(Response);
                    // If the reply cannot be turned into a MainInfo, the handler returns without
                    // showing anything.
                    if (mainInfo == null) return;
                    // Error code mapping: 0 means success; 2 means wrong current password; 64
                    // means the change was refused; 5, 80 and 81 mean the command was not
                    // executed; 96 restarts the app; any other code is a system error. For
                    // example, errCode 81 shows msgErrNonExecutedCmd.
                    switch (mainInfo.errCode) {
                        default:
                            ResText = R.string.msgSystemErr;
                            break;
                        case 5:
                        case 80:
                        case 81:
                            ResText = R.string.msgErrNonExecutedCmd;
                            break;
                        case 2:
                            ResText = R.string.msgWrongCurrPass;
                            break;
                        case 64:
                            ResText = R.string.msgErrChangePass;
                            break;
                        case 0:
                            ResText = R.string.msgSuccessfullyChangedPass;
                            break;
                        case 96:
                            // Session no longer valid: restart without showing a message
                            ((MainActivity) f.getActivity()).ManualRestartApp();
                            return;
                    }
                    ((MainActivity) f.getActivity()).showMsg(f.getString(ResText));
                    // Only on success, the back-stack entry named "CHANGE_PASS_FRAGMENT" is popped
                    // inclusively, removing this fragment and anything above it; this works only
                    // if the fragment was added under that name.
                    if (mainInfo.errCode == 0)
                        f.getActivity().getSupportFragmentManager().popBackStackImmediate("CHANGE_PASS_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } else {
                    ((MainActivity) f.getActivity()).showMsg(f.getString(R.string.msgErrInQuery));
                }
            }
        }
    }
}
