/*
 * Tests the static helpers of Globals directly under Robolectric, without starting an activity:
 * the JSON parsers for each reply shape, the bit helpers, the email check, field tagging, PIN
 * hashing and the zone image thresholds. The parsers must fill defaults for fields a reply leaves
 * out and return null for empty, null or malformed text instead of throwing.
 */
package com.GarmeTra.SGControl;

import static org.junit.Assert.*;

import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalsTest {
    @Test
    public void loginReplyFillsTheUserAndTheDeviceList() {
        // Fields left out of the JSON take defaults, so fw becomes empty and the zone's batt
        // becomes 255.
        MainInfo info = Globals.getDataByJSON("{\"errCode\":0,\"userID\":7,\"objsL\":[{\"dt\":55255,\"sn\":\"1001\",\"name\":\"Home\","
                + "\"status\":2,\"pin\":\"0\",\"zoneList\":[{\"id\":1,\"status\":1}],\"sd_in1\":{\"name\":\"Door\"}}]}");
        assertEquals(7, info.userID);
        assertEquals(1, info.objsL.size());
        MainInfo.Objs o = info.objsL.get(0);
        assertEquals(55255, o.dt);
        assertEquals("1001", o.sn);
        assertEquals("", o.fw);
        assertEquals(1, o.zoneList.get(0).status);
        assertEquals(255, o.zoneList.get(0).batt);
        assertEquals("Door", o.sd_in1.name);
    }

    @Test
    public void parsersReadTheErrorCodeAndRejectBadText() {
        // An error reply is still parsed, so errCode 96 comes back from getDataByJSON.
        assertEquals(96, Globals.getDataByJSON("{\"errCode\":96}").errCode);
        assertEquals(2, Globals.getResultByJSON("{\"errCode\":2,\"recID\":\"\"}").errCode);
        // Empty, null and non-JSON text, an errCode of the wrong type, and a bare array where an
        // object is needed all give null.
        assertNull(Globals.getDataByJSON(""));
        assertNull(Globals.getDataByJSON(null));
        assertNull(Globals.getLogByJSON("<html>"));
        assertNull(Globals.getObjByJSON("{\"errCode\":\"x\"}"));
        assertNull(Globals.getUserActivityByJSON("[]"));
    }

    @Test
    public void repliesOfEachShapeAreRead() {
        // A recID sent as an array comes back as its JSON text.
        assertEquals("[1,2]", Globals.getLogRequestByJSON("{\"errCode\":0,\"recID\":[1,2]}").recID);
        MainInfo.Log.Result log = Globals.getLogByJSON("{\"errCode\":3,\"logArr\":[{\"ts\":\"100\",\"ec\":5,\"event\":\"x\"}]}");
        assertEquals(3, log.errCode);
        assertEquals(5, log.logArr.get(0).ec);
        assertEquals("", log.logArr.get(0).phoneNum);
        // The nine numbers are kept as a JSONArray, so length gives 9.
        assertEquals(9, Globals.getExecCmdResultByJSON("{\"errCode\":0,\"array\":[1,2,3,4,5,6,7,8,9]}").array.length());
        assertEquals("DENIED", Globals.getUserActivityByJSON("{\"UAArr\":[{\"code\":\"DENIED\"}]}").UAArr.get(0).code);
        // A numeric address is read back as the string "0".
        assertEquals("0", Globals.getResultOutputByJSON("{\"errCode\":0,\"address\":0}").address);
        assertEquals(1.5f, Globals.getDeviceInfoByJSON("{\"objsL\":[{\"sd_battery\":1.5}]}").objsL.get(0).sd_battery, 0f);
    }

    @Test
    public void packCommandsHandOnTheErrorCode() {
        // The error code comes back through a one-element array; on unparsable text the method
        // returns null and leaves err as it was, so -1 stays.
        int[] err = {-1};
        JSONArray arr = Globals.getPackCmdByJSON("{\"errCode\":0,\"array\":[{\"cmd\":490,\"prms\":[1]}]}", err);
        assertEquals(0, err[0]);
        assertEquals(490, arr.optJSONObject(0).optInt("cmd"));
        err[0] = -1;
        assertNull(Globals.getPackCmdByJSON("oops", err));
        assertEquals(-1, err[0]);
    }

    @Test
    public void bitHelpers() {
        // 0b100 has only bit 2 set, and SET_BIT(0, 7) gives 0x80, which is 128.
        assertTrue(Globals.TEST_BIT(0b100, 2));
        assertFalse(Globals.TEST_BIT(0b100, 1));
        assertEquals(0b101, Globals.SET_BIT(0b001, 2));
        assertEquals(0x80, Globals.SET_BIT(0, 7));
    }

    @Test
    public void checkEmailMarksTheField() {
        EditText et = new EditText(RuntimeEnvironment.getApplication());
        // An empty field fails with msgEnterEmail, a value without @ fails with the format
        // message, and each failure sets the field's error.
        assertFalse(Globals.checkEmail(et));
        assertEquals(et.getContext().getString(R.string.msgEnterEmail), et.getError().toString());
        et.setText("not-an-email");
        assertFalse(Globals.checkEmail(et));
        assertEquals(et.getContext().getString(R.string.msgErrInvalidEmailFormat), et.getError().toString());
        et.setText("user@example.com");
        assertTrue(Globals.checkEmail(et));
    }

    @Test
    public void editedFieldTagsTheViewWithAnInteger() {
        CheckBox cb = new CheckBox(RuntimeEnvironment.getApplication());
        Globals.editedField(cb, true);
        // The tag is an Integer, 1 for edited and 0 for not.
        assertEquals(1, (int) (Integer) cb.getTag());
        Globals.editedField(cb, false);
        assertEquals(0, (int) (Integer) cb.getTag());
    }

    @Test
    public void pinHashIsAStableDigestNeverTheNoPinMark() {
        // The same PIN always gives the same hash, different PINs differ, and "0" never hashes to
        // "0".
        assertEquals(Globals.makeHashPass("123456"), Globals.makeHashPass("123456"));
        assertNotEquals(Globals.makeHashPass("123456"), Globals.makeHashPass("654321"));
        assertNotEquals("0", Globals.makeHashPass("0"));
    }

    // The lookup that SGZonesListAdapter does on a zone's battery or signal reading
    private static int zoneImage(java.util.List<Globals.ZoneImg> arr, int value) {
        // Starts at index 1 and moves on while the next threshold is at most value, then takes the
        // entry before; with two battery entries, 49 stops at 1 and picks entry 0, while 50 passes
        // entry 1, stops at 2 and picks entry 1.
        int idx = 1;
        while ((idx < arr.size()) && (arr.get(idx).value <= value)) idx++;
        return arr.get(idx - 1).drawableId;
    }

    @Test
    public void zoneImagesFollowTheThresholds() {
        // Called twice to show that repeating the setup does not add entries: the battery table
        // still holds two.
        Globals.InitZoneImgArr();
        Globals.InitZoneImgArr();
        assertEquals(2, Globals.zoneBattImgArr.size());
        assertEquals(R.drawable.batt_1, zoneImage(Globals.zoneBattImgArr, 0));
        assertEquals(R.drawable.batt_1, zoneImage(Globals.zoneBattImgArr, 49));
        assertEquals(R.drawable.batt_5, zoneImage(Globals.zoneBattImgArr, 50));
        assertEquals(R.drawable.rssi_5, zoneImage(Globals.zoneRSSIImgArr, 100));
    }
}
