/*
 * Tests LoginActivity and the forgot-password and new-account fragments it opens. launch builds a
 * fresh activity and records its controller in started; prefs and root give the preference file
 * and the window view that the typing and clicking helpers search. Each flow checks local
 * validation first, then the request failing in the test environment, then server replies fed to
 * the screen's handler with chosen errCodes.
 */
package com.GarmeTra.SGControl;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1-6 of jobs.md: LoginActivity and the two screens it opens. */
public class LoginJobsTest extends AppTest {
    /**
     * setup runs the lifecycle through resume and makes the activity visible, so its views can be
     * clicked at once.
     */
    static LoginActivity launch() {
        org.robolectric.android.controller.ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        started.add(c);
        return c.get();
    }

    /**
     * Mode 0 is MODE_PRIVATE; the file name matches the one MainActivity reads its cached data
     * from.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SGControlPrefsFile", 0);
    }

    /**
     * The decor view covers the whole window, so lookups by id find every view of the login form.
     */
    static View root(LoginActivity a) {
        return a.getWindow().getDecorView();
    }

    @Test
    public void logIn() throws Exception {
        LoginActivity a = launch();
        type(root(a), R.id.etEmail, "user@example.com");
        // "12345" is rejected with msgErrPass, while "secret1" passes and the request is made.
        type(root(a), R.id.etPass, "12345");
        click(root(a), R.id.buttonLogin);
        assertEquals(text(R.string.msgErrPass), error(root(a), R.id.etPass));

        type(root(a), R.id.etPass, "secret1");
        click(root(a), R.id.buttonLogin);
        awaitMessage(R.string.msgNoConnectionToSvr);
        // After the failed request the login button is shown again.
        assertTrue(a.findViewById(R.id.buttonLogin).isShown());

        // errCode 2 means the user does not exist; text that is not JSON gives the generic
        // unsuccessful-login message.
        send(handler(a, "mLoginHandler"), reply("Response", "{\"errCode\":2}"));
        assertEquals(text(R.string.msgErrUserNotExists), message());
        send(handler(a, "mLoginHandler"), reply("Response", "not json"));
        assertEquals(text(R.string.msgUnsuccessfulLogin), message());

        // A full login reply starts MainActivity with userID 7 from the reply, stores the raw
        // reply under AllDataStr and finishes the login screen.
        send(handler(a, "mLoginHandler"), reply("Response", LOGIN_REPLY));
        Intent started = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(7, started.getIntExtra("userID", 0));
        assertEquals(LOGIN_REPLY, prefs().getString("AllDataStr", ""));
        assertTrue(a.isFinishing());
    }

    @Test
    public void unconfirmedTimeoutReleasesTheForm() throws Exception {
        LoginActivity a = launch();
        type(root(a), R.id.etEmail, "user@example.com");
        type(root(a), R.id.etPass, "secret1");
        click(root(a), R.id.buttonLogin);
        awaitMessage(R.string.msgNoConnectionToSvr);
        a.findViewById(R.id.buttonLogin).setVisibility(View.GONE); // the form as it is while a login waits
        // errCode 82 shows the unconfirmed-timeout message and shows the login button again.
        send(handler(a, "mLoginHandler"), reply("Response", "{\"errCode\":82}"));
        assertEquals(text(R.string.msgErrLoginUnconfirmedTimeout), message());
        assertTrue(a.findViewById(R.id.buttonLogin).isShown());
    }

    @Test
    public void rememberMeRefillsTheForm() {
        LoginActivity a = launch();
        type(root(a), R.id.etEmail, "user@example.com");
        type(root(a), R.id.etPass, "secret1");
        // With remember me checked, logging in saves the username and the login_remember flag, and
        // a new launch refills the password.
        click(root(a), R.id.cbRememberMe);
        click(root(a), R.id.buttonLogin);
        assertEquals("user@example.com", prefs().getString("username", ""));
        assertTrue(prefs().getBoolean("login_remember", false));

        LoginActivity again = launch();
        assertEquals("secret1", ((android.widget.TextView) again.findViewById(R.id.etPass)).getText().toString());

        // Unchecking remember me and logging in again clears the saved password and sets the flag
        // to false.
        click(root(again), R.id.cbRememberMe);
        click(root(again), R.id.buttonLogin);
        assertEquals("", prefs().getString("password", "x"));
        assertFalse(prefs().getBoolean("login_remember", true));
    }

    @Test
    public void languageFlagSavesTheChoiceForTheRecreatedScreen() {
        LoginActivity a = launch();
        prefs().edit().putString("language", "x").commit();
        // The English flag saves an empty language in both the preferences and Globals.Applang.
        click(root(a), R.id.imvflag_en);
        assertEquals("", prefs().getString("language", null));
        assertEquals("", Globals.Applang);
        assertFalse(prefs().getBoolean("changeLang", true)); // the recreated screen took the flag
    }

    @Test
    public void unconfirmedAccountOffersToResendTheConfirmation() throws Exception {
        LoginActivity a = launch();
        // errCode 4 offers to resend the confirmation; the positive button closes the dialog and
        // leaves the form usable.
        send(handler(a, "mLoginHandler"), reply("Response", "{\"errCode\":4}"));
        assertEquals(text(R.string.msgErrLoginUnconfirmed), message());
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((AlertDialog) dlg).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(dlg.isShowing());
        assertTrue(a.findViewById(R.id.buttonLogin).isShown());
    }

    @Test
    public void forgotPassword() throws Exception {
        LoginActivity a = launch();
        // The forgot-password screen checks the email locally: empty gives msgEnterEmail, "user@"
        // gives the format error.
        click(root(a), R.id.txtForgotPass);
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("FORGOT_PASS_FRAGMENT");
        click(f.getView(), R.id.btnContinue);
        assertEquals(text(R.string.msgEnterEmail), error(f.getView(), R.id.etEmail));
        type(f.getView(), R.id.etEmail, "user@");
        click(f.getView(), R.id.btnContinue);
        assertEquals(text(R.string.msgErrInvalidEmailFormat), error(f.getView(), R.id.etEmail));

        type(f.getView(), R.id.etEmail, "user@example.com");
        click(f.getView(), R.id.btnContinue);
        awaitMessage(R.string.msgErrInQuery);
        // errCode 1 means the email is unknown; errCode 0 shows the success message and closes the
        // screen.
        send(handler(f, "mForgotPassHandler"), reply("Response", "{\"errCode\":1}"));
        assertEquals(text(R.string.msgWrongEmail), message());
        send(handler(f, "mForgotPassHandler"), reply("Response", "{\"errCode\":0}"));
        assertEquals(text(R.string.msgSuccessfullyCreatedUser), message());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("FORGOT_PASS_FRAGMENT"));
    }

    @Test
    public void register() throws Exception {
        LoginActivity a = launch();
        // Registration needs the two passwords to match before any request is made.
        click(root(a), R.id.btnRegister);
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("NEW_ACCOUNT_FRAGMENT");
        View v = f.getView();
        type(v, R.id.etEmail, "user@example.com");
        type(v, R.id.etPass, "secret1");
        type(v, R.id.etConfirmPass, "secret2");
        click(v, R.id.btnCreate);
        assertEquals(text(R.string.msgConfirmPass), error(v, R.id.etConfirmPass));

        type(v, R.id.etConfirmPass, "secret1");
        click(v, R.id.btnCreate);
        awaitMessage(R.string.msgNoConnectionToSvr);
        // errCode 65 shows the create-user error; errCode 0 shows success and closes the screen.
        send(handler(f, "mCreateAccHandler"), reply("Response", "{\"errCode\":65}"));
        assertEquals(text(R.string.msgErrCreateUser), message());
        send(handler(f, "mCreateAccHandler"), reply("Response", "{\"errCode\":0}"));
        assertEquals(text(R.string.msgSuccessfullyCreatedUser), message());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("NEW_ACCOUNT_FRAGMENT"));
        // After the screen has closed, a late reply to its handler must open no dialog.
        markDialogs();
        send(handler(f, "mCreateAccHandler"), reply("Response", "{\"errCode\":65}")); // a reply after the screen closed
        assertEquals(mark, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
    }
}
