/*
 * Shows a device's memo log. Pressing the read button clears the list, disables the button and
 * shows a wait image. A background thread then posts a request with a group bit mask and the
 * current timestamp through a blocking HTTP client. The response or error is packed into a Message
 * for GetMemoHandler on the main thread, which parses it and, on error code 0, stores the record
 * id in MainActivity and starts its memo check timer. refresh rebuilds the list from a log
 * collection and finish restores the controls. The host activity is cast to showMsgCallback, which
 * the handler uses to report errors.
 */
package com.GarmeTra.SGControl;

import adapter.LogListAdapter;

import android.content.Context;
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

public class SGMemoFragment extends Fragment {

    private Button btnRead;
    private ImageButton imgBtnFirstLast;
    private ListView lvLog;
    private ImageView imgvWait;

    private LogListAdapter logAdapter;

    private SyncHttpClient HttpClient;
    private PersistentCookieStore myCookieStore;
    /**
     * Set only when attached to a MainActivity; the handler's error paths call it without a null
     * check.
     */
    private showMsgCallback shoMsgCB;
    /**
     * Created during fragment construction, so the handler is bound to that thread's looper. It
     * keeps the fragment only through a weak reference, so a pending message does not keep a
     * discarded fragment alive.
     */
    private final GetMemoHandler mGetMemoHandler = new GetMemoHandler(this);

    @Override
    public void onAttach(Context cntxt){
        if (cntxt instanceof MainActivity) {
            // The cast throws ClassCastException if MainActivity does not implement
            // showMsgCallback.
            shoMsgCB = (SGMemoFragment.showMsgCallback)(MainActivity)cntxt;
        }
        super.onAttach(cntxt);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View sgMemoRootView = inflater.inflate(R.layout.sg_fragment_memo, container, false);

        btnRead = sgMemoRootView.findViewById(R.id.btnReadLog);
        lvLog = sgMemoRootView.findViewById(R.id.lvLog);
        imgBtnFirstLast = sgMemoRootView.findViewById(R.id.imgbtnFirstLast);
        // Rotation doubles as the jump direction state for the first/last button. It starts at
        // 180, and the button stays hidden until finish finds a non-empty list.
        imgBtnFirstLast.setRotation(180);
        imgBtnFirstLast.setVisibility(View.GONE);
        imgvWait = sgMemoRootView.findViewById(R.id.imgvWait);
        imgvWait.setVisibility(View.INVISIBLE);

        // Together with stacking from the bottom, this keeps the newest entries in view as items
        // are added.
        lvLog.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        lvLog.setStackFromBottom(true);

        myCookieStore = null;
        HttpClient = null;
        myCookieStore = new PersistentCookieStore(getContext());
        // Stored cookies are wiped, so no saved cookie is reused; the session id is sent
        // explicitly as a header below.
        myCookieStore.clear();
        // SyncHttpClient blocks the calling thread and runs its response callbacks on that same
        // thread. That is why the request runs inside a new Thread and results are passed to the
        // main thread through mGetMemoHandler.
        HttpClient = new SyncHttpClient();
        HttpClient.setCookieStore(myCookieStore);
        HttpClient.setConnectTimeout(5000); // in milliseconds
        HttpClient.setURLEncodingEnabled(true);
        HttpClient.setEnableRedirects(true);
        HttpClient.addHeader("Cookie", ((MainActivity)getActivity()).getSessionID());

        btnRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the UI and MainActivity's memo state before each request, so a stale
                // record id or ready flag is not used while the new request is in flight.
                Globals.controlWaitBar(imgvWait, true);
                enableReadBtn(false);
                if (logAdapter != null) {
                    logAdapter.clear();
                }
                ((MainActivity)getActivity()).memoIsReady = false;
                ((MainActivity)getActivity()).recIDMemo = "";

                try {
                    Runnable threadLoading = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Runs off the main thread; if the fragment has been detached,
                                // getActivity() returns null and the resulting exception is caught
                                // below and reported as a failure.
                                String currTS = ((MainActivity)getActivity()).getDefTS();
                                RequestParams params = new RequestParams();
                                params.put("days", 0);
                                params.put("", currTS);
                                params.put("", currTS);
                                params.put("volume", "0");
                                // The mask is built from the current object's group list by
                                // getMaskGroups.
                                params.put("groups", String.valueOf(getMaskGroups()));
                                params.put("memo", 1);

                                String headquery = String.format(Globals.HexDecryptString(""), "https://cloud.devicehub.example", "android/v2_0");

                                HttpClient.post(headquery, params, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                        // Decoded with the platform default charset and passed
                                        // unparsed; GetMemoHandler does the JSON parsing.
                                        String gsonAnswer = new String(response);
                                        threadMsg(true, gsonAnswer);
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                        // The message may be null, in which case the handler
                                        // receives a null "msg" string.
                                        String gsonAnswer = e.getMessage();
                                        threadMsg(false, gsonAnswer);
                                    }
                                });

                            } catch (Throwable t) {
                                threadMsg(false, t.getMessage());
                            }
                        }

                        // Both success and failure travel as a Bundle with keys "success" and
                        // "msg", which handleMessage reads back.
                        private void threadMsg(boolean success, String msg){
                            Message okMsg = mGetMemoHandler.obtainMessage();
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("success", success);
                            bundle.putString("msg", msg);

                            okMsg.setData(bundle);
                            mGetMemoHandler.sendMessage(okMsg);
                        }
                    };
                    new Thread(threadLoading).start();

                } catch (Exception err) {
                    Globals.controlWaitBar(imgvWait, false);
                }
            }
        });

        MainInfo.Objs currObject = ((MainActivity) getActivity()).getObjInfo();
        // Reading is allowed only when an object is selected and its memGroups value is non-zero.
        boolean enableBTN = ((currObject != null) && (currObject.memGroups != 0));
        enableReadBtn(enableBTN);

        imgBtnFirstLast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((logAdapter != null) && (logAdapter.getCount() != 0)) {
                    // At rotation 0 the list jumps to the last entry and the arrow flips to 180;
                    // at 180 it jumps to the first entry and flips back to 0. With 10 entries,
                    // this alternates between selection 9 and selection 0.
                    if (imgBtnFirstLast.getRotation() == 0) {
                        lvLog.setSelection(logAdapter.getCount() - 1);
                    } else {
                        lvLog.setSelection(0);
                    }
                    imgBtnFirstLast.setRotation(imgBtnFirstLast.getRotation() == 0 ? 180 : 0);
                }
            }
        });
        return sgMemoRootView;
    }

    /**
     * Calls Globals.SET_BIT once per group, passing id - 1 as the bit position, so group id 1 maps
     * to position 0. A null object or null group list yields 0.
     */
    private int getMaskGroups(){
        int meminGroupsMask = 0;
        MainInfo.Objs currObject = ((MainActivity) getActivity()).getObjInfo();
        if ((currObject != null) && (currObject.groupList != null)) {
            for (int j = 0; j < currObject.groupList.size(); j++) {
                meminGroupsMask = Globals.SET_BIT(meminGroupsMask, currObject.groupList.get(j).id - 1);
            }
        }
        return meminGroupsMask;
    }

    /**
     * The old adapter is cleared even when the new collection is empty, so the list shows nothing
     * for a null or empty input. finish runs in every case.
     */
    public void refresh(ArrayList<MainInfo.Log> logCol){
        if (logAdapter != null) {
            logAdapter.clear();
            logAdapter = null;
        }

        if ((logCol != null) && (logCol.size() != 0)){
            logAdapter = new LogListAdapter(getActivity(), logCol, ((MainActivity)getActivity()).getGroupsNames(), 55255, false);
            lvLog.setAdapter(logAdapter);
        }
        finish();
    }

    /**
     * Always hides the wait image and re-enables the read button, whatever memGroups was. The
     * first/last button is shown only when there are entries.
     */
    public void finish(){
        if ((logAdapter != null) && (logAdapter.getCount() > 0)){
            imgBtnFirstLast.setVisibility(View.VISIBLE);
        }
        Globals.controlWaitBar(imgvWait, false);
        enableReadBtn(true);
    }

    /**
     * Skips a new read when entries are already loaded; otherwise it runs the same click listener
     * as a tap.
     */
    public void clickStartRead(){
        if ((logAdapter != null) && (logAdapter.getCount() > 0)) return;

        btnRead.callOnClick();
    }

    public void enableReadBtn(boolean value){
        btnRead.setBackgroundResource((value) ? R.drawable.group_box_border: R.drawable.group_box_disable);
        btnRead.setEnabled(value);
    }

    private static class GetMemoHandler extends Handler {
        private final WeakReference<SGMemoFragment> WDMemoFragment;
        GetMemoHandler(SGMemoFragment fragment) {
            WDMemoFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg){
            SGMemoFragment fragment = WDMemoFragment.get();
            // Drops the message if the fragment is gone, detached, or MainActivity has set
            // suspendAllThreads.
            if ((fragment != null) && (fragment.getActivity() != null) && (!((MainActivity) fragment.getActivity()).suspendAllThreads)) {
                boolean success = msg.getData().getBoolean("success");
                String gsonAnswer = msg.getData().getString("msg");
                int errMessageId = -1;

                if (success){
                    // A null result is treated like a transport failure and shown as a query
                    // error.
                    MainInfo.Log.LogRequest logRequest = Globals.getLogRequestByJSON(gsonAnswer); // преобразование к объекту LogRequest
                    if (logRequest != null){
                        switch (logRequest.errCode){
                            // On success, finish is not called, so the wait image stays visible
                            // and the button stays disabled until a later refresh or finish.
                            case 0:  // noerror
                                ((MainActivity)fragment.getActivity()).recIDMemo = logRequest.recID;
                                ((MainActivity)fragment.getActivity()).startCheckMemoTimer(55255);
                                break;
                            case 2:  // err not rights
                                errMessageId = R.string.msgErrNotRights;
                                fragment.finish();
                                break;
                            // Restarts the app through MainActivity, with no finish call and no
                            // message shown.
                            case 96:
                                ((MainActivity) fragment.getActivity()).ManualRestartApp();
                                break;
                            case 5:  // err not executed command
                            case 80: // err not executed command
                            case 81: // err not executed command
                                errMessageId = R.string.msgErrNonExecutedCmd;
                                fragment.finish();
                                break;
                            default:
                                errMessageId = R.string.msgSystemErr;
                                fragment.finish();
                                break;
                        }
                    }else{
                        fragment.shoMsgCB.showMsg(R.string.msgErrInQuery);
                        fragment.finish();
                    }
                }else{
                    fragment.shoMsgCB.showMsg(R.string.msgErrInQuery);
                    fragment.finish();
                }

                // The error text is shown after finish has restored the controls; code 0 and code
                // 96 leave errMessageId at -1.
                if (errMessageId != -1){
                    fragment.shoMsgCB.showMsg(errMessageId);
                }
            }
        }
    }

    /**
     * Implemented by the host activity so that the fragment can report errors by string resource
     * id.
     */
    public interface showMsgCallback{
        void showMsg(int errNo);
    }
}
