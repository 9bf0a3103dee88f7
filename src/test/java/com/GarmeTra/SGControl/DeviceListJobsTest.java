/*
 * Exercises the device list of MainActivity, built from the cached login reply, and what is
 * reached from it: opening a device, PIN entry, the row popup menu actions and the drawer items.
 * The static helpers nav and tap are reused by other test classes; both record the dialog count
 * first and idle the main looper after the click, so dialogs and fragment transactions it posts
 * are done before any assertion. Most tests first see the request fail with the test environment's
 * error message, then feed server replies with chosen errCodes to the named handler and check the
 * message text, the fragment left open, or the list contents.
 */
package com.GarmeTra.SGControl;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Jobs 7-21 of jobs.md: the device list, its row menu and the drawer. */
public class DeviceListJobsTest extends AppTest {
    /**
     * Serials of the three rows of LOGIN_REPLY: SG_SN is the row named Home, SGONE_SN the one
     * named Shop and SD_SN the one named Gate.
     */
    static final String SG_SN = "1001", SGONE_SN = "1002", SD_SN = "1003";

    /**
     * Looks an item up in the drawer's menu; the language item's action view is the spinner used
     * by the language test.
     */
    static android.view.MenuItem navItem(MainActivity main, int id) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id);
    }

    /**
     * markDialogs stores the current dialog count in mark, so a test can later check that the
     * action opened no new dialog.
     */
    static void nav(MainActivity main, int id) {
        markDialogs();
        main.onNavigationItemSelected(navItem(main, id));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /**
     * performItemClick needs both the row's view and its position in the list; the id argument is
     * passed as 0.
     */
    static void tap(MainActivity main, String sn) {
        markDialogs();
        deviceList(main).performItemClick(rowView(main, sn), row(main, sn), 0);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test
    public void listShowsTheCachedDevicesAndOpensTheOnlyOne() {
        // Three cached devices fill the list, and the floating add button stays hidden.
        MainActivity main = startMain(LOGIN_REPLY);
        assertEquals(3, deviceList(main).getAdapter().getCount());
        assertEquals("Gate", ((TextView) rowView(main, SD_SN).findViewById(R.id.tvObjName)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.fab).getVisibility());

        // A list holding one device skips the list and opens that device's PIN entry screen at
        // once.
        MainActivity single = startMain("{\"errCode\":0,\"objsL\":[{\"dt\":55255,\"sn\":\"9\",\"name\":\"Solo\",\"status\":2,\"pin\":\"0\",\"uid\":0}]}");
        assertNotNull(fragment(single, "ENTER_IN_DEVICE_FRAGMENT"));

        // Row 8 has status 1 and row 9 status 0; row 9 is drawn into the view that row 8 used and
        // compared with a fresh view of row 9, so getView must reset the menu button and the
        // shared-offer bar rather than keep row 8's state.
        MainActivity two = startMain("{\"errCode\":0,\"objsL\":[{\"dt\":55255,\"sn\":\"8\",\"name\":\"Offer\",\"status\":1},{\"dt\":55255,\"sn\":\"9\",\"name\":\"Idle\",\"status\":0}]}");
        android.widget.ListView lv = deviceList(two);
        View recycled = lv.getAdapter().getView(row(two, "8"), null, lv);
        recycled = lv.getAdapter().getView(row(two, "9"), recycled, lv);
        View fresh = lv.getAdapter().getView(row(two, "9"), null, lv);
        assertEquals(fresh.findViewById(R.id.imgBtnMenu).getVisibility(), recycled.findViewById(R.id.imgBtnMenu).getVisibility());
        assertEquals(fresh.findViewById(R.id.llSharedObj).getVisibility(), recycled.findViewById(R.id.llSharedObj).getVisibility());
    }

    @Test
    public void refreshList() throws Exception {
        MainActivity main = startMain(LOGIN_REPLY);
        // Refreshing from the drawer sends the list query, which fails in the test environment
        // first.
        nav(main, R.id.nav_objs_list);
        awaitMessage(R.string.msgErrInQuery);
        // errCode 5 maps to the system error message; this handler reads the lower-case response
        // key.
        send(handler(main, "mObjsListHandler"), reply("response", "{\"errCode\":5}"));
        assertEquals(text(R.string.msgSystemErr), message());
        // A good reply replaces the whole list, so one device in the reply leaves one row.
        send(handler(main, "mObjsListHandler"), reply("response", "{\"errCode\":0,\"objsL\":[{\"dt\":55512,\"sn\":\"7\",\"name\":\"New\",\"status\":2}]}"));
        assertEquals(1, deviceList(main).getAdapter().getCount());
    }

    @Test
    public void openDevice() throws Exception {
        MainActivity main = startMain(LOGIN_REPLY);
        // Tapping the SD row sends a connect request, which fails here before any reply is fed in.
        tap(main, SD_SN);
        awaitMessage(R.string.msgNoConnectionToSvr);
        // errCode 1 on connect means the device was not found.
        send(handler(main, "mConnectDeviceHandler"), reply("Response", "{\"errCode\":1}", 55512, SD_SN));
        assertEquals(text(R.string.msgNotFoundObj), message());
        // A successful connect reply moves straight on to the first status request.
        send(handler(main, "mConnectDeviceHandler"), reply("Response", "{\"errCode\":0,\"recID\":\"\"}", 55512, SD_SN));
        awaitMessage(R.string.msgNoConnectionToSvr); // the first status request fails in turn
        // AppWalkTest.openDevice runs the connect and status chain with a good status, ending on
        // the SD settings screen.
        MainActivity opened = AppWalkTest.openDevice(55512, SD_SN, AppWalkTest.SD_STATUS);
        assertNotNull(fragment(opened, "SD_DEVICE_SETTINGS_FRAGMENT"));
    }

    @Test
    public void enterPinOfAPanel() throws Exception {
        // Setting the SG row's pin to 0 and uid to 5 makes a tap ask for a PIN with the user id
        // row hidden.
        MainActivity main = startMain(LOGIN_REPLY.replace("\"pin\":\"abc\",\"uid\":1", "\"pin\":\"0\",\"uid\":5"));
        tap(main, SG_SN);
        Fragment f = fragment(main, "ENTER_IN_DEVICE_FRAGMENT");
        assertEquals(View.GONE, f.getView().findViewById(R.id.llUI).getVisibility());
        // Three digits fail the local PIN check and mark the field; six digits pass and the
        // request is made.
        type(f.getView(), R.id.etPassDevice, "123");
        click(f.getView(), R.id.btnEnterDevice);
        assertEquals(text(R.string.msgErrPassDevice), error(f.getView(), R.id.etPassDevice));

        type(f.getView(), R.id.etPassDevice, "123456");
        click(f.getView(), R.id.btnEnterDevice);
        awaitMessage(R.string.msgNoConnectionToSvr); // with the uid handed on, the request is made
        // errCode 16 is a temporary denial; errCode 0 with a recID then closes the PIN screen.
        send(handler(f, "mConnectDeviceHandler"), reply("Response", "{\"errCode\":16}"));
        assertEquals(text(R.string.msgErrTemporaryDenied), message());
        send(handler(f, "mConnectDeviceHandler"), reply("Response", "{\"errCode\":0,\"recID\":\"128\"}"));
        assertNull(fragment(main, "ENTER_IN_DEVICE_FRAGMENT"));
    }

    @Test
    public void acceptASharedDevice() throws Exception {
        // Status 1 on the Shop row turns it into a share offer, which shows the accept and decline
        // bar.
        MainActivity main = startMain(LOGIN_REPLY.replace("\"name\":\"Shop\",\"status\":2", "\"name\":\"Shop\",\"status\":1"));
        View row = rowView(main, SGONE_SN);
        assertEquals(View.VISIBLE, row.findViewById(R.id.llSharedObj).getVisibility());
        click(row, R.id.imgBtnAcceptObj);
        assertEquals(text(R.string.msg_AcceptObj), message());
        // Confirming acceptance sends the request, which fails in the test environment before the
        // replies are fed.
        press(BUTTON_POSITIVE);
        awaitMessage(R.string.msgErrInQuery);
        // errCode 1 means the offer was already removed.
        send(handler(main, "mProcessObjHandler"), reply("Response", "{\"errCode\":1}"));
        assertEquals(text(R.string.msgAlreadyRemoved), message());
        send(handler(main, "mProcessObjHandler"), reply("Response", "{\"errCode\":0}"));
        awaitMessage(R.string.msgErrInQuery); // the list is asked for again
    }

    @Test
    public void removeDevice() throws Exception {
        MainActivity main = startMain(LOGIN_REPLY);
        // menu opens the row's popup menu and picks the given item.
        menu(main, SD_SN, R.id.action_remove_device);
        assertEquals(text(R.string.msgDropDevice), message());
        // Declining the confirmation keeps all three rows.
        press(BUTTON_NEGATIVE);
        assertEquals(3, deviceList(main).getAdapter().getCount());
        menu(main, SD_SN, R.id.action_remove_device);
        press(BUTTON_POSITIVE);
        awaitMessage(R.string.msgErrDuringRemoveDevice);
        // errCode 81 shows the lost-communication message; success then removes the row, so row
        // returns -1.
        send(handler(main, "mDropDeviceHandler"), reply("Response", "{\"errCode\":81}", 55512, SD_SN));
        assertEquals(text(R.string.msgLostComm), message());
        send(handler(main, "mDropDeviceHandler"), reply("Response", "{\"errCode\":0}", 55512, SD_SN));
        assertEquals(text(R.string.msgSuccessfullyRemovedDevice), message());
        assertEquals(-1, row(main, SD_SN));
    }

    @Test
    public void editDevice() throws Exception {
        MainActivity main = startMain(LOGIN_REPLY);
        // The edit screen opens with the row's current name, Home.
        menu(main, SG_SN, R.id.action_edit_device);
        Fragment f = fragment(main, "EDIT_OBJ_FRAGMENT");
        assertEquals("Home", ((TextView) f.getView().findViewById(R.id.etEditName)).getText().toString());
        type(f.getView(), R.id.etEditName, "Cottage");
        click(f.getView(), R.id.btnEditObj);
        awaitMessage(R.string.msgErrInQuery);
        // errCode 80 shows the not-executed message and leaves the edit screen open.
        send(handler(f, "mChangeObjHandler"), reply("Response", "{\"errCode\":80}"));
        assertEquals(text(R.string.msgErrNonExecutedCmd), message());
        assertNotNull(fragment(main, "EDIT_OBJ_FRAGMENT"));
        // Back closes the edit screen while the fragment object f is still held by the test.
        main.onBackPressed();
        assertNull(fragment(main, "EDIT_OBJ_FRAGMENT"));
        // A reply that reaches the closed fragment's handler must open no dialog; the count is
        // compared with the mark taken just before.
        markDialogs();
        send(handler(f, "mChangeObjHandler"), reply("Response", "{\"errCode\":80}")); // a reply after the screen closed
        assertEquals(mark, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
        // errCode 0 is not handed here: the screen's serial comes under a blank argument key that a later
        // blank key overwrites, so editObjInfo gets no serial (the keys stay hidden, decisions.md).
    }

    @Test
    public void editDeviceWithAnEndedSessionRestarts() throws Exception {
        MainActivity main = startMain(LOGIN_REPLY);
        menu(main, SG_SN, R.id.action_edit_device);
        // errCode 96 means the session ended, so the activity starts LoginActivity again.
        send(handler(fragment(main, "EDIT_OBJ_FRAGMENT"), "mChangeObjHandler"), reply("Response", "{\"errCode\":96}"));
        Intent restart = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void changeDevicePin() throws Exception {
        MainActivity main = startMain(LOGIN_REPLY);
        // The change PIN screen needs the old PIN, the new PIN and a matching confirmation.
        menu(main, SG_SN, R.id.action_change_pass);
        Fragment f = fragment(main, "SG_CHANGE_PIN_FRAGMENT");
        type(f.getView(), R.id.etPIN, "111111");
        type(f.getView(), R.id.etNewPIN, "222222");
        // The confirmation differs from the new PIN in its last digit, so the local check fails
        // before any request.
        type(f.getView(), R.id.etConfirmNewPIN, "222223");
        click(f.getView(), R.id.btnChangePIN);
        assertEquals(text(R.string.msgErrNewConfirmPIN), error(f.getView(), R.id.etConfirmNewPIN));
        type(f.getView(), R.id.etConfirmNewPIN, "222222");
        click(f.getView(), R.id.btnChangePIN);
        awaitMessage(R.string.msgErrInQuery);
        // errCode 2 means the old PIN was wrong; errCode 0 shows the wait message and closes the
        // screen.
        send(handler(f, "mChangePINHandler"), reply("Response", "{\"errCode\":2}"));
        assertEquals(text(R.string.msgWrongPIN), message());
        send(handler(f, "mChangePINHandler"), reply("Response", "{\"errCode\":0}"));
        assertEquals(text(R.string.msgSuccessfullyChangedPINWait), message());
        assertNull(fragment(main, "SG_CHANGE_PIN_FRAGMENT"));
    }

    @Test
    public void deleteSavedPin() throws Exception {
        MainActivity main = startMain(LOGIN_REPLY);
        // Deleting the saved PIN asks for confirmation first.
        menu(main, SG_SN, R.id.action_delete_pin);
        assertEquals(text(R.string.msg_DeletePin), message());
        press(BUTTON_POSITIVE);
        awaitMessage(R.string.msgErrDuringRemovePIN);
        // errCode 34 is shown as denied access.
        send(handler(main, "mDeletePinHandler"), reply("Response", "{\"errCode\":34}", 55255, SG_SN));
        assertEquals(text(R.string.msgDeniedAccess), message());
        // On success the cached row's pin is reset to "0", which the adapter's item then holds.
        send(handler(main, "mDeletePinHandler"), reply("Response", "{\"errCode\":0}", 55255, SG_SN));
        assertEquals(text(R.string.msgSuccessfullyRemovedPIN), message());
        assertEquals("0", ((MainInfo.Objs) deviceList(main).getAdapter().getItem(row(main, SG_SN))).pin);
    }

    @Test
    public void connectSupport() throws Exception {
        // With the SG row's pin set to 0, the support screen asks for the PIN to be typed.
        MainActivity main = startMain(LOGIN_REPLY.replace("\"pin\":\"abc\"", "\"pin\":\"0\""));
        menu(main, SG_SN, R.id.action_connect_to_support);
        assertEquals(text(R.string.msg_ConnectSupport), message());
        press(BUTTON_POSITIVE);
        Fragment f = fragment(main, "SG_CONNECT_SUPPORT_FRAGMENT");
        // An empty PIN is caught locally with msgEnterPIN, before any request.
        click(f.getView(), R.id.btnOK);
        assertEquals(text(R.string.msgEnterPIN), error(f.getView(), R.id.etPIN));
        type(f.getView(), R.id.etPIN, "123456");
        click(f.getView(), R.id.btnOK);
        awaitMessage(R.string.msgErrInQuery);
        // errCode 2 is denied access; errCode 0 confirms the command was set.
        send(handler(main, "mConnectSupportHandler"), reply("Response", "{\"errCode\":2}", 55255, SG_SN));
        assertEquals(text(R.string.msgDeniedAccess), message());
        send(handler(main, "mConnectSupportHandler"), reply("Response", "{\"errCode\":0}", 55255, SG_SN));
        assertEquals(text(R.string.msgSuccessfullySetCommand), message());
    }

    @Test
    public void shareDevice() throws Exception {
        MainActivity main = startMain(LOGIN_REPLY);
        // Sharing asks for confirmation, then opens the share screen.
        menu(main, SG_SN, R.id.action_share_device);
        press(BUTTON_POSITIVE);
        Fragment f = fragment(main, "SHARE_OBJ_FRAGMENT");
        // "friend@" fails the email format check and marks the field.
        type(f.getView(), R.id.etEmail, "friend@");
        click(f.getView(), R.id.btnShareDevice);
        assertEquals(text(R.string.msgErrInvalidEmailFormat), error(f.getView(), R.id.etEmail));
        type(f.getView(), R.id.etEmail, "friend@example.com");
        click(f.getView(), R.id.btnShareDevice);
        // The device type and serial come under blank argument keys, which the session overwrites: no request
        awaitMessage(R.string.msgErrInQuery);
        // errCode 65 means the email is already shared; errCode 0 reports success and closes the
        // share screen.
        send(handler(f, "mShareObjHandler"), reply("Response", "{\"errCode\":65}"));
        assertEquals(text(R.string.msgErrDupEmail), message());
        send(handler(f, "mShareObjHandler"), reply("Response", "{\"errCode\":0}"));
        assertEquals(text(R.string.msgSharedSuccessfully), message());
        assertNull(fragment(main, "SHARE_OBJ_FRAGMENT"));
    }

    @Test
    public void rowMenuFollowsTypeAndRole() {
        // The Home row's userRole goes from 1 to 2, which changes what its popup menu allows.
        MainActivity main = startMain(LOGIN_REPLY.replace("\"name\":\"Home\",\"status\":2,\"pin\":\"abc\",\"uid\":1,\"userRole\":1",
                "\"name\":\"Home\",\"status\":2,\"pin\":\"abc\",\"uid\":1,\"userRole\":2"));
        // The SD row hides delete PIN and enables sharing; the SG row with role 2 shows delete
        // PIN, disables sharing and still enables editing.
        click(rowView(main, SD_SN), R.id.imgBtnMenu);
        android.view.Menu sd = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertFalse(sd.findItem(R.id.action_delete_pin).isVisible());
        assertTrue(sd.findItem(R.id.action_share_device).isEnabled());
        click(rowView(main, SG_SN), R.id.imgBtnMenu);
        android.view.Menu sg = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertTrue(sg.findItem(R.id.action_delete_pin).isVisible());
        assertFalse(sg.findItem(R.id.action_share_device).isEnabled());
        assertTrue(sg.findItem(R.id.action_edit_device).isEnabled());
    }

    @Test
    public void drawerLanguageSavesTheChoice() {
        MainActivity main = startMain(LOGIN_REPLY);
        // Storing "x" first makes sure the empty value read later was written by the selection.
        RuntimeEnvironment.getApplication().getSharedPreferences("SGControlPrefsFile", 0).edit().putString("language", "x").commit();
        Spinner lang = (Spinner) navItem(main, R.id.nav_lang).getActionView();
        // selectLang is set before the selection so the spinner's listener acts on it; position 1
        // saves an empty language value.
        main.selectLang = true;
        lang.setSelection(1);
        settle();
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("SGControlPrefsFile", 0).getString("language", null));
    }

    @Test
    public void logOut() throws Exception {
        MainActivity main = startMain(LOGIN_REPLY);
        // Logging out fails in the test environment, yet the activity still finishes.
        nav(main, R.id.nav_logout);
        awaitMessage(R.string.msgUnsuccessfulLogOut);
        assertTrue(main.isFinishing());

        MainActivity again = startMain(LOGIN_REPLY);
        // A bundle with success and btnLogout both true makes the handler start LoginActivity with
        // the LogOut extra set.
        android.os.Bundle ok = new android.os.Bundle();
        ok.putBoolean("success", true);
        ok.putBoolean("btnLogout", true);
        send(handler(again, "mLogoutHandler"), ok);
        Intent login = Shadows.shadowOf(again).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("LogOut", false));
    }

    @Test
    public void backOnTheListAsksBeforeExit() {
        MainActivity main = startMain(LOGIN_REPLY);
        // Back on the list asks before exit; declining keeps the activity open.
        main.onBackPressed();
        assertEquals(text(R.string.msgExitApp), message());
        press(BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        press(BUTTON_POSITIVE);
        awaitMessage(R.string.msgUnsuccessfulLogOut); // online: it logs out first
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsKeepTheScreenOnAndAboutShowsTheVersion() {
        MainActivity main = startMain(LOGIN_REPLY);
        // The about screen shows txtVersion formatted with the build's version name.
        nav(main, R.id.nav_about);
        assertEquals(text(R.string.txtVersion, BuildConfig.VERSION_NAME),
                ((TextView) fragment(main, "ABOUT_FRAGMENT").getView().findViewById(R.id.tvVersion)).getText().toString());
        nav(main, R.id.nav_settings);
        // Keep-screen-on starts unchecked; turning it on is saved, so the next MainActivity sets
        // FLAG_KEEP_SCREEN_ON on its window.
        SwitchMaterial sw = fragment(main, "SETTINGS_FRAGMENT").getView().findViewById(R.id.swKeepScreenOn);
        assertFalse(sw.isChecked());
        sw.performClick();
        MainActivity next = startMain(LOGIN_REPLY);
        // The flag is tested with a mask because the window flags also hold other bits.
        assertTrue((next.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
