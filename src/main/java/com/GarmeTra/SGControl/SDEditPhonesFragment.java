/*
 * Edits one phone-number entry of a device: the number plus a 15-bit rights mask shown as
 * checkboxes, prefilled from the fragment arguments. onCreateView builds the HTTP client, loads
 * the arguments into the views and wires the listeners, and typing a valid number or changing a
 * checkbox enables Save. Save packs the checkboxes into a mask and posts it from a worker thread
 * with the blocking client, and the worker hands the outcome to SetEditPhoneSettingsHandler as a
 * Bundle. An error code of 0 pushes the new values into the phones list fragment and navigates
 * back, while other codes show a message through the host's showMsgCallback.
 */
package com.GarmeTra.SGControl;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;

public class SDEditPhonesFragment extends Fragment {

	/**
	 * Implemented by the host activity to show a user message given a string resource id.
	 */
	public static interface showMsgCallback {
		void showMsg(int indMes);
	}

	private PersistentCookieStore myCookieStore;
	private SyncHttpClient HttpClient;
	volatile public ProgressDialog mDialog;
	private showMsgCallback shoMsgCB;
	/**
	 * Position handed back to SDPhonesFragment.updatePhoneNum after a successful save, and -1
	 * until it is read from the arguments.
	 */
	private int itemListPosition;
	/**
	 * When true, the third and fourth input controls and the third output controls are shown and
	 * their bits are read and written; when false, those bits are skipped on load and stay zero on
	 * save.
	 */
	private boolean visibleIn34 = false;

	private TextView txtNumber;
	private ImageView imgvWait;
	private TextInputEditText etPhoneNum;
	private LinearLayout llInputsOutputsActivated, llIn3, llIn4, llOut3;
	private CheckBox cbStartConvr, cbSwitchOut1, cbSwitchOut2, cbDialThisNumIn1, cbSendSMSIn1, 
					 cbDialThisNumIn2, cbSendSMSIn2, cbDialThisNumIn3, cbSendSMSIn3, cbDialThisNumIn4, 
					 cbSendSMSIn4, cbSendSMSOut1, cbSendSMSOut2, cbSendSMSOut3, cbSwitchOut3;
	private Button btnSave, btnCancel;

	private String currObjSN;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(@NonNull Context context) {
		// shoMsgCB is set only when the host is MainActivity, and the cast assumes that
		// MainActivity implements showMsgCallback.
		if (context instanceof MainActivity) {
			shoMsgCB = (SDEditPhonesFragment.showMsgCallback)context;
		}
		super.onAttach(context);
	}		

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		@SuppressLint("InflateParams")
		final View view = inflater.inflate(R.layout.sd_fragment_edit_phones, container, false);
		Toolbar tbPhoneNumRights = view.findViewById(R.id.tbPhoneNumRights);
		AppCompatActivity AppComp = (AppCompatActivity)getActivity();
		if (AppComp != null) {
			AppComp.setSupportActionBar(tbPhoneNumRights);
			ActionBar ab = AppComp.getSupportActionBar();
			if (ab != null) {
				ab.setHomeButtonEnabled(true);
				ab.setDisplayHomeAsUpEnabled(true);
			}
		}
		
		myCookieStore = null;
		HttpClient = null;
		mDialog = null;
		// A new cookie store is cleared so no persisted cookies are sent; the session cookie comes
		// from the arguments as a raw header instead. The connect timeout is 5000 ms.
		myCookieStore = new PersistentCookieStore(getContext());
		myCookieStore.clear();
		HttpClient = new SyncHttpClient();
		HttpClient.setCookieStore(myCookieStore);
		HttpClient.setConnectTimeout(5000);
		HttpClient.setURLEncodingEnabled(true);
		HttpClient.setEnableRedirects(true);

		currObjSN = "";
		// These -1 values survive only when there are no arguments, since Bundle.getInt yields 0
		// for a missing key.
		int listItemIndex = -1, phoneIDX = -1, phoneSettings = -1;
		String phoneNum = "";
		itemListPosition = -1;
		
		final Bundle args = this.getArguments(); 
		if (args != null) {
			HttpClient.addHeader("Cookie", args.getString(""));
			currObjSN = args.getString("");
			listItemIndex = args.getInt("idx");
			phoneSettings = args.getInt("params");
			phoneNum = args.getString("number");
			itemListPosition = args.getInt("position");
			visibleIn34 = args.getBoolean("");
		}

		mDialog = new ProgressDialog(getContext());

		etPhoneNum = view.findViewById(R.id.etPhoneNum);
    	llInputsOutputsActivated = view.findViewById(R.id.llInputsOutputsActivated);
    	llIn3 = view.findViewById(R.id.llIn3);
    	llIn4 = view.findViewById(R.id.llIn4);
    	llOut3 = view.findViewById(R.id.llOut3);
    	// The per-input rights block stays hidden until the list index shows that this is one of
    	// the first five entries.
    	llInputsOutputsActivated.setVisibility(View.GONE);
    	llIn3.setVisibility(visibleIn34 ? View.VISIBLE : View.GONE);
    	llIn4.setVisibility(visibleIn34 ? View.VISIBLE : View.GONE);
    	llOut3.setVisibility(visibleIn34 ? View.VISIBLE : View.GONE);
		cbStartConvr = view.findViewById(R.id.cbStartConvr);
		cbSwitchOut1 = view.findViewById(R.id.cbSwitchOut1);
		cbSwitchOut2 = view.findViewById(R.id.cbSwitchOut2);
		cbSwitchOut3 = view.findViewById(R.id.cbSwitchOut3);
		cbSwitchOut3.setVisibility(visibleIn34 ? View.VISIBLE : View.GONE);
		cbDialThisNumIn1 = view.findViewById(R.id.cbDialThisNumIn1);
		cbSendSMSIn1 = view.findViewById(R.id.cbSendSMSIn1);
		cbDialThisNumIn2 = view.findViewById(R.id.cbDialThisNumIn2);
		cbSendSMSIn2 = view.findViewById(R.id.cbSendSMSIn2);
		cbDialThisNumIn3 = view.findViewById(R.id.cbDialThisNumIn3);
		cbSendSMSIn3 = view.findViewById(R.id.cbSendSMSIn3);
		cbDialThisNumIn4 = view.findViewById(R.id.cbDialThisNumIn4);
		cbSendSMSIn4 = view.findViewById(R.id.cbSendSMSIn4);
		cbSendSMSOut1 = view.findViewById(R.id.cbSendSMSOut1);
		cbSendSMSOut2 = view.findViewById(R.id.cbSendSMSOut2);
		cbSendSMSOut3 = view.findViewById(R.id.cbSendSMSOut3);
		txtNumber = view.findViewById(R.id.txtNumber);
		imgvWait = view.findViewById(R.id.imgvWait);
		imgvWait.setVisibility(View.INVISIBLE);
		btnSave = view.findViewById(R.id.btnSave);
		btnCancel = view.findViewById(R.id.btnCancel);
    	
    	// The number is shown one-based: index 4 shows "5" and keeps the rights block, while index
    	// 5 shows "6" and hides it.
    	if (listItemIndex != -1) {
    		txtNumber.setText(String.valueOf(listItemIndex+1));
    		llInputsOutputsActivated.setVisibility(listItemIndex+1<=5 ? View.VISIBLE : View.GONE);
    	}
    	if (phoneNum != null && !phoneNum.isEmpty())
    		etPhoneNum.setText(phoneNum);
    	// Each bit of the settings value is one right of the phone number
    	if (phoneSettings != -1) {
    		// For example, settings 0x0005 checks only cbStartConvr (0x0001) and cbSwitchOut2
    		// (0x0004). The listeners are attached later, so these setChecked calls do not enable
    		// Save.
    		cbStartConvr.setChecked((phoneSettings & 0x0001) > 0);
    		cbSwitchOut1.setChecked((phoneSettings & 0x0002) > 0);
    		cbSwitchOut2.setChecked((phoneSettings & 0x0004) > 0);
    		if (visibleIn34)
    			cbSwitchOut3.setChecked((phoneSettings & 0x4000) > 0);
    		// Input and output rights are loaded only for the first five entries, and bits 0x0200
    		// to 0x2000 also need visibleIn34. Bit 0x0200 belongs to cbSendSMSOut3, out of order
    		// with the input bits.
    		if (listItemIndex+1<=5) {
    			cbDialThisNumIn1.setChecked((phoneSettings & 0x0008) > 0);
    			cbSendSMSIn1.setChecked((phoneSettings & 0x0010) > 0);
    			cbDialThisNumIn2.setChecked((phoneSettings & 0x0020) > 0);
    			cbSendSMSIn2.setChecked((phoneSettings & 0x0040) > 0);
    			cbSendSMSOut1.setChecked((phoneSettings & 0x0080) > 0);
    			cbSendSMSOut2.setChecked((phoneSettings & 0x0100) > 0);
    			if (visibleIn34) {
        			cbDialThisNumIn3.setChecked((phoneSettings & 0x0400) > 0);
        			cbSendSMSIn3.setChecked((phoneSettings & 0x0800) > 0);
        			cbDialThisNumIn4.setChecked((phoneSettings & 0x1000) > 0);
        			cbSendSMSIn4.setChecked((phoneSettings & 0x2000) > 0);
        			cbSendSMSOut3.setChecked((phoneSettings & 0x0200) > 0);
    			}
			}
    	}

    	// Every key event re-validates the field: a valid number enables Save and an invalid one
    	// sets an error on the field. Returning false lets the field still handle the key.
    	etPhoneNum.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if (isValidPhoneNumber())
					setEditMode(true);
				return false;
			}
		});
    	// All checkboxes share one listener that only enables Save. Attaching it after the prefill
    	// above keeps the loaded state from counting as an edit.
    	cbStartConvr.setOnCheckedChangeListener(onCBCheckedChanged);
    	cbSwitchOut1.setOnCheckedChangeListener(onCBCheckedChanged);
    	cbSwitchOut2.setOnCheckedChangeListener(onCBCheckedChanged);
    	cbSwitchOut3.setOnCheckedChangeListener(onCBCheckedChanged);
    	cbDialThisNumIn1.setOnCheckedChangeListener(onCBCheckedChanged);
    	cbSendSMSIn1.setOnCheckedChangeListener(onCBCheckedChanged);
    	cbDialThisNumIn2.setOnCheckedChangeListener(onCBCheckedChanged);
    	cbSendSMSIn2.setOnCheckedChangeListener(onCBCheckedChanged);
    	cbDialThisNumIn3.setOnCheckedChangeListener(onCBCheckedChanged);
    	cbSendSMSIn3.setOnCheckedChangeListener(onCBCheckedChanged);
    	cbDialThisNumIn4.setOnCheckedChangeListener(onCBCheckedChanged);
    	cbSendSMSIn4.setOnCheckedChangeListener(onCBCheckedChanged);
    	cbSendSMSOut1.setOnCheckedChangeListener(onCBCheckedChanged);
    	cbSendSMSOut2.setOnCheckedChangeListener(onCBCheckedChanged);
    	cbSendSMSOut3.setOnCheckedChangeListener(onCBCheckedChanged);

    	// Without a list index, the request and the result both carry -2.
    	final int idx = listItemIndex != -1 ? listItemIndex : -2;
    	btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isValidPhoneNumber())
					return;
				// The wait bar shows and the inputs lock until the handler reports back.
				Globals.controlWaitBar(imgvWait, true);
				enableAllElements(false);
		    	final String number = etPhoneNum.getText().toString().trim();
				// Packs the checkboxes back into the same bit layout used when loading; for
				// example, cbStartConvr and cbSendSMSIn1 checked give 0x0001 | 0x0010 = 0x0011.
				int settings = 0x0000;
				settings |= cbStartConvr.isChecked() ? 0x0001 : 0x0000;
				settings |= cbSwitchOut1.isChecked() ? 0x0002 : 0x0000;
				settings |= cbSwitchOut2.isChecked() ? 0x0004 : 0x0000;
				settings |= cbDialThisNumIn1.isChecked() ? 0x0008 : 0x0000;
				settings |= cbSendSMSIn1.isChecked() ? 0x0010 : 0x0000;
				settings |= cbDialThisNumIn2.isChecked() ? 0x0020 : 0x0000;
				settings |= cbSendSMSIn2.isChecked() ? 0x0040 : 0x0000;
    			settings |= cbSendSMSOut1.isChecked() ? 0x0080 : 0x0000;
    			settings |= cbSendSMSOut2.isChecked() ? 0x0100 : 0x0000;
				if (visibleIn34) {
	    			settings |= cbSwitchOut3.isChecked() ? 0x4000 : 0x0000;
	    			settings |= cbDialThisNumIn3.isChecked() ? 0x0400 : 0x0000;
	    			settings |= cbSendSMSIn3.isChecked() ? 0x0800 : 0x0000;
	    			settings |= cbDialThisNumIn4.isChecked() ? 0x1000 : 0x0000;
	    			settings |= cbSendSMSIn4.isChecked() ? 0x2000 : 0x0000;
	    			settings |= cbSendSMSOut3.isChecked() ? 0x0200 : 0x0000;
				}
    			// Copied into a final local so the Runnable can capture it.
    			final int final_settings = settings;
				// SyncHttpClient blocks, so the request runs on its own thread. Its response
				// callbacks run on that same thread, and threadMsg forwards the result to the
				// handler for the UI work.
				Runnable r = new Runnable() {
					@Override
					public void run() {
						try {
							RequestParams params = new RequestParams();
							params.put("", currObjSN);
							// Command code 162 is sent together with the serial, the index, the
							// number and the mask.
							params.put("cmd", 162);
							params.put("", 0);
							params.put("", idx);
							params.put("", number);
							params.put("", final_settings);
							String url = Globals.HexDecryptString("");
							HttpClient.post(String.format(url, "https://cloud.devices.example", 
									  					  "android/v2_0"), params, new AsyncHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode, Header[] headers, byte[] response) {
									// The response bytes are decoded with the platform default
									// charset and passed on as the text that
									// Globals.getLogRequestByJSON parses.
									String message = new String(response);
									threadMsg(true, message);
								}
								@Override
								public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
									String message = e.getMessage();
									threadMsg(false, message);
								}
							});
						}
						catch (Throwable e) {
							// Any throwable, including one raised before the request goes out, is
							// reported as a failure with its message.
							threadMsg(false, e.getMessage());
						}
					}

					// Bundles this request's own idx, number and mask with the outcome, so the
					// handler can update the list without reading the views again.
					private void threadMsg(boolean isSuccess, String strMsg) {
						Message msg = mSetEditPhoneSettingsHandler.obtainMessage();
						Bundle bundle = new Bundle();
						bundle.putInt("idx", idx);
						bundle.putString("number", number);
						bundle.putInt("settings", final_settings);
						bundle.putBoolean("success", isSuccess);
						bundle.putString("msg", strMsg);
						msg.setData(bundle);
						mSetEditPhoneSettingsHandler.sendMessage(msg);
					}
				};
				new Thread(r).start();
			}
		});
    	
    	btnCancel.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				getActivity().onBackPressed();
    			}
    	});
    			
		// Save starts disabled until an edit is made.
		setEditMode(false);
		return view;
	}

	/**
	 * Created together with the fragment; the handler holds the fragment only weakly.
	 */
	private final SetEditPhoneSettingsHandler mSetEditPhoneSettingsHandler = new SetEditPhoneSettingsHandler(this);

	/**
	 * Static, so it keeps no implicit reference to the fragment. The WeakReference lets a closed
	 * fragment be collected while a request is still running, and later messages are then dropped.
	 */
	private static class SetEditPhoneSettingsHandler extends Handler {
		private final WeakReference<SDEditPhonesFragment> WDEditPhonesFragment; 

		SetEditPhoneSettingsHandler(SDEditPhonesFragment fragment) {
			WDEditPhonesFragment = new WeakReference<>(fragment);
		}

		/**
		 * Runs on the looper of the thread that constructed the fragment, not on the worker
		 * thread.
		 */
		public void handleMessage(Message msg) {
			SDEditPhonesFragment fragment = WDEditPhonesFragment.get();
			if (fragment == null || fragment.getActivity() == null)
				return;
			// Results are ignored while the activity has suspendAllThreads set.
			if (((MainActivity)fragment.getActivity()).suspendAllThreads)
				return;
			boolean isSuccess = msg.getData().getBoolean("success");
			String strMsg = msg.getData().getString("msg");
			String number = msg.getData().getString("number");
			int settings = msg.getData().getInt("settings");
			int idx = msg.getData().getInt("idx");
			// A transport failure and an unparsable body both end as msgErrInQuery.
			if (isSuccess) {
				MainInfo.Log.LogRequest resLog = Globals.getLogRequestByJSON(strMsg);
				if (resLog != null) {
					switch (resLog.errCode) 
					{
						// Only this case unlocks the inputs, turns Save off, updates the list and
						// leaves; every other code puts a message id into msg.arg1.
						case 0:                      // Success
							Globals.controlWaitBar(fragment.imgvWait, false);
							fragment.enableAllElements(true);
							fragment.setEditMode(false);
							fragment.updatePhoneInList(idx, number, settings); 
							return;
						case 2:                      // Forbidden operation
							msg.arg1 = R.string.msgErrNotRights;
							break;
						case 5:
						case 80:
						case 81:
							msg.arg1 = R.string.msgErrNonExecutedCmd;
							break;
						case 16:                     // Temporarily forbidden
							msg.arg1 = R.string.msgErrTemporaryDenied;
							break;
						// Code 96 restarts the app, and arg1 = -1 then skips both the message and
						// the unlock below, so the inputs stay locked.
						case 96:
							((MainActivity)fragment.getActivity()).ManualRestartApp();
							msg.arg1 = -1;
							break;
						default:
							msg.arg1 = R.string.msgSystemErr;
							break;
					}
				}
				else
					msg.arg1 = R.string.msgErrInQuery;
			}
			else
				msg.arg1 = R.string.msgErrInQuery;
			if (msg.arg1 != -1) {
				fragment.shoMsgCB.showMsg(msg.arg1);
				Globals.controlWaitBar(fragment.imgvWait, false);
				fragment.enableAllElements(true);
			}
        }
	};

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		TextView tvPhoneNumRights = view.findViewById(R.id.tvPhoneNumRights);
		tvPhoneNumRights.setText(R.string.tvPhoneNumRights);
		
		// Focus goes to the number field once the view exists.
		etPhoneNum.requestFocus();
	}

    CompoundButton.OnCheckedChangeListener onCBCheckedChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        	setEditMode(true);
        }
    };
    
	/**
	 * After trimming, a number passes if it matches either pattern; the first one is a plus sign
	 * followed by 9 to 18 digits, so "+123456789" passes and "123456789" fails. A failure also
	 * sets the error text on the field itself.
	 */
	private boolean isValidPhoneNumber() {
		boolean isValid = true;
    	String number = etPhoneNum.getText().toString().trim();
		if (!number.matches("^[+][0-9]{9,18}$") && !number.matches(""))
			isValid = false;
		if (!isValid)
			etPhoneNum.setError(getString(R.string.msgErrPhoneNum));
		return isValid;
	}

	@SuppressLint("UseCompatLoadingForDrawables")
	private void setEditMode(boolean isEnabled) {
		btnSave.setEnabled(isEnabled);
		btnSave.setBackground(isEnabled ? getResources().getDrawable(R.drawable.view_btn_selector) : 
										  getResources().getDrawable(R.drawable.group_box_disable));
	}

	@SuppressLint("UseCompatLoadingForDrawables")
	private void enableAllElements(boolean isEnabled) {
		btnSave.setEnabled(isEnabled);
		btnSave.setBackground(isEnabled ? getResources().getDrawable(R.drawable.view_btn_selector) : 
										  getResources().getDrawable(R.drawable.group_box_disable));
		etPhoneNum.setEnabled(isEnabled);
		llInputsOutputsActivated.setEnabled(isEnabled);
	}

	/**
	 * Reaches SDPhonesFragment through the device settings fragment and passes the stored list
	 * position. If either fragment is missing, nothing is updated, but the screen still closes.
	 */
	private void updatePhoneInList(int index, String number, int settings) {
		SDDeviceSettingsFragment sdDevSettingsFragment = ((MainActivity)getActivity()).getSDDevSettingsFragment();
		if (sdDevSettingsFragment != null) {
			SDPhonesFragment sdPhonesFragment = sdDevSettingsFragment.getSDPhonesFragment();
			if (sdPhonesFragment != null)
				sdPhonesFragment.updatePhoneNum(index, number, settings, itemListPosition);
		}
		getActivity().onBackPressed();
	}
	
}
