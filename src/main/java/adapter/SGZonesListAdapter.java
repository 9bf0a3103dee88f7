/*
 * Shows zone status entries as rows with a name and group suffix, a status image, a bypass button,
 * and optional temperature, battery and signal readings with level icons. A bypass tap reads the
 * zone id from the button's tag and passes the adapter's current entry with that id to the
 * listener. Readings equal to -127 (temperature) or 255 (battery, signal) are treated as absent
 * and hidden.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.GarmeTra.SGControl.Globals;
import com.GarmeTra.SGControl.MainInfo;
import com.GarmeTra.SGControl.R;

import java.util.ArrayList;
import java.util.Comparator;

public class SGZonesListAdapter extends ArrayAdapter<MainInfo.DeviceStatus> {
    /**
     * Receives the adapter's own entry for the tapped zone, looked up at click time.
     */
    public interface customButtonListener {
            void onClickBypassListener(MainInfo.DeviceStatus status);
    }

    private customButtonListener customSetBypassListener;

    public void setCustomButtonListner(customButtonListener listener) {
        customSetBypassListener = listener;
    }

    private final ArrayList<MainInfo.DeviceStatus> originalData;
    private final Context context;

    /**
     * Linear scan over the adapter's current items that returns the first entry with the id, or
     * null if there is none.
     */
    private MainInfo.DeviceStatus getItemByID(int id) {
        for(int i=0;i<getCount();i++) {
            MainInfo.DeviceStatus item = getItem(i);
            if ((item != null) && (item.id == id)) return item;
        }
        return null;
    }


    /**
     * Ascending by id, with 0 for equal ids; it uses comparisons rather than subtraction.
     */
    public Comparator<MainInfo.DeviceStatus> idCompare = new Comparator<MainInfo.DeviceStatus>() {
        @Override
        public int compare(MainInfo.DeviceStatus itemF, MainInfo.DeviceStatus itemS) {
            return itemF.id < itemS.id ? -1
                    : itemF.id == itemS.id ? 0 : 1;
        }
    };

    public SGZonesListAdapter(Context conxt,
                           ArrayList<MainInfo.DeviceStatus> arrData) {
        super(conxt, R.layout.sg_list_zones,arrData);

        context=conxt;
        originalData = new ArrayList<>(arrData);
    }

    private static class ViewHolder {
        public ImageView imgvStatus;
        public TextView txtItem;
        public TextView txtInfoZone;
        public Button btnBypass;
        public TextView txtTemp;
        public TextView txtBatt;
        public TextView txtRSSI;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        View rowView = view;
        if (rowView == null) {
            LayoutInflater inflater=LayoutInflater.from(context);
            rowView=inflater.inflate(R.layout.sg_list_zones, null,true);
            holder=new ViewHolder();
            holder.txtItem = rowView.findViewById(R.id.txtItem);
            holder.btnBypass = rowView.findViewById(R.id.btnBypass);
            holder.txtTemp = rowView.findViewById(R.id.txtZoneTemp);
            holder.txtBatt = rowView.findViewById(R.id.txtZoneBatt);
            holder.txtRSSI = rowView.findViewById(R.id.txtZoneRSSI);
            holder.imgvStatus = rowView.findViewById(R.id.imgvStatus);
            holder.imgvStatus.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Attached once per inflated row. The entry is resolved at click time, so the listener
            // gets the current object; an id no longer in the list produces no callback.
            holder.btnBypass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = (int) v.getTag();
                    MainInfo.DeviceStatus item = getItemByID(id);
                    if ((item != null) && (customSetBypassListener != null))
                        customSetBypassListener.onClickBypassListener(item);
                }
            });
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        MainInfo.DeviceStatus itemInfo = getItem(position);
        if (itemInfo != null) {
            holder.btnBypass.setTag(itemInfo.id);
            // Each passing TEST_BIT check for positions 0 to 7 appends the number one higher,
            // comma-separated. Example: passes at 0 and 2 give grID "1,3" with isMoreThanOne true,
            // while a single pass at 3 gives "4" with the singular label.
            String grID = "";
            String suffix = "";
            boolean isMoreThanOne = false;

            if (Globals.TEST_BIT(itemInfo.groups,0))
                grID += "1";
            if (Globals.TEST_BIT(itemInfo.groups,1)) {
                // Set whenever a number is appended after an existing one, which selects the
                // plural label below.
                if (!grID.isEmpty()) isMoreThanOne = true;
                grID += (grID.isEmpty() ? "2" : ",2");
            }
            if (Globals.TEST_BIT(itemInfo.groups,2)) {
                if (!grID.isEmpty()) isMoreThanOne = true;
                grID += (grID.isEmpty() ? "3" : ",3");
            }
            if (Globals.TEST_BIT(itemInfo.groups,3)) {
                if (!grID.isEmpty()) isMoreThanOne = true;
                grID += (grID.isEmpty() ? "4" : ",4");
            }
            if (Globals.TEST_BIT(itemInfo.groups,4)) {
                if (!grID.isEmpty()) isMoreThanOne = true;
                grID += (grID.isEmpty() ? "5" : ",5");
            }
            if (Globals.TEST_BIT(itemInfo.groups,5)) {
                if (!grID.isEmpty()) isMoreThanOne = true;
                grID += (grID.isEmpty() ? "6" : ",6");
            }
            if (Globals.TEST_BIT(itemInfo.groups,6)) {
                if (!grID.isEmpty()) isMoreThanOne = true;
                grID += (grID.isEmpty() ? "7" : ",7");
            }
            if (Globals.TEST_BIT(itemInfo.groups,7)) {
                if (!grID.isEmpty()) isMoreThanOne = true;
                grID += (grID.isEmpty() ? "8" : ",8");
            }
            // Example: grID "1,3" gives the suffix " - " + the strGroups string + "1,3". No suffix
            // is added when no group matched.
            if (!grID.isEmpty()) suffix = " - " +
                    (isMoreThanOne ? context.getString(R.string.strGroups) :
                            context.getString(R.string.group)) + grID;

            // An empty text is replaced by a default name from the id before the group suffix is
            // appended.
            holder.txtItem.setText(context.getString(R.string.txtFmtZoneName, itemInfo.id,
                    (itemInfo.text.isEmpty() ? context.getString(R.string.txtZoneName,itemInfo.id) : itemInfo.text) + suffix));

            holder.imgvStatus.setImageResource(itemInfo.getZoneImageResource());
            // INVISIBLE keeps the button's space in the layout, so rows stay aligned whether or
            // not bypass is allowed.
            holder.btnBypass.setVisibility(itemInfo.isBypassEnabled() ? View.VISIBLE : View.INVISIBLE);
            // A zone already bypassed shows the restore label; every other status shows the bypass
            // label.
            holder.btnBypass.setText(itemInfo.getZoneStatus() == MainInfo.DeviceStatus.TZoneStatus.ZONE_IS_BYPASS ?
                    R.string.btnBypassRestore : R.string.btnBypass);

            LinearLayout linearTemp = rowView.findViewById(R.id.llZoneTemp);
            LinearLayout linearRSSI = rowView.findViewById(R.id.llZoneRSSI);
            LinearLayout linearBatt = rowView.findViewById(R.id.llZoneBatt);
            LinearLayout linearInfo = rowView.findViewById(R.id.llZoneInfo);
            // All four containers are hidden on every bind so a recycled row starts clean; only
            // readings present for this entry are shown again.
            linearInfo.setVisibility(View.GONE);
            linearTemp.setVisibility(View.GONE);
            linearRSSI.setVisibility(View.GONE);
            linearBatt.setVisibility(View.GONE);

            // The info container appears when at least one reading differs from its sentinel.
            if ((itemInfo.temperature != -127) || (itemInfo.batt != 255) || (itemInfo.rssi != 255)) {
                linearInfo.setVisibility(View.VISIBLE);
                if (itemInfo.temperature != -127) {
                    linearTemp.setVisibility(View.VISIBLE);
                    TextView zoneTemp = rowView.findViewById(R.id.txtZoneTemp);
                    zoneTemp.setText(context.getString(R.string.tempFormat, itemInfo.temperature));
                }
                if (itemInfo.batt != 255) {
                    linearBatt.setVisibility(View.VISIBLE);
                    TextView zoneBatt = rowView.findViewById(R.id.txtZoneBatt);
                    zoneBatt.setText(itemInfo.batt + "%");
                    // Picks the last table entry whose threshold is at or below the reading,
                    // assuming the thresholds ascend. Example: thresholds 0, 25, 50, 75 and batt
                    // 60 stop idx at 3, so entry 2 is used; a reading below entry 1's threshold
                    // uses entry 0.
                    int idx = 1;
                    while ((idx < Globals.zoneBattImgArr.size())&&(Globals.zoneBattImgArr.get(idx).value <= itemInfo.batt)) idx++;
                    ImageView img = rowView.findViewById(R.id.imgZoneBatt);
                    img.setImageResource(Globals.zoneBattImgArr.get(idx-1).drawableId);
                }
                if (itemInfo.rssi != 255) {
                    linearRSSI.setVisibility(View.VISIBLE);
                    TextView zoneRssi = rowView.findViewById(R.id.txtZoneRSSI);
                    zoneRssi.setText(itemInfo.rssi + "%");
                    // Same threshold search as for the battery icon, over the signal table.
                    int idx = 1;
                    while ((idx < Globals.zoneRSSIImgArr.size())&&(Globals.zoneRSSIImgArr.get(idx).value <= itemInfo.rssi)) idx++;
                    ImageView img = rowView.findViewById(R.id.imgZoneRSSI);
                    img.setImageResource(Globals.zoneRSSIImgArr.get(idx-1).drawableId);
                }
            }
            // Rows in alarm get the alarm background; every other row gets the normal one, which
            // also resets recycled rows.
            rowView.setBackgroundResource( itemInfo.inAlarmState() ? R.drawable.alarm_group : R.drawable.maincolor);
        }
        return rowView;
    }

}
