/*
 * Lets the user register a device by serial number and then follow its pairing. Begin checks the
 * serial, locks the form and posts it from a worker thread through a blocking SyncHttpClient. The
 * reply goes as a Message to StartRegHandler; on error code 0 it stores the returned record id
 * here and in MainActivity, and startCheck makes MainActivity poll the pairing state. Cancel stops
 * that polling and posts the serial and record id the same way to CancelRegHandler. controlPairing
 * is the single switch for startPairProcess and the form state, and finish ends the wait and, on
 * success, reloads the object list and closes the fragment.
 */
package com.GarmeTra.SGControl;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class SDRegistrationFragment extends Fragment {
    /**
     * Blocking client built in onCreateView and shared by the register and cancel worker threads;
     * its cookie store is cleared before use, and any Cookie header from the arguments is added on
     * top.
     */
    private SyncHttpClient HttpClient;
    private PersistentCookieStore myCookieStore;
    String sn;
    /**
     * Record id returned by a successful registration; reset in onCreateView, set by
     * StartRegHandler on error code 0 and sent by sendCancelPair.
     */
    String rpID;

    EditText etSDSN;
    Button btnBegin, btnCancel;
    LinearLayout llBeginPair, llWaitPairing;
    ImageView imgvSDPair, imgvWait;

    /**
     * True from Begin until controlPairing(false); sendCancelPair does nothing while it is false.
     */
    boolean startPairProcess;

    /**
     * Created in the field initializer, so Handler's default constructor binds it to the looper of
     * the thread that builds the fragment, and handleMessage may touch views from there.
     */
    private final StartRegHandler mStartRegHandler = new StartRegHandler(this);
    /**
     * Static with a weak reference, so a pending reply does not keep a closed fragment alive; a
     * collected fragment makes the message a no-op.
     */
    private static class StartRegHandler extends Handler {
        private final WeakReference<SDRegistrationFragment> WRSDRegFragment;

        StartRegHandler(SDRegistrationFragment SDRegFragment) {
            WRSDRegFragment = new WeakReference<>(SDRegFragment);
        }

        @Override
        public void handleMessage(Message msgN) {
            int msgId;
            SDRegistrationFragment SDRegFragment = WRSDRegFragment.get();
            if (SDRegFragment != null) {
                // A detached fragment or a MainActivity that suspends its threads drops the reply;
                // the error message is shown only when an activity is still attached.
                if ((SDRegFragment.getActivity() == null) || ((MainActivity) SDRegFragment.getActivity()).suspendAllThreads) {
                    if (SDRegFragment.getActivity() != null)
                        ((MainActivity)SDRegFragment.getActivity()).showMsg(SDRegFragment.getString(R.string.msgErrDuringAddDevice));
                    return;
                }

                // Keys must match those written by threadMsg in the Begin worker.
                boolean success = msgN.getData().getBoolean("success");
                String strResponse = msgN.getData().getString("Response");

                if (success) {
                    MainInfo.Log.LogRequest logRequest = Globals.getLogRequestByJSON(strResponse);
                    if (logRequest != null) {
                        // Code 0 means the server accepted the request: the record id is kept and
                        // checking starts. Any other code maps to a message and resets the form,
                        // e.g. 65 shows msgErrDupDevice, and codes not listed fall to
                        // msgSystemErr.
                        if (logRequest.errCode == 0) {
                            SDRegFragment.rpID = logRequest.recID;
                            ((MainActivity) SDRegFragment.getActivity()).recIDSDPair = SDRegFragment.rpID;  // remember recID
                            SDRegFragment.startCheck();
                        } else {
                            switch (logRequest.errCode) {
                                case 1:
                                    msgId = R.string.msgNotFoundObj;
                                    break;
                                case 2:
                                    msgId = R.string.msgImpossibleAddDevice;
                                    break;
                                case 65:
                                    msgId = R.string.msgErrDupDevice;
                                    break;
                                case 96:
                                    // -1 marks that no message is shown and the form is left
                                    // locked, because the app is restarted instead.
                                    msgId = -1;
                                    ((MainActivity) SDRegFragment.getActivity()).ManualRestartApp();
                                    break;
                                case 243:
                                    msgId = R.string.msgNoConnectionToSvr;
                                    break;
                                case 81:
                                    msgId = R.string.msgLostComm;
                                    break;
                                case 80:
                                    msgId = R.string.msgOfflineDevice;
                                    break;
                                default:
                                    msgId = R.string.msgSystemErr;
                                    break;
                            }
                            if (msgId != -1) {
                                SDRegFragment.controlPairing(false);
                                ((MainActivity) SDRegFragment.getActivity()).showMsg(SDRegFragment.getString(msgId));
                            }
                        }
                    } else {
                        // A reply that does not parse as a log request is treated as a failed add.
                        SDRegFragment.controlPairing(false);
                        ((MainActivity) SDRegFragment.getActivity()).showMsg(SDRegFragment.getString(R.string.msgErrDuringAddDevice));
                    }
                } else {
                    // Transport failure or exception in the worker; the Response text is not shown
                    // here, only the generic add-device error.
                    SDRegFragment.controlPairing(false);
                    ((MainActivity) SDRegFragment.getActivity()).showMsg(SDRegFragment.getString(R.string.msgErrDuringAddDevice));
                }
            }
        }
    }

    private final CancelRegHandler mCancelRegHandler = new CancelRegHandler(this);
    /**
     * Same weak-reference pattern as StartRegHandler; it parses the cancel reply but changes no
     * view, since sendCancelPair has already reset the form before posting.
     */
    private static class CancelRegHandler extends Handler {
        private final WeakReference<SDRegistrationFragment> WRSDRegFragment;

        CancelRegHandler(SDRegistrationFragment SDRegFragment) {
            WRSDRegFragment = new WeakReference<>(SDRegFragment);
        }

        @Override
        public void handleMessage(Message msgN) {
            SDRegistrationFragment SDRegFragment = WRSDRegFragment.get();
            if (SDRegFragment != null) {
                // Drops the reply when the fragment is detached or MainActivity suspends its
                // threads.
                if ((SDRegFragment.getActivity() == null) || ((MainActivity) SDRegFragment.getActivity()).suspendAllThreads) {
                    return;
                }

                boolean success = msgN.getData().getBoolean("success");
                String strResponse = msgN.getData().getString("Response");

                if (success) {
                    MainInfo mainInfo = Globals.getDataByJSON(strResponse);
                    if (mainInfo != null) {
                        int errCode = mainInfo.errCode;
                    }
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view,Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        // Runs after onCreateView, so the layout's title text is replaced with the SD-device text.
        TextView tvTitle = view.findViewById(R.id.tvCreateDevice);  // set title
        tvTitle.setText(R.string.tvCreateSDDevice);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sd_fragment_reg, container, false);

        // Makes the layout toolbar the activity's action bar with the up arrow; skipped if the
        // fragment has no activity yet.
        Toolbar toolbar = v.findViewById(R.id.tbCreateDevice);
        AppCompatActivity app = (AppCompatActivity) getActivity();
        if (app != null) {
            app.setSupportActionBar(toolbar);
            ActionBar bar = app.getSupportActionBar();
            if (bar != null) {
                bar.setHomeButtonEnabled(true);
                bar.setDisplayHomeAsUpEnabled(true);
            }
        }

        // set up HTTP client
        myCookieStore = null;
        HttpClient = null;
        // The cleared store means cookies persisted from earlier sessions are not sent.
        myCookieStore = new PersistentCookieStore(getContext());
        myCookieStore.clear();
        // SyncHttpClient performs each post on the calling thread and calls the response handler
        // there before post returns, which is why both requests run on new worker threads.
        HttpClient = new SyncHttpClient();
        HttpClient.setCookieStore(myCookieStore);
        // Up to 30 s for a reply and 5 s to connect.
        HttpClient.setTimeout(30000);  // ms
        HttpClient.setConnectTimeout(5000);  // ms
        HttpClient.setURLEncodingEnabled(true);
        HttpClient.setEnableRedirects(true);  // follow redirects
        Bundle bundle = getArguments();
        // Cookies passed in the arguments are sent as a raw Cookie header on every request from
        // this client.
        if (bundle != null) {  // we can use existing cookies delivered from caller in bundle
            HttpClient.addHeader("Cookie", bundle.getString(""));
        }

        etSDSN = v.findViewById(R.id.etSN);
        btnCancel = v.findViewById(R.id.btnCancel);  // Cancel button
        // Cancel and both panels start hidden; controlPairing reveals them.
        btnCancel.setVisibility(View.GONE);
        btnBegin = v.findViewById(R.id.btnBegin);
        llBeginPair = v.findViewById(R.id.llBeginWaiting);
        llBeginPair.setVisibility(View.GONE);
        llWaitPairing = v.findViewById(R.id.llWaitPairing);  // wait to pairing with device
        llWaitPairing.setVisibility(View.GONE);
        imgvSDPair = v.findViewById(R.id.imgvSDPair);
        imgvWait = v.findViewById(R.id.imgvWait);  // animated pic waiting

        // Fresh state for each new view: not pairing and no record id yet.
        startPairProcess = false;
        rpID = "";

        // If pairing is under way, sendCancelPair resets startPairProcess through
        // controlPairing(false), so in both cases the check below passes and the fragment is
        // popped.
        btnCancel.setOnClickListener(v1 -> {
            sendCancelPair();
            if (!startPairProcess)
                getActivity().getSupportFragmentManager().popBackStackImmediate("SD_REG_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);  // close this fragment
        });

        btnBegin.setOnClickListener(v12 -> {
            // A blank or whitespace-only serial sets an inline error and sends nothing.
            if (etSDSN.getText().toString().trim().isEmpty()) {  // SN is empty
                etSDSN.setError(getString(R.string.msgErrSN));
                etSDSN.requestFocus();
            } else {
                // controlPairing(true) shows both panels; startWaitPairing(false) then hides the
                // waiting panel again, so only the begin panel and its wait bar show until the
                // server accepts.
                controlPairing(true);
                startWaitPairing(false);  // will be controled when pairing will okay

                ((MainActivity) getActivity()).sdPairIsReady = false;
                ((MainActivity) getActivity()).recIDSDPair = "";  // reset recID

                // Worker that posts the trimmed serial; success, failure and any exception each
                // end in a message to mStartRegHandler, so the form is always either advanced or
                // reset.
                Runnable regThread = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sn = etSDSN.getText().toString().trim();
                            RequestParams params = new RequestParams();
                            params.put("", sn);

                            HttpClient.post(String.format(Globals.HexDecryptString(""), "https://portal.example", "android/v2_0"), params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    // Body decoded with the platform default charset.
                                    String strResp = new String(responseBody);
                                    threadMsg(true, strResp);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    //noinspection ConstantConditions
                                    String strResp = getString(R.string.msgFailed);
                                    threadMsg(false, strResp);
                                }
                            });
                        } catch (Throwable t) {
                            // Empty response text; on failure the handler only shows its generic
                            // message.
                            threadMsg(false, "");
                        }
                    }

                    // Carries the result across threads; keys match what StartRegHandler reads.
                    private void threadMsg(boolean fSuccess, String strResponse) {
                        Message msg = mStartRegHandler.obtainMessage();
                        Bundle bndl = new Bundle();
                        bndl.putBoolean("success", fSuccess);
                        bndl.putString("Response", strResponse);

                        msg.setData(bndl);
                        mStartRegHandler.sendMessage(msg);
                    }
                };
                Thread thread = new Thread(regThread);
                thread.start();
            }
        });

        return v;
    }

    /**
     * Begin panel and its wait bar are shown or hidden together.
     */
    private void startPairControl(boolean fStart) {
        llBeginPair.setVisibility((fStart ? View.VISIBLE : View.GONE));
        Globals.controlWaitBar(imgvWait, fStart);
    }

    /**
     * Called by StartRegHandler on error code 0: swaps the begin panel for the animated waiting
     * panel and hands the serial to MainActivity's timer, which checks the pairing state.
     */
    private void startCheck() {  // start checking after beginning pairing process
        startPairControl(false);
        startWaitPairing(true);
        ((MainActivity)getActivity()).startCheckSDPairTimer(etSDSN.getText().toString().trim());  // start checking pairing state
    }

    /**
     * Form reset and polling stop happen before the request, so the screen reacts at once whatever
     * the server replies.
     */
    protected void sendCancelPair() {
        if (!startPairProcess)
            return;

        controlPairing(false);
        ((MainActivity)getActivity()).stopCheckSDPair();  // stop check

        // Posts serial and record id on a worker; exceptions are swallowed, so a cancel that
        // throws produces no message.
        Runnable delThread = new Runnable() {
            @Override
            public void run() {
                try {
                    RequestParams params = new RequestParams();
                    params.put("", etSDSN.getText().toString().trim());
                    params.put("", rpID);

                    HttpClient.post(String.format(Globals.HexDecryptString(""), "https://portal.example", "android/v2_0"), params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            String strResp = new String(responseBody);
                            threadMsg(true, strResp);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            //noinspection ConstantConditions
                            String strResp = getString(R.string.msgErrInQuery);
                            threadMsg(false, strResp);
                        }
                    });
                } catch (Throwable ignored) {
                }
            }

            // Same keys as StartRegHandler expects; here CancelRegHandler reads them.
            private void threadMsg(boolean fSuccess, String strResponse) {
                Message msg = mCancelRegHandler.obtainMessage();
                Bundle bndl = new Bundle();
                bndl.putBoolean("success", fSuccess);
                bndl.putString("Response", strResponse);

                msg.setData(bndl);
                mCancelRegHandler.sendMessage(msg);
            }
        };
        Thread thread = new Thread(delThread);
        thread.start();
    }

    /**
     * Always unlocks the form; only on success with an attached activity does it reload the object
     * list, show the success message and pop this fragment with everything above it.
     */
    public void finish(boolean fSuccess) {
        controlPairing(false);
        if (fSuccess && (getActivity() != null)) {
            ((MainActivity)getActivity()).objsList();  // reload object list

            ((MainActivity)getActivity()).showMsg(getString(R.string.msgSuccessfullyCreatedObject));
            getActivity().getSupportFragmentManager().popBackStackImmediate("SD_REG_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);  // close this fragment
        }
    }

    /**
     * The animation runs only if the pairing image's drawable implements Animatable; otherwise
     * only visibility changes.
     */
    private void startWaitPairing(boolean fStart) {
        llWaitPairing.setVisibility((fStart ? View.VISIBLE : View.GONE));

        Drawable drawable = imgvSDPair.getDrawable();
        if (drawable instanceof Animatable) {
            if (fStart)
                ((Animatable) drawable).start();
            else
                ((Animatable) drawable).stop();
        }
    }

    /**
     * Only writer of startPairProcess apart from onCreateView: true locks the serial and Begin
     * (greyed background), shows Cancel and both panels; false reverses all of it.
     */
    private void controlPairing(boolean fStart) {  // control face after pushing Begin button or just for Cancel btn after pushing Cancel button
        startPairProcess = fStart;

        btnBegin.setBackgroundResource((fStart ? R.drawable.group_box_disable : R.drawable.group_box_border));
        btnBegin.setEnabled(!fStart);  // Disable/enable Begin Button
        startPairControl(fStart);
        startWaitPairing(fStart);
        btnCancel.setVisibility((fStart ? View.VISIBLE : View.GONE));  // Cancel Button
        etSDSN.setEnabled(!fStart);  // Disable/enable SN field
    }
}
