/*
 * Checks that screens refuse to open when the stored activation no longer holds. Each test fills
 * the prefs with an activated state, changes one time value, creates a screen and reads back the
 * prefs the screen reset. Reference data is loaded first so the screens find their tables filled.
 */
package ru.alvatix.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.alvatix.pro.TestData.prefs;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GuardsTest {

    /**
     * Every screen in this list runs the clock check while it is created, as the loop below
     * asserts for each one.
     */
    private static final List<Class<? extends Activity>> GUARDED = Arrays.asList(DocsViewerActivity.class,
            TempDocActivity.class, EditDocActivity.class, ViewDocActivity.class, ClientsViewerActivity.class,
            ProductViewerActivity.class, ExchangeActivity.class);

    @Before
    public void setUp() throws Exception {
        TestData.importReferenceData();
    }

    /**
     * Written again before each screen, because the previous screen cleared these values.
     */
    private static void activated() {
        prefs().edit().putBoolean("act_done", true).putString("keycode", "k").putString("reset_reason", "")
                .putString("current_client_id", "c1").apply();
    }

    @Test
    public void clockSetBackClearsTheActivationOnEveryScreen() {
        for (Class<? extends Activity> screen : GUARDED) {
            activated();
            // The stored timestamp is one day (86400 s) ahead of the current clock in seconds, so
            // the device clock looks as if it was set back.
            prefs().edit().putLong("timestamp", System.currentTimeMillis() / 1000 + 86400).apply();
            Activity activity = Robolectric.buildActivity(screen).create().get();
            // The class name is the assertion message, so a failure tells which screen let the
            // user in.
            assertTrue(screen.getSimpleName(), activity.isFinishing());
            assertFalse(prefs().getBoolean("act_done", true));
            assertEquals("", prefs().getString("keycode", null));
            assertEquals("time_changed", prefs().getString("reset_reason", ""));
        }
    }

    @Test
    public void expiredLicenceClosesTheDocuments() {
        activated();
        // Activation is placed 11 days (11 × 86400 s) before now, under licence type "1".
        prefs().edit().putString("license_type", "1").putLong("activation_time", System.currentTimeMillis() / 1000 - 11 * 86400).apply();
        DocsViewerActivity docs = Robolectric.buildActivity(DocsViewerActivity.class).create().get();
        assertTrue(docs.isFinishing());
        assertFalse(prefs().getBoolean("act_done", true));
        assertEquals("license_end", prefs().getString("reset_reason", ""));
    }
}
