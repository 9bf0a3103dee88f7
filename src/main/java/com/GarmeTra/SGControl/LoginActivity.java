/*
 * Drives the login screen. It restores the saved language and credentials, validates the email and
 * password, and posts them from a worker thread through a SyncHttpClient that shares a persistent
 * cookie store. LoginHandler receives the result on the main thread. On errCode 0 the handler
 * stores the response, passes the session cookies and user ID to MainActivity and finishes; other
 * codes show dialogs. The lifecycle callbacks flip suspendAllThreads so late results are dropped,
 * and keep a local NotificationReceiver registered only between onStart and onStop, so push events
 * show as dialogs only while the screen is visible.
 */
package com.GarmeTra.SGControl;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.textfield.TextInputLayout;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.cookie.Cookie;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class LoginActivity extends AppCompatActivity {

    /**
     * Shared with HttpClient, and read by LoginHandler after a successful login to collect the
     * session cookies handed to MainActivity.
     */
    private PersistentCookieStore myCookieStore;
    private SyncHttpClient HttpClient;

    /**
     * Set by onStop and onDestroy, cleared by onStart, and checked by LoginHandler: while true,
     * incoming login results are discarded and the form is restored instead.
     */
    volatile boolean suspendAllThreads = false;
    /**
     * Set from the LogOut extra; when true, onPostResume clears the stored password instead of
     * auto-logging in.
     */
    private boolean onLogOut;
    private boolean clearAllData;
    private String ntfSN, ntfDT;
    /**
     * Guards onClickBtnLogin: once LoginHandler sets it on a successful login, further clicks do
     * nothing until it is reset to false.
     */
    private boolean handledClick;
    private SharedPreferences pref;
    private NotificationReceiver receiver;
    /**
     * Created in a field initializer, that is, during construction on the main thread; the
     * no-argument Handler binds to that thread's Looper, which is why handleMessage may touch
     * views.
     */
    private final LoginHandler mLoginHandler = new LoginHandler(this);

    private RelativeLayout rlLangs;

    private TextInputLayout txtILUsername, txtILPass;

    private TextView tvForgotPass;
    private EditText etEmail;
    private EditText etPassword;
    private Button btnRegister, btnLogin;
    private ImageView imgvLoginLogo, imgLogo;
    private ImageView imgFlagBG, imgFlagENG;
    private CheckBox cbRememberMe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myCookieStore = null;
        HttpClient = null;
        handledClick = false;

        // The saved language is applied here, before setContentView, so the layout inflates with
        // that locale's strings.
        pref = getSharedPreferences("SGControlPrefsFile", Context.MODE_PRIVATE);
        String langSTR = pref.getString("language", "");
        onLangChange(langSTR);

        onLogOut = false;
        clearAllData = false;
        myCookieStore = new PersistentCookieStore(this);
        // Cleared on each creation so a login never reuses session cookies left from an earlier
        // session.
        myCookieStore.clear();

        receiver = new NotificationReceiver(this);

        // Notification channels exist only from API 26; ApiModelHelper keeps the
        // NotificationChannel construction out of code that runs on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = ApiModelHelper.createChannel(getResources().getString(R.string.app_notification_channel_id), "SG Control",
                    NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }

        HttpClient = new SyncHttpClient();
        HttpClient.setCookieStore(myCookieStore);
        // In loopj, setTimeout sets both the connect and the response timeout to 30 s;
        // setConnectTimeout then narrows only the connect part to 5 s, so the order of these two
        // calls matters.
        HttpClient.setTimeout(30 * 1000);
        HttpClient.setConnectTimeout(5 * 1000);
        HttpClient.setURLEncodingEnabled(true);
        HttpClient.setEnableRedirects(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Both flags keep their false default when the extra is absent.
            if (extras.get("LogOut") != null)
                onLogOut = (boolean) extras.get("LogOut");
            if (extras.get("ClearAllData") != null)
                clearAllData = (boolean) extras.get("ClearAllData");
            if (extras.getString("") != null)
                ntfSN = extras.getString("");
            if (extras.getString("") != null)
                ntfDT = extras.getString("");
        }

        setContentView(R.layout.activity_login);

        rlLangs = findViewById(R.id.rlLangs);
        txtILUsername = findViewById(R.id.txtILUsername);
        txtILPass = findViewById(R.id.txtILPass);
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPass);
        btnLogin = findViewById(R.id.buttonLogin);
        btnRegister = findViewById(R.id.btnRegister);
        imgvLoginLogo = findViewById(R.id.Loading_logo);
        imgLogo = findViewById(R.id.imvLogo);
        imgFlagBG = findViewById(R.id.imvflag_bg);
        imgFlagENG = findViewById(R.id.imvflag_en);
        cbRememberMe = findViewById(R.id.cbRememberMe);
        tvForgotPass = findViewById(R.id.txtForgotPass);
        // ORs the underline bit into the existing paint flags so the other flags stay set.
        tvForgotPass.setPaintFlags(tvForgotPass.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        cbRememberMe.setChecked(false);
        imgFlagBG.setTag("");
        imgFlagENG.setTag("");
        imgvLoginLogo.setVisibility(View.GONE);
        // This background must be an AnimationDrawable, because setVisibleWaitingLoading casts it
        // in order to start and stop the animation.
        imgvLoginLogo.setBackgroundResource(R.drawable.login_logo);

        tvForgotPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etEmail.clearFocus();
                etPassword.clearFocus();
                switchFragment(new ForgotPassFragment(), "FORGOT_PASS_FRAGMENT");
            }
        });

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etEmail.clearFocus();
                etPassword.clearFocus();
                switchFragment(new NewAccountFragment(), "NEW_ACCOUNT_FRAGMENT");
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Set before unregistering so that any login result arriving after the screen leaves the
        // foreground is discarded by LoginHandler.
        suspendAllThreads = true;

        LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(receiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs on every resume, so the fields are refilled from preferences, overwriting whatever
        // was typed before the pause.
        loadUserInfo();
        // changeLang is true only right after onLangChangeBtnClick recreated the activity; that
        // pass skips auto-login once and resets the flag.
        if (!getSharedPreferences("SGControlPrefsFile", Context.MODE_PRIVATE).getBoolean("changeLang", false)) {
            etEmail.requestFocus();
            if (!onLogOut) {
                String email = etEmail.getText().toString();
                String pass = etPassword.getText().toString();
                // Auto-login fires only when both fields are non-blank after trimming; for
                // example, a remembered email with an empty password stays on the form.
                if ((email.trim().length() != 0) && (pass.trim().length() != 0)) {
                    onClickBtnLogin(findViewById(R.id.buttonLogin));
                }
            } else {
                // On logout the password is cleared and persisted, so the next resume has nothing
                // to auto-login with; ClearAllData also wipes the email and the remember flag.
                etPassword.setText("");
                if (clearAllData) {
                    etEmail.setText("");
                    cbRememberMe.setChecked(false);
                }
                saveUserInfo(etEmail.getText().toString(), etPassword.getText().toString(), cbRememberMe.isChecked());
            }
        } else
            saveChangeLang(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        suspendAllThreads = false;

        // Paired with the unregister in onStop, so notification dialogs appear only while the
        // screen is visible.
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver((receiver),
                new IntentFilter("NotificationAction")
        );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        suspendAllThreads = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Counterpart of saveUserInfo, using the same three keys, with empty or false defaults when
     * nothing is stored.
     */
    private void loadUserInfo() {
        SharedPreferences preferences = getSharedPreferences("SGControlPrefsFile", Context.MODE_PRIVATE);
        etEmail.setText(preferences.getString("username", ""));
        etPassword.setText(preferences.getString("password", ""));
        cbRememberMe.setChecked(preferences.getBoolean("login_remember", false));
    }

    /**
     * apply writes asynchronously; no caller here reads these values back before the write
     * completes.
     */
    private void saveUserInfo(String name, String password, boolean rememberMe) {
        SharedPreferences preferences = getSharedPreferences("SGControlPrefsFile", Context.MODE_PRIVATE);
        preferences.edit().putString("username", name)
                .putString("password", password)
                .putBoolean("login_remember", rememberMe)
                .apply();
    }

    private void saveChangeLang(boolean changeLang) {
        SharedPreferences preferences = getSharedPreferences("SGControlPrefsFile", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("changeLang", changeLang)
                .apply();
    }

    /**
     * The clicked flag view's tag carries the language code. The changeLang flag is saved before
     * recreate so that the new instance's onPostResume knows not to auto-login.
     */
    public void onLangChangeBtnClick(View view) {
        saveChangeLang(true);
        onLangChange(view.getTag().toString());
        recreate();
    }

    /**
     * Stores the code in Globals.Applang, which login sends as the lang parameter, and persists
     * it. It then pushes a Locale built from the code into the default locale and the base
     * context's resource configuration, so later string lookups use it.
     */
    private void onLangChange(String AppLang) {
        Globals.Applang = AppLang;
        SharedPreferences.Editor prefEditor = getSharedPreferences("SGControlPrefsFile", Context.MODE_PRIVATE).edit();
        prefEditor.putString("language", Globals.Applang).apply();
        Locale locale = new Locale(Globals.Applang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Validation stops at the first failure and puts the error on the relevant field; only input
     * that passes every check starts the waiting animation and the request.
     */
    public void onClickBtnLogin(View view) {
        if (!handledClick) {

            String email = etEmail.getText().toString().trim();
            String pass = etPassword.getText().toString().trim();

            // Globals.checkEmail receives the field itself, so any error display is left to it;
            // this method only returns.
            if (!Globals.checkEmail(etEmail)) {
                return;
            }
            if (pass.length() == 0) {
                etPassword.setError(getString(R.string.msgEnterPassword));
                etPassword.requestFocus();
                return;
            }
            // Length is checked after trimming: "  abc12 " trims to 5 characters and is rejected,
            // while any password of 6 to 30 characters passes.
            if ((pass.length() < 6) || (pass.length() > 30)) {
                etPassword.setError(getString(R.string.msgErrPass));
                etPassword.requestFocus();
                return;
            }
            setVisibleWaitingLoading(true);
            login(email, pass);
        }
    }

    private void login(String email, String pass) {
        try {
            // When offline, the waiting state is undone at once and no thread is started.
            if (!Globals.isDeviceOnline(LoginActivity.this)) {
                showMsg(getString(R.string.msgNotConnected));
                handledClick = false;
                setVisibleWaitingLoading(false);
            } else {
                // The request runs on a new thread because SyncHttpClient blocks the caller and
                // runs its callbacks on that same thread; threadMsg hands the outcome to
                // LoginHandler, which handles it on the main thread.
                Runnable mLoginRunnable = new Runnable() {
                    public void run() {
                        try {
                            RequestParams params = new RequestParams();
                            Globals.setPanelDeviceInfoInURL(params);
                            params.put("email", email);
                            params.put("pass", pass);
                            params.put("lang", Globals.Applang);
                            params.put("obj_a", 1);
                            params.put("obj_w", 1);
                            // Offset in minutes from UTC at the current instant, including
                            // daylight saving; for example, UTC+2 gives 7,200,000 ms / 60,000 =
                            // 120.
                            params.put("tzoffset", (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (1000 * 60)));
                            // The URL comes from the format string that Globals.HexDecryptString
                            // returns, filled with the server base and the API path.
                            HttpClient.post(String.format(Globals.HexDecryptString(""), "https://cloud.alarmpanel.example", "android/v2_0"), params,
                                    new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                            String str = new String(response);
                                            threadMsg(true, str);
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                            // This text travels in the message, but LoginHandler
                                            // shows its own no-connection message for every
                                            // unsuccessful result.
                                            String str = getString(R.string.msgFailed);
                                            threadMsg(false, str);
                                        }
                                    });
                        } catch (Throwable e1) {
                            // This catch runs on the worker thread, so the error message and the
                            // restored form are posted to the UI thread.
                            runOnUiThread(() -> {
                                showMsg(getString(R.string.msgUnsuccessfulLogin));
                                setVisibleWaitingLoading(false);
                            });
                        }
                    }

                    // Packs the flag and the text into a Bundle; obtainMessage sets the message's
                    // target, so sendMessage delivers it back to mLoginHandler.
                    private void threadMsg(boolean success, String Response) {
                        Message msg = mLoginHandler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("success", success);
                        bundle.putString("Response", Response);
                        msg.setData(bundle);
                        mLoginHandler.sendMessage(msg);
                    }
                };
                new Thread(mLoginRunnable).start();
            }
            // Runs right after the thread starts, before any answer arrives, so credentials are
            // saved or wiped whatever the login result; an unchecked box erases the stored ones.
            if (cbRememberMe.isChecked())
                saveUserInfo(email, pass, true);
            else
                saveUserInfo("", "", false);
        } catch (Exception ex) {
            // Covers failures on this thread, such as starting the thread or saving preferences,
            // and restores the form.
            handledClick = false;
            showMsg(getString(R.string.msgUnsuccessfulLogin));
            setVisibleWaitingLoading(false);
        }
    }

    /**
     * Static, with a weak reference, so a queued message does not keep a destroyed activity alive;
     * if the activity has already been collected, the message is dropped.
     */
    private static class LoginHandler extends Handler {
        private final WeakReference<LoginActivity> WRLoginActivity;

        LoginHandler(LoginActivity loginActivity) {
            WRLoginActivity = new WeakReference<LoginActivity>(loginActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            final LoginActivity activity = WRLoginActivity.get();

            if (activity != null) {
                // While suspended, the result is ignored and the form is shown again, so the user
                // can retry after returning.
                if (!activity.suspendAllThreads) {
                    final boolean success = msg.getData().getBoolean("success");
                    final String Response = msg.getData().getString("Response");
                    if (success) {
                        // A parse that yields null is treated as an unsuccessful login rather than
                        // as a server error code.
                        MainInfo mainInfo = Globals.getDataByJSON(Response);
                        if (mainInfo != null) {
                            // Stays 0 for the codes that handle their own UI (0, 4 and 82); the
                            // other codes set a string ID that the shared block below shows.
                            int msgID = 0;
                            switch (mainInfo.errCode) {
                                case 0:
                                    List<Cookie> cookies = activity.myCookieStore.getCookies();
                                    String allCookies = "";
                                    // Builds a Cookie-header style string with a semicolon after
                                    // each cookie; for example, cookies a=1 and b=2 give
                                    // "a=1;b=2;".
                                    for (int i = 0; i < cookies.size(); i++) {
                                        allCookies += cookies.get(i).getName() + "=" + cookies.get(i).getValue() + ";";
                                    }

                                    Intent intent = new Intent(activity.getBaseContext(), MainActivity.class);
                                    activity.handledClick = true;
                                    SharedPreferences preferences = activity.getSharedPreferences("SGControlPrefsFile", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor prefEditor = preferences.edit();
                                    // commit writes synchronously, so the response is stored
                                    // before MainActivity starts and reads it.
                                    prefEditor.putString("AllDataStr", Response).commit();
                                    intent.putExtra("", allCookies);
                                    intent.putExtra("userID", mainInfo.userID);
                                    intent.putExtra("", activity.ntfSN);
                                    intent.putExtra("", activity.ntfDT);
                                    activity.startActivity(intent);
                                    // finish removes the login screen, so pressing back in
                                    // MainActivity does not return here.
                                    activity.finish();
                                    break;
                                case 1:
                                case 2:
                                    msgID = R.string.msgErrUserNotExists;
                                    break;
                                case 4:
                                    // Code 4 opens the confirmation dialog from showDlg instead of
                                    // a plain message.
                                    activity.showDlg();
                                    activity.setVisibleWaitingLoading(false);
                                    break;
                                case 82:
                                    // Code 82 asks a yes/no question; YES dismisses the dialog and
                                    // calls Globals.isDeviceOnline, and NO only dismisses.
                                    final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                                    builder.setMessage(activity.getString(R.string.msgErrLoginUnconfirmedTimeout));
                                    builder.setPositiveButton(activity.getString(R.string.dialogYES), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            Globals.isDeviceOnline(activity);
                                        }
                                    });
                                    builder.setNegativeButton(activity.getString(R.string.dialogNO), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.create().show();
                                    activity.setVisibleWaitingLoading(false);
                                    break;
                                default:
                                    msgID = R.string.msgSystemErr;
                                    break;
                            }
                            if (msgID != 0) {
                                activity.showMsg(activity.getString(msgID));
                                activity.setVisibleWaitingLoading(false);
                            }
                        } else {
                            activity.showMsg(activity.getString(R.string.msgUnsuccessfulLogin));
                            activity.setVisibleWaitingLoading(false);
                        }
                    } else {
                        // Every transport failure lands here, regardless of the text passed
                        // through threadMsg.
                        activity.showMsg(activity.getString(R.string.msgNoConnectionToSvr));
                        activity.setVisibleWaitingLoading(false);
                    }
                } else {
                    activity.handledClick = false;
                    activity.setVisibleWaitingLoading(false);
                }
            }
        }
    }

    /**
     * Switches between the waiting state and the form: the animated logo shows only while waiting,
     * and the controls listed below show only while not.
     */
    private void setVisibleWaitingLoading(boolean visible) {
        if (visible)
            ((AnimationDrawable) imgvLoginLogo.getBackground()).start();
        else
            ((AnimationDrawable) imgvLoginLogo.getBackground()).stop();

        imgvLoginLogo.setVisibility(!visible ? View.GONE : View.VISIBLE);
        tvForgotPass.setVisibility(visible ? View.GONE : View.VISIBLE);
        cbRememberMe.setVisibility(visible ? View.GONE : View.VISIBLE);
        imgLogo.setVisibility(visible ? View.GONE : View.VISIBLE);
        rlLangs.setVisibility(visible ? View.GONE : View.VISIBLE);
        txtILUsername.setVisibility(visible ? View.GONE : View.VISIBLE);
        txtILPass.setVisibility(visible ? View.GONE : View.VISIBLE);
        etEmail.setVisibility(visible ? View.GONE : View.VISIBLE);
        etPassword.setVisibility(visible ? View.GONE : View.VISIBLE);
        btnLogin.setVisibility(visible ? View.GONE : View.VISIBLE);
        btnRegister.setVisibility(visible ? View.GONE : View.VISIBLE);
        // Focus returns to the email field whenever the form reappears.
        if (!visible)
            etEmail.requestFocus();
    }

    /**
     * Uses add rather than replace, so the fragment is layered over the existing content of
     * main_frame_layout, and pushes it onto the back stack under its name so back removes it.
     * Exceptions, such as committing after the state has been saved, are only printed.
     */
    public void switchFragment(Fragment _fragment, String _fragmentName) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.main_frame_layout, _fragment, _fragmentName);
            fragmentTransaction.addToBackStack(_fragmentName);
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-cancelable dialog that closes only through its button; the listener does nothing,
     * because AlertDialog dismisses itself on a button click.
     */
    public void showMsg(String strMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(strMsg)
                .setCancelable(false)
                .setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up button behaves like back, popping an added fragment if one is on the back stack.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inner class holding an explicit activity reference; it only forwards each received intent to
     * showAlertNotification.
     */
    public class NotificationReceiver extends BroadcastReceiver {

        LoginActivity LA;

        public NotificationReceiver(LoginActivity la) {
            LA = la;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (LA != null)
                LA.showAlertNotification(intent);
        }
    }

    /**
     * Builds a dialog from the extras of a notification broadcast. The panel type and the event
     * data must parse as integers; a missing or non-numeric value throws, and the catch only
     * prints it, so no dialog appears.
     */
    public void showAlertNotification(Intent _intent) {
        try {
            String mTitle = _intent.getStringExtra("title");
            String m_strPanelDT = _intent.getStringExtra("");
            String m_strEventCmd = _intent.getStringExtra("");
            String m_strEventData = _intent.getStringExtra("");
            String m_strMsg_OffInfo = _intent.getStringExtra("");
            String evInfo = _intent.getStringExtra("");
            int m_intPanelDT = Integer.parseInt(m_strPanelDT);

            AlertDialog alertDialog = null;
            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
            // The troubles icon is the default; only the armed, sleep-armed, stay-armed, disarmed
            // and alarm commands replace it. Commands compare case-insensitively, so "ARMED" also
            // matches.
            builder.setIcon(R.drawable.ntf_troubles);
            String evt = "";
            if (m_strEventCmd.equalsIgnoreCase("armed")) {// ARMED
                builder.setIcon(R.drawable.ntf_armed);
                evt = getString(R.string.armed);
            } else if (m_strEventCmd.equalsIgnoreCase("sleep-armed")) {// ARMED-Sleep
                builder.setIcon(R.drawable.ntf_armsleep);
                evt = getString(R.string.armNight);
            } else if (m_strEventCmd.equalsIgnoreCase("stay-armed")) {// ARMED-Stay
                builder.setIcon(R.drawable.ntf_armstay);
                evt = getString(R.string.armStay);
            } else if (m_strEventCmd.equalsIgnoreCase("disarmed")) { // DISARMED
                builder.setIcon(R.drawable.ntf_disarmed);
                evt = getString(R.string.disarmed);
            } else if (m_strEventCmd.equalsIgnoreCase("alarm")) { // ALARM
                builder.setIcon(R.drawable.ntf_alarms);
                evt = getString(R.string.alarm);
            } else if (m_strEventCmd.equalsIgnoreCase("ac-lost")) {// AC Lost
                evt = getString(R.string.ntfTroubleACLost);
            } else if (m_strEventCmd.equalsIgnoreCase("aux-short")) {// AUX Short
                evt = getString(R.string.ntfTroubleAUXShort);
            } else if (m_strEventCmd.equalsIgnoreCase("")) {
                evt = getString(R.string.ntfTroubleAUXLow);
            } else if (m_strEventCmd.equalsIgnoreCase("")) {
                evt = getString(R.string.ntfTroubleBATHi);
            } else if (m_strEventCmd.equalsIgnoreCase("")) {
                evt = getString(R.string.ntfTroubleBATLow);
            } else if (m_strEventCmd.equalsIgnoreCase("")) {
                evt = getString(R.string.ntfTroubleBATLost);
            } else if (m_strEventCmd.equalsIgnoreCase("lost-rfid")) {// RFID Lost
                evt = getString(R.string.ntfTroubleRFIDLost);
            } else if (m_strEventCmd.equalsIgnoreCase("")) {
                evt = getString(R.string.ntfTroubleKBDLost);
            } else if (m_strEventCmd.equalsIgnoreCase("lost-exp")) { // EXP
                evt = getString(R.string.ntfTroubleEXPLost);
            } else if (m_strEventCmd.equalsIgnoreCase("")) {
                // Input events include the off-info text only when the panel type parses to 55512;
                // for any other panel the placeholder receives an empty string.
                evt = String.format(getString(R.string.ntfIn1_On), (m_intPanelDT == 55512 ? m_strMsg_OffInfo : ""));
            } else if (m_strEventCmd.equalsIgnoreCase("")) {
                evt = String.format(getString(R.string.ntfIn2_On), (m_intPanelDT == 55512 ? m_strMsg_OffInfo : ""));
            } else if (m_strEventCmd.equalsIgnoreCase("")) {
                evt = String.format(getString(R.string.ntfIn3_On), (m_intPanelDT == 55512 ? m_strMsg_OffInfo : ""));
            } else if (m_strEventCmd.equalsIgnoreCase("")) {
                evt = String.format(getString(R.string.ntfIn4_On), (m_intPanelDT == 55512 ? m_strMsg_OffInfo : ""));
            } else if (m_strEventCmd.equalsIgnoreCase("")) {
                evt = getString(R.string.ntfTroubleAC_OK);
            } else if (m_strEventCmd.equalsIgnoreCase("")) {
                evt = getString(R.string.ntfTroubleBATT_OK);
            } else if (m_strEventCmd.equalsIgnoreCase("lost-wl-exp")) { // WL EXP
                evt = getString(R.string.ntfTroubleWL_EXPLost);
            } else if (m_strEventCmd.equalsIgnoreCase("")) {
                evt = getString(R.string.ntfTroubleWL_PIRLost);
            } else if (m_strEventCmd.equalsIgnoreCase("lost-wl-multi")) { // WL MULTI
                evt = getString(R.string.ntfTroubleWL_MULTILost);
            }
            builder.setTitle(mTitle);
            // Event data of 0 selects the two-argument template; any other number uses the
            // four-argument one, which also shows the off-info and the raw event data.
            builder.setMessage((Integer.parseInt(m_strEventData) == 0) ? getString(R.string.msgNTF_G0, evInfo, evt) : getString(R.string.msgNTF_SG, evInfo, m_strMsg_OffInfo, m_strEventData, evt));

            builder.setPositiveButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            alertDialog = builder.create();
            alertDialog.show();

        } catch (Exception ie) {
            ie.printStackTrace();
        }
    }

    /**
     * Dialog for errCode 4. It cannot be cancelled with back; NO just closes it, while the
     * positive button starts a worker thread that sends a further POST.
     */
    private void showDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNegativeButton(getString(R.string.dialogNO), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setMessage(R.string.msgErrLoginUnconfirmed)
                .setCancelable(false)
                .setPositiveButton("", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Runnable mConfirmRunnable = new Runnable() {
                            public void run() {
                                try {
                                    RequestParams params = new RequestParams();
                                    // The request carries no parameters and both callbacks ignore
                                    // the outcome; only an exception thrown while sending reaches
                                    // the user, via the UI thread.
                                    HttpClient.post(String.format(Globals.HexDecryptString(""), "https://cloud.alarmpanel.example", "android/v2_0"), params,
                                            new AsyncHttpResponseHandler() {
                                                @Override
                                                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                                }

                                                @Override
                                                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
                                                                      Throwable e) {

                                                }
                                            });
                                } catch (Throwable e1) {
                                    runOnUiThread(() -> showMsg(getString(R.string.msgErrInQuery)));
                                }
                            }
                        };
                        new Thread(mConfirmRunnable).start();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
