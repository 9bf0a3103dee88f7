/*
 * Shows a form that either creates a user account or, when the fragment's arguments have "edit"
 * set to true, edits an existing profile. onCreateView sets up a private HTTP client, fills and
 * adapts the form, and wires the buttons. On submit, check() validates, a worker thread posts the
 * trimmed fields, and the outcome travels in a Bundle to one of two Handlers. Those handlers
 * cancel the progress dialog, turn the server's errCode into a message and, on code 0, pop this
 * screen off the back stack. editMode is fixed in onCreateView and decides the validation, the
 * request, the header text and which handler runs.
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
import android.widget.EditText;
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
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import java.lang.ref.WeakReference;
import java.util.TimeZone;

public class NewAccountFragment extends Fragment {
    /**
     * Holds the cookies used by HttpClient; it is recreated and emptied every time the view is
     * built.
     */
    private PersistentCookieStore myCookieStore;
    /**
     * Sync client: post blocks the calling thread and runs the response callbacks on that same
     * thread. For that reason requests go out from a worker Thread, and the results are forwarded
     * through the Handlers.
     */
    private SyncHttpClient HttpClient;
    /**
     * Volatile because it is shown on the UI thread and can also be cancelled from the worker
     * thread's catch blocks.
     */
    public volatile ProgressDialog mDialog;
    /**
     * False unless the arguments Bundle has "edit" set to true. It is read by check(), by
     * onViewCreated and by the submit listener.
     */
    private boolean editMode;
    private EditText etEmail, etPass, etConfirmPass, etPhoneNum, etFirstName, etLastName, etAddress;
    private LinearLayout llEmail, llPass, llConfirmPass;
    private Button btnCreateAccount;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * handleMessage runs there and can touch views.
     */
    private final CreateAccHandler mCreateAccHandler = new CreateAccHandler(this);
    /**
     * Receives the edit-request results; built the same way as mCreateAccHandler.
     */
    private final EditAccHandler mEditAccHandler = new EditAccHandler(this);

    /**
     * Runs before onViewCreated, so editMode is already decided when the header text is chosen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_new_account, container, false);

        // Find the toolbar view inside the activity layout
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.tbCreateNewAcc);

        // Sets the Toolbar to act as the ActionBar for this Activity window. Is necessary for setting up the "Up" button
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        // getActivity() can be null when the fragment is detached; without a host activity the
        // toolbar is simply not installed.
        if (appCompatActivity != null) {
            appCompatActivity.setSupportActionBar(toolbar);
            ActionBar actionbar;
            actionbar = appCompatActivity.getSupportActionBar();
            if (actionbar != null) {
                actionbar.setHomeButtonEnabled(true);
                actionbar.setDisplayHomeAsUpEnabled(true);
            }
        }

        //Cookie store which is added in the http client and it contains all the cookies
        myCookieStore = null;
        //My http client
        HttpClient = null;
        // mDialog, like the client and store, is rebuilt below each time the view is recreated.
        mDialog = null;

        //Create the cookie store
        myCookieStore = new PersistentCookieStore(getContext());
        // Starting from an empty store keeps cookies saved earlier from being sent. In edit mode
        // the session is supplied by the explicit Cookie header added further down.
        myCookieStore.clear(); //Erase any cookies;
        //Setup the http client
        HttpClient = new SyncHttpClient();
        // The client must use this store so any cookies the server sets during the request are
        // kept.
        HttpClient.setCookieStore(myCookieStore);
        // A connect timeout of 5000 ms, after which the request's onFailure path is taken.
        HttpClient.setConnectTimeout(5000);// set timeout
        HttpClient.setURLEncodingEnabled(true);// set encoding
        HttpClient.setEnableRedirects(true);
        HttpClient.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());

        llEmail = (LinearLayout) view.findViewById(R.id.llEmail);
        llPass = (LinearLayout) view.findViewById(R.id.llPass);
        llConfirmPass = (LinearLayout) view.findViewById(R.id.llConfirmPass);
        etEmail = (EditText) view.findViewById(R.id.etEmail); //Edit text email
        etEmail.requestFocus();
        etConfirmPass = (EditText) view.findViewById(R.id.etConfirmPass); //Edit text confirm password
        etPhoneNum = (EditText) view.findViewById(R.id.etPhoneNum); //Edit text phone number
        etFirstName = (EditText) view.findViewById(R.id.etFirstName); //Edit text first name
        etLastName = (EditText) view.findViewById(R.id.etLastName); //Edit text last name
        etAddress = (EditText) view.findViewById(R.id.etAddress); //Edit text address
        etPass = (EditText) view.findViewById(R.id.etPass); //Edit text password
        btnCreateAccount = (Button) view.findViewById(R.id.btnCreate); //New account button
        Button btnDeactivateProfile = (Button) view.findViewById(R.id.deactivateBtn); //Deactivate profile account button
        // The deactivate button is hidden by default and only shown again in edit mode.
        btnDeactivateProfile.setVisibility(View.GONE);

        //Loading bar
        mDialog = new ProgressDialog(getContext());
        editMode = false;
            //Get the arguments of the fragment
        Bundle bundle = this.getArguments();
        // Any arguments Bundle, even one without "edit", adds the session Cookie header taken from
        // the host MainActivity.
        if (bundle != null) {
            HttpClient.addHeader("Cookie", ((MainActivity) getActivity()).getSessionID());
            // getBoolean returns false when the "edit" key is missing, so a Bundle without it
            // keeps create mode.
            editMode = bundle.getBoolean("edit");
            if (editMode) {
                // In edit mode the email is shown but cannot be changed, and the password rows are
                // hidden. That is why check() skips all validation in this mode.
                etEmail.setEnabled(false);
                etEmail.setBackgroundColor(getActivity().getResources().getColor(R.color.common_google_signin_btn_text_light_disabled));
                llEmail.setEnabled(false);
                btnDeactivateProfile.setVisibility(View.VISIBLE);
                etConfirmPass.setVisibility(View.GONE);
                etPass.setVisibility(View.GONE);
                llConfirmPass.setVisibility(View.GONE);
                llPass.setVisibility(View.GONE);
                btnCreateAccount.setText(R.string.btnEditAccount);

                // Pre-fills the form from the arguments; a missing key gives null, which setText
                // shows as empty.
                etEmail.setText(bundle.getString("email"));
                etPhoneNum.setText(bundle.getString("phone"));
                etFirstName.setText(bundle.getString("fname"));
                etLastName.setText(bundle.getString("lname"));
                etAddress.setText(bundle.getString("addr"));
            }
        }

        btnCreateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //If the info are invalid
                if (!check())
                    return;
                try {
                    // When the device is offline, the dialog is cancelled (it was never shown) and
                    // nothing is sent.
                    if (Globals.isDeviceOnline(getContext())) {
                        mDialog.setMessage(getString(R.string.msgWait));
                        mDialog.show();
                        //Create account thread
                        Runnable mCreateAccountRunnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    //URL creation parameters
                                    RequestParams rPar = new RequestParams();
                                    // Only the create request adds the device info and the
                                    // timezone offset; the edit request sends just the four
                                    // profile fields.
                                    Globals.setPanelDeviceInfoInURL(rPar);
                                    rPar.put("email", etEmail.getText().toString().trim());
                                    rPar.put("pass", etPass.getText().toString().trim());
                                    rPar.put("phone", etPhoneNum.getText().toString().trim());
                                    rPar.put("fname", etFirstName.getText().toString().trim());
                                    rPar.put("lname", etLastName.getText().toString().trim());
                                    rPar.put("addr", etAddress.getText().toString().trim());
                                    // Offset in minutes, east of UTC positive. For example, UTC+2
                                    // gives 7200000 / 60000 = 120, UTC+5:30 gives 330 and UTC-5
                                    // gives -300. It includes daylight saving in effect at the
                                    // current time.
                                    rPar.put("tzoffset", TimeZone.getDefault().getOffset(System.currentTimeMillis())/60000);

                                    //Sending the data
                                    HttpClient.post(String.format(Globals.HexDecryptString(""), "https://server.example", "android/v2_0"), rPar, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                            // Decodes the body with the platform default charset;
                                            // Globals.getDataByJSON parses the text later in the
                                            // handler.
                                            String str = new String(responseBody);
                                            threadMsg(true, str);
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                            // Any HTTP or network failure sends success=false,
                                            // which the handler reports as no connection to the
                                            // server.
                                            String str = getString(R.string.msgFailed);
                                            threadMsg(false, str);
                                        }
                                    });

                                } catch (Throwable ex) {
                                    // An exception while building or sending the request produces
                                    // no message, so the dialog is cancelled here directly.
                                    mDialog.cancel();
                                }
                            }



                            // Packs the result into a Message for mCreateAccHandler so the
                            // response is handled on the handler's thread rather than this worker
                            // thread.
                            private void threadMsg(boolean success, String str) {
                                // obtainMessage reuses a pooled Message already targeted at this
                                // handler.
                                Message msg = mCreateAccHandler.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("success", success);
                                bundle.putString("Response", str);
                                msg.setData(bundle);
                                mCreateAccHandler.sendMessage(msg);
                            }
                        };

                        //Edit account thread
                        Runnable mEditAccountRunnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    //URL creation parameters
                                    RequestParams rPar = new RequestParams();
                                    // Email and password are left out: the server learns the
                                    // account from the session Cookie header set in onCreateView.
                                    rPar.put("phone", etPhoneNum.getText().toString().trim());
                                    rPar.put("fname", etFirstName.getText().toString().trim());
                                    rPar.put("lname", etLastName.getText().toString().trim());
                                    rPar.put("addr", etAddress.getText().toString().trim());

                                    //Sending the data
                                    HttpClient.post(String.format(Globals.HexDecryptString(""), "https://server.example", "android/v2_0"), rPar, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                            String str = new String(responseBody);
                                            threadMsg(true, str);
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                            String str = getString(R.string.msgFailed);
                                            threadMsg(false, str);
                                        }
                                    });

                                } catch (Throwable ex) {
                                    mDialog.cancel();
                                }
                            }



                            // Same packing as the create path, but sent to mEditAccHandler, which
                            // casts the host to MainActivity instead of LoginActivity.
                            private void threadMsg(boolean success, String str) {
                                Message msg = mEditAccHandler.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("success", success);
                                bundle.putString("Response", str);
                                msg.setData(bundle);
                                mEditAccHandler.sendMessage(msg);
                            }
                        };

                        Thread mCreateAccountThread;
                        // editMode picks which runnable the single worker thread executes; a new
                        // thread is started on each valid click.
                        if (!editMode)
                            mCreateAccountThread = new Thread(mCreateAccountRunnable);
                        else
                            mCreateAccountThread = new Thread(mEditAccountRunnable);
                        mCreateAccountThread.start(); //Run the thread
                    }
                    else
                        mDialog.cancel();
                } catch (Exception ex) {
                    // Covers failures before the thread starts, such as getString or showing the
                    // dialog.
                    mDialog.cancel();
                }
            }
        });

        btnDeactivateProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deactivateProfile();
            }
        });
        return view;
    }

    /**
     * Hands over to the deactivate screen through the host MainActivity's switchFragment, under
     * the tag "DEACTIVATE_PROFILE_FRAGMENT".
     */
    private void deactivateProfile() {
        DeactivateProfileFragment deactivateProfileFragment = ((MainActivity) getActivity()).getDeactivateProfileFragment();
        //If the fragment already exists return
        if (deactivateProfileFragment != null)
            return;
        // The deactivate screen is given an empty Bundle.
        Bundle bundle = new Bundle();
        deactivateProfileFragment = new DeactivateProfileFragment();

        ((MainActivity) getActivity()).switchFragment(deactivateProfileFragment, bundle, "DEACTIVATE_PROFILE_FRAGMENT", true);
    }

    /**
     * Sets the header to the edit or create title; editMode was already set in onCreateView.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tvHeader = (TextView) view.findViewById(R.id.tvCreateNewAcc);

        if (editMode)
            tvHeader.setText(R.string.tvEditAccount);
        else
            tvHeader.setText(R.string.tvCreateNewAccount);
    }

    //Function to check valid rule of the email and password
    private boolean check(){
        // Returns true straight away in edit mode, so edited fields are sent without checks. In
        // create mode the first failing rule puts an error on its field, focuses it and returns
        // false.
        if (!editMode) {
            // The empty check runs on trimmed text, so an email of only spaces is reported as
            // missing rather than badly formatted.
            if (etEmail.getText().toString().trim().isEmpty()) {
                etEmail.setError(getString(R.string.msgEnterEmail));
                etEmail.requestFocus();
                return false;
            }     else if (!Patterns.EMAIL_ADDRESS.matcher(etEmail.getText().toString()).matches()) {
                etEmail.setError(getString(R.string.msgErrInvalidEmailFormat));
                etEmail.requestFocus();
                return false;
            }

            // The length limits use trimmed text: "  abc12  " trims to 5 characters and fails the
            // 6–30 rule, while a 30-character password passes.
            if (etPass.getText() == null || etPass.getText().toString().trim().isEmpty()) {
                etPass.setError(getString(R.string.msgEnterPassword));
                etPass.requestFocus();
                return false;
            } else if (etPass.getText().toString().trim().length() < 6 || etPass.getText().toString().trim().length() > 30) {
                etPass.setError(getString(R.string.msgErrPass));
                etPass.requestFocus();
                return false;
            } else if (!etPass.getText().toString().trim().equals(etConfirmPass.getText().toString().trim())) {
                // The confirmation is compared after both sides are trimmed. The error goes on the
                // confirm field, because the password itself already passed its own checks.
                etConfirmPass.setError(getString(R.string.msgConfirmPass));
                etConfirmPass.requestFocus();
                return false;
            }
        }
        return true;
    }
    /**
     * Handles create results on the looper thread. The fragment is held through a WeakReference so
     * a pending message does not keep it from being collected.
     */
    private static class CreateAccHandler extends Handler {
        private final WeakReference<NewAccountFragment> WRNewAccountFragment;

        CreateAccHandler(NewAccountFragment newAccountFragment) {
            WRNewAccountFragment = new WeakReference<>(newAccountFragment);
        }
        @Override
        public void handleMessage(Message msg) {
            NewAccountFragment mNewAccountFragment = WRNewAccountFragment.get();
            if (mNewAccountFragment != null) {
                // The dialog is cancelled before any other check, so it closes even when no
                // message can be shown.
                mNewAccountFragment.mDialog.cancel();

                // Processing goes ahead only when a host activity exists and its suspendAllThreads
                // flag is false. If the flag is set, a generic creation error is shown instead;
                // with no activity nothing happens.
                if (mNewAccountFragment.getActivity() != null && !((LoginActivity) mNewAccountFragment.getActivity()).suspendAllThreads) {
                    boolean RespOK = msg.getData().getBoolean("success");
                    String str = msg.getData().getString("Response");
                    if (RespOK) { //If successful response
                        // A null result from the JSON parse means the body could not be turned
                        // into a MainInfo, and a creation error is reported.
                        MainInfo data = Globals.getDataByJSON(str);
                        if (data != null) {
                            int id;
                            // errCode 0 means success; 65 and 66 have their own messages, and any
                            // other code gives the system error text.
                            switch (data.errCode) {
                                case 0: // no error
                                    id = R.string.msgSuccessfullyCreatedUser;
                                    break;
                                case 65:
                                    id = R.string.msgErrCreateUser;
                                    break;
                                case 66:
                                    id = R.string.msgErrEmail;
                                    break;
                                default:
                                    id = R.string.msgSystemErr;
                                    break;
                            }


                            ((LoginActivity) mNewAccountFragment.getActivity()).showMsg(mNewAccountFragment.getString(id));

                            // Only on success is the screen closed. The inclusive pop removes the
                            // "NEW_ACCOUNT_FRAGMENT" entry and every entry above it; popBackStack
                            // queues the pop rather than running it now.
                            if (data.errCode == 0) {
                                FragmentManager fragmentManager = mNewAccountFragment.getActivity().getSupportFragmentManager();
                                fragmentManager.popBackStack("NEW_ACCOUNT_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }
                        }
                        else
                            ((LoginActivity) mNewAccountFragment.getActivity()).showMsg(mNewAccountFragment.getString(R.string.msgErrDuringCreatingUser));

                    } else
                        ((LoginActivity) mNewAccountFragment.getActivity()).showMsg(mNewAccountFragment.getString(R.string.msgNoConnectionToSvr));
                }
                else if (mNewAccountFragment.getActivity() != null)
                    ((LoginActivity) mNewAccountFragment.getActivity()).showMsg(mNewAccountFragment.getString(R.string.msgErrDuringCreatingUser));
            }
        }
    }

    /**
     * Handles edit results in the same way as CreateAccHandler. It casts the host to MainActivity
     * and adds errCode 96, which restarts the app.
     */
    private static class EditAccHandler extends Handler {
        private final WeakReference<NewAccountFragment> WRNewAccountFragment;

        EditAccHandler(NewAccountFragment newAccountFragment) {
            WRNewAccountFragment = new WeakReference<>(newAccountFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            NewAccountFragment mNewAccountFragment = WRNewAccountFragment.get();
            if (mNewAccountFragment != null) {
                mNewAccountFragment.mDialog.cancel();

                // The suspendAllThreads check here reads the flag on MainActivity.
                if (mNewAccountFragment.getActivity() != null && !((MainActivity) mNewAccountFragment.getActivity()).suspendAllThreads) {
                    boolean RespOK = msg.getData().getBoolean("success");
                    String str = msg.getData().getString("Response");
                    if (RespOK) { //If successful response
                        MainInfo data = Globals.getDataByJSON(str);
                        if (data != null) {
                            int id;
                            switch (data.errCode) {
                                case 0: // no error
                                    id = R.string.msgSuccessfullyEditedUser;
                                    break;
                                case 65:
                                    id = R.string.msgErrEditUser;
                                    break;
                                case 66:
                                    id = R.string.msgErrEmail;
                                    break;
                                // Code 96 calls ManualRestartApp and sets id to -1 so that no
                                // message is shown afterwards.
                                case 96:
                                    ((MainActivity) mNewAccountFragment.getActivity()).ManualRestartApp();
                                    id = -1;
                                    break;
                                default:
                                    id = R.string.msgSystemErr;
                                    break;
                            }


                            // -1 means the app is restarting and there is no message to show
                            if (id != -1)
                                ((MainActivity) mNewAccountFragment.getActivity()).showMsg(mNewAccountFragment.getString(id));

                            if (data.errCode == 0) {
                                FragmentManager fragmentManager = mNewAccountFragment.getActivity().getSupportFragmentManager();
                                // Unlike the create path, popBackStackImmediate runs the inclusive
                                // pop at once, before handleMessage returns.
                                fragmentManager.popBackStackImmediate("NEW_ACCOUNT_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }
                        }
                        else
                            ((MainActivity) mNewAccountFragment.getActivity()).showMsg(mNewAccountFragment.getString(R.string.msgErrDuringCreatingUser));

                    } else
                        ((MainActivity) mNewAccountFragment.getActivity()).showMsg(mNewAccountFragment.getString(R.string.msgNoConnectionToSvr));
                }
                else if (mNewAccountFragment.getActivity() != null)
                    ((MainActivity) mNewAccountFragment.getActivity()).showMsg(mNewAccountFragment.getString(R.string.msgErrDuringCreatingUser));
            }
        }
    }

}
