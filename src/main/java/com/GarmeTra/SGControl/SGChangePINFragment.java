/*
 * Changes a device PIN. After the form passes check, the fragment shows a wait dialog and starts a
 * thread that posts the hashed old and new PINs with the device fields and uid. Because
 * SyncHttpClient runs the request and its callbacks on that worker thread, the outcome is packed
 * into a Message with "success" and "Response" and sent to ChangePINHandler. The handler runs on
 * the looper of the thread that built the fragment. It closes the dialog, maps the server's
 * errCode to a message, and on errCode 0 clears the stored PIN and pops this fragment. mDialog,
 * HttpClient, dt, sn and uid are set in onCreateView and shared by the click handler, the worker
 * thread and the handler.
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
import androidx.fragment.app.FragmentManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;

public class SGChangePINFragment extends Fragment {
    /**
     * The fragment is held only weakly, so a pending message does not keep a closed fragment
     * alive. Once it is collected, the message is ignored.
     */
    private static class ChangePINHandler extends Handler {
        private final WeakReference<SGChangePINFragment> WRChangePINFragment;

        ChangePINHandler(SGChangePINFragment changePINFragment) {
            WRChangePINFragment = new WeakReference<>(changePINFragment);
        }

        public void handleMessage(Message msg) {
            SGChangePINFragment changePINFragment = WRChangePINFragment.get();
            if (changePINFragment != null) {
                // The dialog is closed before any branch, so every reply ends the wait, including
                // ignored or failed ones.
                changePINFragment.mDialog.cancel();
                // While the activity reports suspendAllThreads, the reply is dropped and only the
                // generic query error is shown by the last branch.
                if (changePINFragment.getActivity() != null && !((MainActivity)changePINFragment.getActivity()).suspendAllThreads) {
                    boolean success = msg.getData().getBoolean("success");
                    String response = msg.getData().getString("Response");
                    if (success) {
                        int textId = -1;
                        MainInfo result = Globals.getDataByJSON(response);
                        if (result != null) {
                            // Codes are mapped to messages. For example, 5, 80 and 81 all give
                            // msgErrNonExecutedCmd, 96 restarts the app, and any unlisted code
                            // gives msgSystemErr.
                            switch (result.errCode){
                                case 0:
                                    textId = R.string.msgSuccessfullyChangedPINWait; break;
                                case 2:
                                    textId = R.string.msgWrongPIN; break;
                                case 5:
                                case 80:
                                case 81:
                                    textId = R.string.msgErrNonExecutedCmd; break;
                                case 16:
                                    textId = R.string.msgErrTemporaryDenied; break;
                                case 34:
                                    textId = R.string.msgDeniedAccess;
                                    break;
                                case 64:
                                    textId = R.string.msgErrChangePass; break;
                                case 96:
                                    ((MainActivity) changePINFragment.getActivity()).ManualRestartApp();
                                    textId = -1; break;
                                default:
                                    textId = R.string.msgSystemErr;
                            }
                            // -1 means the app is restarting and there is no message to show
                            if (textId != -1)
                                ((MainActivity) changePINFragment.getActivity()).showMsg(changePINFragment.getString(textId));
                            // After a successful change, the saved PIN for this device type and
                            // serial is set to "0" and its remember flag to -1. The screen is then
                            // popped by its back stack name, so the transaction that opened it
                            // must have used "SG_CHANGE_PIN_FRAGMENT".
                            if (result.errCode == 0) {
                                ((MainActivity) changePINFragment.getActivity()).setPINToObj(changePINFragment.dt, changePINFragment.sn, "0");
                                ((MainActivity) changePINFragment.getActivity()).setRememberPINToObj(changePINFragment.dt, changePINFragment.sn, -1);
                                changePINFragment.getActivity().getSupportFragmentManager().popBackStackImmediate("SG_CHANGE_PIN_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }
                        } else {
                            ((MainActivity) changePINFragment.getActivity()).showMsg(changePINFragment.getString(R.string.msgErrInQuery));
                        }
                    } else {
                        ((MainActivity) changePINFragment.getActivity()).showMsg(changePINFragment.getString(R.string.msgErrInQuery));
                    }
                } else if (changePINFragment.getActivity() != null) {
                    ((MainActivity) changePINFragment.getActivity()).showMsg(changePINFragment.getString(R.string.msgErrInQuery));
                }
            }
        }
    }

    public SGChangePINFragment() {
    }

    /**
     * Built in the field initializer, so the handler is bound to the looper of the thread
     * constructing the fragment.
     */
    private final ChangePINHandler mChangePINHandler = new ChangePINHandler(this);
    private EditText etPIN, etNewPIN, etConfirmNewPIN;
    private Button btnChangePIN;
    private SyncHttpClient HttpClient;
    private int dt;
    private String sn, uid;
    /**
     * Volatile because the worker thread can cancel the dialog on an exception while the UI thread
     * and the handler also touch it.
     */
    public volatile ProgressDialog mDialog;
    private PersistentCookieStore myCookieStore;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sg_fragment_change_pin, container, false);
        Toolbar toolbar = view.findViewById(R.id.tbChangePIN);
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
        // The cookie store is cleared on each new view, so the only session cookie sent is the one
        // added from the arguments below.
        myCookieStore = new PersistentCookieStore(getContext());
        myCookieStore.clear();
        HttpClient = new SyncHttpClient();
        //If you have to use Cookies you have to set PersistentCookieStore
        HttpClient.setCookieStore(myCookieStore);
        // The connect timeout is 5000 ms.
        HttpClient.setConnectTimeout(5000);
        HttpClient.setURLEncodingEnabled(true);
        HttpClient.setEnableRedirects(true);
        mDialog = new ProgressDialog(getContext());

        Bundle args = getArguments();
        // Without arguments, sn and uid stay null and dt stays 0, and they are sent like that.
        if (args != null) {
            String cookie = args.getString("");
            HttpClient.addHeader("Cookie", cookie);
            sn = args.getString("");
            dt = args.getInt("");
            uid = args.getString("uid");
        }

        etPIN = view.findViewById(R.id.etPIN);
        etNewPIN = view.findViewById(R.id.etNewPIN);
        etConfirmNewPIN = view.findViewById(R.id.etConfirmNewPIN);

        btnChangePIN = view.findViewById(R.id.btnChangePIN);
        btnChangePIN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs before the dialog is shown, so a rejected form never starts a
                // request.
                if(!check()) return;
                mDialog.setMessage(getString(R.string.msgWait));
                mDialog.show();
                Runnable rSend = new Runnable() {
                    public void run() {
                        try {
                            RequestParams params = new RequestParams();
                            // Both PINs are trimmed, as in check, before Globals.makeHashPass, so
                            // the six-character rule applies to exactly what is hashed.
                            params.put("pin", Globals.makeHashPass(etPIN.getText().toString().trim()));
                            params.put("new_pin", Globals.makeHashPass(etNewPIN.getText().toString().trim()));
                            params.put("", dt);
                            params.put("", sn);
                            params.put("uid", uid);
                            // The address is formatted from the template returned by
                            // Globals.HexDecryptString, with the host and API path as its two
                            // arguments.
                            HttpClient.post(String.format(Globals.HexDecryptString(""), "https://cloud.vendor.example", "android/v2_0"), params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    String str = new String(responseBody);
                                    threadMsg(true, str);
                                }
                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    // The failure text passed here is never displayed, because the
                                    // handler shows msgErrInQuery whenever success is false.
                                    threadMsg(false, getString(R.string.msgFailed));
                                }
                            });
                        }catch(Throwable ignored){mDialog.cancel();}
                    }
                    // Packs the result under the same bundle keys that handleMessage reads, and
                    // sends it through the handler so it is processed on the handler's looper.
                    private void threadMsg(boolean success, String Response) {
                        Message msg = mChangePINHandler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("success", success);
                        bundle.putString("Response", Response);
                        msg.setData(bundle);
                        mChangePINHandler.sendMessage(msg);
                    }
                };
                Thread threadSend = new Thread(rSend);
                threadSend.start();
            }
        });

        return view;
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView textView = view.findViewById(R.id.tvChangePIN);
        textView.setText(R.string.tvChangePIN);
    }

    /**
     * Fields are checked in form order. The first failure marks its field, moves focus there and
     * returns false. For example, a current PIN of "12345" gives msgErrPassDevice before the new
     * PIN is checked.
     */
    private boolean check(){
        if(etPIN.getText()==null || etPIN.getText().toString().trim().isEmpty()){
            etPIN.setError(getString(R.string.msgEnterPIN)); etPIN.requestFocus(); return false;
        }
        if(etPIN.getText().toString().trim().length()!=6){
            etPIN.setError(getString(R.string.msgErrPassDevice)); etPIN.requestFocus(); return false;
        }
        if(etNewPIN.getText()==null || etNewPIN.getText().toString().trim().isEmpty()){
            etNewPIN.setError(getString(R.string.msgEnterNewPIN)); etNewPIN.requestFocus(); return false;
        }
        if(etNewPIN.getText().toString().trim().length()!=6){
            etNewPIN.setError(getString(R.string.msgErrNewPIN)); etNewPIN.requestFocus(); return false;
        }
        // Comparison is after trimming, so "123456 " confirms "123456".
        if(!etNewPIN.getText().toString().trim().equals(etConfirmNewPIN.getText().toString().trim())){
            etConfirmNewPIN.setError(getString(R.string.msgErrNewConfirmPIN)); etConfirmNewPIN.requestFocus(); return false;
        }
        return true;
    }

}
