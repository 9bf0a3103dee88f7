/*
 * Runs the app's main screen, a navigable list of the user's devices. Tapping a device starts a
 * chain of server calls that ends in a device settings fragment, and drawer items open other
 * fragments. All network work runs on background threads or in async HTTP callbacks, which pack
 * results into Message bundles for the static Handler subclasses on the main thread; those
 * handlers parse the JSON and update the list or fragments. Background pollers share volatile
 * state: a request id, a ready flag and the suspendAllThreads switch. A caller sets the request id
 * before calling a start…Timer method, and each stop method clears it and then calls the matching
 * finish method so the waiting fragment ends its wait.
 */
package com.GarmeTra.SGControl;

import adapter.ObjListAdapter;
import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import adapter.LangImgAdapter;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import org.json.JSONArray;

/**
 * Implements the list adapter's per-row action interfaces and the fragments' callback interfaces,
 * so rows and child fragments call back into this activity for dialogs, network requests and
 * messages instead of keeping their own references to each other.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        ObjListAdapter.customMenuItemClickListener, ObjListAdapter.customEditObjClickListener,
        ObjListAdapter.customChangePassClickListener, ObjListAdapter.customDeletePinClickListener,
        ObjListAdapter.customConnectSupportClickListener, ObjListAdapter.customShareObjClickListener,
        ObjListAdapter.customProcessObjClickListener, SGLogFragment.showMsgCallback,
        SGMemoFragment.showMsgCallback, SDLogFragment.showMsgCallback,
        SDPhonesFragment.showMsgCallback, SDEditPhonesFragment.showMsgCallback,
        SGOneSettingsFragment.showMsgCallback, SDStatusFragment.customChangeOutStateListner,
        SDSettingsFragment.customReadClockListener, SGOneMenuSettFragment.showMsgCallback,
        SDSettingsFragment.showMsgCallback  {

    /**
     * Keeps a reference to each background poller so its stop method can interrupt it;
     * periodicallyLoadStatus also checks isAlive on tLoadStatus so only one status poller runs.
     */
    private Thread tLoadStatus;
    private Thread tCheckLog;
    private Thread tCheckMemo;
    private Thread tCheckSDPair;
    private Thread tCheckPack;
    private Thread tCheckSDPhones;
    private Thread tCheckReadSett;
    /**
     * Each request id is sent on every round of its poller. Its start…Timer method returns at once
     * when the id is empty, and its stop method resets it to empty, so the caller must store a
     * fresh id first.
     */
    protected volatile String recID;
    protected volatile String recIDMemo;
    protected volatile String recIDSDPair;
    protected volatile String recIDPack;
    protected volatile String recIDSDPhones;
    protected volatile String recIDReadSettings;
    /**
     * Each poll loop keeps going while its flag is false; the result handlers and finish methods
     * set it true. Nothing in this class sets these flags back to false, so a poll only runs if
     * whoever starts it clears the flag first.
     */
    protected volatile boolean logIsReady = false;
    protected volatile boolean memoIsReady = false;
    protected volatile boolean sdPairIsReady = false;
    protected volatile boolean packIsReady = false;
    protected volatile boolean sdPhonesIsReady = false;
    protected volatile boolean sgOneReadSettIsReady = false;
    /**
     * Once set by stopLockProcess, keepLockProcess returns at once and its running loop exits
     * within about 100 ms. Nothing in this class clears it again.
     */
    protected volatile boolean stopKeepLockProcess = false;
    /**
     * Time of the last onStop in milliseconds. onPostResume compares it with the current time to
     * decide whether to send the user back through login after a long absence.
     */
    private Long OnStopTS;
    /**
     * Shared progress dialog created once in onCreate; request starters show it and the result
     * handlers cancel it when the reply arrives.
     */
    public volatile ProgressDialog mDialog;
    /**
     * Set in onStop and cleared in onStart. While it is true the pollers skip their requests,
     * runnableLoadStatus exits, and most handlers ignore late results so no UI changes while the
     * activity is in the background.
     */
    volatile boolean suspendAllThreads = false;
    /**
     * Set by finishSDPair after a successful pairing; ObjsListHandler reads them on the next
     * object-list reply to open the edit screen for the new device once, then clears both.
     */
    private boolean editNewAddedObj = false;
    private String newAddedSN = "";
    public String[] groupsNames;
    /**
     * Set only by a touch on the language spinner, so onItemSelected can tell a user's choice from
     * the setSelection calls and layout passes that also fire it.
     */
    public boolean selectLang;
    /**
     * Session cookie value from the launching intent; added as a Cookie header to the shared
     * client and to every client built per request.
     */
    private String sessionID;
    /**
     * Current user id as text, or empty when the intent carried 0 or no extras;
     * showAlertNotification only shows alerts whose user extra matches it.
     */
    private String UID;
    /**
     * Set in onPause and cleared in onPostResume, so onPostResume knows whether it is returning
     * from a pause rather than a first start.
     */
    private boolean isPaused;
    public ArrayList<MainInfo.SGOneUsers> usersL;
    /**
     * Shared SyncHttpClient: its post blocks the calling thread, so each caller runs it on a new
     * background thread, and its callbacks run on that same thread, which is why results are
     * handed to Handlers.
     */
    private SyncHttpClient HttpClient;
    private ListView lvObj;
    /**
     * The row the user last tapped. Status replies are merged into it, and getObjInfo returns it
     * only while a list entry with the same type and serial still exists.
     */
    private MainInfo.Objs selectedObjI;
    /**
     * Object list backing the adapter; filled from cached JSON in onCreate, replaced by
     * ObjsListHandler and restored from the saved state bundle.
     */
    private ArrayList<MainInfo.Objs> objsL;
    private ActionBarDrawerToggle toggle;
    /**
     * Forces runnableLoadStatus to poll on its next 100 ms tick regardless of the 7 s gate; set on
     * every onPostResume and cleared by the poller.
     */
    private boolean resumedForFirstTime;
    private NotificationReceiver receiver;

    /**
     * Receives the logout result on the main thread. The WeakReference lets a finished activity be
     * collected even while a message is still queued.
     */
    private static class LogoutHandler extends Handler
    {
        private final WeakReference<MainActivity> WRMainActivity;
        LogoutHandler(MainActivity activity)
        {
            WRMainActivity = new WeakReference<MainActivity>(activity);
        }
        public void handleMessage(Message msg)
        {
            MainActivity activity = WRMainActivity.get();
            if(activity != null)
            {
                // When not suspended, every outcome ends in finish(): a successful logout from the
                // menu starts the login screen first, and a failed one shows a message just before
                // finishing.
                if (activity.suspendAllThreads == false)
                {
                    boolean success = msg.getData().getBoolean("success");
                    boolean btnLogout = msg.getData().getBoolean("btnLogout");
                    if (success == true)
                    {
                        if (btnLogout == true)
                        {
                            activity.RestartApp(true);
                        }
                    }
                    else
                    {
                        activity.showMsg(activity.getString(R.string.msgUnsuccessfulLogOut));
                    }
                    activity.finish();
                }

            }

        }
    }

    /**
     * These handlers are built while the activity is constructed on the main thread, so their
     * messages are handled on the main looper where UI calls are allowed.
     */
    private final LoadStatusHandler mLoadStatusHandler = new LoadStatusHandler(MainActivity.this);
    private final DropDeviceHandler mDropDeviceHandler = new DropDeviceHandler(MainActivity.this);
    private final DeletePinHandler mDeletePinHandler = new DeletePinHandler(MainActivity.this);
    private final ConnectSupportHandler mConnectSupportHandler = new ConnectSupportHandler(MainActivity.this);
    private final ProcessObjHandler mProcessObjHandler = new ProcessObjHandler(MainActivity.this);
    private final SetSDOutStateHandler mSetSDOutStateHandler = new SetSDOutStateHandler(MainActivity.this);
    private final SetSDReadClockHandler mSetSDReadClockHandler = new SetSDReadClockHandler(MainActivity.this);
    private final SetSDUpdClockHandler mSetSDUpdClockHandler = new SetSDUpdClockHandler(MainActivity.this);
    private final LogoutHandler mLogoutHandler = new LogoutHandler(MainActivity.this);
    private final ObjsListHandler mObjsListHandler = new ObjsListHandler(MainActivity.this);
    private final GetUserHandler mGetUserHandler = new GetUserHandler(MainActivity.this);

    /**
     * Gets a messaging token only when Play Services is present. On API 33 and above the
     * notification permission must be granted first: when granted it fetches at once, when no
     * rationale is due it asks through the launcher, and when a rationale is due it does nothing.
     */
    private void checkNotificationsAndGetToken()
    {
        if (checkGooglePlayService() == false)
        {
            return;
        }
        if (Build.VERSION.SDK_INT >= 33)
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            {
                getFBTokenAndSendToSvr();
            }
            else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) == false)
            {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        else {getFBTokenAndSendToSvr();}
    }

    /**
     * Returns true only when Play Services reports SUCCESS. The error dialog with the result code
     * is shown once per install, because the FIRST_SHOW_ERR_MSG_FCM preference is turned off with
     * a synchronous commit before showing; any exception leaves the result false.
     */
    private boolean checkGooglePlayService()
    {
        boolean ok = false;
        try
            {
                int res = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
                if (res == ConnectionResult.SUCCESS)
                {
                    ok = true;
                }
                if (!ok && getSharedPreferences("SGControlPrefsFile", Context.MODE_PRIVATE).getBoolean("FIRST_SHOW_ERR_MSG_FCM", true))
                {
                    getSharedPreferences("SGControlPrefsFile", Context.MODE_PRIVATE).edit().putBoolean("FIRST_SHOW_ERR_MSG_FCM", false).commit();
                    showMsg(String.format(getString(R.string.msgErrGooglePlayServices), res));
                }
            }
        catch (Exception e)
            {
            }
        return ok;
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity starts. Granting leads to the token upload and refusing shows msgErrFCM.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted ->
                    {
                    if (isGranted)
                    {
                        getFBTokenAndSendToSvr();
                    }
                    else
                    {
                        showMsg(getString(R.string.msgErrFCM));
                    }
                    });

    /**
     * Registered in onStart for local "NotificationAction" broadcasts and unregistered in onStop,
     * so alert dialogs only appear while the activity is visible; each intent is passed to
     * showAlertNotification.
     */
    public class NotificationReceiver extends BroadcastReceiver
    {
        MainActivity mainA = null;
        public NotificationReceiver(MainActivity mainA)
        {
            this.mainA = mainA;
        }
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (mainA != null) mainA.showAlertNotification(intent);
        }
    }

    // Polls the server for the selected device's status while its settings screen is shown.
    private final Runnable runnableLoadStatus = new Runnable()
    {
        // Makes sure only one status request is in flight; set before each post and cleared by
        // onFinish, onCancel, onUserException or any throwable, so a lost reply cannot block
        // polling for good.
        boolean InHttpProcess = false;
        public void run()
        {
            AsyncHttpClient client = null;
            try
            {
                // A fresh async client per poller run, with a 10 s read timeout, 5 s connect
                // timeout and the session cookie, so its requests can be cancelled without
                // touching the shared client.
                client = new AsyncHttpClient();
                client.setTimeout(10000);
                client.setConnectTimeout(5 * 1000);
                client.setURLEncodingEnabled(true);
                client.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());
                client.addHeader("Cookie", sessionID);
                InHttpProcess = false;
                Long lastCheck = System.currentTimeMillis();
                Long now = null;
                // Ticks every 100 ms until suspendAllThreads turns true. stopLoadStatus's
                // interrupt makes Thread.sleep throw, and the outer catch then ends the thread.
                while (suspendAllThreads == false)
                {
                    now = System.currentTimeMillis();
                    // A request still pending more than 10 s after it was sent is cancelled and
                    // the flag cleared. Example: sent at t=0, still open at t=10.1 s, cancelled,
                    // and the 7 s gate then allows a new poll.
                    if (InHttpProcess == true && now - lastCheck > 10000L)
                    {
                        client.cancelAllRequests(true);
                        InHttpProcess = false;
                    }
                    // Because && binds tighter than ||, this reads (7 s elapsed and idle) or
                    // resumed. After a resume the poll fires at once, even if a request is still
                    // in flight.
                    if (now - lastCheck >= 7000L && InHttpProcess == false || resumedForFirstTime == true)
                    {
                        if (suspendAllThreads == true)
                        {
                            return;
                        }
                        resumedForFirstTime = false;
                        lastCheck = now;
                        MainInfo.Objs objS = getObjInfo();
                        // Polls only while the selected object's type has its settings screen
                        // open: 55255 and 55249 need the SG fragment and 55512 the SD fragment. In
                        // any other case the loop just sleeps.
                        if (objS != null && ((objS.dt == 55255 && getSGDevSettingsFragment() != null) || (objS.dt == 55249 && getSGDevSettingsFragment() != null) || (objS.dt == 55512 && getSDDevSettingsFragment() != null)))
                        {
                            try
                            {
                                InHttpProcess = true;
                                RequestParams params = new RequestParams();
                                params.put("", objS.dt);
                                params.put("", objS.sn);
                                params.put("uid", objS.uid);
                                params.put("pin", objS.pin);
                                params.put("state", objS.state);
                                // SG types send the object's last ts so the reply can be compared
                                // with it; SD sends its three version strings instead.
                                if (objS.dt == 55249 || objS.dt == 55255)
                                {
                                    params.put("", objS.ts);
                                }
                                else if (objS.dt == 55512)
                                {
                                    params.put("v_status", objS.sd_verStatus);
                                    params.put("v_info", objS.sd_verInfo);
                                    params.put("v_settings", objS.sd_verSettings);
                                }
                                client.post(String.format(Globals.HexDecryptString(""), "https://server.example", "android/v2_0"), params,
                                        new AsyncHttpResponseHandler()
                                        {
                                            // Re-reads the selection before posting, so a reply
                                            // for an object that was removed from the list
                                            // meanwhile is dropped. firstStatus false sends it to
                                            // onResultDevStatus.
                                            private void threadMsg(boolean success, String response)
                                            {
                                                try
                                                {
                                                    MainInfo.Objs objS = getObjInfo();
                                                    if (objS != null)
                                                    {
                                                        Message msg = mLoadStatusHandler.obtainMessage();
                                                        Bundle b = new Bundle();
                                                        b.putBoolean("firstStatus", false);
                                                        b.putBoolean("success", success);
                                                        b.putInt("", objS.dt);
                                                        b.putString("", objS.sn);
                                                        b.putInt("state", objS.state);
                                                        b.putString("Response", response);
                                                        msg.setData(b);
                                                        mLoadStatusHandler.sendMessage(msg);
                                                    }
                                                }
                                                catch (Throwable t)
                                                {
                                                    // Clears the in-flight flag if building or sending
                                                    // the message fails, so the next 7 s tick can poll
                                                    // again.
                                                    InHttpProcess = false;
                                                }
                                            }

                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                                            {
                                                String response = new String(responseBody);
                                                threadMsg(true, response);
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                                            {
                                                String response = getString(R.string.msgErrInQuery);
                                                threadMsg(false, response);
                                            }

                                            @Override
                                            public void onUserException(Throwable error)
                                            {
                                                InHttpProcess = false;
                                                super.onUserException(error);
                                            }

                                            @Override
                                            public void onCancel()
                                            {
                                                InHttpProcess = false;
                                                super.onCancel();
                                            }

                                            // Runs after both success and failure, so the 7 s gate
                                            // can open again in either case.
                                            @Override
                                            public void onFinish()
                                            {
                                                InHttpProcess = false;
                                            }

                                            // Returns false so the library delivers the callbacks
                                            // in asynchronous mode.
                                            @Override
                                            public boolean getUseSynchronousMode()
                                            {
                                                return false;
                                            }

                                        });
                            }
                            catch (Throwable ti)
                            {
                                InHttpProcess = false;
                            }
                        }
                    }
                    Thread.sleep(100);
                }
            }
            catch (Throwable t)
            {
                InHttpProcess = false;
            }
        }
    };

    private final CheckLogHandler mCheckLogHandler = new CheckLogHandler(MainActivity.this);
    private final CheckLogHandler mCheckMemoHandler = new CheckLogHandler(MainActivity.this);
    private final GetDevInfoHandler mGetDevInfoHandler = new GetDevInfoHandler(MainActivity.this);
    private final SetTokenHandler mSetTokenHandler = new SetTokenHandler(MainActivity.this);
    private final SharedObjsHandler mSharedObjsHandler = new SharedObjsHandler(MainActivity.this);
    private final ConnectDeviceHandler mConnectDeviceHandler = new ConnectDeviceHandler(MainActivity.this);
    private final CheckSDPairHandler mCheckSDPairHandler = new CheckSDPairHandler(MainActivity.this);
    private final CheckPackHandler mCheckPackHandler = new CheckPackHandler(MainActivity.this);
    private final CheckSDPhonesHandler mCheckSDPhonesHandler = new CheckSDPhonesHandler(MainActivity.this);
    private final CheckPackResHandler mCheckPackResHandler = new CheckPackResHandler(MainActivity.this);

    /**
     * Asks Firebase for the token asynchronously. A failed task ends silently; on success a new
     * thread posts the token through the blocking shared client, and SetTokenHandler reports any
     * error code as a toast.
     */
    private void getFBTokenAndSendToSvr()
    {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>()
        {
            @Override
            public void onComplete(Task<String> task)
            {
                if (task.isSuccessful() == false)
                {
                    return;
                }
                final String newToken = task.getResult();
                try
                {
                    Runnable r = new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                RequestParams params = new RequestParams();
                                params.put("", newToken);
                                params.put("", "");
                                HttpClient.post(String.format(Globals.HexDecryptString(""), "https://server.example", "android/v2_0"), params,
                                new AsyncHttpResponseHandler()
                                {
                                   @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                                    {
                                        String response = new String(responseBody);
                                        threadMsg(true, response);
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                                    {
                                        String response = getString(R.string.msgErrInQuery);
                                        threadMsg(false, response);
                                    }
                                });
                            }
                            catch (Throwable t) {}
                        }

                        private void threadMsg(boolean success, String response)
                        {
                            Message msg = mSetTokenHandler.obtainMessage();
                            Bundle b = new Bundle();
                            b.putBoolean("success", success);
                            b.putString("Response", response);
                            msg.setData(b);
                            mSetTokenHandler.sendMessage(msg);
                        }
                    };
                    // The shared client is a SyncHttpClient, so the post must leave the Firebase
                    // callback's thread; a failure to start only cancels the shared dialog.
                    new Thread(r).start();
                }
                catch (Exception e) {if (mDialog != null){mDialog.cancel();}}
            }
        });
    }

    /**
     * Builds the list screen, restores cached objects and reads the launch extras. It then
     * optionally opens one device at once: the only device on a fresh start, or the one named by
     * serial and type in the extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Globals.InitZoneImgArr();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle (R.string.title_activity_main);

        // Created once and reused by every request path; the result handlers cancel it rather than
        // make new dialogs.
        mDialog = new ProgressDialog(this);  //Создание окна прогресс диалога

        receiver = new NotificationReceiver(MainActivity.this);

        SharedPreferences appPref = getSharedPreferences("SGControlPrefsFile", MODE_PRIVATE); //Получение ссылки на настройки приложения
        // The KEEP_SCREEN_ON preference keeps the window awake by adding the window flag when
        // enabled.
        if(appPref.getBoolean("KEEP_SCREEN_ON", false)) //Проверка на включение удержания экрана в активном состоянии
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Clears every poller reference and flag. OnStopTS starts at now so the first onPostResume
        // cannot count as a long absence.
        tLoadStatus = null; tCheckLog = null; tCheckMemo = null; tCheckSDPair = null;
        tCheckPack = null; tCheckSDPhones = null; tCheckReadSett = null;
        resumedForFirstTime = false; selectLang = false; isPaused = false;
        OnStopTS = System.currentTimeMillis();

        usersL = new ArrayList<>();
        ActionBar actionBar     = getSupportActionBar();
        String    selObjSN      = "";
        String    selObjDT      = "";

        sessionID = "";
        lvObj = findViewById(R.id.lvObj);
        lvObj.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lvObj.setTextFilterEnabled(true);   // enable filtering

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createNewObj();
            }
        });
        // The floating add button is wired but hidden; the drawer's nav_add_obj item reaches the
        // same createNewObj.
        fab.setVisibility(View.GONE);

        DrawerLayout    drawer;
        NavigationView  navigationView;
        drawer          = findViewById(R.id.drawer_layout);
        toggle   = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true); //Показать кнопка навигации
            actionBar.setHomeButtonEnabled(true);
        }
        toggle.setDrawerIndicatorEnabled(true);
        // Set the drawer toggle as the DrawerListener
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        // Инициализация NavigationView
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Shared blocking client with a 30 s read timeout and 5 s connect timeout; the Cookie
        // header is added below once the session arrives in the extras.
        HttpClient = new SyncHttpClient();
        HttpClient.setTimeout(30000);
        HttpClient.setConnectTimeout(5000);
        HttpClient.setURLEncodingEnabled(true);
        HttpClient.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());

        //Получение настроек и списка объектов
        SharedPreferences appPrefs = getSharedPreferences("SGControlPrefsFile", MODE_PRIVATE); //Получение ссылки на настройки приложения
        // Reads objects from the cached AllDataStr JSON and copies them into a new list so later
        // edits don't touch the parsed MainInfo; an unparsable or missing cache gives a fresh
        // MainInfo's list.
        MainInfo info = Globals.getDataByJSON(appPrefs.getString("AllDataStr", ""));
        if(info != null) {
            objsL = new ArrayList<>(info.objsL);
        }
        else
            objsL = new MainInfo().objsL;

        //Получение данных из контекста
        UID = "";
        Intent intent       = getIntent();
        Bundle dataBundle   = intent.getExtras();
        // Without extras the session, target serial, type and UID stay empty. A userID of 0 is
        // taken as no user, so UID stays empty.
        if (dataBundle != null) {
            sessionID   = dataBundle.getString("");
            HttpClient.addHeader("Cookie", sessionID);

            selObjSN = dataBundle.getString("") != null ? dataBundle.getString("") : "";
            selObjDT = dataBundle.getString("") != null ? dataBundle.getString("") : "";
            UID = (dataBundle.getInt("userID") != 0) ? String.valueOf(dataBundle.getInt("userID")) : "";
        }

        //Проверка открытия фрагмента по нотификациям
        checkNotificationsAndGetToken();

        //Обработка параметров объектов
        setListAdapter(objsL);
        // Обработчик события нажатия на элемент списка
        lvObj.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                        // Stored in selectedObjI because later replies, pollers and the back
                        // button all work on the tapped object.
                        selectedObjI = (MainInfo.Objs)parent.getAdapter().getItem(position); //Текущая выбранная машинка

                        // Only rows with status 2 open; other rows ignore the tap.
                        if(selectedObjI.status != 2) return; //Если объект не активен, то ничего не делаем

                        String pin = "0";
                        // For SG types a pin of "0" means none is stored. With no pin or a uid of
                        // 0 the PIN entry screen opens instead of a request: RememberPass becomes
                        // -1 without a pin and 1 with one. Example: pin "1234", uid 0 leads to the
                        // entry screen with RememberPass 1.
                        if( (selectedObjI.dt == 55249) || (selectedObjI.dt == 55255) ) {
                            pin = selectedObjI.pin.equalsIgnoreCase("0") ? "0" : selectedObjI.pin.trim();
                            if(pin.equalsIgnoreCase("0") || (selectedObjI.uid == 0))  { //Если не был запрошен пин ранее
                                selectedObjI.RememberPass = pin.equalsIgnoreCase("0") ? -1 : 1;

                                Bundle bundle = new Bundle();
                                bundle.putParcelable("obj", selectedObjI);
                                bundle.putString("pin", pin);
                                bundle.putInt("uid", selectedObjI.uid);
                                switchFragment(new EnterInDeviceFragment(), bundle, "ENTER_IN_DEVICE_FRAGMENT", false);
                                return;
                            }
                            if(!pin.equalsIgnoreCase("0")) selectedObjI.RememberPass = 1;
                        }
                        // SD objects use their stored pin trimmed; other types keep "0".
                        if(selectedObjI.dt == 55512)
                            pin = selectedObjI.pin.trim();

                        // The list stays disabled until ConnectDeviceHandler or LoadStatusHandler
                        // re-enables it, so a second tap cannot start a parallel connect.
                        mDialog.setMessage(getString(R.string.msgWait)); //Индикация процесса ожидания
                        mDialog.show();
                        lvObj.setEnabled(false);
                        //Перейти в устройство
                        try {
                            final String mPIN = pin;
                            // Sends type, serial, uid, pin and the save flag on a new thread;
                            // ConnectDeviceHandler handles the reply, and on code 0 it calls
                            // getStatus to load the full first status.
                            Runnable networkTask = new Runnable() {
                                public void run() {
                                    try {
                                        RequestParams params = new RequestParams();
                                        params.put("", selectedObjI.dt);
                                        params.put("", selectedObjI.sn);
                                        params.put("uid", selectedObjI.uid);
                                        params.put("pin", mPIN);
                                        params.put("save", selectedObjI.RememberPass);

                                        String url = String.format(Globals.HexDecryptString(""),
                                                "https://cloud.service.example", "android/v2_0") ;
                                        HttpClient.post(url, params, new AsyncHttpResponseHandler() {
                                            @Override
                                            public void onSuccess (int statusCode, Header[] headers, byte[] response){
                                                threadMsg(true, new String(response));
                                            }

                                            @Override
                                            public void onFailure (int statusCode, Header[] headers, byte[] errorResponse, Throwable e){
                                                String msg = getString(R.string.msgErrInQuery);
                                                threadMsg(false, msg);
                                            }

                                            private void threadMsg(boolean success, String msg) {
                                                Message msgObj = mConnectDeviceHandler.obtainMessage();
                                                Bundle b = new Bundle();
                                                b.putBoolean("success", success);
                                                b.putString("pin", mPIN);
                                                b.putInt("", selectedObjI.dt);
                                                b.putString("", selectedObjI.sn);
                                                b.putInt("uid", selectedObjI.uid);
                                                b.putString("Response", msg);
                                                msgObj.setData(b);
                                                mConnectDeviceHandler.sendMessage(msgObj);
                                            }
                                        });
                                    } catch (Throwable e) { showMsg(getString(R.string.msgErrInQuery)); }
                                }
                            };
                            new Thread(networkTask).start();
                        } catch (Exception e) {
                            // Reached only if the thread could not start; hides the dialog and
                            // re-enables the list so the user can try again.
                            if (mDialog != null) mDialog.cancel();
                            parent.setEnabled(true);
                        }
                    }
                }
        );
        //Инициализация языков
        MenuItem item           = navigationView.getMenu().findItem(R.id.nav_lang);
        // The language spinner lives in the nav_lang menu item's action view; its adapter draws
        // icons from Globals.idxLangIcons.
        Spinner langSelect      = (Spinner)item.getActionView();
        langSelect.setAdapter(new LangImgAdapter(this.getBaseContext(), R.layout.lang_spinner_item, Globals.idxLangIcons));
        //Установить язык используя ранее выбранный
        switch (Globals.Applang) {
            case "":     langSelect.setSelection(0); break;
            default:     langSelect.setSelection(1); break;
        }
        // Returns false so the touch still reaches the spinner; it only marks the next selection
        // as coming from the user.
        langSelect.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                selectLang = true;
                return false;
            }
        });
        langSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changes only on a user pick: it applies the locale, tells the server in a
                // fire-and-forget thread whose reply is ignored, then recreate rebuilds the screen
                // in the new language.
                if(selectLang) { //Если cмена языка выбрана вручную
                    final String lang = position != 0 ? "" : "";
                    onLangChange(lang); //Установка выбранного языка

                    //Запрос на сервер по смене языка
                    Runnable networkTask = new Runnable() {
                        public void run() {
                            try {
                                RequestParams params = new RequestParams();
                                params.put("lang", lang);
                                String url = String.format(Globals.HexDecryptString(""),
                                        "https://cloud.service.example", "android/v2_0") ;
                                HttpClient.post(url, params, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess (int statusCode, Header[] headers, byte[] response){
                                    }

                                    @Override
                                    public void onFailure (int statusCode, Header[] headers, byte[] errorResponse, Throwable e){
                                    }
                                });
                            } catch (Throwable e) { mDialog.cancel(); }
                        }
                    };
                    new Thread(networkTask).start();
                    // Cleared before recreate so the setSelection in the rebuilt onCreate does not
                    // trigger another change.
                    selectLang = false;
                    recreate();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Auto-opens the only device on a fresh start; the null check keeps a rotation from
        // re-entering it. Otherwise a serial and type from the extras pick the row, and
        // getPositionObjInList returns -1 when that object is not listed.
        if( (objsL.size() == 1) && (savedInstanceState == null) )
            lvObj.performItemClick(lvObj.getAdapter().getView(0, null, null), 0, lvObj.getAdapter().getItemId(0));
        else if((selObjSN != null) && !selObjSN.isEmpty() && (selObjDT != null) && !selObjDT.isEmpty() ) { //Проверка параметров для вывода подробной информации по объекту
            int selObjId = getPositionObjInList(selObjSN, Integer.parseInt(selObjDT));
            if(selObjId != -1)
                lvObj.performItemClick(lvObj.getAdapter().getView(selObjId, null, null), selObjId, lvObj.getAdapter().getItemId(selObjId));
        }
    }

    /**
     * Saves the selection and list as Parcelables, so a rebuilt activity finds the same objects
     * without a server round trip.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putParcelable("selectedObj", selectedObjI);
        outState.putParcelableArrayList("objectsList", objsL);
        super.onSaveInstanceState(outState);
    }

    /**
     * Rebinds the adapter to the restored list; setListAdapter ignores null, which leaves the list
     * from onCreate in place.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        selectedObjI    = savedInstanceState.getParcelable("selectedObj");
        objsL           = savedInstanceState.getParcelableArrayList("objectsList");
        setListAdapter(objsL);
    }

    /**
     * Lifts the suspension set in onStop so the pollers and handlers work again, and starts
     * receiving notification broadcasts.
     */
    @Override
    protected void onStart() {
        super.onStart();
        suspendAllThreads = false;
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(receiver, new IntentFilter("NotificationAction"));
    }

    /**
     * Saves the language synchronously with commit so recreate reads it, sets the JVM default
     * locale, and pushes a configuration carrying that locale into the base context's resources.
     */
    private void onLangChange(String lang) {
        Globals.Applang     = lang;
        SharedPreferences appPrefs = getSharedPreferences("SGControlPrefsFile", MODE_PRIVATE); //Получение ссылки на настройки приложения
        appPrefs.edit().putString("language", Globals.Applang).commit(); //Сохранение настроек

        Locale locale       = new Locale(Globals.Applang);
        Locale.setDefault(locale);
        Configuration config  = new Configuration();
        config.locale         = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Only marks the pause; the restart decision is made in onPostResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    /**
     * Every resume asks the status poller for an immediate refresh. After a pause, more than 60 s
     * since the last onStop sends the user through login again: stopped at t, resumed at t+61 s,
     * restart; at t+30 s, polling carries on.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        resumedForFirstTime = true;
        if(isPaused) {
            Long cn = System.currentTimeMillis();
            if((cn - OnStopTS) > 60000)
                ManualRestartApp();
            else
                resumedForFirstTime = true;
        }
        isPaused = false;
        // Starts the status poller if none is alive; it may have exited while suspended.
        periodicallyLoadStatus();
    }

    /**
     * Suspends everything first so late replies are ignored, records the stop time, and stops each
     * poller. Each stop also calls its finish method so open fragments end their waits; the pack
     * stop runs once per type and mode so each fragment variant gets told.
     */
    @Override
    protected void onStop() {
        super.onStop();
        suspendAllThreads = true;
        OnStopTS = System.currentTimeMillis();
        stopCheckLog(55255); stopCheckLog(55512);
        stopCheckMemo(55255); stopLoadStatus();
        stopCheckSDPair(); stopCheckPack(55512, false);
        stopCheckPack(55249, true); stopCheckPack(55249, false);
        stopCheckSDPhones(); stopCheckReadSettings();
        //Отменяем регистрацию Broadcast приемника для обработки сообщений
        LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Loads a device's status on a fresh async client. With firstStatus, SG types send getDefTS,
     * the epoch in UTC, instead of the given ts; SD sends three version strings. The reply and the
     * given state go to LoadStatusHandler, which uses firstStatus to choose between opening the
     * settings screen and refreshing it.
     */
    public void getStatus(final int dt, final String sn, final int uid, final String pin, final String ts, final boolean firstStatus,
                          final String vStatus, final String vInfo, final String vSettings, final int state, final ProgressDialog pb) {
        try {
            RequestParams params = new RequestParams();
            params.put("", String.valueOf(dt));
            params.put("", sn);
            params.put("uid", String.valueOf(uid));
            params.put("pin", pin);
            switch (dt) { //Разбор типов устройств
                case 55249:
                case 55255:
                    params.put("", firstStatus ? getDefTS(): ts); break;
                case 55512:
                    params.put("v_status", vStatus);
                    params.put("v_info", vInfo);
                    params.put("v_settings", vSettings);
                    break;
            }
            String url = String.format(Globals.HexDecryptString(""),
                    "https://cloud.service.example", "android/v2_0") ;
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(30000);
            client.setConnectTimeout(5000);
            client.setURLEncodingEnabled(true);
            client.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());
            client.addHeader("Cookie", sessionID);
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    threadMsg(true, new String(response), firstStatus);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    String msg = getString(R.string.msgErrInQuery);
                    threadMsg(false, msg, firstStatus);
                }

                private void threadMsg(boolean success, String msg, boolean firstS) {
                    Message msgObj = mLoadStatusHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putBoolean("firstStatus", firstS);
                    b.putBoolean("success", success);
                    b.putInt("", dt);
                    b.putString("", sn);
                    b.putInt("state", state);
                    b.putString("Response", msg);
                    msgObj.setData(b);
                    mLoadStatusHandler.sendMessage(msgObj);
                }
            });
        } catch (Exception e) { if(pb != null) pb.cancel(); }
    }

    //Обработчик удаления объекта
    @Override
    public void onMenuItemClickListener(final String sn, final int dt) {
        // Confirms removal, then posts type and serial on a new thread; DropDeviceHandler removes
        // the row on code 0. When isDeviceOnline reports false the method returns without sending
        // anything.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.msgDeleteObj));
        builder.setMessage(getString(R.string.msgDropDevice));
        builder.setPositiveButton(getString(R.string.dialogYES), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                //проверка на доступность устройства
                if(!Globals.isDeviceOnline(getBaseContext())) return;

                //Удаление объекта
                mDialog.setTitle(R.string.msgWait);
                mDialog.show();
                Runnable networkTask = new Runnable() {
                    public void run() {
                        try {
                            RequestParams params = new RequestParams();
                            params.put("", dt);
                            params.put("", sn);

                            String url = String.format(Globals.HexDecryptString(""),
                                    "https://cloud.service.example", "android/v2_0") ;
                            HttpClient.post(url, params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess (int statusCode, Header[] headers, byte[] response){
                                    threadMsg(true, new String(response));
                                }

                                @Override
                                public void onFailure (int statusCode, Header[] headers, byte[] errorResponse, Throwable e){
                                    String msg = getString(R.string.msgUnsuccessfulCreateDevice);
                                    threadMsg(false, msg);
                                }

                                private void threadMsg(boolean success, String msg) {
                                    Message msgObj = mDropDeviceHandler.obtainMessage();
                                    Bundle b = new Bundle();
                                    b.putBoolean("success", success);
                                    b.putString("Response", msg);
                                    b.putString("", sn);
                                    b.putInt("", dt);
                                    msgObj.setData(b);
                                    mDropDeviceHandler.sendMessage(msgObj);
                                }
                            });
                        } catch (Throwable ignored) { }
                    }

                };
                new Thread(networkTask).start();
            }
        });
        builder.setNegativeButton(getString(R.string.dialogNO), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    //Редактирование объекта
    @Override
    public void onEditObjClickListener(String selSN, int selDT, String selTitle, int iconID, int selUID) {
        // Opens the edit screen on the back stack; switchFragment also adds the session id to this
        // bundle.
        Bundle bundle = new Bundle();
        bundle.putString("", selSN);
        bundle.putInt("", selDT);
        bundle.putString("name", selTitle);
        bundle.putInt("iconID", iconID);
        bundle.putInt("", selUID);
        switchFragment(new EditObjFragment(), bundle, "EDIT_OBJ_FRAGMENT", true);
    }

    //Смена PIN-кода объекта
    @Override
    public void onChangePassClickListener(String selSN, int selDT, String PIN, String UID) {
        // Opens the SG PIN change screen with the session, serial, type and uid; the screen sits
        // on the back stack so Back returns to the list.
        Bundle bundle   = new Bundle();
        bundle.putString("", sessionID);
        bundle.putString("", selSN);
        bundle.putInt("", selDT);
        bundle.putString("uid", UID);
        switchFragment(new SGChangePINFragment(), bundle, "SG_CHANGE_PIN_FRAGMENT", true);
    }
    /**
     * Confirms, then posts type, serial and uid to clear the stored PIN on the server;
     * DeletePinHandler's code 0 resets the local pin to "0" through removePIN.
     */
    @Override
    public void onDeletePinClickListener(String sn, int dt, String uid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        // Set the alert dialog title
        builder.setTitle(getString(R.string.msgDeletePin));
        // Display a message on alert dialog
        builder.setMessage(getString(R.string.msg_DeletePin));
        // Set the positive button text and click listener
        builder.setPositiveButton(getString(R.string.dialogYES), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                 dialog.dismiss();
                if (Globals.isDeviceOnline(getBaseContext())) {
                    mDialog.setTitle(R.string.msgWait);
                    mDialog.show();
                    Runnable connectSupport = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                RequestParams params = new RequestParams();
                                params.put("", String.valueOf(dt));
                                params.put("", sn);
                                params.put("uid", uid);
                                HttpClient.post(
                                        String.format(
                                                Globals.HexDecryptString(""),
                                                "https://backend.example",
                                                "android/v2_0"
                                        ),
                                        params, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int code, Header[] headers, byte[] responseBody) {
                                        String str = new String(responseBody);
                                        threadMsg(true, str);
                                    }
                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] error_body, Throwable error) {
                                        String str = getString(R.string.msgUnsuccessfulCreateDevice);
                                        threadMsg(false, str);
                                    }
                                });
                            }catch (Throwable th) {}
                        }
                        private void threadMsg(boolean succ, String msg) {
                            Message msgObj = mDeletePinHandler.obtainMessage();
                            Bundle ob = new Bundle();
                            ob.putBoolean("success", succ);
                            ob.putString("Response", msg);
                            ob.putString("", sn);
                            ob.putInt("", dt);
                            msgObj.setData(ob);
                            mDeletePinHandler.sendMessage(msgObj);
                        }
                    };
                    Thread thread = new Thread(connectSupport);
                    thread.start();
                }
            }
        });
        // Set the negative button text and click listener
        builder.setNegativeButton(getString(R.string.dialogNO), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Create the alert dialog
        AlertDialog dialog = builder.create();
        // Finally, display the alert dialog
        dialog.show();
    }
    /**
     * Confirms the support request. With no stored pin ("0") it opens a screen to collect one;
     * otherwise it sends at once through connectSupport.
     */
    @Override
    public void onConnectSupportClickListener(String sn, int dt, String uid, String pin) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        // Set the alert dialog title
        builder.setTitle(getString(R.string.msgConnectSupport));
        // Display a message on alert dialog
        builder.setMessage(getString(R.string.msg_ConnectSupport));
        // Set the positive button text and click listener
        builder.setPositiveButton(getString(R.string.dialogYES), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (Globals.isDeviceOnline(getBaseContext())) {
                    if (pin.equalsIgnoreCase("0")){
                        Bundle arguments = new Bundle();
                        arguments.putString("", sn);
                        arguments.putInt("", dt);
                        arguments.putString("uid", uid);
                        arguments.putString("pass", pin);
                        switchFragment(new SGConnectSupportFragment(), arguments, "SG_CONNECT_SUPPORT_FRAGMENT",true);
                    }
                    else {
                        mDialog.setTitle(R.string.msgWait);
                        mDialog.show();
                        connectSupport(sn, dt, uid, pin);
                    }
                }
            }
        });
        // Set the negative button text and click listener
        builder.setNegativeButton(getString(R.string.dialogNO), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Create the alert dialog
        AlertDialog dialog = builder.create();
        // Finally, display the alert dialog
        dialog.show();
    }
    /**
     * Posts type, serial, uid and pin through the blocking shared client on a new thread;
     * ConnectSupportHandler reports the outcome and cancels the dialog the caller showed.
     */
    public void connectSupport(final String sn, final int dt, final String uid, final String pin){
            Runnable connectSupport = new Runnable() {
                @Override
                public void run() {
                    try {
                        RequestParams params = new RequestParams();
                        params.put("", String.valueOf(dt));
                        params.put("", sn);
                        params.put("uid", uid);
                        params.put("pin", pin);
                        HttpClient.post(
                                String.format(
                                        Globals.HexDecryptString(""),
                                        "https://backend.example",
                                        "android/v2_0"
                                ),
                                params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int code, Header[] headers, byte[] responseBody) {
                                String str = new String(responseBody);
                                threadMsg(true, str);
                            }
                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] error_body, Throwable error) {
                                String str = getString(R.string.msgUnsuccessfulCreateDevice);
                                threadMsg(false, str);
                            }
                        });
                    }catch (Throwable th) {}
                }
                private void threadMsg(boolean succ, String msg) {
                    Message msgObj = mConnectSupportHandler.obtainMessage();
                    Bundle ob = new Bundle();
                    ob.putBoolean("success", succ);
                    ob.putString("Response", msg);
                    ob.putString("", sn);
                    ob.putInt("", dt);
                    msgObj.setData(ob);
                    mConnectSupportHandler.sendMessage(msgObj);
                    }
                };
            Thread thread = new Thread(connectSupport);
            thread.start();
    }

    /**
     * Confirms, then opens the share screen with the object's serial, type and name, provided
     * isDeviceOnline reports true.
     */
    @Override
    public void onShareObjClickListener(final String sn, final int dt, final String objName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        // Set the alert dialog title
        builder.setTitle(getString(R.string.msgShareDevice));
        // Display a message on alert dialog
        builder.setMessage(getString(R.string.msg_ShareObj));
        // Set the positive button text and click listener
        builder.setPositiveButton(getString(R.string.dialogYES), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (Globals.isDeviceOnline(getBaseContext())) {
                        Bundle arguments = new Bundle();
                        arguments.putString("", sn);
                        arguments.putInt("", dt);
                        arguments.putString("name", objName);
                        switchFragment(new ShareDeviceFragment(), arguments, "SHARE_OBJ_FRAGMENT", true);
                }
            }
        });
        // Set the negative button text and click listener
        builder.setNegativeButton(getString(R.string.dialogNO), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Create the alert dialog
        AlertDialog dialog = builder.create();
        // Finally, display the alert dialog
        dialog.show();
    }
    /**
     * Action 1 selects the accept wording and any other value the cancel wording. The value is
     * posted with type and serial, and ProcessObjHandler reloads the whole list on code 0.
     */
    @Override
    public void onProcessObjClickListener(final String sn, final int dt, final int action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        // Set the alert dialog title
        builder.setTitle(action == 1 ? getString(R.string.msgAcceptObj) : getString(R.string.msgCancelObj));
        // Display a message on alert dialog
        builder.setMessage(action == 1 ? getString(R.string.msg_AcceptObj) : getString(R.string.msg_CancelObj));
        // Set the positive button text and click listener
        builder.setPositiveButton(getString(R.string.dialogYES), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mDialog.setTitle(R.string.msgWait);
                mDialog.show();
                Runnable connectSupport = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            RequestParams params = new RequestParams();
                            params.put("", String.valueOf(dt));
                            params.put("", sn);
                            params.put("", action);
                            HttpClient.post(
                                    String.format(
                                            Globals.HexDecryptString(""),
                                            "https://backend.example",
                                            "android/v2_0"
                                    ),
                                    params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int code, Header[] headers, byte[] responseBody) {
                                    String str = new String(responseBody);
                                    threadMsg(true, str);
                                }
                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] error_body, Throwable error) {
                                    String str = getString(R.string.msgUnsuccessfulCreateDevice);
                                    threadMsg(false, str);
                                }
                            });
                        }catch (Throwable th) {}
                    }
                    private void threadMsg(boolean succ, String msg) {
                        Message msgObj = mProcessObjHandler.obtainMessage();
                        Bundle ob = new Bundle();
                        ob.putBoolean("success", succ);
                        ob.putString("Response", msg);
                        msgObj.setData(ob);
                        mProcessObjHandler.sendMessage(msgObj);
                    }
                };
                Thread thread = new Thread(connectSupport);
                thread.start();
            }
        });
        // Set the negative button text and click listener
        builder.setNegativeButton(getString(R.string.dialogNO), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Create the alert dialog
        AlertDialog dialog = builder.create();
        // Finally, display the alert dialog
        dialog.show();
    }
    /**
     * The switch has already changed on screen when this runs, so the bundle carries !state as
     * oldState; SetSDOutStateHandler uses it to flip the switch back when the device rejects the
     * command.
     */
    @Override
    public void onSwitchChangeListener(final int num, final boolean state, String devNum) {
        mDialog.setMessage(getString(R.string.msgWait));
        mDialog.show();
        try {
            RequestParams params = new RequestParams();
            params.put("", devNum);
            params.put("cmd", 405);
            params.put("", 403);
            params.put("", num);
            params.put("", state ? 1 : 0);
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(30000);
            client.setConnectTimeout(5000);
            client.setURLEncodingEnabled(true);
            client.addHeader("Cookie", getSessionID());
            client.post(String.format(Globals.HexDecryptString(""), "https://backend.example", "android/v2_0"), params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int code, Header[] headers, byte[] responseBody) {
                    String str = new String(responseBody);
                    threadMsg(true, str);
                }
                @Override
                public void onFailure(int code, Header[] headers, byte[] responseBody, Throwable error) {
                    // Failures report the exception message rather than the body, since the
                    // handler only needs it for its own path.
                    threadMsg(false, error.getMessage());
                }
                private void threadMsg(boolean succ, String msg) {
                    Message msgObj = mSetSDOutStateHandler.obtainMessage();
                    Bundle ob = new Bundle();
                    ob.putInt("num", num);
                    ob.putBoolean("success", succ);
                    ob.putBoolean("oldState", !state);
                    ob.putString("msg", msg);
                    msgObj.setData(ob);
                    mSetSDOutStateHandler.sendMessage(msgObj);
                }
            });

        }catch (Exception e){
            mDialog.cancel();
        }
    }

    //---------------------------------------------------------------
    private void setSDOutOldState(int num, boolean state) {
        // Walks from the SD settings screen to its status page; if either is not shown there is
        // nothing to roll back.
        SDDeviceSettingsFragment fDevSett = getSDDevSettingsFragment();
        if (fDevSett != null) {
            SDStatusFragment fSDStatus = fDevSett.getSDStatusFragment();
            if (fSDStatus != null) {
                fSDStatus.setOldOutState(num, state);
            }
        }
    }

    /**
     * Builds the clock dialog. A device time in yyyy-MM-dd HH:mm:ss pre-fills both fields; an
     * empty or unparsable value leaves them blank. The pickers open at a calendar that starts at
     * the current time and follows date picks. Confirming parses both fields and sends the pieces
     * through setTSToDevice.
     */
    private void openDlgDateTime(final String num, String devDateTime) {
        android.app.AlertDialog.Builder builder;
        android.app.AlertDialog alertDialog;
        View promptView = LayoutInflater.from(this).inflate(R.layout.dialog_date_time, null);
        final EditText etDate = promptView.findViewById(R.id.etDate);
        final EditText etTime = promptView.findViewById(R.id.etTime);
        Button btnNow = promptView.findViewById(R.id.btnNow);

        final Calendar calendar = Calendar.getInstance();
        // Uses the language-dependent date pattern without time so the date field matches what
        // getAppDateFmtByLang parses on confirm.
        final SimpleDateFormat dtByLang = getAppDateFmtByLang(false);
        final SimpleDateFormat sdfTime = new SimpleDateFormat("");

        Date dtD;
        SimpleDateFormat sdf;
        try {
            if (!devDateTime.isEmpty()) {
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dtD = sdf.parse(devDateTime);
            etDate.setText(dtByLang.format(dtD));
            etTime.setText(sdfTime.format(dtD));
            }
        } catch (Exception e) {
        }

        // обработчик нажатия на поле etDate
        etDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                new DatePickerDialog(v.getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Stores the picked date in the shared calendar so reopening the picker
                        // shows it; the time picker only writes text.
                        calendar.set(year, month, dayOfMonth);
                        etDate.setText(dtByLang.format(calendar.getTime()));
                     }
                },
                        year, month, day).show();
            }

        });
        // обработчик нажатия на поле etTime
        etTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);

                TimePickerDialog timePickerDialog = new TimePickerDialog(v.getContext(),
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                etTime.setText(String.format("", hourOfDay, minute));
                            }
                        }, hour, minute, true);
                timePickerDialog.show();
            }
        });
        btnNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                etDate.setText(dtByLang.format(calendar.getTime()));
                etTime.setText(sdfTime.format(calendar.getTime()));
            }
        });

        // setup alert builder and view
        builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.msgManualUpdClock));
        builder.setMessage(getString(R.string.msgSetTS));
        builder.setView(promptView);

        // Set the positive button text and click listener
        builder.setPositiveButton(getString(R.string.dialogYES), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // заполнение всех полей
                if (!etDate.getText().toString().trim().isEmpty() &&
                        !etTime.getText().toString().trim().isEmpty()) {
                    try {
                        SimpleDateFormat sdf = getAppDateFmtByLang(false);
                        Date dateTmp = sdf.parse(etDate.getText().toString());
                        Date timeTmp =   new SimpleDateFormat("").parse(etTime.getText().toString());
                        setTSToDevice(num,
                                (String) DateFormat.format("yyyy", dateTmp),
                                (String) DateFormat.format("MM", dateTmp),
                                (String) DateFormat.format("dd", dateTmp),
                                (String) DateFormat.format("HH", timeTmp),
                                (String) DateFormat.format("mm", timeTmp)
                                );
                    } catch (Exception e) {
                        showMsg(getString(R.string.msgErrDateTime));
                    }
                } else {
                    showMsg(getString(R.string.msgErrDateTime));
                    return;
                }
                dialog.dismiss();
            }
        });
        // Set the negative button text and click listener
        builder.setNegativeButton(getString(R.string.dialogNO), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // create alert dialog
        alertDialog = builder.create();
        // show it
        alertDialog.show();
    }
    /**
     * Requests the device clock with cmd 71; SetSDReadClockHandler then opens openDlgDateTime with
     * the returned time, or blank fields if the read failed.
     */
    @Override
    public void onReadClockListener(final String num) {
        mDialog.setMessage(getString(R.string.msgWait));
        mDialog.show();
        try {
            RequestParams params = new RequestParams();
            params.put("", num);
            params.put("cmd", 71);
            params.put("", 70);
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(30000);
            client.setConnectTimeout(5000);
            client.setURLEncodingEnabled(true);
            client.addHeader("Cookie", getSessionID());
            client.post(String.format(Globals.HexDecryptString(""), "https://backend.example", "android/v2_0"), params, new AsyncHttpResponseHandler() {
                private void threadMsg(boolean succ, String msg) {
                    Message msgObj = mSetSDReadClockHandler.obtainMessage();
                    Bundle ob = new Bundle();
                    ob.putBoolean("success", succ);
                    ob.putString("msg", msg);
                    ob.putString("", num);
                    msgObj.setData(ob);
                    mSetSDReadClockHandler.sendMessage(msgObj);
                }
                @Override
                public void onSuccess(int code, Header[] headers, byte[] responseBody) {
                    threadMsg(true, new String(responseBody));
                }
                @Override
                public void onFailure(int code, Header[] headers, byte[] responseBody, Throwable error) {
                    threadMsg(false, error.getMessage());
                }
            });
        }catch (Exception e){
            mDialog.cancel();
        }
    }

    /**
     * Sends cmd 72 with day, month, year, hour and minute as separate text values plus a trailing
     * 0; SetSDUpdClockHandler cancels the dialog and reports errors.
     */
    private void setTSToDevice(String num, String year, String month, String day, String hour, String minute) {
        mDialog.setMessage(getString(R.string.msgWait));
        mDialog.show();
        try {
            RequestParams params = new RequestParams();
            params.put("", num);
            params.put("cmd", 72);
            params.put("", day);
            params.put("", month);
            params.put("", year);
            params.put("", hour);
            params.put("", minute);
            params.put("", 0);
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(30000);
            client.setConnectTimeout(5000);
            client.setURLEncodingEnabled(true);
            client.addHeader("Cookie", getSessionID());
            client.post(String.format(Globals.HexDecryptString(""), "https://backend.example", "android/v2_0"), params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int code, Header[] headers, byte[] responseBody) {
                    String str = new String(responseBody);
                    threadMsg(true, str);
                }
                @Override
                public void onFailure(int code, Header[] headers, byte[] responseBody, Throwable error) {
                    threadMsg(false, error.getMessage());
                }
                private void threadMsg(boolean succ, String msg) {
                    Message msgObj = mSetSDUpdClockHandler.obtainMessage();
                    Bundle ob = new Bundle();
                    ob.putBoolean("success", succ);
                    ob.putString("msg", msg);
                    msgObj.setData(ob);
                    mSetSDUpdClockHandler.sendMessage(msgObj);
                }
            });

        }catch (Exception e){
            mDialog.cancel();
        }
    }

    /**
     * Each lookup finds a fragment by the tag given to switchFragment, returning null when it
     * isn't added; the tags here must match those calls exactly.
     */
    private SGDeviceSettingsFragment getSGDevSettingsFragment(){
        return (SGDeviceSettingsFragment) getSupportFragmentManager().findFragmentByTag("SG_DEVICE_SETTINGS_FRAGMENT");
    }
    private SGZonesFragment getSGZonesFragment(){
        return (SGZonesFragment) getSupportFragmentManager().findFragmentByTag("SG_ZONES_FRAGMENT");
    }
    private EnterInDeviceFragment getEnterInDeviceFragment(){
        return (EnterInDeviceFragment) getSupportFragmentManager().findFragmentByTag("ENTER_IN_DEVICE_FRAGMENT");
    }
    private UserActivityFragment getUserActivityFragment(){
        return (UserActivityFragment) getSupportFragmentManager().findFragmentByTag("USER_ACTIVITY_FRAGMENT");
    }
    private NewAccountFragment getNewAccountFragment(){
        return (NewAccountFragment) getSupportFragmentManager().findFragmentByTag("NEW_ACCOUNT_FRAGMENT");
    }
    public DeactivateProfileFragment getDeactivateProfileFragment(){
        return (DeactivateProfileFragment) getSupportFragmentManager().findFragmentByTag("DEACTIVATE_PROFILE_FRAGMENT");
    }
    private ChangePassFragment getChangePassFragment(){
        return (ChangePassFragment) getSupportFragmentManager().findFragmentByTag("CHANGE_PASS_FRAGMENT");
    }
    public SGRegistrationFragment getSGRegFragment(){
        return (SGRegistrationFragment) getSupportFragmentManager().findFragmentByTag("SG_REG_FRAGMENT");
    }
    public SDRegistrationFragment getSDRegFragment(){
        return (SDRegistrationFragment) getSupportFragmentManager().findFragmentByTag("SD_REG_FRAGMENT");
    }
    private AboutFragment getAboutFragment(){
        return (AboutFragment) getSupportFragmentManager().findFragmentByTag("ABOUT_FRAGMENT");
    }
    private SettingsFragment getSettingsFragment(){
        return (SettingsFragment) getSupportFragmentManager().findFragmentByTag("SETTINGS_FRAGMENT");
    }
    private SharedObjsFragment getSharedObjsFragment(){
        return (SharedObjsFragment) getSupportFragmentManager().findFragmentByTag("SHARED_OBJS_FRAGMENT");
    }


    private DeviceRegistrationFragment getDeviceRegistrationFragment() {
        return (DeviceRegistrationFragment) this.getSupportFragmentManager()
                .findFragmentByTag("DEVICE_REGISTRATION_FRAGMENT");
    }

    public SDDeviceSettingsFragment getSDDevSettingsFragment() {
        return (SDDeviceSettingsFragment) this.getSupportFragmentManager()
                .findFragmentByTag("SD_DEVICE_SETTINGS_FRAGMENT");
    }

    public SGOneMenuSettFragment getSGOneMenuSettFragment() {
        return (SGOneMenuSettFragment) this.getSupportFragmentManager()
                .findFragmentByTag("SG_ONE_MENU_SETT_FRAGMENT");
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return super.onMenuOpened(featureId, menu);
    }


    public String getSessionID() {
        return sessionID;
    }


    /**
     * Drops the SG user list loaded for the settings screen being closed.
     */
    private void clearData() {
        usersL.clear();
    }


    /**
     * Back first closes an open drawer. With a fragment in frame_layout it stops the pollers tied
     * to that screen's tag and then pops it. With no fragment it asks before exiting: online it
     * logs out, offline it drops the headers and finishes.
     */
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
            if (fragment != null) {
                String fTag = fragment.getTag();
                if (fTag != null) {
                    // Leaving SG settings stops its log, memo, status, read-settings and both pack
                    // pollers, and forgets an unremembered PIN so the next entry asks for it
                    // again.
                    if (fTag.equalsIgnoreCase("SG_DEVICE_SETTINGS_FRAGMENT")) {
                        stopCheckLog(55255);

                        stopCheckMemo(55255);
                        stopLoadStatus();
                        stopCheckReadSettings();

                        stopCheckPack(55249, true);
                        stopCheckPack(55249, false);

                        clearData();
                        MainInfo.Objs objInfo = getObjInfo();
                        if (objInfo != null) {
                            if (objInfo.RememberPass != 1) {
                                setPINToObj(objInfo.dt, objInfo.sn, "0");
                            }
                        }
                    } else if (fTag.equalsIgnoreCase("SD_DEVICE_SETTINGS_FRAGMENT")) {
                        stopCheckSDPhones();
                        stopCheckPack(55512, false);
                        stopCheckLog(55512);
                        stopLoadStatus();
                    }

                    // Leaving the one-channel menu ends the lock keep-alive and releases the
                    // exclusive lock through the SG settings page.
                    if (fTag.equalsIgnoreCase("SG_ONE_MENU_SETT_FRAGMENT")) {
                        stopLockProcess();
                    }

                    // Leaving SD registration tells the fragment to cancel pairing before the pair
                    // poller is stopped.
                    if (fTag.equalsIgnoreCase("SD_REG_FRAGMENT")) {
                        ((SDRegistrationFragment) fragment).sendCancelPair();
                        stopCheckSDPair();
                    }
                }

                super.onBackPressed();
            } else {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle(getString(R.string.msgExitConfirmation));
                adb.setMessage(getString(R.string.msgExitApp));
                adb.setPositiveButton(getString(R.string.dialogYES),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                if (Globals.isDeviceOnline(getBaseContext())) {
                                    logOut(false);
                                } else {
                                    HttpClient.removeAllHeaders();
                                    finish();
                                }
                            }
                        });

                adb.setNegativeButton(getString(R.string.dialogNO),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog ad = adb.create();
                ad.show();
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The logout action item is consumed without doing anything here; logout runs from the
        // drawer entry.
        if (id == R.id.action_logout) {
            return true;
        } else if (id == android.R.id.home) {
            this.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Keeps the drawer icon in step with the new configuration and re-applies the saved language.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        toggle.onConfigurationChanged(newConfig);

        SharedPreferences sp = getSharedPreferences("SGControlPrefsFile", MODE_PRIVATE);
        onLangChange(sp.getString("language", ""));
    }


    /**
     * Dispatches drawer entries and closes the drawer. Returning false leaves the tapped entry
     * unhighlighted.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_add_obj:
                createNewObj();
                break;

            case R.id.nav_objs_list:
                objsList();
                break;

            case R.id.nav_profile:
                editUser();
                break;

            case R.id.nav_change_pass:
                changePass();
                break;

            case R.id.nav_shared_objs:
                sharedObjs();
                break;

            case R.id.nav_settings:
                settings();
                break;

            case R.id.nav_about:
                aboutInfo();
                break;

            case R.id.nav_user_activity:
                userActivity();
                break;

            case R.id.nav_logout:
                logOut(true);
                break;
        }

        DrawerLayout drawer = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return false;
    }


    /**
     * Replaces the current fragment only when one exists and addToStack is false; otherwise it
     * adds on top. Both paths push a back stack entry named by the tag, which
     * popBackStackImmediate(tag, INCLUSIVE) relies on. The session id goes into any non-null args,
     * and an IllegalStateException from a commit after onSaveInstanceState is caught and printed.
     */
    public void switchFragment(Fragment fragment, Bundle args, String fragmentTag,
                               boolean addToStack) {
        try {
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            if (this.getSupportFragmentManager().findFragmentById(R.id.frame_layout) != null
                    && !addToStack) {
                ft.replace(R.id.frame_layout, fragment, fragmentTag);
            } else {
                ft.add(R.id.frame_layout, fragment, fragmentTag);
            }

            if (args != null) {
                args.putString("", sessionID);
                fragment.setArguments(args);
            }
            ft.addToBackStack(fragmentTag);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Non-cancelable message dialog; the button only closes it, so the caller keeps going at once.
     */
    public void showMsg(String str) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage(str).setCancelable(false).setPositiveButton("",
                new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dialog,
                                        final int id) {

                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();
    }


    /**
     * Numbers new objects after the current count: with three objects in the list the default name
     * ends in 4.
     */
    public String getDefaultObjName() {
        return this.getString(R.string.defaultObjName) + "" + (this.objsL.size() + 1);
    }


    /**
     * Posts the logout on a new thread. The reply reaches LogoutHandler with btnLogout only on
     * success, so a failed request never restarts the app. The progress dialog is local and stays
     * up until finish() removes the activity.
     */
    public void logOut(final boolean btnLogout) {
        try {
            Runnable rTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        RequestParams httpParams = new RequestParams();
                        HttpClient.post(String.format(Globals.HexDecryptString
                                (""), "https://api.device-service.example",
                                "android/v2_0"), httpParams, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                threadMsg(btnLogout, true);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                                  Throwable error) {
                                threadMsg(false, false);
                            }
                        });
                    } catch (Throwable t) {

                    }
                }


                private void threadMsg(boolean btnLogout, boolean success) {
                    Message msgObj = mLogoutHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putBoolean("btnLogout", btnLogout);
                    b.putBoolean("success", success);
                    msgObj.setData(b);
                    mLogoutHandler.sendMessage(msgObj);
                }
            };
            new Thread(rTask).start();

            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.msgLoginOff));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {
            this.showMsg(this.getString(R.string.msgUnsuccessfulLogOut));
        }
    }


    /**
     * Opens the login screen with the LogOut extra; finishing this activity is left to the caller.
     */
    protected void RestartApp(boolean logOut) {
        Intent startScreen = new Intent(this, LoginActivity.class);
        startScreen.putExtra("LogOut", logOut);
        startActivity(startScreen);
    }


    /**
     * Several error handlers can call this for one stale session; the isFinishing check makes sure
     * login is launched once.
     */
    public void ManualRestartApp() {
        if (isFinishing()) {
            return;
        }

        RestartApp(false);
        finish();
    }


    /**
     * Tells the login screen to wipe data, then clears the saved credentials with a synchronous
     * commit so they are gone before this activity finishes.
     */
    public void ClearAndRestartApp() {
        Intent startScreen = new Intent(this, LoginActivity.class);
        startScreen.putExtra("LogOut", true);
        startScreen.putExtra("ClearAllData", true);
        startActivity(startScreen);

        SharedPreferences sp = getSharedPreferences("SGControlPrefsFile", MODE_PRIVATE);
        sp.edit().putString("username", "").
                putString("password", "").
                putBoolean("login_remember", false).commit();

        finish();
    }


    /**
     * Does nothing if the registration screen is already shown; otherwise it replaces the current
     * fragment rather than stacking a new one.
     */
    private void createNewObj() {
        Fragment fragment = getDeviceRegistrationFragment();
        if (fragment != null) {
            return;
        }

        Bundle bundle = new Bundle();
        this.switchFragment(new DeviceRegistrationFragment(), bundle,
                "DEVICE_REGISTRATION_FRAGMENT", false);
    }


    /**
     * Detaches the old adapter, builds a new one on the given list, wires every row-action
     * listener to this activity, and sorts by name and status. A null list leaves the current
     * adapter alone.
     */
    private void setListAdapter(ArrayList<MainInfo.Objs> objsList) {
        if (objsList != null) {
            ObjListAdapter objListAdapter = (ObjListAdapter) lvObj.getAdapter();
            if (objListAdapter != null) {
                lvObj.setAdapter(null);
            }

            objListAdapter = new ObjListAdapter(this, objsList);
            objListAdapter.setCustomMenuItemClickListner(this);
            objListAdapter.setCustomEditObjClickListner(this);
            objListAdapter.setCustomChangePassClickListner(this);
            objListAdapter.setCustomDeletePinClickListner(this);
            objListAdapter.setCustomConnectSupportClickListener(this);
            objListAdapter.setCustomShareObjClickListener(this);
            objListAdapter.setCustomProcessObjClickListener(this);
            lvObj.setAdapter(objListAdapter);
            objListAdapter.sort(objListAdapter.nameAndStatusCompare);
        }
    }


    /**
     * Reloads the object list on a new thread; ObjsListHandler replaces objsL and the adapter on
     * code 0.
     */
    public void objsList() {
        try {
            Runnable rTask = new Runnable() {
                public void run() {
                    try {
                        RequestParams httpParams = new RequestParams();
                        HttpClient.post(String.format(Globals.HexDecryptString
                                (""), "https://api.device-service.example",
                                "android/v2_0"), httpParams, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                String response = new String(responseBody);
                                threadMsg(response, true);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                                  Throwable error) {
                                String response = getString(R.string.msgErrInQuery);
                                threadMsg(response, false);
                            }
                        });
                    } catch (Throwable t) {

                    }
                }


                private void threadMsg(String response, boolean success) {
                    Message msgObj = mObjsListHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putString("response", response);
                    b.putBoolean("success", success);
                    msgObj.setData(b);
                    mObjsListHandler.sendMessage(msgObj);
                }
            };
            new Thread(rTask).start();
        } catch (Exception e) {
            this.showMsg(this.getString(R.string.msgErrInQuery));
        }
    }


    /**
     * Appends to the adapter only; objsL is not updated here.
     */
    public void addNewDevice(MainInfo.Objs newObj) {
        ObjListAdapter listAdapter = (ObjListAdapter) lvObj.getAdapter();

        if (listAdapter != null && newObj != null) {
            listAdapter.add(newObj);
            listAdapter.notifyDataSetInvalidated();
        }
    }


    /**
     * Compares serials as numbers, so "007" and "7" match. Only the first match with the same type
     * is removed, and the selection is cleared if it was that object so pollers stop on it. A
     * non-numeric serial throws NumberFormatException.
     */
    public void removeDevice(String sn, int dt) {
        ObjListAdapter listAdapter = (ObjListAdapter) lvObj.getAdapter();

        if (listAdapter != null) {
            for (int i = 0; i < listAdapter.getCount(); i++) {
                MainInfo.Objs obj = listAdapter.getItem(i);
                if (obj != null && Long.parseLong(sn) == Long.parseLong(obj.sn) && dt == obj.dt) {
                    listAdapter.remove(obj);

                    if (selectedObjI != null) {
                        if (Long.parseLong(sn) == Long.parseLong(selectedObjI.sn) && dt == selectedObjI.dt) {
                            selectedObjI = null;
                        }
                    }
                    break;
                }
            }

            listAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Updates the first adapter entry with the same type and numeric serial; "0" is the value
     * meaning no stored PIN.
     */
    public void setPINToObj(int dt, String sn, String pin) {
        ObjListAdapter listAdapter = (ObjListAdapter) lvObj.getAdapter();

        if (listAdapter != null) {
            for (int i = 0; i < listAdapter.getCount(); i++) {
                MainInfo.Objs obj = listAdapter.getItem(i);
                if (obj != null && obj.dt == dt && Long.parseLong(obj.sn) == Long.parseLong(sn)) {
                    obj.pin = pin;
                    break;
                }
            }

            listAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Same match rule as setPINToObj, storing a uid for later connect requests.
     */
    public void setUIDToObj(int dt, String sn, int uid) {
        ObjListAdapter listAdapter = (ObjListAdapter) lvObj.getAdapter();

        if (listAdapter != null) {
            for (int i = 0; i < listAdapter.getCount(); i++) {
                MainInfo.Objs obj = listAdapter.getItem(i);
                if (obj != null && obj.dt == dt && Long.parseLong(obj.sn) == Long.parseLong(sn)) {
                    obj.uid = uid;
                    break;
                }
            }

            listAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Same match rule; 1 means remember the PIN and -1 means ask again.
     */
    public void setRememberPINToObj(int dt, String sn, int rememberPass) {
        ObjListAdapter listAdapter = (ObjListAdapter) lvObj.getAdapter();

        if (listAdapter != null) {
            for (int i = 0; i < listAdapter.getCount(); i++) {
                MainInfo.Objs obj = listAdapter.getItem(i);
                if (obj != null && obj.dt == dt && Long.parseLong(obj.sn) == Long.parseLong(sn)) {
                    obj.RememberPass = rememberPass;
                    break;
                }
            }

            listAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Unlike the setters above it does not stop at the first match, so every entry with the same
     * type and serial is updated.
     */
    public void editObjInfo(int dt, String sn, String name, int iconIdx, int ntf) {
        ObjListAdapter listAdapter = (ObjListAdapter) lvObj.getAdapter();

        if (listAdapter != null) {
            for (int i = 0; i < listAdapter.getCount(); i++) {
                MainInfo.Objs obj = listAdapter.getItem(i);
                if (obj != null && Long.parseLong(sn) == Long.parseLong(obj.sn) && dt == obj.dt) {
                    obj.name = name;
                    obj.iconIdx = iconIdx;
                    obj.ntf = ntf;
                }
            }
            listAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Maps the three type codes to entries 0, 1 and 2 of arrDevType and any other code to an empty
     * string.
     */
    public String getDTByID(int id) {
        switch (id) {
            case 55255:
                return this.getResources().getStringArray(R.array.arrDevType)[0];
            case 55512:
                return this.getResources().getStringArray(R.array.arrDevType)[1];
            case 55249:
                return this.getResources().getStringArray(R.array.arrDevType)[2];
            default:
                return "";
        }
    }


    /**
     * Returns selectedObjI itself, not the list entry, and only while a list entry with the same
     * type and numeric serial exists; otherwise null, which makes the pollers and threadMsg skip
     * their work.
     */
    public MainInfo.Objs getObjInfo() {
        for (int i = 0; i < objsL.size(); i++) {
            MainInfo.Objs obj = objsL.get(i);
            if (selectedObjI != null && obj.dt == selectedObjI.dt
                    && Long.parseLong(obj.sn) == Long.parseLong(selectedObjI.sn)) {
                return selectedObjI;
            }
        }

        return null;
    }


    /**
     * Returns the list entry itself, so changes made through it show in the list after the adapter
     * is notified.
     */
    public MainInfo.Objs getObjInfo(String SN, int DT) {
        for (int i = 0; i < objsL.size(); i++) {
            MainInfo.Objs obj = objsL.get(i);
            if (obj.dt == DT && Long.parseLong(obj.sn) == Long.parseLong(SN)) {
                return obj;
            }
        }

        return null;
    }


    /**
     * Formats in the device's default time zone, unlike getDefTS.
     */
    public String getISOTS(Date dateTime) {
        SimpleDateFormat sdfDate = new SimpleDateFormat
                (Globals.DEF_ISO8601_SHORT_DATEFORMAT);
        return sdfDate.format(dateTime);
    }


    /**
     * Formats Date(0) in UTC, the Unix epoch instant, in the short ISO pattern; getStatus sends it
     * on the first status request and nullObjTSChanges uses it to reset a stored ts.
     */
    public String getDefTS() {
        SimpleDateFormat sdfDate = new SimpleDateFormat
                (Globals.DEF_ISO8601_SHORT_DATEFORMAT);
        sdfDate.setTimeZone(TimeZone.getTimeZone("UTC"));

        return sdfDate.format(new Date(0));
    }


    private void aboutInfo() {
        Fragment fragment = getAboutFragment();
        if (fragment != null) {
            return;
        }

        Bundle bundle = new Bundle();
        this.switchFragment(new AboutFragment(), bundle, "ABOUT_FRAGMENT", true);
    }


    /**
     * Skips if the profile screen is already shown; otherwise it loads the profile, and
     * GetUserHandler opens the screen in edit mode with the returned fields.
     */
    private void editUser() {
        Fragment fragment = getNewAccountFragment();
        if (fragment != null) {
            return;
        }

        try {
            mDialog.setTitle(R.string.msgWait);
            mDialog.show();

            Runnable rTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        RequestParams httpParams = new RequestParams();
                        HttpClient.post(String.format(Globals.HexDecryptString
                                (""), "https://api.device-service.example",
                                "android/v2_0"), httpParams, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                String response = new String(responseBody);
                                threadMsg(true, response);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                                  Throwable error) {
                                String response = getString(R.string.msgErrInQuery);
                                threadMsg(false, response);
                            }
                        });
                    } catch (Throwable t) {
                        mDialog.cancel();
                    }
                }


                private void threadMsg(boolean success, String response) {
                    Message msgObj = mGetUserHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putBoolean("success", success);
                    b.putString("Response", response);
                    msgObj.setData(b);
                    mGetUserHandler.sendMessage(msgObj);
                }
            };
            new Thread(rTask).start();
        } catch (Exception e) {
            mDialog.cancel();
        }
    }


    private void changePass() {
        Fragment fragment = getChangePassFragment();
        if (fragment != null) {
            return;
        }

        Bundle bundle = new Bundle();
        this.switchFragment(new ChangePassFragment(), bundle,
                "CHANGE_PASS_FRAGMENT", true);
    }


    /**
     * Starts a status poller only if none is running; a thread that ended after a suspension is
     * replaced by a new one.
     */
    private void periodicallyLoadStatus() {
        if (tLoadStatus == null || !tLoadStatus.isAlive()) {
            tLoadStatus = new Thread(runnableLoadStatus);
            tLoadStatus.start();
        }
    }


    /**
     * Interrupts the poller, which ends at its next Thread.sleep; the reference is kept, and
     * periodicallyLoadStatus's isAlive check decides whether to start again.
     */
    private void stopLoadStatus() {
        if (tLoadStatus != null) {
            if (tLoadStatus.isAlive()) {
                tLoadStatus.interrupt();

            }
        }
    }


    /**
     * Returns at once unless recID is set. The first request goes out 10 s after the start. Each
     * round builds its own blocking client, so rounds never overlap, and a slow reply only delays
     * the next round.
     */
    public void startCheckLogTimer(final int DT) {
        if (this.recID.isEmpty()) {
            return;
        }

        try {
            // Polls the server every 10 seconds until the log is ready
            final Runnable rTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        Long buff = System.currentTimeMillis();
                        while (!logIsReady) {
                            Long now = System.currentTimeMillis();
                            // Example: started at t=0, polls near t=10 s, 20 s and so on, checking
                            // every 100 ms; while suspended a round is skipped but the timer still
                            // resets.
                            if ((now - buff) >= 10000) {
                                if (!suspendAllThreads) {
                                    RequestParams httpParams = new RequestParams();
                                    httpParams.put("", recID);

                                    SyncHttpClient HttpClient = new SyncHttpClient();
                                    HttpClient.setTimeout(30000);
                                    HttpClient.setConnectTimeout(5000);
                                    HttpClient.setURLEncodingEnabled(true);
                                    HttpClient.addHeader("Cookie", sessionID);
                                    HttpClient.post(String.format(Globals.HexDecryptString
                                            (""), "https://api.device-service.example",
                                            "android/v2_0"), httpParams, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                            String response = new String(responseBody);
                                            threadMsg(true, response);
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                                              Throwable error) {
                                            // A failed request passes the raw body, or an empty
                                            // string, with success false; CheckLogHandler then
                                            // ends the log wait.
                                            String response = responseBody != null ? new String(responseBody) : "";
                                            threadMsg(false, response);
                                        }
                                    });
                                }

                                buff = now;
                            }

                            Thread.sleep(100);
                        }
                    } catch (Throwable t) {

                    }
                }


                private void threadMsg(final boolean success, final String response) {
                    Message msgObj = mCheckLogHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putBoolean("success", success);
                    b.putString("response", response);
                    // The memo flag and type travel with the result because the log and memo
                    // pollers both use a CheckLogHandler.
                    b.putBoolean("memo", false);
                    b.putInt("", DT);
                    msgObj.setData(b);
                    mCheckLogHandler.sendMessage(msgObj);
                }
            };
            tCheckLog = new Thread(rTask);
            tCheckLog.start();
        } catch (Exception e) {

        }
    }

    /**
     * The memo twin of startCheckLogTimer: it sends recIDMemo, stops on memoIsReady and marks its
     * results as memo.
     */
    public void startCheckMemoTimer(final int dt){
        if(recIDMemo.isEmpty()) return;
        try {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        // poll the server every 10 seconds until the memo is complete
                        Long lTS = System.currentTimeMillis();
                        while (!memoIsReady) {
                            Long newTS = System.currentTimeMillis();

                            long iDTS = newTS - lTS;
                            if (iDTS >= 10 * 1000l) {
                                if(!suspendAllThreads) {
                                    RequestParams params = new RequestParams();
                                    params.put("", recIDMemo);
                                    final SyncHttpClient logClient = new SyncHttpClient();
                                    logClient.setTimeout(30000);
                                    logClient.setConnectTimeout(5000);
                                    logClient.setURLEncodingEnabled(true);
                                    logClient.addHeader("Cookie", sessionID);

                                    logClient.post(String.format(Globals.HexDecryptString(""), "https://service.example", "android/v2_0"), params, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                            String res = new String(bytes);
                                            threadMsg(true, res);
                                        }

                                        @Override
                                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                            String res = bytes != null ? new String(bytes) : "";
                                            threadMsg(false, res);
                                        }
                                    });
                                }
                                lTS = newTS;
                            }
                            Thread.sleep(100);
                        }
                    } catch(Throwable e){}
                }
                private void threadMsg(boolean success,String response) {
                    Message msg = mCheckMemoHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putBoolean("success", success);
                    b.putString("response", response);
                    b.putBoolean("memo",true);
                    b.putInt("", dt);
                    msg.setData(b);
                    mCheckMemoHandler.sendMessage(msg);
                }
            };
            tCheckMemo = new Thread(r);
            tCheckMemo.start();
        } catch(Exception e){}
    }

    /**
     * Clearing the id and calling finishLog, which sets logIsReady, ends the loop even if the
     * interrupt arrives between sleeps.
     */
    private void stopCheckLog(int dt){
        recID = "";
        if((tCheckLog != null) && tCheckLog.isAlive()) tCheckLog.interrupt();
        finishLog(dt, false);
    }

    private void stopCheckMemo(int dt){
        recIDMemo = "";
        if((tCheckMemo != null) && tCheckMemo.isAlive()) tCheckMemo.interrupt();
        finishLog(dt, true);
    }

    /**
     * Marks the log done, but not the memo, whose flag CheckLogHandler sets, and hands the entries
     * to the page for the type. For 55512 the memo flag is ignored and the SD log page is used.
     */
    public void fillLog(int dt, ArrayList<MainInfo.Log> arrLog, boolean isMemo){
        if (!isMemo) logIsReady = true;
        switch (dt){
            case 55255:
                SGDeviceSettingsFragment sgDevSettingsFragment = getSGDevSettingsFragment();
                if(sgDevSettingsFragment != null){
                    if(isMemo){
                        SGMemoFragment sgMemoFragment = sgDevSettingsFragment.getSGMemoFragment();
                        if(sgMemoFragment != null) sgMemoFragment.refresh(arrLog);
                    } else {
                        SGLogFragment sgLogFragment = sgDevSettingsFragment.getSGLogFragment();
                        if(sgLogFragment != null) sgLogFragment.refresh(arrLog);
                    }
                }
                break;
            case 55512:
                SDDeviceSettingsFragment sdDevSettingsFragment = getSDDevSettingsFragment();
                if(sdDevSettingsFragment != null){
                    SDLogFragment sdLogFragment = sdDevSettingsFragment.getSDLogFragment();
                    if(sdLogFragment != null) sdLogFragment.refresh(arrLog);
                }
                break;
            default: break;
        }
    }

    /**
     * Sets the matching ready flag so its poll loop exits, then tells the log or memo page to stop
     * waiting; types other than 55255 and 55512 only set the flag.
     */
    public void finishLog(int dt, boolean isMemo){
        if(isMemo) {
            memoIsReady = true;
        } else {
            logIsReady = true;
        }
        switch (dt){
            case 55255:
                SGDeviceSettingsFragment sgDevSettingsFragment = getSGDevSettingsFragment();
                if(sgDevSettingsFragment != null){
                    if(isMemo){
                        SGMemoFragment sgMemoFragment = sgDevSettingsFragment.getSGMemoFragment();
                        if(sgMemoFragment != null) sgMemoFragment.finish();
                    } else {
                        SGLogFragment sgLogFragment = sgDevSettingsFragment.getSGLogFragment();
                        if(sgLogFragment != null) sgLogFragment.finish();
                    }
                }
                break;
            case 55512:
                SDDeviceSettingsFragment sdDevSettingsFragment = getSDDevSettingsFragment();
                if(sdDevSettingsFragment != null){
                    SDLogFragment sdLogFragment = sdDevSettingsFragment.getSDLogFragment();
                    if(sdLogFragment != null) sdLogFragment.finish();
                }
                break;
            default: break;
        }
    }

    /**
     * Ends the pair poll and the registration screen's wait. On success it pops back to the list
     * and marks the new serial so the next object-list reply opens its edit screen.
     */
    public void finishSDPair(boolean success, String newSN){
        sdPairIsReady = true;

        SDRegistrationFragment sdRegFragment = getSDRegFragment();
        if(sdRegFragment != null) sdRegFragment.finish(success);

        if(success){
            openObjectsFragment();
            newAddedSN = newSN;
            editNewAddedObj = true;
        }
    }

    /**
     * Resetting ts to the epoch value makes the next status poll send the same default timestamp
     * as a first request.
     */
    public void nullObjTSChanges(){
        if(selectedObjI != null) selectedObjI.ts = getDefTS();
    }

    /**
     * Applang selects a day-first dotted pattern for one value and a month-first slash pattern
     * with 12-hour time and an AM/PM marker for all others; the flag adds the time part.
     */
    public SimpleDateFormat getAppDateFmtByLang(boolean isWithTimeP){
        SimpleDateFormat format = null;
        switch(Globals.Applang){
            case "":
                format = new SimpleDateFormat(isWithTimeP?"dd.MM.yyyy HH:mm:ss":"dd.MM.yyyy");
                break;
            default:
                format = new SimpleDateFormat(isWithTimeP?"M/dd/yyyy h:mm:ss a":"M/dd/yyyy");
                break;
        }
        return format;
    }
    /**
     * Starts from a cleared calendar, so a string that fails to parse returns the epoch rather
     * than the current time.
     */
    public static Calendar getCalendarFromISO(String str){
        Calendar calendar = Calendar.getInstance();
        calendar.clear();

        SimpleDateFormat dateFormat = new SimpleDateFormat(Globals.DEF_ISO8601_DATEFORMAT);
        Date newDate;

        try {
            newDate = dateFormat.parse(str);
            if(newDate != null) calendar.setTime(newDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return calendar;
    }
    /**
     * -1 means no message: resourceErrorByCode returns -1 for code 96 after starting the restart.
     */
    @Override
    public void showMsg(int resID) {
        if(resID != -1) showMsg(getString(resID));
    }

    /**
     * Stores a copy so later changes to the caller's array don't reach this list.
     */
    public void setGroupsNames(String[] arrNameGroups){
        groupsNames = arrNameGroups.clone();
    }
    public String[] getGroupsNames(){ return groupsNames;}

    /**
     * Fetches firmware, hardware, media and account details for the selected device;
     * GetDevInfoHandler copies them into selectedObjI and refreshes the SG info page.
     */
    private void getDevInfo(final int dt, final String sn, final int uid, final String pin){
        try {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        RequestParams params = new RequestParams();
                        params.put("", dt);
                        params.put("", sn);
                        params.put("uid", uid);
                        params.put("pin", pin);

                        HttpClient.post(String.format(Globals.HexDecryptString(""), "https://service.example", "android/v2_0"), params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                String res = new String(bytes);
                                threadMsg(true, res);
                            }

                            @Override
                            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                String msg = getString(R.string.msgErrInQuery);
                                threadMsg(false, msg);
                            }
                        });
                    } catch (Throwable e) {}
                }
                private void threadMsg(boolean success,String response){
                    Message msg=mGetDevInfoHandler.obtainMessage();
                    Bundle b=new Bundle();
                    b.putBoolean("success",success);
                    b.putInt("",dt);
                    b.putString("Response",response);
                    msg.setData(b);
                    mGetDevInfoHandler.sendMessage(msg);
                }
            };
            new Thread(r).start();
        } catch(Exception e){}
    }

    /**
     * Sets the stored PIN of the first match to "0", so the next tap on that row asks for it
     * again.
     */
    public void removePIN(String SN, int DT){
        ObjListAdapter adapter = (ObjListAdapter) lvObj.getAdapter();
        if(adapter == null) return;

        for(int i=0; i<adapter.getCount(); i++){
            MainInfo.Objs obj = adapter.getItem(i);
            if(obj == null) continue;
            if(!(Long.parseLong(SN) == Long.parseLong(obj.sn) && (DT == obj.dt))) continue;
            obj.pin = "0";
            break;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows an alert for an incoming notification. Intents without id or type, or for another
     * user, are dropped. The state selects the icon and text. If the device's settings screen is
     * not open, or another device is selected, the dialog offers to open it; otherwise it only
     * informs. Any parse error is caught and printed.
     */
    public void showAlertNotification(Intent intent){
        try {
            String title = intent.getStringExtra("title");

            String id = intent.getStringExtra("");
            String dt = intent.getStringExtra("");
            String state = intent.getStringExtra("");
            String zoneName = intent.getStringExtra("");
            String groupNo = intent.getStringExtra("");
            String objName = intent.getStringExtra("");
            if(intent.hasExtra("")){
                intent.getStringExtra("");
            }

            if(id == null || dt == null) return;

            if(UID.equalsIgnoreCase(intent.getStringExtra(""))) {
                int iDT = Integer.parseInt(dt);

                String textState = "";
                String msgResult;
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder.setIcon(R.drawable.ntf_troubles);

                if (state.equalsIgnoreCase("armed")) {
                    builder.setIcon(R.drawable.ntf_armed);
                    textState = getString(R.string.armed);
                } else if (state.equalsIgnoreCase("sleep-armed")) {
                    builder.setIcon(R.drawable.ntf_armsleep);
                    textState = getString(R.string.armNight);
                } else if (state.equalsIgnoreCase("stay-armed")) {
                    builder.setIcon(R.drawable.ntf_armstay);
                    textState = getString(R.string.armStay);
                } else if (state.equalsIgnoreCase("disarmed")) {
                    builder.setIcon(R.drawable.ntf_disarmed);
                    textState = getString(R.string.disarmed);
                } else if (state.equalsIgnoreCase("alarm")) {
                    builder.setIcon(R.drawable.ntf_alarms);
                    textState = getString(R.string.alarm);
                } else if (state.equalsIgnoreCase("ac-lost")) {
                    textState = getString(R.string.ntfTroubleACLost);
                } else if (state.equalsIgnoreCase("aux-short")) {
                    textState = getString(R.string.ntfTroubleAUXShort);
                } else if (state.equalsIgnoreCase("")) {
                    textState = getString(R.string.ntfTroubleAUXLow);
                } else if (state.equalsIgnoreCase("")) {
                    textState = getString(R.string.ntfTroubleBATHi);
                } else if (state.equalsIgnoreCase("")) {
                    textState = getString(R.string.ntfTroubleBATLow);
                } else if (state.equalsIgnoreCase("")) {
                    textState = getString(R.string.ntfTroubleBATLost);
                } else if (state.equalsIgnoreCase("lost-rfid")) {
                    textState = getString(R.string.ntfTroubleRFIDLost);
                } else if (state.equalsIgnoreCase("")) {
                    textState = getString(R.string.ntfTroubleKBDLost);
                } else if (state.equalsIgnoreCase("lost-exp")) {
                    textState = getString(R.string.ntfTroubleEXPLost);
                } else if (state.equalsIgnoreCase("")) {
                    textState = String.format(getString(R.string.ntfIn1_On), (iDT == 55512 ? zoneName : ""));
                } else if (state.equalsIgnoreCase("")) {
                    textState = String.format(getString(R.string.ntfIn2_On), (iDT == 55512 ? zoneName : ""));
                } else if (state.equalsIgnoreCase("")) {
                    textState = String.format(getString(R.string.ntfIn3_On), (iDT == 55512 ? zoneName : ""));
                } else if (state.equalsIgnoreCase("")) {
                    textState = String.format(getString(R.string.ntfIn4_On), (iDT == 55512 ? zoneName : ""));
                } else if (state.equalsIgnoreCase("")) {
                    textState = getString(R.string.ntfTroubleAC_OK);
                } else if (state.equalsIgnoreCase("")) {
                    textState = getString(R.string.ntfTroubleBATT_OK);
                } else if (state.equalsIgnoreCase("lost-wl-exp")) {
                    textState = getString(R.string.ntfTroubleWL_EXPLost);
                } else if (state.equalsIgnoreCase("")) {
                    textState = getString(R.string.ntfTroubleWL_PIRLost);
                } else if (state.equalsIgnoreCase("lost-wl-multi")) {
                    textState = getString(R.string.ntfTroubleWL_MULTILost);
                }

                // offer to open the object unless its settings screen is already shown
                if (((iDT == 55255 || iDT == 55249) && (getSGDevSettingsFragment() == null)) ||
                        ((iDT == 55512) && (getSDDevSettingsFragment() == null)) ||
                        ((selectedObjI != null) && (Long.parseLong(selectedObjI.sn) != Long.parseLong(id)))) {
                    builder.setTitle(title);
                    // A group number of 0 uses the message without zone and group; otherwise zone
                    // and group are included.
                    msgResult = ((groupNo != null && Integer.parseInt(groupNo) == 0) ? getString(R.string.msgNTF_G0, objName, textState) : getString(R.string.msgNTF_SG, objName, zoneName, groupNo, textState)) +
                            "\n\n" + getString(R.string.msgNTFEnterInObj);
                    builder.setMessage(msgResult);
                    builder.setPositiveButton(getString(R.string.dialogYES), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Open settings screens are popped first so the row click below starts
                            // a clean entry on the list screen.
                            if (getSGDevSettingsFragment() != null)
                                getSupportFragmentManager().popBackStackImmediate("SG_DEVICE_SETTINGS_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            if (getSDDevSettingsFragment() != null)
                                getSupportFragmentManager().popBackStackImmediate("SD_DEVICE_SETTINGS_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);

                            if (lvObj != null) {
                                int position = getPositionObjInList(id, Integer.parseInt(dt));
                                if (position != -1)
                                    lvObj.performItemClick(
                                            lvObj.getAdapter().getView(position, null, null),
                                            position,
                                            lvObj.getAdapter().getItemId(position));
                            }
                        }
                    });
                    builder.setNegativeButton(getString(R.string.dialogNO), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    builder.setTitle(title);
                    msgResult = (iDT == 55512) ? getString(R.string.msgNTF_SD, objName, textState) : getString(R.string.msgNTF_SG, objName, zoneName, groupNo, textState);
                    builder.setMessage(msgResult);
                    builder.setPositiveButton("", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }

                builder.create().show();
            }
        } catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * Returns the adapter position of the object with that serial and type, or -1 when it is
     * missing, no adapter is set, or a serial fails to parse.
     */
    private int getPositionObjInList(String id, int iDT){
        try{
            ObjListAdapter adapter = (ObjListAdapter) lvObj.getAdapter();
            if(adapter == null) return -1;

            for (int i = 0; i < adapter.getCount(); i++) {
                MainInfo.Objs obj = adapter.getItem(i);
                if(obj == null) continue;
                if (Long.parseLong(id) == Long.parseLong(obj.sn) && iDT == obj.dt) return i;
            }
        } catch(Exception e){}

        return -1;
    }

    private void userActivity(){
        if (getUserActivityFragment() != null) return;

        Bundle b = new Bundle();
        switchFragment(new UserActivityFragment(), b, "USER_ACTIVITY_FRAGMENT", true);
    }

    /**
     * Fetches the shared objects; SharedObjsHandler refreshes the shared screen when it is open or
     * opens it with the reply.
     */
    protected void sharedObjs(){
        try {
            Runnable r=new Runnable(){
                @Override
                public void run() {
                    try {
                        RequestParams params=new RequestParams();
                        HttpClient.post(String.format(Globals.HexDecryptString(""), "https://service.example", "android/v2_0"),params,new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                String res=new String(bytes);
                                threadMsg(res, true);
                            }
                            @Override
                            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                String msg = getString(R.string.msgErrInQuery);
                                threadMsg(msg,false);
                            }
                        });
                    } catch(Throwable e){}
                }
                private void threadMsg(String response, boolean success){
                    Message msg = mSharedObjsHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putString("response", response);
                    b.putBoolean("success", success);
                    msg.setData(b);
                    mSharedObjsHandler.sendMessage(msg);
                }
            };
            new Thread(r).start();
        } catch(Exception e){ showMsg(getString(R.string.msgErrInQuery));}
    }

    private void settings(){
        if (getSettingsFragment() != null) return;

        Bundle b = new Bundle();
        switchFragment(new SettingsFragment(), b, "SETTINGS_FRAGMENT", true);
    }

    /**
     * Scans the selected device's zones; null when nothing is selected or no zone has that id.
     */
    public final MainInfo.DeviceStatus getZoneById(int zoneID){
        if(selectedObjI == null) return null;

        for(MainInfo.DeviceStatus item : selectedObjI.zoneList) if(zoneID == item.id) return item;

        return null;
    }
    /**
     * Polls the pairing result every 5 s with the serial and recIDSDPair until sdPairIsReady;
     * CheckSDPairHandler decides when to stop.
     */
    public void startCheckSDPairTimer(String SN) {
        if (recIDSDPair.isEmpty()) {
            return;
        }

        try {

            Runnable torun = new Runnable() {

                public void run() {
                    try {
                        Long startTime= System.currentTimeMillis();
                        while(!sdPairIsReady) {
                            Long curTime = System.currentTimeMillis();
                            if (curTime-startTime>=5000){
                                if (!suspendAllThreads) {
                                    RequestParams params = new RequestParams();
                                    params.put("", SN);
                                    params.put("", recIDSDPair);

                                    SyncHttpClient HttpClient = new SyncHttpClient();

                                    HttpClient.setTimeout(30000);
                                    HttpClient.setConnectTimeout(5000);

                                    HttpClient.setURLEncodingEnabled(true);

                                    HttpClient.addHeader("Cookie", sessionID);
                                    HttpClient.post(String.format(Globals.HexDecryptString(""),
                                            "https://cloud.vendor.example", "android/v2_0"), params, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                            String sRes = new String(responseBody);
                                            threadMsg(true, sRes);
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                            String sRes = responseBody != null ? new String(responseBody) : "";
                                            threadMsg(false, sRes);
                                        }

                                    });
                                }
                                startTime= curTime;
                            }
                            Thread.sleep(100);
                        }
                    } catch (Throwable t) {
                        // just end the background thread
                    }
                }

                private void threadMsg(boolean success, String sRes) {
                    Message msg = mCheckSDPairHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putBoolean("success", success);
                    b.putString("response", sRes);
                    b.putString("", SN);
                    msg.setData(b);
                    mCheckSDPairHandler.sendMessage(msg);
                }
            };
            tCheckSDPair = new Thread(torun);
            tCheckSDPair.start();

        } catch (Exception ignored) {

        }
    }

    /**
     * Ending pairing this way always reports failure to the registration screen through
     * finishSDPair.
     */
    public void stopCheckSDPair(){
        recIDSDPair="";
        if (tCheckSDPair!=null && tCheckSDPair.isAlive()){
            tCheckSDPair.interrupt();
        }
        finishSDPair(false, "");
    }
    /**
     * Handles the one-channel settings-read reply. Globals.getPackCmdByJSON writes the error code
     * into the one-element array, which starts at -1. Code 0 delivers the settings and code 3
     * keeps polling quietly; any other code ends the read, and every code except 96 also shows a
     * message.
     */
    private static class CheckPackResHandler extends Handler {

        private final WeakReference<MainActivity> WRMainActivity;

        CheckPackResHandler(MainActivity activity){
            WRMainActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = WRMainActivity.get();
            if (activity != null && !activity.suspendAllThreads) {
                boolean success = msg.getData().getBoolean("success");
                String sRes = msg.getData().getString("response");
                // A reply that arrives after the read has finished takes the else branch and ends
                // with the query error.
                if (success && !activity.sgOneReadSettIsReady) {
                    int[] errorCode = new int[]{-1};
                    JSONArray arr = Globals.getPackCmdByJSON(sRes, errorCode);

                    int msgRes = 0;
                    if (errorCode[0]==0) {
                        activity.sgOneReadSettIsReady=true;
                        activity.recIDReadSettings = "";
                        activity.finishReadSettings(true, arr);
                    }
                    else if (errorCode[0]==96) {
                        activity.ManualRestartApp();
                    }
                    else if (errorCode[0]==243) {
                        msgRes=R.string.msgNoConnectionToSvr;
                    }
                    else if (errorCode[0]==2) {
                        msgRes=R.string.msgDeniedAccess;
                    }
                    else if (errorCode[0]==3) {  //do nothing, cause is still active
                    }
                    else if (errorCode[0]==16) {
                        msgRes=R.string.msgErrTemporaryDenied;
                    }
                    else if (errorCode[0]==80) {
                        msgRes=R.string.msgOfflineDevice;
                    }
                    else if (errorCode[0]==81) {
                        msgRes=R.string.msgLostComm;
                    }
                    else if (errorCode[0]==82) {
                        msgRes=R.string.msgExpiredErr;
                    }
                    else if (errorCode[0]==83) {
                        msgRes=R.string.msgExpiredErr;
                    }
                    else {
                        msgRes=R.string.msgSystemErr;
                    }
                    // Example: code 80 ends the read with failure and shows msgOfflineDevice; code
                    // 96 also ends the read, but restarts instead of showing anything.
                    if (errorCode[0]!=0 && errorCode[0]!=3) {
                        activity.finishReadSettings(false, null);
                    }
                    if (msgRes!=0){
                        activity.showMsg(activity.getString(msgRes));
                    }
                }
                else {
                    activity.finishReadSettings(false, null);
                    activity.showMsg(activity.getString(R.string.msgErrInQuery));
                }
            }
            else {
                if (activity != null) {
                    activity.finishReadSettings(false, null);
                    activity.showMsg(activity.getString(R.string.msgErrInQuery));
                }
            }
        }
    }
    /**
     * Polls the pack result every 4 s with the serial and recIDPack until packIsReady. The type
     * and the all-settings flag travel with each reply so CheckPackHandler can finish the right
     * fragment.
     */
    public void startCheckPackTimer(String SN, final int dt, boolean sgOneAllSett) {
        if (recIDPack.isEmpty()) {
            return;
        }
        final boolean sendAllSett = sgOneAllSett;

        try {

            Runnable torun = new Runnable() {

                public void run() {
                    try {
                        Long startTime= System.currentTimeMillis();
                        while(!packIsReady) {
                            Long curTime = System.currentTimeMillis();
                            if (curTime-startTime>=4000) {
                                if (!suspendAllThreads) {
                                    RequestParams params = new RequestParams();
                                    params.put("", SN);
                                    params.put("", recIDPack);

                                    SyncHttpClient HttpClient = new SyncHttpClient();

                                    HttpClient.setTimeout(30000);
                                    HttpClient.setConnectTimeout(5000);

                                    HttpClient.setURLEncodingEnabled(true);

                                    HttpClient.addHeader("Cookie", sessionID);
                                    HttpClient.post(String.format(Globals.HexDecryptString(""),
                                            "https://cloud.vendor.example", "android/v2_0"), params, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                            String sRes = new String(responseBody);
                                            threadMsg(true, sRes);
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                            String sRes = responseBody != null ? new String(responseBody) : "";
                                            threadMsg(false, sRes);
                                        }

                                    });
                                }
                                startTime= curTime;
                            }
                            Thread.sleep(100);
                        }
                    } catch (Throwable t) {
                        // just end the background thread
                    }
                }

                private void threadMsg(boolean success, String sRes) {
                    Message msg = mCheckPackHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putBoolean("success", success);
                    b.putString("response", sRes);
                    b.putInt("", dt);
                    b.putBoolean("allSett", sendAllSett);
                    msg.setData(b);
                    mCheckPackHandler.sendMessage(msg);
                }
            };
            tCheckPack = new Thread(torun);
            tCheckPack.start();

        } catch (Exception ignored) {

        }
    }

    /**
     * recIDPack and packIsReady are shared by every type, so stopping one pack poll stops any
     * running pack poll; the finish call then notifies the fragment for the given type and mode.
     */
    public void stopCheckPack(int dt, boolean allSett){
        recIDPack="";
        if (tCheckPack!=null && tCheckPack.isAlive()){
            tCheckPack.interrupt();
        }
        finishPack(false, null, dt, allSett);
    }

    /**
     * Sets packIsReady, then notifies the SD settings page for 55512 or the SG one-channel page
     * for 55249; other types only set the flag.
     */
    public void finishPack(boolean success, ArrayList<MainInfo.Log> res, int dt, boolean sgOneAllSett) {
        packIsReady=true;
        try {
            switch (dt) {
                case 55512:

                    SDSettingsFragment sdSettingsFragment = null;
                    SDDeviceSettingsFragment sdDeviceSettingsFragment = getSDDevSettingsFragment();
                    if (sdDeviceSettingsFragment!=null) {
                        sdSettingsFragment = sdDeviceSettingsFragment.getSDSettingsFragment();
                    }
                    if (sdSettingsFragment!=null) {
                        sdSettingsFragment.finish(success, res);
                    }
                    break;
                case 55249:
                    SGOneSettingsFragment sgOneSettingsFragment = null;
                    SGDeviceSettingsFragment sgDeviceSettingsFragment = getSGDevSettingsFragment();
                    if (sgDeviceSettingsFragment!=null) {
                        sgOneSettingsFragment = sgDeviceSettingsFragment.getSGOneSettingsFragment();
                    }
                    if (sgOneSettingsFragment!=null) {
                        sgOneSettingsFragment.finishSetPack(success, res, sgOneAllSett);
                    }
                    break;
            }


        } catch (Exception ignored) {
        }
    }
    /**
     * Polls the phone-list result every 4 s with recIDSDPhones until sdPhonesIsReady;
     * CheckSDPhonesHandler handles each reply.
     */
    public void startCheckSDPhonesTimer(String SN) {
        if (recIDSDPhones.isEmpty()) {
            return;
        }

        try {

            Runnable torun = new Runnable() {

                public void run() {
                    try {
                        Long startTime= System.currentTimeMillis();
                        while(!sdPhonesIsReady) {
                            Long curTime = System.currentTimeMillis();
                            if (curTime-startTime>=4000){
                                if (!suspendAllThreads) {
                                    RequestParams params = new RequestParams();
                                    params.put("", SN);
                                    params.put("", recIDSDPhones);

                                    SyncHttpClient HttpClient = new SyncHttpClient();

                                    HttpClient.setTimeout(30000);
                                    HttpClient.setConnectTimeout(5000);

                                    HttpClient.setURLEncodingEnabled(true);

                                    HttpClient.addHeader("Cookie", sessionID);
                                    HttpClient.post(String.format(Globals.HexDecryptString(""),
                                            "https://cloud.vendor.example", "android/v2_0"), params, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                            String sRes = new String(responseBody);
                                            threadMsg(true, sRes);
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                            String sRes = responseBody != null ? new String(responseBody) : "";
                                            threadMsg(false, sRes);
                                        }

                                    });
                                }
                                startTime= curTime;
                            }
                            Thread.sleep(100);
                        }
                    } catch (Throwable t) {
                        // just end the background thread
                    }
                }

                private void threadMsg(boolean success, String sRes) {
                    Message msg = mCheckSDPhonesHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putBoolean("success", success);
                    b.putString("response", sRes);
                    msg.setData(b);
                    mCheckSDPhonesHandler.sendMessage(msg);
                }
            };
            tCheckSDPhones = new Thread(torun);
            tCheckSDPhones.start();

        } catch (Exception ignored) {

        }
    }
    /**
     * Stopping reports failure to the SD phones page through finishSDPhones.
     */
    public void stopCheckSDPhones(){
        recIDSDPhones="";
        if (tCheckSDPhones!=null && tCheckSDPhones.isAlive()){
            tCheckSDPhones.interrupt();
        }
        finishSDPhones(false, null);
    }

    /**
     * Sets the ready flag so the loop exits, then passes the result to the SD phones page when the
     * SD settings screen and that page are both shown.
     */
    public void finishSDPhones(boolean success, ArrayList<MainInfo.Log> res) {
        sdPhonesIsReady=true;
        try {

            SDPhonesFragment sdPhonesFragment = null;
            SDDeviceSettingsFragment sdDeviceSettingsFragment = getSDDevSettingsFragment();
            if (sdDeviceSettingsFragment!=null) {
                sdPhonesFragment = sdDeviceSettingsFragment.getSDPhonesFragment();
            }
            if (sdPhonesFragment!=null) {
                sdPhonesFragment.finish(success, res);
            }


        } catch (Exception ignored) {
        }
    }

    /**
     * Pops back to just before the first back stack entry, emptying the stack and uncovering the
     * object list: with three entries all three go.
     */
    public void openObjectsFragment(){
        int cntFragments =    getSupportFragmentManager().getBackStackEntryCount();
        if (cntFragments > 0) {
            FragmentManager.BackStackEntry first = getSupportFragmentManager().getBackStackEntryAt(0);
            getSupportFragmentManager().popBackStackImmediate(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
    /**
     * Polls every 4 s with recIDReadSettings until sgOneReadSettIsReady, and gives up after 120 s
     * by reporting failure, about 30 rounds at most.
     */
    public void startCheckReadSettTimer(String SN) {
        if (recIDReadSettings.isEmpty()) {
            return;
        }
        try {
            Runnable torun = new Runnable() {

                public void run() {
                    try {
                        Long startTime= System.currentTimeMillis();
                        Long startCheckTime= System.currentTimeMillis();
                        while(!sgOneReadSettIsReady) {
                            Long curTime = System.currentTimeMillis();
                            if ((curTime-startCheckTime) >= 120000) { //2min
                                finishReadSettings(false, null);
                                return;
                            }
                            if (curTime-startTime>=4000) {
                                if (!suspendAllThreads) {
                                    RequestParams params = new RequestParams();
                                    params.put("", SN);
                                    params.put("", recIDReadSettings);

                                    SyncHttpClient HttpClient = new SyncHttpClient();

                                    HttpClient.setTimeout(30000);
                                    HttpClient.setConnectTimeout(5000);

                                    HttpClient.setURLEncodingEnabled(true);

                                    HttpClient.addHeader("Cookie", sessionID);
                                    HttpClient.post(String.format(Globals.HexDecryptString(""),
                                            "https://cloud.vendor.example", "android/v2_0"), params, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                            String sRes = new String(responseBody);
                                            threadMsg(true, sRes);
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                            String sRes = responseBody != null ? new String(responseBody) : "";
                                            threadMsg(false, sRes);
                                        }

                                    });
                                }
                                startTime= curTime;
                            }
                            Thread.sleep(100);
                        }
                    } catch (Throwable t) {
                        // just end the background thread
                    }
                }

                private void threadMsg(boolean success, String sRes) {
                    Message msg = mCheckPackResHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putBoolean("success", success);
                    b.putString("response", sRes);
                    msg.setData(b);
                    mCheckPackResHandler.sendMessage(msg);
                }
            };
            tCheckReadSett = new Thread(torun);
            tCheckReadSett.start();

        } catch (Exception ignored) {

        }
    }

    /**
     * Reports failure through finishReadSettings, which also ends the loop through the ready flag.
     */
    public void stopCheckReadSettings(){
        recIDReadSettings="";
        if (tCheckReadSett!=null && tCheckReadSett.isAlive()){
            tCheckReadSett.interrupt();
        }
        finishReadSettings(false, null);
    }

    /**
     * Needs the SG settings screen. The standalone one-channel menu screen gets the result when
     * present; otherwise the one-channel page inside SG settings gets it.
     */
    public void finishReadSettings(boolean success, JSONArray sOneSettings) {
        sgOneReadSettIsReady=true;
        try {
            SGDeviceSettingsFragment sgDeviceSettingsFragment = getSGDevSettingsFragment();
            if (sgDeviceSettingsFragment!=null) {
                SGOneMenuSettFragment sgOneMenuSettFragment = getSGOneMenuSettFragment();
                if (sgOneMenuSettFragment!=null){
                    sgOneMenuSettFragment.finishReadSett(success, sOneSettings);
                }
                else {
                    SGOneSettingsFragment sgOneSettingsFragment = null;
                    sgOneSettingsFragment = sgDeviceSettingsFragment.getSGOneSettingsFragment();
                    if (sgOneSettingsFragment!=null) {
                        sgOneSettingsFragment.finishReadSett(success, sOneSettings);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Passes an edited SG user record to the one-channel settings page when it is shown.
     */
    public void fillSGOneUserEditedData(MainInfo.SGOneUsers user){
        SGDeviceSettingsFragment sgDeviceSettingsFragment = getSGDevSettingsFragment();
        if (sgDeviceSettingsFragment!=null) {
            SGOneSettingsFragment sgOneSettingsFragment = sgDeviceSettingsFragment.getSGOneSettingsFragment();
            if (sgOneSettingsFragment!=null) {
                sgOneSettingsFragment.fillData(user);
            }
        }
    }


    /**
     * Maps an error code to a message resource. Code 96 restarts the app and returns -1, which
     * showMsg(int) skips. Code 82 maps to the timeout text here, whereas the pack handlers use the
     * expired text.
     */
    public int resourceErrorByCode(int code){
        int msgRes=-1;
        switch (code){
            case 2:
                msgRes=R.string.msgDeniedAccess;
                break;
            case 80:
                msgRes=R.string.msgOfflineDevice;
                break;
            case 81:
                msgRes=R.string.msgLostComm;
                break;
            case 82:
                msgRes=R.string.msgTimeOutErr;
                break;
            case 96:
                ManualRestartApp();
                break;
            case 16:
                msgRes=R.string.msgErrTemporaryDenied;
                break;
            case 243:
                msgRes=R.string.msgNoConnectionToSvr;
                break;
            default:
                msgRes=R.string.msgSystemErr;
                break;
        }
        return msgRes;
    }
    /**
     * Keeps an exclusive lock alive by sending cmd 7 every 60 s through the shared blocking
     * client; the first send comes 60 s after the start. Replies reach a main-looper Handler, and
     * only non-zero error codes show a message.
     */
    public void keepLockProcess(String SN, int objId, String accStr) {
        if (stopKeepLockProcess) {
            return;
        }

        try {
            Runnable torun = new Runnable() {
                // Built on the main looper explicitly, because the callbacks run on the polling
                // thread and messages must be shown from the UI thread.
                final Handler mainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (!suspendAllThreads) {
                            boolean success = msg.getData().getBoolean("success");
                            String sRes = msg.getData().getString("msg");
                            if (success) {
                                MainInfo.Log.LogRequest logRequest = Globals.getLogRequestByJSON(sRes);
                                if (logRequest!=null) {
                                    if (logRequest.errCode!=0) {
                                        int msgRes = resourceErrorByCode(logRequest.errCode);
                                        showMsg(msgRes);
                                    }
                                }

                            }
                        }
                        return true;
                    }
                });

                public void run() {
                    try {
                        Long startTime= System.currentTimeMillis();

                        while(true) {
                            Long curTime = System.currentTimeMillis();
                            if (stopKeepLockProcess) {
                                return;
                            }
                            if (curTime-startTime>=60000) {

                                if (!suspendAllThreads) {
                                    RequestParams params = new RequestParams();
                                    params.put("", SN);
                                    params.put("cmd", 7);
                                    params.put("", 0);
                                    params.put("", accStr);
                                    params.put("","");
                                    params.put("", objId);

                                    HttpClient.post(String.format(Globals.HexDecryptString(""),
                                            "https://cloud.vendor.example", "android/v2_0"), params, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                            String sRes = new String(responseBody);
                                            threadMsg(true, sRes);
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                            String sRes = error.getMessage();
                                            threadMsg(false, sRes);
                                        }

                                    });
                                }
                                startTime= curTime;
                            }
                            Thread.sleep(100);
                        }

                    } catch (Throwable t) {
                        // just end the background thread
                    }
                }

                private void threadMsg(boolean success, String sRes) {
                    Message msg0 = mainHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putBoolean("success", success);
                    b.putString("msg", sRes);
                    msg0.setData(b);

                    mainHandler.sendMessage(msg0);
                }


            };
            new Thread(torun).start();

        } catch (Exception ignored) {

        }
    }

    /**
     * Sets the stop flag so the keep-alive loop exits, then asks the one-channel page to release
     * its exclusive lock.
     */
    private void stopLockProcess(){
        stopKeepLockProcess=true;
        SGDeviceSettingsFragment sgDeviceSettingsFragment = getSGDevSettingsFragment();
        if (sgDeviceSettingsFragment!=null) {
            SGOneSettingsFragment sgOneSettingsFragment = sgDeviceSettingsFragment.getSGOneSettingsFragment();
            if (sgOneSettingsFragment!=null) {
                sgOneSettingsFragment.unlockExclusive();
            }
        }
    }


    /**
     * Handles the object-list reply. Code 0 replaces objsL and the adapter, then opens the edit
     * screen for a newly paired device, looked up as type 55512. Other codes show a system error
     * and an unparsable reply shows nothing.
     */
    private static class ObjsListHandler extends Handler {
        private final WeakReference<MainActivity> WRMainActivity;

        ObjsListHandler(MainActivity activity) {
            WRMainActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity mA = WRMainActivity.get();
            if (mA != null) {
                if (!mA.suspendAllThreads) {
                    Bundle mB = msg.getData();
                    boolean success = mB.getBoolean("success");
                    String response = mB.getString("response");

                    if (success) {
                        MainInfo jsonMain = Globals.getDataByJSON(response);
                        if (jsonMain != null) {
                            String temp;
                            switch (jsonMain.errCode) {
                                case 0:
                                    mA.objsL = new ArrayList<>(jsonMain.objsL);
                                    mA.setListAdapter(mA.objsL);
                                    //если производили добавление объекта
                                    if (mA.editNewAddedObj && !mA.newAddedSN.isEmpty()) { //если добавили объект,
                                        MainInfo.Objs tmp = mA.getObjInfo(mA.newAddedSN, 55512); //получаю параметры объекта по SN
                                        if (tmp != null)
                                            mA.onEditObjClickListener(tmp.sn, tmp.dt, tmp.name, tmp.iconIdx, tmp.ntf); //вызываю листенер редактирования
                                        mA.editNewAddedObj = false;
                                        mA.newAddedSN = "";
                                    }

                                    temp = "";
                                    break;
                                default:
                                    temp = mA.getString(R.string.msgSystemErr);
                                    break;
                            }
                            if (!temp.isEmpty())
                                mA.showMsg(temp);
                        }
                    } else {
                        mA.showMsg(mA.getString(R.string.msgErrInQuery));
                    }
                }
            }
        }
    }

    /**
     * Cancels the dialog even while suspended. Code 0 opens the profile screen in edit mode, 96
     * restarts, other codes show a system error, an unparsable reply shows msgUnsuccessfulLogOut,
     * and a failed request shows nothing.
     */
    private static class GetUserHandler extends Handler {
        private final WeakReference<MainActivity> WRMainActivity;

        GetUserHandler(MainActivity activity) {
            WRMainActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity mA = WRMainActivity.get();
            if (mA != null) {
                mA.mDialog.cancel();
                if (!mA.suspendAllThreads) {
                    Bundle mB = msg.getData();
                    boolean success = mB.getBoolean("success");
                    String response = mB.getString("Response");

                    if (success) {
                        MainInfo jsonMain = Globals.getMainDataByJSON(response);
                        if (jsonMain != null) {
                            String temp;
                            switch (jsonMain.errCode) {
                                case 0:
                                    Bundle bnd = new Bundle();
                                    bnd.putBoolean("edit", true);
                                    bnd.putString("email", jsonMain.email);
                                    bnd.putString("phone", jsonMain.phone);
                                    bnd.putString("fname", jsonMain.fName);
                                    bnd.putString("lname", jsonMain.lName);
                                    bnd.putString("addr", jsonMain.address);

                                    mA.switchFragment(new NewAccountFragment(), bnd, "NEW_ACCOUNT_FRAGMENT", true);

                                    temp = "";
                                    break;
                                case 96:
                                    temp = "";
                                    mA.ManualRestartApp();
                                    break;
                                default:
                                    temp = mA.getString(R.string.msgSystemErr);
                                    break;
                            }
                            if (!temp.isEmpty())
                                mA.showMsg(temp);
                        } else {
                            mA.showMsg(mA.getString(R.string.msgUnsuccessfulLogOut));
                        }
                    }

                }
            }
        }
    }


    /**
     * On code 0 copies the first returned object's account, media and version fields into the
     * selection and refreshes the SG info page for the SG types.
     */
    private static class GetDevInfoHandler extends Handler {
        private final WeakReference<MainActivity> WRMainActivity;

        GetDevInfoHandler(MainActivity activity) {
            WRMainActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity mA = WRMainActivity.get();
            if (mA != null) {
                if (!mA.suspendAllThreads) {
                    Bundle mB = msg.getData();
                    boolean success = mB.getBoolean("success");
                    int dt = mB.getInt("dt");
                    String response = mB.getString("Response");

                    if (success && response != null) {
                        MainInfo objs = Globals.getObjByJSON(response);
                        if (objs != null && objs.errCode == 0) {
                            MainInfo.Objs item = objs.objsL.get(0);

                            mA.selectedObjI.accNum = item.accNum;
                            mA.selectedObjI.media = item.media;
                            mA.selectedObjI.fw = item.fw;
                            mA.selectedObjI.hw = item.hw;
                            mA.selectedObjI.bl = item.bl;

                            if (dt == 55249 || dt == 55255) {
                                SGDeviceSettingsFragment devSetFrag = mA.getSGDevSettingsFragment();
                                if (devSetFrag != null) {
                                    SGBasicInfoFragment infoFrag = devSetFrag.getSGInfoFragment();
                                    if (infoFrag != null)
                                        infoFrag.refresh(mA.selectedObjI);
                                }
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Serves both the log and memo pollers; the memo flag and type are read before the activity
     * check. Only the first successful reply per run is used; code 0 fills the page and code 3
     * keeps polling.
     */
    private static class CheckLogHandler extends Handler {
        private final WeakReference<MainActivity> WRMainActivity;

        CheckLogHandler(MainActivity activity) {
            WRMainActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle mB = msg.getData();
            boolean memo = mB.getBoolean("memo", false);
            int dt = mB.getInt("dt", 0);

            MainActivity mA = WRMainActivity.get();
            if (mA != null) {
                if (!mA.suspendAllThreads) {
                    boolean success = mB.getBoolean("success");
                    String response = mB.getString("response");

                    if (success && ((memo && !mA.memoIsReady) || (!memo && !mA.logIsReady))) {
                        MainInfo.Log.Result resMessage = Globals.getLogByJSON(response);
                        if (resMessage != null) {
                            String temp;
                            switch (resMessage.errCode) {
                                case 0:
                                    if (memo) {
                                        mA.memoIsReady = true;
                                        mA.recIDMemo = "";
                                    } else {
                                        mA.logIsReady = true;
                                        mA.recID = "";
                                    }

                                    mA.fillLog(dt, resMessage.logArr, memo);
                                    temp = "";
                                    break;
                                case 2:
                                    temp = mA.getString(R.string.msgDeniedAccess);
                                    break;
                                case 3:
                                    temp = "";
                                    break;
                                case 16:
                                    temp = mA.getString(R.string.msgErrTemporaryDenied);
                                    break;
                                case 80:
                                    temp = mA.getString(R.string.msgOfflineDevice);
                                    break;
                                case 81:
                                    temp = mA.getString(R.string.msgLostComm);
                                    break;
                                case 82:
                                    temp = mA.getString(R.string.msgTimeOutErr);
                                    break;
                                case 96:
                                    temp = "";
                                    mA.ManualRestartApp();
                                    break;
                                case 243:
                                    temp = mA.getString(R.string.msgNoConnectionToSvr);
                                    break;
                                default:
                                    temp = mA.getString(R.string.msgSystemErr);
                                    break;
                            }
                            // Any code other than 0 and 3 ends the wait; 96 also restarts without
                            // a message.
                            if (resMessage.errCode != 0 && resMessage.errCode != 3)
                                mA.finishLog(dt, memo);
                            if (!temp.isEmpty())
                                mA.showMsg(temp);
                        }
                    } else {
                        // A failed request, or a reply after the wait has ended, finishes the wait
                        // and shows the query error.
                        mA.finishLog(dt, memo);
                        mA.showMsg(mA.getString(R.string.msgErrInQuery));
                    }
                } else {
                    mA.finishLog(dt, memo);
                    mA.showMsg(mA.getString(R.string.msgErrInQuery));
                }
            }
        }
    }

    /**
     * Handles pairing poll replies: code 0 clears the id and finishes with the serial, code 3
     * keeps waiting, and other codes finish with failure. 82 and 83 share the expired message.
     */
    private static class CheckSDPairHandler extends Handler {
        private final WeakReference<MainActivity> WRMainActivity;

        CheckSDPairHandler(MainActivity activity) {
            WRMainActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity mA = WRMainActivity.get();
            if (mA != null) {
                if (!mA.suspendAllThreads) {
                    Bundle mB = msg.getData();
                    boolean success = mB.getBoolean("success");
                    String response = mB.getString("response");
                    String sn = mB.getString("sn");

                    if (success && !mA.sdPairIsReady) {
                        MainInfo.Log.Result resMessage = Globals.getLogByJSON(response);
                        if (resMessage != null) {
                            String temp;
                            switch (resMessage.errCode) {
                                case 0:
                                    mA.sdPairIsReady = true;
                                    mA.recIDSDPair = "";

                                    mA.finishSDPair(true, sn);
                                    temp = "";
                                    break;
                                case 2:
                                    temp = mA.getString(R.string.msgDeniedAccess);
                                    break;
                                case 3:
                                    temp = "";
                                    break;
                                case 16:
                                    temp = mA.getString(R.string.msgErrTemporaryDenied);
                                    break;
                                case 80:
                                    temp = mA.getString(R.string.msgOfflineDevice);
                                    break;
                                case 81:
                                    temp = mA.getString(R.string.msgLostComm);
                                    break;
                                case 82:
                                case 83:
                                    temp = mA.getString(R.string.msgExpiredErr);
                                    break;
                                case 96:
                                    temp = "";
                                    mA.ManualRestartApp();
                                    break;
                                case 243:
                                    temp = mA.getString(R.string.msgNoConnectionToSvr);
                                    break;
                                default:
                                    temp = mA.getString(R.string.msgSystemErr);
                                    break;
                            }
                            if (resMessage.errCode != 0 && resMessage.errCode != 3) {
                                mA.finishSDPair(false, "");
                            }
                            if (!temp.isEmpty())
                                mA.showMsg(temp);
                        }
                    } else {
                        mA.finishSDPair(false, "");
                        mA.showMsg(mA.getString(R.string.msgErrInQuery));
                    }
                } else {
                    mA.finishSDPair(false, "");
                    mA.showMsg(mA.getString(R.string.msgErrInQuery));
                }
            }
        }
    }

    /**
     * Handles phone-list replies: code 0 delivers the entries, code 3 keeps waiting, and other
     * codes finish with failure; 96 restarts with no message.
     */
    private static class CheckSDPhonesHandler extends Handler {
        private final WeakReference<MainActivity> WRMainActivity;

        CheckSDPhonesHandler(MainActivity activity) {
            WRMainActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity mA = WRMainActivity.get();
            if (mA != null) {
                if (!mA.suspendAllThreads) {
                    Bundle mB = msg.getData();
                    boolean success = mB.getBoolean("success");
                    String response = mB.getString("response");

                    if (success && !mA.sdPhonesIsReady) {
                        MainInfo.Log.Result resMessage = Globals.getPhonesResultByJSON(response);
                        if (resMessage != null) {
                            String temp = "";
                            switch (resMessage.errCode) {
                                case 0:
                                    mA.sdPhonesIsReady = true;
                                    mA.recIDSDPhones = "";
                                    mA.finishSDPhones(true, resMessage.logArr);
                                    break;
                                case 2:
                                    temp = mA.getString(R.string.msgDeniedAccess);
                                    break;
                                case 3:
                                    break;
                                case 16:
                                    temp = mA.getString(R.string.msgErrTemporaryDenied);
                                    break;
                                case 80:
                                    temp = mA.getString(R.string.msgOfflineDevice);
                                    break;
                                case 81:
                                    temp = mA.getString(R.string.msgLostComm);
                                    break;
                                case 82:
                                case 83:
                                    temp = mA.getString(R.string.msgExpiredErr);
                                    break;
                                case 96:
                                    mA.ManualRestartApp();
                                    break;
                                case 243:
                                    temp = mA.getString(R.string.msgNoConnectionToSvr);
                                    break;
                                default:
                                    temp = mA.getString(R.string.msgSystemErr);
                                    break;
                            }
                            if (resMessage.errCode != 0 && resMessage.errCode != 3) {
                                mA.finishSDPhones(false, null);
                            }
                            if (!temp.isEmpty()) {
                                mA.showMsg(temp);
                            }
                        }
                    } else {
                        mA.finishSDPhones(false, null);
                        mA.showMsg(mA.getString(R.string.msgErrInQuery));
                    }
                } else {
                    mA.finishSDPhones(false, null);
                    mA.showMsg(mA.getString(R.string.msgErrInQuery));
                }
            }
        }
    }

    /**
     * Handles pack replies like the phones handler, using the type and mode carried with each
     * message. An unparsable reply ends the wait with an error.
     */
    private static class CheckPackHandler extends Handler {
        private final WeakReference<MainActivity> WRMainActivity;

        CheckPackHandler(MainActivity activity) {
            WRMainActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity mA = WRMainActivity.get();
            if (mA != null) {
                if (!mA.suspendAllThreads) {
                    Bundle mB = msg.getData();
                    boolean success = mB.getBoolean("success");
                    String response = mB.getString("response");
                    int dt = mB.getInt("dt");
                    boolean allSett = mB.getBoolean("allSett");

                    if (success && !mA.packIsReady) {
                        MainInfo.Log.Result resMessage = Globals.getPackResultByJSON(response);
                        if (resMessage != null) {
                            String temp;
                            switch (resMessage.errCode) {
                                case 0:
                                    mA.packIsReady = true;
                                    mA.recIDPack = "";
                                    mA.finishPack(true, resMessage.logArr, dt, allSett);
                                    temp = "";
                                    break;
                                case 2:
                                    temp = mA.getString(R.string.msgDeniedAccess);
                                    break;
                                case 3:
                                    temp = "";
                                    break;
                                case 16:
                                    temp = mA.getString(R.string.msgErrTemporaryDenied);
                                    break;
                                case 80:
                                    temp = mA.getString(R.string.msgOfflineDevice);
                                    break;
                                case 81:
                                    temp = mA.getString(R.string.msgLostComm);
                                    break;
                                case 82:
                                case 83:
                                    temp = mA.getString(R.string.msgExpiredErr);
                                    break;
                                case 96:
                                    temp = "";
                                    mA.ManualRestartApp();
                                    break;
                                case 243:
                                    temp = mA.getString(R.string.msgNoConnectionToSvr);
                                    break;
                                default:
                                    temp = mA.getString(R.string.msgSystemErr);
                                    break;
                            }
                            if (resMessage.errCode != 0 && resMessage.errCode != 3) {
                                mA.finishPack(false, null, dt, allSett);
                            }
                            if (!temp.isEmpty())
                                mA.showMsg(temp);
                        } else {
                            mA.finishPack(false, null, dt, allSett);
                            mA.showMsg(mA.getString(R.string.msgErrInQuery));
                        }
                    } else {
                        mA.finishPack(false, null, dt, allSett);
                        mA.showMsg(mA.getString(R.string.msgErrInQuery));
                    }
                } else {
                    mA.finishPack(false, null, 55512, false);
                    mA.finishPack(false, null, 55249, true);
                    mA.finishPack(false, null, 55249, false);
                    mA.showMsg(mA.getString(R.string.msgErrInQuery));
                }
            }
        }
    }

    /**
     * Handles the clock-read reply. Whatever the outcome, except while suspended, it opens the
     * clock dialog: with the device time on code 0, otherwise blank after the error message.
     */
    private static class SetSDReadClockHandler extends Handler {
        private final WeakReference<MainActivity> WRMainActivity;

        SetSDReadClockHandler(MainActivity activity) {
            WRMainActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity mA = WRMainActivity.get();
            if (mA != null) {
                mA.mDialog.cancel();
                if (!mA.suspendAllThreads) {
                    Bundle mB = msg.getData();
                    boolean success = mB.getBoolean("success");
                    String msgQ = mB.getString("msg");
                    String sn = mB.getString("sn");


                    String lastTS = "";
                    if (success) {
                        MainInfo ts = Globals.getTSByJSON(msgQ);
                        if (ts != null) {
                            String temp;
                            switch (ts.errCode) {
                                case 0:
                                    lastTS = ts.lastTS;
                                    temp = "";
                                    break;
                                case 5:
                                case 80:
                                case 81:
                                    temp = mA.getString(R.string.msgErrNonExecutedCmd);
                                    break;
                                case 96:
                                    temp = "";
                                    mA.ManualRestartApp();
                                    break;
                                default:
                                    temp = mA.getString(R.string.msgSystemErr);
                                    break;
                            }
                            if (!temp.isEmpty())
                                mA.showMsg(temp);
                        } else {
                            mA.showMsg(mA.getString(R.string.msgErrInQuery));
                        }
                    } else {
                        mA.showMsg(mA.getString(R.string.msgErrInQuery));
                    }

                    mA.openDlgDateTime(sn, lastTS);
                }
            }
        }
    }

    /**
     * Reports the clock-set reply: 5, 80 and 81 mean the command was not executed, 96 restarts,
     * and any other non-zero code is a system error.
     */
    private static class SetSDUpdClockHandler extends Handler {
        private final WeakReference<MainActivity> WRMainActivity;

        SetSDUpdClockHandler(MainActivity activity) {
            WRMainActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity mA = WRMainActivity.get();
            if (mA != null) {
                mA.mDialog.cancel();
                if (!mA.suspendAllThreads) {
                    Bundle mB = msg.getData();
                    boolean success = mB.getBoolean("success");
                    String msgQ = mB.getString("msg");

                    if (success) {
                        MainInfo ts = Globals.getDataByJSON(msgQ);
                        if (ts != null) {
                            String temp;
                            switch (ts.errCode) {
                                case 0:
                                    temp = "";
                                    break;
                                case 5:
                                case 80:
                                case 81:
                                    temp = mA.getString(R.string.msgErrNonExecutedCmd);
                                    break;
                                case 96:
                                    temp = "";
                                    mA.ManualRestartApp();
                                    break;
                                default:
                                    temp = mA.getString(R.string.msgSystemErr);
                                    break;
                            }
                            if (!temp.isEmpty())
                                mA.showMsg(temp);
                        } else {
                            mA.showMsg(mA.getString(R.string.msgErrInQuery));
                        }
                    } else {
                        mA.showMsg(mA.getString(R.string.msgErrInQuery));
                    }
                }
            }
        }
    }

    /**
     * Code 0 refreshes an open shared-objects screen or opens one with the raw reply; other codes
     * show a system error.
     */
    private static class SharedObjsHandler extends Handler {
        private final WeakReference<MainActivity> WRMainActivity;

        SharedObjsHandler(MainActivity activity) {
            WRMainActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity mA = WRMainActivity.get();
            if (mA != null && !mA.suspendAllThreads) {
                Bundle bnd = msg.getData();
                boolean success = bnd.getBoolean("success");
                String response = bnd.getString("response");
                if (success) {
                    MainInfo jsonMain = Globals.getDataByJSON(response);
                    if (jsonMain != null) {
                        String temp;
                        switch (jsonMain.errCode) {
                            case 0:
                                //если фрагмент общих объектов уже есть, передаём ему данные,
                                // иначе открываем новый фрагмент.
                                SharedObjsFragment sharedFrag = mA.getSharedObjsFragment();
                                if (sharedFrag != null) {
                                    sharedFrag.refreshData(jsonMain.objsL);
                                    temp = "";
                                } else {
                                    Bundle bnd1 = new Bundle();
                                    bnd1.putString("phpSessionID", mA.sessionID);
                                    bnd1.putString("Response", response);
                                    mA.switchFragment(new SharedObjsFragment(), bnd1, "SHARED_OBJS_FRAGMENT", true);
                                    temp = "";
                                }
                                break;
                            default:
                                temp = mA.getString(R.string.msgSystemErr);
                                break;
                        }
                        if (!temp.isEmpty())
                            mA.showMsg(temp);
                    }
                } else {
                    mA.showMsg(mA.getString(R.string.msgErrInQuery));
                }
            }
        }
    }

    // Static Handler that processes the result of setting a SD output state and rolls back the
    // visual state if the device rejected the command.
    private static class SetSDOutStateHandler extends Handler {
        private final WeakReference<MainActivity> WRMainActivity;

        SetSDOutStateHandler(MainActivity activity) {
            WRMainActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            // Every failure path below restores the switch with oldState. Even code 0 is rolled
            // back when result.address is non-zero or not numeric: address "1" shows the query
            // error and the switch returns to oldState.
            MainActivity activity = WRMainActivity.get();
            String msg;

            if (activity != null) {
                activity.mDialog.cancel();
                if (!activity.suspendAllThreads) {
                    boolean success = message.getData().getBoolean("success");
                    msg = message.getData().getString("msg");
                    int num = message.getData().getInt("num");
                    boolean oldState = message.getData().getBoolean("oldState");

                    if (success) {

                        MainInfo result = Globals.getResultOutputByJSON(msg);

                        int msgType = -1;

                        if (result != null) {
                            switch (result.errCode) {
                                case 0:
                                    // command is accepted
                                    try {

                                        if(Integer.parseInt(result.address) != 0){
                                            activity.setSDOutOldState(num, oldState);
                                            msgType = R.string.msgErrInQuery;
                                        }


                                    }catch (Exception ex){
                                        activity.setSDOutOldState(num, oldState);
                                        msgType = R.string.msgErrInQuery;
                                    }


                                    break;

                                case 2:
                                    msgType = R.string.msgErrNotRights;
                                    break;

                                case 80:
                                case 81:
                                    msgType = R.string.msgErrNonExecutedCmd;
                                    break;

                                case 16:
                                    msgType = R.string.msgErrTemporaryDenied;
                                    break;

                                case 3:
                                    msgType = R.string.msgErrWait;
                                    break;

                                case 5:
                                    msgType = R.string.msgErrNonExecutedCmd;
                                    break;

                                case 6:
                                    // zone open in group
                                    msgType = R.string.msgErrOpenZoneInGroup;
                                    break;

                                case 96: // wrong session
                                    activity.ManualRestartApp();
                                    break;
                                default:
                                    msgType = R.string.msgSystemErr;
                            }

                            // Any non-zero code, including 96, restores the switch before the
                            // message or restart.
                            if(result.errCode != 0){
                                activity.setSDOutOldState(num, oldState);
                            }

                            if (msgType != -1) {
                                activity.showMsg(activity.getString(msgType));
                            }

                        } else {
                            activity.setSDOutOldState(num, oldState);
                            activity.showMsg(activity.getString(R.string.msgErrInQuery));
                        }
                    } else {
                        activity.setSDOutOldState(num, oldState);
                        activity.showMsg(activity.getString(R.string.msgErrInQuery));
                    }
                }
            }
        }
    }

    /**
     * Code 0 reloads the object list so the accepted or cancelled object shows its new status;
     * other codes only show a message.
     */
    private static class ProcessObjHandler extends Handler {
        private final WeakReference<MainActivity> WRMainActivity;

        ProcessObjHandler(MainActivity activity) {
            WRMainActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            MainActivity activity = WRMainActivity.get();
            String msg;

            if (activity != null) {
                activity.mDialog.cancel();
                if (!activity.suspendAllThreads) {
                    boolean success = message.getData().getBoolean("success");
                    msg = message.getData().getString("Response");

                    if (success) {

                        MainInfo result = Globals.getDataByJSON(msg);

                        int msgType = -1;

                        if (result != null) {
                            switch (result.errCode) {
                                case 0:
                                    // command is accepted
                                    activity.objsList(); // get an updated list of objs
                                    break;

                                case 1: // already removed
                                    msgType = R.string.msgAlreadyRemoved;
                                    break;

                                case 81: // Device bus lost comm
                                    msgType = R.string.msgLostComm;
                                    break;

                                case 96: // wrong session
                                    activity.ManualRestartApp();
                                    break;

                                case 243: // no connection to server
                                    msgType = R.string.msgNoConnectionToSvr;
                                    break;

                                default:
                                    msgType = R.string.msgSystemErr;
                            }
                            if (msgType != -1) {
                                activity.showMsg(activity.getString(msgType));
                            }
                        } else {
                            activity.showMsg(activity.getString(R.string.msgErrInQuery));
                        }
                    } else {
                        activity.showMsg(activity.getString(R.string.msgErrInQuery));
                    }
                } else {
                    activity.showMsg(activity.getString(R.string.msgErrInQuery));
                }
            }
        }
    }

    /**
     * Reports the support request outcome; 2 and 34 both mean access denied.
     */
    private static class ConnectSupportHandler extends Handler {
        private final WeakReference<MainActivity> WRMainActivity;

        ConnectSupportHandler(MainActivity activity) {
            WRMainActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            MainActivity activity = WRMainActivity.get();
            String msg;

            if (activity != null) {
                activity.mDialog.cancel();
                if (!activity.suspendAllThreads) {
                    boolean success = message.getData().getBoolean("success");
                    msg = message.getData().getString("Response");
                    String sn = message.getData().getString("sn");
                    int dt = message.getData().getInt("dt");

                    if (success) {

                        MainInfo result = Globals.getDataByJSON(msg);

                        int msgType = -1;

                        if (result != null) {
                            switch (result.errCode) {
                                case 0:
                                    // command is accepted
                                    msgType = R.string.msgSuccessfullySetCommand;
                                    break;

                                case 2:
                                case 34:
                                    msgType = R.string.msgDeniedAccess;
                                    break;

                                case 1: // already removed
                                    msgType = R.string.msgAlreadyRemoved;
                                    break;

                                case 81: // Device bus lost comm
                                    msgType = R.string.msgLostComm;
                                    break;

                                case 96: // wrong session
                                    activity.ManualRestartApp();
                                    break;

                                case 243: // no connection to server
                                    msgType = R.string.msgNoConnectionToSvr;
                                    break;

                                default:
                                    msgType = R.string.msgSystemErr;
                            }
                            if (msgType != -1) {
                                activity.showMsg(activity.getString(msgType));
                            }
                        } else {
                            activity.showMsg(activity.getString(R.string.msgErrInQuery));
                        }
                    } else {
                        activity.showMsg(activity.getString(R.string.msgErrInQuery));
                    }
                } else {
                    activity.showMsg(activity.getString(R.string.msgErrInQuery));
                }
            }
        }
    }

    /**
     * On code 0 clears the local PIN so the next entry asks for it, then confirms; here only 34
     * means access denied.
     */
    private static class DeletePinHandler extends Handler {
        private final WeakReference<MainActivity> WRMainActivity;

        DeletePinHandler(MainActivity activity) {
            WRMainActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            MainActivity activity = WRMainActivity.get();
            String msg;

            if (activity != null) {
                activity.mDialog.cancel();
                if (!activity.suspendAllThreads) {
                    boolean success = message.getData().getBoolean("success");
                    msg = message.getData().getString("Response");
                    String sn = message.getData().getString("sn");
                    int dt = message.getData().getInt("dt");

                    if (success) {

                        MainInfo result = Globals.getDataByJSON(msg);

                        int msgType = -1;

                        if (result != null) {
                            switch (result.errCode) {
                                case 0:
                                    // command is accepted
                                    activity.removePIN(sn, dt); // remove PIN from memory
                                    msgType = R.string.msgSuccessfullyRemovedPIN;
                                    break;

                                case 34:
                                    msgType = R.string.msgDeniedAccess;
                                    break;

                                case 1: // already removed
                                    msgType = R.string.msgAlreadyRemoved;
                                    break;

                                case 81: // Device bus lost comm
                                    msgType = R.string.msgLostComm;
                                    break;

                                case 96: // wrong session
                                    activity.ManualRestartApp();
                                    break;

                                case 243: // no connection to server
                                    msgType = R.string.msgNoConnectionToSvr;
                                    break;

                                default:
                                    msgType = R.string.msgSystemErr;
                            }
                            if (msgType != -1) {
                                activity.showMsg(activity.getString(msgType));
                            }
                        } else {
                            activity.showMsg(activity.getString(R.string.msgErrDuringRemovePIN));
                        }
                    } else {
                        activity.showMsg(activity.getString(R.string.msgErrDuringRemovePIN));
                    }
                } else {
                    activity.showMsg(activity.getString(R.string.msgErrDuringRemovePIN));
                }
            }
        }
    }

    /**
     * On code 0 removes the row through removeDevice, which also clears the selection if it was
     * that device.
     */
    private static class DropDeviceHandler extends Handler {
        private final WeakReference<MainActivity> WRMainActivity;

        DropDeviceHandler(MainActivity activity) {
            WRMainActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            MainActivity activity = WRMainActivity.get();
            String msg;

            if (activity != null) {
                activity.mDialog.cancel();
                if (!activity.suspendAllThreads) {
                    boolean success = message.getData().getBoolean("success");
                    msg = message.getData().getString("Response");
                    String sn = message.getData().getString("sn");
                    int dt = message.getData().getInt("dt");

                    if (success) {

                        MainInfo result = Globals.getDataByJSON(msg);

                        int msgType = -1;

                        if (result != null) {
                            switch (result.errCode) {
                                case 0:
                                    // command is accepted
                                    activity.removeDevice(sn, dt);
                                    msgType = R.string.msgSuccessfullyRemovedDevice;
                                    break;

                                case 1: // already removed
                                    msgType = R.string.msgAlreadyRemoved;
                                    break;

                                case 81: // Device bus lost comm
                                    msgType = R.string.msgLostComm;
                                    break;

                                case 96: // wrong session
                                    activity.ManualRestartApp();
                                    break;

                                case 243: // no connection to server
                                    msgType = R.string.msgNoConnectionToSvr;
                                    break;

                                default:
                                    msgType = R.string.msgSystemErr;
                            }
                            if (msgType != -1) {
                                activity.showMsg(activity.getString(msgType));
                            }
                        } else {
                            activity.showMsg(activity.getString(R.string.msgErrDuringRemoveDevice));
                        }
                    } else {
                        activity.showMsg(activity.getString(R.string.msgErrDuringRemoveDevice));
                    }
                } else {
                    activity.showMsg(activity.getString(R.string.msgErrDuringRemoveDevice));
                }
            }
        }
    }

    /**
     * Cancels the shared dialog, then sends first-status replies to the entry path and poll
     * replies to the refresh path; exceptions from either are ignored.
     */
    private static class LoadStatusHandler extends Handler {
        private final WeakReference<MainActivity> WRMainActivity;

        LoadStatusHandler(MainActivity activity) {
            WRMainActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            MainActivity activity = WRMainActivity.get();

            if (activity != null) {
                activity.mDialog.cancel();
                if (!activity.suspendAllThreads) {
                    boolean firstStatus = message.getData().getBoolean("firstStatus", false);

                    try {

                        if (firstStatus)
                            onFirstResultDevStatus(message, activity);
                        else
                            onResultDevStatus(message, activity);

                    }
                    catch (Exception ignored) {
                    }
                }
            }
        }

        // Handles the result of loading device status when entering a device – parses the response,
        // switches to the matching device settings screen or the PIN entry screen, or shows an error message.
        private void onFirstResultDevStatus(Message message, MainActivity activity) {
            // Starts as the no-connection message; the code 0 and 96 paths set it to 0, which
            // suppresses the message and leaves list re-enabling to the screen change.
            boolean success = message.getData().getBoolean("success");

            String msg = message.getData().getString("Response");
            String sn = message.getData().getString("sn");
            int dt = message.getData().getInt("dt");
            int state = message.getData().getInt("state");

            int msgType = R.string.msgNoConnectionToSvr;

            if (success) {

                MainInfo result = Globals.getDeviceInfoByJSON(msg);

                if (result != null) {
                    switch (result.errCode) {
                        case 0:
                            // command is accepted
                            activity.periodicallyLoadStatus();

                            activity.lvObj.setEnabled(true);

                            if(result.objsL!=null) {
                                if (result.objsL.size() > 0) {

                                        // For the list entry that matches the selection, the first
                                        // returned object takes the local name, icon, uid and role
                                        // so the settings screen shows them. The selection gets
                                        // the structure lists and versions, and the list entry
                                        // gets the status, trouble and SD fields.
                                        for(int k=0; k < activity.objsL.size(); k++) {
                                            MainInfo.Objs objAct = activity.objsL.get(k);
                                            if ((objAct.dt == activity.selectedObjI.dt) && (Long.parseLong(objAct.sn) == Long.parseLong(activity.selectedObjI.sn))) {
                                                MainInfo.Objs tmp = result.objsL.get(0);
                                                tmp.name = activity.selectedObjI.name;
                                                tmp.iconIdx = activity.selectedObjI.iconIdx;

                                                tmp.uid = activity.selectedObjI.uid;
                                                tmp.userRole = activity.selectedObjI.userRole;

                                                activity.selectedObjI.memGroups = tmp.memGroups;
                                                activity.selectedObjI.groupList = tmp.groupList;
                                                activity.selectedObjI.zoneList = tmp.zoneList;
                                                activity.selectedObjI.pgmList = tmp.pgmList;

                                                activity.selectedObjI.fw = tmp.fw;
                                                activity.selectedObjI.hw = tmp.hw;
                                                activity.selectedObjI.bl = tmp.bl;
                                                activity.selectedObjI.sd_identifier = tmp.sd_identifier;

                                                objAct.acLoss = tmp.acLoss;
                                                objAct.AUXShort = tmp.AUXShort;
                                                objAct.AUXLow = tmp.AUXLow;
                                                objAct.battHigh = tmp.battHigh;
                                                objAct.battLow = tmp.battLow;
                                                objAct.battMissing = tmp.battMissing;
                                                objAct.RFIDMissing = tmp.RFIDMissing;
                                                objAct.KBDMissing = tmp.KBDMissing;
                                                objAct.EXPMissing = tmp.EXPMissing;
                                                objAct.WL_ExpMissing = tmp.WL_ExpMissing;
                                                objAct.WL_PIRMissing = tmp.WL_PIRMissing;
                                                objAct.WL_MULTIMissing = tmp.WL_MULTIMissing;
                                                objAct.battLowCapacity = tmp.battLowCapacity;
                                                objAct.WL_PIRLowBatt = tmp.WL_PIRLowBatt;
                                                objAct.WL_MULTILowBatt = tmp.WL_MULTILowBatt;
                                                objAct.ts = tmp.ts;
                                                objAct.groupList = tmp.groupList;
                                                objAct.zoneList = tmp.zoneList;
                                                objAct.pgmList = tmp.pgmList;
                                                // The state comes from the request bundle, which
                                                // ConnectDeviceHandler filled from recID, not from
                                                // the reply.
                                                objAct.state = state;

                                                objAct.sd_inputs = tmp.sd_inputs;
                                                objAct.sd_outputs = tmp.sd_outputs;
                                                objAct.sd_acPower = tmp.sd_acPower;
                                                objAct.sd_battery = tmp.sd_battery;
                                                objAct.sd_powerSupply = tmp.sd_powerSupply;
                                                objAct.sd_verStatus = tmp.sd_verStatus;
                                                objAct.sd_verInfo = tmp.sd_verInfo;
                                                objAct.sd_verSettings = tmp.sd_verSettings;

                                                objAct.sd_sett.maxTalkTime = tmp.sd_sett.maxTalkTime;
                                                objAct.sd_sett.callAttempts = tmp.sd_sett.callAttempts;
                                                objAct.sd_sett.autoReportSms = tmp.sd_sett.autoReportSms;
                                                objAct.sd_sett.autoReportType = tmp.sd_sett.autoReportType;
                                                objAct.sd_sett.powerFaultSms = tmp.sd_sett.powerFaultSms;
                                                objAct.sd_sett.dialingMode = tmp.sd_sett.dialingMode;
                                                objAct.sd_sett.smsReplyUnknown = tmp.sd_sett.smsReplyUnknown;

                                                objAct.sd_in1.filter = tmp.sd_in1.filter;
                                                objAct.sd_in1.name = tmp.sd_in1.name;
                                                objAct.sd_in1.smsOnR = tmp.sd_in1.smsOnR;
                                                objAct.sd_in1.fromIn = tmp.sd_in1.fromIn;
                                                objAct.sd_in1.bypassOn = tmp.sd_in1.bypassOn;

                                                objAct.sd_in2.filter = tmp.sd_in2.filter;
                                                objAct.sd_in2.name = tmp.sd_in2.name;
                                                objAct.sd_in2.smsOnR = tmp.sd_in2.smsOnR;
                                                objAct.sd_in2.fromIn = tmp.sd_in2.fromIn;
                                                objAct.sd_in2.bypassOn = tmp.sd_in2.bypassOn;

                                                objAct.sd_in3.filter = tmp.sd_in3.filter;
                                                objAct.sd_in3.name = tmp.sd_in3.name;
                                                objAct.sd_in3.smsOnR = tmp.sd_in3.smsOnR;

                                                objAct.sd_in4.filter = tmp.sd_in4.filter;
                                                objAct.sd_in4.name = tmp.sd_in4.name;
                                                objAct.sd_in4.smsOnR = tmp.sd_in4.smsOnR;

                                                objAct.sd_out1.mode = tmp.sd_out1.mode;
                                                objAct.sd_out1.pulse = tmp.sd_out1.pulse;
                                                objAct.sd_out1.name = tmp.sd_out1.name;
                                                objAct.sd_out1.smsOnR = tmp.sd_out1.smsOnR;
                                                objAct.sd_out1.fromIn = tmp.sd_out1.fromIn;

                                                objAct.sd_out2.mode = tmp.sd_out2.mode;
                                                objAct.sd_out2.pulse = tmp.sd_out2.pulse;
                                                objAct.sd_out2.name = tmp.sd_out2.name;
                                                objAct.sd_out2.smsOnR = tmp.sd_out2.smsOnR;
                                                objAct.sd_out2.fromIn = tmp.sd_out2.fromIn;

                                                objAct.sd_out3.mode = tmp.sd_out3.mode;
                                                objAct.sd_out3.pulse = tmp.sd_out3.pulse;
                                                objAct.sd_out3.name = tmp.sd_out3.name;
                                                objAct.sd_out3.smsOnR = tmp.sd_out3.smsOnR;
                                                objAct.sd_out3.fromIn = tmp.sd_out3.fromIn;

                                                objAct.sd_inputsBypassAfter = tmp.sd_inputsBypassAfter;
                                                objAct.sd_alarmSignal = tmp.sd_alarmSignal;
                                                objAct.sd_alarmSignalTimeout = tmp.sd_alarmSignalTimeout;
                                                objAct.sd_bypassInput = tmp.sd_bypassInput;
                                            }
                                    }
                                }
                            }

                            Bundle bundle = new Bundle();
                            bundle.putParcelableArrayList("statusList", result.objsL);

                            bundle.putInt("dt", dt);

                            // SG types also load device info for the info page; both screens
                            // replace the list view without stacking a second entry.
                            switch (dt) {
                                case 55249:
                                case 55255:
                                    activity.getDevInfo(activity.selectedObjI.dt, activity.selectedObjI.sn, activity.selectedObjI.uid, activity.selectedObjI.pin);
                                    activity.switchFragment(new SGDeviceSettingsFragment(), bundle, "SG_DEVICE_SETTINGS_FRAGMENT", false);
                                    break;

                                case 55512:
                                    activity.switchFragment(new SDDeviceSettingsFragment(), bundle, "SD_DEVICE_SETTINGS_FRAGMENT", false);
                                    break;

                            }

                            msgType = 0;

                            break;

                        // For SG types a denied entry forgets the PIN and opens the PIN screen;
                        // the access-denied message is shown for every type.
                        case 2: // access denied
                            switch (dt) {
                                case 55249: // Device can not work without PIN
                                case 55255: // Device can not work without PIN
                                    activity.setPINToObj(dt, sn, "0");
                                    activity.setRememberPINToObj(dt, sn, -1);

                                    bundle = new Bundle();
                                    bundle.putParcelable("obj", activity.selectedObjI);
                                    bundle.putInt("uid", activity.selectedObjI.uid);
                                    activity.switchFragment(new EnterInDeviceFragment(), bundle, "ENTER_IN_DEVICE_FRAGMENT", false);
                                    break;
                            }
                            msgType = R.string.msgDeniedAccess;
                            break;

                        case 96: // wrong Session
                            activity.ManualRestartApp();
                            msgType = 0;
                            break;

                        case 80: // bus is offline
                            msgType = R.string.msgOfflineDevice;
                            break;

                        case 243: // no connection to server
                            msgType = R.string.msgNoConnectionToSvr;
                            break;

                        case 81: // Device bus lost comm
                        case 82:
                            msgType = R.string.msgTimeOutErr;
                            break;

                        default:
                            msgType = R.string.msgSystemErr;
                    }

                    if (msgType != 0) {
                        // Example: code 80 shows "Err: 80 - " followed by the offline text, and
                        // the list is enabled again.
                        activity.showMsg("Err: " + result.errCode + " - " + activity.getString(msgType));
                        activity.lvObj.setEnabled(true);
                    }
                } else {
                    // An unparsable reply also shows the raw body as a toast to help diagnosis.
                    activity.showMsg(activity.getString(R.string.msgErrInQuery));
                    Toast
                    .makeText(activity.getBaseContext(), msg, Toast.LENGTH_LONG)
                    .show();

                    activity.lvObj.setEnabled(true);
                }
            } else {
                activity.showMsg(activity.getString(R.string.msgNoConnectionToSvr));
                activity.lvObj.setEnabled(true);
            }
        }

        /**
         * Handles periodic status replies. SG screens first get a chance to end a group operation.
         * Code 0 merges new data into the selection and the list entry, refreshes the open screens
         * and hides the warning. Code 2 forgets the SG PIN and closes the screen, and other
         * failures show the warning.
         */
        private void onResultDevStatus(Message msg, MainActivity ma){
            boolean success = msg.getData().getBoolean("success");
            String strResult = msg.getData().getString("Response");
            String sn = msg.getData().getString("sn");
            int dt = msg.getData().getInt("dt");
            int state = msg.getData().getInt("state");

            if((dt==55255 || dt==55249)){
                SGDeviceSettingsFragment sgSet = ma.getSGDevSettingsFragment();
                if(sgSet!=null){
                    sgSet.checkAndStopGroupProcess();
                }
            }

            if(success){
                MainInfo objReq = Globals.getDeviceInfoByJSON(strResult);
                if(objReq !=null) {
                    switch (objReq.errCode){
                        case 0:
                            Bundle bundle = new Bundle();
                            bundle.putParcelableArrayList("statusList", objReq.objsL);
                            if(objReq.objsL!=null && objReq.objsL.size()>0){
                                MainInfo.Objs newObj = objReq.objsL.get(0);
                                for(int i = 0; i<ma.objsL.size(); i++ ){
                                    MainInfo.Objs curObj = ma.objsL.get(i);
                                    //на текущей активности вход из диалога настроек устройства
                                    if(ma.selectedObjI!=null && (curObj.dt==ma.selectedObjI.dt && Long.parseLong(curObj.sn)==Long.parseLong(ma.selectedObjI.sn))){
                                        // isEmpty, given the selection's versions, decides whether
                                        // the reply has anything new; otherwise nothing is copied
                                        // or refreshed.
                                        if(!newObj.isEmpty(curObj.dt, ma.selectedObjI.sd_verStatus, ma.selectedObjI.sd_verInfo, ma.selectedObjI.sd_verSettings)) {
                                            //при нажатии получения настроек объект уже выбран, надо только перенести данные в него

                                            //данные для SG & одноканалки
                                            ma.selectedObjI.pgmList = newObj.pgmList;
                                            ma.selectedObjI.groupList = newObj.groupList;
                                            ma.selectedObjI.zoneList = newObj.zoneList;
                                            ma.selectedObjI.memGroups = newObj.memGroups;

                                            //данные для КБД
                                            curObj.hw = ma.selectedObjI.hw;
                                            curObj.fw = ma.selectedObjI.fw;
                                            curObj.acLoss = newObj.acLoss;      //нет питания А+
                                            curObj.AUXShort = newObj.AUXShort;     //КЗ ретрансляторов
                                            curObj.AUXLow = newObj.AUXLow;     //Слабое питание ретрансляторов
                                            curObj.battHigh = newObj.battHigh;      //высокий Uakb
                                            curObj.battLow = newObj.battLow;       //слабый Uakb
                                            curObj.battMissing = newObj.battMissing; //отсутствует Akb
                                            curObj.battLowCapacity = newObj.battLowCapacity; //низкая ёмкость Akb
                                            curObj.RFIDMissing = newObj.RFIDMissing;   //нет связи с модулем RFID
                                            curObj.KBDMissing = newObj.KBDMissing;     //нет связи с модулем Keyboard
                                            curObj.EXPMissing = newObj.EXPMissing;     //нет связи с модулем Expander

                                            //оповещение
                                            curObj.WL_ExpMissing = newObj.WL_ExpMissing;      //нет связи с беспроводным модулем
                                            curObj.WL_PIRMissing = newObj.WL_PIRMissing;      //нет связи с ИК
                                            curObj.WL_PIRLowBatt = newObj.WL_PIRLowBatt;      //слабая батарея ИК
                                            curObj.WL_MULTIMissing = newObj.WL_MULTIMissing;  //нет связи с Мультиком
                                            curObj.WL_MULTILowBatt = newObj.WL_MULTILowBatt; //слабая батарея Мультика
                                            curObj.memGroups = newObj.memGroups;
                                            curObj.ts = newObj.ts;
                                            curObj.groupList = newObj.groupList;
                                            curObj.zoneList = newObj.zoneList;
                                            curObj.pgmList = newObj.pgmList;
                                            curObj.state = state;

                                            //для одноканалки
                                            if(!newObj.sd_verStatus.equalsIgnoreCase(ma.selectedObjI.sd_verStatus)) {
                                                curObj.sd_verStatus = newObj.sd_verStatus;
                                                curObj.sd_inputs = newObj.sd_inputs;
                                                curObj.sd_outputs = newObj.sd_outputs;
                                                curObj.sd_acPower = newObj.sd_acPower;
                                                curObj.sd_battery = newObj.sd_battery;
                                                curObj.sd_powerSupply = newObj.sd_powerSupply;
                                            }
                                            if(!newObj.sd_verInfo.equalsIgnoreCase(ma.selectedObjI.sd_verInfo)) {
                                                curObj.sd_verInfo = newObj.sd_verInfo;
                                                curObj.dt = newObj.dt;
                                                curObj.sn = newObj.sn;
                                                curObj.accNum = newObj.accNum;
                                                curObj.media = newObj.media;
                                                curObj.fw = newObj.fw;
                                                curObj.hw = newObj.hw;
                                                curObj.bl = newObj.bl;
                                                curObj.sd_identifier = newObj.sd_identifier;
                                            }
                                            if(!newObj.sd_verSettings.equalsIgnoreCase(ma.selectedObjI.sd_verSettings)) {
                                                curObj.sd_verSettings = newObj.sd_verSettings;

                                                curObj.sd_sett.maxTalkTime = newObj.sd_sett.maxTalkTime;
                                                curObj.sd_sett.callAttempts = newObj.sd_sett.callAttempts;
                                                curObj.sd_sett.autoReportSms = newObj.sd_sett.autoReportSms;
                                                curObj.sd_sett.autoReportType = newObj.sd_sett.autoReportType;
                                                curObj.sd_sett.powerFaultSms = newObj.sd_sett.powerFaultSms;
                                                curObj.sd_sett.dialingMode = newObj.sd_sett.dialingMode;
                                                curObj.sd_sett.smsReplyUnknown = newObj.sd_sett.smsReplyUnknown;

                                                curObj.sd_in1.filter = newObj.sd_in1.filter;
                                                curObj.sd_in1.name = newObj.sd_in1.name;
                                                curObj.sd_in1.smsOnR = newObj.sd_in1.smsOnR;
                                                curObj.sd_in1.fromIn = newObj.sd_in1.fromIn;
                                                curObj.sd_in1.bypassOn = newObj.sd_in1.bypassOn;

                                                curObj.sd_in2.filter = newObj.sd_in2.filter;
                                                curObj.sd_in2.name = newObj.sd_in2.name;
                                                curObj.sd_in2.smsOnR = newObj.sd_in2.smsOnR;
                                                curObj.sd_in2.fromIn = newObj.sd_in2.fromIn;
                                                curObj.sd_in2.bypassOn = newObj.sd_in2.bypassOn;

                                                curObj.sd_in3.filter = newObj.sd_in3.filter;
                                                curObj.sd_in3.name = newObj.sd_in3.name;
                                                curObj.sd_in3.smsOnR = newObj.sd_in3.smsOnR;

                                                curObj.sd_in4.filter = newObj.sd_in4.filter;
                                                curObj.sd_in4.name = newObj.sd_in4.name;
                                                curObj.sd_in4.smsOnR = newObj.sd_in4.smsOnR;

                                                curObj.sd_out1.mode = newObj.sd_out1.mode;
                                                curObj.sd_out1.pulse = newObj.sd_out1.pulse;
                                                curObj.sd_out1.name = newObj.sd_out1.name;
                                                curObj.sd_out1.smsOnR = newObj.sd_out1.smsOnR;
                                                curObj.sd_out1.fromIn = newObj.sd_out1.fromIn;

                                                curObj.sd_out2.mode = newObj.sd_out2.mode;
                                                curObj.sd_out2.pulse = newObj.sd_out2.pulse;
                                                curObj.sd_out2.name = newObj.sd_out2.name;
                                                curObj.sd_out2.smsOnR = newObj.sd_out2.smsOnR;
                                                curObj.sd_out2.fromIn = newObj.sd_out2.fromIn;

                                                curObj.sd_out3.mode = newObj.sd_out3.mode;
                                                curObj.sd_out3.pulse = newObj.sd_out3.pulse;
                                                curObj.sd_out3.name = newObj.sd_out3.name;
                                                curObj.sd_out3.smsOnR = newObj.sd_out3.smsOnR;
                                                curObj.sd_out3.fromIn = newObj.sd_out3.fromIn;

                                                curObj.sd_inputsBypassAfter = newObj.sd_inputsBypassAfter;
                                                curObj.sd_alarmSignal = newObj.sd_alarmSignal;
                                                curObj.sd_alarmSignalTimeout = newObj.sd_alarmSignalTimeout;
                                                curObj.sd_bypassInput = newObj.sd_bypassInput;
                                            }

                                            switch (dt) {
                                                case 55249:
                                                case 55255:
                                                    SGDeviceSettingsFragment sgSet = ma.getSGDevSettingsFragment();
                                                    if (sgSet != null) {
                                                        sgSet.refreshStatus(curObj);
                                                    }

                                                    SGZonesFragment sgz = ma.getSGZonesFragment();
                                                    if (sgz != null) {
                                                        sgz.refresh(curObj, false);
                                                    }
                                                    break;
                                                case 55512:
                                                    SDDeviceSettingsFragment sdSet = ma.getSDDevSettingsFragment();
                                                    if (sdSet != null) {
                                                        sdSet.refreshStatus(curObj);
                                                    }
                                                    break;
                                            }
                                        }
                                    }
                                }
                            }

                            SetVisWarning(ma, false, dt);

                            break;
                        case 2:
                            switch (dt){
                                case 55255:
                                case 55249:
                                    ma.setPINToObj(dt, sn, "0");
                                    ma.setRememberPINToObj(dt, sn, -1);
                                    if (ma.getSGDevSettingsFragment() != null)
                                        ma.getSupportFragmentManager().popBackStackImmediate("SG_DEVICE_SETTINGS_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    break;
                                case 55512:
                                    if (ma.getSDDevSettingsFragment() != null)
                                        ma.getSupportFragmentManager().popBackStackImmediate("SD_DEVICE_SETTINGS_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    break;
                            }
                            ma.showMsg(ma.getString(R.string.msgDeniedAccess));
                            break;
                        case 96:
                            ma.ManualRestartApp();
                            break;
                        default:
                            SetVisWarning(ma, true, dt);
                            break;
                    }
                }
                else SetVisWarning(ma, true, dt);
            }
            else SetVisWarning(ma, true, dt);
        }

        /**
         * Shows or hides the connection warning on whichever settings screen matches the type;
         * without that screen nothing happens.
         */
        private void SetVisWarning(MainActivity ma, boolean vis, int dt){
            switch (dt){
                case 55249:
                case 55255:
                    SGDeviceSettingsFragment sgSet = ma.getSGDevSettingsFragment();
                    if(sgSet!=null){
                        sgSet.setWarning(vis);
                    }
                    break;
                case 55512:
                    SDDeviceSettingsFragment sdSet = ma.getSDDevSettingsFragment();
                    if(sdSet!=null){
                        sdSet.setWarning(vis);
                    }
                    break;
            }
        }
    }

    /**
     * Handles the connect reply to a row tap. Code 0 chains into getStatus as a first status,
     * passing recID, parsed as a number with 0 when empty, as the state. Other codes show a
     * message and re-enable the list; code 2 also forgets an SG PIN.
     */
    private static class ConnectDeviceHandler extends Handler {
        private final WeakReference<MainActivity> WRMainActivity;

        ConnectDeviceHandler(MainActivity mainActivity) {
            WRMainActivity = new WeakReference<>(mainActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            String strResult;
            boolean success;
            String sn;
            Integer dt;
            Integer uid;
            String pin;

            MainActivity ma = WRMainActivity.get();

            if(ma!=null) {
                ma.mDialog.cancel();

                if (ma.suspendAllThreads) {
                    ma.showMsg(ma.getString(R.string.msgErrInQuery));
                    ma.lvObj.setEnabled(true);
                } else {
                    //return quick result
                    success = msg.getData().getBoolean("success");
                    pin = msg.getData().getString("pin");
                    sn = msg.getData().getString("sn");
                    dt = msg.getData().getInt("dt");
                    uid = msg.getData().getInt("uid");

                    strResult = msg.getData().getString("Response");

                    int msgRes = R.string.msgNoConnectionToSvr;
                    if (success) {
                        //получаем запрос от веб-сервера
                        MainInfo.Log.LogRequest objReq = Globals.getResultByJSON(strResult);
                        if (objReq != null) {
                            // 0 - ok
                            // 1 - not found object
                            // 2 - доступ запрещён
                            switch (objReq.errCode) {
                                case 96:
                                    ma.ManualRestartApp();

                                    // A zero message id suppresses the message and leaves the list
                                    // disabled; the restart or the next status reply takes over.
                                    msgRes = 0;//устанавливаем флаг о попытке перезапуска приложения, чтобы никакие не выводить сообщения
                                    break;
                                case 0:
                                    ma.getStatus(dt, sn, uid, pin, ma.getDefTS(), true, "0", "0", "0", !objReq.recID.isEmpty() ? Integer.parseInt(objReq.recID):0, null);

                                    msgRes = 0;
                                    break;
                                case 1:
                                    msgRes = R.string.msgNotFoundObj;
                                    break;
                                case 2:
                                    msgRes = R.string.msgDeniedAccess;
                                    switch (dt){
                                        case 55255:
                                        case 55249:
                                            ma.setPINToObj(dt, sn, "0");
                                            ma.setRememberPINToObj(dt, sn, -1);
                                            break;
                                    }
                                    break;
                                case 80:
                                    msgRes = R.string.msgOfflineDevice;
                                    break;
                                case 81:
                                case 82:
                                    msgRes = R.string.msgTimeOutErr;
                                    break;
                                case 243:
                                    msgRes = R.string.msgNoConnectionToSvr;
                                    break;
                                default:
                                    //System error
                                    msgRes = R.string.msgSystemErr;
                                    break;
                            }

                            if(msgRes!=0) {
                                ma.showMsg(ma.getString(msgRes));
                                ma.lvObj.setEnabled(true);
                            }

                        } else {
                            ma.showMsg(ma.getString(R.string.msgErrInQuery));
                            Toast.makeText(ma.getBaseContext(), strResult, Toast.LENGTH_LONG).show();
                            ma.lvObj.setEnabled(true);
                        }
                    } else {
                        ma.showMsg(ma.getString(R.string.msgNoConnectionToSvr));
                        ma.lvObj.setEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * Reports token upload errors as toasts rather than dialogs; code 0 is silent and 96 restarts.
     */
    private static class SetTokenHandler extends Handler {
        private final WeakReference<MainActivity> WRMainActivity;

        SetTokenHandler(MainActivity mainActivity) {
            WRMainActivity = new WeakReference<>(mainActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            boolean success;
            String strResult;

            MainActivity ma = WRMainActivity.get();

            if(ma!=null) {
                if(ma.suspendAllThreads)
                    return;

                //return quick result
                success = msg.getData().getBoolean("success");
                strResult = msg.getData().getString("Response");

                if (success && strResult != null) {
                    int msgRes = 0;
                    MainInfo mI = Globals.getObjByJSON(strResult);
                    if (mI != null) {
                        switch (mI.errCode) {
                            case 0:
                                break;
                            case 81:
                            case 82:
                                msgRes = R.string.msgTimeOutErr;
                                break;
                            case 243:
                                msgRes = R.string.msgNoConnectionToSvr;
                                break;
                            case 2:
                                msgRes = R.string.msgDeniedAccess;
                                break;
                            case 96:
                                ma.ManualRestartApp();
                                msgRes = 0;
                                break;
                            default:
                                //System err
                                msgRes = R.string.msgSystemErr;
                                break;
                        }

                        if (msgRes != 0)
                            Toast.makeText(ma.getBaseContext(), ma.getString(msgRes), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(ma.getBaseContext(), ma.getString(R.string.msgErrInQuery), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
