/*
 * Shows a device's event log fetched from a server. The user picks 20, 50, 100 or 200 events in
 * two radio rows that act as one group, and the read button posts that count from a worker thread
 * through a synchronous HTTP client. GetLogHandler takes the reply back to its looper thread,
 * where the error code either gives MainActivity the record id and starts its check timer, or
 * shows a message and calls finish. refresh takes the log items, rebuilds the adapter and calls
 * finish, which unlocks the button locked at click time.
 */
package com.GarmeTra.SGControl;

import adapter.LogListAdapter;

import android.app.ProgressDialog;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public class SDLogFragment extends Fragment {

    private ImageView           imgvWait;
    private ImageButton         imgBtnFirstLast;
    private Button              btnRead;
    private ListView            lvLog;
    private TextView            txtLogCaption;
    private LogListAdapter      logAdapter;
    private RadioButton         rb20Events, rb50Events, rb100Events, rb200Events;
    private RadioGroup          rgEvents1, rgEvents2;

    private SlidingUpPanelLayout slidingLayoutFilter;

    /**
     * Created with the fragment and shared by every read; the worker thread only posts messages to
     * it and never touches views itself.
     */
    private final GetLogHandler mGetLogHandler = new GetLogHandler(this);

    private SyncHttpClient HttpClient;
    private PersistentCookieStore myCookieStore;
    public volatile ProgressDialog mDialog;

    private MainInfo.Objs currObj;

    /**
     * Static, and holds the fragment only through a WeakReference, so a pending message does not
     * keep a destroyed fragment reachable.
     */
    private static class GetLogHandler extends Handler {
        private final WeakReference<SDLogFragment> WDLogFragment;

        GetLogHandler(SDLogFragment frag) {
            WDLogFragment = new WeakReference<>(frag);
        }

        public void handleMessage(Message msg) {
            SDLogFragment frag = WDLogFragment.get();
            // Drops the reply if the fragment was collected, is detached, or MainActivity has set
            // suspendAllThreads; in that case finish is not called and the button stays disabled.
            if (frag == null || frag.getActivity() == null || ((MainActivity)frag.getActivity()).suspendAllThreads)
                return;

            // Получим входящие данные
            // =======================
            String JSONString;
            MainInfo.Log.LogRequest logObj;

            boolean is_success = msg.getData().getBoolean("success");
            JSONString = msg.getData().getString("msg");
            // Если запрос выполнен - продолжим обработку
            if (is_success) {
                // A null result from the parser is treated as a failed query, the same as a
                // transport failure.
                logObj = Globals.getLogRequestByJSON(JSONString);

                if (logObj != null) {
                    // -1 means no message to show, for example after success (errCode 0) or a
                    // session restart (errCode 96).
                    int msgID = -1;
                    switch (logObj.errCode) {
                        case 0:        // Все в порядке, объект начал опрос
                            ((MainActivity) frag.getActivity()).recID = logObj.recID;
                            ((MainActivity) frag.getActivity()).startCheckLogTimer(55512);
                            break;
                        case 2:       // Недостаточно прав
                            msgID = R.string.msgErrNotRights;
                            frag.finish();
                            break;
                        case 5:    // Команда не была выполнена
                        case 80:
                        case 81:
                            msgID = R.string.msgErrNonExecutedCmd;
                            frag.finish();
                            break;
                        case 16: // Временный отказ
                            msgID = R.string.msgErrTemporaryDenied;
                            frag.finish();
                            break;
                        // Restarts the app without calling finish or showing a message.
                        case 96: // Сессия недействительна
                            ((MainActivity) frag.getActivity()).ManualRestartApp();
                            break;
                        default:
                            frag.finish();
                            msgID = R.string.msgSystemErr;
                            break;
                    }
                    // Вывод сообщения на экран:
                    if (msgID != -1)
                        frag.shoMsgCB.showMsg(msgID);
                } else {
                    // Reply arrived but could not be parsed into a LogRequest.
                    frag.shoMsgCB.showMsg(R.string.msgErrInQuery);
                    frag.finish();
                }
            } else {
                // Transport failure: the error text in "msg" is not read on this branch.
                frag.shoMsgCB.showMsg(R.string.msgErrInQuery);
                frag.finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sd_fragment_log, container, false);

        btnRead = (Button) view.findViewById(R.id.btnReadLog);
        lvLog = (ListView) view.findViewById(R.id.lvLog);
        // The starting rotation of 180 makes the first press jump to the top of the list (see the
        // click handler below).
        imgBtnFirstLast = (ImageButton) view.findViewById(R.id.imgbtnFirstLast); imgBtnFirstLast.setRotation(180);
        imgBtnFirstLast.setVisibility(View.GONE);
        imgvWait = (ImageView) view.findViewById(R.id.imgvWait); imgvWait.setVisibility(View.INVISIBLE);
        // Normal transcript mode scrolls to the bottom on data changes only when the last item is
        // already in view.
        lvLog.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        lvLog.setStackFromBottom(false);
        txtLogCaption = (TextView) view.findViewById(R.id.txtLogCaption);
        txtLogCaption.setText(R.string.msgNoLog); txtLogCaption.setVisibility(View.GONE);
        // Слайдер группы
        slidingLayoutFilter = (SlidingUpPanelLayout) view.findViewById(R.id.sliding_layout_filter);
        slidingLayoutFilter.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
        // Список событий
        rb20Events = (RadioButton) view.findViewById(R.id.rb20Signals);
        rb50Events = (RadioButton) view.findViewById(R.id.rb50Signals);
        rb100Events = (RadioButton) view.findViewById(R.id.rb100Signals);
        rb200Events = (RadioButton) view.findViewById(R.id.rb200Signals);
        rgEvents1 = (RadioGroup) view.findViewById(R.id.logByEventsLine1);
        rgEvents2 = (RadioGroup) view.findViewById(R.id.logByEventsLine2);
        rb20Events.setChecked(true);
        // Net integration
        myCookieStore = null;
        HttpClient = null;
        mDialog = null;
        myCookieStore = new PersistentCookieStore(getContext());
        // Clearing the persisted cookies means the only session sent is the one added by hand from
        // MainActivity.getSessionID() below.
        myCookieStore.clear();
        HttpClient = new SyncHttpClient();
        HttpClient.setCookieStore(myCookieStore);
        // Connect timeout in milliseconds (5 seconds).
        HttpClient.setConnectTimeout(5000);
        HttpClient.setURLEncodingEnabled(true);
        HttpClient.setEnableRedirects(true);
        HttpClient.addHeader("Cookie", ((MainActivity) getActivity()).getSessionID());
        mDialog = new ProgressDialog(getContext());
        // Получим аргумент для объекта
        Bundle args = getArguments();
        if (args != null)
            currObj = (MainInfo.Objs) args.getParcelable("obj");

        // The four buttons span two RadioGroups, so each group clears the other to keep one choice
        // overall. clearCheck fires the other group's listener with id -1, which matches no case,
        // so the two listeners do not bounce back and forth.
        rgEvents1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb20Signals:      // Снимем выделение с веток второй строки
                        if (rb20Events.isChecked())
                            rgEvents2.clearCheck();
                        break;
                    case R.id.rb50Signals:      // Снимем выделение с веток второй строки
                        if (rb50Events.isChecked())
                            rgEvents2.clearCheck();
                        break;
                }
            }
        });
        rgEvents2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb100Signals:     // Снимем выделение с веток первой строки
                        if (rb100Events.isChecked())
                            rgEvents1.clearCheck();
                        break;
                    case R.id.rb200Signals:     // Снимем выделение с веток первой строки
                        if (rb200Events.isChecked())
                            rgEvents1.clearCheck();
                        break;
                }
            }
        });

        btnRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both groups can end up cleared, so reading needs an explicit choice.
                if (!rb20Events.isChecked() && !rb50Events.isChecked() && !rb100Events.isChecked() && !rb200Events.isChecked()) {
                    ((MainActivity)getActivity()).showMsg(getContext().getString(R.string.msgErrCheckEvents));
                    return;
                }

                // Запускаем прогресс
                Globals.controlWaitBar(imgvWait, true);
                // Locks the button until finish runs, whichever path the reply takes.
                txtLogCaption.setVisibility(View.GONE);
                btnRead.setBackgroundResource(R.drawable.group_box_disable);
                btnRead.setEnabled(false);
                // Сразу чистим список
                if (logAdapter != null)
                    logAdapter.clear();
                ((MainActivity)getActivity()).logIsReady = false;
                ((MainActivity)getActivity()).recID = "";
                // Запускаем запрос в отдельном потоке:
                try {
                    Runnable senderThread = new Runnable() {
                        public void run() {
                            try {
                                // Reads the choice on the worker thread, e.g. rb100 checked gives
                                // cnt=100. 0 is left only if every button was cleared after the
                                // click check.
                                int events = 0;
                                if (rb20Events.isChecked())
                                    events = 20;
                                else
                                if (rb50Events.isChecked())
                                    events = 50;
                                else
                                if (rb100Events.isChecked())
                                    events = 100;
                                else
                                if (rb200Events.isChecked())
                                    events = 200;
                                // Параметры к запросу
                                RequestParams params = new RequestParams();
                                params.put("cnt", events);
                                // Отправим запрос:
                                HttpClient.post(String.format(Globals.HexDecryptString(""), "https://service.example", "android/v2_0"), params, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                        // Decodes with the platform default charset.
                                        String response = new String(responseBody);
                                        threadMsg(true, response);
                                    }
                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                        String response = error.getMessage();
                                        threadMsg(false, response);
                                    }
                                });
                            } catch (Throwable e) {
                                mDialog.cancel();
                                Globals.controlWaitBar(imgvWait, false);
                            }
                        }

                        // Packs the outcome into a Bundle with the keys "success" and "msg" that
                        // handleMessage reads.
                        private void threadMsg(boolean is_success, String msg) {
                            Message msgObj = mGetLogHandler.obtainMessage();
                            Bundle b = new Bundle();
                            b.putBoolean("success", is_success);
                            b.putString("msg", msg);
                            msgObj.setData(b);
                            mGetLogHandler.sendMessage(msgObj);
                        }

                    };
                    Thread thr = new Thread(senderThread);
                    thr.start();
                } catch (Exception e) {
                    Globals.controlWaitBar(imgvWait, false);
                }
            }
        });

        // Прокрутка на начало или конец списка
        imgBtnFirstLast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to scroll to with no adapter or an empty list.
                if (logAdapter == null || (logAdapter.getCount() == 0))
                    return;
                if (imgBtnFirstLast.getRotation() == 0) { // стрелка смотрит вниз- на конец списка
                    lvLog.setSelection(logAdapter.getCount() - 1);
                } else { // стрелка смотрит вверх - на начало списка
                    lvLog.setSelection(0);
                }
                // Flips between 0 and 180 on each press. From the initial 180, the first press
                // selects item 0 and sets 0; with 50 items the next press selects item 49 and sets
                // 180 again.
                imgBtnFirstLast.setRotation(imgBtnFirstLast.getRotation() == 0 ? 180 : 0);
            }
        });

        return view;
    }

    public interface showMsgCallback {
        public void showMsg(int msgID);
    }

    /**
     * Set only when the attaching context is a MainActivity; handleMessage shows all its messages
     * through it.
     */
    private showMsgCallback shoMsgCB;
    @Override
    public void onAttach(Context context) {
        if (context instanceof MainActivity)
            shoMsgCB = (MainActivity)context;
        super.onAttach(context);
    }

    /**
     * Replaces any earlier adapter rather than updating it. A null list leaves no adapter, so
     * finish hides the caption.
     */
    public void refresh(ArrayList<MainInfo.Log> logItems) {
        // An empty message array is passed to the adapter.
        String[] MsgStr = {};

        if (logAdapter != null) {
            logAdapter.clear(); logAdapter = null;
        }

        if (logItems != null) {
            logAdapter = new LogListAdapter(getActivity(), logItems, MsgStr, 55512, currObj.checkHW_In34Ver());
            // Разворачиваем список
            Collections.reverse(logItems);
            lvLog.setAdapter(logAdapter);
        }

        finish();
    }

    /**
     * Also the error exit from handleMessage, so it must work whether or not refresh has set an
     * adapter.
     */
    public void finish() {
        if (logAdapter != null) {
            // The "no log" caption shows only for an adapter with zero items. The jump button and
            // the collapsed filter panel show only when there is at least one item.
            txtLogCaption.setVisibility(logAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            if (logAdapter.getCount() > 0) {
                imgBtnFirstLast.setVisibility(View.VISIBLE);
                slidingLayoutFilter.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        } else
            txtLogCaption.setVisibility(View.GONE);

        // Always stops the wait image and restores the button's look and enabled state, balancing
        // what the read click set.
        Globals.controlWaitBar(imgvWait, false);
        btnRead.setBackgroundResource(R.drawable.group_box_border);
        btnRead.setEnabled(true);
    }

}
