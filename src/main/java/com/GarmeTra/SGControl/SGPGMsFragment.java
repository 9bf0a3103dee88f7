/*
 * Shows the device status entries of the current object in a list and lets the user switch each
 * one on or off. A switch change posts the new state to the cloud service with an AsyncHttpClient,
 * and the reply goes through SetPGMStateHandler, which parses it, shows an error message if needed
 * and puts the entry back to its earlier status on any failure. refresh either rebuilds the
 * adapter from the object's pgmList or merges that list into the existing adapter by id. The
 * current object is kept across recreation under the "selectedObj" key.
 */
package com.GarmeTra.SGControl;

import adapter.SGPGMsListAdapter;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SGPGMsFragment extends Fragment implements SGPGMsListAdapter.customSetPGMStateListner {

    /**
     * Object whose pgmList fills the adapter; refresh replaces it, and it is saved in and restored
     * from the instance state bundle.
     */
    private MainInfo.Objs currObj;

    private SGPGMsListAdapter listAdapter;

    private ListView lvPGMs;

    /**
     * Created in onCreateView and made non-cancelable, so it stays up until SetPGMStateHandler or
     * the catch block below closes it.
     */
    public volatile ProgressDialog mDialog;

    /**
     * The handler holds the fragment only weakly, so a reply that arrives late does not keep a
     * destroyed fragment alive.
     */
    private final SetPGMStateHandler mSetPGMStateHandler = new SetPGMStateHandler(this);

    @Override
    public void onSwitchChangeListener(int num, boolean state) {
        mDialog.setMessage(getString(R.string.msgWait));
        mDialog.show();
        try {
            final RequestParams params = new RequestParams();
            params.put("", num);
            params.put("state", (state ? "1" : "0"));

            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
            // The overall timeout is 30 s and the connect timeout is 5 s.
            asyncHttpClient.setTimeout(30000);
            asyncHttpClient.setConnectTimeout(5000);

            asyncHttpClient.setURLEncodingEnabled(true);
            // The session cookie from MainActivity ties the request to the logged-in session.
            asyncHttpClient.addHeader("Cookie", ((MainActivity) getActivity()).getSessionID());

            final String url = String.format(Globals.HexDecryptString(""),
                    "https://cloud-service.example", "android/v2_0");
            asyncHttpClient.post(url, params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String responseData = new String(response);
                    threadMsg(true, responseData);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    threadMsg(false, e.getMessage());
                }

                // Packs the outcome for the main-thread handler. oldState is !state because the
                // switch already shows the new value, so its opposite is what to roll back to. For
                // example, switching entry 4 on gives oldState false, and a failure then sets its
                // status back to 0.
                private void threadMsg(boolean success, String msg) {
                    Message msgObj = mSetPGMStateHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putInt("num", num);
                    b.putBoolean("success", success);
                    b.putBoolean("oldState", !state);
                    b.putString("msg", msg);
                    msgObj.setData(b);
                    mSetPGMStateHandler.sendMessage(msgObj);
                }

            });
        } catch (Exception e) {
            // If building or posting the request throws, no callback will come, so the dialog is
            // closed here.
            mDialog.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.sg_fragment_pgms, container, false);
        mDialog = new ProgressDialog(getContext());
        mDialog.setCancelable(false);
        lvPGMs = rootView.findViewById(R.id.lvPGMs);

        // Loads the object only on first creation; after recreation, onViewStateRestored reloads
        // it from the bundle.
        if (savedInstanceState == null) {
            currObj = ((MainActivity) getActivity()).getObjInfo();
            refresh(currObj, true);
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putParcelable("selectedObj", currObj);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            currObj = savedInstanceState.getParcelable("selectedObj");
            refresh(currObj, true);
        }
    }

    /**
     * With refreshAll, the old adapter is cleared and replaced by a new one built from
     * obj.pgmList, with this fragment as its listener, sorted by idCompare. Otherwise the list is
     * merged into the current adapter. A null obj still overwrites currObj but leaves the list
     * untouched.
     */
    public void refresh(MainInfo.Objs obj, boolean refreshAll) {
        currObj = obj;
        if (currObj != null) {
            if (refreshAll) {
                if (listAdapter != null) {
                    listAdapter.clear();
                    listAdapter = null;
                }
                listAdapter = new SGPGMsListAdapter(getActivity(), currObj.pgmList);
                listAdapter.setCustomPGMStateListner(this);
                listAdapter.sort(listAdapter.idCompare);
                lvPGMs.setAdapter(listAdapter);
            } else {
                refreshPGMsData(currObj.pgmList);
            }
        }
    }

    /**
     * Merges in place so the adapter and its rows are kept. Each new entry is compared with every
     * adapter entry, so the cost is the product of the two list sizes.
     */
    private void refreshPGMsData(ArrayList<MainInfo.DeviceStatus> tmpPgmList) {
        if (listAdapter != null) {
            boolean needSort = false;

            // update existing entries and add new ones
            for (int i = 0; i < tmpPgmList.size(); i++) {
                MainInfo.DeviceStatus pgmNew = tmpPgmList.get(i);
                boolean add = true;
                for (int n = 0; n < listAdapter.getCount(); n++) {
                    MainInfo.DeviceStatus pgm = listAdapter.getItem(n);
                    if (pgm != null) {
                        // Matching is by id: the adapter's own object keeps its place and only
                        // takes the new status and text.
                        if (pgmNew.id == pgm.id) {
                            pgm.status = pgmNew.status;
                            pgm.text = pgmNew.text;
                            add = false;
                        }
                    }
                }
                if (add) {
                    listAdapter.add(pgmNew);
                    needSort = true;
                }
            }

            // remove entries that are no longer present
            for (int n = 0; n < listAdapter.getCount(); n++) {
                // Null adapter entries never match, so del stays true and remove is called for
                // them as well.
                MainInfo.DeviceStatus pgm = listAdapter.getItem(n);
                boolean del = true;
                for (int i = 0; i < tmpPgmList.size(); i++) {
                    MainInfo.DeviceStatus pgmNew = tmpPgmList.get(i);
                    if (pgm != null) {
                        if (pgm.id == pgmNew.id) {
                            del = false;
                            break;
                        }
                    }
                }
                if (del) {
                    listAdapter.remove(pgm);
                    // Steps back after a removal so the entry that shifts into slot n is not
                    // skipped. With ids [1,2,3] and a new list [1,3], id 2 is removed at n=1, n
                    // drops to 0, and the loop then checks id 3 at index 1.
                    n--;
                    needSort = true;
                }
            }

            // Sorts only when entries were added or removed; changing status or text does not
            // change the id order.
            if (needSort) {
                listAdapter.sort(listAdapter.idCompare);
            }

            // Redraws the rows because the status and text were changed on the objects directly
            // rather than through the adapter.
            lvPGMs.invalidateViews();
        }
    }

    /**
     * Rolls the entry with id num back to the status it had before the switch: 1 for on, 0 for
     * off.
     */
    private void setOldState(int num, boolean oldState) {
        if (listAdapter != null) {
            for (int n = 0; n < listAdapter.getCount(); n++) {
                MainInfo.DeviceStatus pgm = listAdapter.getItem(n);
                if (pgm != null) {
                    if (num == pgm.id) {
                        pgm.status = (oldState ? 1 : 0);
                    }
                }
            }

            if (lvPGMs != null) {
                lvPGMs.invalidateViews();
            }
        }
    }

    private static class SetPGMStateHandler extends Handler {
        private final WeakReference<SGPGMsFragment> WDPGMsFragment;

        SetPGMStateHandler(SGPGMsFragment fragment) {
            this.WDPGMsFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final SGPGMsFragment fragment = WDPGMsFragment.get();
            if (fragment != null) {
                // The dialog is closed whenever the fragment still exists, even if the activity is
                // gone or threads are suspended.
                fragment.mDialog.cancel();
                if (fragment.getActivity() != null) {
                    // While suspendAllThreads is set, the reply is dropped: no rollback and no
                    // message.
                    if (!((MainActivity) fragment.getActivity()).suspendAllThreads) {
                        boolean success = msg.getData().getBoolean("success");
                        String tmpData = msg.getData().getString("msg");
                        int num = msg.getData().getInt("num");
                        boolean oldState = msg.getData().getBoolean("oldState");
                        if (success) {
                            final MainInfo dataGlob = Globals.getDataByJSON(tmpData);
                            if (dataGlob != null) {
                                int strId = -1;
                                // Maps the service error code to a message. Code 0 shows nothing,
                                // and codes 80, 81 and 5 share one message. Code 96 restarts the
                                // app and leaves strId at -1, so no message is shown. Any unlisted
                                // code shows msgSystemErr.
                                switch (dataGlob.errCode) {
                                    case 0:
                                        strId = -1;
                                        break;
                                    case 80:
                                    case 81:
                                        strId = R.string.msgErrNonExecutedCmd;
                                        break;
                                    case 6:
                                        strId = R.string.msgErrOpenZoneInGroup;
                                        break;
                                    case 16:
                                        strId = R.string.msgErrTemporaryDenied;
                                        break;
                                    case 3:
                                        strId = R.string.msgErrWait;
                                        break;
                                    case 5:
                                        strId = R.string.msgErrNonExecutedCmd;
                                        break;
                                    case 2:
                                        strId = R.string.msgErrNotRights;
                                        break;
                                    case 96:
                                        ((MainActivity) fragment.getActivity()).ManualRestartApp();
                                        break;
                                    default:
                                        strId = R.string.msgSystemErr;
                                        break;
                                }
                                // Every nonzero code, 96 included, puts the switch back to its
                                // previous state.
                                if (dataGlob.errCode != 0) {
                                    fragment.setOldState(num, oldState);
                                }

                                if (strId != -1) {
                                    ((MainActivity) fragment.getActivity()).showMsg(fragment.getString(strId));
                                }
                            } else {
                                // A reply that cannot be parsed is handled the same way as a
                                // failed request: rollback plus msgErrInQuery.
                                fragment.setOldState(num, oldState);
                                ((MainActivity) fragment.getActivity()).showMsg(fragment.getString(R.string.msgErrInQuery));
                            }
                        } else {
                            fragment.setOldState(num, oldState);
                            ((MainActivity) fragment.getActivity()).showMsg(fragment.getString(R.string.msgErrInQuery));
                        }
                    }
                }
            }
        }
    }
}
