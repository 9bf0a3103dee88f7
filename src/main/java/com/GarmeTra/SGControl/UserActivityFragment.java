/*
 * Lets the user pick a date-time range and a set of event kinds, then fetches the matching entries
 * of their activity log and lists them. onCreateView wires the controls. The date and time fields
 * start from today, and their buttons open DateTimeUI pickers. One checkbox per event kind is
 * shown; login is always on. A button validates the range with check() and posts the query on a
 * new worker thread through a blocking HTTP client. The worker passes the outcome to
 * UserLogHandler as a Message, and UserLogHandler cancels the progress dialog, then either fills
 * the list through fillUserActivityList or shows an error text.
 */
package com.GarmeTra.SGControl;

import adapter.UserActivityListAdapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class UserActivityFragment extends Fragment
{
    private PersistentCookieStore myCookieStore;
    /**
     * Blocking client built in onCreateView with a cleared cookie store, followed redirects and
     * the session cookie from the arguments; it is only used from worker threads.
     */
    private SyncHttpClient HttpClient;
    private SharedPreferences pref;

    /**
     * Null until onCreateView; shown by the query button and cancelled by UserLogHandler when the
     * result arrives.
     */
    public volatile ProgressDialog mDialog;

    /**
     * Date fields hold text in the app date format, and time fields are read back by
     * java.sql.Time.valueOf, which expects hh:mm:ss.
     */
    private TextView tvFromDate, tvFromTime, tvToDate, tvToTime;

    private ListView lvUserA;
    /**
     * Cleared before each new query and replaced only when a non-empty result arrives, so an empty
     * or failed query leaves the list empty.
     */
    private UserActivityListAdapter userAAdapter;

    /**
     * Created with the fragment, so messages are handled on the looper of the thread that builds
     * the fragment.
     */
    private final UserLogHandler mUserLogHandler = new UserLogHandler(this);
    private static class UserLogHandler extends Handler
    {
        /**
         * Weak so a pending result does not keep a destroyed fragment alive; a collected fragment
         * makes the handler drop the message.
         */
        private final WeakReference<UserActivityFragment> WRUserActivityFragment;

        UserLogHandler(UserActivityFragment fragment)
        {
            WRUserActivityFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            int errRes;
            UserActivityFragment fragment = WRUserActivityFragment.get();

            if (fragment != null)
            {
                // Cancelled before any other check so the wait dialog always closes.
                fragment.mDialog.cancel();
                if (fragment.getActivity() != null)
                {
                    // Unlike the shared-objects handler, a suspended activity here still gets the
                    // query error message instead of silent discard.
                    if (!((MainActivity)fragment.getActivity()).suspendAllThreads)
                    {
                        boolean success = msg.getData().getBoolean("success");
                        String Response = msg.getData().getString("Response");

                        if (success)
                        {
                            // A null result means the JSON could not be parsed and leads to the
                            // query error below.
                            MainInfo.UserActivityResult result = Globals.getUserActivityByJSON(Response);

                            if(result != null)
                            {
                                // errRes of -1 marks outcomes that show no message; otherwise it
                                // holds the string resource to display.
                                switch(result.errCode)
                                {
                                    case 0:
                                    {
                                        // The returned entries go to fillUserActivityList, which
                                        // also handles an empty or null list.
                                        fragment.fillUserActivityList(result.UAArr);
                                        errRes = -1;
                                        break;
                                    }
                                    // Codes 2 and 64 are both reported as a query error.
                                    case 2:
                                    case 64:
                                    {
                                        errRes = R.string.msgErrInQuery;
                                        break;
                                    }
                                    // Codes 5, 80 and 81 share the "command not executed" text.
                                    case 5:
                                    case 80:
                                    case 81:
                                    {
                                        errRes = R.string.msgErrNonExecutedCmd;
                                        break;
                                    }
                                    // Code 96 restarts the app through MainActivity without a
                                    // message.
                                    case 96:
                                    {
                                        ((MainActivity)fragment.getActivity()).ManualRestartApp();
                                        errRes = -1;
                                        break;
                                    }
                                    default:
                                    {
                                        errRes = R.string.msgSystemErr;
                                        break;
                                    }
                                }

                                if (errRes != -1)//В случай, че не е true стойност -1 значи имаме съобщение за показване.
                                {
                                    ((MainActivity)fragment.getActivity()).showMsg(fragment.getString(errRes));
                                }
                            }
                            else
                            {
                                ((MainActivity)fragment.getActivity()).showMsg(fragment.getString(R.string.msgErrInQuery));
                            }
                        }
                        else
                        {
                            ((MainActivity)fragment.getActivity()).showMsg(fragment.getString(R.string.msgErrInQuery));
                        }
                    }
                    else
                    {
                        ((MainActivity)fragment.getActivity()).showMsg(fragment.getString(R.string.msgErrInQuery));
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_user_activity, container, false);

        Toolbar toolbar = v.findViewById(R.id.tbUserActivity);
        AppCompatActivity act = (AppCompatActivity) getActivity();
        if(act != null)
        {
            act.setSupportActionBar(toolbar);
            ActionBar ab = act.getSupportActionBar();
            if (ab != null)
            {
                ab.setHomeButtonEnabled(true);
                ab.setDisplayHomeAsUpEnabled(true);
            }
        }

        myCookieStore = null;
        HttpClient = null;
        mDialog = null;

        // Clearing drops stored cookies, so the session comes only from the Cookie header set from
        // the arguments.
        myCookieStore = new PersistentCookieStore(getContext());
        myCookieStore.clear();
        HttpClient = new SyncHttpClient();
        HttpClient.setCookieStore(myCookieStore);
        // Only the connect timeout is set here (5 * 1000 ms = 5 s); redirects are followed.
        HttpClient.setConnectTimeout(5 * 1000);
        HttpClient.setURLEncodingEnabled(true);
        HttpClient.setEnableRedirects(true);
        pref = getContext().getSharedPreferences("SGControlPrefsFile", Context.MODE_PRIVATE);

        mDialog = new ProgressDialog(getContext());

        //Getting fragment arguments
        Bundle bundle = getArguments();
        //If the bundle is not null
        if(bundle != null)
        {
            // The caller's session cookie is sent on every request of this client.
            HttpClient.addHeader("Cookie", bundle.getString(""));
        }

        //Controls
        tvFromDate = v.findViewById(R.id.etFromDate);
        tvFromTime = v.findViewById(R.id.etFromTime);
        tvToDate = v.findViewById(R.id.etToDate);
        tvToTime = v.findViewById(R.id.etToTime);
        ImageButton btnFromDate = v.findViewById(R.id.btnFromDate);
        ImageButton btnToDate = v.findViewById(R.id.btnToDate);
        ImageButton btnFromTime = v.findViewById(R.id.btnFromTime);
        ImageButton btnToTime = v.findViewById(R.id.btnToTime);

        Button btnGetUserLog = v.findViewById(R.id.btnGetUserLog);
        lvUserA = v.findViewById(R.id.lvUserActivity);

        // Each of these boxes except login becomes a "1"/"0" flag in the request built by the
        // query button.
        final CheckBox cbLogin = v.findViewById(R.id.cbLogin);
        final CheckBox cb_uEdit = v.findViewById(R.id.cbOptioonalData);
        final CheckBox cb_uLostPass = v.findViewById(R.id.cbForgottenPass);
        final CheckBox cb_uNewPass = v.findViewById(R.id.cbChangePass);
        final CheckBox cb_dAddDel = v.findViewById(R.id.cbAddRemoveDevice);
        final CheckBox cb_dConnect = v.findViewById(R.id.cbConnectToDevice);
        final CheckBox cb_dDeny = v.findViewById(R.id.cbAccessDeniedFromDevice);
        final CheckBox cb_dEdit = v.findViewById(R.id.cbDeviceSettings);
        final CheckBox cb_dPIN = v.findViewById(R.id.cbChangeDevicePIN);

        //Causing the user to see always the result from Login const.
        cbLogin.setChecked(true);
        // Login stays checked and cannot be unchecked; no request flag is built from this box.
        cbLogin.setEnabled(false);

        //Default settings...
        cb_uEdit.setChecked(true);
        // Every other event kind starts selected.
        cb_uLostPass.setChecked(true);
        cb_uNewPass.setChecked(true);
        cb_dAddDel.setChecked(true);
        cb_dConnect.setChecked(true);
        cb_dDeny.setChecked(true);
        cb_dEdit.setChecked(true);
        cb_dPIN.setChecked(true);

        // Both date fields start at today's date in the app date format, so the default range is a
        // single day.
        DateFormat appDateFmt = ((MainActivity)getActivity()).getAppDateFmtByLang(false);
        tvFromDate.setText(appDateFmt.format(Calendar.getInstance().getTime()));
        tvToDate.setText(appDateFmt.format(Calendar.getInstance().getTime()));

        // Start time is today at 00:00:00, with HOUR 0 and AM_PM AM giving midnight.
        Calendar ctm1 = Calendar.getInstance();
        ctm1.set(Calendar.HOUR, 0);
        ctm1.set(Calendar.MINUTE, 0);
        ctm1.set(Calendar.SECOND, 0);
        ctm1.set(Calendar.AM_PM, Calendar.AM);
        long time1 = ctm1.getTimeInMillis();
        tvFromTime.setText(String.format("", time1));
        // clear resets every field of the calendar before the end-of-day values are set.
        ctm1.clear();

        ctm1.set(Calendar.HOUR, 23);
        ctm1.set(Calendar.MINUTE, 59);
        ctm1.set(Calendar.SECOND, 59);
        ctm1.set(Calendar.AM_PM, Calendar.AM);
        time1 = ctm1.getTimeInMillis();

        tvToTime.setText(String.format("", time1));

        // Captured for the worker thread, which parses the two date fields with it.
        final SimpleDateFormat sdf = ((MainActivity)getContext()).getAppDateFmtByLang(false);

        btnFromDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The picker opens on the date in the field, or on now if parse returns null; a
                // parse exception means no picker is shown.
                SimpleDateFormat sdf = ((MainActivity)getActivity()).getAppDateFmtByLang(false);

                try
                {
                    Date date = sdf.parse(String.valueOf(tvFromDate.getText()));
                    Calendar time = Calendar.getInstance();
                    if(date != null)
                    {
                        time.setTime(date);
                    }
                    // The field's view id is passed so the picker knows which field it was opened
                    // for.
                    datePicker(R.id.etFromDate, time);
                }
                catch (Exception ignored)
                {
                }
            }
        });

        btnToDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SimpleDateFormat sdf = ((MainActivity)getActivity()).getAppDateFmtByLang(false);

                try
                {
                    Date date = sdf.parse(String.valueOf(tvToDate.getText()));
                    Calendar time = Calendar.getInstance();
                    if(date != null)
                    {
                        time.setTime(date);
                    }
                    datePicker(R.id.etToDate, time);
                }
                catch (Exception ignored)
                {
                }
            }
        });

        btnFromTime.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The text must be hh:mm:ss for Time.valueOf; the picker then opens at that time
                // of day.
                java.sql.Time time = java.sql.Time.valueOf(String.valueOf(tvFromTime.getText()));
                Calendar ctm1 = Calendar.getInstance();
                ctm1.setTime(time);

                timePicker(R.id.etFromTime, ctm1);
            }
        });

        btnToTime.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                java.sql.Time time = java.sql.Time.valueOf(String.valueOf(tvToTime.getText()));
                Calendar ctm1 = Calendar.getInstance();
                ctm1.setTime(time);

                timePicker(R.id.etToTime, ctm1);
            }
        });

        btnGetUserLog.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // check() stops the query when the start is after the end.
                if(!check())
                {
                    return;
                }

                if(userAAdapter != null)
                {
                    // Old rows are cleared first, so a failed or empty query leaves no stale
                    // entries.
                    userAAdapter.clear();
                }

                // The dialog is shown on the UI thread before the worker starts; the handler
                // cancels it when the result arrives.
                mDialog.setMessage(getString(R.string.msgWait));
                mDialog.show();

                Runnable Task = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // The dates are converted from the app display format to the ISO short
                            // date form sent to the server; a parse failure jumps to the catch and
                            // is reported as a failure.
                            SimpleDateFormat isoFmt = new SimpleDateFormat(Globals.DEF_ISO8601_SHORT_DATEFORMAT_NO_TIME);
                            String strFromDate = isoFmt.format(sdf.parse(String.valueOf(tvFromDate.getText())));
                            String strToDate = isoFmt.format(sdf.parse(String.valueOf(tvToDate.getText())));

                            RequestParams params = new RequestParams();

                            // Add parameters
                            params.put("", strFromDate);
                            params.put("", strToDate);
                            // The current app language is sent along with the date range.
                            params.put("lang", Globals.Applang);
                            // Each flag is "1" when its box is checked and "0" otherwise; for
                            // example, with only device PIN changes unticked, d_pin is "0" and the
                            // rest are "1".
                            params.put("u_edit", cb_uEdit.isChecked() ? "1": "0");
                            params.put("u_lostpwd", cb_uLostPass.isChecked() ? "1": "0");
                            params.put("", cb_uNewPass.isChecked() ? "1": "0");
                            params.put("d_adddel", cb_dAddDel.isChecked() ? "1": "0");
                            params.put("d_connect", cb_dConnect.isChecked() ? "1": "0");
                            params.put("d_deny", cb_dDeny.isChecked() ? "1": "0");
                            params.put("d_edit", cb_dEdit.isChecked() ? "1": "0");
                            params.put("d_pin", cb_dPIN.isChecked() ? "1": "0");

                            // This call blocks the worker thread; SyncHttpClient invokes onSuccess
                            // or onFailure on this same thread before post returns.
                            HttpClient.post(String.format(Globals.HexDecryptString(""), "https://server.example", "android/v2_0"), params, new AsyncHttpResponseHandler()
                            {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                                {
                                    // The body is decoded with the platform default charset and
                                    // parsed later by the handler.
                                    String Response = new String(responseBody);
                                    threadMsg(true ,Response);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error)
                                {
                                    // Error Handling and Details of the server response

                                    String Response = getString(R.string.msgFailed);

                                    // The handler shows msgErrInQuery for any unsuccessful result,
                                    // so this text is not displayed.
                                    threadMsg(false, Response);
                                }
                            });
                        }
                        catch (Throwable t)
                        {
                            // Any exception, including a date parse error, is reported as a
                            // failure.
                            threadMsg(false, "");
                        }
                    }

                    //Изпращане на съобщение до мейн хандлъра
                    private void threadMsg(boolean isSuccess, String Response)
                    {
                        // obtainMessage reuses a pooled Message; sendMessage moves the result to
                        // the handler's thread, where the views can be touched.
                        Message msgObj = mUserLogHandler.obtainMessage();
                        Bundle b = new Bundle();
                        b.putBoolean("success", isSuccess);
                        b.putString("Response", Response);
                        msgObj.setData(b);
                        mUserLogHandler.sendMessage(msgObj);
                    }
                };

                //Стартираме нишата ...
                Thread thread = new Thread(Task);
                // A new thread per tap, so repeated taps can run queries in parallel.
                thread.start();
            }
        });

        //Shows or hides the additional filter options
        final CheckBox cbShowAdditionals = v.findViewById(R.id.cbShowAdditionals);
        final RadioGroup rgAdditionals = v.findViewById(R.id.rgAdditionals);
        cbShowAdditionals.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // GONE removes the filter group from the layout rather than just hiding it.
                rgAdditionals.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        //Toggled once so the listener hides the additional options at start
        cbShowAdditionals.setChecked(true);
        // setChecked notifies only when the state changes, so going through true first makes sure
        // the listener runs with false, whatever the box's initial state in the layout.
        cbShowAdditionals.setChecked(false);

        return v;
    }

    //Checks that the start date and time are not after the end date and time
    private boolean check()
    {
        // Date and time are joined with a space and parsed with the combined date-time format from
        // getAppDateFmtByLang(true). For example, today 00:00:00 to today 23:59:59 passes, while
        // the reverse shows checkMsgErrDates and returns false. Any parse exception is ignored,
        // and the method returns true.
        String strFromDate = tvFromDate.getText() + " " + tvFromTime.getText();
        String strToDate = tvToDate.getText() + " " + tvToTime.getText();
        SimpleDateFormat sdf = ((MainActivity)getActivity()).getAppDateFmtByLang(true);
        try
        {
            Date date1 = sdf.parse(strFromDate);
            Date date2 = sdf.parse(strToDate);
            if (date1 != null && date1.compareTo(date2) > 0)
            {
                ((MainActivity)getActivity()).showMsg(getString(R.string.checkMsgErrDates));
                return false;
            }
        }
        catch (Exception ignored)
        {
        }

        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        TextView tvCaption = view.findViewById(R.id.tvUserActivity);
        tvCaption.setText(R.string.tvUserActivity);
    }

    private void datePicker(int ResID, Calendar time)
    {
        // Shows a DateTimeUI date dialog, passing the id of the field it belongs to and the
        // starting date.
        DateTimeUI.newDateInstance(ResID, time).show(getActivity().getSupportFragmentManager(), "datePicker");
    }

    public void timePicker(int ResID, Calendar time)
    {
        // Same as datePicker but for a time dialog, started at the given time of day.
        DateTimeUI.newTimeInstance(ResID, time).show(getActivity().getSupportFragmentManager(), "timePicker");
    }

    private void fillUserActivityList(ArrayList<MainInfo.UserActivity> userAList)
    {
        // A null list is ignored; an empty one only shows msgEmptyData, and because the adapter
        // was cleared before the query, the list stays empty.
        if(userAList != null)
        {
            if(userAList.size() == 0)
            {
                ((MainActivity) getActivity()).showMsg(getString(R.string.msgEmptyData));
            }
            else
            {
                // A new adapter is built over the returned list each time instead of refilling the
                // old one.
                userAAdapter = new UserActivityListAdapter(getActivity(), userAList);
                lvUserA.setAdapter(userAAdapter);
            }
        }
    }
}
