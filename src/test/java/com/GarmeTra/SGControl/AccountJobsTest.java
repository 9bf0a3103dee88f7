/*
 * Robolectric tests for the account screens: viewing, editing and deactivating the profile,
 * changing the password, listing and revoking shared devices, the account activity log, and adding
 * SG panels and SD dialers. Each test starts MainActivity from the login reply and opens a screen
 * through the drawer. The real request fails at once under the test runner and shows an error
 * dialog. The test then hands crafted replies straight to the screen's private handler and checks
 * the dialog or screen that follows, so each error code is covered without a server. The shared
 * helpers come from AppTest.
 */
package com.GarmeTra.SGControl;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Shadows;

/** Jobs 22-30 of jobs.md: the profile, password, shared devices, account log and adding a device. */
public class AccountJobsTest extends AppTest {
    static final String SHARED = "{\"errCode\":0,\"objsL\":[{\"dt\":55255,\"sn\":\"1001\",\"name\":\"Home\",\"sharedTo\":\"x@y.z\",\"own_id\":7,\"share_id\":3}]}";

    /** The profile screen in edit mode, as the profile reply opens it. */
    static Fragment profile(MainActivity main) throws Exception {
        // The profile screen opens only after mGetUserHandler gets a usable reply; each reply
        // below goes to the activity's handler under the capitalised Response key.
        DeviceListJobsTest.nav(main, R.id.nav_profile);
        settle();
        assertFalse(shown(R.string.msgErrInQuery)); // a failed query shows nothing
        send(handler(main, "mGetUserHandler"), reply("Response", "not json"));
        // A reply that is not JSON is reported with msgUnsuccessfulLogOut.
        assertEquals(text(R.string.msgUnsuccessfulLogOut), message());
        send(handler(main, "mGetUserHandler"), reply("Response", "{\"errCode\":7}"));
        // errCode 7 is reported as a system error.
        assertEquals(text(R.string.msgSystemErr), message());
        send(handler(main, "mGetUserHandler"), reply("Response", "{\"errCode\":0,\"email\":\"a@b.cd\",\"fName\":\"Ann\"}"));
        return fragment(main, "NEW_ACCOUNT_FRAGMENT");
    }

    /**
     * In edit mode the email field is locked and the create button reads as an edit button; saving
     * then goes through no connection, refusal (65), success and a late reply.
     */
    @Test
    public void editProfile() throws Exception {
        MainActivity main = startMain(LOGIN_REPLY);
        Fragment f = profile(main);
        View v = f.getView();
        assertFalse(v.findViewById(R.id.etEmail).isEnabled());
        assertEquals(text(R.string.btnEditAccount), ((TextView) v.findViewById(R.id.btnCreate)).getText().toString());
        click(v, R.id.btnCreate);
        // The save request fails under the test runner, and this screen reports that as no
        // connection to the server.
        awaitMessage(R.string.msgNoConnectionToSvr);
        send(handler(f, "mEditAccHandler"), reply("Response", "{\"errCode\":65}"));
        assertEquals(text(R.string.msgErrEditUser), message());
        send(handler(f, "mEditAccHandler"), reply("Response", "{\"errCode\":0}"));
        assertEquals(text(R.string.msgSuccessfullyEditedUser), message());
        // Success closes the profile screen.
        assertNull(fragment(main, "NEW_ACCOUNT_FRAGMENT"));
        markDialogs();
        send(handler(f, "mEditAccHandler"), reply("Response", "{\"errCode\":65}")); // a reply after the screen closed
        // The count taken by markDialogs must stay the same: the handler of a closed screen opens
        // no dialog.
        assertEquals(mark, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
    }

    /**
     * Deactivation needs a PIN; once one is given, errCode 1 means access denied, and 0 sends the
     * user to LoginActivity with ClearAllData set.
     */
    @Test
    public void deactivateProfile() throws Exception {
        MainActivity main = startMain(LOGIN_REPLY);
        click(profile(main).getView(), R.id.deactivateBtn);
        Fragment f = fragment(main, "DEACTIVATE_PROFILE_FRAGMENT");
        click(f.getView(), R.id.btnChangePIN);
        assertEquals(text(R.string.msgEnterPIN), error(f.getView(), R.id.etPIN));
        type(f.getView(), R.id.etPIN, "secret1");
        click(f.getView(), R.id.btnChangePIN);
        awaitMessage(R.string.msgErrInQuery);
        send(handler(f, "mDeactivateProfileHandler"), reply("Response", "{\"errCode\":1}"));
        assertEquals(text(R.string.msgDeniedAccess), message());
        send(handler(f, "mDeactivateProfileHandler"), reply("Response", "{\"errCode\":0}"));
        // getNextStartedActivity reads the intent the activity tried to start, since Robolectric
        // does not launch it.
        Intent login = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("ClearAllData", false));
    }

    /**
     * The new password must match its confirmation; after that, errCode 2 means a wrong current
     * password and 0 closes the screen.
     */
    @Test
    public void changePassword() throws Exception {
        MainActivity main = startMain(LOGIN_REPLY);
        DeviceListJobsTest.nav(main, R.id.nav_change_pass);
        Fragment f = fragment(main, "CHANGE_PASS_FRAGMENT");
        View v = f.getView();
        type(v, R.id.etPass, "secret1");
        type(v, R.id.etNewPass, "secret2");
        type(v, R.id.etConfirmNewPass, "secret3");
        click(v, R.id.btnChangePass);
        // secret2 against secret3 is rejected on the confirmation field.
        assertEquals(text(R.string.msgNewConfirmPass), error(v, R.id.etConfirmNewPass));
        type(v, R.id.etConfirmNewPass, "secret2");
        click(v, R.id.btnChangePass);
        awaitMessage(R.string.msgErrInQuery); // shown by MainActivity, which hosts the screen
        send(handler(f, "mChangePassHandler"), reply("Response", "{\"errCode\":2}"));
        assertEquals(text(R.string.msgWrongCurrPass), message());
        send(handler(f, "mChangePassHandler"), reply("Response", "{\"errCode\":0}"));
        assertEquals(text(R.string.msgSuccessfullyChangedPass), message());
        assertNull(fragment(main, "CHANGE_PASS_FRAGMENT"));
        markDialogs();
        send(handler(f, "mChangePassHandler"), reply("Response", "{\"errCode\":2}")); // a reply after the screen closed
        assertEquals(mark, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
    }

    /**
     * Opening the shared list queries the server first; the list screen appears only after
     * mSharedObjsHandler gets errCode 0, and this handler reads the lowercase response key.
     */
    static Fragment sharedList(MainActivity main) throws Exception {
        DeviceListJobsTest.nav(main, R.id.nav_shared_objs);
        awaitMessage(R.string.msgErrInQuery);
        send(handler(main, "mSharedObjsHandler"), reply("response", "{\"errCode\":5}"));
        assertEquals(text(R.string.msgSystemErr), message());
        send(handler(main, "mSharedObjsHandler"), reply("response", SHARED));
        return fragment(main, "SHARED_OBJS_FRAGMENT");
    }

    /**
     * The one shared device becomes one row, whose label formats txtSharedTo with the address it
     * is shared to.
     */
    @Test
    public void listDevicesIShare() throws Exception {
        MainActivity main = startMain(LOGIN_REPLY);
        ListView lv = sharedList(main).getView().findViewById(R.id.lvSharedObjs);
        assertEquals(1, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals(text(R.string.txtSharedTo, "x@y.z"), ((TextView) row.findViewById(R.id.tvSharedTo)).getText().toString());
    }

    /**
     * The row's cancel button asks for confirmation, naming the serial and the address; after
     * confirming, errCode 1 means the share was not found and 0 reloads the list.
     */
    @Test
    public void revokeAShare() throws Exception {
        MainActivity main = startMain(LOGIN_REPLY);
        Fragment f = sharedList(main);
        ListView lv = f.getView().findViewById(R.id.lvSharedObjs);
        click(lv.getAdapter().getView(0, null, lv), R.id.imgBtnCancelObj);
        assertEquals(text(R.string.msg_DeleteSharedObj, "1001", "x@y.z"), message());
        press(BUTTON_POSITIVE);
        awaitMessage(R.string.msgErrInQuery);
        send(handler(f, "mDropSharedObjHandler"), reply("Response", "{\"errCode\":1}"));
        assertEquals(text(R.string.msgSharedObjNotFound), message());
        send(handler(f, "mDropSharedObjHandler"), reply("Response", "{\"errCode\":0}"));
        awaitMessage(R.string.msgErrInQuery); // the list is asked for again
    }

    /**
     * The extra options stay hidden until their checkbox is ticked; an empty UAArr shows
     * msgEmptyData, one entry fills one row, and errCode 64 gives the generic query error.
     */
    @Test
    public void accountActivity() throws Exception {
        MainActivity main = startMain(LOGIN_REPLY);
        DeviceListJobsTest.nav(main, R.id.nav_user_activity);
        Fragment f = fragment(main, "USER_ACTIVITY_FRAGMENT");
        View v = f.getView();
        assertEquals(View.GONE, v.findViewById(R.id.rgAdditionals).getVisibility());
        click(v, R.id.cbShowAdditionals);
        assertEquals(View.VISIBLE, v.findViewById(R.id.rgAdditionals).getVisibility());
        click(v, R.id.btnGetUserLog);
        awaitMessage(R.string.msgErrInQuery);
        send(handler(f, "mUserLogHandler"), reply("Response", "{\"errCode\":0,\"UAArr\":[]}"));
        assertEquals(text(R.string.msgEmptyData), message());
        send(handler(f, "mUserLogHandler"), reply("Response", "{\"errCode\":0,\"UAArr\":[{\"ts\":\"t\",\"code\":\"DENIED\",\"t1\":\"SN: 1001\"}]}"));
        assertEquals(1, ((ListView) v.findViewById(R.id.lvUserActivity)).getAdapter().getCount());
        send(handler(f, "mUserLogHandler"), reply("Response", "{\"errCode\":64}"));
        assertEquals(text(R.string.msgErrInQuery), message());
    }

    /**
     * The registration screen hides the SG One choice and opens a separate screen for each of the
     * other two device types.
     */
    @Test
    public void chooseDeviceType() {
        MainActivity main = startMain(LOGIN_REPLY);
        DeviceListJobsTest.nav(main, R.id.nav_add_obj);
        View v = fragment(main, "DEVICE_REGISTRATION_FRAGMENT").getView();
        assertEquals(View.GONE, v.findViewById(R.id.imgBtnSGOne).getVisibility());
        click(v, R.id.imgBtnSG);
        assertNotNull(fragment(main, "SG_REG_FRAGMENT"));
        main.onBackPressed();
        click(v, R.id.imgBtnSD);
        assertNotNull(fragment(main, "SD_REG_FRAGMENT"));
    }

    /**
     * Seven activation digits are rejected on the field with msgErrActivationCode and the number
     * 8; longer codes go on to the request, which fails until a reply is handed in.
     */
    @Test
    public void registerAnSgPanel() throws Exception {
        MainActivity main = startMain(LOGIN_REPLY);
        DeviceListJobsTest.nav(main, R.id.nav_add_obj);
        click(fragment(main, "DEVICE_REGISTRATION_FRAGMENT").getView(), R.id.imgBtnSG);
        Fragment f = fragment(main, "SG_REG_FRAGMENT");
        View v = f.getView();
        type(v, R.id.etSN, "5001");
        type(v, R.id.etActivationCode, "1234567");
        type(v, R.id.etPass, "123456");
        click(v, R.id.btnCreateDevice);
        assertEquals(text(R.string.msgErrActivationCode, 8), error(v, R.id.etActivationCode));
        type(v, R.id.etActivationCode, "00123456"); // leading zeros are part of the code
        click(v, R.id.btnCreateDevice);
        awaitMessage(R.string.msgErrDuringAddDevice);
        type(v, R.id.etActivationCode, "9999999999"); // beyond the int range
        click(v, R.id.btnCreateDevice);
        awaitMessage(R.string.msgErrDuringAddDevice);
        type(v, R.id.etActivationCode, "12345678");
        click(v, R.id.btnCreateDevice);
        awaitMessage(R.string.msgErrDuringAddDevice);
        send(handler(f, "mCreateDeviceHandler"), reply("Response", "{\"errCode\":65}"));
        assertEquals(text(R.string.msgErrDupDevice), message());

        // With the login reply's three devices, the expected default name is the defaultObjName
        // text followed by 4.
        assertEquals(text(R.string.defaultObjName) + "4", main.getDefaultObjName());
        MainInfo.Objs added = new MainInfo.Objs();
        added.dt = 55255;
        added.sn = "5001";
        added.name = main.getDefaultObjName();
        Bundle ok = reply("Response", "{\"errCode\":0,\"userID\":3}");
        // The new device travels as a parcel under newObj, next to the JSON reply.
        ok.putParcelable("newObj", added);
        send(handler(f, "mCreateDeviceHandler"), ok);
        assertTrue(shown(R.string.msgSuccessfullyCreatedObject));
        // Success adds the device to the list, so three rows become four.
        assertEquals(4, deviceList(main).getAdapter().getCount());
    }

    /**
     * Pairing an SD dialer needs a serial; after the start request, errCode 65 means a duplicate,
     * errCode 0 with a recID moves on, and the activity's mCheckSDPairHandler completes the
     * pairing.
     */
    @Test
    public void pairAnSdDialer() throws Exception {
        MainActivity main = startMain(LOGIN_REPLY);
        DeviceListJobsTest.nav(main, R.id.nav_add_obj);
        click(fragment(main, "DEVICE_REGISTRATION_FRAGMENT").getView(), R.id.imgBtnSD);
        Fragment f = fragment(main, "SD_REG_FRAGMENT");
        View v = f.getView();
        click(v, R.id.btnBegin);
        assertEquals(text(R.string.msgErrSN), error(v, R.id.etSN));
        type(v, R.id.etSN, "7001");
        click(v, R.id.btnBegin);
        awaitMessage(R.string.msgErrDuringAddDevice);
        assertTrue(v.findViewById(R.id.btnBegin).isEnabled()); // the failure lets the user try again
        send(handler(f, "mStartRegHandler"), reply("Response", "{\"errCode\":65}"));
        assertEquals(text(R.string.msgErrDupDevice), message());
        send(handler(f, "mStartRegHandler"), reply("Response", "{\"errCode\":0,\"recID\":\"r1\"}"));
        Bundle done = reply("response", "{\"errCode\":0}");
        done.putString("sn", "7001");
        // The pairing check reply goes to the activity, not the screen, under the lowercase
        // response key with the serial alongside.
        send(handler(main, "mCheckSDPairHandler"), done);
        assertTrue(shown(R.string.msgSuccessfullyCreatedObject));
        // Completion closes the SD registration screen.
        assertNull(fragment(main, "SD_REG_FRAGMENT"));
    }
}
