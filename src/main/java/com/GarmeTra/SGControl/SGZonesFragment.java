/*
 * Lists the zones of one selected object, optionally filtered to a single group, and lets the user
 * toggle a zone's bypass through a server request. refresh() either builds a new list adapter or
 * merges fresh zone data into the existing one through refreshZonesData(). A bypass click shows
 * the shared progress dialog, then runs a blocking HTTP post on a new thread. The result is packed
 * into a Message and handed to SetBypassHandler, which closes the dialog and maps the server's
 * error code to a user message. mDialog is created in onCreateView, so the bypass flow depends on
 * the view having been created first.
 */
package com.GarmeTra.SGControl;

import adapter.SGZonesListAdapter;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SGZonesFragment extends Fragment implements SGZonesListAdapter.customButtonListener {
    /**
     * The object whose zone list is shown; it is replaced on every refresh() call and is restored
     * from fragment arguments or saved state.
     */
    private MainInfo.Objs currObj;
    private ListView lvZones;
    private SGZonesListAdapter listAdapter;
    /**
     * One-based group number from the arguments; values of zero or below mean no group filter, so
     * every zone of currObj is listed.
     */
    private int groupID;
    /**
     * Created with the fragment, so replies are delivered on the looper of the thread that
     * constructed the fragment rather than on the worker thread.
     */
    private final SetBypassHandler mSetBypassHandler = new SetBypassHandler(this);
    /**
     * Shown before each bypass request and cancelled by the handler when the reply arrives.
     */
    public volatile ProgressDialog mDialog;

    /**
     * Holds the fragment weakly so a pending reply does not keep a destroyed fragment in memory; a
     * cleared reference makes the message a no-op.
     */
    private static class SetBypassHandler extends Handler {
        private final WeakReference<SGZonesFragment> WDZonesFragment;

        SetBypassHandler(SGZonesFragment fragment) {
            WDZonesFragment = new WeakReference<>(fragment);
        }

        private void showMsg(String msg) {
            ((MainActivity) WDZonesFragment.get().getActivity()).showMsg(msg);
        }

        /**
         * Each message carries success, the raw response or error text, the zone id and the
         * requested bypass flag, as packed by threadMsg().
         */
        @Override
        public void handleMessage(Message msg) {
            // -1 marks "no message to show"; error code 0 and code 96 leave it unchanged.
            int msgID = -1;
            SGZonesFragment fragment = WDZonesFragment.get();
            if (fragment != null) {
                // The dialog is closed before the activity checks so it does not stay up when the
                // reply is otherwise ignored.
                fragment.mDialog.cancel();
                // Replies are dropped while the activity is detached or has suspendAllThreads set.
                if (fragment.getActivity() != null && !((MainActivity) fragment.getActivity()).suspendAllThreads) {
                    boolean success = msg.getData().getBoolean("success");
                    String sMsg = msg.getData().getString("msg");
                    int zoneID = msg.getData().getInt("number");
                    int inBypass = msg.getData().getInt("inBypass");

                    // A transport failure and a response that Globals.getDataByJSON cannot turn
                    // into a MainInfo both end in the same query-error message.
                    if (success) {
                        MainInfo mainInfo = Globals.getDataByJSON(sMsg);
                        if (mainInfo != null) {
                            // For example, errCode 9 selects the armed-zone message, 80 and 81
                            // share the non-executed-command message, and any unlisted code such
                            // as 7 falls to the system-error message.
                            switch (mainInfo.errCode) {
                                case 0:
                                    break;
                                case 2:
                                    msgID = R.string.msgErrNotRights;
                                    break;
                                case 5:
                                    msgID = R.string.msgErrNonExecutedCmd;
                                    break;
                                case 6:
                                    msgID = R.string.msgErrOpenZoneInGroup;
                                    break;
                                case 9:
                                    msgID = R.string.msgErrArmedZone;
                                    break;
                                case 16:
                                    msgID = R.string.msgErrTemporaryDenied;
                                    break;
                                case 80:
                                case 81:
                                    msgID = R.string.msgErrNonExecutedCmd;
                                    break;
                                // Code 96 restarts the app instead of showing a message.
                                case 96:
                                    ((MainActivity) fragment.getActivity()).ManualRestartApp();
                                    break;
                                default:
                                    msgID = R.string.msgSystemErr;
                                    break;
                            }
                            if (msgID != -1)
                                showMsg(fragment.getString(msgID));
                        } else {
                            showMsg(fragment.getString(R.string.msgErrInQuery));
                        }
                    } else {
                        showMsg(fragment.getString(R.string.msgErrInQuery));
                    }
                }
            }
        }
    }

    /**
     * Called by the list adapter when a row's bypass button is pressed.
     */
    @Override
    public void onClickBypassListener(final MainInfo.DeviceStatus zone) {
        try {
            // True when the zone is not bypassed yet, so the request asks to set bypass; false
            // means the request clears an existing bypass.
            final boolean b = (zone.getZoneStatus() != MainInfo.DeviceStatus.TZoneStatus.ZONE_IS_BYPASS);
            // Only setting bypass is blocked for zones that do not allow it; clearing an existing
            // bypass is always sent.
            if (!zone.isBypassEnabled() && b) {
                ((MainActivity) getActivity()).showMsg(getString(R.string.msgErrZoneBypass));
                return;
            }
            // The dialog is non-cancelable, so the user waits until the handler cancels it.
            mDialog.setMessage(getString(R.string.msgWait));
            mDialog.show();
            final boolean setBypass = b;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        RequestParams params = new RequestParams();
                        params.put("", zone.id);
                        params.put("", setBypass ? 1 : 0);
                        // SyncHttpClient runs the request and its callbacks on this worker thread,
                        // which is why threadMsg() is needed to reach the handler.
                        SyncHttpClient HttpClient = new SyncHttpClient();
                        // 30-second response timeout and 5-second connect timeout.
                        HttpClient.setTimeout(30000);
                        HttpClient.setConnectTimeout(5000);
                        HttpClient.setURLEncodingEnabled(true);
                        // The session id from MainActivity is sent as the Cookie header to
                        // authenticate the request.
                        HttpClient.addHeader("Cookie", ((MainActivity) getActivity()).getSessionID());
                        String strURL = String.format(Globals.HexDecryptString(""), "https://cloud.portal.example", "android/v2_0");
                        HttpClient.post(strURL, params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response_body) {
                                String sMsg = new String(response_body);
                                threadMsg(true, sMsg, zone.id, setBypass);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] response_body, Throwable error) {
                                String sMsg = error.getMessage();
                                threadMsg(false, sMsg, zone.id, setBypass);
                            }
                        });
                    } catch (Throwable t) {
                        // Any failure while building or sending the request is still reported to
                        // the handler, so the dialog gets closed.
                        threadMsg(false, t.getMessage(), zone.id, setBypass);
                    }
                }

                // Copies the outcome into a Bundle; the boolean bypass flag is stored as 1 or 0.
                private void threadMsg(boolean success, String sMsg, int number, boolean inBypass) {
                    Message msg = mSetBypassHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putBoolean("success", success);
                    b.putString("msg", sMsg);
                    b.putInt("number", number);
                    b.putInt("inBypass", inBypass ? 1 : 0);
                    msg.setData(b);
                    mSetBypassHandler.sendMessage(msg);
                }
            };
            new Thread(runnable).start();
        } catch (Exception ignored) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sg_fragment_zones, container, false);
        // A fresh dialog per view creation; setCancelable(false) stops the back key from
        // dismissing it mid-request.
        mDialog = new ProgressDialog(getContext());
        mDialog.setCancelable(false);
        Toolbar toolbarZones = view.findViewById(R.id.tbZones);
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        if (appCompatActivity != null) {
            appCompatActivity.setSupportActionBar(toolbarZones);
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        // groupID stays 0 when there are no arguments, which disables group filtering.
        Bundle args = getArguments();
        if (args != null) {
            groupID = args.getInt("groupID");
            currObj = args.getParcelable("selectedObj");
        }

        lvZones = view.findViewById(R.id.lvZones);
        // Builds a new adapter for the restored or passed object.
        refresh(currObj, true);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only currObj is saved; groupID is read again from the arguments.
        outState.putParcelable("selectedObj", currObj);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            currObj = savedInstanceState.getParcelable("selectedObj");
            // Restored state replaces the object from the arguments and rebuilds the adapter.
            refresh(currObj, true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tvTitle = view.findViewById(R.id.tvZones);
        tvTitle.setText(R.string.tabZones);
    }

    /**
     * With rebuildAdapter true a new adapter replaces the old one; with false the current adapter
     * is updated in place so the list keeps its position. Does nothing when obj is null.
     */
    public void refresh(MainInfo.Objs obj, boolean rebuildAdapter) {
        currObj = obj;
        if (currObj != null) {
            ArrayList<MainInfo.DeviceStatus> zonesInGroup = new ArrayList<>();
            // Group filtering uses groupID - 1 as the bit index, so group 1 tests bit 0 and group
            // 3 tests bit 2 of zone.groups.
            if (groupID > 0) {
                for (int i = 0; i < currObj.zoneList.size(); i++) {
                    MainInfo.DeviceStatus zone = currObj.zoneList.get(i);
                    if (Globals.TEST_BIT(zone.groups, groupID - 1))
                        zonesInGroup.add(zone);
                }
            }
            if (rebuildAdapter) {
                if (listAdapter != null) {
                    // The old adapter is cleared before being dropped.
                    listAdapter.clear();
                    listAdapter = null;
                }
                listAdapter = new SGZonesListAdapter(getActivity(), (groupID > 0) ? zonesInGroup : currObj.zoneList);
                // Rows are sorted with the adapter's idCompare before being attached.
                listAdapter.sort(listAdapter.idCompare);
                // Registers this fragment so bypass clicks reach onClickBypassListener().
                listAdapter.setCustomButtonListner(this);
                lvZones.setAdapter(listAdapter);
                listAdapter.notifyDataSetInvalidated();
            } else {
                // The unfiltered path passes currObj.zoneList itself.
                refreshZonesData((groupID > 0) ? zonesInGroup : currObj.zoneList);
            }
        }
    }

    /**
     * Merges data into the adapter by zone id in three passes: update matching rows, add new ids,
     * remove ids that are gone. For example, adapter ids {1,2,3} and data {2,3,4} give {1,2,3,4}
     * after the first loop and {2,3,4} after the second. Does nothing if no adapter exists yet.
     */
    private void refreshZonesData(ArrayList<MainInfo.DeviceStatus> data) {
        if (listAdapter != null) {
            boolean sort = false;
            for (int i = 0; i < data.size(); i++) {
                MainInfo.DeviceStatus newData = data.get(i);
                boolean newItem = true;
                // Every adapter row is scanned for each incoming zone, so the merge costs rows
                // times zones comparisons.
                for (int j = 0; j < listAdapter.getCount(); j++) {
                    MainInfo.DeviceStatus adapterItem = listAdapter.getItem(j);
                    if (adapterItem != null && newData.id == adapterItem.id) {
                        // Fields are copied onto the existing adapter object instead of swapping
                        // objects, so the row keeps its place in the adapter.
                        adapterItem.status = newData.status;
                        adapterItem.text = newData.text;
                        adapterItem.groups = newData.groups;
                        adapterItem.extra = newData.extra;
                        adapterItem.temperature = newData.temperature;
                        adapterItem.batt = newData.batt;
                        adapterItem.rssi = newData.rssi;
                        newItem = false;
                    }
                }
                if (newItem) {
                    listAdapter.add(newData);
                    sort = true;
                }
            }
            // Second pass removes rows whose id no longer appears in data.
            for (int j = 0; j < listAdapter.getCount(); j++) {
                MainInfo.DeviceStatus adapterItem = listAdapter.getItem(j);
                boolean findItem = false;
                for (int i = 0; i < data.size(); i++) {
                    MainInfo.DeviceStatus newData = data.get(i);
                    if (adapterItem != null && adapterItem.id == newData.id)
                        findItem = true;
                }
                if (!findItem) {
                    listAdapter.remove(adapterItem);
                    sort = true;
                    // Stepping j back compensates for the shift after remove(), so the row that
                    // moved into slot j is still checked.
                    j--;
                }
            }
            // Re-sorting happens only when rows were added or removed; in-place field updates keep
            // the order.
            if (sort)
                listAdapter.sort(listAdapter.idCompare);
            // Redraws visible rows so the copied field values show up.
            lvZones.invalidateViews();
        }
    }
}
