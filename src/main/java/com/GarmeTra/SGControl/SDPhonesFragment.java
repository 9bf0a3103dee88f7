/*
 * Lists a device's phone slots, reads them from the server, and lets the user edit or delete an
 * entry. The read button posts the device serial number on a worker thread through a blocking HTTP
 * client. The result goes to GetPhonesHandler, which on error code 0 stores a record ID and starts
 * the activity's check timer. finish(...) later builds the list, padded with empty slots, and
 * re-enables the UI. Deletions go through a confirm dialog, the same blocking-post pattern and
 * DeletePhoneNumHandler, which blanks the slot with updatePhoneNum. Edits switch to
 * SDEditPhonesFragment.
 */
package com.GarmeTra.SGControl;

import adapter.SDPhonesListAdapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Acts as the adapter's edit-button listener: the adapter calls onButtonClickListener for each row
 * action, and finish registers this fragment with each new adapter.
 */
public class SDPhonesFragment extends Fragment implements SDPhonesListAdapter.customBtnEditListner {

    public ListView lvPhones;
    /**
     * Set only by finish: true after a read that delivered a list, false after any failure.
     */
    protected boolean successfulReadingPhones = false;
    /**
     * When true, finish hands over to the settings fragment after the read and clears the flag;
     * the flag is never set to true here.
     */
    protected boolean setEN8128 = false;
    protected Button btnRead;

    private ImageButton imgBtnFirstLast;
    public SDPhonesListAdapter phoneAdapter;
    private MainInfo.Objs currObj;
    private ImageView imgvWait;
    /**
     * Set in onAttach only when the host is MainActivity; both handlers report errors through it.
     */
    private showMsgCallback shoMsgCB;

    private PersistentCookieStore myCookieStore = null;
    /**
     * A blocking client, shared by the read and delete requests; every post is made from a new
     * worker Thread so the UI thread never waits on the network.
     */
    private SyncHttpClient HttpClient = null;
    /**
     * Shown during a delete and cancelled by DeletePhoneNumHandler. It is volatile because it is
     * written in onCreateView and read from the handlers.
     */
    public volatile ProgressDialog mDialog = null;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * A Handler built with no looper binds to the looper of the thread constructing the fragment,
     * so both handlers run their UI work on that thread. The WeakReference inside keeps queued
     * messages from holding the fragment alive.
     */
    private final SDPhonesFragment.GetPhonesHandler mGetPhonesHandler = new SDPhonesFragment.GetPhonesHandler(this);
    private final SDPhonesFragment.DeletePhoneNumHandler mDeletePhoneNumHandler = new SDPhonesFragment.DeletePhoneNumHandler(this);


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sd_fragment_phones, container, false);

        btnRead = rootView.findViewById(R.id.btnRead);
        imgvWait = rootView.findViewById(R.id.imgvWait);
        lvPhones = rootView.findViewById(R.id.lvPhones);
        imgBtnFirstLast = rootView.findViewById(R.id.imgBtnFirstLast);
        imgBtnFirstLast.setVisibility(View.GONE);

        // With ALWAYS_SCROLL the list jumps to its end whenever the adapter's data changes.
        lvPhones.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        lvPhones.setStackFromBottom(false);

        imgvWait = rootView.findViewById(R.id.imgvWait);
        imgvWait.setVisibility(View.INVISIBLE);

        // Every view creation resets the client, cookie store, adapter and read flag, so a
        // recreated view never reuses an earlier session's state.
        myCookieStore = null;
        HttpClient = null;
        phoneAdapter = null;
        successfulReadingPhones = false;

        mDialog = new ProgressDialog(getContext());

        // The cookie store is cleared before use, and the activity's session ID is sent as an
        // explicit Cookie header on every request instead. The connect timeout is 5000 ms.
        myCookieStore = new PersistentCookieStore(getContext());
        myCookieStore.clear();
        HttpClient = new SyncHttpClient();
        HttpClient.setCookieStore(myCookieStore);
        HttpClient.setConnectTimeout(5000);
        HttpClient.setURLEncodingEnabled(true);
        HttpClient.setEnableRedirects(true);
        String SessionID = ((MainActivity) getActivity()).getSessionID();
        HttpClient.addHeader("Cookie", SessionID);



        imgBtnFirstLast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until a read has filled the adapter; the button itself stays hidden
                // until then.
                if ( (phoneAdapter == null) || (phoneAdapter.getCount() == 0) ) {
                    return;
                }
                // The rotation doubles as state. At 0 the list jumps to the last row and the icon
                // turns to 180. At 180 it jumps to row 0 and turns back to 0.
                if (imgBtnFirstLast.getRotation() == 0) {
                    lvPhones.setSelection(phoneAdapter.getCount() -1);
                } else {
                    lvPhones.setSelection(0);
                }

                imgBtnFirstLast.setRotation(imgBtnFirstLast.getRotation() == 0 ? 180 : 0);
            }
        });


        btnRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a fresh read: the old rows and the activity's ready flag and record ID
                // are cleared, and the button stays disabled until finish runs.
                if (phoneAdapter != null) {
                    phoneAdapter.clear();
                }
                ((MainActivity)getActivity()).sdPhonesIsReady = false;
                ((MainActivity)getActivity()).recIDSDPhones = "";
                enableAllElements(false);

                Runnable background = new Runnable() {
                    public void run() {
                        try {
                            RequestParams params = new RequestParams();
                            params.put("", currObj.sn);
                            String url = String.format(Globals.HexDecryptString(""), "https://service.example", "android/v2_0");
                            // With SyncHttpClient, the onSuccess or onFailure callback runs on
                            // this worker thread before post returns. Results must therefore go
                            // through the handler to reach the UI.
                            HttpClient.post(url, params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(final int statusCode, Header[] headers, byte[] response) {
                                    String msg = new String(response);
                                    threadMsg(true, msg);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                    String msg = e.getMessage();
                                    threadMsg(false, msg);
                                }

                                // Packs the outcome as "success" and "msg" in the message's
                                // Bundle; GetPhonesHandler reads these two keys.
                                private void threadMsg(boolean ok, String  msg) {
                                    Message msgSend = mGetPhonesHandler.obtainMessage();
                                    Bundle data = new Bundle();
                                    data.putBoolean("success", ok);
                                    data.putString("msg", msg);
                                    msgSend.setData(data);
                                    mGetPhonesHandler.sendMessage(msgSend);
                                }
                            });
                        } catch (Throwable e) {
                            mGetPhonesHandler.sendEmptyMessage(0); // an empty message reads as a failed request
                        }
                    }
                };
                new Thread(background).start();
            }
        });

        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Sources of the current object, by precedence: saved state (onViewStateRestored runs
        // after this method), then the "obj" argument, then the activity's current object.
        if (savedInstanceState == null) {
            currObj = ((MainActivity) getActivity()).getObjInfo();
        }

        Bundle myBundle = getArguments();
        if (myBundle != null) {
            currObj = myBundle.getParcelable("obj");
        }

        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void onAttach(Context context) {
        // Any other host leaves the message callback null.
        if (context instanceof MainActivity) {
            shoMsgCB = (MainActivity) context;
        }
        super.onAttach(context);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under "selectedObj", the key read back in onViewStateRestored.
        outState.putParcelable("selectedObj", currObj);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            currObj = savedInstanceState.getParcelable("selectedObj");
        }
    }



    /**
     * Shows a message given by its string resource ID; MainActivity is the only implementer this
     * fragment looks for.
     */
    public interface showMsgCallback {
        void showMsg(int nMsg);
    }

    /**
     * Finishes a read. ok with a non-null list fills the adapter and re-enables the UI. Any other
     * combination counts as a failure and only re-enables the UI, telling the settings fragment if
     * setEN8128 was set.
     */
    public void finish(boolean ok, ArrayList<MainInfo.Log> mAllPhones) {
        successfulReadingPhones = ok;
        if ( (ok) && (mAllPhones != null) ) {
            // Добавяме празни записи за липсващите позиции
            for (int i = 0; i < 500; i++) {
                boolean inArray = false;
                for (int j = 0; j < mAllPhones.size(); j++) {
                    if (i == mAllPhones.get(j).zone) {
                        inArray = true;
                        break;
                    }
                }

                if (!inArray) {
                    MainInfo.Log mPhone = new MainInfo.Log();
                    mPhone.zone = i;
                    mPhone.ec = -1;
                    mPhone.event = "";
                    mAllPhones.add(mPhone);
                }
            }

            if (phoneAdapter != null) {
                phoneAdapter.clear();
                phoneAdapter = null;
            }

            // After the padding the list holds at least 500 entries here. The adapter sorts them
            // with its idxCompare comparator before display.
            if (!mAllPhones.isEmpty()) {
                imgBtnFirstLast.setVisibility(View.VISIBLE);
                phoneAdapter = new SDPhonesListAdapter(getActivity(), mAllPhones, currObj.sn, currObj.checkHW_In34Ver());
                phoneAdapter.sort(phoneAdapter.idxCompare);
                phoneAdapter.setCustomBtnEditPhoneListner( this);
                lvPhones.setAdapter(phoneAdapter);
            }
            enableAllElements(true);

            // A successful read while setEN8128 is set hands control to the settings fragment's
            // uploadEN8128Settings.
            if (setEN8128) {
                setEN8128 = false;
                SDSettingsFragment settingsFragment = ((MainActivity) getActivity()).getSDDevSettingsFragment().getSDSettingsFragment();
                if (settingsFragment != null) {
                    settingsFragment.uploadEN8128Settings();
                }
            }
            return;
        }

        // A failed read while setEN8128 is set ends the settings fragment's operation as failed.
        if (setEN8128) {
            setEN8128 = false;
            SDSettingsFragment settingsFragment = ((MainActivity) getActivity()).getSDDevSettingsFragment().getSDSettingsFragment();
            if (settingsFragment != null) {
                settingsFragment.finish(false, null);
            }
        }
        enableAllElements(true);
    }


    /**
     * Enabled false shows the wait indicator and disables and greys the read button; true reverses
     * both.
     */
    private void enableAllElements(boolean Enabled) {
        Globals.controlWaitBar(imgvWait, !Enabled);

        btnRead.setEnabled(Enabled);
        btnRead.setBackgroundResource(Enabled ? R.drawable.view_btn_selector : R.drawable.group_box_disable);
    }


    @Override
    public void onButtonClickListener( final int Idx, final String PN, final int Params, final int Position, final String SN, final String NumToDelete) {
        // A non-empty NumToDelete means a delete: it asks for confirmation and never opens the
        // editor. An empty one opens SDEditPhonesFragment for slot Idx. NumToDelete must not be
        // null.
        boolean withQuery = false;
        if (!NumToDelete.isEmpty()) {
            withQuery = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.msgDeletePhoneNum));
            builder.setMessage(String.format(getString(R.string.msg_DeletePhoneNum), NumToDelete, Idx + 1));

            builder.setPositiveButton(getString(R.string.dialogYES), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // When the device is offline the dialog just closes, with no request and no
                    // message.
                    if (Globals.isDeviceOnline(getContext())) {
                        mDialog.setTitle(R.string.msgWait);
                        mDialog.show();

                        try {
                            Runnable background = new Runnable() {
                                public void run() {
                                    try {
                                        RequestParams params = new RequestParams();
                                        params.put("", SN);
                                        params.put("cmd", 162);
                                        params.put("", 0);
                                        params.put("", Idx);
                                        params.put("", "");
                                        params.put("", 0);
                                        String url = String.format(Globals.HexDecryptString(""), "https://service.example", "android/v2_0");
                                        HttpClient.post(url, params, new AsyncHttpResponseHandler() {
                                            @Override
                                            public void onSuccess(final int statusCode, Header[] headers, byte[] response) {
                                                String msg = new String(response);
                                                threadMsg(true, msg);
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                                String msg = e.getMessage();
                                                threadMsg(false, msg);
                                            }

                                            // Idx and Position go back with the result so the
                                            // handler can blank the right slot and refocus the
                                            // right row.
                                            private void threadMsg(boolean ok, String msg) {
                                                Message txtMsg = mDeletePhoneNumHandler.obtainMessage();
                                                Bundle data = new Bundle();
                                                data.putInt("idx", Idx);
                                                data.putBoolean("success", ok);
                                                data.putString("msg", msg);
                                                data.putInt("pos", Position);
                                                txtMsg.setData(data);
                                                mDeletePhoneNumHandler.sendMessage(txtMsg);
                                            }
                                        });
                                    } catch (Throwable iEx) {
                                        mDeletePhoneNumHandler.sendEmptyMessage(0); // an empty message reads as a failed request
                                    }
                                }
                            };
                            new Thread(background).start();
                        } catch (Exception ex) {
                            mDialog.cancel();
                        }
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }

        // The edit path passes the slot index, its params, current number and list position, plus
        // the object's serial and hardware-version check, to the edit fragment.
        if (!withQuery) {
            Bundle args = new Bundle();
            args.putString("", currObj.sn);
            args.putInt("idx", Idx);
            args.putInt("params", Params);
            args.putString("number", PN);
            args.putInt("position", Position);
            args.putBoolean("", currObj.checkHW_In34Ver());
            ((MainActivity) getActivity()).switchFragment(new SDEditPhonesFragment(), args, "SD_EDIT_PHONES_FRAGMENT", true);
        }
    }



    /**
     * idx is a slot number matched against each row's zone; only the first match changes. focusIdx
     * is a list position, and -1 leaves the selection as it is.
     */
    public void updatePhoneNum(int idx, String phone, int ec, int focusIdx) {
        if (phoneAdapter != null) {
            for (int i = 0; i < phoneAdapter.getCount(); i++) {
                MainInfo.Log msgItem = phoneAdapter.getItem(i);
                if ( (msgItem != null) && (msgItem.zone == idx) ) {
                    msgItem.event = phone;
                    msgItem.ec = ec;
                    break;
                }
            }
            // Called even when no row matched, so the list redraws either way.
            phoneAdapter.notifyDataSetChanged();

            // Focus is taken from touch mode before setSelection so the selected row becomes the
            // focused one.
            if ( (lvPhones != null) && (focusIdx != -1) ) {
                lvPhones.clearFocus();
                lvPhones.requestFocusFromTouch();
                lvPhones.setSelection(focusIdx);
                lvPhones.requestFocus();
            }
        }
    }



    /**
     * Turns the read request's reply into UI actions. It does nothing if the fragment was
     * collected, has no activity, or the activity has suspended all threads.
     */
    private static class GetPhonesHandler extends Handler {

        private final WeakReference<SDPhonesFragment> WDPhonesFragment;

        GetPhonesHandler(SDPhonesFragment Fragment) {
            WDPhonesFragment = new WeakReference<>(Fragment);
        }

        public void handleMessage(Message msg) {
            SDPhonesFragment fragment = WDPhonesFragment.get();
            if (fragment != null) {
                // A message arriving while detached or suspended is dropped. The UI is then left
                // disabled until another read.
                if ( (fragment.getActivity() == null) || (((MainActivity) fragment.getActivity()).suspendAllThreads) ) {
                    return;
                }

                boolean ok = msg.getData().getBoolean("success");
                String ServerMsg = msg.getData().getString("msg");
                // When "success" is false (including the empty message from the catch block),
                // finish(false) runs and the query error is shown.
                if (ok) {
                    MainInfo.Log.LogRequest mResponse = Globals.getLogRequestByJSON(ServerMsg);
                    if (mResponse != null) {
                        int res = -1;
                        switch (mResponse.errCode) {
                            // Error code 0 does not call finish; it stores the record ID and
                            // starts the activity's timer for this serial number, so the button
                            // stays disabled here.
                            case 0: {
                                // OK
                                ((MainActivity) fragment.getActivity()).recIDSDPhones = mResponse.recID;
                                ((MainActivity) fragment.getActivity()).startCheckSDPhonesTimer(fragment.currObj.sn);
                                break;
                            }
                            case 16: {
                                res = R.string.msgErrTemporaryDenied;
                                break;
                            }
                            case 80:
                            case 81:
                            case 5: {
                                res = R.string.msgErrNonExecutedCmd;
                                break;
                            }
                            case 2: {
                                res = R.string.msgErrNotRights;
                                break;
                            }
                            // Code 96 restarts the app with res -1, so no message is shown, but
                            // finish(false) still runs below because the code is non-zero.
                            case 96: {
                                ((MainActivity) fragment.getActivity()).ManualRestartApp();
                                res = -1;
                                break;
                            }
                            default: {
                                res = R.string.msgSystemErr;
                                break;
                            }
                        }

                        // Every non-zero code ends the read as failed, re-enabling the UI, before
                        // any message is shown.
                        if (mResponse.errCode != 0) {
                            fragment.finish(false, null);
                            if (fragment.setEN8128) {
                                SDSettingsFragment settingsFragment = ((MainActivity) fragment.getActivity()).getSDDevSettingsFragment().getSDSettingsFragment();
                                if (settingsFragment != null) {
                                    settingsFragment.finish(false, null);
                                }
                            }
                        }

                        // res stays -1 for codes 0 and 96; every other code maps to a string
                        // resource shown through the callback.
                        if (res != -1) {
                            fragment.shoMsgCB.showMsg(res);
                        }
                    } else  {
                        fragment.finish(false, null);
                        fragment.shoMsgCB.showMsg(R.string.msgErrInQuery);
                    }
                } else  {
                    fragment.finish(false, null);
                    fragment.shoMsgCB.showMsg(R.string.msgErrInQuery);
                }
            }
        }
    }


    /**
     * Handles the delete reply. It uses the same error-code mapping as the read handler but never
     * calls finish, since the delete does not disable the read button.
     */
    private static class DeletePhoneNumHandler extends Handler {

        private final WeakReference<SDPhonesFragment> WDPhonesFragment;

        DeletePhoneNumHandler(SDPhonesFragment Fragment) {
            WDPhonesFragment = new WeakReference<>(Fragment);
        }

        public void handleMessage(Message msg) {
            SDPhonesFragment fragment = WDPhonesFragment.get();
            if (fragment != null) {
                // The progress dialog is cancelled before the activity check, so it closes even
                // when the reply is then ignored.
                fragment.mDialog.cancel();
                if ( (fragment.getActivity() == null) || (((MainActivity) fragment.getActivity()).suspendAllThreads) ) {
                    return;
                }

                boolean ok = msg.getData().getBoolean("success");
                String ServerMsg = msg.getData().getString("msg");
                int Idx = msg.getData().getInt("idx");
                int Position = msg.getData().getInt("pos");

                if (ok) {
                    MainInfo.Log.LogRequest mResponse = Globals.getLogRequestByJSON(ServerMsg);
                    if (mResponse != null) {
                        int res;
                        switch (mResponse.errCode) {
                            // On success the slot's number becomes empty with ec 0, and the list
                            // moves to the row the user acted on.
                            case 0: {
                                // OK
                                fragment.updatePhoneNum(Idx, "", 0, Position);
                                res = -1;
                                break;
                            }
                            case 16: {
                                res = R.string.msgErrTemporaryDenied;
                                break;
                            }
                            case 80:
                            case 81:
                            case 5: {
                                res = R.string.msgErrNonExecutedCmd;
                                break;
                            }
                            case 2: {
                                res = R.string.msgErrNotRights;
                                break;
                            }
                            case 96: {
                                ((MainActivity) fragment.getActivity()).ManualRestartApp();
                                res = -1;
                                break;
                            }
                            default: {
                                res = R.string.msgSystemErr;
                                break;
                            }
                        }

                        // A failure leaves the row unchanged and only shows the mapped message.
                        if (res != -1) {
                            fragment.shoMsgCB.showMsg(res);
                        }
                    } else  {
                        fragment.shoMsgCB.showMsg(R.string.msgErrInQuery);
                    }
                } else  {
                    fragment.shoMsgCB.showMsg(R.string.msgErrInQuery);
                }
            }
        }
    }

}
