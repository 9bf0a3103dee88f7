/*
 * Shares a device with another account by email, with an optional sharing-right checkbox and, for
 * two device types, a choice of how the connection identifies itself. onCreateView reads the
 * device type, serial and name from the arguments, builds an HTTP client whose cookie store is
 * cleared, and wires the share button. A click validates the input, shows a progress dialog and
 * runs a blocking post on a new thread; the outcome goes through ShareObjHandler, which closes the
 * dialog, shows a message and, on error code 0, pops this screen off the back stack.
 */
package com.GarmeTra.SGControl;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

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

import java.lang.ref.WeakReference;

public class ShareDeviceFragment extends Fragment {
    private EditText edit_email;
    private TextView tvShareDevice;
    private CheckBox cb_write_perm;
    private RadioGroup rgConnIdent;
    private Button shareObjButton;
    /**
     * Device type from the arguments; 0 together with an empty sn makes the share button report a
     * query error instead of sending.
     */
    private int dt;
    private String sn;
    private String name;
    /**
     * Created in onCreateView and reused for every share click from this view.
     */
    private SyncHttpClient HttpClient;
    private final ShareObjHandler mShareObjHandler = new ShareObjHandler(this);
    public volatile ProgressDialog mDialog;
    private LinearLayout llIdentifyAs;
    private PersistentCookieStore myCookieStore;

    /**
     * Weakly references the fragment so a late reply after the fragment is gone is ignored.
     */
    private static class ShareObjHandler extends Handler {
        private final WeakReference<ShareDeviceFragment> WRShareDeviceFragment;

        ShareObjHandler(ShareDeviceFragment shareDeviceFragment) {
            WRShareDeviceFragment = new WeakReference<>(shareDeviceFragment);
        }

        private void showMsg(String msg) {
            ((MainActivity) WRShareDeviceFragment.get().getActivity()).showMsg(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            // 0 means "no message"; only code 96 leaves it unchanged, because code 0 maps to the
            // success message here.
            int msgID = 0;
            ShareDeviceFragment shareDeviceFragment = WRShareDeviceFragment.get();
            if (shareDeviceFragment != null) {
                // The dialog is closed first, before any activity check.
                shareDeviceFragment.mDialog.cancel();
                if (shareDeviceFragment.getActivity() != null && !((MainActivity) shareDeviceFragment.getActivity()).suspendAllThreads) {
                    boolean success = msg.getData().getBoolean("success");
                    String sResponse = msg.getData().getString("Response");
                    if (success) {
                        MainInfo mainInfo = Globals.getDataByJSON(sResponse);
                        if (mainInfo != null) {
                            // For example, errCode 65 selects the duplicate-email message, 81 and
                            // 82 share the timeout message, and unlisted codes fall to the
                            // system-error message.
                            switch (mainInfo.errCode) {
                                case 243:
                                    msgID = R.string.msgNoConnectionToSvr;
                                    break;
                                case 1:
                                    msgID = R.string.msgWrongEmail;
                                    break;
                                case 2:
                                    msgID = R.string.msgDeniedAccess;
                                    break;
                                case 65:
                                    msgID = R.string.msgErrDupEmail;
                                    break;
                                case 16:
                                    msgID = R.string.msgErrTemporaryDenied;
                                    break;
                                case 96:
                                    ((MainActivity) shareDeviceFragment.getActivity()).ManualRestartApp();
                                    break;
                                case 0:
                                    msgID = R.string.msgSharedSuccessfully;
                                    break;
                                case 81:
                                case 82:
                                    msgID = R.string.msgTimeOutErr;
                                    break;
                                case 80:
                                    msgID = R.string.msgOfflineDevice;
                                    break;
                                default:
                                    msgID = R.string.msgSystemErr;
                                    break;
                            }
                            if (msgID != 0)
                                showMsg(shareDeviceFragment.getString(msgID));
                            // Only a full success closes the share screen, popping back to and
                            // including the "SHARE_OBJ_FRAGMENT" entry.
                            if (mainInfo.errCode == 0)
                                shareDeviceFragment.getActivity().getSupportFragmentManager().popBackStackImmediate("SHARE_OBJ_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        } else {
                            showMsg(shareDeviceFragment.getString(R.string.msgErrInQuery));
                        }
                    } else {
                        showMsg(shareDeviceFragment.getString(R.string.msgErrInQuery));
                    }
                } else if (shareDeviceFragment.getActivity() != null) {
                    showMsg(shareDeviceFragment.getString(R.string.msgErrInQuery));
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opts into option-menu callbacks; onPrepareOptionsMenu below leaves the menu unchanged.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_device, container, false);

        Toolbar toolbarChange = view.findViewById(R.id.tbShareDevice);
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        if (appCompatActivity != null) {
            appCompatActivity.setSupportActionBar(toolbarChange);
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        // Every field that belongs to a view is reset so a recreated view does not reuse the
        // previous client, dialog or device data.
        myCookieStore = null;
        HttpClient = null;
        mDialog = null;
        dt = 0;
        sn = "";
        name = "";
        myCookieStore = new PersistentCookieStore(getContext());
        // The cookie store is emptied, so the only session sent is the Cookie header added from
        // the arguments.
        myCookieStore.clear();
        HttpClient = new SyncHttpClient();
        HttpClient.setCookieStore(myCookieStore);
        HttpClient.setConnectTimeout(5000);
        HttpClient.setURLEncodingEnabled(true);
        // Redirects are followed automatically by the client.
        HttpClient.setEnableRedirects(true);
        Bundle bundledArguments = getArguments();
        if (bundledArguments != null) {
            HttpClient.addHeader("Cookie", bundledArguments.getString(""));
            dt = bundledArguments.getInt("");
            sn = bundledArguments.getString("");
            name = bundledArguments.getString("name");
        }

        tvShareDevice = view.findViewById(R.id.tvShareDevice);
        tvShareDevice.setText(getString(R.string.tvShareDevice, name));
        edit_email = view.findViewById(R.id.etEmail);
        llIdentifyAs = view.findViewById(R.id.llIdentifyAs);
        // The identify-as section appears only for device types 55255 and 55249, and the same two
        // values make the radio choice required and sent.
        llIdentifyAs.setVisibility(((dt == 55255) || (dt == 55249)) ? View.VISIBLE : View.GONE);
        cb_write_perm = view.findViewById(R.id.cbRightToShare);
        rgConnIdent = view.findViewById(R.id.rgConnIdent);
        // A default radio selection is made, so the required-choice check below passes unless the
        // selection is cleared.
        rgConnIdent.check(R.id.rbMyUIPIN);
        // The checkbox caption depends on whether dt equals 55512.
        cb_write_perm.setText((dt == 55512) ? R.string.msgSDRightToShare : R.string.msgSGRightToShare);

        shareObjButton = view.findViewById(R.id.btnShareDevice);
        mDialog = new ProgressDialog(getContext());
        shareObjButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    // Globals.checkEmail decides validity; on false the click ends here without a
                    // request.
                    if(!Globals.checkEmail(edit_email))
                        return;
                    if ((((dt == 55255) || (dt == 55249)) && (rgConnIdent.getCheckedRadioButtonId() == -1))) {
                        ((MainActivity) getActivity()).showMsg(getString(R.string.msgErrCheckConnectionIdent));
                        return;
                    }
                    if ((dt != 0) && (!sn.equals(""))) {
                        mDialog.setMessage(getString(R.string.msgWait));
                        mDialog.show();
                        // The post is blocking, so it runs on its own thread and reports back
                        // through threadMsg().
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    RequestParams params = new RequestParams();
                                    params.put("", dt);
                                    params.put("", sn);
                                    // role is 1 when the sharing-right checkbox is ticked,
                                    // otherwise 0.
                                    params.put("role", cb_write_perm.isChecked() ? 1 : 0);
                                    params.put("email", edit_email.getText().toString().trim());
                                    if ((dt == 55255) || (dt == 55249))
                                        params.put("clrids", (rgConnIdent.getCheckedRadioButtonId() == R.id.rbMyUIPIN) ? 0 : 1);
                                    String strURL = String.format(Globals.HexDecryptString(""), "https://cloud.portal.example", "android/v2_0");
                                    HttpClient.post(strURL, params, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] response_body) {
                                            String sMsg = new String(response_body);
                                            threadMsg(true, sMsg);
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] response_body, Throwable error) {
                                            // On transport failure the handler gets success false;
                                            // it shows its own query-error text and ignores this
                                            // string.
                                            String errMsg = getString(R.string.msgErrInQuery);
                                            threadMsg(false, errMsg);
                                        }
                                    });
                                } catch (Throwable t) {
                                    // Exceptions while building or sending also reach the handler,
                                    // so the dialog is closed.
                                    threadMsg(false, "");
                                }
                            }

                            // Packs the outcome under "success" and "Response", the keys
                            // handleMessage() reads.
                            private void threadMsg(boolean success, String response) {
                                Message msg = mShareObjHandler.obtainMessage();
                                Bundle b = new Bundle();
                                b.putBoolean("success", success);
                                b.putString("Response", response);
                                msg.setData(b);
                                mShareObjHandler.sendMessage(msg);
                            }
                        };
                        new Thread(runnable).start();
                    } else {
                        // The dialog is not shown on this path, so cancel() only keeps the UI
                        // consistent.
                        mDialog.cancel();
                        ((MainActivity) getActivity()).showMsg(getString(R.string.msgErrInQuery));
                    }
                } catch (Exception ignore) {
                    // Any exception during validation or setup closes the dialog and shows the
                    // query error.
                    mDialog.cancel();
                    ((MainActivity) getActivity()).showMsg(getString(R.string.msgErrInQuery));
                }
            }
        });
        return view;
    }

    /**
     * Empty on purpose in effect: nothing is added to or changed in the menu, and the superclass
     * method is not called.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }
}
