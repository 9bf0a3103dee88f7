/*
 * Shows one device's header (name, type icon, warning mark) above a five-tab pager: status, log,
 * info, settings and phones. onViewCreated takes the first object from the "statusList" argument
 * as currObj, builds the pager from it, and wires a button that shows or hides tabs 3 and 4
 * together. Later updates come through refreshStatus, which compares version strings between
 * currObj and the new object and forwards the object only to the child pages whose data changed.
 * The child pages are found by their index in the child fragment manager of the fragment tagged
 * "SD_DEVICE_SETTINGS_FRAGMENT". The selected tab and settVisibleFlg survive recreation through
 * the saved instance state.
 */
package com.GarmeTra.SGControl;

import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.loopj.android.http.PersistentCookieStore;

import java.util.ArrayList;
import java.util.List;

public class SDDeviceSettingsFragment extends Fragment
{
    /**
     * Current device snapshot; the pager passes it to each new page, and refreshStatus compares
     * against it before replacing it with a copy.
     */
    private MainInfo.Objs currObj;
    public  volatile ProgressDialog mDialog;
    private PersistentCookieStore myCookieStore;
    private SectionsPagerAdapter sectionsPagerAdapter;
    private ImageButton imgBtnSettings;
    private TextView txtObjInfo;
    private ImageView imgIdxIcon;
    private ImageView imgvWarning;
    /**
     * Mirrors whether the phones tab is enabled; set only by the settings button's click handler.
     */
    private boolean settVisibleFlg;

    public ViewPager viewPager;
    private TabLayout tabLayout;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
       return inflater.inflate(R.layout.sd_fragment_device_settings,container,false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        // Both values are read back in onViewStateRestored.
        outState.putInt("tabPos",tabLayout.getSelectedTabPosition());
        outState.putBoolean("settVisible",settVisibleFlg);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState)
    {
        // By now onViewCreated has already clicked the button once, which hides the two tabs, so
        // one more click shows them again when they were visible before; the saved tab is selected
        // only after that.
        if(savedInstanceState!=null)
        {
            int pos= savedInstanceState.getInt("tabPos");
            if(savedInstanceState.getBoolean("settVisible"))
            {
                if(imgBtnSettings!=null)
                    imgBtnSettings.performClick();
            }
            tabLayout.getTabAt(pos).select();
        }
     super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        myCookieStore=null;
        mDialog=null;
        // A new cookie store is made and emptied each time the view is created.
        myCookieStore = new PersistentCookieStore(getContext());
        myCookieStore.clear();
        Bundle args = getArguments();
        if(args!=null)
        {
            // Only the first element of the list is used; an empty or missing list leaves currObj
            // null.
            ArrayList<MainInfo.Objs> statusList = args.getParcelableArrayList("statusList");
            if(statusList!=null && statusList.size()>0)
            {
                currObj=statusList.get(0);
            }
        }
        sectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        viewPager = view.findViewById(R.id.container);
        tabLayout = view.findViewById(R.id.tabs);
        imgvWarning=view.findViewById(R.id.imvWarning);
        txtObjInfo=view.findViewById(R.id.txtObjInfo);
        imgIdxIcon=view.findViewById(R.id.imgObjInfo);
        imgBtnSettings=view.findViewById(R.id.imgBtnSettings);
        // With five pages and a limit of five, no page is destroyed while swiping, so every child
        // page stays in the child fragment manager.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(sectionsPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        imgBtnSettings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Each click flips tabs 3 and 4 between enabled with a label and disabled without
                // one; when they become hidden, tab 0 is selected so a hidden tab is never left
                // showing.
                if(tabLayout.getTabCount() == 5) // 3,4 are enabled hidden tabs=settings and phones
                {
                    TabLayout.Tab settTab=tabLayout.getTabAt(3);
                    TabLayout.Tab phoneTab=tabLayout.getTabAt(4);
                    if(settTab!=null && phoneTab!=null)
                    {
                        settTab.view.setEnabled(!settTab.view.isEnabled());
                        settTab.setTabLabelVisibility(settTab.view.isEnabled()? TabLayout.TAB_LABEL_VISIBILITY_LABELED : TabLayout.TAB_LABEL_VISIBILITY_UNLABELED);
                        phoneTab.view.setEnabled(!phoneTab.view.isEnabled());
                        phoneTab.setTabLabelVisibility(phoneTab.view.isEnabled() ? TabLayout.TAB_LABEL_VISIBILITY_LABELED : TabLayout.TAB_LABEL_VISIBILITY_UNLABELED);
                        if(!phoneTab.view.isEnabled())
                            tabLayout.getTabAt(0).select(); // select status tab when hide settings
                        settVisibleFlg=phoneTab.view.isEnabled();
                    }
                }
            }
        });

        // Tab views start enabled, so this first click hides the settings and phones tabs and sets
        // settVisibleFlg to false.
        imgBtnSettings.performClick();
            // Returning false lets the click listener still receive the tap; the tint here is only
            // press feedback.
            imgBtnSettings.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                        {
                            // The tint is set on press and cleared on release or cancel.
                            v.getBackground().setColorFilter(getContext().getResources().getColor(R.color.darkDarkGrey), PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        }
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:{
                            v.getBackground().clearColorFilter();
                            v.invalidate();
                            break;
                        }
                    }
                    return false;
                }
            });
        refreshMainStatus();
    } //onViewCreated

    /**
     * Updates the header from currObj and clears the warning. The button is shown only for
     * userRole 1; if the role is 0 while the settings tab is labeled (visible), one click hides
     * both tabs again.
     */
    private void refreshMainStatus()
    {
        imgvWarning.setVisibility(View.GONE);
        if(currObj!=null)
        {
            txtObjInfo.setText(currObj.name);
            imgIdxIcon.setImageResource(Globals.imageTypes[currObj.iconIdx]);
            imgBtnSettings.setVisibility(currObj.userRole==1? View.VISIBLE : View.GONE);
            if(currObj.userRole==0 && tabLayout.getTabCount() == 5) // on change of userrole
            {
                TabLayout.Tab settTab=tabLayout.getTabAt(3);
                if(settTab!=null && settTab.getTabLabelVisibility()==TabLayout.TAB_LABEL_VISIBILITY_LABELED)
                {
                  imgBtnSettings.performClick();
                }
            }
        }
    }

    /**
     * currObj must not be null here, because its version fields are dereferenced directly.
     * Comparisons ignore case. Example: if only sd_verSettings differs, the status and settings
     * pages are refreshed and the info page is not; if only sd_verInfo differs, only the info page
     * is.
     */
    public void refreshStatus(MainInfo.Objs newObj)
    {
        imgvWarning.setVisibility(View.GONE);
        if(!currObj.sd_verStatus.equalsIgnoreCase(newObj.sd_verStatus) || !currObj.sd_verSettings.equalsIgnoreCase(newObj.sd_verSettings))
        {
            SDStatusFragment statusFragment = getSDStatusFragment();
            if(statusFragment!=null)
                statusFragment.refresh(newObj);
        }

        if(!currObj.sd_verInfo.equalsIgnoreCase(newObj.sd_verInfo))
        {
            SDInfoFragment infoFragment = getSDInfoFragment();
            if(infoFragment!=null)
                infoFragment.refresh(newObj);
        }

        if(!currObj.sd_verSettings.equalsIgnoreCase(newObj.sd_verSettings))
        {
            SDSettingsFragment settingsFragment = getSDSettingsFragment();
            if(settingsFragment!=null)
                settingsFragment.refresh(newObj);
        }
        currObj=null;
        // Stored as a new Objs built from newObj, and the header is then redrawn from it.
        currObj = new MainInfo.Objs(newObj);
        refreshMainStatus();
    }

    /**
     * Takes child fragment 0 of the tagged fragment and casts it. Any exception here, such as no
     * activity, too few fragments or a failed cast, ends in null, as does a missing tag. The four
     * getters below follow the same pattern.
     */
    public SDStatusFragment getSDStatusFragment()
    {
        SDStatusFragment rtVal=null;
        try
        {
            Fragment frag = getActivity().getSupportFragmentManager().findFragmentByTag("SD_DEVICE_SETTINGS_FRAGMENT");
            if(frag!=null)
            {
                List<Fragment> fmgrs=frag.getChildFragmentManager().getFragments();
                rtVal=(SDStatusFragment) fmgrs.get(0);
            }
        }
        catch (Exception e) {
        }
        return rtVal;
    }

    /**
     * Index 2 matches the info page's position in the pager.
     */
    public SDInfoFragment getSDInfoFragment()
    {
        SDInfoFragment rtVal=null;
        try
        {
            Fragment frag = getActivity().getSupportFragmentManager().findFragmentByTag("SD_DEVICE_SETTINGS_FRAGMENT");
            if(frag!=null)
            {
                List<Fragment> fmgrs=frag.getChildFragmentManager().getFragments();
                rtVal=(SDInfoFragment) fmgrs.get(2);
            }
        }
        catch (Exception e) {
        }
        return rtVal;
    }

    /**
     * Index 1 matches the log page's position in the pager.
     */
    public SDLogFragment getSDLogFragment()
    {
        SDLogFragment rtVal=null;
        try
        {
            Fragment frag = getActivity().getSupportFragmentManager().findFragmentByTag("SD_DEVICE_SETTINGS_FRAGMENT");
            if(frag!=null)
            {
                List<Fragment> fmgrs=frag.getChildFragmentManager().getFragments();
                rtVal=(SDLogFragment) fmgrs.get(1);
            }
        }
        catch (Exception e) {
        }
        return rtVal;
    }

    /**
     * Index 3 matches the settings page's position in the pager.
     */
    public SDSettingsFragment getSDSettingsFragment()
    {
        SDSettingsFragment rtVal=null;
        try
        {
            Fragment frag = getActivity().getSupportFragmentManager().findFragmentByTag("SD_DEVICE_SETTINGS_FRAGMENT");
            if(frag!=null)
            {
                List<Fragment> fmgrs=frag.getChildFragmentManager().getFragments();
                rtVal=(SDSettingsFragment) fmgrs.get(3);
            }
        }
        catch (Exception e) {
        }
        return rtVal;
    }

    /**
     * Index 4 matches the phones page's position in the pager.
     */
    public SDPhonesFragment getSDPhonesFragment()
    {
        SDPhonesFragment rtVal=null;
        try
        {
            Fragment frag = getActivity().getSupportFragmentManager().findFragmentByTag("SD_DEVICE_SETTINGS_FRAGMENT");
            if(frag!=null)
            {
                List<Fragment> fmgrs=frag.getChildFragmentManager().getFragments();
                rtVal=(SDPhonesFragment) fmgrs.get(4);
            }
        }
        catch (Exception e) {
        }
        return rtVal;
    }

    /**
     * Both refresh methods clear this mark again before updating the header.
     */
    public void setWarning(boolean val)
    {
        imgvWarning.setVisibility(val? View.VISIBLE : View.GONE);
    }

    /**
     * Main Section Pagers
     */

    private class SectionsPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Captions are in the same order as the pages that getItem returns, indices 0 to 4.
         */
        private final String[] captionsIds ={getContext().getString(R.string.tabStatus),getContext().getString(R.string.tabLog),getContext().getString(R.string.tabInfo),getContext().getString(R.string.tabSettings),getContext().getString(R.string.tabPhones)};

        SectionsPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        /**
         * All four data pages are built on every call, but only the one for this position is
         * returned. They share the same Bundle, which holds "obj" only when currObj is set. The
         * phones page gets no arguments, and a position outside 0 to 4 yields null.
         */
        @Override
        public Fragment getItem(int position)
        {
            Bundle args = new Bundle();

            if(currObj !=null)
                args.putParcelable("obj", currObj);
            SDStatusFragment statFrag = new SDStatusFragment();
            statFrag.setArguments(args);

            SDLogFragment logFrag = new SDLogFragment();
            logFrag.setArguments(args);

            SDInfoFragment infoFrag = new SDInfoFragment();
            infoFrag.setArguments(args);

            SDSettingsFragment settingsFrag = new SDSettingsFragment();
            settingsFrag.setArguments(args);

            switch (position)
            {
                case 0: return statFrag;
                case 1: return logFrag;
                    case 2: return infoFrag;
                    case 3: return settingsFrag;
                    case 4: return new SDPhonesFragment();
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            switch (position)
            {
                case 0: return captionsIds[0];
                case 1: return captionsIds[1];
                case 2: return captionsIds[2];
                case 3: return captionsIds[3];
                case 4: return captionsIds[4];
            }
            // An empty title is returned for any position outside 0 to 4.
            return "";
        }

        @Override
        public int getCount()
        {
            // Fixed at five, which is the tab count the button handler and refreshMainStatus check
            // before touching tabs 3 and 4.
            return 5;
        }
    }


}
