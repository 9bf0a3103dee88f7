/*
 * Binds a list of shared objects to rows that show the object's name, its serial number and who it
 * is shared with, and gives each row a cancel button. Rows are recycled through a view holder. On
 * each bind, the item's serial, recipient and two ids are copied onto the button as tags. The one
 * click handler, created when the row is inflated, reads those tags back and passes them to the
 * listener registered through the setter. A separate lookup finds an item among the adapter's
 * current items by type and numeric serial.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.GarmeTra.SGControl.MainInfo;
import com.GarmeTra.SGControl.R;

import java.util.ArrayList;
import java.util.Comparator;

public class SharedObjsListAdapter extends ArrayAdapter<MainInfo.Objs> {
    private final Context context;
    private customDeleteSharedObjClickListener customDeleteSharedObjClickListener;
    private final ArrayList<MainInfo.Objs> originalData;

    public SharedObjsListAdapter(Context context, ArrayList<MainInfo.Objs> arrs) {
        super(context, R.layout.list_shared_objs, arrs);
        this.context = context;
        this.originalData = new ArrayList<>(arrs);
    }

    /**
     * Orders objects by name without regard to letter case, so "alpha" sorts before "Beta".
     */
    public Comparator<MainInfo.Objs> nameCompare = new Comparator<MainInfo.Objs>() {
        public int compare(MainInfo.Objs one, MainInfo.Objs other) {
            return one.name.compareToIgnoreCase(other.name);
        }};

    /**
     * Scans the adapter's current items in order and returns the first one whose dt matches and
     * whose serial is numerically equal, or null if none does. Because serials are compared as
     * longs, "0042" matches "42". A serial that is not a decimal number makes parseLong throw
     * NumberFormatException.
     */
    MainInfo.Objs getItemByID(int dt, String sn) {
        for(int i = 0; i< getCount(); i++) {
            MainInfo.Objs item = getItem(i);
            if(item != null) {
                if (item.dt == dt && Long.parseLong(item.sn) == (Long.parseLong(sn))) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Holds the row's child views so a recycled row does not repeat its findViewById lookups.
     */
    private static class ViewHolder {
        TextView textName;
        TextView textSN;
        TextView tvSharedTo;
        ImageButton imgBtnCancel;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;

        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.list_shared_objs, null, true);

            viewHolder = new ViewHolder();
            viewHolder.textName = rowView.findViewById(R.id.tvObjName);
            viewHolder.textSN = rowView.findViewById(R.id.tvObjSN);
            viewHolder.imgBtnCancel = rowView.findViewById(R.id.imgBtnCancelObj);
            viewHolder.tvSharedTo = rowView.findViewById(R.id.tvSharedTo);

            viewHolder.imgBtnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The handler is attached only once per inflated row, so it reads the values
                    // from tags at click time instead of capturing them, since the row may since
                    // have been rebound to another item.
                    String sn = (String) view.getTag(R.id.tagObjSN);
                    String sharedTo = (String) view.getTag(R.id.tagObjName);
                    int own_id = (int) view.getTag(R.id.tagObjOwnID);
                    int share_id = (int) view.getTag(R.id.tagObjSharedID);

                    // If no listener is registered, the click is ignored.
                    if (customDeleteSharedObjClickListener != null) {
                        customDeleteSharedObjClickListener.onDeleteSharedObjClickListener(own_id, share_id, sn, sharedTo);
                    }
                }
            });

            rowView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        MainInfo.Objs item = getItem(position);
        if(item != null) {
            // Tags are rewritten on every bind because convertView may last have shown a different
            // item. The int casts in the click handler need the two id tags to hold Integer
            // values.
            viewHolder.imgBtnCancel.setTag(R.id.tagObjSN, item.sn);
            viewHolder.imgBtnCancel.setTag(R.id.tagObjName, item.sharedTo);
            viewHolder.imgBtnCancel.setTag(R.id.tagObjOwnID, item.own_id);
            viewHolder.imgBtnCancel.setTag(R.id.tagObjSharedID, item.share_id);
            viewHolder.textName.setText(item.name);
            viewHolder.textSN.setText("SN: " + item.sn);
            viewHolder.tvSharedTo.setText(getContext().getString(R.string.txtSharedTo, item.sharedTo));
        }

        return rowView;
    }

    /**
     * Callback that receives the cancelled row's owner id, share id, serial and recipient.
     */
    public interface customDeleteSharedObjClickListener {
        void onDeleteSharedObjClickListener(int own_id, int share_id, String sn, String sharedTo);
    }

    public void setCustomDeleteSharedObjClickListener(customDeleteSharedObjClickListener customDeleteSharedObjClickListener) {
        this.customDeleteSharedObjClickListener = customDeleteSharedObjClickListener;
    }
}
