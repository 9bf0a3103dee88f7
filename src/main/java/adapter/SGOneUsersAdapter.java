/*
 * Shows one row per user entry, with number, in-use state, name, key codes, a TS value, the master
 * flag and arm, stay and disarm icons, and reports edit and delete taps through two optional
 * listeners. getView reuses rows through a ViewHolder kept in the row's tag. Click listeners are
 * attached once, when a row is inflated, and read the user from tags that every bind writes onto
 * the buttons, so a recycled row always reports the entry it currently shows. While
 * setInProcessFlg(true) is in effect, both buttons ignore taps.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.GarmeTra.SGControl.MainInfo;
import com.GarmeTra.SGControl.R;

import java.util.ArrayList;

public class SGOneUsersAdapter extends ArrayAdapter<MainInfo.SGOneUsers> {
    /**
     * Receives a new entry rebuilt from the edit button's tags, not the object held in the
     * adapter's list.
     */
    public interface customBtnEditUserClickListner {
            void onEditUserBtnClickListener(MainInfo.SGOneUsers item);
    }
    private customBtnEditUserClickListner customBtnEditUserClickListner;

    public void setCustomBtnEditUserClickListner(adapter.SGOneUsersAdapter.customBtnEditUserClickListner customBtnEditUserClickListner) {
        this.customBtnEditUserClickListner = customBtnEditUserClickListner;
    }

    /**
     * Receives a cleared copy of the entry: number and name are kept, and every other field is
     * reset.
     */
    public interface customBtnDelUserClickListner {
        void onDelUserBtnClickListener(MainInfo.SGOneUsers item);
    }
    private customBtnDelUserClickListner customBtnDelUserClickListner;

    public void setCustomBtnDelUserClickListner(adapter.SGOneUsersAdapter.customBtnDelUserClickListner customBtnDelUserClickListner) {
        this.customBtnDelUserClickListner = customBtnDelUserClickListner;
    }

    private final ArrayList<MainInfo.SGOneUsers> data;
    private final Context context;
    /**
     * Starts false; both click listeners read it at click time and return without a callback while
     * it is true.
     */
    private boolean inProcessFlg;

    public SGOneUsersAdapter(Context conxt,
                           ArrayList<MainInfo.SGOneUsers> arrData) {
        // The list itself is handed to ArrayAdapter, so getItem reads from the caller's list.
        super(conxt, R.layout.sg_one_list_users,arrData);

        context=conxt;
        data = arrData;
        inProcessFlg=false;
    }

    /**
     * Takes effect on the next tap without rebinding, because the listeners check the field only
     * when clicked.
     */
    public void setInProcessFlg(boolean Flg) { inProcessFlg = Flg;    }

    private static class ViewHolder {
        public TextView num;
        public CheckBox cbUse;
        public TextView txtName;
        public ImageButton btnEdit;
        public ImageButton btnDel;
        public ImageView imvMaster;
        public ImageView imvFull;
        public ImageView imvSleep;
        public ImageView imvDisarm;
        public CheckBox cbMaster;
        public CheckBox cbFull;
        public CheckBox cbSleep;
        public CheckBox cbDisarm;
        public ImageView imgMasterLocked;
        public TextView txtRCKey;
        public TextView txtRFKey;
        public TextView txtTS;
    }

    @Override
    public View getView(int position, View view, ViewGroup  parent) {
        ViewHolder holder;
        View rowView=view;
        if (rowView==null) {
            LayoutInflater inflater=LayoutInflater.from(context);
            // With a null root the attachToRoot argument is ignored, so the row comes back
            // unattached.
            rowView=inflater.inflate(R.layout.sg_one_list_users, null,true);
            holder=new ViewHolder();
            holder.num = rowView.findViewById(R.id.txtNum);
            holder.cbUse = rowView.findViewById(R.id.cbUse);
            holder.txtName = rowView.findViewById(R.id.txtName);
            holder.btnEdit = rowView.findViewById(R.id.btnEdit);
            holder.btnDel = rowView.findViewById(R.id.btnDel);
            holder.imgMasterLocked = rowView.findViewById(R.id.imgMasterLocked);
            holder.txtRFKey = rowView.findViewById(R.id.txtRFKey);
            holder.txtRCKey = rowView.findViewById(R.id.txtRCKey);
            holder.txtTS = rowView.findViewById(R.id.txtTS);
            holder.imvMaster = rowView.findViewById(R.id.ivMaster);
            holder.imvFull = rowView.findViewById(R.id.ivFullArm);
            holder.imvSleep = rowView.findViewById(R.id.ivSleep);
            holder.imvDisarm = rowView.findViewById(R.id.ivDisarm);
            holder.cbMaster = rowView.findViewById(R.id.cbMaster);

            // Created once per inflated row; the values come from the clicked button's tags, which
            // each bind of a shown entry overwrites, so the listener follows the row through
            // recycling.
            holder.btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (inProcessFlg) return;

                    // The (int) and (boolean) casts unbox the tags. The tags are written only when
                    // an entry with nonzero num is bound, and the num 0 branch hides this button.
                    MainInfo.SGOneUsers itemData = new MainInfo.SGOneUsers();
                    itemData.num = (int) view.getTag(R.id.tagUsersID);
                    itemData.use = (boolean) view.getTag(R.id.tagUsersUse);
                    itemData.name = (String) view.getTag(R.id.tagUsersName);
                    itemData.remoteControl = (String) view.getTag(R.id.tagUsersRC);
                    itemData.rfKey = (String) view.getTag(R.id.tagUsersRF);
                    itemData.ts = (int) view.getTag(R.id.tagUsersTS);
                    itemData.master = (boolean) view.getTag(R.id.tagUsersMaster);
                    itemData.fullArm = (boolean) view.getTag(R.id.tagUsersFullArm);
                    itemData.stay = (boolean) view.getTag(R.id.tagUsersStay);
                    itemData.disarm = (boolean) view.getTag(R.id.tagUsersDisarm);

                    if (customBtnEditUserClickListner != null) {
                        customBtnEditUserClickListner.onEditUserBtnClickListener(itemData);
                    }
                }
            });

            holder.btnDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (inProcessFlg) return;

                    // Deleting an entry that is not in use does nothing; the use tag holds the
                    // value from the last bind.
                    if (!(boolean) view.getTag(R.id.tagUsersUse)) return;

                    // Example: user 5 with master true and ts 30 reaches the listener as num 5
                    // with its name, use false, empty key strings, ts 0 and every role flag false.
                    MainInfo.SGOneUsers itemData = new MainInfo.SGOneUsers();
                    itemData.num = (int) view.getTag(R.id.tagUsersID);
                    itemData.use = false;
                    itemData.name = (String) view.getTag(R.id.tagUsersName);
                    itemData.remoteControl = "";
                    itemData.rfKey = "";
                    itemData.ts = 0;
                    itemData.master = false;
                    itemData.fullArm = false;
                    itemData.stay = false;
                    itemData.disarm = false;

                    if (customBtnDelUserClickListner != null) {
                        customBtnDelUserClickListner.onDelUserBtnClickListener(itemData);
                    }
                }
            });
            // Later calls recover the holder from this tag when the row is recycled.
            rowView.setTag(holder);
        } else {
            holder=(ViewHolder)rowView.getTag();
        }
        MainInfo.SGOneUsers itemInfo = getItem(position);
        // num 0 marks an entry that is not shown; the row keeps its previous content in that case,
        // but hides edit and delete, whose tags name no user of this entry.
        if (itemInfo!=null && itemInfo.num != 0) {
            holder.num.setText(String.valueOf(itemInfo.num));
            holder.cbUse.setChecked(itemInfo.use);
            holder.txtName.setText(itemInfo.name);

            holder.txtRFKey.setText(itemInfo.rfKey);
            holder.txtRCKey.setText(itemInfo.remoteControl);
            holder.txtTS.setText((String.valueOf(itemInfo.ts)));
            holder.cbMaster.setChecked(itemInfo.master);
            // A master entry is locked until it is edited. With master true and isEdited false,
            // the lock icon shows and edit and delete are hidden; once isEdited is true, the
            // buttons come back. All three visibilities are set on every bind, so nothing carries
            // over from a recycled row.
            boolean isMstLocked = (itemInfo.master && !itemInfo.isEdited);
            holder.imgMasterLocked.setVisibility(isMstLocked ? View.VISIBLE : View.GONE);
            holder.btnEdit.setVisibility(isMstLocked ? View.GONE : View.VISIBLE);
            holder.btnDel.setVisibility(isMstLocked ? View.GONE : View.VISIBLE);
            // Each flag picks between an active and an inactive drawable.
            holder.imvFull.setBackgroundResource(itemInfo.fullArm ? R.drawable.armed : R.drawable.armed_inactive);
            holder.imvSleep.setBackgroundResource(itemInfo.stay ? R.drawable.armsleep : R.drawable.armsleep_inactive);
            holder.imvDisarm.setBackgroundResource(itemInfo.disarm ? R.drawable.disarmed : R.drawable.disarmed_inactive);

            // The edit tags carry every field the edit listener reads back; delete needs only ID,
            // use and name.
            holder.btnEdit.setTag(R.id.tagUsersID, itemInfo.num);
            holder.btnEdit.setTag(R.id.tagUsersUse, itemInfo.use);
            holder.btnEdit.setTag(R.id.tagUsersName, itemInfo.name);
            holder.btnEdit.setTag(R.id.tagUsersRC, itemInfo.remoteControl);
            holder.btnEdit.setTag(R.id.tagUsersRF, itemInfo.rfKey);
            holder.btnEdit.setTag(R.id.tagUsersTS, itemInfo.ts);
            holder.btnEdit.setTag(R.id.tagUsersMaster, itemInfo.master);
            holder.btnEdit.setTag(R.id.tagUsersFullArm, itemInfo.fullArm);
            holder.btnEdit.setTag(R.id.tagUsersStay, itemInfo.stay);
            holder.btnEdit.setTag(R.id.tagUsersDisarm, itemInfo.disarm);

            holder.btnDel.setTag(R.id.tagUsersID, itemInfo.num);
            holder.btnDel.setTag(R.id.tagUsersUse, itemInfo.use);
            holder.btnDel.setTag(R.id.tagUsersName, itemInfo.name);

            // Resource 0 removes the background, so a recycled row that last showed an edited
            // entry loses its highlight.
            rowView.setBackgroundResource(itemInfo.isEdited ? R.drawable.edited_list_item : 0);
            // The number badge uses the inactive style when the entry is not in use.
            holder.num.setBackgroundResource(!itemInfo.use ? R.drawable.custom_button_number_inactive : R.drawable.custom_button_number_active);
        } else if (itemInfo != null) {
            holder.btnEdit.setVisibility(View.GONE);
            holder.btnDel.setVisibility(View.GONE);
        }
        return rowView;
    }

}
