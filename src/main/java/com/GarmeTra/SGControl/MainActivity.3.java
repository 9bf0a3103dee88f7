package com.GarmeTra.SGControl;
import adapter.ObjListAdapter;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.navigation.NavigationView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MainActivity extends AppCompatActivity
        implements
        NavigationView.OnNavigationItemSelectedListener,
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
        SDSettingsFragment.showMsgCallback
{

    private SyncHttpClient HttpClient;
    public volatile ProgressDialog mDialog;

    private final DeletePinHandler mDeletePinHandler = new DeletePinHandler(this);
    @Override
    public void onDeletePinClickListener(String Uname, int Utype, String Uid) {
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
                                params.put("", String.valueOf(Utype));
                                params.put("", Uname);
                                params.put("uid", Uid);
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
                            ob.putString("", Uname);
                            ob.putInt("", Utype);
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

    private final ConnectSupportHandler mConnectSupportHandler = new ConnectSupportHandler(this);
    @Override
    public void onConnectSupportClickListener(String Uname, int Utype, String Uid, String Upass) {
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
                    if (Upass.equalsIgnoreCase("0")){
                        Bundle arguments = new Bundle();
                        arguments.putString("", Uname);
                        arguments.putInt("", Utype);
                        arguments.putString("uid", Uid);
                        arguments.putString("pass", Upass);
                        switchFragment(new SGConnectSupportFragment(), arguments, "SG_CONNECT_SUPPORT_FRAGMENT",true);
                    }
                    else {
                        mDialog.setTitle(R.string.msgWait);
                        mDialog.show();
                        connectSupport(Uname, Utype, Uid, Upass);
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
    public void connectSupport(final String Uname, final int Utype, final String Uid, final String Upass){
            Runnable connectSupport = new Runnable() {
                @Override
                public void run() {
                    try {
                        RequestParams params = new RequestParams();
                        params.put("", String.valueOf(Utype));
                        params.put("", Uname);
                        params.put("uid", Uid);
                        params.put("pin", Upass);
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
                    ob.putString("", Uname);
                    ob.putInt("", Utype);
                    msgObj.setData(ob);
                    mConnectSupportHandler.sendMessage(msgObj);
                    }
                };
            Thread thread = new Thread(connectSupport);
            thread.start();
    }

    @Override
    public void onShareObjClickListener(final String Uname, final int Utype, final String objName) {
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
                        arguments.putString("", Uname);
                        arguments.putInt("", Utype);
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

    private final ProcessObjHandler mProcessObjHandler = new ProcessObjHandler(this);
    @Override
    public void onProcessObjClickListener(final String Uname, final int Utype, final int action) {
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
                            params.put("", String.valueOf(Utype));
                            params.put("", Uname);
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

    private final SetSDOutStateHandler mSetSDOutStateHandler = new SetSDOutStateHandler(this);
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
        SDDeviceSettingsFragment fDevSett = getSDDevSettingsFragment();
        if (fDevSett != null) {
            SDStatusFragment fSDStatus = fDevSett.getSDStatusFragment();
            if (fSDStatus != null) {
                fSDStatus.setOldOutState(num, state);
            }
        }
    }

    private void openDlgDateTime(final String num, String devDateTime) {
        android.app.AlertDialog.Builder builder;
        android.app.AlertDialog alertDialog;
        View promptView = LayoutInflater.from(this).inflate(R.layout.dialog_date_time, null);
        final EditText etDate = promptView.findViewById(R.id.etDate);
        final EditText etTime = promptView.findViewById(R.id.etTime);
        Button btnNow = promptView.findViewById(R.id.btnNow);

        final Calendar calendar = Calendar.getInstance();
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

    private final SetSDReadClockHandler mSetSDReadClockHandler = new SetSDReadClockHandler(this);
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

    private final SetSDUpdClockHandler mSetSDUpdClockHandler = new SetSDUpdClockHandler(this);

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
}
