/*
 * Drives MainActivity and its device screens through background replies. Each test builds a reply
 * Bundle, hands it to a named handler of the activity or a fragment, then checks the dialog text,
 * the views, or the next started activity. The status helper adds the firstStatus flag, which
 * splits a refresh of an already open screen from the first status on entry. Push handling is run
 * by calling the messaging service's onMessageReceived directly with a RemoteMessage. The session
 * restart is run by rewinding the stored stop time through reflection before driving the lifecycle
 * again.
 */
package com.GarmeTra.SGControl;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Jobs 54-58 of jobs.md: status and command polling, the push token, push alerts and the session restart. */
public class BackgroundJobsTest extends AppTest {
    /**
     * Builds a status reply under the Response key for device type 55512 and serial 1003, the pair
     * the SD device has in the other tests. With first false the activity treats it as a refresh
     * of an open screen; with true, as the status that arrives while entering the device.
     */
    static Bundle status(String response, boolean first) {
        Bundle b = reply("Response", response, 55512, "1003");
        b.putBoolean("firstStatus", first);
        return b;
    }

    @Test
    public void statusPollingRefreshesTheOpenScreen() throws Exception {
        MainActivity main = SDJobsTest.openSD();
        View screen = SDJobsTest.screen(main).getView();
        // A status body that cannot be parsed leaves the SD screen open and turns its warning icon
        // visible.
        send(handler(main, "mLoadStatusHandler"), status("oops", false));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imvWarning).getVisibility());
        // A good status hides the warning again, and raising sd_outputs from 1 to 2 must turn the
        // second output switch on, so the test checks that the status reaches the status fragment
        // and is not just accepted.
        send(handler(main, "mLoadStatusHandler"), status(SDJobsTest.STATUS.replace("\"sd_verStatus\":\"1\"", "\"sd_verStatus\":\"2\"")
                .replace("\"sd_outputs\":1", "\"sd_outputs\":2"), false));
        assertEquals(View.GONE, screen.findViewById(R.id.imvWarning).getVisibility());
        View st = SDJobsTest.screen(main).getSDStatusFragment().getView();
        assertTrue(((com.google.android.material.switchmaterial.SwitchMaterial) st.findViewById(R.id.swmOut2)).isChecked());
        // errCode 2 on a refresh shows the denied-access message and also closes the SD settings
        // screen.
        send(handler(main, "mLoadStatusHandler"), status("{\"errCode\":2}", false));
        assertEquals(text(R.string.msgDeniedAccess), message());
        assertNull(fragment(main, "SD_DEVICE_SETTINGS_FRAGMENT"));
    }

    @Test
    public void accessDeniedOnEntryAsksForThePinWithTheKnownUser() throws Exception {
        MainActivity main = startMain(LOGIN_REPLY);
        DeviceListJobsTest.tap(main, "1001");
        settle();
        // The same denied code, but marked as the first status, opens the PIN entry screen instead
        // of closing one, with the user field filled from the uid 1 of the cached row.
        Bundle denied = reply("Response", "{\"errCode\":2}", 55255, "1001");
        denied.putBoolean("firstStatus", true);
        send(handler(main, "mLoadStatusHandler"), denied);
        Fragment pin = fragment(main, "ENTER_IN_DEVICE_FRAGMENT");
        assertEquals("1", ((TextView) pin.getView().findViewById(R.id.etUI)).getText().toString());
        type(pin.getView(), R.id.etPassDevice, "123456");
        click(pin.getView(), R.id.btnEnterDevice);
        awaitMessage(R.string.msgNoConnectionToSvr); // the request is made, not refused as a bad query
    }

    @Test
    public void deferredCommandPollingEndsOnAnErrorOtherThanStillRunning() throws Exception {
        // The log tab is index 2 of the SG screen; the read button starts a deferred command whose
        // result is polled through the activity.
        MainActivity main = SGJobsTest.openSG();
        tab(SGJobsTest.open(main), 2);
        SGLogFragment log = SGJobsTest.open(main).getSGLogFragment();
        // The first request fails in the test environment, which is why the query error message is
        // awaited before the reply is fed in.
        click(log.getView(), R.id.btnReadLog);
        awaitMessage(R.string.msgErrInQuery);
        // A reply with errCode 0 and a recID starts the polling that delivers results to the
        // activity's mCheckLogHandler.
        send(handler(log, "mGetLogHandler"), reply("msg", "{\"errCode\":0,\"recID\":\"r9\"}"));
        // The dialog count is taken here so the still-running reply can be shown to open no
        // dialog.
        int shown = org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
        send(handler(main, "mCheckLogHandler"), SGJobsTest.logResult("{\"errCode\":3}", false));
        assertFalse(main.logIsReady); // still running: polled again
        assertEquals(shown, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
        // Any other code, 81 here, stops polling: the lost-communication message shows, logIsReady
        // is set and the read button is enabled again.
        send(handler(main, "mCheckLogHandler"), SGJobsTest.logResult("{\"errCode\":81}", false));
        assertEquals(text(R.string.msgLostComm), message());
        assertTrue(main.logIsReady);
        assertTrue(log.getView().findViewById(R.id.btnReadLog).isEnabled());
        send(handler(main, "mCheckLogHandler"), SGJobsTest.logResult("{\"errCode\":0,\"logArr\":[]}", false));
        assertEquals(text(R.string.msgErrInQuery), message()); // a reply after the end is an error
    }

    @Test
    public void installerKeepAliveStopsWhenTheInstallerLeaves() throws Exception {
        MainActivity main = SGJobsTest.installerMode();
        assertFalse(main.stopKeepLockProcess);
        // Leaving installer mode with Back sets stopKeepLockProcess, which is false while the
        // installer screen is up.
        main.onBackPressed();
        assertTrue(main.stopKeepLockProcess);
    }

    @Test
    public void pushTokenNeedsPlayServicesAndSaysSoOnce() throws Exception {
        // Seeding AllDataStr lets MainActivity start with the cached login data when built
        // straight from Robolectric.
        RuntimeEnvironment.getApplication().getSharedPreferences("SGControlPrefsFile", 0).edit()
                .putString("AllDataStr", LOGIN_REPLY).commit();
        started.add(Robolectric.buildActivity(MainActivity.class).setup());
        // The expected text is built from the same availability code the activity gets, formatted
        // into msgErrGooglePlayServices.
        int code = com.google.android.gms.common.GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(RuntimeEnvironment.getApplication()); // no Play services here
        assertNotEquals(0, code);
        assertEquals(String.format(text(R.string.msgErrGooglePlayServices), code), message());
        // After the first showing, FIRST_SHOW_ERR_MSG_FCM is stored as false so later starts do
        // not repeat the message.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("SGControlPrefsFile", 0).getBoolean("FIRST_SHOW_ERR_MSG_FCM", true));
        MainActivity main = startMain(LOGIN_REPLY);
        // Denied access on the token upload is shown as a toast rather than a dialog.
        send(handler(main, "mSetTokenHandler"), reply("Response", "{\"errCode\":2}"));
        assertEquals(text(R.string.msgDeniedAccess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushMessageShowsAnAlert() throws Exception {
        MainActivity main = startMain(LOGIN_REPLY);
        Bundle data = new Bundle();
        // gcm.n.e set to 1 makes the Bundle a notification message, so the title and body keys are
        // read as the RemoteMessage's notification.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "Home");
        data.putString("gcm.n.body", "Armed");
        data.putString("", "7"); // every extra of the alert rides under the blank key; 7 is this user
        // The service is created by Robolectric so onMessageReceived can be called directly, with
        // no Firebase delivery involved.
        GetFCMTokenService service = Robolectric.buildService(GetFCMTokenService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        settle();
        String shown = message();
        assertNotNull(shown);
        assertTrue(shown.contains("7"));

        // The dialog count before the second push lets the test prove that no new alert appears.
        int before = org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
        data.putString("", "8"); // another user's alert is not shown
        service.onMessageReceived(new RemoteMessage(data));
        settle();
        assertEquals(before, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aLongPauseRestartsTheSession() throws Exception {
        MainActivity main = startMain(LOGIN_REPLY);
        mainController.pause().stop();
        // OnStopTS is private, so reflection sets it to 61000 ms before now, long enough to count
        // as a long pause.
        Field ts = MainActivity.class.getDeclaredField("OnStopTS");
        ts.setAccessible(true);
        ts.set(main, System.currentTimeMillis() - 61000);
        // Coming back after the long pause sends the user to LoginActivity.
        mainController.restart().start().resume().postResume();
        Intent login = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        MainActivity brief = startMain(LOGIN_REPLY);
        // An immediate stop and restart keeps OnStopTS recent, so no activity is started.
        mainController.pause().stop().restart().start().resume().postResume();
        assertNull(Shadows.shadowOf(brief).getNextStartedActivity());
    }
}
