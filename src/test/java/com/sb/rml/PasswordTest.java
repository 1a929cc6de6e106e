/*
 * Checks the password lock: with a hashed password saved, the main screen starts PasswordActivity
 * for a result. The test types into that screen and hands the result back as Android would.
 * typePassword keeps the request in lock so a test can return the lock screen's result to the main
 * screen. The last test opens PasswordActivity in its set-password mode to check when a new
 * password is saved.
 */
package com.sb.rml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.sb.rml.utils.Preferences;
import com.sb.rml.utils.Utilities;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Job 10: with a password set the main screen locks itself behind PasswordActivity.
 */
public class PasswordTest extends AppTestBase {
    private ShadowActivity.IntentForResult lock;

    private RmlActivity lockedMainScreen() {
        Preferences p = new Preferences(ctx);
        // The password is saved as its MD5 hash, which the last test also expects.
        p.password = Utilities.md5("secret");
        p.savePrefs();
        return Robolectric.buildActivity(RmlActivity.class).setup().get();
    }

    private PasswordActivity typePassword(RmlActivity main, String text) {
        lock = shadowOf(main).getNextStartedActivityForResult();
        // The same intent must also come out as the next started activity.
        assertEquals(lock.intent, shadowOf(main).getNextStartedActivity());
        assertEquals(PasswordActivity.class.getName(), lock.intent.getComponent().getClassName());
        PasswordActivity pwd = Robolectric.buildActivity(PasswordActivity.class, lock.intent).setup().get();
        ((EditText) pwd.findViewById(R.id.pwd)).setText(text);
        return pwd;
    }

    @Test
    public void rightPasswordUnlocksAndIsRemembered() {
        RmlActivity main = lockedMainScreen();
        PasswordActivity pwd = typePassword(main, "secret");
        assertTrue(pwd.isFinishing());
        // Android hands the lock screen's result back to the main screen.
        shadowOf(main).receiveResult(lock.intent, shadowOf(pwd).getResultCode(), shadowOf(pwd).getResultIntent());
        // loggedin lives on the application, so it outlasts this activity.
        assertTrue(RmlApplication.inst.loggedin);

        RmlActivity again = Robolectric.buildActivity(RmlActivity.class).setup().get();
        // Once the user is logged in, a second main screen starts no lock screen.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordKeepsTheLock() {
        RmlActivity main = lockedMainScreen();
        PasswordActivity pwd = typePassword(main, "secreT");
        assertFalse(pwd.isFinishing());
        // Back does not leave the lock screen either.
        pwd.onBackPressed();
        assertFalse(pwd.isFinishing());
        assertFalse(RmlApplication.inst.loggedin);
    }

    @Test
    public void newPasswordIsSavedOnlyWhileBothFieldsMatch() {
        Intent set = new Intent(ctx, PasswordActivity.class).putExtra(PasswordActivity.SET_PASSWORD, true);
        PasswordActivity pwd = Robolectric.buildActivity(PasswordActivity.class, set).setup().get();
        EditText first = pwd.findViewById(R.id.pwd);
        Button save = pwd.findViewById(R.id.setPassword);
        first.setText("abc");
        ((EditText) pwd.findViewById(R.id.confirm)).setText("abc");
        // Changing the first field so it differs from the confirmation must disable save.
        first.setText("abd");
        assertFalse(save.isEnabled());
        first.setText("abc");    // matches the confirmation again
        assertFalse(pwd.isFinishing());
        save.performClick();
        assertTrue(pwd.isFinishing());
        Preferences p = new Preferences(ctx);
        p.readPrefs();
        // readPrefs loads the saved values into the new object before the check.
        assertEquals(Utilities.md5("abc"), p.password);
    }
}
