/*
 * Smoke tests that walk the app's main screens under Robolectric: the login form, the device list
 * built from the login reply, every drawer entry, and the tabbed settings screen of each of the
 * three listed devices. Screens that wait on a server reply get a crafted one through their
 * private handler.
 */
package com.GarmeTra.SGControl;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.view.Menu;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

public class AppWalkTest extends AppTest {
    @Test
    public void loginActivityStartsWithItsForm() {
        LoginActivity login = LoginJobsTest.launch();
        assertTrue(login.findViewById(R.id.etEmail).isShown());
        assertTrue(login.findViewById(R.id.buttonLogin).isShown());
    }

    @Test
    public void mainActivityShowsTheDeviceList() {
        MainActivity main = startMain(LOGIN_REPLY);
        ListView lvObj = main.findViewById(R.id.lvObj);
        // The login reply lists three devices, so the list shows three rows.
        assertEquals(3, lvObj.getAdapter().getCount());
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() throws Exception {
        MainActivity main = startMain(LOGIN_REPLY);
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        int[] items = {R.id.nav_add_obj, R.id.nav_change_pass, R.id.nav_settings, R.id.nav_about, R.id.nav_user_activity};
        String[] tags = {"DEVICE_REGISTRATION_FRAGMENT", "CHANGE_PASS_FRAGMENT", "SETTINGS_FRAGMENT", "ABOUT_FRAGMENT", "USER_ACTIVITY_FRAGMENT"};
        // These five entries open their screens directly; the profile and the shared list below
        // first need a server reply.
        for (int i = 0; i < items.length; i++) {
            main.onNavigationItemSelected(menu.findItem(items[i]));
            settle();
            assertNotNull(tags[i], fragment(main, tags[i]));
        }
        main.onNavigationItemSelected(menu.findItem(R.id.nav_profile));
        settle();
        send(handler(main, "mGetUserHandler"), reply("Response", "{\"errCode\":0,\"email\":\"a@b.cd\"}"));
        assertNotNull(fragment(main, "NEW_ACCOUNT_FRAGMENT"));
        main.onNavigationItemSelected(menu.findItem(R.id.nav_shared_objs));
        settle();
        send(handler(main, "mSharedObjsHandler"), reply("response", "{\"errCode\":0,\"objsL\":[{\"dt\":55255,\"sn\":\"1001\",\"name\":\"Home\",\"sharedTo\":\"x@y.z\"}]}"));
        assertNotNull(fragment(main, "SHARED_OBJS_FRAGMENT"));
        main.onNavigationItemSelected(menu.findItem(R.id.nav_logout));
        settle();
        // Logging out finishes MainActivity.
        assertTrue(main.isFinishing());
    }

    /**
     * One entry in each of groupList, zoneList and pgmList, enough to build every tab of the panel
     * screen.
     */
    static final String SG_STATUS = "{\"errCode\":0,\"objsL\":[{\"memGroups\":1,\"fw\":\"1.0\",\"hw\":\"1.0\","
            + "\"groupList\":[{\"id\":1,\"status\":1,\"text\":\"Hall\"}],\"zoneList\":[{\"id\":1,\"status\":1,\"groups\":1,\"batt\":40}],"
            + "\"pgmList\":[{\"id\":1,\"status\":0}]}]}";
    /**
     * Version fields and three sd_out modes, enough for the dialer's screen to build.
     */
    static final String SD_STATUS = "{\"errCode\":0,\"objsL\":[{\"fw\":\"4.20\",\"hw\":\"4.5\",\"sd_verStatus\":\"1\",\"sd_verInfo\":\"1\","
            + "\"sd_verSettings\":\"1\",\"sd_out1\":{\"mode\":1},\"sd_out2\":{\"mode\":1},\"sd_out3\":{\"mode\":1}}]}";

    /** Taps the device's row, then hands its first status reply to LoadStatusHandler. */
    static MainActivity openDevice(int dt, String sn, String status) throws Exception {
        MainActivity main = startMain(LOGIN_REPLY);
        DeviceListJobsTest.tap(main, sn);
        settle();
        // The reply names the tapped device by type and serial; firstStatus and state are added
        // under the keys the status handler reads.
        Bundle b = reply("Response", status, dt, sn);
        b.putBoolean("firstStatus", true);
        b.putInt("state", 0x80);
        send(handler(main, "mLoadStatusHandler"), b);
        return main;
    }

    static void everyTab(MainActivity main, String tag) {
        ViewPager pager = fragment(main, tag).getView().findViewById(R.id.container);
        // Showing each tab in turn, with settle after each, builds every page; the test passes
        // when none throws and there are at least four.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
            settle();
        }
        assertTrue(pager.getAdapter().getCount() >= 4);
    }

    @Test
    public void sgPanelOpensWithEveryTab() throws Exception {
        MainActivity main = openDevice(55255, "1001", SG_STATUS);
        everyTab(main, "SG_DEVICE_SETTINGS_FRAGMENT");
    }

    @Test
    public void sgOnePanelOpensWithEveryTab() throws Exception {
        // Same status reply as the first panel, for the second listed device.
        MainActivity main = openDevice(55249, "1002", SG_STATUS);
        everyTab(main, "SG_DEVICE_SETTINGS_FRAGMENT");
    }

    @Test
    public void sdDialerOpensWithEveryTab() throws Exception {
        // The third listed device opens the SD settings screen instead.
        MainActivity main = openDevice(55512, "1003", SD_STATUS);
        everyTab(main, "SD_DEVICE_SETTINGS_FRAGMENT");
    }
}
