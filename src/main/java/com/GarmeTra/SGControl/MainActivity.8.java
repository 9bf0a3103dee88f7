package com.GarmeTra.SGControl;

import adapter.ObjListAdapter;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.navigation.NavigationView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

// This file is one part of the MainActivity class. It holds the static message handlers that
// process replies from the server and the devices, and show the matching messages to the user.
// Members used here and declared in other parts:
//   private void setSDOutOldState(int num, boolean oldState)
//   public void switchFragment(Fragment fragment, Bundle bundle, String tag, boolean addToBackStack)
//   public void showMsg(String msg)
//   public void ManualRestartApp()
//   public void objsList()
//   public void removeDevice(String sn, int dt)
//   public void setPINToObj(int dt, String sn, String pin)
//   public void setRememberPINToObj(int dt, String sn, int state)
//   private void periodicallyLoadStatus()
//   private void getDevInfo(int dt, String sn, int uid, String pin)
//   public void removePIN(String sn, int dt)
//   private void onResultDevStatus(Message message, MainActivity activity)
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener
        , ObjListAdapter.customMenuItemClickListener
        , ObjListAdapter.customEditObjClickListener
        , ObjListAdapter.customChangePassClickListener
        , ObjListAdapter.customDeletePinClickListener
        , ObjListAdapter.customConnectSupportClickListener
        , ObjListAdapter.customShareObjClickListener
        , ObjListAdapter.customProcessObjClickListener
        , SGLogFragment.showMsgCallback
        , SGMemoFragment.showMsgCallback
        , SDLogFragment.showMsgCallback
        , SDPhonesFragment.showMsgCallback
        , SDEditPhonesFragment.showMsgCallback
        , SGOneSettingsFragment.showMsgCallback
        , SDStatusFragment.customChangeOutStateListner
        , SDSettingsFragment.customReadClockListener
        , SGOneMenuSettFragment.showMsgCallback
        , SDSettingsFragment.showMsgCallback
{

    /**
     * volatile because background work and the handlers read this flag on different threads. When
     * it is true, handlers stop acting on replies.
     */
    volatile boolean suspendAllThreads = false;

    private MainInfo.Objs selectedObjI;
    private ArrayList<MainInfo.Objs> objsL;
    private ListView lvObj;

    /**
     * volatile because the dialog is created on one path and cancelled from the handlers. Every
     * handler calls cancel on it without a null check.
     */
    public volatile ProgressDialog mDialog;

    // Static Handler that processes the result of setting a SD output state and rolls back the
    // visual state if the device rejected the command.
    private static class SetSDOutStateHandler extends Handler {
        private final WeakReference<MainActivity> WRMainActivity;

        SetSDOutStateHandler(MainActivity activity) {
            WRMainActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            // The weak reference keeps a pending reply from holding a finished activity in memory.
            // If the activity is gone, the reply is dropped.
            MainActivity activity = WRMainActivity.get();
            String msg;

            if (activity != null) {
                // The progress dialog is closed before any other check, so it never stays open.
                // This needs mDialog to have been created before the request was sent.
                activity.mDialog.cancel();
                // Once suspendAllThreads is set, replies are ignored. The dialog is still closed,
                // but no rollback or message happens.
                if (!activity.suspendAllThreads) {
                    boolean success = message.getData().getBoolean("success");
                    msg = message.getData().getString("msg");
                    int num = message.getData().getInt("num");
                    boolean oldState = message.getData().getBoolean("oldState");

                    if (success) {

                        // Output command replies are parsed with getResultOutputByJSON, not
                        // getDataByJSON, which fits the "msg" key this handler reads.
                        MainInfo result = Globals.getResultOutputByJSON(msg);

                        int msgType = -1;

                        if (result != null) {
                            switch (result.errCode) {
                                case 0:
                                    // command is accepted
                                    try {

                                        // Even when errCode is 0, a non-zero address in the reply
                                        // counts as a failure and the output state is rolled back.
                                        // An address that is not a number, or is null, throws and
                                        // is handled the same way.
                                        if(Integer.parseInt(result.address) != 0){
                                            // Rolls the shown output back to the state it had
                                            // before the user's change, because the device did not
                                            // apply the command.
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

                            // Every non-zero code rolls back the output, including 96. For 96 the
                            // app is already restarting, so the rollback comes after
                            // ManualRestartApp.
                            if(result.errCode != 0){
                                activity.setSDOutOldState(num, oldState);
                            }

                            // -1 means no message. Code 96 and an accepted command leave it at -1.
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
     * Handles the server reply after an object has been processed. On success it reloads the
     * object list, otherwise it shows the matching error.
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
                    // These replies carry their text under "Response", while output command
                    // replies use "msg".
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
     * Handles the server reply to a support connection request and tells the user the outcome.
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

                                // Codes 2 and 34 both show the access denied message.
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
     * Handles the server reply to a PIN removal request and clears the local PIN only on success.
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
                            // Parse failures, transport failures and suspended state all show the
                            // same PIN removal error.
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
     * Handles the server reply to a device removal request and removes the local entry only on
     * success.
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
                            // Parse failures, transport failures and suspended state all show the
                            // same device removal error.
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
     * Handles device status replies: the first load made on entering a device, and the later
     * periodic updates.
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
                    // A message without "firstStatus" counts as a periodic status update.
                    boolean firstStatus = message.getData().getBoolean("firstStatus", false);

                    try {

                        // firstStatus marks the first load made on entering a device. Later
                        // periodic loads go to onResultDevStatus. Any exception from either path
                        // is dropped here, so a failure leaves the dialog closed and shows no
                        // message.
                        if (firstStatus)
                            onFirstResultDevStatus(message, activity);
                        else
                            activity.onResultDevStatus(message, activity);

                    }
                    catch (Exception ignored) {
                    }
                }
            }
        }

        // Handles the result of loading device status when entering a device – parses the response,
        // switches to the matching device settings screen or the PIN entry screen, or shows an error message.
        private void onFirstResultDevStatus(Message message, MainActivity activity) {
            boolean success = message.getData().getBoolean("success");

            String msg = message.getData().getString("Response");
            String sn = message.getData().getString("sn");
            int dt = message.getData().getInt("dt");
            int state = message.getData().getInt("state");

            // msgType 0 means nothing to show. Every branch of the switch below overwrites this
            // starting value.
            int msgType = R.string.msgNoConnectionToSvr;

            if (success) {

                MainInfo result = Globals.getDeviceInfoByJSON(msg);

                if (result != null) {
                    switch (result.errCode) {
                        case 0:
                            // command is accepted
                            activity.periodicallyLoadStatus();

                            // The object list is enabled again on every outcome of this method, so
                            // the user can pick another device.
                            activity.lvObj.setEnabled(true);

                            if(result.objsL!=null) {
                                if (result.objsL.size() > 0) {

                                        for(int k=0; k < activity.objsL.size(); k++) {
                                            MainInfo.Objs objAct = activity.objsL.get(k);
                                            // Only the list entry whose dt and numeric serial
                                            // match the selected object is updated. Serials are
                                            // compared as longs, so "0123" and "123" count as the
                                            // same device, and a serial that is not a number
                                            // throws here and skips the rest of this method.
                                            if ((objAct.dt == activity.selectedObjI.dt) && (Long.parseLong(objAct.sn) == Long.parseLong(activity.selectedObjI.sn))) {
                                                // Only the first status record in the reply is used,
                                                // even if the list holds more than one. The size
                                                // check above keeps this get from failing on an
                                                // empty list.
                                                MainInfo.Objs tmp = result.objsL.get(0);
                                                // Name, icon, uid and role come from the selected
                                                // object, not from the reply, so the user's local
                                                // values stay on the record that is passed on to the
                                                // settings screen.
                                                tmp.name = activity.selectedObjI.name;
                                                tmp.iconIdx = activity.selectedObjI.iconIdx;

                                                tmp.uid = activity.selectedObjI.uid;
                                                tmp.userRole = activity.selectedObjI.userRole;

                                                // The selected object only receives the group, zone,
                                                // PGM and version data. The status flags below go to
                                                // the list entry, so both views of the device stay
                                                // in step.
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
                                                // The state comes from the message that started the
                                                // load, not from the parsed reply.
                                                objAct.state = state;

                                                objAct.sd_inputs = tmp.sd_inputs;
                                                objAct.sd_outputs = tmp.sd_outputs;
                                                objAct.sd_acPower = tmp.sd_acPower;
                                                objAct.sd_battery = tmp.sd_battery;
                                                objAct.sd_powerSupply = tmp.sd_powerSupply;
                                                objAct.sd_verStatus = tmp.sd_verStatus;
                                                objAct.sd_verInfo = tmp.sd_verInfo;
                                                objAct.sd_verSettings = tmp.sd_verSettings;

                                                // The nested settings, inputs and outputs are copied
                                                // field by field into objects the list entry already
                                                // holds. This assumes the sd_sett, sd_inN and
                                                // sd_outN objects exist on both records.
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

                                                // Inputs 3 and 4 carry only filter, name and smsOnR,
                                                // unlike inputs 1 and 2.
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
                            // The whole parsed status list goes to the settings screen under
                            // "statusList", along with dt.
                            bundle.putParcelableArrayList("statusList", result.objsL);

                            bundle.putInt("dt", dt);

                            // The device type picks the settings screen. Types 55249 and 55255
                            // also request device info with the stored uid and PIN. A type not
                            // listed here gets no screen and no message.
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

                            // Success is silent. A value of 0 skips the error toast below.
                            msgType = 0;

                            break;

                        // Only types 55249 and 55255 are sent to PIN entry. Other types just show
                        // the access denied message.
                        case 2: // access denied
                            switch (dt) {
                                case 55249: // Device can not work without PIN
                                case 55255: // Device can not work without PIN
                                    // The stored PIN is set to "0" and the remember flag to -1
                                    // before the PIN entry screen opens. The user is still shown
                                    // the access denied message afterwards.
                                    activity.setPINToObj(dt, sn, "0");
                                    activity.setRememberPINToObj(dt, sn, -1);

                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("obj", activity.selectedObjI);
                                    activity.switchFragment(new EnterInDeviceFragment(), bundle, "ENTER_IN_DEVICE_FRAGMENT", false);
                                    break;
                            }
                            msgType = R.string.msgDeniedAccess;
                            break;

                        case 96: // wrong Session
                            activity.ManualRestartApp();
                            // The app restart has already been started, so no error text is shown.
                            msgType = 0;
                            break;

                        case 80: // bus is offline
                            msgType = R.string.msgOfflineDevice;
                            break;

                        case 243: // no connection to server
                            msgType = R.string.msgNoConnectionToSvr;
                            break;

                        case 81: // Device bus lost comm
                        // Codes 81 and 82 are both reported as a timeout.
                        case 82:
                            msgType = R.string.msgTimeOutErr;
                            break;

                        default:
                            msgType = R.string.msgSystemErr;
                    }

                    if (msgType != 0) {
                        // The error code is shown in front of the text so the server's code can be
                        // seen even when the text is a general one.
                        activity.showMsg("Err: " + result.errCode + " - " + activity.getString(msgType));
                        activity.lvObj.setEnabled(true);
                    }
                } else {
                    activity.showMsg(activity.getString(R.string.msgErrInQuery));
                    // When the reply can't be parsed, the raw response text is also shown as a
                    // long toast.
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
    }

}
