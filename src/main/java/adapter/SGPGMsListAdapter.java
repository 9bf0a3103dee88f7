/*
 * Shows device status entries as rows, each with a label, an on/off switch and, when linked, a
 * zone number and icon, and reports switch toggles through an optional listener as entry id plus
 * new state. An empty text falls back to a formatted default name built from the id. A linked zone
 * is looked up through the hosting MainActivity by the id stored in extra, so the adapter's
 * context must be that activity.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.GarmeTra.SGControl.MainActivity;
import com.GarmeTra.SGControl.MainInfo;
import com.GarmeTra.SGControl.R;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;
import java.util.Comparator;

public class SGPGMsListAdapter extends ArrayAdapter<MainInfo.DeviceStatus> {

    /**
     * id is the toggled entry's id, taken from the switch tag; status is the new checked state.
     */
    public interface customSetPGMStateListner {
        void onSwitchChangeListener(int id, boolean status);
    }
    private customSetPGMStateListner customChangePGMStateListner;

    public void setCustomPGMStateListner(customSetPGMStateListner otherListener) {
        customChangePGMStateListner = otherListener;
    }

    private final ArrayList<MainInfo.DeviceStatus> originalData;
    private final Context context;

    /**
     * Orders entries by ascending id and returns 0 for equal ids; it compares rather than
     * subtracts, so no overflow can occur.
     */
    public Comparator<MainInfo.DeviceStatus> idCompare = new Comparator<MainInfo.DeviceStatus>() {

        @Override
        public int compare(MainInfo.DeviceStatus itemF, MainInfo.DeviceStatus itemS) {
            return itemF.id < itemS.id ? -1
                    : itemF.id == itemS.id ? 0 : 1;
        }
    };

    public SGPGMsListAdapter(Context conxt,
                           ArrayList<MainInfo.DeviceStatus> arrData) {
        super(conxt, R.layout.sg_list_groups,arrData);

        context=conxt;
        originalData = new ArrayList<>(arrData);
    }

    private static class ViewHolder {
        public TextView txtPgm;
        public TextView txtZoneNum;
        public SwitchMaterial swPGM;
        public ImageView imgZone;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        View rowView=view;
        if (rowView==null) {
            LayoutInflater inflater=LayoutInflater.from(context);
            rowView=inflater.inflate(R.layout.sg_list_pgms, parent,false);
            holder=new ViewHolder();
            holder.swPGM = (SwitchMaterial) rowView.findViewById(R.id.swPGM);
            holder.swPGM.setOnCheckedChangeListener(null);
            holder.txtPgm = rowView.findViewById(R.id.txtPgm);
            holder.txtZoneNum = rowView.findViewById(R.id.txtZoneNum);
            holder.imgZone = rowView.findViewById(R.id.imgZone);

            rowView.setTag(holder);
        } else {
            holder=(ViewHolder)rowView.getTag();
        }
        MainInfo.DeviceStatus itemInfo = getItem(position);
        if (itemInfo != null) {
            holder.txtPgm.setText((itemInfo.text.isEmpty()) ? context.getString(R.string.txtPGMName,itemInfo.id) : itemInfo.text);
            // The listener is removed before setChecked so that setting a recycled row's state
            // does not report a change for the entry that row showed before; it is attached again
            // afterwards.
            holder.swPGM.setOnCheckedChangeListener(null);
            holder.swPGM.setTag(itemInfo.id);
            // Only status 1 shows as on; any other value shows as off.
            holder.swPGM.setChecked((itemInfo.status == 1));
            holder.swPGM.setOnCheckedChangeListener((CompoundButton compoundButton, boolean b) -> {
                if (customChangePGMStateListner != null) {
                    // The id is read from the tag when the switch is toggled, so it names the
                    // entry bound most recently.
                    customChangePGMStateListner.onSwitchChangeListener((int) compoundButton.getTag(),b);
                }
            });
            // The zone views are reset on every bind so a recycled row does not keep a previous
            // zone; extra 0 means no linked zone.
            holder.txtZoneNum.setText("");
            holder.imgZone.setVisibility(View.GONE);
            if (itemInfo.extra != 0) {
                // The cast throws ClassCastException if the context is not a MainActivity. If no
                // zone has that id, the zone views stay hidden.
                MainInfo.DeviceStatus item = ((MainActivity) context).getZoneById(itemInfo.extra);
                if (item != null) {
                    holder.txtZoneNum.setText("#" + item.id);
                    holder.imgZone.setVisibility(View.VISIBLE);
                    holder.imgZone.setImageResource(item.getZoneImageResource());

                }
            }
        }
        return rowView;
    }
}
