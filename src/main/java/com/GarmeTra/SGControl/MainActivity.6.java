package com.GarmeTra.SGControl;

import adapter.ObjListAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import com.google.android.material.navigation.NavigationView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        ObjListAdapter.customMenuItemClickListener,
        ObjListAdapter.customEditObjClickListener,
        ObjListAdapter.customChangePassClickListener,
        ObjListAdapter.customDeletePinClickListener,
        ObjListAdapter.customConnectSupportClickListener,
        ObjListAdapter.customShareObjClickListener,
        ObjListAdapter.customProcessObjClickListener,
        SGLogFragment.showMsgCallback,
        SGMemoFragment.showMsgCallback,
        SDLogFragment.showMsgCallback,
        SDPhonesFragment.showMsgCallback,
        SDEditPhonesFragment.showMsgCallback,
        SGOneSettingsFragment.showMsgCallback,
        SDStatusFragment.customChangeOutStateListner,
        SDSettingsFragment.customReadClockListener,
        SGOneMenuSettFragment.showMsgCallback,
        SDSettingsFragment.showMsgCallback {

    private SyncHttpClient HttpClient;
    private String sessionID;
    volatile boolean suspendAllThreads = false;

    private final CheckSDPairHandler mCheckSDPairHandler = new CheckSDPairHandler(this);

    protected volatile String recIDSDPair;
    protected volatile boolean sdPairIsReady = false;
    private Thread tCheckSDPair;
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
                                            String sRes = new String(responseBody);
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

    public void stopCheckSDPair(){
        recIDSDPair="";
        if (tCheckSDPair!=null && tCheckSDPair.isAlive()){
            tCheckSDPair.interrupt();
        }
        finishSDPair(false, "");
    }

///////////////////Check pack///////////////////////////////////////////////////////////

    private final CheckPackResHandler mCheckPackResHandler = new CheckPackResHandler(this);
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
    
    protected volatile String recIDPack;
    protected volatile boolean packIsReady=false;
    private Thread tCheckPack;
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
                                            String sRes = new String(responseBody);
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

    public void stopCheckPack(int dt, boolean allSett){
        recIDPack="";
        if (tCheckPack!=null && tCheckPack.isAlive()){
            tCheckPack.interrupt();
        }
        finishPack(false, null, dt, allSett);
    }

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

    private final CheckPackHandler mCheckPackHandler = new CheckPackHandler(this);

    //////////////////////Check SDPhones/////////////////////////////////////////////////////
    protected volatile String recIDSDPhones;
    protected volatile boolean sdPhonesIsReady=false;
    private Thread tCheckSDPhones;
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
                                            String sRes = new String(responseBody);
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
    public void stopCheckSDPhones(){
        recIDSDPhones="";
        if (tCheckSDPhones!=null && tCheckSDPhones.isAlive()){
            tCheckSDPhones.interrupt();
        }
        finishSDPhones(false, null);
    }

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

    private final CheckSDPhonesHandler mCheckSDPhonesHandler = new CheckSDPhonesHandler(this);

    public void openObjectsFragment(){
        int cntFragments =    getSupportFragmentManager().getBackStackEntryCount();
        if (cntFragments > 0) {
            FragmentManager.BackStackEntry first = getSupportFragmentManager().getBackStackEntryAt(0);
            getSupportFragmentManager().popBackStackImmediate(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    //////////////////////Check ReadSettings/////////////////////////////////////////////////////
    protected volatile String recIDReadSettings;
    protected volatile boolean sgOneReadSettIsReady=false;
    private Thread tCheckReadSett;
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
                                            String sRes = new String(responseBody);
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

    public void stopCheckReadSettings(){
        recIDReadSettings="";
        if (tCheckReadSett!=null && tCheckReadSett.isAlive()){
            tCheckReadSett.interrupt();
        }
        finishReadSettings(false, null);
    }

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

    public void fillSGOneUserEditedData(MainInfo.SGOneUsers user){
        SGDeviceSettingsFragment sgDeviceSettingsFragment = getSGDevSettingsFragment();
        if (sgDeviceSettingsFragment!=null) {
            SGOneSettingsFragment sgOneSettingsFragment = sgDeviceSettingsFragment.getSGOneSettingsFragment();
            if (sgOneSettingsFragment!=null) {
                sgOneSettingsFragment.fillData(user);
            }
        }
    }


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

    //////////////////////////////////////////////////////////////////////
    protected volatile boolean stopKeepLockProcess=false;
    public void keepLockProcess(String SN, int objId, String accStr) {
        if (stopKeepLockProcess) {
            return;
        }

        try {
            Runnable torun = new Runnable() {
                final Handler mainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (suspendAllThreads) {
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

}
