/*
 * Robolectric walks through the SG and SG One device screens using the AppTest helpers. Each test
 * opens the device with one shared status reply and drives groups, zones, PGM outputs, the event
 * log, the alarm memory, the SG One user table and the installer settings. Server replies are fed
 * by hand into handlers named by their field. Requests the tests start are expected to fail with
 * msgErrInQuery before the wanted reply is injected. Two-step reads use a recID acknowledgement on
 * the fragment, then a response bundle on the activity's mCheckLogHandler, mCheckPackHandler or
 * mCheckPackResHandler.
 */
package com.GarmeTra.SGControl;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Test;

/** Jobs 31-43 of jobs.md: the SG (55255) and SG One (55249) device screens. */
public class SGJobsTest extends AppTest {
    /**
     * The reply lists two groups and two zones: zone 1 has groups value 1 and extra 1, and zone 2
     * has groups value 2 and no extra. AUXLow 1 produces the only trouble entry, and one PGM is
     * listed.
     */
    static final String STATUS = "{\"errCode\":0,\"objsL\":[{\"memGroups\":1,\"AUXLow\":1,\"fw\":\"1.0\",\"hw\":\"1.0\","
            + "\"groupList\":[{\"id\":1,\"status\":0,\"text\":\"Hall\"},{\"id\":2,\"status\":3,\"text\":\"Yard\"}],"
            + "\"zoneList\":[{\"id\":1,\"status\":1,\"groups\":1,\"extra\":1,\"text\":\"Door\",\"batt\":40},{\"id\":2,\"status\":0,\"groups\":2,\"text\":\"Gate\"}],"
            + "\"pgmList\":[{\"id\":1,\"status\":0}]}]}";

    /**
     * Fetches the device screen by its fragment tag; the tab pages are reached through it.
     */
    static SGDeviceSettingsFragment open(MainActivity main) {
        return (SGDeviceSettingsFragment) fragment(main, "SG_DEVICE_SETTINGS_FRAGMENT");
    }

    static MainActivity openSG() throws Exception {
        return AppWalkTest.openDevice(55255, "1001", STATUS);
    }

    @Test
    public void statusAndInfoTab() throws Exception {
        MainActivity main = openSG();
        // For type 55255, tab 3 is the info page; for 55249 the same index gives the SG One
        // settings page.
        tab(open(main), 3);
        View info = open(main).getSGInfoFragment().getView();
        ListView troubles = info.findViewById(R.id.lvTroubles);
        // AUXLow in the status reply gives the numbered trouble line and also shows the trouble
        // icon on the main screen.
        assertEquals("1. " + text(R.string.troubleAUXLow), troubles.getAdapter().getItem(0));
        assertEquals(View.VISIBLE, open(main).getView().findViewById(R.id.imgTroubles).getVisibility());
        // The device info reply uses the key Response together with dt 55255, and its accNum and
        // fw replace the values shown.
        Bundle b = reply("Response", "{\"errCode\":0,\"objsL\":[{\"accNum\":\"4321\",\"media\":1,\"fw\":\"2.1\"}]}");
        b.putInt("dt", 55255);
        send(handler(main, "mGetDevInfoHandler"), b);
        assertEquals("4321", ((TextView) info.findViewById(R.id.txtAccNum)).getText().toString());
        assertEquals("2.1", ((TextView) info.findViewById(R.id.txtObjFW)).getText().toString());
    }

    /**
     * Builds the row view fresh from the adapter, so each call draws the current data.
     */
    static View groupRow(MainActivity main, int position) {
        ListView lv = open(main).getSGGroupsFragment().getView().findViewById(R.id.lvGroups);
        return lv.getAdapter().getView(position, null, lv);
    }

    @Test
    public void setOneGroupsMode() throws Exception {
        MainActivity main = openSG();
        SGGroupsFragment groups = open(main).getSGGroupsFragment();
        View row = groupRow(main, 0);
        // Row 0 shows group 1 by its name and number.
        assertTrue(((TextView) row.findViewById(R.id.txtItem)).getText().toString().startsWith(text(R.string.groupName, "Hall", 1)));
        click(row, R.id.imgBtnArmed);
        View armed = row.findViewById(R.id.imgBtnArmed);
        assertEquals(R.drawable.armed_blink, (int) armed.getTag(R.id.tagGroupsStatus)); // a second tap is ignored
        // At the same moment, the disarmed button shows the inactive image at index 0.
        assertEquals(Globals.groupImg_inactive[0], (int) row.findViewById(R.id.imgBtnDisarmed).getTag(R.id.tagGroupsStatus));
        awaitMessage(R.string.msgErrInQuery);
        // errCode 6 with number 1 puts the group into the message: the group word, then 1, then
        // msgErrOpenZoneInGroup.
        Bundle err = reply("msg", "{\"errCode\":6}");
        err.putInt("number", 1);
        send(handler(groups, "mSetGroupModeHandler"), err);
        assertEquals(text(R.string.group) + 1 + ": " + text(R.string.msgErrOpenZoneInGroup), message());
        ListView lv = groups.getView().findViewById(R.id.lvGroups);
        lv.getAdapter().getView(0, row, lv); // the refused mode is drawn again
        assertNull(armed.getBackground()); // without the blinking background
        Bundle ok = reply("msg", "{\"errCode\":0}");
        ok.putInt("number", 1);
        int shown = org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
        send(handler(groups, "mSetGroupModeHandler"), ok);
        assertEquals(shown, org.robolectric.shadows.ShadowDialog.getShownDialogs().size()); // success is silent
    }

    @Test
    public void setAllGroupsMode() throws Exception {
        MainActivity main = openSG();
        SGGroupsFragment groups = open(main).getSGGroupsFragment();
        View top = groups.getView().findViewById(R.id.llAllGroupsTop);
        assertEquals(View.VISIBLE, top.getVisibility());
        click(top, R.id.imgBtnStay);
        awaitMessage(R.string.msgErrInQuery);
        Bundle err = reply("msg", "{\"errCode\":6}");
        // Number 0 stands for all groups, so errCode 6 gives msgErrOpenZoneAllGroup instead of the
        // per-group text.
        err.putInt("number", 0);
        send(handler(groups, "mSetGroupModeHandler"), err);
        assertEquals(text(R.string.msgErrOpenZoneAllGroup), message());
    }

    @Test
    public void viewZonesOfAllGroupsOrOne() throws Exception {
        MainActivity main = openSG();
        // Opened from the groups page header, the zone list shows both zones. Opened from the
        // second group row, it shows only zone 2, whose groups value is 2.
        click(open(main).getSGGroupsFragment().getView(), R.id.btnViewZones);
        ListView all = fragment(main, "SG_ZONES_FRAGMENT").getView().findViewById(R.id.lvZones);
        assertEquals(2, all.getAdapter().getCount());
        main.onBackPressed();
        settle();
        click(groupRow(main, 1), R.id.btnViewZones);
        ListView one = fragment(main, "SG_ZONES_FRAGMENT").getView().findViewById(R.id.lvZones);
        assertEquals(1, one.getAdapter().getCount());
        assertEquals(2, ((MainInfo.DeviceStatus) one.getAdapter().getItem(0)).id);
    }

    @Test
    public void bypassAZone() throws Exception {
        MainActivity main = openSG();
        click(open(main).getSGGroupsFragment().getView(), R.id.btnViewZones);
        Fragment zones = fragment(main, "SG_ZONES_FRAGMENT");
        ListView lv = zones.getView().findViewById(R.id.lvZones);
        View door = lv.getAdapter().getView(0, null, lv);
        View gate = lv.getAdapter().getView(1, null, lv);
        // The zone with no extra value gets no bypass button, while the one with extra 1 does.
        // Calling the listener directly for the first still gives msgErrZoneBypass.
        assertEquals(View.INVISIBLE, gate.findViewById(R.id.btnBypass).getVisibility());
        ((SGZonesFragment) zones).onClickBypassListener((MainInfo.DeviceStatus) lv.getAdapter().getItem(1));
        assertEquals(text(R.string.msgErrZoneBypass), message());
        click(door, R.id.btnBypass);
        awaitMessage(R.string.msgErrInQuery);
        // errCode 9 for zone 1 gives msgErrArmedZone.
        Bundle err = reply("msg", "{\"errCode\":9}");
        err.putInt("number", 1);
        send(handler(zones, "mSetBypassHandler"), err);
        assertEquals(text(R.string.msgErrArmedZone), message());
    }

    @Test
    public void switchAPgmOutput() throws Exception {
        MainActivity main = openSG();
        // Tab 1 is the PGM page.
        tab(open(main), 1);
        SGPGMsFragment pgms = open(main).getSGPGMsFragment();
        ListView lv = pgms.getView().findViewById(R.id.lvPGMs);
        View row = lv.getAdapter().getView(0, null, lv);
        SwitchMaterial sw = row.findViewById(R.id.swPGM);
        sw.performClick();
        awaitMessage(R.string.msgErrInQuery);
        // errCode 3 with oldState false shows msgErrWait and puts bit 0 of the PGM's status back
        // to 0.
        Bundle err = reply("msg", "{\"errCode\":3}");
        err.putInt("num", 1);
        err.putBoolean("oldState", false);
        send(handler(pgms, "mSetPGMStateHandler"), err);
        assertEquals(text(R.string.msgErrWait), message());
        assertEquals(0, ((MainInfo.DeviceStatus) lv.getAdapter().getItem(0)).status & 1);
    }

    /**
     * Wraps a log response with dt 55255 and the memo flag. The flag is false in the event-log
     * test, and true in the alarm-memory test, where the entries land in the memory page.
     */
    static Bundle logResult(String response, boolean memo) {
        Bundle b = reply("response", response);
        b.putInt("dt", 55255);
        b.putBoolean("memo", memo);
        return b;
    }

    @Test
    public void readTheEventLog() throws Exception {
        MainActivity main = openSG();
        tab(open(main), 2);
        SGLogFragment log = open(main).getSGLogFragment();
        View v = log.getView();
        // Choosing by period shows the period fields; the test then switches back to reading by
        // count before sending.
        click(v, R.id.rbLogPeriod);
        assertEquals(View.VISIBLE, v.findViewById(R.id.logByPeriod).getVisibility());
        click(v, R.id.rbLogCount);
        click(v, R.id.btnReadLog);
        awaitMessage(R.string.msgErrInQuery);
        assertTrue(v.findViewById(R.id.btnReadLog).isEnabled());
        v.findViewById(R.id.btnReadLog).setEnabled(false); // as while a request waits
        // errCode 16 gives msgErrTemporaryDenied.
        send(handler(log, "mGetLogHandler"), reply("msg", "{\"errCode\":16}"));
        assertEquals(text(R.string.msgErrTemporaryDenied), message());
        assertTrue(v.findViewById(R.id.btnReadLog).isEnabled()); // a temporary refusal lets the user read again
        // A recID and a one-entry log fill the list, and the row shows the event text as it was
        // sent.
        send(handler(log, "mGetLogHandler"), reply("msg", "{\"errCode\":0,\"recID\":\"r7\"}"));
        send(handler(main, "mCheckLogHandler"), logResult("{\"errCode\":0,\"logArr\":[{\"ts\":\"2026-12-01T10:00:00\",\"group\":1,\"event\":\"Armed\"}]}", false));
        ListView lv = v.findViewById(R.id.lvLog);
        assertEquals(1, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Armed", ((TextView) row.findViewById(R.id.txtlog_event)).getText().toString());
    }

    @Test
    public void readTheAlarmMemory() throws Exception {
        MainActivity main = openSG();
        // The alarms icon switches the pager to page 4, the memory page.
        click(open(main).getView(), R.id.imgAlarms);
        settle();
        assertEquals(4, ((ViewPager) open(main).getView().findViewById(R.id.container)).getCurrentItem());
        SGMemoFragment memo = open(main).getSGMemoFragment();
        awaitMessage(R.string.msgErrInQuery); // the alarms icon reads the memory at once
        // errCode 2 gives msgErrNotRights.
        send(handler(memo, "mGetMemoHandler"), reply("msg", "{\"errCode\":2}"));
        assertEquals(text(R.string.msgErrNotRights), message());
        // A new read, then a recID and a two-entry result with memo true, fill the memory list.
        click(memo.getView(), R.id.btnReadLog);
        send(handler(memo, "mGetMemoHandler"), reply("msg", "{\"errCode\":0,\"recID\":\"m1\"}"));
        send(handler(main, "mCheckLogHandler"), logResult("{\"errCode\":0,\"logArr\":[{\"ts\":\"2026-12-01T10:00:00\",\"group\":1,\"event\":\"Alarm\"},{\"ts\":\"2026-12-01T11:00:00\",\"group\":0,\"event\":\"Reset\"}]}", true));
        assertEquals(2, ((ListView) memo.getView().findViewById(R.id.lvLog)).getAdapter().getCount());
    }

    // ---- SG One (55249): its Settings tab and the installer's screens ----

    static final String USERS = "{\"errCode\":0,\"array\":[{\"cmd\":310,\"\":[1,139,\"Ann\",1,2,\"rf1\",\"rc1\"]},"
            + "{\"cmd\":310,\"\":[2,3,\"Bob\",1,0,\"\",\"\"]}]}";

    /**
     * Opens tab 3, which for 55249 is the settings page, on every call.
     */
    static SGOneSettingsFragment sgOneSettings(MainActivity main) {
        tab(open(main), 3);
        return open(main).getSGOneSettingsFragment();
    }

    static ListView users(MainActivity main) {
        return sgOneSettings(main).getView().findViewById(R.id.lvUsers);
    }

    /**
     * Starts a user read, which fails, then feeds the USERS reply with its two cmd 310 entries
     * straight into mCheckPackResHandler.
     */
    static MainActivity openSGOneWithUsers() throws Exception {
        MainActivity main = AppWalkTest.openDevice(55249, "1002", STATUS);
        SGOneSettingsFragment s = sgOneSettings(main);
        click(s.getView(), R.id.btnReadUsers);
        awaitMessage(R.string.msgErrInQuery);
        send(handler(main, "mCheckPackResHandler"), reply("response", USERS));
        return main;
    }

    @Test
    public void readTheUserTable() throws Exception {
        MainActivity main = openSGOneWithUsers();
        ListView lv = users(main);
        assertEquals(2, lv.getAdapter().getCount());
        // The first entry must come out with use, master, full arm and disarm set, stay clear, and
        // its rfKey string kept.
        MainInfo.SGOneUsers ann = (MainInfo.SGOneUsers) lv.getAdapter().getItem(0);
        assertTrue(ann.use && ann.master && ann.fullArm && !ann.stay && ann.disarm);
        assertEquals("rf1", ann.rfKey);

        // The ready flag is cleared before a second reply is fed in, this time one entry whose
        // number is 0.
        main.sgOneReadSettIsReady = false;
        send(handler(main, "mCheckPackResHandler"), reply("response", "{\"errCode\":0,\"array\":[{\"cmd\":310,\"\":[0,0,\"\",0,0,\"\",\"\"]}]}"));
        lv = users(main);
        View blank = lv.getAdapter().getView(0, null, lv); // num 0: an entry that names no user
        assertEquals(View.GONE, blank.findViewById(R.id.btnEdit).getVisibility());
        assertEquals(View.GONE, blank.findViewById(R.id.btnDel).getVisibility());
    }

    @Test
    public void readingUsersFailsWithTheServersCode() throws Exception {
        MainActivity main = AppWalkTest.openDevice(55249, "1002", STATUS);
        click(sgOneSettings(main).getView(), R.id.btnReadUsers);
        awaitMessage(R.string.msgErrInQuery);
        // errCode 2 in this response gives msgDeniedAccess, not the msgErrNotRights shown for
        // errCode 2 elsewhere in these tests.
        send(handler(main, "mCheckPackResHandler"), reply("response", "{\"errCode\":2}"));
        assertEquals(text(R.string.msgDeniedAccess), message());

        mainController.recreate(); // a re-created screen reads for the same panel
        click(open(mainController.get()).getSGOneSettingsFragment().getView(), R.id.btnReadUsers);
        awaitMessage(R.string.msgErrInQuery);
    }

    @Test
    public void editAndDeleteUsersAreStaged() throws Exception {
        MainActivity main = openSGOneWithUsers();
        ListView lv = users(main);
        // Editing the second user opens the edit fragment with save disabled until something
        // changes.
        click(lv.getAdapter().getView(1, null, lv), R.id.btnEdit);
        Fragment edit = fragment(main, "SG_ONE_EDIT_USER_FRAGMENT");
        View e = edit.getView();
        assertFalse(e.findViewById(R.id.btnSave).isEnabled());
        type(e, R.id.etName, "Rob"); // as a soft keyboard sets it, with no key events
        assertTrue(e.findViewById(R.id.btnSave).isEnabled());
        // With the name emptied, save stays off even after a checkbox change.
        type(e, R.id.etName, "");
        click(e, R.id.cbFullArm);
        assertFalse(e.findViewById(R.id.btnSave).isEnabled()); // no name, no save
        type(e, R.id.etName, "Bobby");
        click(e, R.id.cbDisarm);
        // Saving updates the list entry in place and marks it isEdited, and the upload button
        // turns on.
        click(e, R.id.btnSave);
        settle();
        MainInfo.SGOneUsers bob = (MainInfo.SGOneUsers) users(main).getAdapter().getItem(1);
        assertEquals("Bobby", bob.name);
        assertTrue(bob.isEdited);
        assertTrue(sgOneSettings(main).getView().findViewById(R.id.btnUploadUsers).isEnabled());

        lv = users(main);
        // The delete confirmation names the user and number 1 for row 0. Confirming clears use and
        // marks the entry edited, and the entry stays at row 0.
        click(lv.getAdapter().getView(0, null, lv), R.id.btnDel);
        assertEquals(text(R.string.msg_DeleteUser, "Ann", 1), message());
        press(BUTTON_POSITIVE);
        MainInfo.SGOneUsers ann = (MainInfo.SGOneUsers) users(main).getAdapter().getItem(0);
        assertFalse(ann.use);
        assertTrue(ann.isEdited);
    }

    @Test
    public void uploadEditedUsers() throws Exception {
        MainActivity main = openSGOneWithUsers();
        ListView lv = users(main);
        ((MainInfo.SGOneUsers) lv.getAdapter().getItem(1)).name = "Bobby";
        // The name is changed directly, then the entry is registered as edited through
        // fillSGOneUserEditedData.
        main.fillSGOneUserEditedData((MainInfo.SGOneUsers) lv.getAdapter().getItem(1));
        click(sgOneSettings(main).getView(), R.id.btnUploadUsers);
        awaitMessage(R.string.msgErrInQuery);
        // A pack result with ec 312 for 55249 clears isEdited on the uploaded entry.
        Bundle done = reply("response", "{\"errCode\":0,\"logArr\":[{\"ec\":312}]}");
        done.putInt("dt", 55249);
        send(handler(main, "mCheckPackHandler"), done);
        assertFalse(((MainInfo.SGOneUsers) users(main).getAdapter().getItem(1)).isEdited);
    }

    /**
     * General settings reply: command 100 carries the value shown as the device ID, and command
     * 490 carries the value behind cbWLAlarmOnDev among its parameters.
     */
    static final String GENERAL = "{\"errCode\":0,\"array\":[{\"cmd\":100,\"prms\":[\"77\"]},{\"cmd\":490,\"prms\":[\"5\",\"6\",\"7\",1]},{\"cmd\":27,\"prms\":[\"3\",0,1,0]}]}";

    /**
     * The master block is visible, and a five-digit engineer password is refused with errEngPass
     * while a six-digit one starts the read. Feeding GENERAL after that opens the installer menu
     * fragment.
     */
    static MainActivity installerMode() throws Exception {
        MainActivity main = AppWalkTest.openDevice(55249, "1002", STATUS);
        View s = sgOneSettings(main).getView();
        assertEquals(View.VISIBLE, s.findViewById(R.id.llMaster).getVisibility());
        type(s, R.id.etEngPass, "12345");
        click(s, R.id.btnSettings);
        assertEquals(text(R.string.errEngPass), error(s, R.id.etEngPass));
        type(s, R.id.etEngPass, "123456");
        click(s, R.id.btnSettings);
        awaitMessage(R.string.msgErrInQuery);
        main.sgOneReadSettIsReady = false;
        send(handler(main, "mCheckPackResHandler"), reply("response", GENERAL));
        settle();
        return main;
    }

    @Test
    public void enterAndLeaveInstallerMode() throws Exception {
        MainActivity main = installerMode();
        // Back leaves installer mode by removing the menu fragment.
        assertNotNull(fragment(main, "SG_ONE_MENU_SETT_FRAGMENT"));
        main.onBackPressed();
        settle();
        assertNull(fragment(main, "SG_ONE_MENU_SETT_FRAGMENT"));
    }

    @Test
    public void generalSettingsLoadAndUploadTheirEdits() throws Exception {
        MainActivity main = installerMode();
        Fragment menu = fragment(main, "SG_ONE_MENU_SETT_FRAGMENT");
        View m = menu.getView();
        TextView devId = m.findViewById(R.id.txtDevID);
        assertEquals("77", devId.getText().toString());
        CheckBox wl = m.findViewById(R.id.cbWLAlarmOnDev);
        assertTrue(wl.isChecked()); // p_3 of command 490
        // Each control's tag holds 0 while unchanged and 1 once edited, and upload turns on once a
        // tag becomes 1.
        assertEquals(0, (int) (Integer) wl.getTag());
        assertFalse(m.findViewById(R.id.btnUpload).isEnabled());
        type(m, R.id.txtDevID, "78"); // as a soft keyboard sets it, with no key events
        assertEquals(1, (int) (Integer) devId.getTag());
        assertTrue(m.findViewById(R.id.btnUpload).isEnabled());
        ((CheckBox) m.findViewById(R.id.cbMuteAllSounds)).performClick();
        assertEquals(1, (int) (Integer) m.findViewById(R.id.cbMuteAllSounds).getTag());
        assertTrue(m.findViewById(R.id.btnUpload).isEnabled());
        click(m, R.id.btnUpload);
        awaitMessage(R.string.msgErrInQuery);
        // A pack result with ec 29 and allSett true resets the edit tags to 0.
        Bundle done = reply("response", "{\"errCode\":0,\"logArr\":[{\"ec\":29}]}");
        done.putInt("dt", 55249);
        done.putBoolean("allSett", true);
        main.packIsReady = false;
        send(handler(main, "mCheckPackHandler"), done);
        assertEquals(0, (int) (Integer) m.findViewById(R.id.cbMuteAllSounds).getTag());

        mainController.recreate(); // the re-created screen reads into the page it shows
        main = mainController.get();
        m = fragment(main, "SG_ONE_MENU_SETT_FRAGMENT").getView();
        click(m, R.id.btnRead);
        awaitMessage(R.string.msgErrInQuery);
        assertTrue(m.findViewById(R.id.btnRead).isEnabled()); // the failed request released the screen
        main.sgOneReadSettIsReady = false; // the reply also carries the blank key that the screen asks for
        // This reply puts the value of command 100 under prms, and the screen shows it as the
        // device ID.
        send(handler(main, "mCheckPackResHandler"), reply("response", "{\"errCode\":0,\"array\":[{\"cmd\":100,\"\":[],\"prms\":[\"55\"]}]}"));
        assertEquals("55", ((TextView) m.findViewById(R.id.txtDevID)).getText().toString());
    }
}
