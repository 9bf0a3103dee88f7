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

    private Thread tLoadStatus;
    private Thread tCheckLog;
    private Thread tCheckMemo;
    private Thread tCheckSDPair;
    private Thread tCheckPack;
    private Thread tCheckSDPhones;
    private Thread tCheckReadSett;
    protected volatile String recID;
    protected volatile String recIDMemo;
    protected volatile String recIDSDPair;
    protected volatile String recIDPack;
    protected volatile String recIDSDPhones;
    protected volatile String recIDReadSettings;
    protected volatile boolean logIsReady = false;
    protected volatile boolean memoIsReady = false;
    protected volatile boolean sdPairIsReady = false;
    protected volatile boolean packIsReady = false;
    protected volatile boolean sdPhonesIsReady = false;
    protected volatile boolean sgOneReadSettIsReady = false;
    protected volatile boolean stopKeepLockProcess = false;
    private Long OnStopTS;
    public volatile ProgressDialog mDialog;
    volatile boolean suspendAllThreads = false;
    private boolean editNewAddedObj = false;
    private String newAddedSN = "";
    public String[] groupsNames;
    public boolean selectLang;
    private String sessionID;
    private String UID;
    private boolean isPaused;
    public ArrayList<MainInfo.SGOneUsers> usersL;
    private SyncHttpClient HttpClient;
    private ListView lvObj;
    private MainInfo.Objs selectedObjI;
    private ArrayList<MainInfo.Objs> objsL;
    private ActionBarDrawerToggle toggle;
    private boolean resumedForFirstTime;
    private NotificationReceiver receiver;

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
                if (!ok && getSharedPreferences("SGControlPrefsFile", 0).getBoolean("FIRST_SHOW_ERR_MSG_FCM", true))
                {
                    getSharedPreferences("SGControlPrefsFile", 0).edit().putBoolean("FIRST_SHOW_ERR_MSG_FCM", false).commit();
                    showMsg(String.format(getString(R.string.msgErrGooglePlayServices), res));
                }
            }
        catch (Exception e)
            {
            }
        return ok;
    }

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
        boolean InHttpProcess = false;
        public void run()
        {
            AsyncHttpClient client = null;
            try
            {
                client = new AsyncHttpClient();
                client.setTimeout(10000);
                client.setConnectTimeout(5 * 1000);
                client.setURLEncodingEnabled(true);
                client.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());
                client.addHeader("Cookie", sessionID);
                InHttpProcess = false;
                Long lastCheck = System.currentTimeMillis();
                Long now = null;
                while (suspendAllThreads == false)
                {
                    now = System.currentTimeMillis();
                    if (InHttpProcess == true && now - lastCheck > 10000L)
                    {
                        client.cancelAllRequests(true);
                        InHttpProcess = false;
                    }
                    if (now - lastCheck >= 7000L && InHttpProcess == false || resumedForFirstTime == true)
                    {
                        if (suspendAllThreads == true)
                        {
                            return;
                        }
                        resumedForFirstTime = false;
                        lastCheck = now;
                        MainInfo.Objs objS = getObjInfo();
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

                                            @Override
                                            public void onFinish()
                                            {
                                                InHttpProcess = false;
                                            }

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
                    new Thread(r).start();
                }
                catch (Exception e) {if (mDialog != null){mDialog.cancel();}}
            }
        });
    }

}
