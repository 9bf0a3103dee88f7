package com.GarmeTra.SGControl;
import adapter.ObjListAdapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.material.navigation.NavigationView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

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

    private ArrayList<MainInfo.Objs> objsL;
    public ArrayList<MainInfo.SGOneUsers> usersL;
    private ListView lvObj;
    private String sessionID;


    protected volatile boolean logIsReady = false;
    protected volatile String recID;
    public volatile ProgressDialog mDialog;
    private Thread tLoadStatus, tCheckLog;
    private ActionBarDrawerToggle toggle;

    private SyncHttpClient HttpClient;

    volatile boolean suspendAllThreads = false;
    private MainInfo.Objs selectedObjI;


    private final LogoutHandler mLogoutHandler = new LogoutHandler(this);

    private final ObjsListHandler mObjsListHandler = new ObjsListHandler(this);

    private final GetUserHandler mGetUserHandler = new GetUserHandler(this);

    private final CheckLogHandler mCheckLogHandler = new CheckLogHandler(this);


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


    private void clearData() {
        usersL.clear();
    }


    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
            if (fragment != null) {
                String fTag = fragment.getTag();
                if (fTag != null) {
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

                    if (fTag.equalsIgnoreCase("SG_ONE_MENU_SETT_FRAGMENT")) {
                        stopLockProcess();
                    }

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

                                if (com.GarmeTra.SGControl.Globals.isDeviceOnline(MainActivity.this.getBaseContext())) {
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

        if (id == R.id.action_logout) {
            return true;
        } else if (id == android.R.id.home) {
            this.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        toggle.onConfigurationChanged(newConfig);

        SharedPreferences sp = getSharedPreferences("SGControlPrefsFile", MODE_PRIVATE);
        onLangChange(sp.getString("language", ""));
    }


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


    public String getDefaultObjName() {
        return this.getString(R.string.defaultObjName) + "" + this.objsL.size() + "1";
    }


    public void logOut(final boolean btnLogout) {
        try {
            Runnable rTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        RequestParams httpParams = new RequestParams();
                        HttpClient.post(String.format(com.GarmeTra.SGControl.Globals.HexDecryptString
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


    protected void RestartApp(boolean logOut) {
        Intent startScreen = new Intent(this, LoginActivity.class);
        startScreen.putExtra("LogOut", logOut);
        startActivity(startScreen);
    }


    public void ManualRestartApp() {
        if (isFinishing()) {
            return;
        }

        RestartApp(false);
        finish();
    }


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


    private void createNewObj() {
        Fragment fragment = getDeviceRegistrationFragment();
        if (fragment != null) {
            return;
        }

        Bundle bundle = new Bundle();
        this.switchFragment(new DeviceRegistrationFragment(), bundle,
                "DEVICE_REGISTRATION_FRAGMENT", false);
    }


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


    public void objsList() {
        try {
            Runnable rTask = new Runnable() {
                public void run() {
                    try {
                        RequestParams httpParams = new RequestParams();
                        HttpClient.post(String.format(com.GarmeTra.SGControl.Globals.HexDecryptString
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


    public void addNewDevice(MainInfo.Objs newObj) {
        ObjListAdapter listAdapter = (ObjListAdapter) lvObj.getAdapter();

        if (listAdapter != null && newObj != null) {
            listAdapter.add(newObj);
            listAdapter.notifyDataSetInvalidated();
        }
    }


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


    public MainInfo.Objs getObjInfo(String SN, int DT) {
        for (int i = 0; i < objsL.size(); i++) {
            MainInfo.Objs obj = objsL.get(i);
            if (obj.dt == DT && Long.parseLong(obj.sn) == Long.parseLong(SN)) {
                return obj;
            }
        }

        return null;
    }


    public String getISOTS(Date dateTime) {
        SimpleDateFormat sdfDate = new SimpleDateFormat
                (com.GarmeTra.SGControl.Globals.DEF_ISO8601_SHORT_DATEFORMAT);
        return sdfDate.format(dateTime);
    }


    public String getDefTS() {
        SimpleDateFormat sdfDate = new SimpleDateFormat
                (com.GarmeTra.SGControl.Globals.DEF_ISO8601_SHORT_DATEFORMAT);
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
                        HttpClient.post(String.format(com.GarmeTra.SGControl.Globals.HexDecryptString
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


    private void periodicallyLoadStatus() {
        if (tLoadStatus == null || !tLoadStatus.isAlive()) {
            tLoadStatus = new Thread(runnableLoadStatus);
            tLoadStatus.start();
        }
    }


    private void stopLoadStatus() {
        if (tLoadStatus != null) {
            if (tLoadStatus.isAlive()) {
                tLoadStatus.interrupt();

            }
        }
    }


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
                            if ((now - buff) >= 10000) {
                                if (!suspendAllThreads) {
                                    RequestParams httpParams = new RequestParams();
                                    httpParams.put("", recID);

                                    SyncHttpClient HttpClient = new SyncHttpClient();
                                    HttpClient.setTimeout(30000);
                                    HttpClient.setConnectTimeout(5000);
                                    HttpClient.setURLEncodingEnabled(true);
                                    HttpClient.addHeader("Cookie", sessionID);
                                    HttpClient.post(String.format(com.GarmeTra.SGControl.Globals.HexDecryptString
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
                                            String response = new String(responseBody);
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

}
