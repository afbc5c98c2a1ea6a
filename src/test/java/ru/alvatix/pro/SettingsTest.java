/*
 * Tests the settings screen: its admin password gate, saving the fields to the "settings" prefs,
 * the GPS switches that enable their dependents, filling the server fields from a scanned QR code,
 * and the checks made before a server test. Fields are filled by id through type, and buttons are
 * pressed by their labels.
 */
package ru.alvatix.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.alvatix.pro.TestData.answer;
import static ru.alvatix.pro.TestData.click;
import static ru.alvatix.pro.TestData.prefs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Replaces the text of the EditText with this id on the activity's screen.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void adminPasswordGuardsTheScreen() {
        // With an admin password stored, the screen asks for it in a dialog as soon as it starts.
        prefs().edit().putString("admin_password", "4321").apply();
        SettingsActivity wrong = Robolectric.setupActivity(SettingsActivity.class);
        // A wrong password closes the screen.
        TestData.typeIntoDialog("1");
        assertTrue(wrong.isFinishing());

        SettingsActivity right = Robolectric.setupActivity(SettingsActivity.class);
        TestData.typeIntoDialog("4321");
        assertFalse(right.isFinishing());
    }

    @Test
    public void saveNeedsTheAgentIdAndStoresTheFields() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        type(settings, R.id.etFTPhost, " ftp.example.ru ");
        // Without an agent id the save shows a toast, the screen stays open and nothing is
        // written, not even the host.
        click(settings, "Сохранить");
        assertEquals("Не указан код торгового агента!", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        assertFalse(prefs().contains("agent_id"));

        settings = Robolectric.setupActivity(SettingsActivity.class);
        type(settings, R.id.etAgentId, "A7");
        // The spaces around the host are cut off when it is stored.
        type(settings, R.id.etFTPhost, " ftp.example.ru ");
        type(settings, R.id.etFTPport, "21");
        // The prefix is stored in upper-case Latin letters, with a hyphen in place of the space.
        type(settings, R.id.etGpxFilePrefix, "иванов пётр");
        // The click turns the discounts box on from its default, off.
        settings.findViewById(R.id.cbDiscounts).performClick();
        click(settings, "Сохранить");
        assertTrue(settings.isFinishing());
        assertEquals("A7", prefs().getString("agent_id", ""));
        assertEquals("ftp.example.ru", prefs().getString("ftp_host", ""));
        assertEquals("21", prefs().getString("ftp_port", ""));
        assertEquals("IVANOV-PETR", prefs().getString("gpx_file_prefix", ""));
        assertTrue(prefs().getBoolean("cb_discounts", false));
    }

    @Test
    public void backAsksAndGpsSwitchesRuleTheirDependents() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        // Geotracking stays disabled until GPS is on.
        assertFalse(settings.swUseGeoTracking.isEnabled());
        settings.swUseGps.setChecked(true);
        assertTrue(settings.swUseGeoTracking.isEnabled());
        settings.swUseGeoTracking.setChecked(true);
        // Turning GPS off also unchecks geotracking, and nothing below checks it again.
        settings.swUseGps.setChecked(false);
        assertFalse(settings.swUseGeoTracking.isChecked());
        settings.swUseGps.setChecked(true);
        settings.swSaveGpxTracks.setChecked(true);

        // Back asks whether to save; the positive answer stores the switches and closes the
        // screen.
        settings.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(settings.isFinishing());
        assertTrue(prefs().getBoolean("use_gps", false));
        assertTrue(prefs().getBoolean("save_gpx_tracks", false));
        assertFalse(prefs().getBoolean("use_geotracking", true));
    }

    @Test
    public void scannedSettingsFillTheServerFields() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        click(settings, "Настройки по QR-коду");
        Intent scan = TestData.started(settings, BarcodeActivity.class);
        // The scan result reaches the screen as if BarcodeActivity had returned it: host, port,
        // user name and password in one text, separated by spaces.
        shadowOf(settings).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qr_code", "ftp.example.ru 2121 agent secret"));
        assertEquals("ftp.example.ru", settings.etFtpHost.getText().toString());
        assertEquals("2121", settings.etFtpPort.getText().toString());
        assertEquals("agent", settings.etFtpUsername.getText().toString());
        assertEquals("secret", settings.etFtpPassword.getText().toString());

        // Two fields instead of four are refused with a toast, and the fields keep their last
        // values.
        shadowOf(settings).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qr_code", "ftp.other.ru 21"));
        assertEquals("Неверный формат настроек", ShadowToast.getTextOfLatestToast());
        assertEquals("ftp.example.ru", settings.etFtpHost.getText().toString());
    }

    @Test
    public void serverTestNeedsTheFourFields() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        // Only the host is filled; the check needs the host, port, user name and password.
        type(settings, R.id.etFTPhost, "ftp.example.ru");
        click(settings, "Проверить сервер");
        assertEquals("Заполните все поля!", ShadowToast.getTextOfLatestToast());
    }
}
