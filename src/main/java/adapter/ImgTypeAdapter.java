/*
 * Fills a spinner whose closed view and drop-down entries both show an icon and a number. Each
 * call inflates a new list_images row. The icon comes from Globals.imageTypes at the row's
 * position, and the number comes from the Integer array given to the constructor at that same
 * position, so the two arrays are read in parallel.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.GarmeTra.SGControl.Globals;
import com.GarmeTra.SGControl.R;

public class ImgTypeAdapter extends ArrayAdapter<Integer> {

    private final Context context;
    /**
     * Same array that is handed to the superclass, so its length sets the row count. Every index
     * here needs a matching entry in Globals.imageTypes, or the icon lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    private final Integer[] idxIcons;

    public ImgTypeAdapter(Context context, int textViewResourceId, Integer[] objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.idxIcons = objects;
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
     * convertView is ignored, so each call inflates a new row instead of reusing a recycled one.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View row = inflater.inflate(R.layout.list_images, parent, false);

        ImageView imgIcon = (ImageView)row.findViewById(R.id.imgIcon);
        TextView txtNum = (TextView)row.findViewById(R.id.txtNumIcon);

        imgIcon.setImageResource(Globals.imageTypes[position]);
        txtNum.setText(String.valueOf(idxIcons[position]));

        return row;

    }


}
