/*
 * Lets the user confirm a PIN and sends it to the server to deactivate the profile, then acts on
 * the server's result code. onCreateView builds a synchronous HTTP client and wires the button; a
 * click validates the PIN, shows a progress dialog and starts a worker thread that posts the
 * request. The response callbacks run on that worker thread and pass the outcome through threadMsg
 * to DeactivateProfileHandler, which runs on the handler's looper, closes the dialog and either
 * restarts the app or shows a message.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import java.lang.ref.WeakReference;

public class DeactivateProfileFragment extends Fragment {
    private EditText etPIN;
    private Button btnChangePIN;
    private PersistentCookieStore myCookieStore;
    private SyncHttpClient HttpClient;
    /**
     * Created in onCreateView; the handler cancels it without a null check, so a message must not
     * arrive before the view has been created.
     */
    public volatile ProgressDialog mDialog;

    /**
     * The no-argument Handler constructor binds to the looper of the thread that constructs the
     * fragment, which is where handleMessage will run.
     */
    private final DeactivateProfileHandler mDeactivateProfileHandler = new DeactivateProfileHandler(this);
    /**
     * Static with only a weak reference to the fragment, so queued messages do not keep a removed
     * fragment alive.
     */
    private static class DeactivateProfileHandler extends Handler {
        private final WeakReference<DeactivateProfileFragment> WRDeactivateProfileFragment;

        DeactivateProfileHandler(DeactivateProfileFragment fragment) {
            WRDeactivateProfileFragment = new WeakReference<DeactivateProfileFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {   //from Web
            DeactivateProfileFragment fragment = WRDeactivateProfileFragment.get();
            // Drops the result when the fragment has been collected, is detached from its
            // activity, or MainActivity has set suspendAllThreads.
            if ((fragment == null) || (fragment.getActivity() == null) || (((MainActivity) fragment.getActivity()).suspendAllThreads)) {
                return;
            }

            fragment.mDialog.cancel();

            boolean success =  msg.getData().getBoolean("success");
            String ResponseString = msg.getData().getString("Response");
            // A failed request and a null response body produce the same query error; the failure
            // text sent by onFailure is never shown.
            if (!success || (ResponseString == null))
            {
                ((MainActivity)fragment.getActivity()).showMsg(fragment.getString(R.string.msgErrInQuery));
                return;
            }

            //parse response
            MainInfo Resp = Globals.getObjByJSON(ResponseString);
            // A null parse result is treated like a failed query.
            if (Resp != null) {
                //result of request
                int resId = 0;
                // Code 0 clears the app and restarts it, and code 96 asks MainActivity for a
                // manual restart; every other code picks a message string.
                switch (Resp.errCode) {
                    case 0: //success
                        ((MainActivity)fragment.getActivity()).ClearAndRestartApp();
                        break;
                    case 1: //access denied
                    case 2:
                        resId = R.string.msgDeniedAccess;
                        break;
                    case 96: //manual restart application
                        ((MainActivity)fragment.getActivity()).ManualRestartApp();
                        break;
                    case 80: //device offline
                        resId = R.string.msgOfflineDevice;
                        break;
                    case 81:
                    case 82: //operation timeout elapsed
                        resId = R.string.msgTimeOutErr;
                        break;
                    case 243: //no connection to svr
                        resId = R.string.msgNoConnectionToSvr;
                        break;
                    default:
                        resId = R.string.msgSystemErr;
                }

                // Code 0 leaves resId at 0 and has already restarted the app, so it is kept out of
                // the message display.
                if (Resp.errCode != 0) {
                    ((MainActivity) fragment.getActivity()).showMsg(fragment.getString(resId));
                }
            } else { //null
                //show msg: err in response
                ((MainActivity)fragment.getActivity()).showMsg(fragment.getString(R.string.msgErrInQuery));
            }
        }
    }


    public DeactivateProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_deactivate_profile, container, false);
        Toolbar myToolbar = view.findViewById(R.id.tbDeactivateProfile);
        AppCompatActivity aCompatActivity = (AppCompatActivity)getActivity();

        if (aCompatActivity != null) {
            aCompatActivity.setSupportActionBar(myToolbar);
            ActionBar ab = aCompatActivity.getSupportActionBar();
            if (ab != null) {
                ab.setHomeButtonEnabled(true);
                ab.setDisplayHomeAsUpEnabled(true);
            }
        }

        // Each view creation replaces the client, cookie store and dialog, so a recreated view
        // does not reuse a previous instance.
        myCookieStore = null;
        HttpClient = null;
        mDialog = null;

        myCookieStore = new PersistentCookieStore(getContext());
        // Removes any persisted cookies, so the session comes only from the explicit Cookie header
        // added from the arguments.
        myCookieStore.clear();

        HttpClient = new SyncHttpClient();
        HttpClient.setCookieStore(myCookieStore);
        // Connect timeout in milliseconds: 5 * 1000 = 5000 ms.
        HttpClient.setConnectTimeout(5 * 1000);
        HttpClient.setURLEncodingEnabled(true);
        HttpClient.setEnableRedirects(true);
        HttpClient.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());

        mDialog = new ProgressDialog(getContext());

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // Without arguments no Cookie header is set and the request goes out without a
            // session.
            HttpClient.addHeader("Cookie", bundle.getString(""));
        }
        //registration of components
        etPIN = view.findViewById(R.id.etPIN);

        btnChangePIN = view.findViewById(R.id.btnChangePIN);

        //event click
        btnChangePIN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A PIN made only of spaces trims to an empty string and is rejected the same way
                // as an empty field.
                if (etPIN.getText() == null || etPIN.getText().toString().trim().isEmpty()) {
                    etPIN.setError(getString(R.string.msgEnterPIN));
                    etPIN.requestFocus();
                } else {
                    //show message wait please
                    mDialog.setMessage(getString(R.string.msgWait));
                    mDialog.show();

                    try {
                        // SyncHttpClient blocks and calls its handler on the calling thread, so
                        // the request runs on a new thread to keep the UI thread free.
                        Runnable myExchange = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    RequestParams params = new RequestParams();
                                    // Sends the same trimmed text that passed the emptiness check.
                                    params.put("", etPIN.getText().toString().trim());

                                    // The URL comes from formatting the decoded template with the
                                    // host and the API path segment.
                                    HttpClient.post(String.format(Globals.HexDecryptString(""), "https://server.example", "android/v2_0"), params, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int id, Header[] headers, byte[] responseBody) {
                                            // Decodes the body with the platform default charset
                                            // before passing it on for JSON parsing.
                                            String Resp = new String(responseBody);
                                            //prepare msg to progressHandler
                                            threadMsg(true, Resp);
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                            String Resp = getString(R.string.msgErrInQuery);
                                            //prepare msg to progressHandler
                                            threadMsg(false, Resp);
                                        }
                                    });

                                } catch (Throwable t) {
                                    // Any exception while building or sending the request is
                                    // reported as a failure with no response text.
                                    threadMsg(false, null);
                                }
                            }

                            // Packs the outcome under the keys "success" and "Response" that
                            // handleMessage reads back.
                            private void threadMsg(boolean success, String str) {
                                Message msgObj = mDeactivateProfileHandler.obtainMessage();
                                Bundle b = new Bundle();
                                b.putBoolean("success", success);
                                b.putString("Response", str);
                                msgObj.setData(b);
                                mDeactivateProfileHandler.sendMessage(msgObj);
                            }
                        }; new Thread(myExchange).start();
                    } catch (Exception ignored) { }
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tvDeactivateProfile = view.findViewById(R.id.tvDeactivateProfile);
        // Fills the header text once the view hierarchy exists.
        tvDeactivateProfile.setText(R.string.tvDeactivateProfile);
    }
}
