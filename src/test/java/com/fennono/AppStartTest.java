/*
 * Checks start-up and login routing under Robolectric: the launcher activity hands off to the chat
 * screen and finishes, the login page rejects a malformed email, and a session-invalid call sends
 * the user back to login with flags and a notice.
 */
package com.fennono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherForwardsToMainScreen() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(fennono.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void loginPageChecksEmail() {
        Intent i = new Intent().putExtra(MainActivity.EXTRA_FOCUS_LOGIN, true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        View root = a.getWindow().getDecorView();
        Ui.find(root, "邮箱").setText("not-an-email");
        Ui.find(root, "登 录").performClick();
        assertTrue(Ui.shows(root, "请输入正确的邮箱地址"));
    }

    @Test
    public void sessionInvalidOpensLoginWithNotice() {
        fennono f = Robolectric.buildActivity(fennono.class).setup().get();
        fennono.onSessionInvalid("x");
        // Runs queued main-thread work so the redirect has happened before the started intent is
        // read.
        Ui.idle();
        Intent next = shadowOf(f).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The redirect carries the kick flag and the focus-login flag, and the text passed to
        // onSessionInvalid comes through as the notice.
        assertTrue(next.getBooleanExtra(MainActivity.EXTRA_KICK, false));
        assertTrue(next.getBooleanExtra(MainActivity.EXTRA_FOCUS_LOGIN, false));
        assertEquals("x", next.getStringExtra(MainActivity.EXTRA_NOTICE));
        assertTrue(f.isFinishing());
    }
}
