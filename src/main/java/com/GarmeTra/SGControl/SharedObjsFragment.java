/*
 * Shows the objects the user has shared and lets each share be removed after the user confirms.
 * onCreateView sets up the toolbar and a blocking HTTP client that carries the session cookie from
 * the fragment arguments. It then fills the list from the JSON response passed in those same
 * arguments. When a row's delete control is used, the adapter calls
 * onDeleteSharedObjClickListener; after Yes, the request is posted on a new worker thread. The
 * worker packs the outcome into a Message, and DropSharedObjHandler handles it on the handler's
 * looper: it cancels the wait dialog, then asks MainActivity to reload the shared objects,
 * restarts the app, or shows an error text.
 */
package com.GarmeTra.SGControl;

import adapter.SharedObjsListAdapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SharedObjsFragment extends Fragment implements SharedObjsListAdapter.customDeleteSharedObjClickListener
{
    /**
     * Created and cleared in onCreateView, so no cookies persisted earlier are reused; the session
     * travels in the Cookie header added from the arguments instead.
     */
    private PersistentCookieStore myCookieStore;
    /**
     * A SyncHttpClient runs the request and its callbacks on the calling thread, which is why
     * every post here is made from a new worker Thread rather than the UI thread.
     */
    private SyncHttpClient HttpClient;

    /**
     * Null until onCreateView; it is shown before the worker starts and cancelled by the handler
     * when the result message arrives.
     */
    public volatile ProgressDialog mDialog;

    /**
     * Built with the fragment, so it binds to the looper of the thread that creates the fragment,
     * and the response handling below runs there.
     */
    private final DropSharedObjHandler mDropSharedObjHandler = new DropSharedObjHandler(this);
    /**
     * Holds the fragment only through a WeakReference, so a queued message does not keep a
     * destroyed fragment alive; if the fragment is gone, the message is dropped.
     */
    private static class DropSharedObjHandler extends Handler
    {
        private final WeakReference<SharedObjsFragment> WDSharedObjsFragment;

        DropSharedObjHandler(SharedObjsFragment fragment)
        {
            WDSharedObjsFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            int errRes;
            SharedObjsFragment fragment = WDSharedObjsFragment.get();

            if (fragment != null)
            {
                // Cancelled first so the wait dialog closes on every outcome, even when the
                // activity is detached or threads are suspended.
                fragment.mDialog.cancel();
                if (fragment.getActivity() != null)
                {
                    // While MainActivity has suspendAllThreads set, the result is discarded
                    // without any message.
                    if (!((MainActivity)fragment.getActivity()).suspendAllThreads)
                    {
                        // These keys must match the ones threadMsg writes into the Bundle.
                        boolean success = msg.getData().getBoolean("success");
                        String Response = msg.getData().getString("Response");

                        if (success)
                        {
                            // A null parse result means the body could not be read, and it falls
                            // through to the generic query error below.
                            MainInfo jsonInfo = Globals.getDataByJSON(Response);

                            if(jsonInfo != null)
                            {
                                // errRes of -1 marks outcomes that show no message; every other
                                // branch stores a string resource to display.
                                switch(jsonInfo.errCode)
                                {
                                    // Delete succeeded: MainActivity is asked to reload the shared
                                    // objects instead of this fragment editing its list.
                                    case 0:
                                    {
                                        ((MainActivity)fragment.getActivity()).sharedObjs();
                                        errRes = -1;
                                        break;
                                    }
                                    case 1:
                                    {
                                        errRes = R.string.msgSharedObjNotFound;
                                        break;
                                    }
                                    // Codes 5, 80 and 81 all map to the same "command not
                                    // executed" text.
                                    case 5:
                                    case 80:
                                    case 81:
                                    {
                                        errRes = R.string.msgErrNonExecutedCmd;
                                        break;
                                    }
                                    // Code 96 restarts the app through MainActivity, and no
                                    // message is shown.
                                    case 96:
                                    {
                                        ((MainActivity)fragment.getActivity()).ManualRestartApp();
                                        errRes = -1;
                                        break;
                                    }
                                    default:
                                    {
                                        errRes = R.string.msgSystemErr;
                                        break;
                                    }
                                }

                                if (errRes != -1)//В случай, че не е true стойност -1 значи имаме съобщение за показване.
                                {
                                    ((MainActivity)fragment.getActivity()).showMsg(fragment.getString(errRes));
                                }
                            }
                            else
                            {
                                ((MainActivity)fragment.getActivity()).showMsg(fragment.getString(R.string.msgErrInQuery));
                            }
                        }
                        else
                        {
                            ((MainActivity)fragment.getActivity()).showMsg(fragment.getString(R.string.msgErrInQuery));
                        }
                    }
                }
            }
        }
    }

    /**
     * Set to multiple choice with text filtering in onCreateView; its adapter is replaced
     * wholesale by setListAdapter.
     */
    private ListView lvObj;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //Inflating the layout
        View v = inflater.inflate(R.layout.fragment_shared_objs, container, false);

        //Finding toolbar widget
        Toolbar toolbar = v.findViewById(R.id.tbSharedObjs);
        //Getting the host activity
        AppCompatActivity act = (AppCompatActivity) getActivity();
        //If the activity is not null
        if(act != null)
        {
            //Assigning the toolbar as the action bar
            act.setSupportActionBar(toolbar);

            //Getting the user interface actionbar
            ActionBar ab = act.getSupportActionBar();
            //If it is not null
            if (ab != null)
            {
                ab.setHomeButtonEnabled(true);
                ab.setDisplayHomeAsUpEnabled(true);
            }
        }

        myCookieStore = null;
        HttpClient = null;
        mDialog = null;

        // Clearing removes any stored cookies, so the only session sent is the Cookie header added
        // from the arguments below.
        myCookieStore = new PersistentCookieStore(getContext());
        myCookieStore.clear();
        HttpClient = new SyncHttpClient();
        HttpClient.setCookieStore(myCookieStore);
        // 30 s overall timeout and a 5 s (5 * 1000 ms) connect timeout.
        HttpClient.setTimeout(30000);
        HttpClient.setConnectTimeout(5 * 1000);
        HttpClient.setURLEncodingEnabled(true);
        lvObj = v.findViewById(R.id.lvSharedObjs);
        lvObj.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lvObj.setTextFilterEnabled(true);

        mDialog = new ProgressDialog(getContext());

        //Getting fragment arguments
        Bundle bundle = getArguments();
        //If the bundle is not null
        if(bundle != null)
        {
            // The session cookie supplied by the caller is attached to every request this client
            // makes.
            HttpClient.addHeader("Cookie", bundle.getString(""));
            String Response = bundle.getString("Response");

            // The arguments carry an already-fetched JSON response; if it cannot be parsed, the
            // objsL of a fresh MainInfo is used, and if that is null, setListAdapter leaves the
            // list untouched.
            MainInfo jsonInfo = Globals.getDataByJSON(Response);

            if(jsonInfo != null)
            {
                setListAdapter(jsonInfo.objsL);
            }
            else
            {
                setListAdapter(new MainInfo().objsL);
            }
        }

        return v;
    }

    /**
     * Asks for confirmation, with the object and email filled into the message; only Yes starts
     * the delete request, while No just closes the dialog.
     */
    @Override
    public void onDeleteSharedObjClickListener(final int u_id, final int shared_id, final String shared_obj, final String shared_email)
    {
        AlertDialog.Builder msgBox = new AlertDialog.Builder(getContext());

        msgBox.setTitle(getString(R.string.msgDeleteSharedObj));
        msgBox.setMessage(getString(R.string.msg_DeleteSharedObj, shared_obj, shared_email));
        msgBox.setPositiveButton(getString(R.string.dialogYES), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                mDialog.setTitle(R.string.msgWait);
                mDialog.show();

                Runnable Task = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            RequestParams params = new RequestParams();

                            // u_id and shared_id identify the share to remove on the server.
                            params.put("", u_id);
                            params.put("shared_id", shared_id);

                            HttpClient.post(String.format(Globals.HexDecryptString(""), "https://server.example", "android/v2_0"), params, new AsyncHttpResponseHandler()
                            {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                                {
                                    // The body is decoded with the platform default charset before
                                    // it is handed to the handler.
                                    String Response = new String(responseBody);
                                    threadMsg(true ,Response);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error)
                                {
                                    // Error Handling and Details of the server response

                                    String Response = getString(R.string.msgUnsuccessfulCreateDevice);

                                    // The handler shows msgErrInQuery for every unsuccessful
                                    // result, so this text is not what the user sees.
                                    threadMsg(false, Response);
                                }
                            });
                        }
                        catch (Throwable t)
                        {
                            // Any exception while building or sending the request is reported as a
                            // plain failure.
                            threadMsg(false, "");
                        }
                    }

                    //Изпращане на съобщение до мейн хандлъра
                    private void threadMsg(boolean isSuccess, String Response)
                    {
                        // obtainMessage takes a pooled Message bound to the handler; sendMessage
                        // queues it so the UI work runs on the handler's thread, not this worker.
                        Message msgObj = mDropSharedObjHandler.obtainMessage();
                        Bundle b = new Bundle();
                        b.putBoolean("success", isSuccess);
                        b.putString("Response", Response);
                        msgObj.setData(b);
                        mDropSharedObjHandler.sendMessage(msgObj);
                    }
                };

                //Стартираме нишата ...
                Thread thread = new Thread(Task);
                // Each confirmed delete starts its own thread, so several confirmations can be in
                // flight at once.
                thread.start();
            }
        });
        msgBox.setNegativeButton(getString(R.string.dialogNO), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        msgBox.create().show();
    }

    protected void refreshData(ArrayList<MainInfo.Objs> objsl)
    {
        setListAdapter(objsl);
    }

    /**
     * Replaces the adapter instead of updating it; a null list returns early and keeps whatever is
     * currently shown.
     */
    private void setListAdapter(ArrayList<MainInfo.Objs> objsl)
    {
        if(objsl == null)
        {
            return;
        }

        SharedObjsListAdapter objsListA = (SharedObjsListAdapter) lvObj.getAdapter();
        if(objsListA != null)
        {
            // The old adapter is detached before a new one is built over the given list.
            lvObj.setAdapter(null);
        }

        objsListA = new SharedObjsListAdapter(getContext(), objsl);
        lvObj.setAdapter(objsListA);
        // Registers this fragment so row delete taps reach onDeleteSharedObjClickListener, then
        // orders rows with the adapter's nameCompare.
        objsListA.setCustomDeleteSharedObjClickListener(this);
        objsListA.sort(objsListA.nameCompare);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        TextView tvSharedObjs = view.findViewById(R.id.tvSharedObjs);
        tvSharedObjs.setText(R.string.frSharedObjs);
    }
}
