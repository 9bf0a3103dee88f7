package com.GarmeTra.SGControl;
import adapter.ObjListAdapter;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.navigation.NavigationView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements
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
        SDSettingsFragment.showMsgCallback {

    /**
     * The progress dialog is shared by the handlers that close it on reply. It is volatile because
     * it can be set and read from different threads.
     */
    public volatile ProgressDialog mDialog;

    private String sessionID, newAddedSN = "";
    private MainInfo.Objs selectedObjI;

    /**
     * Each recID field holds a pending server request. The handlers clear it to an empty string
     * when the reply with code 0 arrives, together with setting the matching ready flag.
     */
    protected volatile String recID, recIDMemo, recIDSDPair, recIDPack, recIDSDPhones;
    /**
     * A ready flag turns true once its request has finished with code 0. After that, further
     * replies for it are handled as errors.
     */
    protected volatile boolean logIsReady = false, memoIsReady = false, sdPairIsReady = false, packIsReady = false, sdPhonesIsReady = false;
    /**
     * When set, the handlers drop replies. The check, pack and phone handlers still close their
     * pending operation as failed.
     */
    volatile boolean suspendAllThreads = false;
    private boolean editNewAddedObj = false;
    private ArrayList<MainInfo.Objs> objsL;


    /**
     * Each handler holds the activity only through a WeakReference, so a pending message cannot
     * keep a destroyed activity alive. If the activity is gone, the reply is dropped.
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
                                    // The server list is copied into a new ArrayList, so later
                                    // changes to objsL do not touch jsonMain.
                                    mA.objsL = new ArrayList<>(jsonMain.objsL);
                                    mA.setListAdapter(mA.objsL);
                                    //если производили добавление объекта
                                    if (mA.editNewAddedObj && !mA.newAddedSN.isEmpty()) { //если добавили объект,
                                        // The serial number is looked up with the fixed value
                                        // 55512.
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

    private static class LogoutHandler extends Handler {
        private final WeakReference<MainActivity> WRMainActivity;

        LogoutHandler(MainActivity activity) {
            WRMainActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity mA = WRMainActivity.get();
            if (mA != null) {
                if (!mA.suspendAllThreads) {
                    Bundle mB = msg.getData();
                    boolean success = mB.getBoolean("success");
                    boolean btnLogout = mB.getBoolean("btnLogout");

                    if (success) {
                        if (btnLogout) {
                            // The restart is triggered only when the log-out came from the button.
                            mA.RestartApp(true); //вызов логаута
                        }
                    } else {
                        mA.showMsg(mA.getString(R.string.msgUnsuccessfulLogOut));
                    }
                    // finish runs in every case once the reply is handled: after a restart on a
                    // button log-out, after a silent success otherwise, and after the failure
                    // message.
                    mA.finish(); //выходим

                }
            }
        }
    }

    private static class GetUserHandler extends Handler {
        private final WeakReference<MainActivity> WRMainActivity;

        GetUserHandler(MainActivity activity) {
            WRMainActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity mA = WRMainActivity.get();
            if (mA != null) {
                // The progress dialog is closed before the suspend check, so it goes away even
                // when the reply is then ignored. mDialog must not be null when this handler runs.
                mA.mDialog.cancel();
                if (!mA.suspendAllThreads) {
                    Bundle mB = msg.getData();
                    boolean success = mB.getBoolean("success");
                    // The key is "Response" with a capital R. The list, log and shared handlers
                    // read "response", so the sender must use the key this handler expects.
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

                                    // On code 0 the account form opens in edit mode with the
                                    // current user's fields preset.
                                    mA.switchFragment(new NewAccountFragment(), bnd, "NEW_ACCOUNT_FRAGMENT", true);

                                    temp = "";
                                    break;
                                // Code 96 starts a manual restart and shows no message.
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
                            // A reply that cannot be parsed shows the log-out failure text here. A
                            // failed query shows nothing at all.
                            mA.showMsg(mA.getString(R.string.msgUnsuccessfulLogOut));
                        }
                    }

                }
            }
        }
    }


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
                            // An errCode of 0 is taken to mean objsL holds at least one item. Only
                            // the first item is read.
                            MainInfo.Objs item = objs.objsL.get(0);

                            // These fields are copied into the object that is already selected,
                            // not into a new one. selectedObjI must be set before this reply
                            // arrives or this line throws.
                            mA.selectedObjI.accNum = item.accNum;
                            mA.selectedObjI.media = item.media;
                            mA.selectedObjI.fw = item.fw;
                            mA.selectedObjI.hw = item.hw;
                            mA.selectedObjI.bl = item.bl;

                            // Only dt 55249 and 55255 refresh the basic info view, and only when
                            // both the settings fragment and its info child exist. For other dt
                            // values selectedObjI is updated without a visible refresh.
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

    private static class CheckLogHandler extends Handler {
        private final WeakReference<MainActivity> WRMainActivity;

        CheckLogHandler(MainActivity activity) {
            WRMainActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle mB = msg.getData();
            // memo and dt are read before the activity reference is checked, so the finishLog
            // calls in both failure branches get the values of this request.
            boolean memo = mB.getBoolean("memo", false);
            int dt = mB.getInt("dt", 0);

            MainActivity mA = WRMainActivity.get();
            if (mA != null) {
                if (!mA.suspendAllThreads) {
                    boolean success = mB.getBoolean("success");
                    String response = mB.getString("response");

                    // A log reply is handled only if the matching ready flag is still false. The
                    // memo flag picks memoIsReady or logIsReady, so a late duplicate reply for an
                    // already finished request falls to the else branch below and is closed as a
                    // failure.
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
                            // Codes 0 and 3 keep the request open: 0 has already filled the log
                            // and 3 shows nothing, so a later poll can still finish it. Every
                            // other code closes it, which is why finishLog may run after
                            // ManualRestartApp for code 96.
                            if (resMessage.errCode != 0 && resMessage.errCode != 3)
                                mA.finishLog(dt, memo);
                            if (!temp.isEmpty())
                                mA.showMsg(temp);
                        }
                    } else {
                        // Reached on a failed query and also when the matching ready flag is
                        // already set. In both cases the log is closed as failed and the query
                        // error is shown.
                        mA.finishLog(dt, memo);
                        mA.showMsg(mA.getString(R.string.msgErrInQuery));
                    }
                } else {
                    // When threads are suspended this handler still closes the log and shows a
                    // message. The list, user and clock handlers stay silent in that state.
                    mA.finishLog(dt, memo);
                    mA.showMsg(mA.getString(R.string.msgErrInQuery));
                }
            }
        }
    }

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
                            // As with the log, codes 0 and 3 leave the pairing open. Any other
                            // code closes it as failed with an empty serial number.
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
                            // temp starts empty here, so the cases that show nothing (0, 3, 96) do
                            // not assign it.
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
                            // Codes 0 and 3 leave the phone request open. Any other code closes it
                            // with a null list, so finishSDPhones must accept null when success is
                            // false.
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
                            // Codes 0 and 3 leave the pack request open. Other codes close it with
                            // the dt and allSett of this request.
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
                    // While threads are suspended the dt and allSett values from the message are
                    // not used; every pack consumer is closed with a failure instead, one for
                    // 55512 and two for 55249, with allSett true and false, so none of them is
                    // left waiting.
                    mA.finishPack(false, null, 55512, false);
                    mA.finishPack(false, null, 55249, true);
                    mA.finishPack(false, null, 55249, false);
                    mA.showMsg(mA.getString(R.string.msgErrInQuery));
                }
            }
        }
    }

    private static class SetSDReadClockHandler extends Handler {
        private final WeakReference<MainActivity> WRMainActivity;

        SetSDReadClockHandler(MainActivity activity) {
            WRMainActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity mA = WRMainActivity.get();
            if (mA != null) {
                // The dialog is closed before the suspend check, so it is dismissed even when the
                // reply is ignored.
                mA.mDialog.cancel();
                if (!mA.suspendAllThreads) {
                    Bundle mB = msg.getData();
                    boolean success = mB.getBoolean("success");
                    String msgQ = mB.getString("msg");
                    String sn = mB.getString("sn");


                    // lastTS stays empty on any failure. The date and time dialog opens either
                    // way, so an empty string must be treated as no clock reading.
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
                                // Codes 5, 80 and 81 all show the command-not-executed message.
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

                    // Runs after any message is shown, so the dialog opens on top of the error
                    // text.
                    mA.openDlgDateTime(sn, lastTS);
                }
            }
        }
    }

    private static class SetSDUpdClockHandler extends Handler {
        private final WeakReference<MainActivity> WRMainActivity;

        SetSDUpdClockHandler(MainActivity activity) {
            WRMainActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity mA = WRMainActivity.get();
            if (mA != null) {
                // Closed before the suspend check, so it is dismissed even when the reply is
                // ignored.
                mA.mDialog.cancel();
                if (!mA.suspendAllThreads) {
                    Bundle mB = msg.getData();
                    boolean success = mB.getBoolean("success");
                    String msgQ = mB.getString("msg");

                    if (success) {
                        // The clock update reply is parsed with the general parser, and only its
                        // errCode is used.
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

    private static class SharedObjsHandler extends Handler {
        private final WeakReference<MainActivity> WRMainActivity;

        SharedObjsHandler(MainActivity activity) {
            WRMainActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity mA = WRMainActivity.get();
            // A fragment that is already open is given the new list in place. Otherwise a new
            // fragment is opened with the session and the raw response, and it parses that
            // response itself.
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
                                    // The fragment gets the session id under the key
                                    // "phpSessionID", and the raw reply under "Response" with a
                                    // capital R.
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
}
