/*
 * Binds a list of MainInfo.Log entries to rows of the sd_list_phones layout. Each entry's zone is
 * a slot index, its event is the phone number text and its ec is a mask that picks enabled or
 * disabled icons. getView inflates or reuses a row, caches its child views in a ViewHolder, then
 * sets visibility and icons from the entry and the visibleIn34 flag fixed at construction. The
 * add, edit and delete buttons hold the slot, number and mask as view tags and forward clicks to
 * the listener set through setCustomBtnEditPhoneListner, along with the row position and the
 * constructor's sn.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.GarmeTra.SGControl.MainInfo;
import com.GarmeTra.SGControl.R;

import java.util.ArrayList;
import java.util.Comparator;

public class SDPhonesListAdapter extends ArrayAdapter<MainInfo.Log> {
    private final Context context;
    private final ArrayList<MainInfo.Log> originalData;
    /**
     * When false, the third and fourth input and the third output controls are hidden in every row
     * and their icons are not updated.
     */
    private final boolean visibleIn34;
    /**
     * Stays null until set; button clicks before that do nothing.
     */
    private SDPhonesListAdapter.customBtnEditListner customBtnEditPhoneListner;
    /**
     * Passed unchanged as the sn argument of every button callback.
     */
    private final String sn;

    public SDPhonesListAdapter(Context context, ArrayList<MainInfo.Log> data, String sn, boolean visibleIn34) {
        super(context, R.layout.sd_list_phones, data);
        this.context = context;
        // A separate list holding the same entries, so adding to or removing from data afterwards
        // does not change it.
        this.originalData = new ArrayList<>(data);
        this.sn = sn;
        this.visibleIn34 = visibleIn34;
    }

    /**
     * May be called after rows are bound, because each click handler reads the field when it fires
     * rather than when it is attached.
     */
    public void setCustomBtnEditPhoneListner(SDPhonesListAdapter.customBtnEditListner listener) {
        this.customBtnEditPhoneListner = listener;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SDPhonesListAdapter.ViewHolder holder;
        boolean hasAdditional = false;

        // A new row is inflated only when there is no recycled view; a recycled row reuses the
        // holder stored in its tag and skips the findViewById lookups.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // With a null root the third argument has no effect, and the ListView attaches the
            // returned row itself.
            convertView = inflater.inflate(R.layout.sd_list_phones, null, true);

            holder = new SDPhonesListAdapter.ViewHolder();
            holder.llInCall = convertView.findViewById(R.id.llInCall);
            holder.llEditDel = convertView.findViewById(R.id.llEditDel);
            holder.llAdditional = convertView.findViewById(R.id.llAdditional);
            holder.llAdd = convertView.findViewById(R.id.llAdd);
            holder.llPhoneIn3 = convertView.findViewById(R.id.llPhoneIn3);
            holder.llPhoneIn4 = convertView.findViewById(R.id.llPhoneIn4);
            holder.llPhoneOut3 = convertView.findViewById(R.id.llPhoneOut3);

            holder.txtNumber = convertView.findViewById(R.id.txtNumber);
            holder.txtPhoneNum = convertView.findViewById(R.id.txtPhoneNum);
            holder.imgCall = convertView.findViewById(R.id.imgCall);
            holder.imgActionOut1 = convertView.findViewById(R.id.imgActionOut1);
            holder.imgActionOut2 = convertView.findViewById(R.id.imgActionOut2);
            holder.imgActionOut3 = convertView.findViewById(R.id.imgActionOut3);
            holder.imgRingIn1 = convertView.findViewById(R.id.imgRingIn1);
            holder.imgRingIn2 = convertView.findViewById(R.id.imgRingIn2);
            holder.imgRingIn3 = convertView.findViewById(R.id.imgRingIn3);
            holder.imgRingIn4 = convertView.findViewById(R.id.imgRingIn4);
            holder.imgSMSIn1 = convertView.findViewById(R.id.imgSMSIn1);
            holder.imgSMSIn2 = convertView.findViewById(R.id.imgSMSIn2);
            holder.imgSMSIn3 = convertView.findViewById(R.id.imgSMSIn3);
            holder.imgSMSIn4 = convertView.findViewById(R.id.imgSMSIn4);
            holder.imgSMSOut1 = convertView.findViewById(R.id.imgSMSOut1);
            holder.imgSMSOut2 = convertView.findViewById(R.id.imgSMSOut2);
            holder.imgSMSOut3 = convertView.findViewById(R.id.imgSMSOut3);
            holder.imgAdd = convertView.findViewById(R.id.imgAdd);
            holder.imgEdit = convertView.findViewById(R.id.imgEdit);
            holder.imgDelete = convertView.findViewById(R.id.imgDelete);
            convertView.setTag(holder);
        } else holder = (SDPhonesListAdapter.ViewHolder) convertView.getTag();

        // If the list holds a null entry, the row is returned without rebinding and keeps whatever
        // a recycled view last showed.
        MainInfo.Log item = getItem(position);
        if (item != null) {
            // Only the first five phone slots have the additional ring/SMS options
            if (item.zone <= 4) hasAdditional = true;

            // The slot label is one-based, so zone 0 is shown as "1".
            holder.txtNumber.setText(String.valueOf(item.zone + 1));
            holder.txtNumber.setBackgroundResource((hasAdditional) ? R.drawable.custom_button_number_active : R.drawable.custom_button_number_inactive);
            holder.txtPhoneNum.setText(item.event);

            // An empty number marks a free slot, which shows only the add control; a filled slot
            // shows edit, delete and the call row instead.
            holder.llEditDel.setVisibility((!item.event.isEmpty()) ? View.VISIBLE : View.GONE);
            holder.llAdd.setVisibility((item.event.isEmpty()) ? View.VISIBLE : View.GONE);
            holder.llInCall.setVisibility((item.event.isEmpty()) ? View.GONE : View.VISIBLE);
            // Every visibility is set on each bind because rows are recycled, and a reused row
            // would otherwise keep the previous item's state.
            holder.llPhoneIn3.setVisibility((visibleIn34) ? View.VISIBLE : View.GONE);
            holder.llPhoneIn4.setVisibility((visibleIn34) ? View.VISIBLE : View.GONE);
            holder.llPhoneOut3.setVisibility((visibleIn34) ? View.VISIBLE : View.GONE);
            holder.imgActionOut3.setVisibility((visibleIn34) ? View.VISIBLE : View.GONE);


            // item.ec is a bit mask of the phone's enabled actions
            if (!item.event.isEmpty()) {
                // Bits 1, 2, 4 and 16384 select the speaker and outputs 1, 2 and 3; for example,
                // ec = 5 enables the speaker and output 2 and shows output 1 as disabled.
                holder.imgCall.setBackgroundResource(((1 & item.ec) > 0) ? R.drawable.speaker : R.drawable.speaker_disable);
                holder.imgActionOut1.setBackgroundResource(((2 & item.ec) > 0) ? R.drawable.out1 : R.drawable.out1_disable);
                holder.imgActionOut2.setBackgroundResource(((4 & item.ec) > 0) ? R.drawable.out2 : R.drawable.out2_disable);
                if (visibleIn34)
                    holder.imgActionOut3.setBackgroundResource(((16384 & item.ec) > 0) ? R.drawable.out3 : R.drawable.out3_disable);
            }

            // The extra ring and SMS block appears only for zones 0 to 4 that hold a number.
            holder.llAdditional.setVisibility((!hasAdditional || item.event.isEmpty()) ? View.GONE : View.VISIBLE);

            // Icons are set even for an empty number, where the block is hidden. Bits 8 to 256
            // cover inputs 1 and 2 and SMS outputs 1 and 2; for example, ec = 40 (8 + 32) shows
            // ringing on for both inputs and every SMS icon off.
            if (hasAdditional) {
                holder.imgRingIn1.setBackgroundResource(((8 & item.ec) > 0) ? R.drawable.ringing : R.drawable.ringing_disable);
                holder.imgSMSIn1.setBackgroundResource(((16 & item.ec) > 0) ? R.drawable.sms : R.drawable.sms_disable);
                holder.imgRingIn2.setBackgroundResource(((32 & item.ec) > 0) ? R.drawable.ringing : R.drawable.ringing_disable);
                holder.imgSMSIn2.setBackgroundResource(((64 & item.ec) > 0) ? R.drawable.sms : R.drawable.sms_disable);
                holder.imgSMSOut1.setBackgroundResource(((128 & item.ec) > 0) ? R.drawable.sms : R.drawable.sms_disable);
                holder.imgSMSOut2.setBackgroundResource(((256 & item.ec) > 0) ? R.drawable.sms : R.drawable.sms_disable);
                // Bits 512 to 8192 belong to the optional third and fourth controls and are read
                // only when those controls are shown.
                if (visibleIn34) {
                    holder.imgRingIn3.setBackgroundResource(((1024 & item.ec) > 0) ? R.drawable.ringing : R.drawable.ringing_disable);
                    holder.imgSMSIn3.setBackgroundResource(((2048 & item.ec) > 0) ? R.drawable.sms : R.drawable.sms_disable);
                    holder.imgRingIn4.setBackgroundResource(((4096 & item.ec) > 0) ? R.drawable.ringing : R.drawable.ringing_disable);
                    holder.imgSMSIn4.setBackgroundResource(((8192 & item.ec) > 0) ? R.drawable.sms : R.drawable.sms_disable);
                    holder.imgSMSOut3.setBackgroundResource(((512 & item.ec) > 0) ? R.drawable.sms : R.drawable.sms_disable);
                }
            }

            // Values ride on the button as tags, and the listener is replaced on every bind, so
            // the captured position always matches the tagged item of the same bind.
            holder.imgEdit.setTag(R.id.tagIdxPhone, item.zone);
            holder.imgEdit.setTag(R.id.tagPhoneNum, item.event);
            holder.imgEdit.setTag(R.id.tagPhoneParams, item.ec);

            holder.imgEdit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (customBtnEditPhoneListner != null) {
                        // Edit sends the stored number and mask and leaves numToDelete empty.
                        customBtnEditPhoneListner.onButtonClickListener((int) v.getTag(R.id.tagIdxPhone), (String) v.getTag(R.id.tagPhoneNum), (int) v.getTag(R.id.tagPhoneParams), position, sn, "");
                    }
                }
            });

            // The add button is visible only when the number is empty, so its callback carries an
            // empty number and an empty numToDelete; that is how a receiver tells it apart from
            // edit.
            holder.imgAdd.setTag(R.id.tagIdxPhone, item.zone);
            holder.imgAdd.setTag(R.id.tagPhoneNum, item.event);
            holder.imgAdd.setTag(R.id.tagPhoneParams, item.ec);
            holder.imgAdd.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (customBtnEditPhoneListner != null) {
                        customBtnEditPhoneListner.onButtonClickListener((int) v.getTag(R.id.tagIdxPhone), (String) v.getTag(R.id.tagPhoneNum), (int) v.getTag(R.id.tagPhoneParams), position, sn, "");
                    }
                }
            });

            // No mask tag is set here because the delete callback always reports 0 for param.
            holder.imgDelete.setTag(R.id.tagIdxPhone, item.zone);
            holder.imgDelete.setTag(R.id.tagPhoneNum, item.event);

            holder.imgDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (customBtnEditPhoneListner != null) {
                        customBtnEditPhoneListner.onButtonClickListener((int) v.getTag(R.id.tagIdxPhone), "", 0, position, sn, (String) v.getTag(R.id.tagPhoneNum));
                    }
                }
            });
        }
       
        return convertView;
    }

    /**
     * One callback serves all three buttons; the receiver distinguishes them by which of number
     * and numToDelete is empty.
     */
    public interface customBtnEditListner {
        /**
         * number is empty on delete. numToDelete holds the number being deleted and is empty for edit
         * and add.
         */
        void onButtonClickListener(int idx, String number, int param, int position, String sn, String numToDelete);
    }

    /**
     * Holds the child views of one row, stored as that row's tag so a recycled row can rebind
     * without searching its view tree again.
     */
    static class ViewHolder {
        LinearLayout llInCall;
        LinearLayout llEditDel;
        LinearLayout llAdditional;
        LinearLayout llAdd;
        LinearLayout llPhoneIn3;
        LinearLayout llPhoneIn4;
        LinearLayout llPhoneOut3;
        TextView txtNumber;
        TextView txtPhoneNum;
        ImageView imgCall;
        ImageView imgActionOut1;
        ImageView imgActionOut2;
        ImageView imgActionOut3;
        ImageView imgRingIn1;
        ImageView imgRingIn2;
        ImageView imgRingIn3;
        ImageView imgRingIn4;
        ImageView imgSMSIn1;
        ImageView imgSMSIn2;
        ImageView imgSMSIn3;
        ImageView imgSMSIn4;
        ImageView imgSMSOut1;
        ImageView imgSMSOut2;
        ImageView imgSMSOut3;
        ImageButton imgAdd;
        ImageButton imgEdit;
        ImageButton imgDelete;

    }

    /**
     * Orders entries by ascending zone and suits ArrayAdapter.sort; for example, zones 3 and 1
     * sort as 1 then 3.
     */
    public Comparator<MainInfo.Log> idxCompare = new Comparator<MainInfo.Log>() {

        @Override
        public int compare(MainInfo.Log obj1, MainInfo.Log obj2) {
            // The result comes from comparisons rather than subtraction, so extreme zone values
            // cannot overflow into a wrong sign.
            return (obj1.zone < obj2.zone) ? -1
                    : (obj1.zone == obj2.zone) ? 0
                    : 1;
        }
    };
}
