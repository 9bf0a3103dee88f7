/*
 * Fetches and shows a device event log: the user picks a query by event count or by date range,
 * plus a group, then presses read. The request is posted from a worker thread with a blocking
 * SyncHttpClient. Its callbacks hand the reply to GetLogHandler, which either stores a record ID
 * in MainActivity and starts its log timer, or reports an error and restores the form. refresh
 * later swaps in a list adapter for a given log list, and finish resets the caption, buttons and
 * wait bar. The code casts its host to MainActivity for date formats, session, group names and
 * messages.
 */
package com.GarmeTra.SGControl;

import adapter.LogGroupsAdapter;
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
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SGLogFragment extends Fragment {
    private TextView txtLogCaption;
    private Button btnRead;
    private ListView lvLog;
    private LogListAdapter logAdapter = null;
    private ImageButton imgBtnFirstLast;
    private ImageView imgvWait;

    private View view;

    /**
     * Lets GetLogHandler report errors by string resource ID. onAttach fills shoMsgCB only when
     * the host is a MainActivity, so with any other host the field stays null.
     */
    public interface showMsgCallback {
        void showMsg(int msgID);
    }

    private showMsgCallback shoMsgCB;

    private SlidingUpPanelLayout slidingLayoutFilter;

    private RadioGroup rgLogQueryType;
    private RadioButton rbLogCount;
    private RadioButton rbLogPeriod;

    /**
     * Read by check and by the worker thread to choose which form fields go into the request. It
     * starts as QT_PERIOD, but onCreateView switches it to QT_NUM_EVENTS to match the pre-checked
     * rbLogCount button.
     */
    private TQueryType queryType = TQueryType.QT_PERIOD;

    /**
     * Shows one filter panel and hides the other. The QT_NUM_DAYS branch returns before the
     * assignment, so neither the panels nor queryType change for it. The method uses view, so it
     * may only run after onCreateView has inflated it.
     */
    private void setQueryType(TQueryType qt) {
        switch (qt) {
            case QT_NUM_DAYS:
                return;
            case QT_NUM_EVENTS:
                view.findViewById(R.id.logByPeriod).setVisibility(View.GONE);
                view.findViewById(R.id.logByEvents).setVisibility(View.VISIBLE);
                break;
            case QT_PERIOD:
                view.findViewById(R.id.logByEvents).setVisibility(View.GONE);
                view.findViewById(R.id.logByPeriod).setVisibility(View.VISIBLE);
                break;
        }
        queryType = qt;
    }
    private RadioGroup rgEvents;
    private RadioButton rb10Events;
    private RadioButton rb30Events;
    private RadioButton rb50Events;
    private Spinner spLogGroups;
    private TextView tvFromDate;
    private TextView tvToDate;
    private ImageButton btnFromDate;
    private ImageButton btnToDate;

    /**
     * The id is that of the text view the picker should fill, and initCalendar is the date the
     * picker opens on. The dialog is shown under the fragment-manager tag "datePicker".
     */
    private void datePicker(int id, Calendar initCalendar) {
        DateTimeUI.newDateInstance(id, initCalendar).show(getFragmentManager(), "datePicker");
    }

    @Override
    public void onAttach(Context context) {
        // Stores the host as the message callback; the cast is needed because handleMessage calls
        // shoMsgCB.showMsg directly.
        if (context instanceof MainActivity){
            this.shoMsgCB = (MainActivity) context;    //specially have methot showMsg in MainActivity
        }
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.sg_fragment_log, container, false);
        btnRead = (Button) view.findViewById(R.id.btnReadLog);
        lvLog = (ListView)view.findViewById(R.id.lvLog);
        imgBtnFirstLast = (ImageButton) view.findViewById(R.id.imgbtnFirstLast);
        // A rotation of 180 is the state in which the next tap jumps to the first row. The button
        // stays hidden until finish reveals it after a non-empty result.
        imgBtnFirstLast.setRotation(180);
        imgBtnFirstLast.setVisibility(View.GONE);
        imgvWait = (ImageView) view.findViewById(R.id.imgvWait);
        imgvWait.setVisibility(View.INVISIBLE);
        // Together with stack-from-bottom, this makes the list open at its last row and keep
        // scrolling to the end as rows are added.
        lvLog.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        lvLog.setStackFromBottom(true);
        txtLogCaption = (TextView)view.findViewById(R.id.txtLogCaption);
        txtLogCaption.setText(R.string.msgNoLog);
        txtLogCaption.setVisibility(View.GONE);

        slidingLayoutFilter = (SlidingUpPanelLayout) view.findViewById(R.id.sliding_layout_filter);
        // Anchored keeps the filter form visible at start. finish collapses the panel once rows
        // have arrived.
        slidingLayoutFilter.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
        rgLogQueryType = (RadioGroup) view.findViewById(R.id.rgLogQueryType);
        rbLogCount = (RadioButton) view.findViewById(R.id.rbLogCount);
        rbLogCount.setChecked(true);
        rbLogCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setQueryType(TQueryType.QT_NUM_EVENTS);
            }
        });
        rbLogPeriod = (RadioButton) view.findViewById(R.id.rbLogPeriod);
        rbLogPeriod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        	setQueryType(TQueryType.QT_PERIOD);
	    }
        });
        // Called after rbLogCount is checked so that the visible panel and queryType agree with
        // the checked radio button.
        setQueryType(TQueryType.QT_NUM_EVENTS);

        rgEvents = (RadioGroup) view.findViewById(R.id.logByEvents);
        rb10Events = (RadioButton) view.findViewById(R.id.rb10Signals);
        rb30Events = (RadioButton) view.findViewById(R.id.rb30Signals);
        rb50Events = (RadioButton) view.findViewById(R.id.rb50Signals);
        rb10Events.setChecked(true);

        spLogGroups = (Spinner) view.findViewById(R.id.spLogGroups);

        tvFromDate = (TextView) view.findViewById(R.id.etLogFromDate);
        tvToDate = (TextView) view.findViewById(R.id.etLogToDate);

			btnFromDate = (ImageButton) view.findViewById(R.id.btnFromDate);
			btnToDate = (ImageButton) view.findViewById(R.id.btnToDate);

			// Both date fields start at today, written in the user format from MainActivity. check
			// and the worker parse them back with the same format, so the text must stay in that
			// format.
			SimpleDateFormat UserDateFormat = ((MainActivity) getActivity()).getAppDateFmtByLang(false);
			DateFormat dfDate = UserDateFormat;
			tvFromDate.setText(dfDate.format(Calendar.getInstance().getTime()));
			tvToDate.setText(dfDate.format(Calendar.getInstance().getTime()));

			btnFromDate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SimpleDateFormat UserDateFormat =
                            ((MainActivity) getActivity()).getAppDateFmtByLang(false);
                    // Parses the field's current text to seed the picker. If parsing fails, the
                    // exception is swallowed and no picker appears.
                    try {
                        Date fromdate = UserDateFormat.parse(String.valueOf(tvFromDate.getText()));  
                        Calendar fromCal = Calendar.getInstance(); 
                        fromCal.setTime(fromdate); 
                        datePicker(R.id.etLogFromDate, fromCal);
                    } catch (Exception ex) {
                    }
                }
            });
			btnToDate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SimpleDateFormat UserDateFormat =
                            ((MainActivity) getActivity()).getAppDateFmtByLang(false);
                    try {
                        Date todate = UserDateFormat.parse(String.valueOf(tvToDate.getText()));
                        Calendar toCal = Calendar.getInstance();
                        toCal.setTime(todate);
                        datePicker(R.id.etLogToDate, toCal);
                    } catch (Exception ex) {
                    }
				}
			});

			// Must run after spLogGroups is found above, because refreshGroups sets that spinner's
			// adapter and selection.
			refreshGroups();

		myCookieStore = null;
		HttpClient = null;
    	mDialog = null;
			// A fresh cookie store is cleared each time the view is created. The session then
			// travels as an explicit Cookie header taken from MainActivity.getSessionID.
			myCookieStore = new PersistentCookieStore(this.getContext()); 
			myCookieStore.clear();

    	HttpClient = new SyncHttpClient();  
    	HttpClient.setCookieStore(myCookieStore);  

    	// Connect timeout in milliseconds: 5000 means 5 seconds.
    	HttpClient.setConnectTimeout(5000);

    	HttpClient.setURLEncodingEnabled(true);
        HttpClient.setEnableRedirects(true);

        HttpClient.setSSLSocketFactory(SSLSocketFactory.getSocketFactory()); 


		HttpClient.addHeader("Cookie", ((MainActivity) getActivity()).getSessionID()); 


    	// Only cancel is called on this dialog here, from the worker's catch block.
    	mDialog = new ProgressDialog(this.getContext());
    	
        btnRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs before any UI or MainActivity state is touched, so a rejected
                // form leaves the previous results in place.
                if(check()) {
                    Globals.controlWaitBar(imgvWait, true);

                    txtLogCaption.setVisibility(View.GONE);
                    btnRead.setBackgroundResource(R.drawable.group_box_disable);
                    btnRead.setEnabled(false);

                    // Old rows are cleared, and MainActivity's logIsReady and recID are reset
                    // before the new request is sent.
                    if (logAdapter != null)
                        logAdapter.clear();

                        ((MainActivity) getActivity()).logIsReady = false;
                        ((MainActivity) getActivity()).recID = "";

                    try {
                        // SyncHttpClient blocks the calling thread until the reply arrives, so the
                        // request runs off the UI thread. Results return to the UI only through
                        // mGetLogHandler.
                        new Thread(new Runnable() {
                            public void run() {

                                try {
    								int cntEvents = 0;
    								String fromDate = "";
    								String toDate = "";
    								switch (queryType) {
    	                                case QT_NUM_EVENTS:
    	                                    // Maps the checked radio button to a count of 10, 30
    	                                    // or 50. With none checked, cntEvents would stay 0,
    	                                    // but check rejects that case first.
    	                                    switch (rgEvents.getCheckedRadioButtonId()) {
    	                                        case R.id.rb10Signals:
    	                                            cntEvents = 10;
    	                                            break;
    	                                        case R.id.rb30Signals:
    	                                            cntEvents = 30;
    	                                            break;
    	                                        case R.id.rb50Signals:
    	                                            cntEvents = 50;
    	                                            break;
    	                                    }
    	                                    break;
    	                                case QT_PERIOD:
    	                                	
    			                            SimpleDateFormat UserDateFormat = 
    			                            		((MainActivity) getActivity()).getAppDateFmtByLang(false);
    			                            // Converts each user-format date to the ISO short date
    			                            // format. For example, a date the user sees in the
    			                            // local style goes out as year-month-day text with no
    			                            // time part.
    			                            DateFormat stdDate = new SimpleDateFormat(Globals.DEF_ISO8601_SHORT_DATEFORMAT_NO_TIME);
        		            		        Date DateFrom = UserDateFormat.parse("" + tvFromDate.getText()); 
        		            		        fromDate = stdDate.format(DateFrom);  	                                	 
        		            		        Date DateTo = UserDateFormat.parse("" + tvToDate.getText()); 
        		            		        toDate = stdDate.format(DateTo);  	                                	  		            		        
    	                                    break;
                                    }

								    // Spinner values come from refreshGroups as list index + 1. A
								    // group at index 2 has val 3 and is sent as Globals.SET_BIT(0,
								    // 2). The "All groups" entry has val 0 and sends 0xFF.
								    int groupID = ((MainInfo.SpinnerGroups) spLogGroups.getSelectedItem()).val;
								    if (groupID > 0)
								        groupID = Globals.SET_BIT(0, groupID - 1);
								    else 
								    	groupID = 0xFF;
								    

								    RequestParams params = new RequestParams();

								    // volume carries the count for event queries and 0 for period
								    // queries. days carries the count only for QT_NUM_DAYS. For
								    // example, choosing 30 events sends days 0 and volume 30.
								    params.put("days", ((queryType == TQueryType.QT_NUM_DAYS) ? cntEvents : 0));
								    params.put("", fromDate );
								    params.put("", toDate );
								    params.put("volume", ((queryType == TQueryType.QT_PERIOD) ? 0 : cntEvents) );
								    params.put("groups", groupID);
									 params.put("memo", 0);
									
									
									// With SyncHttpClient, onSuccess or onFailure runs on this
									// worker thread before post returns. Each callback forwards
									// its outcome through threadMsg.
									HttpClient.post(String.format(Globals.HexDecryptString(""), "https://cloud.example",
											"android/v2_0"), params,
											new AsyncHttpResponseHandler() {
											  

												@Override
												public void onSuccess(int statusCode,
													  Header[] headers, byte[] responseBody) {
														String response = new String(responseBody);

														threadMsg(true, response);
												}
												 
											
												@Override
												public void onFailure(int statusCode,
													  Header[] headers, byte[] responseBody, Throwable error) {
														// On failure handleMessage looks only at the success
														// flag and shows a fixed message, so this text,
														// which may be null, is never displayed.
														String s = error.getMessage();
								
														threadMsg(false, s);
														 
												}
											
												// Packs the outcome under the keys "success" and
												// "msg", which are the exact keys handleMessage
												// reads. Sending through mGetLogHandler moves the
												// work to that handler's looper thread.
												private void threadMsg(boolean success, String s) {
													 
													Message msg = mGetLogHandler.obtainMessage();
													Bundle bundle = new Bundle();
													bundle.putBoolean("success", success);
													bundle.putString("msg", s);
													msg.setData(bundle);
													mGetLogHandler.sendMessage(msg);
												 }
											
									  });													

		        	                
                                } catch (Throwable t) {
		        		            // Reached, for example, when a date no longer parses or the
		        		            // spinner has no selected item.
		        		            mDialog.cancel();
                                    mGetLogHandler.sendEmptyMessage(0); // an empty message reads as a failed request
                                }
                            }
                        }).start();
                    } catch (Exception ex) {
                        Globals.controlWaitBar(imgvWait, false);
                    }
                }
            }
        });

        // Toggles between jumping to the last row at rotation 0 and to the first row otherwise,
        // then flips the rotation. Because onCreateView starts it at 180, the first tap goes to
        // the top.
        imgBtnFirstLast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (logAdapter != null && logAdapter.getCount() != 0) {
                    if (imgBtnFirstLast.getRotation() == 0)
                        lvLog.setSelection(logAdapter.getCount() - 1);
                    else
                        lvLog.setSelection(0);

                    imgBtnFirstLast.setRotation((imgBtnFirstLast.getRotation() == 0) ? 180 : 0);
                }
            }
        });

        return view;
    }

    /**
     * Returns true only when the form can be sent, showing a message through MainActivity for each
     * rejection. The QT_NUM_DAYS case always returns false.
     */
    private boolean check(){
        switch(queryType) {
	        case QT_NUM_EVENTS:
	            if (!rb10Events.isChecked()
	                    && !rb30Events.isChecked()
	                    && !rb50Events.isChecked()) {
	    	       ((MainActivity) getActivity()).showMsg(this.getContext().getString(R.string.msgErrCheckEvents));
	               return false;
	            }
	          
	            // The group selection is checked only on the event-count path. The period path
	            // reaches the worker without this test.
	            if (spLogGroups.getSelectedItemPosition() == Spinner.INVALID_POSITION) {
     	       		((MainActivity) getActivity()).showMsg(this.getContext().getString(R.string.msgErrCheckLogGroup));
	               return false;
	            }
	            break;
                case QT_NUM_DAYS:
                	return false;
        	case QT_PERIOD:
	            SimpleDateFormat UserDateFormat = 
	            		((MainActivity) getActivity()).getAppDateFmtByLang(false);
	            try {
	    	        String strDateFrom = "" + tvFromDate.getText();
		        String strDateTo = "" + tvToDate.getText();
	    	        Date DateFrom = UserDateFormat.parse(strDateFrom); 
	    	        Date DateTo = UserDateFormat.parse(strDateTo); 
	    	        if (DateFrom.compareTo(DateTo) > 0) {
	    		       ((MainActivity) getActivity()).showMsg(this.getString(R.string.checkMsgErrDates));
	               return false;
		        }
	        	// Whole days are counted by integer division. From the 1st to the 21st is 20 days
	        	// and passes; to the 22nd is 21 days and is rejected. A parse failure is caught
	        	// below and its message shown.
	        	long diffInMS = DateTo.getTime() - DateFrom.getTime(); 
	        	long days = diffInMS / (1000L * 60L * 60L * 24L); 
	        	if (days > 20) {
		    	       ((MainActivity) getActivity()).showMsg(this.getString(R.string.checkMsgErrMaxPeriod, 20));
		               return false;
	        	}
		 
        	} catch (Exception ex) {
        	       ((MainActivity) getActivity()).showMsg(ex.getMessage());
                return false;
            }
            break;
    	}
        return true;
    }

    /**
     * Holds the fragment only weakly, so a pending message does not keep a destroyed fragment
     * alive. It returns quietly once the fragment has been collected.
     */
    private static class GetLogHandler extends Handler {

        private final WeakReference<SGLogFragment> WDLogFragment;

        GetLogHandler(SGLogFragment fragment) {
            WDLogFragment = new WeakReference<SGLogFragment>(fragment);
        }

		@Override
        public void handleMessage(Message msg) {
	
	            SGLogFragment fragment = WDLogFragment.get();
	            if (fragment == null || fragment.getActivity() == null ) {
	                return;
	            }
	            // With suspendAllThreads set, the reply is dropped without calling finish, so the
	            // wait bar and disabled read button stay as they are.
	            if (((MainActivity) fragment.getActivity()).suspendAllThreads) {
	                return;
	            }

	            boolean success = msg.getData().getBoolean("success");
	            String s = msg.getData().getString("msg");
	            MainInfo.Log.LogRequest lr = null;
	
	            if (success) {
	            	// A reply that does not parse into a LogRequest is treated like a failed
	            	// request.
	            	lr = Globals.getLogRequestByJSON(s);
	                if (lr != null) {
	                    int msgID = -1;
				              	switch (lr.errCode) {
	                            // Success only records the request: recID is stored and the log
	                            // timer started. finish is not called here, so the form stays
	                            // locked until refresh runs.
	                            case 0:
	                        		((MainActivity) fragment.getActivity()).recID = lr.recID;
	                        		((MainActivity) fragment.getActivity()).startCheckLogTimer(55255);
	                                break;
	                            //нет прав на выполнение комманды (Реквизиты учетной записи)
	                            case 2:
	                                fragment.finish();
	                                msgID = R.string.msgErrNotRights;
	                                break;
	                            case 5:
	                            case 80:
	                            case 81:
	                                fragment.finish();
	                            		msgID = R.string.msgErrNonExecutedCmd;
	                            		break;
	                            case 96:   //96 - отменить все процессы- перезапустить приложение.
	                            		((MainActivity) fragment.getActivity()).ManualRestartApp();
	                            		break;
	                            case 16:
	                            		fragment.finish();
	                            		msgID = R.string.msgErrTemporaryDenied;
	                            		break;
	                            //обнаружена системная ошибка (сообщение об ошибке, код ошибки)
	                            default:
	                                fragment.finish();
	                                msgID = R.string.msgSystemErr;
	                                break;
	                        }                	            
	
	            		// msgID stays -1 only for codes 0 and 96, which show no message.
	            		if (msgID != -1)
	            		    fragment.shoMsgCB.showMsg(msgID);
	        		} else {
	        			fragment.shoMsgCB.showMsg(R.string.msgErrInQuery);
	                    fragment.finish();
	        		}
	            } else {
					fragment.shoMsgCB.showMsg(R.string.msgErrInQuery);
					fragment.finish();
	            }
		}	    
    }

    /**
     * Built during fragment construction, so the handler binds to the looper of the constructing
     * thread, which receives every threadMsg.
     */
    private final GetLogHandler mGetLogHandler = new GetLogHandler(this);


    /**
     * QT_NUM_DAYS is never selected from the UI in this fragment. setQueryType ignores it and
     * check rejects it.
     */
    private enum TQueryType {QT_NUM_EVENTS, QT_NUM_DAYS, QT_PERIOD }

	private SyncHttpClient HttpClient;
	public volatile ProgressDialog mDialog;
	private PersistentCookieStore myCookieStore;

    /**
     * Replaces any previous adapter with one built from logList, passing MainActivity's group
     * names and the same 55255 constant given to startCheckLogTimer. With a null list the old rows
     * are dropped and none are shown. finish then restores the form.
     */
    public void refresh(ArrayList<MainInfo.Log> logList) {
        if (logAdapter != null) {
            logAdapter.clear();
            logAdapter = null;
        }
        if (logList != null) {
            logAdapter = new LogListAdapter(getActivity(), logList,
                    ((MainActivity) getActivity()).getGroupsNames(),
                    55255,
                    false);
            lvLog.setAdapter(logAdapter);
        }
        finish();
    }

    /**
     * Builds spinner items from MainActivity's group names. For names {"A", null, ""}, the items
     * become (1,"A") and (3, formatted name for 3) after the null slot is removed, with "All
     * groups" at the front.
     */
    public void refreshGroups() {
        String[] grp = ((MainActivity)getActivity()).getGroupsNames();
        ArrayList<MainInfo.SpinnerGroups> items = new ArrayList<MainInfo.SpinnerGroups>();
        if (grp != null) {
            for (int i = 0; i < grp.length; i++) {
                if (grp[i] != null)
                    items.add(new MainInfo.SpinnerGroups(i + 1, grp[i]));
                else
                    items.add(new MainInfo.SpinnerGroups(-1, ""));
            }

            // Removing an item shifts later items down one place, so i is decremented to
            // re-examine the same index.
            for (int i = 0; i < items.size(); i++) {
                MainInfo.SpinnerGroups grpSpiner = items.get(i);
                if (grpSpiner.val == -1) {
                    items.remove(grpSpiner);
                    i--;
                } else {
                    if (grpSpiner.text.equalsIgnoreCase(""))
                        grpSpiner.text = getString(R.string.groupName, "", grpSpiner.val);
                }
            }
        }
        // "All groups" always sits at position 0 with val 0. With exactly one real group (size 2),
        // that group is preselected; otherwise "All groups" is.
        items.add(0, new MainInfo.SpinnerGroups(0, getString(R.string.txtAllGroups)));
        spLogGroups.setAdapter(
                new LogGroupsAdapter(getActivity(), items));
        // all groups or the one
        spLogGroups.setSelection((items.size() == 2) ? 1 : 0);
    }

    /**
     * Resets the form after any outcome. It shows the no-log caption when the adapter is empty,
     * and reveals the first/last button and collapses the filter when rows exist. It always stops
     * the wait bar and re-enables the read button.
     */
    public void finish() {
        if (logAdapter != null) {
            txtLogCaption.setVisibility((logAdapter.getCount() == 0) ? View.VISIBLE : View.GONE);
            if (logAdapter.getCount() > 0) {
                ((MainActivity) getActivity()).getAppDateFmtByLang(true);
                imgBtnFirstLast.setVisibility(View.VISIBLE);

                slidingLayoutFilter.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        } else
            txtLogCaption.setVisibility(View.GONE);

        Globals.controlWaitBar(imgvWait, false);
        btnRead.setBackgroundResource(R.drawable.group_box_border);
        btnRead.setEnabled(true);
    }
}
