/*
 * Shows a list of MainInfo.Objs, each with a type icon, name and serial number, plus a popup menu
 * and accept/cancel buttons. These controls forward their actions to listeners that the host sets.
 * Click handlers are attached once, when a row is first inflated. Each bind then writes the item's
 * dt and sn into the buttons' tags, so a recycled row's handlers act on whichever item it shows
 * now. The menu handler finds the item again through getItemByID and enables or hides entries by
 * dt and userRole. A listener left unset makes its action do nothing.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.GarmeTra.SGControl.Globals;
import com.GarmeTra.SGControl.MainInfo;
import com.GarmeTra.SGControl.R;

import java.util.ArrayList;
import java.util.Comparator;

public class ObjListAdapter extends ArrayAdapter<MainInfo.Objs>
{

    private final Context context;
    /**
     * Copy of the constructor's list taken at construction, separate from the list the adapter
     * displays.
     */
    private final ArrayList<MainInfo.Objs> originalData;
    /**
     * Each listener is optional and starts as null. Handlers read these fields at click time, so a
     * setter called after rows exist still takes effect.
     */
    private customMenuItemClickListener customMenuItemClickListner;
    private customEditObjClickListener customEditObjClickListner;
    private customChangePassClickListener customChangePassClickListner;
    private customDeletePinClickListener customDeletePinClickListner;
    private customConnectSupportClickListener customConnectSupportClickListner;
    private customShareObjClickListener customShareObjClickListener;
    private customProcessObjClickListener customProcessObjClickListener;
    /**
     * Sorts by status ascending, then by name ignoring case. Example: status 0 "beta" comes before
     * status 1 "Alpha", and within status 0 "alpha" comes before "Beta". The lhs name must be
     * non-null.
     */
    public Comparator<MainInfo.Objs> nameAndStatusCompare =
    new Comparator< MainInfo.Objs>()
    {
        @Override
        public int compare( MainInfo.Objs lhs,  MainInfo.Objs rhs )
        {
            int status = lhs.status < rhs.status ? -1 : (lhs.status == rhs.status ? 0 : 1);
            if (status != 0)
                return status;
            else
            return lhs.name.compareToIgnoreCase(rhs.name);


        }
    };

    /**
     * Holds the row's child views in the row's tag, so findViewById runs only when a row is first
     * inflated.
     */
    private static class ViewHolder
    {
        ImageView imgvType;
        TextView textName;
        TextView textSN;
        ImageButton imgBtnCancel;
        ImageButton imgBtnAccept;
        ImageButton imgBtnMenu;
        LinearLayout llSharedObj;
        TextView txtSuggestedObj;
    }

    public void  setCustomMenuItemClickListner(customMenuItemClickListener customMenuItemClickListner)
    {
        this.customMenuItemClickListner =  customMenuItemClickListner;

    }

    public void  setCustomEditObjClickListner(customEditObjClickListener customEditObjClickListner)
    {
        this.customEditObjClickListner =  customEditObjClickListner;

    }
    public void setCustomChangePassClickListner(customChangePassClickListener customChangePassClickListner)
    {
        this.customChangePassClickListner = customChangePassClickListner;
    }



    public void setCustomDeletePinClickListner(customDeletePinClickListener customDeletePinClickListner)
    {
        this.customDeletePinClickListner = customDeletePinClickListner;
    }

    public void setCustomConnectSupportClickListener(customConnectSupportClickListener customConnectSupportClickListner)
    {
        this.customConnectSupportClickListner = customConnectSupportClickListner;
    }

    public void setCustomShareObjClickListener(customShareObjClickListener customShareObjClickListener)
    {
    this.customShareObjClickListener = customShareObjClickListener;
    }

    public void setCustomProcessObjClickListener(customProcessObjClickListener customProcessObjClickListener)
    {
    this.customProcessObjClickListener = customProcessObjClickListener;
    }

    /**
     * Every callback gets the item's sn and dt. Any extra arguments are read from the item's
     * fields when the menu entry is clicked.
     */
    public interface customMenuItemClickListener
    {
        void onMenuItemClickListener(String SN, int DT);
    }

    public interface customEditObjClickListener
    {
        void onEditObjClickListener(String SN, int DT, String Name, int icon, int ntf);
    }

    public interface customChangePassClickListener
    {
        /**
         * PhoneNum receives the item's pin field, and UserID receives its uid turned into a
         * string.
         */
        void onChangePassClickListener(String SN, int DT, String PhoneNum, String UserID);
    }

    public interface customDeletePinClickListener
    {
        void onDeletePinClickListener(String SN, int DT, String UserID);
    }

    public interface customConnectSupportClickListener
    {
        /**
         * UserID comes before PhoneNum here, the opposite of the change-password callback;
         * PhoneNum again gets pin.
         */
        void onConnectSupportClickListener(String SN, int DT, String UserID, String PhoneNum);
    }

    public interface customShareObjClickListener
    {
        void onShareObjClickListener(String SN, int DT, String Name);
    }

    public interface customProcessObjClickListener
    {
        /**
         * Accept is 1 from the accept button and 0 from the cancel button.
         */
        void onProcessObjClickListener(String SN, int DT, int Accept);
    }



    public ObjListAdapter( Context context, ArrayList<MainInfo.Objs> data )
    {
        super( context, R.layout.list_objs, data );
        this.context = context;
        originalData = new ArrayList<MainInfo.Objs>( data );
    }

    /**
     * Linear search over the adapter's current items that returns the first match on dt and
     * serial, or null. Serials are compared as numbers, so "0123" matches "123". Long.parseLong
     * throws NumberFormatException if either serial is not a decimal long.
     */
    MainInfo.Objs getItemByID(int dt, String sn)
    {
        for(int i = 0; i < getCount(); i++){
            MainInfo.Objs obj = getItem(i);
            if(obj != null){
                if(obj.dt == dt && Long.parseLong(obj.sn) == Long.parseLong(sn))
                    return obj;
            }
        }
        return null;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if( convertView == null ) {
            // Inflated with a null root, so the list_objs root gets no layout params from a
            // parent.
            convertView = LayoutInflater.from(context).inflate(R.layout.list_objs, null, true);
            holder = new ViewHolder();
            holder.imgvType = (ImageView) convertView.findViewById(R.id.imgType);
            holder.textName = (TextView) convertView.findViewById(R.id.tvObjName);
            holder.textSN = (TextView) convertView.findViewById(R.id.tvObjSN);
            holder.imgBtnCancel = (ImageButton) convertView.findViewById(R.id.imgBtnCancelObj);
            holder.imgBtnAccept = (ImageButton) convertView.findViewById(R.id.imgBtnAcceptObj);
            holder.imgBtnMenu = (ImageButton) convertView.findViewById(R.id.imgBtnMenu);
            holder.llSharedObj = (LinearLayout)convertView.findViewById(R.id.llSharedObj);
            holder.txtSuggestedObj = (TextView)convertView.findViewById(R.id.tvSuggestedObj);

            // This handler is attached only at first inflation. It reads dt and sn from the
            // clicked view's tags instead of capturing position, so it stays correct after the row
            // is recycled for another item.
            holder.imgBtnMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    final int DT = (int) v.getTag(R.id.tagObjDT);
                    final String SN = (String) v.getTag(R.id.tagObjSN);

                    // May be null when the item was removed; the rights-bound entries are then
                    // disabled, and the click handler checks for null.
                    final MainInfo.Objs currObj = getItemByID(DT, SN);

                    PopupMenu popupMenu = new PopupMenu(context, v);
                    MenuInflater menuInflater = popupMenu.getMenuInflater();
                    Menu menu = popupMenu.getMenu();
                    menuInflater.inflate(R.menu.menu_to_objs, menu);
                    popupMenu.show();

                    for(int i = 0; i < menu.size(); i++)
                    {
                        MenuItem menuItem = menu.getItem(i);
                        int itemId = menuItem.getItemId();

                        // When dt is 55512, the change-password, delete-PIN and support entries
                        // are hidden, and sharing is enabled only when userRole is 1. The other
                        // entries stay enabled.
                        if(DT == 55512){

                            menuItem.setVisible(itemId != R.id.action_change_pass
                                    &&
                                itemId != R.id.action_delete_pin
                                    &&
                                itemId != R.id.action_connect_to_support
                                );

                            menuItem.setEnabled(
                                    (itemId != R.id.action_share_device)
                                    || (currObj != null && currObj.userRole == 1)
                            );
                        }
                        else
                        {
                            // For any other dt, this loop hides nothing. Change password, delete
                            // PIN and share need userRole 1, and the rest stay enabled. Example:
                            // with userRole 2 those three are greyed out, while edit and remove
                            // still work.
                            menuItem.setEnabled(
                                    (itemId != R.id.action_change_pass
                                    &&
                                itemId != R.id.action_delete_pin
                                    &&
                                itemId != R.id.action_share_device)
                            ||
                            (currObj != null && currObj.userRole == 1)
                            );
                        }

                    }



                    // currObj was looked up when the menu opened, so a click acts on that object
                    // even if the list changed since then.
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                        final int itemID =  item.getItemId();

                            // With no matching item, every entry is ignored. The method still
                            // returns true, so the click counts as handled.
                            if (currObj != null){

                                //remove
                                if(itemID == R.id.action_remove_device){

                                    if(customMenuItemClickListner != null){
                                        customMenuItemClickListner.onMenuItemClickListener(currObj.sn, currObj.dt);
                                    }

                                }
                                //edit
                                else if(itemID == R.id.action_edit_device){

                                    if(customEditObjClickListner != null){
                                        // Passes the item's current name, icon index and ntf along
                                        // with its identity.
                                        customEditObjClickListner.onEditObjClickListener(currObj.sn, currObj.dt, currObj.name, currObj.iconIdx, currObj.ntf);
                                    }

                                }
                                //change pass
                                else if(itemID ==  R.id.action_change_pass){

                                    if(customChangePassClickListner != null){
                                        customChangePassClickListner.onChangePassClickListener(currObj.sn, currObj.dt, currObj.pin, String.valueOf(currObj.uid));
                                    }

                                }
                                //delete pin
                                else if(itemID == R.id.action_delete_pin){

                                    if(customDeletePinClickListner != null){
                                        customDeletePinClickListner.onDeletePinClickListener(currObj.sn, currObj.dt, String.valueOf(currObj.uid));
                                    }

                                }
                                //connect to support
                                else if(itemID == R.id.action_connect_to_support){

                                    if(customConnectSupportClickListner != null){
                                        customConnectSupportClickListner.onConnectSupportClickListener(currObj.sn, currObj.dt, String.valueOf(currObj.uid), currObj.pin);
                                    }

                                }
                                //share device
                                else if(itemID == R.id.action_share_device){

                                    if(customShareObjClickListener != null){
                                        customShareObjClickListener.onShareObjClickListener(currObj.sn, currObj.dt, currObj.name);
                                    }

                                }


                            }
                            return true;
                        }
                        });

                }
            });


            // Cancel and accept both go to the process listener and differ only in the Accept
            // flag. Their dt and sn come from the tags set during binding.
            holder.imgBtnCancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    final int DT = (int) v.getTag(R.id.tagObjDT);
                    final String SN = (String) v.getTag(R.id.tagObjSN);

                        if (customProcessObjClickListener != null) {
                            customProcessObjClickListener.onProcessObjClickListener(SN, DT, 0);
                        }

                }
            });

            holder.imgBtnAccept.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final int DT = (int) v.getTag(R.id.tagObjDT);
                    final String SN = (String) v.getTag(R.id.tagObjSN);

                        if (customProcessObjClickListener != null) {
                            customProcessObjClickListener.onProcessObjClickListener(SN, DT, 1);
                        }

                }
            });


            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder) convertView.getTag();


        // A null item skips all binding, so a recycled row keeps the previous item's content and
        // tags.
        MainInfo.Objs data = getItem(position);
        if(data != null)
        {
            // Status 2 shows the menu and hides the offer controls; any other nonzero status does
            // the reverse. Status 0 shows the row as inflated, so a recycled row drops what it
            // showed for its previous item.
            if (data.status != 0) {
                final boolean isUserShared = (data.status == 2);

                holder.imgBtnMenu.setVisibility(isUserShared ? View.VISIBLE : View.GONE);
                holder.llSharedObj.setVisibility(isUserShared ? View.GONE : View.VISIBLE);
                holder.txtSuggestedObj.setVisibility(isUserShared ? View.GONE : View.VISIBLE);

            } else {
                holder.imgBtnMenu.setVisibility(View.VISIBLE);
                holder.llSharedObj.setVisibility(View.VISIBLE);
                holder.txtSuggestedObj.setVisibility(View.VISIBLE);
            }

            // The menu, cancel and accept handlers read these tags, so they are rewritten on every
            // bind to follow the current item.
            holder.imgBtnMenu.setTag(R.id.tagObjDT, data.dt);
            holder.imgBtnMenu.setTag(R.id.tagObjSN, data.sn);

            holder.imgBtnCancel.setTag(R.id.tagObjDT, data.dt);
            holder.imgBtnCancel.setTag(R.id.tagObjSN, data.sn);
            holder.imgBtnCancel.setTag(R.id.tagObjStatus, data.status);
            holder.imgBtnAccept.setTag(R.id.tagObjDT, data.dt);
            holder.imgBtnAccept.setTag(R.id.tagObjSN, data.sn);
            holder.imgBtnAccept.setTag(R.id.tagObjStatus, data.status);

            // iconIdx must be a valid index into Globals.imageTypes.
            holder.imgvType.setImageResource(Globals.imageTypes[data.iconIdx]);
            holder.textName.setText(data.name);
            holder.textSN.setText("SN: " + data.sn);
            // Status 1 gets the grey_group background; every other status, 0 and 2 included, gets
            // maincolor.
            convertView.setBackgroundResource(data.status != 1 ? R.drawable.maincolor : R.drawable.grey_group);
        }
        return convertView;
    }
}
