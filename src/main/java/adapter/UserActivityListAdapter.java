/*
 * Renders a user's activity log as list rows, each showing a timestamp, the event text, a source
 * line with an icon and an info line. Rows are recycled through a view holder, so every bind
 * resets colours, icon, texts and the visibility of the extra line instead of relying on the
 * inflated defaults. Denied events are drawn in dark red. A row whose rt is "D" and whose code is
 * one of five sharing events gets an extra line that names the other user with a role label.
 */
package adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.GarmeTra.SGControl.MainInfo;
import com.GarmeTra.SGControl.R;

import java.util.ArrayList;

public class UserActivityListAdapter extends ArrayAdapter<MainInfo.UserActivity> {
    private final Context context;
    private final ArrayList<MainInfo.UserActivity> originalData;

    public UserActivityListAdapter(Context context, ArrayList<MainInfo.UserActivity> arrs) {
        super(context, R.layout.list_user_activity, arrs);
        this.context = context;
        this.originalData = new ArrayList<>(arrs);
    }

    /**
     * Holds the row's child views so a recycled row does not repeat its findViewById lookups.
     */
    private static class ViewHolder {
        TextView txtTS;
        TextView txtText;
        TextView txtIP;
        ImageView imgIP;
        TextView txtInfo;
        TextView txtAdditional;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;

        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            rowView = inflater.inflate(R.layout.list_user_activity, null, true);

            viewHolder = new ViewHolder();
            viewHolder.txtTS = rowView.findViewById(R.id.ts);
            viewHolder.txtText = rowView.findViewById(R.id.txt);
            viewHolder.txtIP = rowView.findViewById(R.id.ip);
            viewHolder.txtInfo = rowView.findViewById(R.id.info);
            viewHolder.imgIP = rowView.findViewById(R.id.imgIP);
            viewHolder.txtAdditional = rowView.findViewById(R.id.txtAdditional);
            // Hidden when first inflated; it is shown on bind only when a sharing message is
            // built.
            viewHolder.txtAdditional.setVisibility(View.GONE);

            rowView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        MainInfo.UserActivity item = getItem(position);
        if(item != null) {
            // The comparison ignores case, so "denied" is also drawn in red. The else branch has
            // to set every colour back, because a recycled row may still be red from a denied
            // item.
            if (item.code.equalsIgnoreCase("DENIED")) {
                viewHolder.txtTS.setTextColor(this.context.getResources().getColor(R.color.darkRed));
                viewHolder.txtText.setTextColor(this.context.getResources().getColor(R.color.darkRed));
                viewHolder.txtIP.setTextColor(this.context.getResources().getColor(R.color.darkRed));
                viewHolder.txtInfo.setTextColor(this.context.getResources().getColor(R.color.darkRed));
                viewHolder.txtAdditional.setTextColor(this.context.getResources().getColor(R.color.darkRed));
            }
            else {
                viewHolder.txtTS.setTextColor(this.context.getResources().getColor(R.color.black));
                viewHolder.txtText.setTextColor(this.context.getResources().getColor(R.color.darkDarkBlue));
                viewHolder.txtIP.setTextColor(this.context.getResources().getColor(R.color.black));
                viewHolder.txtInfo.setTextColor(this.context.getResources().getColor(R.color.grey));
                viewHolder.txtAdditional.setTextColor(this.context.getResources().getColor(R.color.black));
            }

            viewHolder.txtTS.setText(item.ts);
            // A source line containing "SN:" gets the serial icon, and any other line gets the
            // user icon.
            viewHolder.imgIP.setImageDrawable(item.t1.contains("SN:") ? this.context.getResources().getDrawable(R.drawable.sn) : this.context.getResources().getDrawable(R.drawable.user));
            viewHolder.txtText.setText(item.event);
            viewHolder.txtIP.setText(item.t1);
            // Hide the line before deciding again, because a recycled row may still have it
            // visible.
            viewHolder.txtAdditional.setVisibility(View.GONE);

            //additional info
            if (item.rt.equalsIgnoreCase("D")) {
                String strAdditional = "";
                // These codes are matched exactly, unlike the DENIED check, so a lower-case code
                // builds no text. CANCEL-SHARE and ACCEPT-SHARE both use the shared-by label.
                switch (item.code) {
                    case "SHARE-TO":
                        strAdditional = this.context.getString(R.string.fmtUserActivityShare, this.context.getString(R.string.txtUASharedTo), item.refU);
                        break;
                    case "CANCEL-SHARE":
                        strAdditional = this.context.getString(R.string.fmtUserActivityShare, this.context.getString(R.string.txtUASharedBy), item.refU);
                        break;
                    case "ACCEPT-SHARE":
                        strAdditional = this.context.getString(R.string.fmtUserActivityShare, this.context.getString(R.string.txtUASharedBy), item.refU);
                        break;
                    case "LOST-SHARE":
                        strAdditional = this.context.getString(R.string.fmtUserActivityShare, this.context.getString(R.string.txtUARemovedBy), item.refU);
                        break;
                    case "STOP-SHARE":
                        strAdditional = this.context.getString(R.string.fmtUserActivityShare, this.context.getString(R.string.txtUARemovedFor), item.refU);
                        break;
                }

                // Any other code leaves the string empty, so the line stays hidden.
                if (!strAdditional.isEmpty()) {
                    viewHolder.txtAdditional.setVisibility(View.VISIBLE);
                    viewHolder.txtAdditional.setText(strAdditional);
                }
            }
            else {
                // The line is already hidden by the reset above; clearing its text also removes
                // stale sharing text from recycled rows.
                viewHolder.txtAdditional.setText("");
            }
            // The info text is set for every non-null item, whether or not the extra line is
            // shown.
            viewHolder.txtInfo.setText(item.t2);
        }

        return rowView;
    }
}
