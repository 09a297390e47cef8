/*
 * Checks that the manifest's launch intent names RegistrationActivity. It also checks that
 * starting that activity sets Motul.context to the running application and that the login form
 * shows both input fields and the register control.
 */
package ru.alvetor.motul;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

public class StartTest extends AppTestBase {

    /** Android starts the manifest's application and its launcher activity: the login screen. */
    @Test
    public void startsOnTheLoginScreen() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ru.alvetor.motul");
        // The launch intent carries only a ComponentName, so class names are compared.
        assertEquals(RegistrationActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(RegistrationActivity.class, launch).setup().get();
        waitFor(() -> activity.findViewById(R.id.tilLogin) != null);

        // This checks identity, not equality: Motul.context must hold the very application
        // instance the activity runs in.
        assertSame(activity.getApplication(), Motul.context);
        TextInputLayout login = activity.findViewById(R.id.tilLogin);
        TextInputLayout password = activity.findViewById(R.id.tilPassword);
        // getEditText returns null for a layout with no EditText child, so these show that each
        // field has its input.
        assertNotNull(login.getEditText());
        assertNotNull(password.getEditText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.register).getVisibility());
    }
}
