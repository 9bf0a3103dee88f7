/*
 * Renders log entries in a ListView, and the dt value passed at construction decides how each
 * entry's timestamp and event are shown. Rows are recycled through a ViewHolder kept in the view's
 * tag. The context must be a MainActivity: getView casts it to get the date format and, when dt is
 * 55512, the object whose input and output names go into the event text. The phone row appears
 * only when the constructor allows it and the entry's number is not empty.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.GarmeTra.SGControl.Globals;
import com.GarmeTra.SGControl.MainActivity;
import com.GarmeTra.SGControl.MainInfo;
import com.GarmeTra.SGControl.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class LogListAdapter extends ArrayAdapter<MainInfo.Log> {

    /**
     * Chooses how ts is parsed and which fields are filled. For any value other than 55255 or
     * 55512, the switch sets nothing, so a recycled row keeps its old texts with the group hidden.
     */
    private final int dt;
    private final Context context;
    private final boolean visiblePhone;
    private final ArrayList<MainInfo.Log> originalData;
    /**
     * Copy of the caller's array. Entry i holds the name for group i+1, and group 0 is shown as
     * the system group.
     */
    private final String[] groupsNames;


    private static class ViewHolder {
        TextView txtTS;
        TextView txtGroup;
        TextView txtEvent;
        LinearLayout llPhone;
        TextView txtPhone;
    }

    public LogListAdapter(Context context, ArrayList<MainInfo.Log> data, String[] groups, int dt, boolean visPhone) {
        super(context, R.layout.sg_list_groups, data);
        this.context = context;
        originalData = new ArrayList<>(data);
        groupsNames = groups != null ? groups.clone() : null;
        this.dt = dt;
        visiblePhone = visPhone;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        LogListAdapter.ViewHolder holder;
        if (convertView == null) {
            // Inflated with a null root, so the attach flag has no effect and the root view gets
            // no layout params from a parent.
            convertView = LayoutInflater.from(context).inflate(R.layout.list_log, null, true);
            holder = new ViewHolder();
            holder.txtTS = (TextView) convertView.findViewById(R.id.txtlog_ts);
            holder.txtGroup = (TextView) convertView.findViewById(R.id.txtlog_group);
            holder.txtEvent = (TextView) convertView.findViewById(R.id.txtlog_event);
            holder.llPhone = (LinearLayout) convertView.findViewById(R.id.llPhone);
            // Only the first setting; the visibility is set again on every bind below.
            holder.llPhone.setVisibility(visiblePhone ? View.VISIBLE : View.GONE);
            holder.txtPhone = (TextView) convertView.findViewById(R.id.txtlog_Phone);

            convertView.setTag(holder);
        }else{
            holder = (LogListAdapter.ViewHolder) convertView.getTag();
        }

        MainInfo.Log data = getItem(position);
        if(data != null) {

            DateFormat df = ((MainActivity)context).getAppDateFmtByLang(true);
            holder.txtGroup.setVisibility(View.GONE);
            // phoneNum must be non-null here. An empty number hides the phone row even when
            // visiblePhone is true.
            holder.llPhone.setVisibility(visiblePhone && !data.phoneNum.isEmpty() ? View.VISIBLE : View.GONE);

            switch (dt){
                case 55255:
                    // timestamp comes as an ISO string
                    holder.txtTS.setText(df.format(MainActivity.getCalendarFromISO(data.ts).getTime()));
                    holder.txtGroup.setVisibility(View.VISIBLE);

                    // When groupsNames is null, the group text keeps whatever the recycled row
                    // last showed. Example: group 3 reads groupsNames[2], and a null name is
                    // formatted as an empty string next to the number 3.
                    if (groupsNames != null)
                        holder.txtGroup.setText(data.group == 0 ? context.getString(R.string.systemGroup) : context.getString(R.string.groupName, groupsNames[data.group - 1] == null ? "" : groupsNames[data.group - 1] , data.group));
                    holder.txtEvent.setText(data.event);
                    break;
                case 55512:
                    // timestamp comes as UTC seconds
                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // ts holds whole seconds as decimal text, so "60" becomes 60000 ms. Because
                    // 1000 is cast to long first, the product cannot overflow int. parseInt throws
                    // on text that is not a decimal int.
                    holder.txtTS.setText(df.format(new Date((long)1000 * Integer.parseInt(data.ts))));
                    holder.txtGroup.setVisibility(View.GONE);
                    MainInfo.Objs obj = ((MainActivity)context).getObjInfo();
                    // getObjInfo must return an object whose four sd_ fields are non-null, since
                    // each one's name is read.
                    holder.txtEvent.setText(Globals.makeEventText(context, data.ec, obj.sd_in1.name, obj.sd_in2.name, obj.sd_out1.name, obj.sd_out2.name));
                    holder.txtPhone.setText(data.phoneNum);


                    break;

            }

        }

        return convertView;
    }

}
