/*
 * Shows one alarm object's groups in a list, above an "all groups" row of four mode buttons
 * (disarmed, stay, sleep, armed), and sends mode changes to the server. A click on the top row, or
 * on a list row through the adapter callbacks, calls setGroupMode, which posts a group mask and a
 * mode. The response is passed as a Message bundle to SetGroupModeHandler. The handler maps the
 * server's errCode to a message and, on error, restores the previous state through setOldState.
 * refresh rebuilds or merges the list from a MainInfo.Objs and works out the top-row state. The
 * click handlers, refresh, refreshAllGrBtns and checkAndStopProcess share allGrInAction,
 * allGrTSClicked and lastState.
 */
package com.GarmeTra.SGControl;

import adapter.SGGroupsListAdapter;

import android.app.ProgressDialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SGGroupsFragment extends Fragment implements SGGroupsListAdapter.customBtnSetGroupModeListner, SGGroupsListAdapter.customBtnZonesListner {
	/**
	 * Holds the fragment only through a weak reference, so a late response cannot reach a fragment
	 * that is gone.
	 */
	private final SetGroupModeHandler mSetGroupModeHandler = new SetGroupModeHandler(this);
	private ImageButton allGrDisarmedBtn;
	private ImageButton allGrStayBtn;
	private ImageButton allGrSleepBtn;
	private ImageButton allGrArmedBtn;
	private LinearLayout llItem;
	/**
	 * Set by a top-row click; with allGrTSClicked it marks the top row as busy for up to 20000 ms
	 * in refreshAllGrBtns and checkAndStopProcess.
	 */
	private boolean allGrInAction;
	private long allGrTSClicked;
	/**
	 * The mode shared by all groups at the last refresh (0 to 3), or -1 when they differ; it is
	 * sent as lastMode so that a failed request can roll back to it.
	 */
	private int lastState;
	private ListView lvGroups;
	private TextView txtAllGroupsZones;
	private SGGroupsListAdapter listAdapter;
	private MainInfo.Objs currObj;
	/**
	 * Created in onCreateView and cancelled by SetGroupModeHandler when a response arrives.
	 */
	public volatile ProgressDialog mDialog;
	private LinearLayout llAllGroupsTop;

	/**
	 * Row mode buttons in the adapter report here; position is the group number passed on to the
	 * handler.
	 */
	@Override
	public void onButtonClickListener(int position, int mask, int groupMode, int lastMode) {
		setGroupMode(position, mask, groupMode, lastMode);
	}

	/**
	 * position is 0 for the all-groups row and a group id for a list row; lastMode travels with
	 * the response so setOldState can restore it.
	 */
	private void setGroupMode(final int position, int mask, final int groupMode, final int lastMode) {
		 try {
			RequestParams rParams = new RequestParams();
			rParams.put("", mask);
			rParams.put("", groupMode);

			AsyncHttpClient client = new AsyncHttpClient();
			// Times are in milliseconds: 30 s for the response and 5 s to connect.
			client.setTimeout(30000);
			client.setConnectTimeout(5000);
			client.setURLEncodingEnabled(true);

			// The activity's session id goes in as the Cookie header, so the request runs in the
			// logged-in session.
			client.addHeader("Cookie", ((MainActivity)getActivity()).getSessionID());

			// The URL comes from a format template filled with the host and the API path.
			client.post(String.format(Globals.HexDecryptString(""), "https://cloud.service.example", "android/v2_0"), rParams, new AsyncHttpResponseHandler() {
					// Packs the outcome into a Bundle for the handler; number identifies the group
					// (0 for all groups), and lastMode comes from the enclosing parameter.
					private void threadMsg(boolean success, String msg, int number, int mode) {
						Message msgObj = mSetGroupModeHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putBoolean("success", success);
						b.putString("msg", msg);
						b.putInt("number", number);
						b.putInt("lastMode", lastMode);

						msgObj.setData(b);
						mSetGroupModeHandler.sendMessage(msgObj);
					}
					@Override
					public void onSuccess(int status, Header[] h, byte[] res) {
						// The response body is decoded with the platform default charset and
						// parsed as JSON later, in handleMessage.
						threadMsg(true, new String(res),position,groupMode);
					}
					@Override
					public void onFailure(int status, Header[] h, byte[] res, Throwable error) {
						// On failure the exception text is sent as msg, but the handler only reads
						// success and reports a generic query error.
						threadMsg(false, error.getMessage(),position,groupMode);
					}
			});
		} catch (Exception e) {
		}
	}

    /**
     * A static class with a weak reference, so a queued message does not keep the fragment alive;
     * it is built on the thread that creates the fragment.
     */
    private static class SetGroupModeHandler extends Handler 
    {
    	private final WeakReference<SGGroupsFragment> WDGroupsFragment; 

    	SetGroupModeHandler(SGGroupsFragment fragment) { 
    		WDGroupsFragment = new WeakReference<>(fragment);
    	} 

    	@Override
    	public void handleMessage(Message msg) 
    	{ 
    		// -1 means there is no error to show and nothing to roll back.
    		int errMsg = -1;
    		
    		SGGroupsFragment fragment = WDGroupsFragment.get(); 
    		if (fragment != null) {
    			// The dialog is cancelled first, even when the activity is gone or threads are
    			// suspended.
    			fragment.mDialog.cancel();
    			// The response is dropped when the fragment is detached or the activity has set
    			// suspendAllThreads.
    			if (fragment.getActivity() != null && !((MainActivity)fragment.getActivity()).suspendAllThreads) {
		    		boolean success = msg.getData().getBoolean("success");
		    		String message = msg.getData().getString("msg");
		    		int number = msg.getData().getInt("number");
		    		int lastMode = msg.getData().getInt("lastMode");
		
		    		if (success) { //ok
		    			MainInfo mInfo = Globals.getDataByJSON(message);
		    			if (mInfo != null) {
		    				// Any code not listed below falls to the generic system error. For
		    				// example, errCode 6 for group 3 gives msgErrOpenZoneInGroup, while
		    				// errCode 6 for group 0 gives msgErrOpenZoneAllGroup.
		    				switch(mInfo.errCode) {
		    					case 0: 
		    						errMsg = -1;
		    						break;																																																			
		    					case 16:
		    						errMsg = R.string.msgErrTemporaryDenied;
		    						break;
		    					case 17:
		    						errMsg = R.string.msgErrModeNotSet;
		    						break;
		    					case 96:
		    						//Restart the app on server request
		    						((MainActivity)fragment.getActivity()).ManualRestartApp();
		    						// After a restart request no message is shown and no state is
		    						// rolled back.
		    						errMsg = -1;
		    						break;
		    					case 6:
		    						if (number>0)
		    							errMsg = R.string.msgErrOpenZoneInGroup;
		    						else
		    							errMsg = R.string.msgErrOpenZoneAllGroup;
		    						break;
		    					case 2:
		    						errMsg = R.string.msgErrNotRights;
		    						break;
		    					case 80:
		    					case 5:
		    					case 81:
		    						errMsg = R.string.msgErrNonExecutedCmd;
		    						break;
		    					default: errMsg=R.string.msgSystemErr; break;
		    				}
		    				
		    				// On error the message gets the group label and number in front when
		    				// number is above 0, e.g. the group string, then "2: ", then the text;
		    				// the button or row is then reset to lastMode.
		    				if (errMsg != -1) {
			    				((MainActivity)fragment.getActivity()).nullObjTSChanges();
		    					((MainActivity)fragment.getActivity()).showMsg((number>0)?fragment.getString(R.string.group)+ number + ": " + fragment.getString(errMsg):fragment.getString(errMsg));
			    				fragment.setOldState(number, lastMode);	
		    				}
		    			} else {
		    				((MainActivity)fragment.getActivity()).showMsg(fragment.getString(R.string.msgErrInQuery));
		    				fragment.setOldState(number, lastMode);
		    			}
		    		} else {
		    			((MainActivity)fragment.getActivity()).showMsg(fragment.getString(R.string.msgErrInQuery));
		    			fragment.setOldState(number, lastMode);
		    		}
    			}
    		}
    	}         
    } 

	@Override
	public void onButtonViewZonesClickListener(int position) {
		// Opens the zones screen filtered to this row's group, passing the current object along.
		Bundle b = new Bundle();
		b.putInt("groupID", position);
		b.putParcelable("selectedObj", currObj);

		((MainActivity)getActivity()).switchFragment(new SGZonesFragment(), b, "SG_ZONES_FRAGMENT", true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, 
			final ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sg_fragment_groups, container, false); 
		mDialog = new ProgressDialog(getContext());
		mDialog.setCancelable(false);

		llAllGroupsTop = (LinearLayout)view.findViewById(R.id.llAllGroupsTop);

		((LinearLayout)view.findViewById(R.id.llAllGroups)).addView(
				llItem = (LinearLayout)LayoutInflater.from(this.getContext()).inflate(R.layout.control_group_mode, (ViewGroup)view, false)
		);

		// The four top-row buttons live in the control_group_mode row that was just added to
		// llAllGroups.
		allGrDisarmedBtn = llItem.findViewById(R.id.imgBtnDisarmed);
		allGrStayBtn = llItem.findViewById(R.id.imgBtnStay);
		allGrSleepBtn = llItem.findViewById(R.id.imgBtnSleep);
		allGrArmedBtn = llItem.findViewById(R.id.imgBtnArmed);
		ImageButton btnViewZones = view.findViewById(R.id.btnViewZones);
		txtAllGroupsZones = (TextView)view.findViewById(R.id.txtAllGrActiveZonesInfo);
		lvGroups = view.findViewById(R.id.lvGroups);
		lvGroups.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		// Reset on each view creation, so a new view never starts as busy.
		allGrInAction = false;
		allGrTSClicked = 0;
		lastState = 0;
		
		//Click on img button
		btnViewZones.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				// groupID 0 opens the zones of all groups.
				b.putInt("groupID", 0);
				b.putParcelable("selectedObj", currObj);

				((MainActivity)getActivity()).switchFragment(new SGZonesFragment(), b, "SG_ZONES_FRAGMENT", true);
			}
		});
		
		allGrDisarmedBtn.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				AnimationDrawable animDrawable;
				
				// The tag holds the drawable id now shown; a click is ignored while this button is
				// blinking or is already the active mode.
				int tag = (int)allGrDisarmedBtn.getTag();
				if (tag == R.drawable.disarmed_blink || tag == Globals.groupImg_active[0])
					return;

				// All buttons are set to inactive, then the image of this one is cleared so its
				// blinking background animation shows.
				disableAllBtns();
				allGrDisarmedBtn.setImageResource(0);
				allGrDisarmedBtn.setBackgroundResource(R.drawable.disarmed_blink);
				allGrDisarmedBtn.setTag(R.drawable.disarmed_blink);
				animDrawable = (AnimationDrawable)allGrDisarmedBtn.getBackground();
				animDrawable.start();
				allGrInAction = true;
				allGrTSClicked = System.currentTimeMillis();

				// The mask covers every group of the object, and 0 as the number marks an
				// all-groups request; mode 0 is disarmed.
				int mask = getMaskGroups();
				setGroupMode(0,mask,0, lastState);
			} 
		});
		
		allGrStayBtn.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) { 
				AnimationDrawable animDrawable;
				
				int tag = (int)allGrStayBtn.getTag();
				// Same flow as disarmed, for mode 1 (stay).
				if (tag == R.drawable.armstay_blink || tag == Globals.groupImg_active[1])
					return;
				
				disableAllBtns();
				allGrStayBtn.setImageResource(0);
				allGrStayBtn.setBackgroundResource(R.drawable.armstay_blink);
				allGrStayBtn.setTag(R.drawable.armstay_blink);
				animDrawable = (AnimationDrawable)allGrStayBtn.getBackground();
				animDrawable.start();
				allGrInAction = true;
				allGrTSClicked = System.currentTimeMillis();

				int mask = getMaskGroups();
				setGroupMode(0,mask,1,lastState);
			}
		});
		
		allGrSleepBtn.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) { 
				AnimationDrawable animDrawable; 
				
				int tag = (int)allGrSleepBtn.getTag();
				// Same flow, for mode 2 (sleep).
				if (tag == R.drawable.armsleep_blink || tag == Globals.groupImg_active[2])
					return;
				
				disableAllBtns();
				allGrSleepBtn.setImageResource(0);
				allGrSleepBtn.setBackgroundResource(R.drawable.armsleep_blink);
				allGrSleepBtn.setTag(R.drawable.armsleep_blink);
				animDrawable = (AnimationDrawable)allGrSleepBtn.getBackground();
				animDrawable.start();
				allGrInAction = true;
				allGrTSClicked = System.currentTimeMillis();

				int mask = getMaskGroups();
				setGroupMode(0,mask,2,lastState);
			}
		});
		
		allGrArmedBtn.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) { 
				AnimationDrawable animDrawable; 
				
				int tag = (int)allGrArmedBtn.getTag();
				// Same flow, for mode 3 (armed).
				if (tag == R.drawable.armed_blink || tag == Globals.groupImg_active[3])
					return;
				
				disableAllBtns();
				allGrArmedBtn.setImageResource(0);
				allGrArmedBtn.setBackgroundResource(R.drawable.armed_blink);
				allGrArmedBtn.setTag(R.drawable.armed_blink);
				animDrawable = (AnimationDrawable)allGrArmedBtn.getBackground();
				animDrawable.start(); 
				allGrInAction = true;
				allGrTSClicked = System.currentTimeMillis();

				int mask = getMaskGroups();
				setGroupMode(0,mask,3,lastState);
			} 
		});
		
		// On first creation the object comes from the activity; after recreation
		// onViewStateRestored loads it from the saved state.
		if (savedInstanceState == null) {
			currObj = ((MainActivity)getActivity()).getObjInfo();
			refresh(currObj, true);
		}

		return view; 
	}
	
	//Save selected object
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("selectedObj", currObj);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// Restores the object saved in onSaveInstanceState and rebuilds the list from it.
		if (savedInstanceState != null) {
			MainInfo.Objs obj = savedInstanceState.getParcelable("selectedObj");
			currObj = obj;
			refresh(obj, true);
		}
	}

	/**
	 * Sets inactive images and matching tags, so the tag checks in the click handlers see no
	 * button as active.
	 */
	private void disableAllBtns() {
		allGrDisarmedBtn.setImageResource(Globals.groupImg_inactive[0]);
		allGrDisarmedBtn.setTag(Globals.groupImg_inactive[0]);
		
		allGrStayBtn.setImageResource(Globals.groupImg_inactive[1]);
		allGrStayBtn.setTag(Globals.groupImg_inactive[1]);

		allGrSleepBtn.setImageResource(Globals.groupImg_inactive[2]);
		allGrSleepBtn.setTag(Globals.groupImg_inactive[2]);

		allGrArmedBtn.setImageResource(Globals.groupImg_inactive[3]);
		allGrArmedBtn.setTag(Globals.groupImg_inactive[3]);
	}
	
	/**
	 * currObj is stored even when null. Clearing images, tags and backgrounds stops any blink
	 * animation before the new state is drawn. isFirst rebuilds the adapter; otherwise rows are
	 * merged in place.
	 */
	public void refresh(MainInfo.Objs selectedObj, boolean isFirst) {
		currObj = selectedObj;
		if (selectedObj == null) return;
		
		allGrDisarmedBtn.setImageResource(0);
		allGrDisarmedBtn.setTag(0);
		allGrStayBtn.setImageResource(0);
		allGrStayBtn.setTag(0);
		allGrSleepBtn.setImageResource(0);
		allGrSleepBtn.setTag(0);
		allGrArmedBtn.setImageResource(0);
		allGrArmedBtn.setTag(0);
		
		allGrDisarmedBtn.setBackgroundResource(0);
		allGrStayBtn.setBackgroundResource(0);
		allGrSleepBtn.setBackgroundResource(0);
		allGrArmedBtn.setBackgroundResource(0);
	
		if (isFirst) {
			if (listAdapter != null) {
				listAdapter.clear();
				listAdapter = null;
			}
		
			listAdapter = new SGGroupsListAdapter(getActivity(), selectedObj.groupList, selectedObj.zoneList);
			// Rows are kept in id order by the adapter's idCompare.
			listAdapter.sort(listAdapter.idCompare);
			listAdapter.setCustomBtnSetGroupModeListner(this);
			listAdapter.setCustomBtnZonesListner(this);
			lvGroups.setAdapter(listAdapter);
		} else {
			refreshGroupsData(selectedObj.groupList, selectedObj.zoneList);
		}

		setgrNames(selectedObj.groupList);
		
		// The all-groups row only shows when the object has more than one group.
		llAllGroupsTop.setVisibility(View.GONE);
		if (selectedObj.groupList.size() > 1) {
			llAllGroupsTop.setVisibility(View.VISIBLE);
			int activeZones = MainInfo.countActiveZones(selectedObj.zoneList, 0);
			MainInfo.countInfoZones(selectedObj.zoneList, 0);
			txtAllGroupsZones.setText((activeZones > 0) ? ((activeZones== 1) ?
					getString(R.string.txtActiveZones_1,String.valueOf(activeZones)):getString(R.string.txtActiveZones,String.valueOf(activeZones))) :
					getString(R.string.txtNoActiveZones));
		
			// The low two bits of each status give the mode. Statuses 5 and 1 both give 1, so the
			// shared state is 1; modes 0 and 2 differ, so the loop stops at -1.
			int lastStateGr = -1;
			int currState=-1,g=0;
			
			while ( g<selectedObj.groupList.size()) {
				currState = selectedObj.groupList.get(g).status & 3;
	
				//refresh top allgroup row
				if ((lastStateGr != -1) && (currState != lastStateGr)) {
					lastStateGr = -1;
					break;
				} else
					lastStateGr = currState;
				g++;
			}
	
			allGrDisarmedBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
			allGrStayBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
			allGrSleepBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
			allGrArmedBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
	
			// This must run before lastState is overwritten, because refreshAllGrBtns compares the
			// new state with the old one.
			refreshAllGrBtns(allGrInAction, lastStateGr);
			lastState = lastStateGr;
		}
	}
	
	/**
	 * Merges by id: matching rows take the new status and text in place, unknown groups are added,
	 * and rows missing from the update are removed; the list is re-sorted only when it changed.
	 */
	private void refreshGroupsData(ArrayList<MainInfo.DeviceStatus> updGroups, ArrayList<MainInfo.DeviceStatus> updZones) {
		if (listAdapter == null) return;
		
		boolean needSort = false;
		listAdapter.setZonesList(updZones);

		for (int i=0;i<updGroups.size();i++) {
			MainInfo.DeviceStatus gr = updGroups.get(i);
			boolean flag = false;

			for (int j=0;j<listAdapter.getCount();j++) {
				MainInfo.DeviceStatus ds = listAdapter.getItem(j);

				if (ds != null) {
					if (gr.id == ds.id) {
						ds.status = gr.status;
						ds.text = gr.text;
						flag = true;
					}
				}
			}

			if (!flag) {
				listAdapter.add(gr);
				needSort = true;
			}
		}

		for (int j=0;j<listAdapter.getCount();j++) {
			MainInfo.DeviceStatus ds = listAdapter.getItem(j);

			boolean flag = false;
			for (int i=0;i<updGroups.size();i++) {
				MainInfo.DeviceStatus gr = updGroups.get(i);
				if (ds!= null && ds.id == gr.id) {
					flag = true;
					break;
				}
			}
			if (!flag) {
				listAdapter.remove(ds);
				needSort = true;
				// Steps back after a removal so the item that moved into slot j is not skipped.
				j--;
			}
		}

		if (needSort)
			listAdapter.sort(listAdapter.idCompare);

		// Redraws the rows, because status and text were changed inside existing items.
		lvGroups.invalidateViews();
	}
	
	/**
	 * Slots are indexed by id-1, so ids must be 1 to 8 (id 3 goes to index 2); slots of missing
	 * groups stay null.
	 */
	private void setgrNames(ArrayList<MainInfo.DeviceStatus> groupList) {
		int i=0;
		
		String grNames[] = new String[8];
		while ( i < groupList.size() ) {
			MainInfo.DeviceStatus dStatus = groupList.get(i);
			grNames[dStatus.id-1]=dStatus.text;
			i++;
		}
		((MainActivity)getActivity()).setGroupsNames(grNames);
	}
	
	/**
	 * Redraws the list while any row has a request pending.
	 */
	public void checkAndStopProcess() {
		if (listAdapter != null && lvGroups != null && listAdapter.getGroupInProcess()) {
			lvGroups.invalidateViews();
		}

		if (allGrInAction) {
			// Once a top-row click is over 20000 ms old, the view is refreshed from currObj
			// without rebuilding the adapter.
			if ((System.currentTimeMillis() - allGrTSClicked) > 20000L)
				refresh(currObj, false);
		}
	}

	/**
	 * Passes id-1 of each group to Globals.SET_BIT to build the mask sent with all-groups
	 * requests; with no object or group list it returns 0.
	 */
	private int getMaskGroups()	{
		int ret = 0;
		if (currObj != null && currObj.groupList != null) {
			for (int i=0;i<currObj.groupList.size();i++)
				ret = Globals.SET_BIT(ret,currObj.groupList.get(i).id-1);
		}
		
		return ret;
	}

	/**
	 * number 0 redraws the top row as idle at oldValue; otherwise the matching row gets oldValue
	 * as its status, its inAction flag is cleared, and the list is redrawn.
	 */
	private void setOldState(int number, int oldValue) {
		if (number == 0)
			refreshAllGrBtns(false, oldValue);
		else {
			if (listAdapter != null) {
				for (int i=0;i<listAdapter.getCount();i++) {
					MainInfo.DeviceStatus ds = listAdapter.getItem(i);
					if (ds != null && number == ds.id) {
						ds.status = oldValue;
						ds.inAction = false;
					}
				}
				if (lvGroups != null)
					lvGroups.invalidateViews();
			}
		}
	}

	/**
	 * Each button shows its active image only when state equals its mode; state -1 leaves all four
	 * inactive, and state 2 lights only sleep. Each tag gets the drawable chosen from state.
	 */
	private void refreshAllGrBtns(boolean isAction, int state) {
		int drw = Globals.groupImg_inactive[0];
		boolean needCheckOthers = false;

		if (state == -1)
			drw = Globals.groupImg_inactive[0];
		else if (state == 0)
			drw = Globals.groupImg_active[0];
		else
			drw = Globals.groupImg_inactive[0];

		// This branch is taken only while a click is under 20000 ms old and state equals
		// lastState; when it is not taken, isAction is cleared for the buttons that follow.
		if (isAction && state == lastState && (System.currentTimeMillis() - allGrTSClicked) <= 20000L) {
			allGrDisarmedBtn.setImageResource((lastState == -1) ? Globals.groupImg_inactive[0] : ((state == 0) ? Globals.groupImg_active[0] : Globals.groupImg_inactive[0]));
		} else {
			allGrDisarmedBtn.setImageResource(drw);
			isAction = false;
		}
		allGrDisarmedBtn.setTag(drw);

		if (state == -1)
			drw = Globals.groupImg_inactive[1];
		else if (state == 1)
			drw = Globals.groupImg_active[1];
		else
			drw = Globals.groupImg_inactive[1];

		if (isAction && state == lastState && (System.currentTimeMillis() - allGrTSClicked) <= 20000L) {
			allGrStayBtn.setImageResource((lastState == -1) ? Globals.groupImg_inactive[1] : ((state == 1) ? Globals.groupImg_active[1] : Globals.groupImg_inactive[1]));
		} else {
			allGrStayBtn.setImageResource(drw);
			isAction = false;
		}
		allGrStayBtn.setTag(drw);

		if (state == -1)
			drw = Globals.groupImg_inactive[2];
		else if (state == 2)
			drw = Globals.groupImg_active[2];
		else
			drw = Globals.groupImg_inactive[2];

		// Success here sets needCheckOthers, which the armed button uses in place of isAction.
		if (isAction && state == lastState && (System.currentTimeMillis() - allGrTSClicked) <= 20000L) {
			allGrSleepBtn.setImageResource((lastState == -1) ? Globals.groupImg_inactive[2] : ((state == 2) ? Globals.groupImg_active[2] : Globals.groupImg_inactive[2]));
			needCheckOthers = true;
		} else {
			allGrSleepBtn.setImageResource(drw);
		}
		allGrSleepBtn.setTag(drw);

		if (state == -1)
			drw = Globals.groupImg_inactive[3];
		else if (state == 3)
			drw = Globals.groupImg_active[3];
		else
			drw = Globals.groupImg_inactive[3];

		if (needCheckOthers && state == lastState && (System.currentTimeMillis() - allGrTSClicked) <= 20000L) {
			allGrArmedBtn.setImageResource((lastState == -1) ? Globals.groupImg_inactive[3] : ((state == 3) ? Globals.groupImg_active[3] : Globals.groupImg_inactive[3]));
		} else
			allGrArmedBtn.setImageResource(drw);
		allGrArmedBtn.setTag(drw);
	}
}
