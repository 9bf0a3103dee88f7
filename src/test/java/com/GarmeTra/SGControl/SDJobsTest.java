/*
 * Robolectric walks through the SD device screen using the AppTest helpers. Each test opens the
 * device with a fixed status reply, drives tabs, buttons and text fields, and then feeds replies
 * straight into named handlers of the activity or of a fragment. Requests started by the tests are
 * expected to end in msgErrInQuery, and the test then injects the reply it wants. For two-step
 * reads, that reply is a recID acknowledgement on the fragment followed by a response bundle on an
 * activity check handler. The assertions check which controls are enabled, which message is shown
 * and what the lists hold afterwards.
 */
package com.GarmeTra.SGControl;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

/** Jobs 44-53 of jobs.md: the SD (55512) dialer's screen. */
public class SDJobsTest extends AppTest {
    static final String SN = "1003";
    /**
     * Status reply for the opened device: the info tab later shows its identifier ID9 and fw 4.20,
     * and btnRead restores the sd_in1 name from it.
     */
    static final String STATUS = "{\"errCode\":0,\"objsL\":[{\"fw\":\"4.20\",\"hw\":\"4.5\",\"sd_identifier\":\"ID9\",\"sd_verStatus\":\"1\","
            + "\"sd_verInfo\":\"1\",\"sd_verSettings\":\"1\",\"sd_acPower\":12.5,\"sd_outputs\":1,\"sd_inputs\":2,"
            + "\"sd_sett\":{\"maxTalkTime\":30,\"callAttempts\":3,\"autoReportType\":0},"
            + "\"sd_in1\":{\"name\":\"Door\",\"filter\":5,\"fromIn\":-1},\"sd_in2\":{\"name\":\"Window\",\"filter\":5,\"fromIn\":-1},"
            + "\"sd_in3\":{\"name\":\"Hall\",\"filter\":5},\"sd_in4\":{\"name\":\"Yard\",\"filter\":5},"
            + "\"sd_out1\":{\"name\":\"Siren\",\"mode\":1,\"pulse\":5},\"sd_out2\":{\"name\":\"Lamp\",\"mode\":1,\"pulse\":5},"
            + "\"sd_out3\":{\"name\":\"Gate\",\"mode\":1,\"pulse\":5}}]}";

    static SDDeviceSettingsFragment screen(MainActivity main) {
        return (SDDeviceSettingsFragment) fragment(main, "SD_DEVICE_SETTINGS_FRAGMENT");
    }

    /**
     * Every test here opens the same serial with the same status reply, including the second
     * activity in statusGearAndInfo.
     */
    static MainActivity openSD() throws Exception {
        return AppWalkTest.openDevice(55512, SN, STATUS);
    }

    @Test
    public void statusGearAndInfo() throws Exception {
        MainActivity main = openSD();
        TabLayout tabs = screen(main).getView().findViewById(R.id.tabs);
        assertFalse(tabs.getTabAt(3).view.isEnabled()); // settings and phones start hidden
        // The gear button unlocks the settings and phone tabs, at positions 3 and 4.
        click(screen(main).getView(), R.id.imgBtnSettings);
        assertTrue(tabs.getTabAt(3).view.isEnabled());
        assertTrue(tabs.getTabAt(4).view.isEnabled());
        // Tab 2 is the info page, filled from sd_identifier and fw in the status reply.
        tab(screen(main), 2);
        View info = screen(main).getSDInfoFragment().getView();
        assertEquals("ID9", ((TextView) info.findViewById(R.id.txtIdentificator)).getText().toString());
        assertEquals("4.20", ((TextView) info.findViewById(R.id.txtFW)).getText().toString());

        // A second activity for the same device tries the reduced view: after userRole is set to 2
        // and the status is refreshed, the gear button is expected to be gone.
        MainActivity guest = AppWalkTest.openDevice(55512, SN, STATUS);
        guest.getObjInfo().userRole = 2;
        screen(guest).refreshStatus(guest.getObjInfo());
        assertEquals(View.GONE, screen(guest).getView().findViewById(R.id.imgBtnSettings).getVisibility());
    }

    @Test
    public void switchAnOutput() throws Exception {
        MainActivity main = openSD();
        // The output switches live on the status page, and with this status reply out2 starts
        // unchecked.
        View status = screen(main).getSDStatusFragment().getView();
        SwitchMaterial out2 = status.findViewById(R.id.swmOut2);
        assertFalse(out2.isChecked());
        out2.performClick();
        awaitMessage(R.string.msgErrInQuery);
        assertFalse(out2.isChecked()); // the failed command rolls the switch back
        out2.performClick();
        // The second tap is answered by hand: errCode 3 for output 2 with oldState false shows
        // msgErrWait and leaves the switch off.
        Bundle busy = reply("msg", "{\"errCode\":3}");
        busy.putInt("num", 2);
        busy.putBoolean("oldState", false);
        send(handler(main, "mSetSDOutStateHandler"), busy);
        assertTrue(shown(R.string.msgErrWait));
        assertFalse(out2.isChecked());
    }

    @Test
    public void readTheLog() throws Exception {
        MainActivity main = openSD();
        // Tab 1 is the log page.
        tab(screen(main), 1);
        SDLogFragment log = screen(main).getSDLogFragment();
        View v = log.getView();
        ((android.widget.RadioGroup) v.findViewById(R.id.logByEventsLine1)).clearCheck();
        ((android.widget.RadioGroup) v.findViewById(R.id.logByEventsLine2)).clearCheck();
        // With both event radio groups cleared, reading is refused with msgErrCheckEvents.
        click(v, R.id.btnReadLog);
        assertEquals(text(R.string.msgErrCheckEvents), message());
        click(v, R.id.rb50Signals);
        click(v, R.id.btnReadLog);
        // Once rb50Signals picks an event kind, the read request goes out and fails, and the read
        // button is left enabled.
        awaitMessage(R.string.msgErrInQuery);
        assertTrue(v.findViewById(R.id.btnReadLog).isEnabled());
        v.findViewById(R.id.btnReadLog).setEnabled(false); // as while a request waits
        // errCode 16 maps to msgErrTemporaryDenied and re-enables the button; a reply that is not
        // JSON also re-enables it.
        send(handler(log, "mGetLogHandler"), reply("msg", "{\"errCode\":16}"));
        assertEquals(text(R.string.msgErrTemporaryDenied), message());
        assertTrue(v.findViewById(R.id.btnReadLog).isEnabled());
        v.findViewById(R.id.btnReadLog).setEnabled(false);
        send(handler(log, "mGetLogHandler"), reply("msg", "not json"));
        assertTrue(v.findViewById(R.id.btnReadLog).isEnabled());

        // The first successful reply carries only a recID. The log itself then arrives through the
        // activity's mCheckLogHandler, in a bundle that also sets dt 55512.
        send(handler(log, "mGetLogHandler"), reply("msg", "{\"errCode\":0,\"recID\":\"s1\"}"));
        Bundle b = reply("response", "{\"errCode\":0,\"logArr\":[{\"ts\":\"1700000000\",\"ec\":12,\"phoneNum\":\"+359888123456\"}]}");
        b.putInt("dt", 55512);
        send(handler(main, "mCheckLogHandler"), b);
        ListView lv = v.findViewById(R.id.lvLog);
        // For this type the row's event column shows the raw ec value, 12, and the phone column
        // shows phoneNum.
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("12", ((TextView) row.findViewById(R.id.txtlog_event)).getText().toString());
        assertEquals("+359888123456", ((TextView) row.findViewById(R.id.txtlog_Phone)).getText().toString());
    }

    /**
     * Tab 3 starts disabled, so this helper taps the gear first.
     */
    static SDSettingsFragment settings(MainActivity main) {
        click(screen(main).getView(), R.id.imgBtnSettings);
        tab(screen(main), 3);
        return screen(main).getSDSettingsFragment();
    }

    /**
     * Unlike type, this sends a key-up event after setText, so the key-driven range check runs and
     * updates the field error and the upload button.
     */
    static void key(View root, int id, String value) {
        TextView et = root.findViewById(id);
        et.setText(value);
        et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0));
    }

    @Test
    public void editAndUploadSettings() throws Exception {
        MainActivity main = openSD();
        SDSettingsFragment s = settings(main);
        View v = s.getView();
        // Upload stays disabled until a field holds a changed, valid value.
        assertFalse(v.findViewById(R.id.btnUpload).isEnabled());
        // 61 is past the 1 to 60 range named in the error, so the field is flagged and upload
        // stays off; 45 clears the flag and turns upload on.
        key(v, R.id.txtMaxCallDurr, "61");
        assertEquals(String.format(text(R.string.msgErrEnterValue), 1, 60), error(v, R.id.txtMaxCallDurr));
        assertFalse(v.findViewById(R.id.btnUpload).isEnabled());
        key(v, R.id.txtMaxCallDurr, "45");
        assertTrue(v.findViewById(R.id.btnUpload).isEnabled());
        type(v, R.id.txtMaxCallDurr, ""); // emptied with no key events, so no check ran
        // With the field empty, the upload press stops at msgErrEmptyField instead of sending, and
        // the form stays usable.
        click(v, R.id.btnUpload);
        assertEquals(text(R.string.msgErrEmptyField), message());
        assertTrue(v.findViewById(R.id.txtMaxCallDurr).isEnabled()); // nothing sent, the form is released
        key(v, R.id.txtMaxCallDurr, "45");
        click(v, R.id.btnUpload);
        awaitMessage(R.string.msgErrInQuery);
        s.enableAllElements(false); // as while a request waits
        // errCode 2 gives msgErrNotRights.
        send(handler(s, "mGetPackHandler"), reply("msg", "{\"errCode\":2}"));
        assertEquals(text(R.string.msgErrNotRights), message());
        assertTrue(v.findViewById(R.id.txtMaxCallDurr).isEnabled()); // the error releases the form
        // After the recID, the pack result goes to the activity's mCheckPackHandler with dt 55512
        // and a log entry with ec 622. packIsReady is cleared first, as is also done before the
        // other pack-result injections in these tests.
        send(handler(s, "mGetPackHandler"), reply("msg", "{\"errCode\":0,\"recID\":\"p1\"}"));
        Bundle done = reply("response", "{\"errCode\":0,\"logArr\":[{\"ec\":622}]}");
        done.putInt("dt", 55512);
        main.packIsReady = false;
        send(handler(main, "mCheckPackHandler"), done);
        assertFalse(v.findViewById(R.id.btnUpload).isEnabled()); // the acknowledged section is no longer edited
    }

    @Test
    public void aFailedUploadAndAFailedReAskReleaseTheForm() throws Exception {
        MainActivity main = openSD();
        SDSettingsFragment s = settings(main);
        View v = s.getView();
        key(v, R.id.txtMaxCallDurr, "45");
        click(v, R.id.btnUpload);
        awaitMessage(R.string.msgErrInQuery);
        // A failed upload leaves both the button and the fields enabled, so the user can try
        // again.
        assertTrue(v.findViewById(R.id.btnUpload).isEnabled());
        assertTrue(v.findViewById(R.id.txtMaxCallDurr).isEnabled());
        send(handler(s, "mGetPackHandler"), reply("msg", "{\"errCode\":0,\"recID\":\"p1\"}"));
        markDialogs();
        Thread.sleep(4000); // the pack poll re-asks after four seconds; here that request fails at once
        awaitMessage(R.string.msgErrInQuery);
        // After markDialogs, exactly one dialog is added: the failure message of the re-ask.
        assertEquals(mark + 1, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void editsOfInputThreeSurviveAResume() throws Exception {
        MainActivity main = openSD();
        View v = settings(main).getView();
        // A changed input-three name must still count as an edit after the activity is paused and
        // resumed.
        key(v, R.id.txtIn3Name, "Porch");
        assertTrue(v.findViewById(R.id.btnUpload).isEnabled());
        mainController.pause().resume();
        assertTrue(v.findViewById(R.id.btnUpload).isEnabled());
    }

    @Test
    public void revertUnsavedEdits() throws Exception {
        MainActivity main = openSD();
        View v = settings(main).getView();
        key(v, R.id.txtIn1Name, "Porch");
        // btnRead discards the edit, restores the sd_in1 name from the status reply and turns
        // upload off.
        click(v, R.id.btnRead);
        assertEquals("Door", ((TextView) v.findViewById(R.id.txtIn1Name)).getText().toString());
        assertFalse(v.findViewById(R.id.btnUpload).isEnabled());
    }

    @Test
    public void en8128TemplateFillsTheForm() throws Exception {
        MainActivity main = openSD();
        View v = settings(main).getView();
        assertEquals(View.VISIBLE, v.findViewById(R.id.llInputs).getVisibility());
        // The patterns button fills input names, output spinners and the bypass time with fixed
        // values, and this counts as an edit that enables upload.
        click(v, R.id.btnPatterns);
        assertEquals(text(R.string.en8128In1Txt), ((TextView) v.findViewById(R.id.txtIn1Name)).getText().toString());
        assertEquals(0, ((Spinner) v.findViewById(R.id.spinnerOut1Mode)).getSelectedItemPosition());
        assertEquals(9, ((Spinner) v.findViewById(R.id.spinnerOut1Activation)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) v.findViewById(R.id.spinnerOut2Mode)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) v.findViewById(R.id.spinnerOut2Activation)).getSelectedItemPosition());
        assertEquals("30", ((TextView) v.findViewById(R.id.txtBypassAfter)).getText().toString());
        assertTrue(v.findViewById(R.id.btnUpload).isEnabled());
    }

    @Test
    public void readAndSetTheDeviceClock() throws Exception {
        MainActivity main = openSD();
        View v = settings(main).getView();
        assertEquals(View.VISIBLE, v.findViewById(R.id.llUpdateClock).getVisibility());
        click(v, R.id.btnReadClock);
        awaitMessage(R.string.msgSetTS); // the date and time dialog opens over the failure
        assertTrue(shown(R.string.msgErrInQuery));
        ((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.etDate)).setText("");
        // Confirming with an empty date is refused with msgErrDateTime.
        press(BUTTON_POSITIVE);
        assertEquals(text(R.string.msgErrDateTime), message());
        // errCode 80 from the read-clock handler shows msgErrNonExecutedCmd, and the latest dialog
        // is again the set-time prompt; errCode 5 from the update handler shows the same error.
        send(handler(main, "mSetSDReadClockHandler"), reply("msg", "{\"errCode\":80}"));
        assertTrue(shown(R.string.msgErrNonExecutedCmd));
        assertEquals(text(R.string.msgSetTS), message());
        send(handler(main, "mSetSDUpdClockHandler"), reply("msg", "{\"errCode\":5}"));
        assertEquals(text(R.string.msgErrNonExecutedCmd), message());
    }

    /**
     * Reads the phone book. The read is expected to fail, which leaves the fragment ready for
     * replies that the caller injects.
     */
    static SDPhonesFragment phones(MainActivity main) throws Exception {
        click(screen(main).getView(), R.id.imgBtnSettings);
        tab(screen(main), 4);
        SDPhonesFragment p = screen(main).getSDPhonesFragment();
        click(p.getView(), R.id.btnRead);
        awaitMessage(R.string.msgErrInQuery);
        return p;
    }

    static ListView phoneList(SDPhonesFragment p) {
        return p.getView().findViewById(R.id.lvPhones);
    }

    /**
     * Feeds a recID and then a two-entry book in which the zone field places each number, into
     * slots 0 and 1.
     */
    static SDPhonesFragment phoneBook(MainActivity main) throws Exception {
        SDPhonesFragment p = phones(main);
        send(handler(p, "mGetPhonesHandler"), reply("msg", "{\"errCode\":0,\"recID\":\"ph\"}"));
        send(handler(main, "mCheckSDPhonesHandler"), reply("response",
                "{\"errCode\":0,\"logArr\":[{\"zone\":0,\"event\":\"+359888123456\",\"ec\":3},{\"zone\":1,\"event\":\"+359888654321\",\"ec\":8}]}"));
        return p;
    }

    @Test
    public void readThePhoneBook() throws Exception {
        MainActivity main = openSD();
        SDPhonesFragment p = phones(main);
        assertTrue(p.getView().findViewById(R.id.btnRead).isEnabled()); // the failure lets the user read again
        p.getView().findViewById(R.id.btnRead).setEnabled(false);
        // A reply that is not JSON re-enables reading, and errCode 2 shows msgErrNotRights.
        send(handler(p, "mGetPhonesHandler"), reply("msg", "not json"));
        assertTrue(p.getView().findViewById(R.id.btnRead).isEnabled());
        send(handler(p, "mGetPhonesHandler"), reply("msg", "{\"errCode\":2}"));
        assertEquals(text(R.string.msgErrNotRights), message());
        p = phoneBook(main);
        // The list holds 500 slots, although the reply filled only two.
        assertEquals(500, phoneList(p).getAdapter().getCount());
        View first = phoneList(p).getAdapter().getView(0, null, phoneList(p));
        assertEquals("+359888123456", ((TextView) first.findViewById(R.id.txtPhoneNum)).getText().toString());
    }

    @Test
    public void editANumber() throws Exception {
        MainActivity main = openSD();
        SDPhonesFragment p = phoneBook(main);
        // The edit icon of slot 0 opens the number edit fragment.
        click(phoneList(p).getAdapter().getView(0, null, phoneList(p)), R.id.imgEdit);
        Fragment edit = fragment(main, "SD_EDIT_PHONES_FRAGMENT");
        View e = edit.getView();
        type(e, R.id.etPhoneNum, "0888");
        click(e, R.id.cbSwitchOut2);
        click(e, R.id.btnSave);
        // The short number 0888 fails validation on save, and the error is set on the field.
        assertEquals(text(R.string.msgErrPhoneNum), error(e, R.id.etPhoneNum));
        type(e, R.id.etPhoneNum, "+359888111222");
        click(e, R.id.btnSave);
        awaitMessage(R.string.msgErrInQuery);
        send(handler(edit, "mSetEditPhoneSettingsHandler"), reply("msg", "{\"errCode\":16}"));
        assertEquals(text(R.string.msgErrTemporaryDenied), message());
        // A success reply carries the new number, a settings value and the slot index; after
        // settle, slot 0 of the list holds the new number.
        Bundle ok = reply("msg", "{\"errCode\":0}");
        ok.putString("number", "+359888111222");
        ok.putInt("settings", 7);
        ok.putInt("idx", 0);
        send(handler(edit, "mSetEditPhoneSettingsHandler"), ok);
        settle();
        MainInfo.Log slot = (MainInfo.Log) phoneList(p).getAdapter().getItem(0);
        assertEquals("+359888111222", slot.event);
    }

    @Test
    public void deleteANumber() throws Exception {
        MainActivity main = openSD();
        SDPhonesFragment p = phoneBook(main);
        click(phoneList(p).getAdapter().getView(1, null, phoneList(p)), R.id.imgDelete);
        // The confirmation names the number and shows the slot one-based, so index 1 appears as 2.
        assertEquals(String.format(text(R.string.msg_DeletePhoneNum), "+359888654321", 2), message());
        press(BUTTON_POSITIVE);
        awaitMessage(R.string.msgErrInQuery);
        // errCode 5 leaves the slot as it was and shows msgErrNonExecutedCmd; success for idx 1
        // then blanks that slot's number to an empty string.
        Bundle err = reply("msg", "{\"errCode\":5}");
        err.putInt("idx", 1);
        send(handler(p, "mDeletePhoneNumHandler"), err);
        assertEquals(text(R.string.msgErrNonExecutedCmd), message());
        Bundle ok = reply("msg", "{\"errCode\":0}");
        ok.putInt("idx", 1);
        send(handler(p, "mDeletePhoneNumHandler"), ok);
        assertEquals("", ((MainInfo.Log) phoneList(p).getAdapter().getItem(1)).event);
    }
}
