/*
 * Exercises the app's entry point, LandingActivity. The first test opens the home tab through
 * LandingHomeFragmentTest.openHome, checks the navigation, and renders the whole window into a PNG
 * under target/screens. The second test walks the auth tab's buttons. Login and register only
 * start activities, while screening and skip switch the bottom tab inside the same activity. The
 * last test shows that an existing session makes the landing screen finish at once and start the
 * dashboard.
 */
package com.cymelix.tb.sangihe.app.ui.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.ui.auth.LoginActivity;
import com.cymelix.tb.sangihe.app.ui.dashboard.DashboardActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start as README runs it: LandingActivity against the stand-in server, with a
 * screenshot of what shows written to target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest extends AppTest {

    @Test
    public void opensOnLandingTabs() throws Exception {
        LandingActivity activity = LandingHomeFragmentTest.openHome();

        BottomNavigationView nav = activity.findViewById(R.id.bottom_nav);
        assertTrue(nav.getMenu().size() >= 3);
        assertEquals(R.id.nav_home, nav.getSelectedItemId());
        assertTrue(activity.findViewById(R.id.rv_articles).isShown());

        View root = activity.getWindow().getDecorView();
        // The native graphics mode set on the class is what makes this draw produce real pixels
        // rather than an empty bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs is a no-op when the directory already exists, so repeated runs just overwrite
        // landing.png.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "landing.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static String next(LandingActivity a) {
        // getNextStartedActivity removes the intent it returns, so successive calls see each
        // started activity once, in order. Calling it with nothing started would throw on the null
        // intent.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void authTabOffersLoginRegistrationScreeningAndSkip() {
        LandingActivity a = Robolectric.buildActivity(LandingActivity.class).setup().get();
        BottomNavigationView nav = a.findViewById(R.id.bottom_nav);
        nav.setSelectedItemId(R.id.nav_auth);
        shadowOf(a.getMainLooper()).idle();
        assertTrue(shown(a) instanceof LandingAuthFragment);
        a.findViewById(R.id.btn_login).performClick();
        assertEquals(LoginActivity.class.getName(), next(a));
        a.findViewById(R.id.btn_register).performClick();
        assertEquals(VerifyNikActivity.class.getName(), next(a));

        // The screening button does not start an activity; it selects the skrining tab, and the
        // fragment swap runs after the looper idles.
        a.findViewById(R.id.btn_skrining).performClick();
        shadowOf(a.getMainLooper()).idle();
        assertEquals(R.id.nav_skrining, nav.getSelectedItemId());
        assertTrue(shown(a) instanceof LandingSkriningFragment);
        nav.setSelectedItemId(R.id.nav_auth);
        shadowOf(a.getMainLooper()).idle();
        a.findViewById(R.id.tv_skip).performClick();
        shadowOf(a.getMainLooper()).idle();
        assertEquals(R.id.nav_home, nav.getSelectedItemId());
        assertTrue(shown(a) instanceof LandingHomeFragment);
    }

    @Test
    public void storedSessionGoesStraightToTheDashboard() throws Exception {
        loginAs("7103010101950010");
        LandingActivity a = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // The session set by loginAs is found during creation, so the activity is already
        // finishing once setup returns.
        assertTrue(a.isFinishing());
        assertEquals(DashboardActivity.class.getName(), next(a));
    }
}
