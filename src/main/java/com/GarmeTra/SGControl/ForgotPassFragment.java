/*
 * Starts a password reset from an email address. onCreateView builds a blocking HTTP client with a
 * cleared cookie store and a progress dialog. onViewCreated, which the fragment lifecycle runs
 * after onCreateView, wires the button to check the email. A valid address is posted on a new
 * worker thread together with device info and the time-zone offset. The result is posted to
 * ForgotPassHandler on the looper thread, which closes the dialog, shows a message chosen by the
 * server errCode and pops this fragment after errCode 0.
 */
package com.GarmeTra.SGControl;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputEditText;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;
import java.util.TimeZone;

public class ForgotPassFragment extends Fragment {
    private PersistentCookieStore myCookieStore;
    private SyncHttpClient HttpClient;

    private Button btnContinue;
    private TextInputEditText txtEmail;

    /**
     * Shared by the UI thread, the worker's error path and the handler, which cancels it on every
     * message.
     */
    public volatile ProgressDialog mDialog;

    /**
     * Bound to the looper of the thread that constructs the fragment, where handleMessage runs.
     */
    private final ForgotPassFragment.ForgotPassHandler mForgotPassHandler = new ForgotPassFragment.ForgotPassHandler(this);

    /**
     * Static with a weak reference, so queued results do not keep a closed fragment in memory.
     */
    private static class ForgotPassHandler extends Handler {
        private final WeakReference<ForgotPassFragment> WRForgotPassFragment;

        ForgotPassHandler(ForgotPassFragment frag) {
            WRForgotPassFragment = new WeakReference<>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            ForgotPassFragment forgotPassFragment = WRForgotPassFragment.get();

            if (forgotPassFragment != null) {
                // Cancelled before the activity check, so the dialog closes even if the fragment
                // was detached meanwhile.
                forgotPassFragment.mDialog.cancel();
                if (forgotPassFragment.getActivity() != null) {
                    // While LoginActivity has suspendAllThreads set, the response is ignored and
                    // only the query-error message appears.
                    if (!((LoginActivity) forgotPassFragment.getActivity()).suspendAllThreads) {
                        boolean success = msg.getData().getBoolean("success");
                        String Response = msg.getData().getString("Response");
                        if (success) {
                            // getDataByJSON returns null for a body it cannot use, and that leads
                            // to the query-error branch.
                            MainInfo oForgotPassResult = Globals.getDataByJSON(Response);
                            if (oForgotPassResult != null) {
                                int msgId;
                                // Every code gets a message: 0 success, 1 wrong address, 66 email
                                // error, and any other code the system-error text.
                                switch(oForgotPassResult.errCode) {
                                    case 0:
                                        msgId = R.string.msgSuccessfullyCreatedUser;
                                        break;
                                    case 1:
                                        msgId = R.string.msgWrongEmail;
                                        break;
                                    case 66:
                                        msgId = R.string.msgErrEmail;
                                        break;
                                    default:
                                        msgId = R.string.msgSystemErr;
                                        break;
                                }
                                ((LoginActivity) forgotPassFragment.getActivity()).showMsg(forgotPassFragment.getString(msgId));
                                // Only after success is the entry named FORGOT_PASS_FRAGMENT
                                // popped, inclusively, returning to the screen below it.
                                if (oForgotPassResult.errCode == 0)
                                    forgotPassFragment.getActivity().getSupportFragmentManager().popBackStackImmediate("FORGOT_PASS_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            } else
                                ((LoginActivity) forgotPassFragment.getActivity()).showMsg(forgotPassFragment.getString(R.string.msgErrInQuery));
                        } else
                            ((LoginActivity) forgotPassFragment.getActivity()).showMsg(forgotPassFragment.getString(R.string.msgErrInQuery));
                    } else
                        ((LoginActivity) forgotPassFragment.getActivity()).showMsg(forgotPassFragment.getString(R.string.msgErrInQuery));
                }
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_forgot_pass, container, false);

        Toolbar tbForgotPass = view.findViewById(R.id.tbForgotPass);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(tbForgotPass);

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        // Fields are reset and rebuilt each time the view is created, so a new view gets a fresh
        // client and dialog.
        this.myCookieStore = null;
        this.HttpClient = null;
        this.mDialog = null;

        this.myCookieStore = new PersistentCookieStore(getContext());
        // Clearing the cookie store means the reset request carries no stored cookies.
        this.myCookieStore.clear();
        this.HttpClient = new SyncHttpClient();
        this.HttpClient.setCookieStore(this.myCookieStore);
        // The connect timeout is 5000 ms; an unreachable server is reported through onFailure.
        this.HttpClient.setConnectTimeout(5000);
        this.HttpClient.setURLEncodingEnabled(true);
        this.HttpClient.setEnableRedirects(true);

        this.txtEmail = view.findViewById(R.id.etEmail);
        this.btnContinue = view.findViewById(R.id.btnContinue);

        // Created here rather than in the click handler, so the worker and the handler always have
        // a dialog to cancel.
        this.mDialog = new ProgressDialog(getContext());

        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tvForgotPass = view.findViewById(R.id.tvForgotPass);
        tvForgotPass.setText(R.string.tvForgotPass);

        this.btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The empty check comes first, so a blank field shows the enter-email message and
                // not the invalid-format one.
                if (txtEmail.getText().toString().trim().isEmpty()) {
                    txtEmail.setError(getString(R.string.msgEnterEmail));
                    txtEmail.requestFocus();
                } else if (!Patterns.EMAIL_ADDRESS.matcher(txtEmail.getText().toString()).matches()) {
                    txtEmail.setError(getString(R.string.msgErrInvalidEmailFormat));
                    txtEmail.requestFocus();
                } else {
                    mDialog.setMessage(getString(R.string.msgWait));
                    mDialog.show();

                    Runnable thread = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                RequestParams params = new RequestParams();

                                // Device info is added to the parameters before the email and
                                // offset.
                                Globals.setPanelDeviceInfoInURL(params);

                                params.put("email", txtEmail.getText().toString().trim());
                                TimeZone tz = TimeZone.getDefault();
                                // The offset in milliseconds is divided by 60000 to give minutes,
                                // including daylight saving; for example UTC+2 gives 7200000 /
                                // 60000 = 120.
                                params.put("tzoffset", tz.getOffset(System.currentTimeMillis()) / 60000);

                                AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] responseHeaders, byte[] responseBody) {
                                        String Response = new String(responseBody);
                                        threadMsg(true, Response);
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] responseHeaders, byte[] responseBody, Throwable error) {
                                        // The handler shows the query-error message when success
                                        // is false, so this text is not shown.
                                        String Err = getString(R.string.msgFailed);
                                        threadMsg(false, Err);
                                    }
                                };

                                // The URL is a decoded format template filled with the base
                                // address and API path; the blocking post returns after a callback
                                // has run.
                                HttpClient.post(String.format(Globals.HexDecryptString(""), "https://api.example", "android/v2_0"), params, handler);
                            } catch (Throwable throwable) {
                                // On an exception only the dialog is closed; no message is posted,
                                // so the user sees no error text.
                                mDialog.cancel();
                            }
                        }

                        // Only the success flag and the response body are passed on; the handler
                        // needs nothing else.
                        private void threadMsg(boolean success, String Response) {
                            Message msg = mForgotPassHandler.obtainMessage();
                            Bundle b = new Bundle();
                            b.putBoolean("success", success);
                            b.putString("Response", Response);
                            msg.setData(b);
                            mForgotPassHandler.sendMessage(msg);
                        }
                    };

                    // Each valid tap starts a new worker thread with its own request.
                    new Thread(thread).start();
                }
            }
        });
    }

    /**
     * Only calls super; nothing is refreshed when the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
    }
}
