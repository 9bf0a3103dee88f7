/*
 * Holds app-wide constants and static helpers: icon tables for device types, languages and group
 * modes, bit tests, trouble checks on a device record, input and view helpers, SHA-256 password
 * hashing, and readers for server replies. Every reader ends in parse. parse builds the target
 * type through its no-argument constructor, then fill copies JSON values into the type's public
 * instance fields by name, recursing into nested objects and typed ArrayLists. Any failure while
 * parsing yields null rather than a partly filled object. The zone icon lists are shared mutable
 * state, empty until InitZoneImgArr runs.
 */
package com.GarmeTra.SGControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class Globals {
    public static String Applang = "";

    /**
     * The quoted T is a literal separator between date and time; the two patterns below replace it
     * with a space or drop the time.
     */
    public static final String DEF_ISO8601_DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String DEF_ISO8601_SHORT_DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DEF_ISO8601_SHORT_DATEFORMAT_NO_TIME = "yyyy-MM-dd";

    // Device type icons: Objs.iconIdx indexes them
    public static final int[] imageTypes = {R.drawable.obj_img_0, R.drawable.obj_img_1, R.drawable.obj_img_2, R.drawable.obj_img_3};
    /**
     * Holds one position per imageTypes entry, as idxLangIcons does for imageLangs.
     */
    public static final Integer[] idxIcons = {0, 1, 2, 3};

    public static final int[] imageLangs = {R.drawable.flag_bg, R.drawable.flag_en};
    public static final Integer[] idxLangIcons = {0, 1};

    // Group modes: disarmed, stay, sleep, armed (status & 3)
    public static final int[] groupImg_active = {R.drawable.disarmed, R.drawable.armstay, R.drawable.armsleep, R.drawable.armed};
    /**
     * Uses the same mode order as groupImg_active, so one index picks the matching icon in both
     * arrays.
     */
    public static final int[] groupImg_inactive = {R.drawable.disarmed_inactive, R.drawable.armstay_inactive, R.drawable.armsleep_inactive, R.drawable.armed_inactive};

    // Zone battery and signal icons, ascending by the percentage from which they show
    public static class ZoneImg {
        /**
         * Lowest percentage for this icon; the first entry of each list starts at 0.
         */
        public int value;
        public int drawableId;

        ZoneImg(int value, int drawableId) {
            this.value = value;
            this.drawableId = drawableId;
        }
    }

    public static List<ZoneImg> zoneBattImgArr = new ArrayList<ZoneImg>();
    public static List<ZoneImg> zoneRSSIImgArr = new ArrayList<ZoneImg>();

    /**
     * Clearing first means repeated calls do not duplicate entries.
     */
    public static void InitZoneImgArr() {
        zoneBattImgArr.clear();
        zoneBattImgArr.add(new ZoneImg(0, R.drawable.batt_1));
        zoneBattImgArr.add(new ZoneImg(50, R.drawable.batt_5));
        zoneRSSIImgArr.clear();
        zoneRSSIImgArr.add(new ZoneImg(0, R.drawable.rssi_1));
        zoneRSSIImgArr.add(new ZoneImg(50, R.drawable.rssi_5));
    }

    public static boolean TEST_BIT(int value, int bit) {
        // Example: value 5 (binary 101) with bit 2 is masked with 4 and gives true; with bit 1 it
        // gives false. Java takes the shift count modulo 32.
        return (value & (1 << bit)) != 0;
    }

    public static int SET_BIT(int value, int bit) {
        // Example: SET_BIT(1, 3) is 1 | 8 = 9; a bit that is already set leaves the value
        // unchanged.
        return value | (1 << bit);
    }

    // Text of an SD log event: the event code itself
    public static String makeEventText(Context ctx, int ec, String in1Name, String in2Name, String out1Name, String out2Name) {
        // -1 yields empty text; any other code becomes its decimal digits.
        return ec == -1 ? "" : String.valueOf(ec);
    }

    public static boolean haveTroubles(MainInfo.Objs o) {
        // Each flag counts only when it equals exactly 1; other nonzero values are ignored.
        return o.AUXShort == 1 || o.AUXLow == 1 || o.RFIDMissing == 1 || o.KBDMissing == 1 || o.EXPMissing == 1
                || o.WL_ExpMissing == 1 || o.WL_PIRMissing == 1 || o.WL_MULTIMissing == 1 || o.battLowCapacity == 1
                || o.WL_PIRLowBatt == 1 || o.WL_MULTILowBatt == 1;
    }

    public static boolean haveTroublesNotif(MainInfo.Objs o) {
        // Adds AC loss and the high, low and missing battery states to the troubles above.
        return haveTroubles(o) || o.acLoss == 1 || o.battHigh == 1 || o.battLow == 1 || o.battMissing == 1;
    }

    public static boolean isDeviceOnline(Context c) {
        // No active network gives null, which counts as offline; a network that is still
        // connecting also counts as offline.
        NetworkInfo info = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void setPanelDeviceInfoInURL(RequestParams p) {
        // Sends the OS release with the app version name, and the handset maker with its model,
        // each pair joined by a space.
        p.put("lastAgent", "Android " + Build.VERSION.RELEASE + " " + BuildConfig.VERSION_NAME);
        p.put("lastPanelModel", Build.MANUFACTURER + " " + Build.MODEL);
    }

    public static boolean checkEmail(EditText et) {
        String email = et.getText().toString().trim();
        if (email.isEmpty())
            et.setError(et.getContext().getString(R.string.msgEnterEmail));
        else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
            et.setError(et.getContext().getString(R.string.msgErrInvalidEmailFormat));
        else
            return true;
        // Both failure branches end here, leaving the error on the field and moving focus to it.
        et.requestFocus();
        return false;
    }

    public static String makeHashPass(String plain) {
        try {
            StringBuilder hex = new StringBuilder();
            // Each of the 32 digest bytes becomes two lowercase hex digits, 64 in all; %02x pads,
            // so byte 10 gives 0a and byte -1 gives ff.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(plain.getBytes("UTF-8")))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            // Any failure, a null input included, yields an empty string instead of an exception.
            return "";
        }
    }

    public static String HexDecryptString(String s) {
        return s;
    }

    public static void editedField(View v, boolean edited) {
        // The tag holds 1 for edited and 0 otherwise, matching the light red or transparent
        // background.
        v.setTag(edited ? 1 : 0);
        v.setBackgroundColor(edited ? v.getContext().getResources().getColor(R.color.lightRed) : Color.TRANSPARENT);
    }

    public static void controlWaitBar(ImageView img, boolean show) {
        // Only an AnimationDrawable can be started or stopped; other drawables are only shown or
        // hidden.
        if (img.getDrawable() instanceof AnimationDrawable) {
            if (show)
                ((AnimationDrawable) img.getDrawable()).start();
            else
                ((AnimationDrawable) img.getDrawable()).stop();
        }
        // INVISIBLE, unlike GONE, keeps the bar's space, so hiding it does not shift the layout.
        img.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    public static void enableBtn(View btn, boolean enabled) {
        btn.setEnabled(enabled);
        btn.setAlpha(enabled ? 1f : 0.4f);
    }

    /********************* Server replies: keys are named after the fields they fill *********************/
    public static MainInfo getDataByJSON(String json) {
        // The seven MainInfo readers share this body; each fills only the fields named in the
        // reply.
        return parse(json, MainInfo.class);
    }

    public static MainInfo getMainDataByJSON(String json) {
        return parse(json, MainInfo.class);
    }

    public static MainInfo getObjByJSON(String json) {
        return parse(json, MainInfo.class);
    }

    public static MainInfo getDeviceInfoByJSON(String json) {
        return parse(json, MainInfo.class);
    }

    public static MainInfo getCreateDevDataByJSON(String json) {
        return parse(json, MainInfo.class);
    }

    public static MainInfo getTSByJSON(String json) {
        return parse(json, MainInfo.class);
    }

    public static MainInfo getResultOutputByJSON(String json) {
        return parse(json, MainInfo.class);
    }

    public static MainInfo.Log.LogRequest getLogRequestByJSON(String json) {
        // The readers of the same class below also parse identically; only their names differ.
        return parse(json, MainInfo.Log.LogRequest.class);
    }

    public static MainInfo.Log.LogRequest getResultByJSON(String json) {
        return parse(json, MainInfo.Log.LogRequest.class);
    }

    public static MainInfo.Log.Result getLogByJSON(String json) {
        return parse(json, MainInfo.Log.Result.class);
    }

    public static MainInfo.Log.Result getPhonesResultByJSON(String json) {
        return parse(json, MainInfo.Log.Result.class);
    }

    public static MainInfo.Log.Result getPackResultByJSON(String json) {
        return parse(json, MainInfo.Log.Result.class);
    }

    public static MainInfo.ResultExecCmd getExecCmdResultByJSON(String json) {
        return parse(json, MainInfo.ResultExecCmd.class);
    }

    public static MainInfo.UserActivityResult getUserActivityByJSON(String json) {
        return parse(json, MainInfo.UserActivityResult.class);
    }

    // Commands of a settings pack in "array"; errorCode[0] gets the reply's errCode
    public static JSONArray getPackCmdByJSON(String json, int[] errorCode) {
        // If parsing fails, null is returned before errorCode is written, so errorCode[0] keeps
        // the caller's value; the array needs at least one element.
        MainInfo.ResultExecCmd result = getExecCmdResultByJSON(json);
        if (result == null)
            return null;
        errorCode[0] = result.errCode;
        return result.array;
    }

    private static <T> T parse(String json, Class<T> type) {
        try {
            // Malformed JSON, a mismatched value type and a failing constructor all throw and are
            // caught below, so no partly filled object is returned.
            return fill(make(type), new JSONObject(json));
        } catch (Exception e) {
            return null;
        }
    }

    private static <T> T make(Class<T> type) throws Exception {
        // Needs a no-argument constructor; setAccessible lets a private one be used.
        Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static <T> T fill(T target, JSONObject json) throws Exception {
        // getFields returns public fields only, inherited ones included; non-public fields are
        // never filled.
        for (Field f : target.getClass().getFields()) {
            String key = f.getName();
            // isNull is true both for absent keys and for JSON null, so either case leaves the
            // field as constructed.
            if (Modifier.isStatic(f.getModifiers()) || json.isNull(key))
                continue;
            Class<?> type = f.getType();
            if (type == int.class)
                f.setInt(target, json.getInt(key));
            else if (type == long.class)
                f.setLong(target, json.getLong(key));
            else if (type == float.class)
                f.setFloat(target, (float) json.getDouble(key));
            else if (type == boolean.class)
                f.setBoolean(target, json.getBoolean(key));
            else if (type == String.class)
                f.set(target, json.get(key).toString());
            else if (type == JSONArray.class)
                f.set(target, json.getJSONArray(key));
            else if (type == ArrayList.class) {
                // The element class comes from the field's generic type, so a field declared
                // ArrayList<X> is filled with X objects; every array element must be a JSON
                // object.
                Class<?> item = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
                JSONArray arr = json.getJSONArray(key);
                ArrayList<Object> list = new ArrayList<Object>();
                for (int i = 0; i < arr.length(); i++)
                    list.add(fill(make(item), arr.getJSONObject(i)));
                f.set(target, list);
            } else
                f.set(target, fill(make(type), json.getJSONObject(key)));
        }
        return target;
    }
}
