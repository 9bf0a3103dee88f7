package com.GarmeTra.SGControl;
import adapter.ObjListAdapter;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import com.google.android.material.navigation.NavigationView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity
        implements
        NavigationView.OnNavigationItemSelectedListener,
        ObjListAdapter.customMenuItemClickListener,         //Пункты подменю в списке объектов
        ObjListAdapter.customEditObjClickListener,         //Пункты подменю в списке объектов
        ObjListAdapter.customChangePassClickListener,       //Пункты подменю в списке объектов
        ObjListAdapter.customDeletePinClickListener,       //Пункты подменю в списке объектов
        ObjListAdapter.customConnectSupportClickListener,   //Пункты подменю в списке объектов
        ObjListAdapter.customShareObjClickListener,         //Пункты подменю в списке объектов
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
    private MainInfo.Objs selectedObjI;
    private ArrayList<MainInfo.Objs> objsL;
    private ListView lvObj;

    public volatile ProgressDialog mDialog;

    protected volatile String recID;

    volatile boolean suspendAllThreads=false;

    private static class LoadStatusHandler extends Handler {
        private void onResultDevStatus(Message msg, MainActivity ma){
            boolean success = msg.getData().getBoolean("success");
            String strResult = msg.getData().getString("Response");
            String sn = msg.getData().getString("sn");
            int dt = msg.getData().getInt("dt");
            int state = msg.getData().getInt("state");

            // The status handler reports the result of a group request for these two device types,
            // so any such in-progress group process on the open settings screen is checked and
            // stopped before the response is inspected, even when the request failed.
            if((dt==55255 || dt==55249)){
                SGDeviceSettingsFragment sgSet = ma.getSGDevSettingsFragment();
                if(sgSet!=null){
                    sgSet.checkAndStopGroupProcess();
                }
            }

            // Any failure, whether transport, unparsable JSON or an unhandled error code, ends by
            // showing the warning on the settings screen that matches dt; only errCode 0 hides it.
            if(success){
                MainInfo objReq = Globals.getDeviceInfoByJSON(strResult);
                if(objReq !=null) {
                    switch (objReq.errCode){
                        case 0:
                            Bundle bundle = new Bundle();
                            bundle.putParcelableArrayList("statusList", objReq.objsL);
                            // Only the first returned object is used. It is merged into the list
                            // entry that matches the selected object by dt and by serial number
                            // compared as a long, so serials that differ only in leading zeros
                            // still match. Long.parseLong throws if either sn is not numeric.
                            if(objReq.objsL!=null && objReq.objsL.size()>0){
                                MainInfo.Objs newObj = objReq.objsL.get(0);
                                for(int i = 0; i<ma.objsL.size(); i++ ){
                                    MainInfo.Objs curObj = ma.objsL.get(i);
                                    //на текущей активности вход из диалога настроек устройства
                                    if(ma.selectedObjI!=null && (curObj.dt==ma.selectedObjI.dt && Long.parseLong(curObj.sn)==Long.parseLong(ma.selectedObjI.sn))){
                                        // An empty result for this device type and these section
                                        // versions leaves the stored object untouched, so a reply
                                        // that carries no new data does not wipe settings already
                                        // loaded.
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
                                                // dt and sn of the list entry can be replaced here,
                                                // which changes how later responses match this entry
                                                // in the loop above.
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

                                                // Settings are copied field by field into the
                                                // existing sd_sett, sd_in and sd_out objects instead
                                                // of replacing those objects, so any code holding
                                                // references to them sees the new values.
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

                                            // Only the screens for the device type that was
                                            // queried are refreshed, and only if they are
                                            // currently shown.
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
                        // Access denied: for the two group-capable types the stored PIN is reset
                        // to "0" and the remember-PIN setting to -1, so the next attempt asks for
                        // the PIN again. Then the settings screen for that type is removed from
                        // the back stack, including itself.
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
                        // Code 96 restarts the app instead of showing a message. The same code is
                        // handled this way by every handler in this file.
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
         * Shows or hides the warning on whichever device settings screen matches dt. Unknown
         * device types are ignored.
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
     * Handles the reply to a connect request. Holding the activity through a WeakReference lets
     * the handler outlive a destroyed activity without keeping it in memory; a message that
     * arrives after that is dropped.
     */
    private static class ConnectDeviceHandler extends Handler {
        private final WeakReference<MainActivity> WREnterInDeviceFragment;

        ConnectDeviceHandler(MainActivity mainActivity) {
            WREnterInDeviceFragment = new WeakReference<>(mainActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            String strResult;
            boolean success;
            String sn;
            Integer dt;
            Integer uid;
            String pin;

            MainActivity ma = WREnterInDeviceFragment.get();

            if(ma!=null) {
                // The progress dialog is closed before anything else, so every outcome below,
                // including the suspended case, dismisses it.
                ma.mDialog.cancel();

                // When threads are suspended, the reply is discarded and a generic error is shown.
                // The list is re-enabled so the user can try again.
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

                    // msgRes starts at "no connection" and is set to 0 for outcomes that need no
                    // message. Any non-zero value is shown, and the object list is unlocked.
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

                                    msgRes = 0;//устанавливаем флаг о попытке перезапуска приложения, чтобы никакие не выводить сообщения
                                    break;
                                case 0:
                                    // On success the status request is chained. recID is passed as
                                    // an int, and 0 when empty; Integer.parseInt throws if recID
                                    // is non-empty but not numeric. The list stays disabled on
                                    // this path because msgRes becomes 0.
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
                                            // Denied access clears the stored PIN only for the two
                                            // group-capable types; the single-channel type just
                                            // gets the message.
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
                            // Besides the generic error, the raw response text is shown, since the
                            // JSON could not be parsed.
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
     * Handles the reply to a token registration. Error code 0 and a suspended state show nothing;
     * other errors appear only as a toast, without changing any UI state.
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

                // A null response is treated as a failure even when success is true.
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

    /**
     * Forwards broadcast notifications to the activity. As an inner class it already holds the
     * outer activity, and mainA is a separate reference that may be null, in which case the
     * broadcast is ignored.
     */
    public class NotificationReceiver extends BroadcastReceiver {
        MainActivity mainA;

        public NotificationReceiver(MainActivity mainA){
            this.mainA = mainA;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(mainA!=null){
                mainA.showAlertNotification(intent);
            }
        }
    }
}
