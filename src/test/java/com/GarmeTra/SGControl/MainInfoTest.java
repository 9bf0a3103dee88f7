/*
 * Unit tests for the plain data logic of MainInfo. They cover zone state and type decoding,
 * per-group counts of active and info zones, the hardware and firmware version checks, the
 * device-type dependent isEmpty test, and a Parcel write and read of Objs. They run under
 * Robolectric so that android.os.Parcel works, and each test builds its inputs directly without
 * any screen.
 */
package com.GarmeTra.SGControl;

import static org.junit.Assert.*;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainInfoTest {
    /**
     * Builds a zone from its three raw fields, so each assertion shows exactly which values it
     * feeds in.
     */
    private static MainInfo.DeviceStatus zone(int status, int groups, int extra) {
        MainInfo.DeviceStatus z = new MainInfo.DeviceStatus();
        z.status = status;
        z.groups = groups;
        z.extra = extra;
        return z;
    }

    @Test
    public void zoneStateComesFromTheLowBitsAndTheTypeFromExtra() {
        assertEquals(MainInfo.DeviceStatus.TZoneStatus.ZONE_IS_CLOSED, zone(4, 0, 0).getZoneStatus());
        assertTrue(zone(1, 0, 0).isOpen());
        assertTrue(zone(6, 0, 0).isOpen());
        assertEquals(MainInfo.DeviceStatus.TZoneStatus.ZONE_IS_BYPASS, zone(3, 0, 0).getZoneStatus());
        assertTrue(zone(6, 0, 0).inAlarmState());
        assertFalse(zone(3, 0, 0).inAlarmState());
        // The extra value alone settles the type here: 0x0A01 gives an info zone that allows
        // bypass, while 0x1A00 does not give an info zone.
        assertTrue(zone(0, 0, 0x0A01).isInfoZone());
        assertTrue(zone(0, 0, 0x0A01).isBypassEnabled());
        assertFalse(zone(0, 0, 0x1A00).isInfoZone());
        // The image depends on both fields: an open zone with extra 0x0A00 draws zi_open, status 3
        // draws the bypass image with no extra set, and an all-zero zone draws za_closed.
        assertEquals(R.drawable.zi_open, zone(1, 0, 0x0A00).getZoneImageResource());
        assertEquals(R.drawable.bypass, zone(3, 0, 0).getZoneImageResource());
        assertEquals(R.drawable.za_closed, zone(0, 0, 0).getZoneImageResource());
    }

    @Test
    public void countsOpenAlarmZonesAndInfoZonesPerGroup() {
        ArrayList<MainInfo.DeviceStatus> zones = new ArrayList<>(Arrays.asList(
                zone(1, 0b01, 0), zone(2, 0b10, 0), zone(1, 0b01, 0x0A00), zone(0, 0b11, 0x0A00), zone(0, 0b01, 0)));
        // Reading group n as bit n-1 of groups, and 0 as any group, fits every expected count. The
        // open non-info zones are the first two (0b01 and 0b10), which gives 2 for group 0 and 1
        // each for groups 1 and 2. Info zones with bit 0b01 are the third and fourth, and with bit
        // 0b10 only the fourth.
        assertEquals(2, MainInfo.countActiveZones(zones, 0));
        assertEquals(1, MainInfo.countActiveZones(zones, 1));
        assertEquals(1, MainInfo.countActiveZones(zones, 2));
        assertEquals(2, MainInfo.countInfoZones(zones, 1));
        assertEquals(1, MainInfo.countInfoZones(zones, 2));
    }

    @Test
    public void versionChecksFailOnUnreadableVersions() {
        MainInfo.Objs o = new MainInfo.Objs();
        o.hw = "4.5";
        o.fw = "4.18";
        // Both checks pass with hw 4.5. Moving only hw to 5.0 also fails checkFW_EN8128 while fw
        // stays 4.18, so that check depends on hw as well.
        assertTrue(o.checkHW_In34Ver());
        assertTrue(o.checkFW_EN8128());
        o.hw = "5.0";
        assertFalse(o.checkHW_In34Ver());
        assertFalse(o.checkFW_EN8128());
        // An empty hw or a null fw fails even against a threshold of 0.
        o.hw = "";
        assertFalse(o.checkHWVer(0f));
        o.fw = null;
        assertFalse(o.checkFWVer(0f));
    }

    @Test
    public void isEmptyDependsOnTheDeviceType() {
        MainInfo.Objs o = new MainInfo.Objs();
        // A 55255 object with no zones counts as empty; after one zone is added, a 55249 object
        // does not.
        assertTrue(o.isEmpty(55255, null, null, null));
        o.zoneList.add(zone(0, 1, 0));
        assertFalse(o.isEmpty(55249, null, null, null));
        o.sd_verStatus = "a";
        o.sd_verInfo = "b";
        o.sd_verSettings = "c";
        // For 55512 the three stored version strings are compared with the given ones. A first
        // value that differs only in case still counts as empty, while a different third value
        // does not.
        assertTrue(o.isEmpty(55512, "A", "b", "c"));
        assertFalse(o.isEmpty(55512, "a", "b", "d"));
        // An unlisted type with blank versions counts as empty.
        assertTrue(o.isEmpty(1, "", "", ""));
    }

    @Test
    public void objsSurviveAParcelRoundTrip() {
        MainInfo.Objs o = new MainInfo.Objs();
        o.dt = 55512;
        o.sn = "123";
        o.name = "Home";
        o.sd_battery = 12.5f;
        o.sd_in3.name = "Door";
        o.sd_out2.mode = 2;
        o.zoneList.add(zone(6, 3, 0x0A01));
        Parcel p = Parcel.obtain();
        o.writeToParcel(p, 0);
        // Writing leaves the position at the end, so it is rewound to 0 before CREATOR reads.
        p.setDataPosition(0);
        MainInfo.Objs back = MainInfo.Objs.CREATOR.createFromParcel(p);
        assertEquals(55512, back.dt);
        assertEquals("123", back.sn);
        assertEquals("Home", back.name);
        assertEquals(12.5f, back.sd_battery, 0f);
        assertEquals("Door", back.sd_in3.name);
        assertEquals(2, back.sd_out2.mode);
        assertEquals(0x0A01, back.zoneList.get(0).extra);
        // RememberPass was never set and reads back as -1 after the round trip.
        assertEquals(-1, back.RememberPass);
    }
}
