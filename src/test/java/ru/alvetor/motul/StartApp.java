/*
 * Builds the launcher activity from the package's launch intent under Robolectric and waits for
 * the login field to appear. It then walks the visible view tree, printing every text and field
 * hint, and draws the decor view into a bitmap that it writes out as a PNG. Native graphics mode
 * makes the drawing produce real pixels instead of an empty bitmap.
 */
package ru.alvetor.motul;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: the stand-in server, then the app as Android starts it; prints the
 * texts of the first screen and saves it as target/first-screen.png. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in API server: " + System.getProperty("motul.api.url"));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ru.alvetor.motul");
        // visible() attaches the window, so the decor view is measured and laid out; without it
        // getWidth and getHeight would be zero and createBitmap would throw.
        Activity activity = Robolectric.buildActivity(RegistrationActivity.class, launch).setup().visible().get();
        // Runs the main looper until the login field is in the view tree, so the printout and the
        // picture show the form.
        waitFor(() -> activity.findViewById(R.id.tilLogin) != null);
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders, so the target directory must already exist.
        try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/first-screen.png");
    }

    /**
     * Depth first; a view that is not VISIBLE returns before its children, so a hidden subtree
     * prints nothing.
     */
    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty TextViews, such as a blank input field, print nothing.
        if (view instanceof TextView && ((TextView) view).length() > 0) System.out.println(((TextView) view).getText());
        // A TextInputLayout prints its hint in brackets; its EditText is still visited as a child
        // and prints its own text if it has any.
        if (view instanceof TextInputLayout) System.out.println("[" + ((TextInputLayout) view).getHint() + "]");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
