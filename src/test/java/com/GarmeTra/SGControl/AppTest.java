package com.GarmeTra.SGControl;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/** What the tests share: MainActivity started as LoginActivity starts it, and replies handed to its handlers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {
    /**
     * Three devices, which the walk test opens as an SG panel, an SG One panel and an SD dialer.
     * Only the third has an empty pin and no RememberPass.
     */
    static final String LOGIN_REPLY = "{\"errCode\":0,\"userID\":7,\"objsL\":["
            + "{\"dt\":55255,\"sn\":\"1001\",\"name\":\"Home\",\"status\":2,\"pin\":\"abc\",\"uid\":1,\"userRole\":1,\"RememberPass\":1},"
            + "{\"dt\":55249,\"sn\":\"1002\",\"name\":\"Shop\",\"status\":2,\"pin\":\"abc\",\"uid\":1,\"userRole\":1,\"RememberPass\":1},"
            + "{\"dt\":55512,\"sn\":\"1003\",\"name\":\"Gate\",\"status\":2,\"pin\":\"\",\"uid\":1,\"userRole\":1}]}";

    static org.robolectric.android.controller.ActivityController<MainActivity> mainController;
    /**
     * Every controller a test starts is kept here, so the After method can stop them all.
     */
    static final java.util.List<org.robolectric.android.controller.ActivityController<?>> started = new java.util.ArrayList<>();

    @org.junit.Before
    public void clearMark() {
        // mark is static, so it is reset before each test.
        mark = 0;
    }

    /** Stops the activities a test started, so that their polling threads fall silent (onStop suspends them). */
    @org.junit.After
    public void stopStartedActivities() {
        for (org.robolectric.android.controller.ActivityController<?> c : started) {
            try {
                // pause comes before stop, as the lifecycle requires.
                c.pause().stop();
            } catch (RuntimeException ignored) {
                // already stopped or finished by the test
            }
        }
        // Cleared so the next test does not stop these controllers again.
        started.clear();
    }

    /** Saves the login reply and starts MainActivity with the extras that LoginActivity puts. */
    static MainActivity startMain(String loginReply) {
        // MainActivity reads the login reply from these preferences instead of from a server.
        RuntimeEnvironment.getApplication().getSharedPreferences("SGControlPrefsFile", 0).edit()
                .putString("AllDataStr", loginReply).putBoolean("FIRST_SHOW_ERR_MSG_FCM", false).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("", "session=1;");
        intent.putExtra("userID", 7);
        intent.putExtra("", (String) null); // the notification's serial and type, none here
        intent.putExtra("", (String) null);
        // setup runs create, start and resume and makes the activity visible.
        mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        started.add(mainController);
        return mainController.get();
    }

    /** Lets the request threads end (they fail at once here) and the main looper run what they posted. */
    static void settle() {
        // Five rounds of 100 ms, half a second in all, each followed by running what the main
        // looper holds.
        for (int i = 0; i < 5; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            ShadowLooper.idleMainLooper();
        }
    }

    static String text(int resId, Object... args) {
        // Without arguments the plain getString is used, so a resource with a literal % is not
        // formatted.
        return args.length == 0 ? RuntimeEnvironment.getApplication().getString(resId)
                : RuntimeEnvironment.getApplication().getString(resId, args);
    }

    /** The message of the dialog shown last, or null. */
    static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only dialogs that have android.R.id.message give a text; any other dialog gives null.
        TextView tv = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return tv == null ? null : tv.getText().toString();
    }

    /** The number of dialogs shown before the last user action (click, press, tap, drawer entry). */
    static int mark;

    static void markDialogs() {
        mark = ShadowDialog.getShownDialogs().size();
    }

    /** Waits up to five seconds for a request thread to end in a new dialog with this message. */
    static void awaitMessage(int resId) {
        // 50 rounds of 100 ms make the five seconds. The dialog must be new since mark and carry
        // the message, so an older dialog with the same text does not count.
        for (int i = 0; i < 50 && !(ShadowDialog.getShownDialogs().size() > mark && text(resId).equals(message())); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            ShadowLooper.idleMainLooper();
        }
        // On timeout this fails and shows both texts.
        org.junit.Assert.assertEquals(text(resId), message());
    }

    /** Whether any dialog shown so far had this message (a later request's failure may stand over it). */
    static boolean shown(int resId) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView tv = d.findViewById(android.R.id.message);
            if (tv != null && text(resId).equals(tv.getText().toString())) return true;
        }
        return false;
    }

    static String error(android.view.View root, int id) {
        CharSequence err = ((EditText) root.findViewById(id)).getError();
        return err == null ? null : err.toString();
    }

    static void type(android.view.View root, int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }

    static void click(android.view.View root, int id) {
        // Marked before the click, so awaitMessage waits only for dialogs the click caused.
        markDialogs();
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog shown last. */
    static void press(int which) {
        // Taken before marking. The button is looked up on the framework or the AppCompat
        // AlertDialog, whichever was shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        markDialogs();
        android.widget.Button b = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        b.performClick();
        ShadowLooper.idleMainLooper();
    }

    static android.widget.ListView deviceList(MainActivity main) {
        return main.findViewById(R.id.lvObj);
    }

    static int row(MainActivity main, String sn) {
        android.widget.ListView lv = deviceList(main);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((MainInfo.Objs) lv.getAdapter().getItem(i)).sn.equals(sn)) return i;
        // -1 when no row has the serial; rowView then fails.
        return -1;
    }

    static android.view.View rowView(MainActivity main, String sn) {
        android.widget.ListView lv = deviceList(main);
        return lv.getAdapter().getView(row(main, sn), null, lv);
    }

    /** Opens the row's popup menu and picks an item of it. */
    static void menu(MainActivity main, String sn, int itemId) {
        click(rowView(main, sn), R.id.imgBtnMenu);
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly, as a tap on the item would.
        org.robolectric.Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        ShadowLooper.idleMainLooper();
    }

    /** A reply bundle that also names the device, under the keys the handler reads. */
    static Bundle reply(String responseKey, String response, int dt, String sn) {
        Bundle b = reply(responseKey, response);
        b.putInt("dt", dt);
        b.putString("sn", sn);
        return b;
    }

    /** A private handler field of the activity or fragment, as its HTTP callback reaches it. */
    static Handler handler(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the exact class, so the handler must be declared there
        // and not in a superclass.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (Handler) f.get(owner);
    }

    static void send(Handler handler, Bundle data) {
        Message msg = handler.obtainMessage();
        msg.setData(data);
        handler.sendMessage(msg);
        // Idling the looper runs handleMessage before send returns.
        ShadowLooper.idleMainLooper();
    }

    static Bundle reply(String responseKey, String response) {
        Bundle b = new Bundle();
        // Replies are always marked successful; the handler reads the response under the given
        // key.
        b.putBoolean("success", true);
        b.putString(responseKey, response);
        return b;
    }

    /** Shows a tab of a device screen's pager. */
    static void tab(Fragment deviceScreen, int position) {
        ((androidx.viewpager.widget.ViewPager) deviceScreen.getView().findViewById(R.id.container)).setCurrentItem(position);
        settle();
    }

    static Fragment fragment(MainActivity activity, String tag) {
        // null when no fragment with the tag has been added.
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
