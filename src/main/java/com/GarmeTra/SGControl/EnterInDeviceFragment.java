package com.GarmeTra.SGControl;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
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

public class EnterInDeviceFragment extends Fragment {
    private PersistentCookieStore myCookieStore;
    private SyncHttpClient HttpClient;

    private EditText etPassDevice;
    private Button btnEnterDevice;
    private RadioGroup rgSavePass;
    private TextView tvEnterInDevice;
    private MainInfo.Objs objI;

    public volatile ProgressDialog mDialog;

    private EditText etUI;
    private LinearLayout llUI;

    private final EnterInDeviceFragment.ConnectDeviceHandler mConnectDeviceHandler = new EnterInDeviceFragment.ConnectDeviceHandler(this);

    private static class ConnectDeviceHandler extends Handler {
        private final WeakReference<EnterInDeviceFragment> WREnterInDeviceFragment;

        ConnectDeviceHandler(EnterInDeviceFragment frag) {
            WREnterInDeviceFragment = new WeakReference<>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            EnterInDeviceFragment EnterInDeviceFragment = WREnterInDeviceFragment.get();

            if (EnterInDeviceFragment != null) {
                EnterInDeviceFragment.mDialog.cancel();

                if (EnterInDeviceFragment.getActivity() != null) {
                    if (!((MainActivity) EnterInDeviceFragment.getActivity()).suspendAllThreads) {
                        boolean _success = msg.getData().getBoolean("success");
                        String _pin = msg.getData().getString("pin");
                        String _sn = msg.getData().getString("");
                        Integer dt = msg.getData().getInt("");
                        String Response = msg.getData().getString("Response");
                        int _savePass = msg.getData().getInt("savePass");
                        int _uid = msg.getData().getInt("uid");

                        int msgId = R.string.msgNoConnectionToSvr;

                        if (_success) {
                            MainInfo.Log.LogRequest oConnectResult = Globals.getResultByJSON(Response);
                            if (oConnectResult != null) {
                                switch (oConnectResult.errCode) {
                                    case 0:
                                        EnterInDeviceFragment.objI.pin = _pin;
                                        EnterInDeviceFragment.objI.RememberPass = _savePass;
                                        ((MainActivity) EnterInDeviceFragment.getActivity()).setPINToObj(EnterInDeviceFragment.objI.dt, EnterInDeviceFragment.objI.sn, _pin);
                                        ((MainActivity) EnterInDeviceFragment.getActivity()).setUIDToObj(EnterInDeviceFragment.objI.dt, EnterInDeviceFragment.objI.sn, _uid);
                                        ((MainActivity) EnterInDeviceFragment.getActivity()).getStatus(EnterInDeviceFragment.objI.dt, EnterInDeviceFragment.objI.sn, _uid, _pin, ((MainActivity) EnterInDeviceFragment.getActivity()).getDefTS(), true, EnterInDeviceFragment.objI.sd_verStatus, EnterInDeviceFragment.objI.sd_verInfo, EnterInDeviceFragment.objI.sd_verSettings, (oConnectResult.recID.isEmpty() ? 0 : Integer.parseInt(oConnectResult.recID)), null);
                                        msgId = 0;
                                        break;
                                    case 2:
                                        ((MainActivity) EnterInDeviceFragment.getActivity()).setPINToObj(dt, _sn, "0");
                                        ((MainActivity) EnterInDeviceFragment.getActivity()).setUIDToObj(dt, _sn, 0);
                                        ((MainActivity) EnterInDeviceFragment.getActivity()).setRememberPINToObj(dt, _sn, -1);
                                        msgId = R.string.msgDeniedAccess;
                                        break;
                                    case 16:
                                        ((MainActivity) EnterInDeviceFragment.getActivity()).setPINToObj(dt, _sn, "0");
                                        ((MainActivity) EnterInDeviceFragment.getActivity()).setUIDToObj(dt, _sn, 0);
                                        ((MainActivity) EnterInDeviceFragment.getActivity()).setRememberPINToObj(dt, _sn, -1);
                                        msgId = R.string.msgErrTemporaryDenied;
                                        break;
                                    case 33:
                                    case 34:
                                        ((MainActivity) EnterInDeviceFragment.getActivity()).setPINToObj(dt, _sn, "0");
                                        ((MainActivity) EnterInDeviceFragment.getActivity()).setUIDToObj(dt, _sn, 0);
                                        ((MainActivity) EnterInDeviceFragment.getActivity()).setRememberPINToObj(dt, _sn, -1);
                                        msgId = 0;
                                        break;
                                    case 96:
                                        ((MainActivity) EnterInDeviceFragment.getActivity()).ManualRestartApp();
                                        msgId = 0;
                                        break;
                                    case 243:
                                        // keeps the no-connection message
                                        break;
                                    case 80:
                                        msgId = R.string.msgOfflineDevice;
                                        break;
                                    case 81:
                                    case 82:
                                        msgId = R.string.msgTimeOutErr;
                                        break;
                                    default:
                                        msgId = R.string.msgSystemErr;
                                        break;
                                }

                                if (msgId != 0)
                                    ((MainActivity) EnterInDeviceFragment.getActivity()).showMsg(EnterInDeviceFragment.getString(msgId));

                                if (oConnectResult.errCode == 0)
                                    EnterInDeviceFragment.getActivity().getSupportFragmentManager().popBackStackImmediate("ENTER_IN_DEVICE_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }  else
                                ((MainActivity) EnterInDeviceFragment.getActivity()).showMsg(EnterInDeviceFragment.getString(R.string.msgErrInQuery));
                        } else {
                            ((MainActivity) EnterInDeviceFragment.getActivity()).showMsg(EnterInDeviceFragment.getString(R.string.msgNoConnectionToSvr));
                        }
                    } else
                        ((MainActivity) EnterInDeviceFragment.getActivity()).showMsg(EnterInDeviceFragment.getString(R.string.msgErrInQuery));
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_enter_in_device, container, false);

        Toolbar tbEnterInDevice = view.findViewById(R.id.tbEnterInDevice);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(tbEnterInDevice);

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        this.myCookieStore = null;
        this.HttpClient = null;
        this.mDialog = null;
        this.objI = null;

        this.myCookieStore = new PersistentCookieStore(getContext());
        this.myCookieStore.clear();
        this.HttpClient = new SyncHttpClient();
        this.HttpClient.setCookieStore(this.myCookieStore);
        this.HttpClient.setConnectTimeout(5000);
        this.HttpClient.setURLEncodingEnabled(true);
        this.HttpClient.setEnableRedirects(true);

        int uid = 0;
        String pin = "0";
        Bundle bundle = getArguments();

        if (bundle != null) {
            this.HttpClient.addHeader("Cookie", bundle.getString(""));

            this.objI = (MainInfo.Objs) bundle.getParcelable("obj");
            pin = bundle.getString("pin");
            uid = bundle.getInt("uid");
        }

        this.tvEnterInDevice = view.findViewById(R.id.tvEnterInDevice);
        this.tvEnterInDevice.setText(getString(R.string.tvEnterInDevice, (this.objI != null ? this.objI.name : "")));

        this.etPassDevice = view.findViewById(R.id.etPassDevice);
        this.etPassDevice.setFilters(new InputFilter[] { new
                InputFilter.LengthFilter(6)});
        this.btnEnterDevice = view.findViewById(R.id.btnEnterDevice);

        this.rgSavePass = view.findViewById(R.id.rgSaveDevice);
        RadioButton rbDontSave = view.findViewById(R.id.rbDontSavePass);
        rbDontSave.setText(R.string.tvDontSavePass);
        RadioButton rbSave = view.findViewById(R.id.rbSaveOnServer);
        rbSave.setText(R.string.tvSaveOnServer);

        this.rgSavePass.clearCheck();
        this.rgSavePass.check(rbDontSave.getId());

        if (pin != null && !pin.equalsIgnoreCase("0")) {
            this.etPassDevice.setText(pin);
            this.rgSavePass.check(rbSave.getId());
        }

        this.etUI = view.findViewById(R.id.etUI);
        if (uid != 0)
            this.etUI.setText(String.valueOf(uid));

        this.llUI = view.findViewById(R.id.llUI);
        this.llUI.setVisibility(this.objI != null && this.objI.uid == 0 ? View.VISIBLE : View.GONE);

        this.mDialog = new ProgressDialog(getContext());

        this.btnEnterDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (EnterInDeviceFragment.this.objI != null && EnterInDeviceFragment.this.objI.uid == 0 && (EnterInDeviceFragment.this.etUI.getText().toString().trim().isEmpty() || Integer.parseInt(EnterInDeviceFragment.this.etUI.getText().toString().trim()) == 0 || Integer.parseInt(EnterInDeviceFragment.this.etUI.getText().toString().trim()) >= 65535)) {
                    EnterInDeviceFragment.this.etUI.setError(EnterInDeviceFragment.this.getString(R.string.msgErrUI));
                    EnterInDeviceFragment.this.etUI.requestFocus();
                } else if (EnterInDeviceFragment.this.etPassDevice.getText().toString().trim().length() != 6) {
                    EnterInDeviceFragment.this.etPassDevice.setError(EnterInDeviceFragment.this.getString(R.string.msgErrPassDevice));
                    EnterInDeviceFragment.this.etPassDevice.requestFocus();
                } else
                    try {
                        if (EnterInDeviceFragment.this.objI != null) {
                            EnterInDeviceFragment.this.mDialog.setMessage(EnterInDeviceFragment.this.getString(R.string.msgWait));
                            EnterInDeviceFragment.this.mDialog.show();

                            Runnable thread = new Runnable() {
                                final int ridx = EnterInDeviceFragment.this.rgSavePass.getCheckedRadioButtonId();
                                final int savePass = getSavePassInSvr(EnterInDeviceFragment.this.rgSavePass.getCheckedRadioButtonId());
                                final String pin = Globals.makeHashPass(EnterInDeviceFragment.this.etPassDevice.getText().toString().trim());
                                final int uid = Integer.parseInt(EnterInDeviceFragment.this.etUI.getText().toString().trim());

                                @Override
                                public void run() {
                                    try {
                                        RequestParams params = new RequestParams();
                                        params.put("", EnterInDeviceFragment.this.objI.dt);
                                        params.put("", EnterInDeviceFragment.this.objI.sn);
                                        params.put("uid", uid);
                                        params.put("pin", pin);
                                        params.put("save", (savePass == 1 ? 1 : 0));

                                        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
                                            @Override
                                            public void onSuccess(int statusCode, Header[] responseHeaders, byte[] responseBody) {
                                                String Response = new String(responseBody);
                                                threadMsg(true, Response);
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] responseHeaders, byte[] responseBody, Throwable error) {
                                                String Err = EnterInDeviceFragment.this.getString(R.string.msgErrInQuery);
                                                threadMsg(false, Err);
                                            }
                                        };

                                        EnterInDeviceFragment.this.HttpClient.post(String.format(Globals.HexDecryptString(""), "https://api.example", "android/v2_0"), params, handler);
                                    } catch (Throwable throwable) {
                                        threadMsg(false, "");
                                    }
                                }

                                private void threadMsg(boolean success, String Response) {
                                    Message msgObj = EnterInDeviceFragment.this.mConnectDeviceHandler.obtainMessage();
                                    Bundle b = new Bundle();
                                    b.putBoolean("success", success);
                                    b.putString("pin", pin);
                                    b.putInt("", EnterInDeviceFragment.this.objI.dt);
                                    b.putString("", EnterInDeviceFragment.this.objI.sn);
                                    b.putInt("savePass", savePass);
                                    b.putInt("uid", uid);
                                    b.putString("Response", Response);
                                    msgObj.setData(b);
                                    EnterInDeviceFragment.this.mConnectDeviceHandler.sendMessage(msgObj);
                                }
                            };
                            new Thread(thread).start();
                        } else {
                            EnterInDeviceFragment.this.mDialog.cancel();
                            ((MainActivity) EnterInDeviceFragment.this.getActivity()).showMsg(EnterInDeviceFragment.this.getString(R.string.msgErrInQuery));
                        }
                    } catch (Exception ex) {
                        EnterInDeviceFragment.this.mDialog.cancel();
                        ((MainActivity) EnterInDeviceFragment.this.getActivity()).showMsg(EnterInDeviceFragment.this.getString(R.string.msgErrInQuery));
                    }
            }
        });
        return view;
    }

    private int getSavePassInSvr(int rb) {
        switch (rb) {
            case R.id.rbDontSavePass:
                return -1;
            case R.id.rbSaveOnServer:
                return 1;
        }
        return -1;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }
}
