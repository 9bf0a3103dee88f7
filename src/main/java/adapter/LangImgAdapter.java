/*
 * Fills a spinner whose closed view and drop-down entries show only an image, taken from
 * Globals.imageLangs at the row's position. The Integer values held by the adapter are not read
 * when drawing. Their count only sets how many rows exist, so Globals.imageLangs needs at least
 * that many entries.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.GarmeTra.SGControl.Globals;
import com.GarmeTra.SGControl.R;

public class LangImgAdapter extends ArrayAdapter<Integer> {

    private final Context context;

    public LangImgAdapter(Context context, int textViewResourceId, Integer[] objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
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
     * Inflates a new lang_spinner_item row on every call and does not reuse convertView.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View row = inflater.inflate(R.layout.lang_spinner_item, parent, false);

        ImageView imgLang = (ImageView)row.findViewById(R.id.imgview);

        imgLang.setImageResource(Globals.imageLangs[position]);

        return row;

    }


}
