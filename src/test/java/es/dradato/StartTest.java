/*
 * Starts the web and IRC servers, runs the splash activity and checks that it asks for the login
 * activity and finishes itself. It then builds the login activity from that same recorded intent
 * and checks that the nick field and the connect button are shown. Finally it draws the window to
 * a PNG under target. The picture helper is static so other tests can reuse it; with the class's
 * native graphics mode it draws real pixels.
 */
package es.dradato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import es.dradato.activity.LoginActivity;
import es.dradato.login.SplashScreen;

/** The start: with its servers up, the launcher opens the login screen; a picture of it goes to target/login.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherShowsLoginScreen() throws Exception {
        // Both servers must be up before setup, because each start call writes the system property
        // that points the app at that server.
        TestServers.startWeb();
        TestServers.startIrc();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Robolectric records the intent instead of launching it, so the test builds the next
        // activity itself from what the splash asked for.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(login.findViewById(R.id.nick).isShown());
        assertTrue(login.findViewById(R.id.conectar).isShown());
        System.out.println("Login screen picture: " + picture(login, "login"));
    }

    /** Draws the activity's window into target/NAME.png and returns the file. */
    static File picture(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measuring with EXACTLY at 1080 by 1920 and laying out at the same size makes the view
        // match the bitmap, so draw fills the whole picture.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png").getAbsoluteFile();
        // Creates target on a fresh checkout; the result of mkdirs is not checked, so a directory
        // that already exists is fine.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
