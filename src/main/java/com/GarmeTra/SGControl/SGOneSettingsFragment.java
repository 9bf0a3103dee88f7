/*
 * Shows, edits and uploads the user list of one remote object, and opens an engineer settings
 * screen, by posting commands to a web service. Every network step runs on a fresh worker thread
 * through a SyncHttpClient and hands its result back to the main looper through a Handler, as a
 * Bundle holding a success flag and the response text. A read goes readSettings_ →
 * getSystemLimits_ (only while no limits are cached) → lockExclusive (engineer mode, not yet
 * locked) → getSettings. The server answers with a record ID that the activity polls, and the
 * activity later calls finishReadSett. Upload posts the edited rows and ends in finishSetPack. The
 * fragment shares the user list and several progress flags with MainActivity, and uses engMode,
 * inProcess, isLocked and sysLimits to steer the steps.
 */
package com.GarmeTra.SGControl;

import adapter.SGOneUsersAdapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's edit and delete listener interfaces, so the row buttons in lvUsers call
 * back into this fragment once refreshUsers has registered it on the adapter.
 */
public class SGOneSettingsFragment extends Fragment implements SGOneUsersAdapter.customBtnEditUserClickListner, SGOneUsersAdapter.customBtnDelUserClickListner {
    /**
     * The cookie store and client are rebuilt in onViewCreated. Every request in this class goes
     * through this single client, which carries the activity's session cookie header.
     */
    private PersistentCookieStore myCookieStore;
    private SyncHttpClient HttpClient;
    private LinearLayout llMaster;
    private Button btnReadUsers, btnUploadUsers;
    private ImageButton btnSettings;
    private ListView lvUsers;
    private TextInputEditText etEngPass;
    /**
     * The object being configured. Its sn goes with every request, its state bit 0x80 decides
     * whether llMaster is shown, and it is saved and restored under "obj" across recreation.
     */
    private MainInfo.Objs currObj;
    private ImageView imgvSettWait, imgvWait;

    /**
     * Stays null until the limits query succeeds. readSettings_ fetches it first, and
     * finishReadSett reads maxSupportedUsers from it to pad the list, so a user read must pass
     * through getSystemLimits_ at least once.
     */
    private MainInfo.SystemLimits sysLimits;
    private SGOneUsersAdapter usersAdapter;
    /**
     * Set only when the host is MainActivity. errorInProcess calls it with no null check.
     */
    private showMsgCallback shoMsgCB;
    /**
     * engMode picks the read command, the wait bar and what finishReadSett does with the data.
     * inProcess holds the settings button disabled during a request. isLocked records a successful
     * exclusive lock, so later engineer reads go straight to getSettings.
     */
    private boolean engMode, inProcess, isLocked;

    /**
     * The host implements this so the fragment can show an error text by its string resource ID.
     */
    public interface showMsgCallback {
        public void showMsg(int msgResId);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // The callback is cast from the context here because errorInProcess relies on it. Any
        // other host leaves shoMsgCB null.
        if (context instanceof MainActivity)
            shoMsgCB = (MainActivity) context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and keeps references to its views. Upload and settings start
        // disabled: upload becomes enabled once a row is edited (fillData or onViewStateRestored),
        // and settings once the password field holds six characters.
        View result = inflater.inflate(R.layout.sg_one_fragment_settings, container, false);
        llMaster = result.findViewById(R.id.llMaster);

        btnReadUsers = result.findViewById(R.id.btnReadUsers);
        btnUploadUsers = result.findViewById(R.id.btnUploadUsers);
        Globals.enableBtn(btnUploadUsers, false);

        etEngPass = result.findViewById(R.id.etEngPass);
        btnSettings = result.findViewById(R.id.btnSettings);
        Globals.enableBtn(btnSettings, false);

        imgvWait = result.findViewById(R.id.imgvWait);
        imgvSettWait = result.findViewById(R.id.imgvSettWait);

        lvUsers = result.findViewById(R.id.lvUsers);

        return result;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Resets all state for a new view. Limits are fetched again, no lock is assumed and
        // engineer mode is off until the settings button is pressed.
        myCookieStore = null;
        HttpClient = null;
        currObj = null;
        sysLimits = null;
        engMode = false;
        inProcess = false;
        usersAdapter = null;
        isLocked = false;

        // Clearing the persistent store drops cookies left from earlier sessions. The session ID
        // from the activity is then added as an explicit Cookie header on every request.
        myCookieStore = new PersistentCookieStore(getContext());
        myCookieStore.clear();
        HttpClient = new SyncHttpClient();
        HttpClient.setCookieStore(myCookieStore);
        // A connect timeout of 5000 ms. A slow connect ends in onFailure and an error message, not
        // an endless wait bar.
        HttpClient.setConnectTimeout(5000);
        HttpClient.setURLEncodingEnabled(true);
        HttpClient.setEnableRedirects(true);

        // Every activity access in this class casts to MainActivity, so the fragment assumes that
        // host.
        if (getActivity() != null) {
            HttpClient.addHeader("Cookie", ((MainActivity) getActivity()).getSessionID());
            // On first creation the object comes from the activity. After recreation it comes from
            // the copy that onSaveInstanceState stored.
            if (savedInstanceState == null)
                currObj = ((MainActivity) getActivity()).getObjInfo();
            else
                currObj = savedInstanceState.getParcelable("obj");
            refreshUsers();
        }

        // Example: state 0x81 has bit 0x80 set, so llMaster is visible. State 0x01 hides it (GONE,
        // taking no space).
        if (currObj != null)
            llMaster.setVisibility((currObj.state & 0x80) != 0 ? View.VISIBLE : View.GONE);

        // Recomputes the button state on each key event. Returning false lets the edit text still
        // handle the key. With five characters the button stays disabled; with six it is enabled
        // unless a request is running.
        etEngPass.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Globals.enableBtn(btnSettings, etEngPass.length() == 6 && !inProcess);
                return false;
            }
        });

        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The engineer password must be exactly six characters. Any other length shows the
                // field error and sends nothing.
                if (etEngPass.length() < 6 || etEngPass.length() > 6) {
                    etEngPass.setError(getString(R.string.errEngPass));
                    return;
                }
                // engMode must be set before inProcessUI, because inProcessUI uses it to choose
                // the settings wait bar over the list wait bar.
                engMode = true;
                inProcessUI(true);
                // The catch only covers exceptions thrown while starting the chain. Later network
                // or parse failures come back through errorInProcess on the main thread.
                try {
                    readSettings_(true);
                } catch (Exception e) {
                    inProcessUI(false);
                    engMode = false;
                }
            }
        });


        // Both wait indicators start hidden. Reading users is allowed at once, even before a
        // password is entered.
        imgvWait.setVisibility(View.INVISIBLE);
        imgvSettWait.setVisibility(View.INVISIBLE);
        Globals.enableBtn(btnReadUsers, true);
        // A plain user read runs with engMode false, so getSettings sends 311 and finishReadSett
        // rebuilds the list instead of opening the menu screen.
        btnReadUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                engMode = false;
                inProcessUI(true);
                // The shared list is emptied and the adapter notified, so old rows vanish while
                // the new read is in flight.
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).usersL.clear();
                    ((SGOneUsersAdapter) lvUsers.getAdapter()).notifyDataSetChanged();
                }
                try {
                    readSettings_(false);
                } catch (Exception e) {
                    inProcessUI(false);
                    engMode = false;
                }
            }
        });

        // Posts all edited rows in one pack. The activity then polls for the pack result and calls
        // finishSetPack.
        btnUploadUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).packIsReady = false;
                ((MainActivity) getActivity()).recIDPack = "";
                // The activity's pack flag and record ID are reset first, so polling cannot act on
                // a result left from an earlier upload.
                inProcessUI(true);
                // Same pattern as the other requests: run() blocks on the synchronous post on this
                // worker thread, the response callbacks fire on that thread, and threadMsg moves
                // the result to mainHandler so views are touched only on the main thread.
                Runnable runn = new Runnable() {
                    final Handler mainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // Results are dropped when the fragment has no activity or the
                            // activity has set suspendAllThreads. In that case the wait bar is not
                            // cleared here.
                            if (getActivity() != null)
                                if (!((MainActivity) getActivity()).suspendAllThreads) {
                                    boolean success = msg.getData().getBoolean("success");
                                    String bodyResponse = msg.getData().getString("msg");
                                    String objSN = msg.getData().getString("");
                                    // On success the response is parsed as a log request. errCode
                                    // 0 stores its recID and starts the activity's pack timer with
                                    // the serial from the bundle and currObj.dt. A nonzero code
                                    // shows the activity's text for that code.
                                    if (success) {
                                        MainInfo.Log.LogRequest request = Globals.getLogRequestByJSON(bodyResponse);
                                        if (request != null) {
                                            if (request.errCode == 0) {
                                                ((MainActivity) getActivity()).recIDPack = request.recID;
                                                ((MainActivity) getActivity()).startCheckPackTimer(objSN, currObj.dt, false);
                                            } else
                                                errorInProcess(((MainActivity) getActivity()).resourceErrorByCode(request.errCode));
                                        } else // error processing on this step
                                            errorInProcess(R.string.msgErrInQuery);
                                    } else // error processing on this step
                                        errorInProcess(R.string.msgErrInQuery);
                                }
                            return true;
                        }
                    });

                    @Override
                    public void run() {
                        // makeSendUserCmd runs here, on the worker thread, reading the adapter's
                        // rows. The pack therefore reflects the edits made before the button was
                        // pressed.
                        RequestParams params = new RequestParams();
                        params.put("", currObj.sn);
                        params.put("pack", makeSendUserCmd());
                        HttpClient.post(String.format(Globals.HexDecryptString(""),
                                "https://api.panel-service.example", "android/v2_0"), params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                String bStr = new String(responseBody);
                                threadMsg(true, bStr);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                String eStr = error.getMessage();
                                threadMsg(false, eStr);
                            }
                        });
                    }

                    // Packs the success flag, the response body or error message, and the object
                    // serial into the Message's Bundle.
                    private void threadMsg(boolean success, String bodyResponse) {
                        Message threadMsg = mainHandler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("success", success);
                        bundle.putString("msg", bodyResponse);
                        bundle.putString("", currObj.sn);
                        threadMsg.setData(bundle);
                        mainHandler.sendMessage(threadMsg);
                    }
                };

                Thread thread = new Thread(runn);
                thread.start();
            }
        });
    }

    /**
     * Orders users by num, ascending. Integer.compare avoids the overflow that subtracting two
     * ints could cause.
     */
    public Comparator<MainInfo.SGOneUsers> numCompare = new Comparator<MainInfo.SGOneUsers>() {
        @Override
        public int compare(MainInfo.SGOneUsers o1, MainInfo.SGOneUsers o2) {
            return Integer.compare(o1.num, o2.num);
        }
    };

    /**
     * Builds one JSON object with cmd 312 for each edited row, in adapter order. With no edited
     * rows the result is "[]". If an exception occurs, the loop stops and the objects collected so
     * far are still returned.
     */
    private String makeSendUserCmd() {
        String result = "";

        JSONArray arrRequest = new JSONArray();
        JSONObject obj = null;
        try {
            SGOneUsersAdapter adapter = (SGOneUsersAdapter) lvUsers.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                MainInfo.SGOneUsers item = adapter.getItem(i);
                if (item != null && item.isEdited) { // only edited users are sent
                    // The bitmask mirrors the decoding in finishReadSett: use 1, fullArm 2, stay
                    // 4, disarm 8, master 128. For example use, stay and master give 1|4|128 =
                    // 133.
                    int behaviour = (item.use ? 1 : 0);
                    behaviour |= (item.fullArm ? 2 : 0);
                    behaviour |= (item.stay ? 4 : 0);
                    behaviour |= (item.disarm ? 8 : 0);
                    behaviour |= (item.master ? 128 : 0);

                    obj = new JSONObject();
                    obj.put("cmd", 312);
                    obj.put("", item.num);
                    obj.put("", behaviour);
                    obj.put("", item.name);
                    obj.put("", 1);
                    obj.put("", item.ts);
                    obj.put("", item.rfKey);
                    obj.put("", item.remoteControl);
                    arrRequest.put(obj);
                }
            }
        } catch (Exception e) {}

        return arrRequest.toString();
    }

    /**
     * Queries the object's limits (cmd 141 with 140) and stores nine integers taken by position
     * from the returned array. On success it re-enters readSettings_ with the current engMode,
     * which now skips this step because sysLimits is set.
     */
    private void getSystemLimits_() {
        Runnable runn = new Runnable() {
            final Handler mainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (getActivity() != null)
                        if (!((MainActivity) getActivity()).suspendAllThreads) {
                            boolean success = msg.getData().getBoolean("success");
                            String bodyResponse = msg.getData().getString("msg");
                            if (success) {
                                MainInfo.ResultExecCmd request = Globals.getExecCmdResultByJSON(bodyResponse);
                                if (request != null) {
                                    if (request.errCode == 0) {
                                        try {
                                            // Array positions 0 to 8 map in this fixed order. A
                                            // shorter array makes getInt throw, which is caught
                                            // below and shown as a query error.
                                            sysLimits = new MainInfo.SystemLimits();
                                            sysLimits.maxSupportedGroups = request.array.getInt(0);
                                            sysLimits.maxSupportedZones = request.array.getInt(1);
                                            sysLimits.maxSupportedUsers = request.array.getInt(2);
                                            sysLimits.maxSupportedPGMs = request.array.getInt(3);
                                            sysLimits.maxSupportedTSlots = request.array.getInt(4);
                                            sysLimits.maxLengthUserPass = request.array.getInt(5);
                                            sysLimits.maxSupportedPirs = request.array.getInt(6);
                                            sysLimits.maxSupportedMulti = request.array.getInt(7);
                                            sysLimits.maxSupportedRemote = request.array.getInt(8);

                                            readSettings_(engMode);
                                        } catch (Exception e) {
                                            errorInProcess(R.string.msgErrInQuery);
                                        }
                                    } else   // error processing on this step
                                        errorInProcess(((MainActivity) getActivity()).resourceErrorByCode(request.errCode));
                                } else  // error processing on this step
                                    errorInProcess(R.string.msgErrInQuery);
                            } else // error processing on this step
                                errorInProcess(R.string.msgErrInQuery);
                        }
                    return true;
                }
            });

            @Override
            public void run() {
                RequestParams params = new RequestParams();
                params.put("", currObj.sn);
                params.put("cmd", 141);   // get limits
                params.put("", 140);     // all limits
                HttpClient.post(String.format(Globals.HexDecryptString(""),
                        "https://api.panel-service.example", "android/v2_0"), params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String bStr = new String(responseBody);
                        threadMsg(true, bStr);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        String eStr = error.getMessage();
                        threadMsg(false, eStr);
                    }
                });
            }

            private void threadMsg(boolean success, String bodyResponse) {
                Message threadMsg = mainHandler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putBoolean("success", success);
                bundle.putString("msg", bodyResponse);
                threadMsg.setData(bundle);
                mainHandler.sendMessage(threadMsg);
            }
        };

        Thread thread = new Thread(runn);
        thread.start();
    }

    /**
     * Resets the activity's read flag and record ID, then picks the next step. Example: the first
     * engineer press goes limits → readSettings_(true) → lockExclusive → getSettings. A second
     * press with limits cached and isLocked true calls getSettings at once.
     */
    private void readSettings_(boolean engineMode) {
        ((MainActivity) getActivity()).sgOneReadSettIsReady = false;
        ((MainActivity) getActivity()).recIDReadSettings = "";

        if (sysLimits == null)
            getSystemLimits_();
        else {
            if (engineMode && !isLocked)
                lockExclusive();
            else
                getSettings();
        }
    }

    /**
     * Passes the chosen row as a Parcelable to the edit screen through the activity's
     * switchFragment. The edited values come back into this list through fillData.
     */
    @Override
    public void onEditUserBtnClickListener(MainInfo.SGOneUsers userInfo) {
        Bundle data = new Bundle();
        data.putParcelable("user", userInfo);
        ((MainActivity) getActivity()).switchFragment(new SGOneEditUserFragment(), data, "SG_ONE_EDIT_USER_FRAGMENT", true);
    }

    /**
     * Asks for confirmation with the user's name and number in the message. Only the positive
     * button passes the user on to the activity's fillSGOneUserEditedData; cancel just closes the
     * dialog.
     */
    @Override
    public void onDelUserBtnClickListener(MainInfo.SGOneUsers userInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.msgDeleteUser));
        builder.setMessage(String.format(getString(R.string.msg_DeleteUser), userInfo.name, userInfo.num));
        builder.setPositiveButton(getString(R.string.dialogYES), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((MainActivity) requireActivity()).fillSGOneUserEditedData(userInfo);
            }
        });
        builder.setNegativeButton(getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Turns the in-progress state on or off for the adapter, both buttons and one wait bar. Upload
     * is only ever disabled here; it is re-enabled by fillData or onViewStateRestored when edited
     * rows exist.
     */
    private void inProcessUI(boolean flg) {
        inProcess = flg;
        if (lvUsers != null && lvUsers.getAdapter() != null)
            ((SGOneUsersAdapter) lvUsers.getAdapter()).setInProcessFlg(inProcess);
        Globals.enableBtn(btnSettings, !flg);
        Globals.enableBtn(btnReadUsers, !flg);
        if (flg)
            Globals.enableBtn(btnUploadUsers, false);

        // The bar is chosen from engMode at call time, so flipping engMode between the start and
        // end of a request would leave the other bar running.
        Globals.controlWaitBar(engMode ? imgvSettWait : imgvWait, flg);
    }

    /**
     * Always ends the progress state. When the read failed or returned no entries, nothing else
     * happens: no message is shown and the cleared list stays empty.
     */
    public void finishReadSett(boolean success, JSONArray arrData) {
        inProcessUI(false);

        if (success && arrData != null && arrData.length() > 0) {
            // In engineer mode the raw array is handed to the menu settings screen as a string,
            // together with the object, and the user list is left untouched.
            if (engMode) {
                Bundle data = new Bundle();
                data.putParcelable("obj", currObj);
                data.putString("data", arrData.toString());
                ((MainActivity) getActivity()).switchFragment(new SGOneMenuSettFragment(), data, "SG_ONE_MENU_SETT_FRAGMENT", false);
            } else {
                try {
                    ((MainActivity) getActivity()).usersL.clear();
                    for (int i = 0; i < arrData.length(); i++) {
                        JSONObject obj = arrData.getJSONObject(i);
                        // Only entries with cmd 310 become users. Entries lacking the expected
                        // array are skipped, not treated as errors.
                        if (obj != null && obj.has("cmd") && obj.getInt("cmd") == 310) { // this is user's info field
                            if (!obj.has("")) continue;

                            JSONArray arr = obj.getJSONArray("");
                            MainInfo.SGOneUsers user = new MainInfo.SGOneUsers();
                            user.num = arr.getInt(0);
                            // Decodes the same bits that makeSendUserCmd encodes. Example: b =
                            // 0x89 gives use, disarm and master, with fullArm and stay off. Array
                            // position 3 is not read.
                            int b = arr.getInt(1);
                            user.use = (b & 0x01) != 0;
                            user.master = (b & 0x80) != 0;
                            user.fullArm = (b & 0x02) != 0;
                            user.stay = (b & 0x04) != 0;
                            user.disarm = (b & 0x08) != 0;
                            user.name = arr.getString(2);
                            user.ts = arr.getInt(4);
                            user.rfKey = arr.getString(5);
                            user.remoteControl = arr.getString(6);
                            ((MainActivity) getActivity()).usersL.add(user);
                        }
                    }
                    // Pads the list so every number from 1 to maxSupportedUsers has a row.
                    // Example: with a maximum of 4 and users 1 and 3 returned, blank users 2 and 4
                    // are appended, and refreshUsers then sorts them into place.
                    if (((MainActivity) getActivity()).usersL.size() < sysLimits.maxSupportedUsers)
                        for (int i = 1; i <= sysLimits.maxSupportedUsers; i++) {
                            boolean isFound = false;
                            for (int k = 0; k < ((MainActivity) getActivity()).usersL.size(); k++)
                                if (((MainActivity) getActivity()).usersL.get(k).num == i) {
                                    isFound = true;
                                    break;
                                }

                            if (!isFound) {
                                MainInfo.SGOneUsers mu = new MainInfo.SGOneUsers();
                                mu.num = i;
                                ((MainActivity) getActivity()).usersL.add(mu);
                            }
                        }

                    // The adapter is rebuilt over the shared list; an exception below still shows
                    // whatever rows were parsed before the failure.
                    refreshUsers();
                } catch (Exception e) {
                    refreshUsers();
                    errorInProcess(R.string.msgErrInQuery);
                }
            }
        }
    }

    /**
     * Copies an edited user's fields onto the row with the same num and marks it edited, so
     * makeSendUserCmd will send it. It stops at the first match, and changes nothing if no row has
     * that number or item is null.
     */
    public void fillData(MainInfo.SGOneUsers item) {
        if (item != null) {
            SGOneUsersAdapter adapter = (SGOneUsersAdapter) lvUsers.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                MainInfo.SGOneUsers user = adapter.getItem(i);
                if (user != null && item.num == user.num) {
                    user.use = item.use;
                    user.name = item.name;
                    user.rfKey = item.rfKey;
                    user.remoteControl = item.remoteControl;
                    user.ts = item.ts;
                    user.master = item.master;
                    user.fullArm = item.fullArm;
                    user.stay = item.stay;
                    user.disarm = item.disarm;
                    user.isEdited = true;

                    adapter.notifyDataSetChanged();
                    // One edited row is enough to allow an upload.
                    if (!btnUploadUsers.isEnabled())
                        Globals.enableBtn(btnUploadUsers, true);
                    break;
                }
            }
        }
    }

    /**
     * Ends the progress state. A failed pack changes nothing, so the edited rows stay marked and
     * can be uploaded again.
     */
    public void finishSetPack(boolean success, ArrayList<MainInfo.Log> arrPackOuts, boolean forMenuSett) {
        inProcessUI(false);
        if (!success)
            return;

        // Pack results for the menu settings screen are forwarded to that fragment when the
        // activity can supply it.
        if (forMenuSett) {
            SGOneMenuSettFragment fr = null;
            if (getActivity() != null)
                fr = ((MainActivity) getActivity()).getSGOneMenuSettFragment();
            if (fr != null)
                fr.finishSetSett(success, arrPackOuts);
        } else {
            // Clears isEdited on as many edited rows, in list order, as there are pack outputs.
            // Example: 3 outputs and 5 edited rows clear the first 3. An empty output list clears
            // none.
            if (!arrPackOuts.isEmpty()) {
                int cnt = arrPackOuts.size();
                SGOneUsersAdapter adapter = (SGOneUsersAdapter) lvUsers.getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    MainInfo.SGOneUsers user = adapter.getItem(i);
                    if (user != null && user.isEdited) {
                        user.isEdited = false;
                        cnt--;
                    }
                    if (cnt == 0)
                        break;
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Resets the buttons and wait bar before showing the message, so every failing step leaves the
     * screen usable again.
     */
    public void errorInProcess(int msgResId) {
        inProcessUI(false);
        shoMsgCB.showMsg(msgResId);
    }

    /**
     * Does nothing until the activity exists and holds a list. Each call builds a new adapter over
     * the activity's list, so rows always show that shared list.
     */
    private void refreshUsers() {
        if (getActivity() == null || ((MainActivity) getActivity()).usersL == null)
            return;

        usersAdapter = new SGOneUsersAdapter(getActivity(), ((MainActivity) getActivity()).usersL);
        // Sorted by num before the adapter is attached, so padded blank users appear in numeric
        // order.
        usersAdapter.sort(numCompare);
        usersAdapter.setCustomBtnEditUserClickListner(this);
        usersAdapter.setCustomBtnDelUserClickListner(this);
        lvUsers.setAdapter(usersAdapter);
    }

    /**
     * Restores what onCreateView reset: the saved user list goes back into the activity, and both
     * buttons are re-enabled from the current password length and edited rows.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // The saved list replaces the activity's list, so rows edited before recreation keep their
        // isEdited marks.
        if (savedInstanceState != null) {
            ((MainActivity) getActivity()).usersL = savedInstanceState.getParcelableArrayList("userList");
            refreshUsers();
        }

        if (etEngPass != null && etEngPass.length() != 0 && !etEngPass.getText().toString().trim().isEmpty())
            Globals.enableBtn(btnSettings, etEngPass.length() == 6 && !inProcess);

        // Any edited row re-enables upload, because onCreateView always starts that button
        // disabled.
        if (lvUsers != null && lvUsers.getAdapter() != null) {
            SGOneUsersAdapter adapter = (SGOneUsersAdapter) lvUsers.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                MainInfo.SGOneUsers item = adapter.getItem(i);
                if (item.isEdited) {
                    Globals.enableBtn(btnUploadUsers, true);
                    break;
                }
            }
        }
    }

    /**
     * Saves the activity's user list and the current object, which onViewCreated and
     * onViewStateRestored read back after recreation.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putParcelableArrayList("userList", ((MainActivity) getActivity()).usersL);
        outState.putParcelable("obj", currObj);
        super.onSaveInstanceState(outState);
    }

    /**
     * Requests exclusive access with the engineer password and the object's uid. It clears the
     * activity's stop flag for the keep-lock process first, so the keep-alive started after a
     * successful lock can run.
     */
    public void lockExclusive() {
        ((MainActivity) getActivity()).stopKeepLockProcess = false;
        Runnable runn = new Runnable() {
            final Handler mainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (getActivity() != null)
                        if (!((MainActivity) getActivity()).suspendAllThreads) {
                            boolean success = msg.getData().getBoolean("success");
                            String bodyResponse = msg.getData().getString("msg");
                            if (success) {
                                MainInfo.Log.LogRequest request = Globals.getLogRequestByJSON(bodyResponse);
                                if (request != null) {
                                    if (request.errCode == 0) {
                                        try {
                                            // The lock counts as granted only when the returned
                                            // recID parses as a non-empty JSON array. An empty
                                            // array or a parse failure ends the read with a query
                                            // error.
                                            JSONArray arrR = new JSONArray(request.recID);
                                            if (arrR.length() > 0) {
                                                isLocked = true;
                                                keepSessionProcess(); // keep the lock session alive
                                                getSettings();
                                            } else
                                                errorInProcess(R.string.msgErrInQuery);
                                        } catch (JSONException e) {
                                            errorInProcess(R.string.msgErrInQuery);
                                        }
                                    } else   // error processing on this step
                                        errorInProcess(((MainActivity) getActivity()).resourceErrorByCode(request.errCode));
                                } else  // error processing on this step
                                    errorInProcess(R.string.msgErrInQuery);
                            } else // error processing on this step
                                errorInProcess(R.string.msgErrInQuery);
                        }
                    return true;
                }
            });

            @Override
            public void run() {
                // The trimmed password and uid are sent with the lock command. The same values are
                // later passed to the activity's keep-lock process.
                RequestParams params = new RequestParams();
                params.put("", currObj.sn);
                params.put("cmd", 7);   // exclusive mode command
                params.put("", 8);     // exclusive mode on
                params.put("", etEngPass.getText().toString().trim());
                params.put("", "");
                params.put("", currObj.uid);
                HttpClient.post(String.format(Globals.HexDecryptString(""),
                        "https://api.panel-service.example", "android/v2_0"), params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String bStr = new String(responseBody);
                        threadMsg(true, bStr);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        String eStr = error.getMessage();
                        threadMsg(false, eStr);
                    }
                });
            }

            private void threadMsg(boolean success, String bodyResponse) {
                Message threadMsg = mainHandler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putBoolean("success", success);
                bundle.putString("msg", bodyResponse);
                bundle.putString("", currObj.sn);
                threadMsg.setData(bundle);
                mainHandler.sendMessage(threadMsg);
            }
        };
        Thread thread = new Thread(runn);
        thread.start();
    }

    /**
     * Starts a read on the server side and stores the returned record ID. The activity's timer
     * then polls with the serial and eventually hands the data to finishReadSett.
     */
    private void getSettings() {
        Runnable runn = new Runnable() {
            final Handler mainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (getActivity() != null)
                        if (!((MainActivity) getActivity()).suspendAllThreads) {
                            boolean success = msg.getData().getBoolean("success");
                            String bodyResponse = msg.getData().getString("msg");
                            String objSN = msg.getData().getString("");
                            if (success) {
                                MainInfo.Log.LogRequest request = Globals.getLogRequestByJSON(bodyResponse);
                                if (request != null) {
                                    if (request.errCode == 0) {
                                        ((MainActivity) getActivity()).recIDReadSettings = request.recID;
                                        ((MainActivity) getActivity()).startCheckReadSettTimer(objSN);
                                    } else   // error processing on this step
                                        errorInProcess(((MainActivity) getActivity()).resourceErrorByCode(request.errCode));
                                } else  // error processing on this step
                                    errorInProcess(R.string.msgErrInQuery);
                            } else // error processing on this step
                                errorInProcess(R.string.msgErrInQuery);
                        }
                    return true;
                }
            });

            @Override
            public void run() {
                RequestParams params = new RequestParams();
                params.put("", currObj.sn);
                // The command is chosen at send time from engMode: "160" for the engineer settings
                // read, "311" for the user list.
                params.put("cmd", engMode ? "160" : "311");
                HttpClient.post(String.format(Globals.HexDecryptString(""),
                        "https://api.panel-service.example", "android/v2_0"), params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String bStr = new String(responseBody);
                        threadMsg(true, bStr);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        String eStr = error.getMessage();
                        threadMsg(false, eStr);
                    }
                });
            }

            private void threadMsg(boolean success, String bodyResponse) {
                Message threadMsg = mainHandler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putBoolean("success", success);
                bundle.putString("msg", bodyResponse);
                bundle.putString("", currObj.sn);
                threadMsg.setData(bundle);
                mainHandler.sendMessage(threadMsg);
            }
        };
        Thread thread = new Thread(runn);
        thread.start();
    }

    /**
     * Hands the serial, uid and current trimmed password to the activity, which keeps the lock
     * session going.
     */
    private void keepSessionProcess() {
        if (getActivity() != null)
            ((MainActivity) getActivity()).keepLockProcess(currObj.sn, currObj.uid, etEngPass.getText().toString().trim());
    }

    /**
     * Releases exclusive access with command 7 and mode 0, sending the same password and uid as
     * the lock.
     */
    public void unlockExclusive() {
        // Cleared before the request is sent, so the next engineer read will lock again whether or
        // not this release succeeds.
        isLocked = false;
        Runnable runn = new Runnable() {
            final Handler mainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (getActivity() != null)
                        if (!((MainActivity) getActivity()).suspendAllThreads) {
                            boolean success = msg.getData().getBoolean("success");
                            String bodyResponse = msg.getData().getString("msg");
                            if (success) {
                                MainInfo.Log.LogRequest request = Globals.getLogRequestByJSON(bodyResponse);
                                // Only a nonzero error code from the server is reported, through
                                // the activity's showMsg. Network failures and unparseable replies
                                // are ignored, and the progress state is not touched.
                                if (request != null && request.errCode != 0)   // error processing on this step
                                    ((MainActivity) getActivity()).showMsg(((MainActivity) getActivity()).resourceErrorByCode(request.errCode));
                            }
                        }
                    return true;
                }
            });

            @Override
            public void run() {
                RequestParams params = new RequestParams();
                params.put("", currObj.sn);
                params.put("cmd", 7);   // exclusive mode command
                params.put("", 0);     // exclusive mode off
                params.put("", etEngPass.getText().toString().trim());
                params.put("", "");
                params.put("", currObj.uid);
                HttpClient.post(String.format(Globals.HexDecryptString(""),
                        "https://api.panel-service.example", "android/v2_0"), params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String bStr = new String(responseBody);
                        threadMsg(true, bStr);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        String eStr = error.getMessage();
                        threadMsg(false, eStr);
                    }
                });
            }

            private void threadMsg(boolean success, String bodyResponse) {
                Message threadMsg = mainHandler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putBoolean("success", success);
                bundle.putString("msg", bodyResponse);
                threadMsg.setData(bundle);
                mainHandler.sendMessage(threadMsg);
            }
        };
        Thread thread = new Thread(runn);
        thread.start();
    }
}
