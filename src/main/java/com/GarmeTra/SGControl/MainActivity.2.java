package com.GarmeTra.SGControl;

import adapter.LangImgAdapter;
import adapter.ObjListAdapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends AppCompatActivity
        implements
            NavigationView.OnNavigationItemSelectedListener,
            ObjListAdapter.customMenuItemClickListener,
            ObjListAdapter.customEditObjClickListener,
            ObjListAdapter.customChangePassClickListener,
            ObjListAdapter.customDeletePinClickListener,
            ObjListAdapter.customConnectSupportClickListener,
            ObjListAdapter.customShareObjClickListener,
            ObjListAdapter.customProcessObjClickListener,
            SGLogFragment.showMsgCallback,
            SGMemoFragment.showMsgCallback,
            SDLogFragment.showMsgCallback,
            SDPhonesFragment.showMsgCallback,
            SDEditPhonesFragment.showMsgCallback,
            SGOneSettingsFragment.showMsgCallback,
            SDStatusFragment.customChangeOutStateListner,
            SDSettingsFragment.customReadClockListener,
            SGOneMenuSettFragment.showMsgCallback,
            SDSettingsFragment.showMsgCallback{
    private SyncHttpClient HttpClient;

    private String UID;
    private String sessionID;

    private ListView        lvObj;
    private ActionBarDrawerToggle toggle;

    public volatile ProgressDialog mDialog; //Окно прогресс диалога
    private MainInfo.Objs selectedObjI; //Текущая выбранная машинка
    private ArrayList<MainInfo.Objs> objsL; //Список зарегитрированных объектов

    private Thread tLoadStatus;
    private Thread tCheckLog;
    private Thread tCheckMemo;
    private Thread tCheckSDPair;
    private Thread tCheckPack;
    private Thread tCheckSDPhones;
    private Thread tCheckReadSett;

    private NotificationReceiver receiver;
    public  boolean              selectLang; //Признак выбора языка вручную
    public  ArrayList<MainInfo.SGOneUsers> usersL;

    volatile boolean suspendAllThreads = false; //Флаг приостановки выполнения всех потоков

    private final LoadStatusHandler mLoadStatusHandler = new LoadStatusHandler(this); //Обработчик сообщений загрузки статуса
    private final DropDeviceHandler mDropDeviceHandler = new DropDeviceHandler(this); //Обработчик сообщений во время удаления объекта
    private final ConnectDeviceHandler mConnectDeviceHandler = new ConnectDeviceHandler(this); //Обработчик сообщений на вход в устройство

    private boolean isPaused;
    private Long    OnStopTS;
    private boolean resumedForFirstTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Globals.InitZoneImgArr();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle (R.string.title_activity_main);

        mDialog = new ProgressDialog(this);  //Создание окна прогресс диалога

        receiver = new NotificationReceiver(MainActivity.this);

        SharedPreferences appPref = getSharedPreferences("SGControlPrefsFile", MODE_PRIVATE); //Получение ссылки на настройки приложения
        if(appPref.getBoolean("KEEP_SCREEN_ON", false)) //Проверка на включение удержания экрана в активном состоянии
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        tLoadStatus = null; tCheckLog = null; tCheckMemo = null; tCheckSDPair = null;
        tCheckPack = null; tCheckSDPhones = null; tCheckReadSett = null;
        resumedForFirstTime = false; selectLang = false; isPaused = false;
        OnStopTS = System.currentTimeMillis();

        usersL = new ArrayList<>();
        ActionBar actionBar     = getSupportActionBar();
        String    selObjSN      = "";
        String    selObjDT      = "";

        sessionID = "";
        lvObj = findViewById(R.id.lvObj);
        lvObj.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lvObj.setTextFilterEnabled(true);   // enable filtering

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createNewObj();
            }
        });
        fab.setVisibility(View.GONE);

        DrawerLayout    drawer;
        NavigationView  navigationView;
        drawer          = findViewById(R.id.drawer_layout);
        toggle   = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true); //Показать кнопка навигации
            actionBar.setHomeButtonEnabled(true);
        }
        toggle.setDrawerIndicatorEnabled(true);
        // Set the drawer toggle as the DrawerListener
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        // Инициализация NavigationView
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        HttpClient = new SyncHttpClient();
        HttpClient.setTimeout(30000);
        HttpClient.setConnectTimeout(5000);
        HttpClient.setURLEncodingEnabled(true);
        HttpClient.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());

        //Получение настроек и списка объектов
        SharedPreferences appPrefs = getSharedPreferences("SGControlPrefsFile", MODE_PRIVATE); //Получение ссылки на настройки приложения
        MainInfo info = Globals.getDataByJSON(appPrefs.getString("AllDataStr", ""));
        if(info != null) {
            objsL = new ArrayList<>(info.objsL);
        }
        else
            objsL = new MainInfo().objsL;

        //Получение данных из контекста
        UID = "";
        Intent intent       = getIntent();
        Bundle dataBundle   = intent.getExtras();
        if (dataBundle != null) {
            sessionID   = dataBundle.getString("");
            HttpClient.addHeader("Cookie", sessionID);

            selObjSN = dataBundle.getString("") != null ? dataBundle.getString("") : "";
            selObjDT = dataBundle.getString("") != null ? dataBundle.getString("") : "";
            UID = (dataBundle.getInt("userID") != 0) ? String.valueOf(dataBundle.getInt("userID")) : "";
        }

        //Проверка открытия фрагмента по нотификациям
        checkNotificationsAndGetToken();

        //Обработка параметров объектов
        setListAdapter(objsL);
        // Обработчик события нажатия на элемент списка
        lvObj.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                        selectedObjI = (MainInfo.Objs)parent.getAdapter().getItem(position); //Текущая выбранная машинка

                        if(selectedObjI.status != 2) return; //Если объект не активен, то ничего не делаем

                        String pin = "0";
                        if( (selectedObjI.dt == 55249) || (selectedObjI.dt == 55255) ) {
                            pin = selectedObjI.pin.equalsIgnoreCase("0") ? "0" : selectedObjI.pin.trim();
                            if(pin.equalsIgnoreCase("0") || (selectedObjI.uid == 0))  { //Если не был запрошен пин ранее
                                selectedObjI.RememberPass = pin.equalsIgnoreCase("0") ? -1 : 1;

                                Bundle bundle = new Bundle();
                                bundle.putParcelable("obj", selectedObjI);
                                bundle.putString("pin", pin);
                                bundle.putInt("uid", selectedObjI.uid);
                                switchFragment(new EnterInDeviceFragment(), bundle, "ENTER_IN_DEVICE_FRAGMENT", false);
                                return;
                            }
                            if(!pin.equalsIgnoreCase("0")) selectedObjI.RememberPass = 1;
                        }
                        if(selectedObjI.dt == 55512)
                            pin = selectedObjI.pin.trim();

                        mDialog.setMessage(getString(R.string.msgWait)); //Индикация процесса ожидания
                        mDialog.show();
                        lvObj.setEnabled(false);
                        //Перейти в устройство
                        try {
                            final String mPIN = pin;
                            Runnable networkTask = new Runnable() {
                                public void run() {
                                    try {
                                        RequestParams params = new RequestParams();
                                        params.put("", selectedObjI.dt);
                                        params.put("", selectedObjI.sn);
                                        params.put("uid", selectedObjI.uid);
                                        params.put("pin", mPIN);
                                        params.put("save", selectedObjI.RememberPass);

                                        String url = String.format(Globals.HexDecryptString(""),
                                                "https://cloud.service.example", "android/v2_0") ;
                                        HttpClient.post(url, params, new AsyncHttpResponseHandler() {
                                            @Override
                                            public void onSuccess (int statusCode, Header[] headers, byte[] response){
                                                threadMsg(true, new String(response));
                                            }

                                            @Override
                                            public void onFailure (int statusCode, Header[] headers, byte[] errorResponse, Throwable e){
                                                String msg = getString(R.string.msgErrInQuery);
                                                threadMsg(false, msg);
                                            }

                                            private void threadMsg(boolean success, String msg) {
                                                Message msgObj = mConnectDeviceHandler.obtainMessage();
                                                Bundle b = new Bundle();
                                                b.putBoolean("success", success);
                                                b.putString("pin", mPIN);
                                                b.putInt("", selectedObjI.dt);
                                                b.putString("", selectedObjI.sn);
                                                b.putInt("uid", selectedObjI.uid);
                                                b.putString("Response", msg);
                                                msgObj.setData(b);
                                                mConnectDeviceHandler.sendMessage(msgObj);
                                            }
                                        });
                                    } catch (Throwable e) { showMsg(getString(R.string.msgErrInQuery)); }
                                }
                            };
                            new Thread(networkTask).start();
                        } catch (Exception e) {
                            if (mDialog != null) mDialog.cancel();
                            parent.setEnabled(true);
                        }
                    }
                }
        );
        //Инициализация языков
        MenuItem item           = navigationView.getMenu().findItem(R.id.nav_lang);
        Spinner langSelect      = (Spinner)item.getActionView();
        langSelect.setAdapter(new LangImgAdapter(this.getBaseContext(), R.layout.lang_spinner_item, Globals.idxLangIcons));
        //Установить язык используя ранее выбранный
        switch (Globals.Applang) {
            case "":     langSelect.setSelection(0); break;
            default:     langSelect.setSelection(1); break;
        }
        langSelect.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                selectLang = true;
                return false;
            }
        });
        langSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(selectLang) { //Если cмена языка выбрана вручную
                    final String lang = position != 0 ? "" : "";
                    onLangChange(lang); //Установка выбранного языка

                    //Запрос на сервер по смене языка
                    Runnable networkTask = new Runnable() {
                        public void run() {
                            try {
                                RequestParams params = new RequestParams();
                                params.put("lang", lang);
                                String url = String.format(Globals.HexDecryptString(""),
                                        "https://cloud.service.example", "android/v2_0") ;
                                HttpClient.post(url, params, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess (int statusCode, Header[] headers, byte[] response){
                                    }

                                    @Override
                                    public void onFailure (int statusCode, Header[] headers, byte[] errorResponse, Throwable e){
                                    }
                                });
                            } catch (Throwable e) { mDialog.cancel(); }
                        }
                    };
                    new Thread(networkTask).start();
                    selectLang = false;
                    recreate();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        if( (objsL.size() == 1) && (savedInstanceState == null) )
            lvObj.performItemClick(lvObj.getAdapter().getView(0, null, null), 0, lvObj.getAdapter().getItemId(0));
        else if((selObjSN != null) && !selObjSN.isEmpty() && (selObjDT != null) && !selObjDT.isEmpty() ) { //Проверка параметров для вывода подробной информации по объекту
            int selObjId = getPositionObjInList(selObjSN, Integer.parseInt(selObjDT));
            if(selObjId != -1)
                lvObj.performItemClick(lvObj.getAdapter().getView(selObjId, null, null), selObjId, lvObj.getAdapter().getItemId(selObjId));
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putParcelable("selectedObj", selectedObjI);
        outState.putParcelableArrayList("objectsList", objsL);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        selectedObjI    = savedInstanceState.getParcelable("selectedObj");
        objsL           = savedInstanceState.getParcelableArrayList("objectsList");
        setListAdapter(objsL);
    }

    @Override
    protected void onStart() {
        super.onStart();
        suspendAllThreads = false;
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(receiver, new IntentFilter("NotificationAction"));
    }

    private void onLangChange(String lang) {
        Globals.Applang     = lang;
        SharedPreferences appPrefs = getSharedPreferences("SGControlPrefsFile", MODE_PRIVATE); //Получение ссылки на настройки приложения
        appPrefs.edit().putString("language", Globals.Applang).commit(); //Сохранение настроек

        Locale locale       = new Locale(Globals.Applang);
        Locale.setDefault(locale);
        Configuration config  = new Configuration();
        config.locale         = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        resumedForFirstTime = true;
        if(isPaused) {
            Long cn = System.currentTimeMillis();
            if((cn - OnStopTS) > 60000)
                ManualRestartApp();
            else
                resumedForFirstTime = true;
        }
        isPaused = false;
        periodicallyLoadStatus();
    }

    @Override
    protected void onStop() {
        super.onStop();
        suspendAllThreads = true;
        OnStopTS = System.currentTimeMillis();
        stopCheckLog(55255); stopCheckLog(55512);
        stopCheckMemo(55255); stopLoadStatus();
        stopCheckSDPair(); stopCheckPack(55512, false);
        stopCheckPack(55249, true); stopCheckPack(55249, false);
        stopCheckSDPhones(); stopCheckReadSettings();
        //Отменяем регистрацию Broadcast приемника для обработки сообщений
        LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void getStatus(final int dt, final String sn, final int uid, final String pin, final String ts, final boolean firstStatus,
                          final String vStatus, final String vInfo, final String vSettings, final int state, final ProgressDialog pb) {
        try {
            RequestParams params = new RequestParams();
            params.put("", String.valueOf(dt));
            params.put("", sn);
            params.put("uid", String.valueOf(uid));
            params.put("pin", pin);
            switch (dt) { //Разбор типов устройств
                case 55249:
                case 55255:
                    params.put("", firstStatus ? getDefTS(): ts); break;
                case 55512:
                    params.put("v_status", vStatus);
                    params.put("v_info", vInfo);
                    params.put("v_settings", vSettings);
                    break;
            }
            String url = String.format(Globals.HexDecryptString(""),
                    "https://cloud.service.example", "android/v2_0") ;
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(30000);
            client.setConnectTimeout(5000);
            client.setURLEncodingEnabled(true);
            client.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());
            client.addHeader("Cookie", sessionID);
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    threadMsg(true, new String(response), firstStatus);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    String msg = getString(R.string.msgErrInQuery);
                    threadMsg(false, msg, firstStatus);
                }

                private void threadMsg(boolean success, String msg, boolean firstS) {
                    Message msgObj = mLoadStatusHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putBoolean("firstStatus", firstS);
                    b.putBoolean("success", success);
                    b.putInt("", dt);
                    b.putString("", sn);
                    b.putInt("state", state);
                    b.putString("Response", msg);
                    msgObj.setData(b);
                    mLoadStatusHandler.sendMessage(msgObj);
                }
            });
        } catch (Exception e) { if(pb != null) pb.cancel(); }
    }

    //Обработчик удаления объекта
    @Override
    public void onMenuItemClickListener(final String sn, final int dt) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.msgDeleteObj));
        builder.setMessage(getString(R.string.msgDropDevice));
        builder.setPositiveButton(getString(R.string.dialogYES), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                //проверка на доступность устройства
                if(!Globals.isDeviceOnline(getBaseContext())) return;

                //Удаление объекта
                mDialog.setTitle(R.string.msgWait);
                mDialog.show();
                Runnable networkTask = new Runnable() {
                    public void run() {
                        try {
                            RequestParams params = new RequestParams();
                            params.put("", dt);
                            params.put("", sn);

                            String url = String.format(Globals.HexDecryptString(""),
                                    "https://cloud.service.example", "android/v2_0") ;
                            HttpClient.post(url, params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess (int statusCode, Header[] headers, byte[] response){
                                    threadMsg(true, new String(response));
                                }

                                @Override
                                public void onFailure (int statusCode, Header[] headers, byte[] errorResponse, Throwable e){
                                    String msg = getString(R.string.msgUnsuccessfulCreateDevice);
                                    threadMsg(false, msg);
                                }

                                private void threadMsg(boolean success, String msg) {
                                    Message msgObj = mDropDeviceHandler.obtainMessage();
                                    Bundle b = new Bundle();
                                    b.putBoolean("success", success);
                                    b.putString("Response", msg);
                                    b.putString("", sn);
                                    b.putInt("", dt);
                                    msgObj.setData(b);
                                    mDropDeviceHandler.sendMessage(msgObj);
                                }
                            });
                        } catch (Throwable ignored) { }
                    }

                };
                new Thread(networkTask).start();
            }
        });
        builder.setNegativeButton(getString(R.string.dialogNO), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    //Редактирование объекта
    @Override
    public void onEditObjClickListener(String selIMEI, int selDT, String selTitle, int iconID, int selUID) {
        Bundle bundle = new Bundle();
        bundle.putString("", selIMEI);
        bundle.putInt("", selDT);
        bundle.putString("name", selTitle);
        bundle.putInt("iconID", iconID);
        bundle.putInt("", selUID);
        switchFragment(new EditObjFragment(), bundle, "EDIT_OBJ_FRAGMENT", true);
    }

    //Смена PIN-кода объекта
    @Override
    public void onChangePassClickListener(String selIMEI, int selDT, String PIN, String UID) {
        Bundle bundle   = new Bundle();
        bundle.putString("", sessionID);
        bundle.putString("", selIMEI);
        bundle.putInt("", selDT);
        bundle.putString("uid", UID);
        switchFragment(new SGChangePINFragment(), bundle, "SG_CHANGE_PIN_FRAGMENT", true);
    }

    public class NotificationReceiver extends BroadcastReceiver //Класс отлавливает локальные уведомления
    {
        MainActivity mainA;

        public NotificationReceiver(MainActivity activity) { this.mainA = activity; }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(mainA != null) mainA.showAlertNotification(intent);
        }
    }
}
