/*
 * Hosts eight settings tabs in a ViewPager and drives two server requests from its Read and Upload
 * buttons, using an HTTP client built in onViewCreated with the session cookie taken from
 * MainActivity. Each request runs on a new thread and passes its result through a main-looper
 * Handler. That Handler parses the reply and, on error code 0, stores a record id in MainActivity
 * and starts a timer there. MainActivity later calls finishReadSett or finishSetSett with the
 * data, which is routed to the first tab. While a request runs, inProcessUI locks both buttons and
 * the tabs. errorInProcess, the finish methods and setEditMode unlock them.
 */
package com.GarmeTra.SGControl;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SGOneMenuSettFragment extends Fragment {
    private Button btnRead, btnUpload;
    private TabLayout tlMainTab;
    private ViewPager viewPager;
    private ImageView imgvWait;
    /**
     * Object whose sn goes with every request and whose dt is passed to the pack timer. It is kept
     * across re-creation under "obj".
     */
    private MainInfo.Objs currObj;

    private PersistentCookieStore myCookieStore;
    /**
     * A SyncHttpClient runs post and its callbacks on the calling thread, which is why both
     * requests are started on their own Thread.
     */
    private SyncHttpClient HttpClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Set only when the host is MainActivity. errorInProcess and finishReadSett call it without a
     * null check.
     */
    private showMsgCallback shoMsgCB;

    public interface showMsgCallback {
        void showMsg(int msgID);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        if (context instanceof MainActivity) {
            shoMsgCB = (MainActivity) context;
        }
        super.onAttach(context);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The store is cleared on each view creation so no cookies are kept from before. The
        // session is sent instead as the explicit Cookie header below.
        myCookieStore = null;
        HttpClient = null;
        myCookieStore = new PersistentCookieStore(getContext());
        myCookieStore.clear();
        HttpClient = new SyncHttpClient();
        HttpClient.setCookieStore(myCookieStore);
        // Connection attempts give up after 5000 ms and then reach onFailure.
        HttpClient.setConnectTimeout(5000);
        HttpClient.setURLEncodingEnabled(true);
        HttpClient.setEnableRedirects(true);
        if (getActivity() != null) {
            HttpClient.addHeader("Cookie", ((MainActivity) getActivity()).getSessionID());
            //при пересоздании с сохраненными данными не обращаемся к главному окну
            if (savedInstanceState == null) {
                currObj = ((MainActivity) getActivity()).getObjInfo();
            } else
                currObj = savedInstanceState.getParcelable("obj");
        }
        ((TextView) view.findViewById(R.id.tvMenuSett)).setText(R.string.tvAdvancedSett);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves the object so a re-created fragment restores it in onViewCreated instead of asking
        // the activity again.
        outState.putParcelable("obj", currObj);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_sg_one_menu_sett, container, false);

        //создаем тулбар
        Toolbar myToolbar = (Toolbar) rootView.findViewById(R.id.tbMenuSett);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(myToolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        /*
         * входные данные из предыдущего
         */
        Bundle mArgs = null;
        // mArgs stays null when there are no arguments and is handed on to the first tab as is.
        if (getArguments() != null)
            mArgs = getArguments();

        btnRead = (Button) rootView.findViewById(R.id.btnRead);
        btnUpload = (Button) rootView.findViewById(R.id.btnUpload);
        // Upload stays disabled until setEditMode(true) or errorInProcess enables it.
        Globals.enableBtn(btnUpload, false);
        imgvWait = (ImageView) rootView.findViewById(R.id.imgvWait);
        imgvWait.setVisibility(View.GONE);

        viewPager = (ViewPager) rootView.findViewById(R.id.vpMainPager);
        tlMainTab = (TabLayout) rootView.findViewById(R.id.tlMainTab);
        // Tabs are linked before the adapter is set. They are created when setAdapter runs, so the
        // icons can only be set after that, by positions 0 to 7 in the order of the addFragment
        // calls.
        tlMainTab.setupWithViewPager(viewPager);

        //создаем фрагменты вкладок
        Fragment sgOneGeneralSettFragment = new SGOneDevSetupFragment();
        //передадим входные данные первому фрагменту
        sgOneGeneralSettFragment.setArguments(mArgs);
        Fragment sgOneCommFragment = new SGOneCommunicationFragment();
        Fragment sgOneUsersFragment = new SGOneDevSetupFragment();
        Fragment sgOneAreasFragment = new SGOneDevSetupFragment();
        Fragment sgOneZonesFragment = new SGOneDevSetupFragment();
        Fragment sgOneDevicesFragment = new SGOneDevSetupFragment();
        Fragment sgOnePGMsFragment = new SGOneDevSetupFragment();
        Fragment sgOneTSFragment = new SGOneDevSetupFragment();
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT);
        //добавим фрагменты к менеджеру фрагментов
        viewPagerAdapter.addFragment(sgOneGeneralSettFragment, getString(R.string.txtTabGeneralSett));
        viewPagerAdapter.addFragment(sgOneCommFragment, getString(R.string.txtTabCommunication));
        viewPagerAdapter.addFragment(sgOneUsersFragment, getString(R.string.txtTabUsers));
        viewPagerAdapter.addFragment(sgOneAreasFragment, getString(R.string.txtTabAreas));
        viewPagerAdapter.addFragment(sgOneZonesFragment, getString(R.string.txtTabZones));
        viewPagerAdapter.addFragment(sgOneDevicesFragment, getString(R.string.txtTabDevices));
        viewPagerAdapter.addFragment(sgOnePGMsFragment, getString(R.string.txtTabPGMs));
        viewPagerAdapter.addFragment(sgOneTSFragment, getString(R.string.txtTabTS));
        //передаем наш ViewPager
        viewPager.setAdapter(viewPagerAdapter);
        //icons
        tlMainTab.getTabAt(0).setIcon(R.drawable.settings);
        tlMainTab.getTabAt(1).setIcon(R.drawable.outline_cell_tower_black_36);
        tlMainTab.getTabAt(2).setIcon(R.drawable.obj_img_39);
        tlMainTab.getTabAt(3).setIcon(R.drawable.baseline_add_home_black_36);
        tlMainTab.getTabAt(4).setIcon(R.drawable.baseline_maps_home_work_black_36);
        tlMainTab.getTabAt(5).setIcon(R.drawable.baseline_devices_black_36);
        tlMainTab.getTabAt(6).setIcon(R.drawable.baseline_output_black_36);
        tlMainTab.getTabAt(7).setIcon(R.drawable.baseline_watch_later_black_36);

        //обработчики
        btnRead.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The UI is locked and MainActivity's ready flag is cleared before the request
                // starts.
                inProcessUI(true);
                ((MainActivity)getActivity()).sgOneReadSettIsReady = false;

                Runnable objRun = new Runnable() {
                    // Bound to the main looper, so handleMessage runs on the UI thread where views
                    // and MainActivity may be touched.
                    final Handler mainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(@NonNull Message msg) {
                            // When the fragment is detached or the activity has suspended threads,
                            // the result is dropped.
                            if ((getActivity() == null)
                                    || ((MainActivity) getActivity()).suspendAllThreads) {
                                return true;
                            }
                            boolean resultSuccess = msg.getData().getBoolean("success");
                            String resultMsg = msg.getData().getString("msg");
                            String serialNumber = msg.getData().getString("");

                            if (resultSuccess) {
                                // Three outcomes are possible. A reply with errCode 0 stores recID
                                // and starts the read-settings timer for this serial. A nonzero
                                // errCode is shown as its mapped message. A failed call or an
                                // unparseable reply shows msgErrInQuery.
                                MainInfo.Log.LogRequest logRequest = Globals.getLogRequestByJSON(resultMsg);
                                if (logRequest != null) {//есть ответ от сервера
                                    if (logRequest.errCode == 0) {//ошибка 0
                                        ((MainActivity) getActivity()).recIDReadSettings = logRequest.recID;
                                        ((MainActivity) getActivity()).startCheckReadSettTimer(serialNumber);
                                        return true;
                                    } else {//выведем ошибку
                                        errorInProcess(((MainActivity) getActivity()).resourceErrorByCode(logRequest.errCode));
                                        return true;
                                    }
                                }
                            }
                            errorInProcess(R.string.msgErrInQuery);
                            return true;
                        }
                    });

                    @Override
                    public void run() {
                        RequestParams params = new RequestParams();
                        params.put("", currObj.sn);
                        // The object serial plus command 160 form the read request.
                        params.put("cmd", "160");

                        String strURL = String.format(Globals.HexDecryptString(""), "https://cloud.example", "android/v2_0");

                        // Because the client is synchronous, post returns only after one of the
                        // callbacks below has run on this worker thread.
                        HttpClient.post(strURL, params, new AsyncHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                // Decodes the body with the platform default charset.
                                String result = new String(responseBody);
                                threadMsg(true, result);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                String errorMsg = error.getMessage();
                                threadMsg(false, errorMsg);

                            }

                            // Packs the outcome with the current currObj.sn into a Bundle and
                            // posts it to the main handler. This is the only way results leave the
                            // worker thread.
                            private void threadMsg(boolean resultSuccess, String resultMsg) {
                                Message msgObj = mainHandler.obtainMessage();
                                Bundle b = new Bundle();
                                b.putBoolean("success", resultSuccess);
                                b.putString("msg", resultMsg);
                                b.putString("", currObj.sn);
                                msgObj.setData(b);
                                mainHandler.sendMessage(msgObj);
                            }


                        });
                    }

                };
                //Create the thread supplying it with the runnable object
                Thread thread = new Thread(objRun);
                thread.start();
            }

        });

        btnUpload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                PagerAdapter pagerAdapt = viewPager.getAdapter();
                if (pagerAdapt != null) {
                    // getItem returns the list entry, which instantiateItem keeps pointing at the
                    // page actually shown. The touch flag is cleared before the edits are
                    // collected.
                    SGOneDevSetupFragment devSetupFragment = (SGOneDevSetupFragment) (((ViewPagerAdapter) pagerAdapt).getItem(0));
                    devSetupFragment.userSelectionFlg = false;
                    JSONArray sendCmdArray = devSetupFragment.getEditedSettings();
                    // With no edited settings, nothing is sent and the UI is left as it is.
                    if (sendCmdArray != null && sendCmdArray.length() > 0) {
                        sendSettings(sendCmdArray);
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * With true, it disables Read and Upload, makes every tab view unclickable and shows the wait
     * image. With false, it re-enables Read and the tabs but leaves Upload to the caller. The tab
     * strip's first child is the layout that holds the tab views.
     */
    private void inProcessUI(boolean wait) {
        Globals.enableBtn(btnRead, !wait);
        if (wait) {
            Globals.enableBtn(btnUpload, false);
        }

        //вкладки заблочим
        LinearLayout ll = (LinearLayout) tlMainTab.getChildAt(0);
        ll.setEnabled(false);
        for (int num = 0; num < ll.getChildCount(); num++) {
            View child = ll.getChildAt(num);
            child.setClickable(!wait);
        }

        //картинку и блож управления
        Globals.controlWaitBar(imgvWait, wait);
    }

    /**
     * Unlocks the UI, shows the message and enables both buttons so the request can be retried.
     */
    public void errorInProcess(int resID) {
        inProcessUI(false);
        shoMsgCB.showMsg(resID);
        setEditMode(true);
    }

    //внутренний класс управления фрагментами
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        //список фрагментов
        private final List<Fragment> fragments = new ArrayList<Fragment>();
        //список заголовков фрагментов
        private final List<String> fragmentTitles = new ArrayList<String>();

        /**
         * Two parallel lists indexed by tab position, filled through addFragment before the
         * adapter is attached.
         */
        public ViewPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            fragmentTitles.add(title);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            //получаем сами element по его позиции
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            //находим размер нашего списка фрагментов
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            //находим заголовок фрагмента по его позиции
            return fragmentTitles.get(position);
        }

        @Override
        public int getItemPosition(@NonNull Object item) {
            //все элементы считаются изменёнными
            return POSITION_NONE;
        }

        // After a re-creation the manager hands back the restored page, not the one in the list:
        // the list takes the page that is shown.
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // set requires the position to exist already, which holds because all eight pages are
            // added before setAdapter.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            return fragment;
        }

    }

    /**
     * Returns the first page, or null when there is no adapter or it holds no pages.
     */
    public SGOneDevSetupFragment getDevSetupFragment() {
        PagerAdapter pagerAdapt = viewPager.getAdapter();
        if (pagerAdapt != null && pagerAdapt.getCount() > 0) {
            return (SGOneDevSetupFragment) (((ViewPagerAdapter) pagerAdapt).getItem(0));
        }
        return null;
    }

    /**
     * The lock is always released. Only a successful, non-empty array is processed. Entries
     * lacking either checked key are skipped, entries whose cmd is one of the listed codes, such
     * as 73, go to refresh, and any other code, such as 160, is ignored.
     */
    public void finishReadSett(boolean resultSuccess, JSONArray resultData) {
        inProcessUI(false);
        if (resultSuccess && resultData != null && resultData.length() > 0) {//сервер вернул успех
            //идет обработочка по одному
            if (getActivity() == null) return;
            try {
                SGOneDevSetupFragment devSetupFragment = getDevSetupFragment();
                if (devSetupFragment == null)
                    return;

                for (int i = 0; i < resultData.length(); i++) {
                    JSONObject jsonObject = resultData.getJSONObject(i);
                    if (jsonObject != null) {
                        if (!jsonObject.has("cmd") || !jsonObject.has("")) {
                            continue;
                        }
                        switch (jsonObject.getInt("cmd")) {
                            case 27:
                            case 34:
                            case 73:
                            case 76:
                            case 83:
                            case 86:
                            case 100:
                            case 103:
                            case 130:
                            case 135:
                            case 197:
                            case 210:
                            case 270:
                            case 490:
                                devSetupFragment.refresh(jsonObject);
                                break;
                        }
                    }
                }
                // After all refreshes, the pages are rebuilt. Upload is then disabled while Read
                // stays enabled, and the first tab records the loaded values as unedited.
                if (viewPager.getAdapter() != null) {
                    viewPager.getAdapter().notifyDataSetChanged();
                }
                setEditMode(false);
                devSetupFragment.setNotEditedSettings();
            } catch (Exception extE) {
                //не обработана ошибка
                String err = extE.getMessage();
                setEditMode(true);
                shoMsgCB.showMsg(R.string.msgErrInQuery);
            }
        }
    }

    /**
     * Keeps only logs whose ec is one of the listed codes. Each code is a read command code above
     * plus 2: 27 gives 29, and 490 gives 492.
     */
    public void finishSetSett(boolean resultSuccess, ArrayList<MainInfo.Log> resultData) {
        inProcessUI(false);
        if (resultSuccess && resultData != null && !resultData.isEmpty()) {//сервер вернул успех
            ArrayList<MainInfo.Log> logsForRefresh = new ArrayList<>();
            //идет обработочка по одному
            for (int i = 0; i < resultData.size(); i++) {
                MainInfo.Log jsonObject = resultData.get(i);
                switch (jsonObject.ec) {
                    case 29:
                    case 36:
                    case 75:
                    case 78:
                    case 85:
                    case 88:
                    case 102:
                    case 105:
                    case 132:
                    case 137:
                    case 199:
                    case 212:
                    case 272:
                    case 492:
                        logsForRefresh.add(jsonObject);
                        break;
                }
            }
            // Refresh runs only when at least one log matched. Here the UI is unlocked only
            // through inProcessUI(false), which re-enables Read.
            if (logsForRefresh.size() > 0)
                getDevSetupFragment().refreshOnSvrResponse(logsForRefresh);
        }
    }

    /**
     * true enables both buttons. false disables Upload and leaves Read unchanged.
     */
    public void setEditMode(boolean mode) {
        if (mode) {
            Globals.enableBtn(btnRead, mode);
        }
        Globals.enableBtn(btnUpload, mode);
    }

    private void sendSettings(JSONArray arraySendCmd) {
        if (arraySendCmd.length() > 0) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).packIsReady = false;
                ((MainActivity) getActivity()).recIDPack = "";
                inProcessUI(true);
                ((MainActivity)getActivity()).sgOneReadSettIsReady = false;
                Runnable objRun = new Runnable() {
                    final Handler mainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(@NonNull Message msg) {
                            if ((getActivity() == null)
                                    || ((MainActivity) getActivity()).suspendAllThreads) {
                                return true;
                            }
                            boolean resultSuccess = msg.getData().getBoolean("success");
                            String resultMsg = msg.getData().getString("msg");
                            String serialNumber = msg.getData().getString("");

                            if (resultSuccess) {
                                MainInfo.Log.LogRequest logRequest = Globals.getLogRequestByJSON(resultMsg);
                                if (logRequest != null) {//есть ответ от сервера
                                    if (logRequest.errCode == 0) {//ошибка 0
                                        ((MainActivity) getActivity()).recIDPack = logRequest.recID;
                                        ((MainActivity) getActivity()).startCheckPackTimer(serialNumber, currObj.dt, true);
                                        return true;
                                    } else {//выведем ошибку
                                        errorInProcess(((MainActivity) getActivity()).resourceErrorByCode(logRequest.errCode));
                                        return true;
                                    }
                                }
                            }
                            errorInProcess(R.string.msgErrInQuery);
                            return true;
                        }
                    });

                    @Override
                    public void run() {
                        RequestParams params = new RequestParams();
                        params.put("", currObj.sn);
                        // The edited commands are sent as one JSON array string under "pack",
                        // alongside the serial.
                        params.put("pack", arraySendCmd.toString());

                        String strURL = String.format(Globals.HexDecryptString(""), "https://cloud.example", "android/v2_0");

                        HttpClient.post(strURL, params, new AsyncHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                String result = new String(responseBody);
                                threadMsg(true, result);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                String errorMsg = error.getMessage();
                                threadMsg(false, errorMsg);
                            }

                            private void threadMsg(boolean resultSuccess, String resultMsg) {
                                Message msgObj = mainHandler.obtainMessage();
                                Bundle b = new Bundle();
                                b.putBoolean("success", resultSuccess);
                                b.putString("msg", resultMsg);
                                b.putString("", currObj.sn);
                                msgObj.setData(b);
                                mainHandler.sendMessage(msgObj);
                            }

                        });
                    }

                };
                //Create the thread supplying it with the runnable object
                Thread thread = new Thread(objRun);
                thread.start();
            }
        }
    }
}
