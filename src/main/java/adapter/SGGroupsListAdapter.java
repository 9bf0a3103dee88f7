/*
 * Binds alarm-panel group records to list rows, each showing the group name with its mode, a count
 * of active zones, four mode buttons, a zones button and a bypass icon. getView takes the mode
 * from the low two bits of status and an alarm flag from bit 0x04, and looks up a separately held
 * zone list for zone counts and bypass state. A mode-button click must pass a debounce shared by
 * the whole adapter; it then greys all four buttons, starts a blinking background on the clicked
 * one, marks the record in action and reports the request to the registered listener. The blinking
 * lasts until a later bind sees a new status or 20000 ms have passed, and getGroupInProcess
 * reports records still marked after that time.
 */
package adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.GarmeTra.SGControl.Globals;
import com.GarmeTra.SGControl.MainInfo;
import com.GarmeTra.SGControl.MainInfo.DeviceStatus;
import com.GarmeTra.SGControl.MainInfo.DeviceStatus.TZoneStatus;
import com.GarmeTra.SGControl.R;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Displays the list handed to the superclass, while originalData keeps its own list for
 * getGroupInProcess and zonesArr is used only for zone counts and bypass checks.
 */
public class SGGroupsListAdapter extends ArrayAdapter<DeviceStatus> {

    /**
     * Time of the last accepted mode click, shared by all rows; it is null until the first click,
     * so checkSetModeTS accepts that click.
     */
    private Long lastSetModeTS;
    /**
     * Row position of the last accepted mode click; a click on another row does not wait out the
     * 2000 ms.
     */
    private int lastItemPosSetMode;

    /**
     * Orders records by ascending id and returns only -1, 0 or 1; for example, ids 2 and 5 give
     * -1.
     */
    public Comparator<DeviceStatus> idCompare = new Comparator<DeviceStatus>() {
        @Override
        public int compare(DeviceStatus dev1, DeviceStatus dev2) {
            return (dev1.id < dev2.id) ? -1 : (dev1.id == dev2.id ? 0 : 1);
        }
    };

    public interface customBtnSetGroupModeListner {
        /**
         * Receives a mode request: the group id, a GroupsBits value computed from id - 1, the mode
         * index 0 to 3 in button order disarmed, stay, sleep, armed, and the record's raw status
         * from before the click, alarm bit included.
         */
        void onButtonClickListener(int id, int GroupsBits, int mode, int lastStatus);
    }

    public interface customBtnZonesListner {
        /**
         * Receives a group id from either the zones button or the bypass icon.
         */
        void onButtonViewZonesClickListener(int groupID);
    }

    /**
     * Either listener may stay null; each click handler checks it and does nothing when it is
     * null.
     */
    private customBtnSetGroupModeListner customBtnGrModeListner;
    private customBtnZonesListner customBtnZonesListner;

    public void setCustomBtnSetGroupModeListner(customBtnSetGroupModeListner listener) {
        this.customBtnGrModeListner = listener;
    }

    public void setCustomBtnZonesListner(customBtnZonesListner listener) {
        this.customBtnZonesListner = listener;
    }

    private final Context context;
    private final ArrayList<DeviceStatus> originalData;

    private ArrayList<DeviceStatus> zonesArr;

    /**
     * groups becomes the list ArrayAdapter displays, while originalData is a new ArrayList holding
     * the same record objects, so inAction flags set by clicks are seen through both; zones is
     * kept by reference.
     */
    public SGGroupsListAdapter(Context context, ArrayList<DeviceStatus> groups, ArrayList<DeviceStatus> zones) {
        super(context, R.layout.sg_list_groups, groups);

        this.context = context;
        this.originalData = new ArrayList<DeviceStatus>(groups);
        this.zonesArr = zones;
    }

    // holder for getView
    static class ViewHolder {
        TextView txtItem;
        ImageButton imgBtnDisarmed, imgBtnStay, imgBtnSleep, imgBtnArmed;
        TextView txtOpenZonesInfo;
        ImageButton btnViewZones;
        ImageView imgBypass;
        /**
         * Status last bound into this row view. Because views are recycled, it belongs to the
         * view, not to a record, so binding a different record with another status also counts as
         * a change and ends the blinking.
         */
        int lastState;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        ViewHolder holder;

        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.sg_list_groups, null, true);

            holder = new ViewHolder();
            holder.txtItem = (TextView) rowView.findViewById(R.id.txtItem);

            holder.txtOpenZonesInfo = (TextView) rowView.findViewById(R.id.txtOpenZonesInfo);

            holder.btnViewZones = (ImageButton) rowView.findViewById(R.id.btnViewZones);
            holder.imgBypass = (ImageView) rowView.findViewById(R.id.imgBypass);

            LinearLayout ll_control = (LinearLayout) rowView.findViewById(R.id.llListAllGroups);
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            // Inflated with parent only for its layout parameters, then added into
            // llListAllGroups; this happens only when the row is created, so a reused row never
            // gets a second strip.
            LinearLayout objXMLLinearLayout = (LinearLayout) layoutInflater.inflate(R.layout.control_group_mode, parent,
                    false);
            ll_control.addView(objXMLLinearLayout);

            holder.imgBtnDisarmed = (ImageButton) objXMLLinearLayout.findViewById(R.id.imgBtnDisarmed);
            holder.imgBtnStay = (ImageButton) objXMLLinearLayout.findViewById(R.id.imgBtnStay);
            holder.imgBtnSleep = (ImageButton) objXMLLinearLayout.findViewById(R.id.imgBtnSleep);
            holder.imgBtnArmed = (ImageButton) objXMLLinearLayout.findViewById(R.id.imgBtnArmed);

            holder.lastState = 0;

            // The holder travels with the view so later binds skip every findViewById lookup.
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        final DeviceStatus item = getItem(position);
        if (item != null) {
            // get group text and status
            int status = item.status & 0x03;
            boolean alarm = (item.status & 0x04) != 0;
            boolean bypassZoneInGroup = haveBypassZone(item.id);

            // Mode 3 with at least one bypassed zone in the group shows armed_bypass instead of
            // groupMode[3]; the mask means groupMode needs four entries.
            holder.txtItem.setText(context.getResources().getString(R.string.groupName, item.text, item.id)
                    + " - "
                    + ((status == 3 && bypassZoneInGroup) ? context.getResources().getString(R.string.armed_bypass)
                    : (context.getResources().getStringArray(R.array.groupMode)[status])));

            // A count of 1 picks the singular string, more than 1 the plural one, and 0 or less
            // the no-active-zones text.
            int activeZones = MainInfo.countActiveZones(zonesArr, item.id);
            holder.txtOpenZonesInfo
                    .setText(activeZones > 0 ?
                            (activeZones == 1 ? context.getResources().getString(R.string.txtActiveZones_1,
                                    String.valueOf(activeZones)) :
                                    context.getResources().getString(R.string.txtActiveZones, String.valueOf(activeZones)))
                            : context.getResources().getString(R.string.txtNoActiveZones));

            holder.imgBtnDisarmed.setScaleType(ScaleType.FIT_CENTER);
            holder.imgBtnStay.setScaleType(ScaleType.FIT_CENTER);
            holder.imgBtnSleep.setScaleType(ScaleType.FIT_CENTER);
            holder.imgBtnArmed.setScaleType(ScaleType.FIT_CENTER);

            // Shown only when some zone of this group is bypassed; its click goes to the same
            // zones listener as btnViewZones.
            holder.imgBypass.setVisibility(bypassZoneInGroup ? View.VISIBLE : View.GONE);

            // init images
            int on = Globals.groupImg_active[0];
            // Each button gets its active image only when the mode equals its index; for example,
            // status 2 lights only the sleep button.
            if (status == 0)
                on = Globals.groupImg_active[0];
            else
                on = Globals.groupImg_inactive[0];

            // A clicked button keeps its blinking background until the mode changes, the row is
            // bound with a new status, or 20000 ms pass since the click. Any of these redraws the
            // image, drops the blinking background and clears inAction. The same rule repeats for
            // each of the four buttons.
            if (!item.inAction || status != holder.lastState
                    || (System.currentTimeMillis() - item.tsClicked) > 20000L) {
                holder.imgBtnDisarmed.setImageResource(on);
                holder.imgBtnDisarmed.setBackgroundResource(0);
                // Clearing the flag here makes the same test true for the next three buttons, and
                // when the test is false here nothing changes before them, so all four buttons
                // agree.
                item.inAction = false;
            }

            // The tag receives the computed image even when the blinking background was kept, so
            // after a rebind the click guard compares against this image, not the blink drawable.
            holder.imgBtnDisarmed.setTag(R.id.tagGroupsStatus, on);
            holder.imgBtnDisarmed.setTag(R.id.tagGroupsID, item.id);

            // Position, holder and record are stored on the button because the click listeners
            // read them from the clicked view, not from variables of this bind.
            holder.imgBtnDisarmed.setTag(R.id.tagGroupsItemPos, position);
            holder.imgBtnDisarmed.setTag(R.id.tagGroupsViewH, holder);
            holder.imgBtnDisarmed.setTag(R.id.tagGroupInfoData, item);
            // ====================================
            if (status == 1)
                on = Globals.groupImg_active[1];
            else
                on = Globals.groupImg_inactive[1];

            if (!item.inAction || status != holder.lastState
                    || (System.currentTimeMillis() - item.tsClicked) > 20000L) {
                holder.imgBtnStay.setImageResource(on);
                holder.imgBtnStay.setBackgroundResource(0);
                item.inAction = false;
            }
            holder.imgBtnStay.setTag(R.id.tagGroupsStatus, on);
            holder.imgBtnStay.setTag(R.id.tagGroupsID, item.id);

            holder.imgBtnStay.setTag(R.id.tagGroupsItemPos, position);
            holder.imgBtnStay.setTag(R.id.tagGroupsViewH, holder);
            holder.imgBtnStay.setTag(R.id.tagGroupInfoData, item);

            // ====================================
            if (status == 2)
                on = Globals.groupImg_active[2];
            else
                on = Globals.groupImg_inactive[2];

            if (!item.inAction || status != holder.lastState
                    || (System.currentTimeMillis() - item.tsClicked) > 20000L) {
                holder.imgBtnSleep.setImageResource(on);
                holder.imgBtnSleep.setBackgroundResource(0);
                item.inAction = false;
            }
            holder.imgBtnSleep.setTag(R.id.tagGroupsStatus, on);
            holder.imgBtnSleep.setTag(R.id.tagGroupsID, item.id);

            holder.imgBtnSleep.setTag(R.id.tagGroupsItemPos, position);
            holder.imgBtnSleep.setTag(R.id.tagGroupsViewH, holder);
            holder.imgBtnSleep.setTag(R.id.tagGroupInfoData, item);

            // ====================================
            if (status == 3)
                on = Globals.groupImg_active[3];
            else
                on = Globals.groupImg_inactive[3];

            if (!item.inAction || status != holder.lastState
                    || (System.currentTimeMillis() - item.tsClicked) > 20000L) {
                holder.imgBtnArmed.setImageResource(on);
                holder.imgBtnArmed.setBackgroundResource(0);
                item.inAction = false;
            }
            holder.imgBtnArmed.setTag(R.id.tagGroupsStatus, on);
            holder.imgBtnArmed.setTag(R.id.tagGroupsID, item.id);

            holder.imgBtnArmed.setTag(R.id.tagGroupsItemPos, position);
            holder.imgBtnArmed.setTag(R.id.tagGroupsViewH, holder);
            holder.imgBtnArmed.setTag(R.id.tagGroupInfoData, item);
            // ====================================

            holder.btnViewZones.setTag(item.id);
            holder.imgBypass.setTag(item.id);
            // Recorded after all four buttons are decided, so the next bind of this view compares
            // against this status.
            holder.lastState = status;

            // Listeners are replaced on every bind, and each one works only from the tags of the
            // clicked view.
            holder.imgBtnDisarmed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (customBtnGrModeListner != null) {
                        int img = (int) v.getTag(R.id.tagGroupsStatus);
                        // The click is ignored when this button is already blinking or its mode is
                        // the current one, so repeated taps on the active mode send nothing.
                        if (img != R.drawable.disarmed_blink && img != Globals.groupImg_active[0]) {
                            // A rejected tap returns before any visual change or listener call.
                            if (!checkSetModeTS((int) v.getTag(R.id.tagGroupsItemPos)))
                                return;

                            // All four buttons are greyed first, then the clicked one loses its
                            // image so only its background shows; the blink drawable must be an
                            // AnimationDrawable for the cast below.
                            disableAllBtns((ViewHolder) v.getTag(R.id.tagGroupsViewH));
                            ((ImageButton) v).setImageResource(0);
                            v.setBackgroundResource(R.drawable.disarmed_blink);
                            v.setTag(R.id.tagGroupsStatus, R.drawable.disarmed_blink);
                            AnimationDrawable animation = (AnimationDrawable) v.getBackground();
                            animation.start();
                            DeviceStatus infoData = (DeviceStatus) v.getTag(R.id.tagGroupInfoData);
                            // Marks the shared record so the following binds keep the blink until
                            // 20000 ms pass or a new status arrives.
                            infoData.inAction = true;
                            infoData.tsClicked = System.currentTimeMillis();
                            // call the interface
                            int _id = (int) v.getTag(R.id.tagGroupsID);
                            // Sends mode 0 and the unmasked status as lastStatus.
                            customBtnGrModeListner.onButtonClickListener(_id,
                                    Globals.SET_BIT(0, _id - 1), 0, infoData.status);
                        }
                    }
                }
            });

            holder.imgBtnStay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (customBtnGrModeListner != null) {
                        int img = (int) v.getTag(R.id.tagGroupsStatus);
                        if (img != R.drawable.armstay_blink && img != Globals.groupImg_active[1]) {
                            if (!checkSetModeTS((int) v.getTag(R.id.tagGroupsItemPos)))
                                return;

                            disableAllBtns((ViewHolder) v.getTag(R.id.tagGroupsViewH));
                            ((ImageButton) v).setImageResource(0);
                            v.setBackgroundResource(R.drawable.armstay_blink);
                            v.setTag(R.id.tagGroupsStatus, R.drawable.armstay_blink);
                            AnimationDrawable animation = (AnimationDrawable) v.getBackground();
                            animation.start();
                            DeviceStatus infoData = (DeviceStatus) v.getTag(R.id.tagGroupInfoData);
                            infoData.inAction = true;
                            infoData.tsClicked = System.currentTimeMillis();
                            // call the interface
                            int _id = (int) v.getTag(R.id.tagGroupsID);
                            // Same steps as the disarmed handler, with the stay blink and mode 1.
                            customBtnGrModeListner.onButtonClickListener(_id,
                                    Globals.SET_BIT(0, _id - 1), 1, infoData.status);
                        }
                    }
                }
            });

            holder.imgBtnSleep.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (customBtnGrModeListner != null) {
                        int img = (int) v.getTag(R.id.tagGroupsStatus);
                        if (img != R.drawable.armsleep_blink && img != Globals.groupImg_active[2]) {
                            if (!checkSetModeTS((int) v.getTag(R.id.tagGroupsItemPos)))
                                return;

                            disableAllBtns((ViewHolder) v.getTag(R.id.tagGroupsViewH));
                            ((ImageButton) v).setImageResource(0);
                            v.setBackgroundResource(R.drawable.armsleep_blink);
                            v.setTag(R.id.tagGroupsStatus, R.drawable.armsleep_blink);
                            AnimationDrawable animation = (AnimationDrawable) v.getBackground();
                            animation.start();
                            DeviceStatus infoData = (DeviceStatus) v.getTag(R.id.tagGroupInfoData);
                            infoData.inAction = true;
                            infoData.tsClicked = System.currentTimeMillis();
                            // call the interface
                            int _id = (int) v.getTag(R.id.tagGroupsID);
                            // Same steps with the sleep blink and mode 2.
                            customBtnGrModeListner.onButtonClickListener(_id,
                                    Globals.SET_BIT(0, _id - 1), 2, infoData.status);
                        }
                    }
                }
            });

            holder.imgBtnArmed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (customBtnGrModeListner != null) {
                        int img = (int) v.getTag(R.id.tagGroupsStatus);
                        if (img != R.drawable.armed_blink && img != Globals.groupImg_active[3]) {
                            if (!checkSetModeTS((int) v.getTag(R.id.tagGroupsItemPos)))
                                return;

                            disableAllBtns((ViewHolder) v.getTag(R.id.tagGroupsViewH));
                            ((ImageButton) v).setImageResource(0);
                            v.setBackgroundResource(R.drawable.armed_blink);
                            v.setTag(R.id.tagGroupsStatus, R.drawable.armed_blink);
                            AnimationDrawable animation = (AnimationDrawable) v.getBackground();
                            animation.start();
                            DeviceStatus infoData = (DeviceStatus) v.getTag(R.id.tagGroupInfoData);
                            infoData.inAction = true;
                            infoData.tsClicked = System.currentTimeMillis();
                            // call the interface
                            int _id = (int) v.getTag(R.id.tagGroupsID);
                            // Same steps with the armed blink and mode 3.
                            customBtnGrModeListner.onButtonClickListener(_id,
                                    Globals.SET_BIT(0, _id - 1), 3, infoData.status);
                        }
                    }
                }
            });

            holder.btnViewZones.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (customBtnZonesListner != null) {
                        // The tag holds the group id set during binding.
                        customBtnZonesListner.onButtonViewZonesClickListener((int) v.getTag());
                    }
                }
            });

            holder.imgBypass.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (customBtnZonesListner != null) {
                        // Reports the same group id as the zones button.
                        customBtnZonesListner.onButtonViewZonesClickListener((int) v.getTag());
                    }
                }
            });

            // set color state alarm
            if (alarm) {
                // Set on every bind because a recycled row keeps the background of the record it
                // showed before.
                rowView.setBackgroundResource(R.drawable.alarm_group);
            } else {
                rowView.setBackgroundResource(R.drawable.maincolor);
            }

        }
        // When getItem returns null, the row is returned still showing whatever it was last bound
        // to.
        return rowView;
    }

    /**
     * Accepts a click if none was accepted yet, if it is on a different row, or if more than 2000
     * ms passed since the last accepted one. For example, row 3 at 0 ms is accepted, row 3 at 1500
     * ms is rejected, row 5 at 1600 ms is accepted, and row 5 at 3700 ms is accepted. A rejected
     * click leaves the stored time and position unchanged.
     */
    private boolean checkSetModeTS(int PosList) {
        Long ts = System.currentTimeMillis();
        if (lastSetModeTS == null || lastItemPosSetMode != PosList || (ts - lastSetModeTS) > 2000L) {
            lastItemPosSetMode = PosList;
            lastSetModeTS = ts;
        } else
            return false;
        return true;
    }

    /**
     * Sets each button's image and status tag to its inactive image, so no guard sees an active
     * mode; the calling handler then overrides its own button with the blink.
     */
    private void disableAllBtns(ViewHolder holder) {
        holder.imgBtnDisarmed.setImageResource(Globals.groupImg_inactive[0]);
        holder.imgBtnDisarmed.setTag(R.id.tagGroupsStatus, Globals.groupImg_inactive[0]);
        holder.imgBtnStay.setImageResource(Globals.groupImg_inactive[1]);
        holder.imgBtnStay.setTag(R.id.tagGroupsStatus, Globals.groupImg_inactive[1]);
        holder.imgBtnSleep.setImageResource(Globals.groupImg_inactive[2]);
        holder.imgBtnSleep.setTag(R.id.tagGroupsStatus, Globals.groupImg_inactive[2]);
        holder.imgBtnArmed.setImageResource(Globals.groupImg_inactive[3]);
        holder.imgBtnArmed.setTag(R.id.tagGroupsStatus, Globals.groupImg_inactive[3]);
    }

    /**
     * Only stores the list; rows show the new counts and bypass state on their next getView, which
     * this method does not trigger.
     */
    public void setZonesList(ArrayList<DeviceStatus> zonesArr) {
        this.zonesArr = zonesArr;
    }

    /*
     * Returns true if any group is still marked in action after its mode change timeout has passed.
     */
    public boolean getGroupInProcess() {
        if (originalData != null) {
            for (int i = 0; i < originalData.size(); i++) {
                DeviceStatus dev = originalData.get(i);
                // Only records present when the adapter was built are checked. A record rebound
                // after the timeout already had inAction cleared by getView, so it is not reported
                // here.
                if (dev.inAction && (System.currentTimeMillis() - dev.tsClicked) > 20000L) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shifts the 1-based group id down by one, as the click handlers do for GroupsBits, and
     * returns true at the first zone in that group whose status is bypass; a null zone list gives
     * false.
     */
    private boolean haveBypassZone(int groupID) {
        if (zonesArr != null) {
            for (DeviceStatus zone : zonesArr) {
                if (Globals.TEST_BIT(zone.groups, groupID - 1) && zone.getZoneStatus() == TZoneStatus.ZONE_IS_BYPASS)
                    return true;
            }
        }
        return false;
    }
}
