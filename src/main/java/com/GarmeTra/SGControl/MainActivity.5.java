package com.GarmeTra.SGControl;
import adapter.ObjListAdapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.ListView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import com.google.android.material.navigation.NavigationView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener
        ,ObjListAdapter.customMenuItemClickListener
        ,ObjListAdapter.customEditObjClickListener
        ,ObjListAdapter.customChangePassClickListener
        ,ObjListAdapter.customDeletePinClickListener
        ,ObjListAdapter.customConnectSupportClickListener
        ,ObjListAdapter.customShareObjClickListener
        ,ObjListAdapter.customProcessObjClickListener
        ,SGLogFragment.showMsgCallback
        ,SGMemoFragment.showMsgCallback
        ,SDLogFragment.showMsgCallback
        ,SDPhonesFragment.showMsgCallback
        ,SDEditPhonesFragment.showMsgCallback
        ,SGOneSettingsFragment.showMsgCallback
        ,SDStatusFragment.customChangeOutStateListner
        ,SDSettingsFragment.customReadClockListener
        ,SGOneMenuSettFragment.showMsgCallback
        ,SDSettingsFragment.showMsgCallback {
    private MainInfo.Objs selectedObjI;

    private String UID, sessionID;

    private SyncHttpClient HttpClient;

    private ListView lvObj;

    protected volatile boolean logIsReady = false;
    protected volatile boolean memoIsReady = false;
    protected volatile boolean sdPairIsReady = false;
    volatile boolean suspendAllThreads = false;
    protected volatile String recID, recIDMemo;
    private boolean editNewAddedObj = false;
    private String newAddedSN = "";

    private Thread tCheckLog, tCheckMemo;

    private final CheckLogHandler mCheckMemoHandler = new CheckLogHandler(this);
    private final GetDevInfoHandler mGetDevInfoHandler = new GetDevInfoHandler(this);
    private final SharedObjsHandler mSharedObjsHandler = new SharedObjsHandler(this);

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

    public void fillLog(int dt, ArrayList<MainInfo.Log> arrLog, boolean isMemo){
        logIsReady = true;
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

    public void nullObjTSChanges(){
        if(selectedObjI != null) selectedObjI.ts = getDefTS();
    }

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
    @Override
    public void showMsg(int resID) {
        if(resID != -1) showMsg(getString(resID));
    }

    public void setGroupsNames(String[] arrNameGroups){
        groupsNames = arrNameGroups.clone();
    }
    public String[] getGroupsNames(){ return groupsNames;}
    public String[] groupsNames;

    private void getDevInfo(final int dt, final String id, final int gsm, final String pin){
        try {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        RequestParams params = new RequestParams();
                        params.put("", dt);
                        params.put("", id);
                        params.put("uid", gsm);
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

    public void showAlertNotification(Intent intent){
        try {
            String title = intent.getStringExtra("title");

            String id = intent.getStringExtra("");
            String gsm = intent.getStringExtra("");
            String state = intent.getStringExtra("");
            String zoneName = intent.getStringExtra("");
            String groupNo = intent.getStringExtra("");
            String objName = intent.getStringExtra("");
            if(intent.hasExtra("")){
                intent.getStringExtra("");
            }

            if(id == null || gsm == null) return;

            if(UID.equalsIgnoreCase(intent.getStringExtra(""))) {
                int iGSM = Integer.parseInt(gsm);

                String textState = "";
                String msgResult;
                android.app.AlertDialog.Builder clearUpgradesAlertDialog = new android.app.AlertDialog.Builder(this);
                clearUpgradesAlertDialog.setIcon(R.drawable.ntf_troubles);

                if (state.equalsIgnoreCase("armed")) {
                    clearUpgradesAlertDialog.setIcon(R.drawable.ntf_armed);
                    textState = getString(R.string.armed);
                } else if (state.equalsIgnoreCase("sleep-armed")) {
                    clearUpgradesAlertDialog.setIcon(R.drawable.ntf_armsleep);
                    textState = getString(R.string.armNight);
                } else if (state.equalsIgnoreCase("stay-armed")) {
                    clearUpgradesAlertDialog.setIcon(R.drawable.ntf_armstay);
                    textState = getString(R.string.armStay);
                } else if (state.equalsIgnoreCase("disarmed")) {
                    clearUpgradesAlertDialog.setIcon(R.drawable.ntf_disarmed);
                    textState = getString(R.string.disarmed);
                } else if (state.equalsIgnoreCase("alarm")) {
                    clearUpgradesAlertDialog.setIcon(R.drawable.ntf_alarms);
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
                    textState = String.format(getString(R.string.ntfIn1_On), (iGSM == 55512 ? zoneName : ""));
                } else if (state.equalsIgnoreCase("")) {
                    textState = String.format(getString(R.string.ntfIn2_On), (iGSM == 55512 ? zoneName : ""));
                } else if (state.equalsIgnoreCase("")) {
                    textState = String.format(getString(R.string.ntfIn3_On), (iGSM == 55512 ? zoneName : ""));
                } else if (state.equalsIgnoreCase("")) {
                    textState = String.format(getString(R.string.ntfIn4_On), (iGSM == 55512 ? zoneName : ""));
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
                if (((iGSM == 55255 || iGSM == 55249) && (getSGDevSettingsFragment() == null)) ||
                        ((iGSM == 55512) && (getSDDevSettingsFragment() == null)) ||
                        ((selectedObjI != null) && (Long.parseLong(selectedObjI.sn) != Long.parseLong(id)))) {
                    clearUpgradesAlertDialog.setTitle(title);
                    msgResult = ((groupNo != null && Integer.parseInt(groupNo) == 0) ? getString(R.string.msgNTF_G0, objName, textState) : getString(R.string.msgNTF_SG, objName, zoneName, groupNo, textState)) +
                            "\n\n" + getString(R.string.msgNTFEnterInObj);
                    clearUpgradesAlertDialog.setMessage(msgResult);
                    clearUpgradesAlertDialog.setPositiveButton(getString(R.string.dialogYES), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            if (getSGDevSettingsFragment() != null)
                                getSupportFragmentManager().popBackStackImmediate("SG_DEVICE_SETTINGS_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            if (getSDDevSettingsFragment() != null)
                                getSupportFragmentManager().popBackStackImmediate("SD_DEVICE_SETTINGS_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);

                            if (lvObj != null) {
                                int position = getPositionObjInList(id, Integer.parseInt(gsm));
                                if (position != -1)
                                    lvObj.performItemClick(
                                            lvObj.getAdapter().getView(position, null, null),
                                            position,
                                            lvObj.getAdapter().getItemId(position));
                            }
                        }
                    });
                    clearUpgradesAlertDialog.setNegativeButton(getString(R.string.dialogNO), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    clearUpgradesAlertDialog.setTitle(title);
                    msgResult = (iGSM == 55512) ? getString(R.string.msgNTF_SD, objName, textState) : getString(R.string.msgNTF_SG, objName, zoneName, groupNo, textState);
                    clearUpgradesAlertDialog.setMessage(msgResult);
                    clearUpgradesAlertDialog.setPositiveButton("", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }

                clearUpgradesAlertDialog.create().show();
            }
        } catch(Exception e){ e.printStackTrace(); }
    }

    private int getPositionObjInList(String id, int iGSM){
        try{
            ObjListAdapter adapter = (ObjListAdapter) lvObj.getAdapter();
            if(adapter == null) return -1;

            for (int i = 0; i < adapter.getCount(); i++) {
                MainInfo.Objs obj = adapter.getItem(i);
                if(obj == null) continue;
                if (Long.parseLong(id) == Long.parseLong(obj.sn) && iGSM == obj.dt) return i;
            }
        } catch(Exception e){}

        return -1;
    }

    private void userActivity(){
        if (getUserActivityFragment() != null) return;

        Bundle b = new Bundle();
        switchFragment(new UserActivityFragment(), b, "USER_ACTIVITY_FRAGMENT", true);
    }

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

    public final MainInfo.DeviceStatus getZoneById(int zoneID){
        if(selectedObjI == null) return null;

        for(MainInfo.DeviceStatus item : selectedObjI.zoneList) if(zoneID == item.id) return item;

        return null;
    }
}
