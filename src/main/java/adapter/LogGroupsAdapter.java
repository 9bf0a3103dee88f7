/*
 * Adapts a list of MainInfo.SpinnerGroups to a spinner, showing each entry's text next to its
 * numeric value. The closed view and the drop-down both go through getCustomView. That method
 * reads each entry through getItem, so it shows the adapter's current list rather than the copy
 * kept in originalData.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.GarmeTra.SGControl.MainInfo;
import com.GarmeTra.SGControl.R;

import java.util.ArrayList;

public class LogGroupsAdapter extends ArrayAdapter<MainInfo.SpinnerGroups> {

    private final Context context;
    /**
     * Separate ArrayList built from the constructor's list, so later adds or removes on the
     * adapter's own list do not change it.
     */
    private final ArrayList<MainInfo.SpinnerGroups> originalData;

    public LogGroupsAdapter(Context context, ArrayList<MainInfo.SpinnerGroups> data) {
        super(context, R.layout.list_gr, R.id.txtName, data);
        this.context = context;
        originalData = new ArrayList<>(data);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    /**
     * Inflates a new list_gr row per call without reusing convertView. val is turned into a string
     * before setText, which keeps it from being taken as a resource id.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            View row = inflater.inflate(R.layout.list_gr, parent, false);

            TextView name = (TextView) row.findViewById(R.id.txtName);
            TextView vid = (TextView) row.findViewById(R.id.txtIdx);

            MainInfo.SpinnerGroups data = getItem(position);
            // For a null entry the row keeps the texts the layout was inflated with.
            if(data != null) {

                name.setText(data.text);
                vid.setText(String.valueOf(data.val));
            }

        return row;
    }

}
