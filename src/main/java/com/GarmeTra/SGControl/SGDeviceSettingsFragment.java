/*
 * Shows one device's settings as a tabbed pager and keeps its pages in step with fresh status
 * data. onViewCreated reads the session cookie, the first object of the status list and the device
 * type dt from the arguments, then builds the page list: groups, PGMs, log and info when dt is
 * 55255, otherwise groups, log, info and settings, with a memo page appended when the object has
 * memory groups. That ArrayList is shared by this fragment and its adapter. refreshStatus replaces
 * the current object and forwards it to each page, which the getters find by fixed position in the
 * child fragment manager of the fragment tagged SG_DEVICE_SETTINGS_FRAGMENT.
 */
package com.GarmeTra.SGControl;

import android.app.ProgressDialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.SyncHttpClient;

import java.util.ArrayList;
import java.util.List;

public class SGDeviceSettingsFragment extends Fragment {
    private TabLayout tabLayout;
    private SectionsPagerAdapter sectionsPagerAdapter;
    private TextView txtObjInfo;
    private ImageView imgIdxIcon, imgTroubles, imgAlarms, imgvWarning;
    public ViewPager viewPager;

    private PersistentCookieStore myCookieStore;
    private SyncHttpClient HttpClient;
    public volatile ProgressDialog mDialog;
    private MainInfo.Objs currObj;
    /**
     * Device type read from the arguments, 0 when absent; 55255 selects the PGMs layout, any other
     * value the settings layout, and it also shifts the log and info page indices.
     */
    private int dt;

    private NavigationView navigationView;
    private DrawerLayout drawer;

    /**
     * Pages in tab order; this same list object is handed to the adapter, so adding to it changes
     * the adapter's count once notifyDataSetChanged runs.
     */
    private ArrayList<Fragment> pagesL;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        View vw = inflater.inflate(R.layout.sg_fragment_device_settings, container, false);

        return vw;
    }

    @Override
    public void onViewCreated(View vw, Bundle savedInstanceState)
    {
        super.onViewCreated(vw, savedInstanceState);

        myCookieStore = null;
        HttpClient = null;
        mDialog = null;
        dt = 0;

        // The store is emptied before use, so no cookies left from an earlier session are sent;
        // the session comes from the raw Cookie header added below.
        myCookieStore = new PersistentCookieStore(getContext());
        myCookieStore.clear();

        HttpClient = new SyncHttpClient();
        HttpClient.setCookieStore(myCookieStore);
        HttpClient.setConnectTimeout(5000);//5s timeout
        HttpClient.setURLEncodingEnabled(true);
        HttpClient.setEnableRedirects(true);

        Bundle bndl = getArguments();
        if(bndl != null)
        {
            // The phpSessionID argument is sent verbatim as the Cookie header on each request made
            // by this client.
            HttpClient.addHeader("Cookie", bndl.getString("phpSessionID"));

            // Only the first object of the list is shown; an empty or missing list leaves currObj
            // null.
            ArrayList<MainInfo.Objs> slist = bndl.getParcelableArrayList("statusList");
            if( (slist != null) && (slist.size() > 0) )
                currObj = slist.get(0);
            dt = bndl.getInt("dt");
        }

        pagesL = new ArrayList<>();
        // currObj must be set before this call, since both page builders read its memGroups; with
        // no dt argument dt stays 0, which picks initSGOnePages.
        sectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), (dt == 55255)?(initSGPages()):(initSGOnePages()));

        viewPager = (ViewPager)vw.findViewById(R.id.container);
        tabLayout = (TabLayout)vw.findViewById(R.id.tabs);
        imgvWarning = (ImageView)vw.findViewById(R.id.imvWarning);
        txtObjInfo = (TextView) vw.findViewById(R.id.txtObjInfo);
        imgIdxIcon = (ImageView) vw.findViewById(R.id.imgObjInfo);
        imgTroubles = (ImageView)vw.findViewById(R.id.imgTroubles);
        imgTroubles.setBackgroundResource(R.drawable.anim_troubles);
        imgAlarms = (ImageView)vw.findViewById(R.id.imgAlarms);
        imgAlarms.setBackgroundResource(R.drawable.anim_alarms);

        // A limit of 5 keeps all pages (at most five) instantiated, so the child fragment manager
        // holds every page the position-based getters below look up.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(sectionsPagerAdapter);
        // The tabs are built from the adapter, which supplies no page titles, so refreshNamePages
        // fills in the captions right after.
        tabLayout.setupWithViewPager(viewPager);
        refreshNamePages();

        imgTroubles.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Opens the info page, which lists the troubles: 3 is the fourth page when dt is
                // 55255, 2 the third page otherwise. Keep this in step with initSGPages and
                // initSGOnePages.
                viewPager.setCurrentItem((dt == 55255)?(3):(2));
            }
        });
        imgAlarms.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Page 4 is the memo page, which exists whenever this icon is visible: the icon is
                // shown only for non-zero memGroups, the same test that adds the memo page.
                viewPager.setCurrentItem(4);
                SGMemoFragment f = getSGMemoFragment();
                if ( f != null ) {
                    f.clickStartRead();
                }

            }
        });

        refreshMainStatus();

    }

    /**
     * Layout used when dt is 55255; the memo page is appended fifth only if memGroups is non-zero,
     * so the list holds four or five pages.
     */
    private ArrayList<Fragment> initSGPages()
    {
        pagesL.add(new SGGroupsFragment());
        pagesL.add(new SGPGMsFragment());
        pagesL.add(new SGLogFragment());
        pagesL.add(new SGBasicInfoFragment());
        if(currObj.memGroups != 0)
            pagesL.add(new SGMemoFragment());

        return pagesL;
    }

    /**
     * Layout for any other dt; the settings page takes the fourth slot the other layout gives to
     * info, and the memo page again comes fifth only for non-zero memGroups.
     */
    private ArrayList<Fragment> initSGOnePages()
    {
        pagesL.add(new SGGroupsFragment());
        pagesL.add(new SGLogFragment());
        pagesL.add(new SGBasicInfoFragment());
        pagesL.add(new SGOneSettingsFragment());
        if(currObj.memGroups != 0)
            pagesL.add(new SGMemoFragment());

        return pagesL;
    }

    /**
     * Looks this fragment up again by tag in the activity's manager rather than using this
     * instance, so it works only while the fragment is added under SG_DEVICE_SETTINGS_FRAGMENT.
     * Any exception, such as no activity, a short fragment list or a page of another class at that
     * position, yields null, which each caller checks.
     */
    public SGGroupsFragment getSGGroupsFragment() {
        try {
            FragmentManager f_m = getActivity().getSupportFragmentManager();
            Fragment settingsFrg = f_m.findFragmentByTag("SG_DEVICE_SETTINGS_FRAGMENT");
            if(settingsFrg != null)
                return (SGGroupsFragment)settingsFrg.getChildFragmentManager().getFragments().get(0);
            else
                return (null);
        }
        catch (Exception eInt){
            return null;
        }
    }

    /**
     * Position 1 holds the PGMs page only when dt is 55255; in the other layout it is the log
     * page, the cast throws and null comes back, so refreshStatus calls this only for 55255.
     */
    public SGPGMsFragment getSGPGMsFragment() {
        try {
            FragmentManager f_m = getActivity().getSupportFragmentManager();
            Fragment settingsFrg = f_m.findFragmentByTag("SG_DEVICE_SETTINGS_FRAGMENT");
            if(settingsFrg != null)
                return (SGPGMsFragment)settingsFrg.getChildFragmentManager().getFragments().get(1);
            else
                return (null);
        }
        catch (Exception eInt){
            return null;
        }
    }

    /**
     * The log page sits at 2 when dt is 55255 (groups, PGMs, log) and at 1 otherwise (groups,
     * log).
     */
    public SGLogFragment getSGLogFragment() {
        try {
            FragmentManager f_m = getActivity().getSupportFragmentManager();
            Fragment settingsFrg = f_m.findFragmentByTag("SG_DEVICE_SETTINGS_FRAGMENT");
            if(settingsFrg != null)
                return (SGLogFragment)settingsFrg.getChildFragmentManager().getFragments().get(dt==55255?2:1);
            else
                return (null);
        }
        catch (Exception eInt){
            return null;
        }
    }

    /**
     * The info page sits at 3 when dt is 55255 (after groups, PGMs, log) and at 2 otherwise (after
     * groups, log).
     */
    public SGBasicInfoFragment getSGInfoFragment() {
        try {
            FragmentManager f_m = getActivity().getSupportFragmentManager();
            Fragment settingsFrg = f_m.findFragmentByTag("SG_DEVICE_SETTINGS_FRAGMENT");
            if(settingsFrg != null)
                return (SGBasicInfoFragment)settingsFrg.getChildFragmentManager().getFragments().get(dt==55255?3:2);
            else
                return (null);
        }
        catch (Exception eInt){
            return null;
        }
    }

    /**
     * Position 3 is the settings page only in the non-55255 layout; in the other it holds the info
     * page, the cast throws and null is returned.
     */
    public SGOneSettingsFragment getSGOneSettingsFragment() {
        try {
            FragmentManager f_m = getActivity().getSupportFragmentManager();
            Fragment settingsFrg = f_m.findFragmentByTag("SG_DEVICE_SETTINGS_FRAGMENT");
            if(settingsFrg != null)
                return (SGOneSettingsFragment)settingsFrg.getChildFragmentManager().getFragments().get(3);
            else
                return (null);
        }
        catch (Exception eInt){
            return null;
        }
    }

    public SGMemoFragment getSGMemoFragment() {
        try {
            FragmentManager f_m = getActivity().getSupportFragmentManager();
            Fragment settingsFrg = f_m.findFragmentByTag("SG_DEVICE_SETTINGS_FRAGMENT");
            if(settingsFrg != null) {
                List<Fragment> l = settingsFrg.getChildFragmentManager().getFragments();
                // the memo page is the fifth page for both device types
                return (SGMemoFragment)l.get(4);
            }
            else
                return (null);
        }
        catch (Exception eInt){
            return null;
        }
    }

    /**
     * All three indicators are hidden first, so with currObj null they stay hidden and the name
     * and icon are left untouched.
     */
    private void refreshMainStatus() {
        imgvWarning.setVisibility(View.GONE);
        imgTroubles.setVisibility(View.GONE);
        imgAlarms.setVisibility(View.GONE);

        if(currObj != null) {
            boolean bHaveTroubles = Globals.haveTroublesNotif(currObj);
            // The backgrounds were set to animation drawables in onViewCreated, so these casts
            // hold; each animation runs only while its icon is visible.
            if(bHaveTroubles)
                ((AnimationDrawable)imgTroubles.getBackground()).start();
            else
                ((AnimationDrawable)imgTroubles.getBackground()).stop();
            imgTroubles.setVisibility(bHaveTroubles?(View.VISIBLE):(View.GONE));
            imgAlarms.setVisibility((currObj.memGroups != 0)?(View.VISIBLE):(View.GONE));
            if(currObj.memGroups != 0)
                ((AnimationDrawable)imgAlarms.getBackground()).start();
            else
                ((AnimationDrawable)imgAlarms.getBackground()).stop();
            txtObjInfo.setText(currObj.name);
            // iconIdx indexes Globals.imageTypes directly, with no range check here.
            imgIdxIcon.setImageResource(Globals.imageTypes[currObj.iconIdx]);
        }
    }

    private void refreshNamePages() {
        for (int i=0; i < tabLayout.getTabCount(); i++) {
            // Captions are set by position from arrays of five entries, matching the largest page
            // count; this is rerun after each page-list change because the tabs are rebuilt from
            // the adapter and lose their text.
            if(sectionsPagerAdapter != null) tabLayout.getTabAt(i).setText(sectionsPagerAdapter.getCaptionId(i));
        }
    }


    public void refreshStatus(MainInfo.Objs objData) {
        // Group counts are compared before currObj is replaced, while the old list is still at
        // hand; for example 3 groups before and 4 now gives true, and the log page then reloads
        // its groups.
        boolean bNewGroups = (currObj.groupList.size() != objData.groupList.size());
        // Stores a new Objs built from objData rather than objData itself.
        currObj = null; currObj = new MainInfo.Objs(objData);
        imgvWarning.setVisibility(View.GONE);

        refreshMainStatus();

        SGGroupsFragment groupsFrg = getSGGroupsFragment();
        if(groupsFrg != null) {
            groupsFrg.refresh(currObj, false);
        }

        if(dt == 55255) {
            SGPGMsFragment pgmsFrg = getSGPGMsFragment();
            if (pgmsFrg != null) {
                pgmsFrg.refresh(currObj, false);
            }
        }

        SGBasicInfoFragment infoFrg = getSGInfoFragment();
        if( infoFrg != null ) {
            infoFrg.refresh(currObj);
        }

        if(bNewGroups) {
            SGLogFragment logFrg = getSGLogFragment();
            if( logFrg != null ) {
                logFrg.refreshGroups();
            }
        }

        if(currObj.memGroups != 0) {
            // The memo page is added when memGroups turns non-zero after the pager was built with
            // four pages; the size check stops a second one, and notifyDataSetChanged lets the
            // pager and tabs pick up the fifth page before the captions are reapplied.
            if(pagesL.size() < 5) {
                pagesL.add(new SGMemoFragment()); sectionsPagerAdapter.notifyDataSetChanged(); refreshNamePages();
            }
            SGMemoFragment memoFrg = getSGMemoFragment();
            if( memoFrg != null ) {
                memoFrg.enableReadBtn((currObj.memGroups != 0)?(true):(false));
            }
        }

    }

    public void setWarning(boolean bSet)
    {
        // refreshStatus hides the warning icon on every update, so callers use this to show it
        // again afterwards.
        imgvWarning.setVisibility(bSet?(View.VISIBLE):(View.GONE));
    }

    public void checkAndStopGroupProcess() {
        // Does nothing when the groups page cannot be found.
        SGGroupsFragment groupsFrg = getSGGroupsFragment();
        if(groupsFrg != null) {
            groupsFrg.checkAndStopProcess();
        }
    }

    private class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Captions are read through getContext() when the adapter is created, so it must be built
         * while the fragment is attached, as in onViewCreated.
         */
        private final String [] captionsIds = {getContext().getString(R.string.tabGroups),
                                        getContext().getString(R.string.tabPGMs),
                                        getContext().getString(R.string.tabLog),
                                        getContext().getString(R.string.tabInfo),
                                        getContext().getString(R.string.tabMemo)
        };

        private final String [] captionsIdsSGOne = {getContext().getString(R.string.tabGroups),
                                        getContext().getString(R.string.tabLog),
                                        getContext().getString(R.string.tabInfo),
                                        getContext().getString(R.string.tabSettings),
                                        getContext().getString(R.string.tabMemo)
        };
        /**
         * The very list held by the outer pagesL field, so pages added there show up here.
         */
        private final ArrayList<Fragment> pagesL;

        SectionsPagerAdapter(FragmentManager fm, ArrayList<Fragment> pagesArr) {
            super(fm);
            pagesL = pagesArr;
        }

        /**
         * Picks the caption array by dt, so captions line up with whichever page builder ran.
         */
        String getCaptionId(int position) {
            return ((dt == 55255)?(captionsIds[position]):(captionsIdsSGOne[position]));
        }

        @Override
        public Fragment getItem(int position) {
            return(pagesL.get(position));
        }

        @Override
        public int getCount() {
            return pagesL.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages still in the list keep their index; anything else reports POSITION_NONE, so
            // the pager drops it on notifyDataSetChanged.
            int index = pagesL.indexOf (object);
            if (index == -1)
                return POSITION_NONE;
            else
                return index;
        }

    }
}
