/*
 * Drives LoginActivity's ViewFlipper through its two pages against the backend from
 * TestSupport.backend(). Page 0 takes the user: an empty field gives an error dialog and stays
 * put, while a user name moves to page 1 once base_url and version are in the local store. On page
 * 1 a wrong password shows an error and stores no session_id; the right one stores a session,
 * keeps only the hashed password and starts MainActivity.
 */
package com.dorromex.traceusmon.login;

import static com.dorromex.traceusmon.TestSupport.db;
import static com.dorromex.traceusmon.TestSupport.idleMainLooperUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.TestSupport;
import com.dorromex.traceusmon.Utils.Services;
import com.dorromex.traceusmon.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Login through LoginActivity's two pages against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Reads the message of the most recent dialog; it throws if no dialog was shown or the dialog
     * has no android.R.id.message view.
     */
    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void userPageThenPasswordPageLogIn() throws Exception {
        TestSupport.backend();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ViewFlipper flipper = login.findViewById(R.id.viewflipper_login);
        EditText user = login.findViewById(R.id.login_editText_user);

        login.findViewById(R.id.login_button_login).performClick();
        assertEquals("Introduce el usuario", latestDialogMessage().trim());
        // The flipper stays on page 0 when the user field is empty.
        assertEquals(0, flipper.getDisplayedChild());

        user.setText("monitor");
        login.findViewById(R.id.login_button_login).performClick();
        idleMainLooperUntil(() -> flipper.getDisplayedChild() == 1);
        // Submitting a user fetches and stores base_url and version before the password page is
        // shown.
        assertEquals("https://app.backend.example", db().getObject("base_url"));
        assertEquals("1", db().getObject("version"));

        ((EditText) login.findViewById(R.id.login_editText_password)).setText("4321");
        login.findViewById(R.id.login_button_login).performClick();
        // The wait compares the untrimmed message, so it holds only once this error dialog is the
        // latest one.
        idleMainLooperUntil(() -> "Usuario o contraseña incorrectos".equals(latestDialogMessage()));
        // A rejected password leaves no session in the local store.
        assertNull(db().getObject("session_id"));

        ((EditText) login.findViewById(R.id.login_editText_password)).setText("1234");
        login.findViewById(R.id.login_button_login).performClick();
        idleMainLooperUntil(() -> db().getObject("session_id") != null);
        // The password is kept only as the hash the login sends, never as typed.
        assertEquals(Services.encryptText("1234"), db().getObject("password"));
        // A successful login starts the home screen.
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
