/*
 * Edits an object's name, icon and notification flags and saves them to the server. onCreateView
 * fills the form from the arguments and uses the device type to show either the SG or the SD
 * checkbox group. A click packs the checked boxes into a bitmask and posts everything from a
 * worker thread; ChangeObjHandler then shows the result and, only when the server returns code 0,
 * updates MainActivity's copy through editObjInfo and pops this screen off the back stack.
 */
package com.GarmeTra.SGControl;

import adapter.ImgTypeAdapter;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import java.lang.ref.WeakReference;

public class EditObjFragment extends Fragment {
    private EditText etName;
    private Button btnEditObj;
    private Spinner spImgType;
    private CheckBox cbAlarmNTF;
    private CheckBox cbOCNTF;
    private CheckBox cbTroublesNTF;
    private CheckBox cbSDInputsNTF;
    private CheckBox cbSDTechNTF;

    private PersistentCookieStore myCookieStore;
    private SyncHttpClient HttpClient;

    /**
     * Serial and device type from the arguments; they default to "" and 0 when no arguments are
     * given, and both are sent with the request and passed to editObjInfo.
     */
    private String sn;
    private int dt;
    /**
     * Cancelled both by the handler and inside the worker's catch block.
     */
    public volatile ProgressDialog mDialog;

    /**
     * Bound to the looper of the thread that constructs the fragment; the weak reference lets a
     * removed fragment be collected while messages are pending.
     */
    private final ChangeObjHandler mChangeObjHandler =  new ChangeObjHandler(this);
    private static class ChangeObjHandler extends Handler {
        private final WeakReference<EditObjFragment> WREditObjFragment;

        ChangeObjHandler(EditObjFragment fragment) {
            WREditObjFragment = new WeakReference<EditObjFragment>(fragment);

        }

        @Override
        public void handleMessage(Message msg) {   //from Web
            EditObjFragment fragment = WREditObjFragment.get();
            if (fragment == null)
                return;

            // Closes the dialog before the activity check, so it is dismissed even when the result
            // is then dropped.
            fragment.mDialog.cancel();
            if ((fragment.getActivity() == null) || (((MainActivity) fragment.getActivity()).suspendAllThreads)) {
                // When the activity still exists but suspendAllThreads is set, the result is
                // discarded with a query-error message.
                if (fragment.getActivity() != null)
                    ((MainActivity)fragment.getActivity()).showMsg(fragment.getString(R.string.msgErrInQuery));
                return;
            }

            boolean success =  msg.getData().getBoolean("success");
            String ResponseString = msg.getData().getString("Response");
            // Name, icon and flag mask are echoed from the request by threadMsg, not taken from
            // the server response.
            String name = msg.getData().getString("name");
            int Icon = msg.getData().getInt("icon");
            int NTF = msg.getData().getInt("");
            if (success) {
                //parse response
                MainInfo Resp = null;
                if (ResponseString != null) {
                    Resp = Globals.getDataByJSON(ResponseString);
                }

                if (Resp != null) {
                    //result of request
                    int resId;
                    // Codes 80, 81 and 5 all mean the command was not executed; code 96 triggers a
                    // manual restart and sets resId to -1 so no message follows.
                    switch (Resp.errCode) {
                        case 0:
                            resId = R.string.msgSuccessfullyChangedName;
                            break;
                        case 80:
                        case 81:
                        case 5:
                            resId = R.string.msgErrNonExecutedCmd;
                            break;
                        case 96: //manual restart application
                            ((MainActivity)fragment.getActivity()).ManualRestartApp();
                            resId = -1;
                            break;
                        default:
                            resId = R.string.msgSystemErr;
                            break;
                    }

                    //show result of cmd execution
                    if (resId != -1)
                        ((MainActivity)fragment.getActivity()).showMsg(fragment.getString(resId));

                    // Only code 0 goes on to update the local data and close the screen; any other
                    // code leaves the form open so the user can retry.
                    if (Resp.errCode != 0) {
                        return;
                    }

                    ((MainActivity)fragment.getActivity()).editObjInfo(fragment.dt, fragment.sn, name, Icon, NTF);
                } else { //null
                    // An unparsable response closes the dialog and leaves the screen open without
                    // showing a message.
                    return;
                }
            } else { //on failure
                //show msg: err in response
                ((MainActivity)fragment.getActivity()).showMsg(fragment.getString(R.string.msgErrInQuery));
                return;
            }

            // Pops the back stack up to and including the entry named EDIT_OBJ_FRAGMENT, returning
            // to the screen that opened this one.
            fragment.getActivity().getSupportFragmentManager().popBackStackImmediate("EDIT_OBJ_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public EditObjFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_edit_obj, container, false);

        Toolbar myToolbar = view.findViewById(R.id.tbEditObj);
        AppCompatActivity aCompatActivity = (AppCompatActivity)getActivity();

        if (aCompatActivity != null) {
            aCompatActivity.setSupportActionBar(myToolbar);
            ActionBar ab = aCompatActivity.getSupportActionBar();
            if (ab != null) {
                ab.setHomeButtonEnabled(true);
                ab.setDisplayHomeAsUpEnabled(true);
            }
        }
        myCookieStore = null;
        HttpClient = null;
        mDialog = null;

        myCookieStore = new PersistentCookieStore(getContext());
        myCookieStore.clear();

        HttpClient = new SyncHttpClient();
        HttpClient.setCookieStore(myCookieStore);
        HttpClient.setConnectTimeout(5 * 1000);
        HttpClient.setURLEncodingEnabled(true);
        HttpClient.setEnableRedirects(true);
        HttpClient.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());

        // The session cookie comes from MainActivity here, unlike the arguments bundle the
        // deactivation screen reads.
        HttpClient.addHeader("Cookie", ((MainActivity)getActivity()).getSessionID());

        mDialog = new ProgressDialog(getContext());

        //registration of components
        etName = view.findViewById(R.id.etEditName);
        btnEditObj = view.findViewById(R.id.btnEditObj);
        spImgType = view.findViewById(R.id.spImgTypeObj);

        cbAlarmNTF = view.findViewById(R.id.cbAlarmNTF);
        cbOCNTF = view.findViewById(R.id.cbOCNTF);
        cbTroublesNTF = view.findViewById(R.id.cbTroublesNTF);

        cbSDInputsNTF = view.findViewById(R.id.cbInputsNTF);
        cbSDTechNTF = view.findViewById(R.id.cbTechNTF);

        // Both checkbox groups start hidden; the device-type switch below reveals at most one, so
        // an unknown type shows neither.
        LinearLayout llSD = view.findViewById(R.id.llSD);
        llSD.setVisibility(View.GONE);

        LinearLayout llSG = view.findViewById(R.id.llSG);
        llSG.setVisibility(View.GONE);

        //set images into spinner
        ImgTypeAdapter myImgAdapter = new ImgTypeAdapter( getActivity(), R.layout.list_images, Globals.idxIcons);
        spImgType.setAdapter(myImgAdapter);

        Bundle bundle = getArguments();

        this.sn = "";
        this.dt = 0;
        if (bundle != null) {
            sn = bundle.getString("");
            dt = bundle.getInt("");

            etName.setText(bundle.getString("name"));
            // The adapter's item id for the stored icon is used as the spinner position; the click
            // handler reads the icon back by indexing Globals.idxIcons with the selected item id.
            spImgType.setSelection((int) spImgType.getAdapter().getItemId(bundle.getInt("iconID")));

            int flag = bundle.getInt("");
            // SG types use flag bits 0, 1 and 2, while the SD type uses bits 0 and 2, matching the
            // positions the click handler sets when saving.
            switch (dt) {
                case 55249:
                case 55255:
                    llSG.setVisibility(View.VISIBLE);
                    cbAlarmNTF.setChecked(Globals.TEST_BIT(flag, 0));
                    cbOCNTF.setChecked(Globals.TEST_BIT(flag, 1));
                    cbTroublesNTF.setChecked(Globals.TEST_BIT(flag, 2));
                    break;
                case 55512:
                    llSD.setVisibility(View.VISIBLE);
                    cbSDInputsNTF.setChecked(Globals.TEST_BIT(flag, 0));
                    cbSDTechNTF.setChecked(Globals.TEST_BIT(flag, 2));
                    break;
                default:
                    break;
            }
        }
        //add events
        btnEditObj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //show message wait please
                mDialog.setMessage(getString(R.string.msgWait));
                mDialog.show();

                // The name is only trimmed, so an empty name is still sent.
                final String name = etName.getText().toString().trim();
                final int idxIcon = Globals.idxIcons[(int)spImgType.getSelectedItemId()];

                // Starts from 0, so unchecked boxes and an unknown device type add no bits, and
                // bits not shown on this form are not kept.
                int ntf = 0;
                switch (dt) {
                    case 55249:
                    case 55255:
                        ntf = cbAlarmNTF.isChecked() ? Globals.SET_BIT(ntf, 0) : ntf;
                        ntf = cbOCNTF.isChecked() ? Globals.SET_BIT(ntf, 1) : ntf;
                        ntf = cbTroublesNTF.isChecked() ? Globals.SET_BIT(ntf, 2) : ntf;
                        break;
                    case 55512:
                        ntf = cbSDInputsNTF.isChecked() ? Globals.SET_BIT(ntf, 0) : ntf;
                        ntf = cbSDTechNTF.isChecked() ? Globals.SET_BIT(ntf, 2) : ntf;
                        break;
                    default:
                        break;
                }

                // Final copy of the mask so the anonymous Runnable can capture it.
                final int  NTF = ntf;

                Runnable myExchange = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            RequestParams params = new RequestParams();
                            // The device type is sent as its decimal string.
                            params.put("", String.valueOf(dt));
                            params.put("", sn);
                            params.put("name", name);
                            params.put("icon", idxIcon);
                            params.put("", NTF);

                            HttpClient.post(String.format(Globals.HexDecryptString(""), "https://server.example", "android/v2_0"), params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int id, Header[] headers, byte[] responseBody) {
                                    String Resp = new String(responseBody);
                                    threadMsg(true, Resp);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    // The handler replaces this text with its own query-error
                                    // message, so it is never shown.
                                    String Resp = getString(R.string.msgFailed);
                                    threadMsg(false, Resp);
                                }
                            });

                        } catch (Throwable ignored) {
                            // After an exception no message reaches the handler, so the only
                            // cleanup is closing the dialog here.
                            mDialog.cancel();
                        }
                    }

                    // Adds the submitted name, icon and mask to the message so the handler can
                    // apply exactly what was sent once the server accepts it.
                    private void threadMsg(boolean success, String str) {
                        Message msgObj = mChangeObjHandler.obtainMessage();
                        Bundle b = new Bundle();
                        b.putBoolean("success", success);
                        b.putString("Response", str);
                        b.putString("name", name);
                        b.putInt("icon", idxIcon);
                        b.putInt("", NTF);
                        msgObj.setData(b);
                        mChangeObjHandler.sendMessage(msgObj);
                    }
                }; new Thread(myExchange).start();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tvEditObj = view.findViewById(R.id.tvEditObj);
        // Sets the header text after the view hierarchy is ready.
        tvEditObj.setText(R.string.frEditObj);
    }
}
