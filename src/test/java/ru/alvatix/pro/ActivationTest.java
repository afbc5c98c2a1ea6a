/*
 * Robolectric tests of ActivationActivity. They cover the registration form's input checks, a
 * registration request that stores no key, and an activation form that refuses an empty code and
 * keeps the main menu closed. They also cover the help and agreement links, the QR scan results,
 * the close button and the shown reset reason. setUp grants the phone-state permission and then
 * builds the screen. Tests that need stored preferences write them first and then build a fresh
 * activity, so that the new screen starts with them.
 */
package ru.alvatix.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.alvatix.pro.TestData.click;
import static ru.alvatix.pro.TestData.prefs;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    private ActivationActivity activation;

    @Before
    public void setUp() {
        // The permission is granted before setupActivity, so the screen is created with
        // READ_PHONE_STATE already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activation = Robolectric.setupActivity(ActivationActivity.class);
    }

    private String info() {
        return activation.tvActivationInfo.getText().toString();
    }

    private void fill(int id, String text) {
        ((EditText) activation.findViewById(id)).setText(text);
    }

    @Test
    public void registrationFormChecksItsInput() {
        // The register button stays disabled until the agreement box is ticked.
        assertFalse(activation.btRegister.isEnabled());
        ((CheckBox) activation.findViewById(R.id.cbAgreement)).setChecked(true);
        assertTrue(activation.btRegister.isEnabled());

        click(activation, "Регистрация");
        // Each click on a still-invalid form leaves a different message, first for the empty owner
        // and then for the empty licence; the short SP12345 and the 18-character
        // SP123456789012345X both give m4.
        assertEquals("m2", info());
        fill(R.id.etOwner, "Иванов");
        click(activation, "Регистрация");
        assertEquals("m3", info());
        fill(R.id.etLicense, "SP12345");
        click(activation, "Регистрация");
        assertEquals("m4", info());
        fill(R.id.etLicense, "SP123456789012345X");
        click(activation, "Регистрация");
        assertEquals("m4", info());
    }

    @Test
    public void registrationRequestReachesNoServerAndStoresNoKey() {
        fill(R.id.etOwner, "Иванов");
        fill(R.id.etLicense, "SP123456789-123456");
        ((CheckBox) activation.findViewById(R.id.cbAgreement)).setChecked(true);
        // Running AsyncTasks inline makes the registration request finish inside click(), so the
        // assertions below see its outcome.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        click(activation, "Регистрация");
        // The entered licence is saved, but reg_done stays false and no keycode is stored.
        assertEquals("SP123456789-123456", prefs().getString("license", ""));
        assertFalse(prefs().getBoolean("reg_done", false));
        assertEquals("", prefs().getString("keycode", ""));
    }

    @Test
    public void activationNeedsACodeAndTheLicenceCheckStays() {
        // A stored reg_done and licence make the new activity open with the activation layout
        // visible.
        prefs().edit().putBoolean("reg_done", true).putString("license", "SP123456789-123456").apply();
        activation = Robolectric.setupActivity(ActivationActivity.class);
        assertEquals(View.VISIBLE, activation.findViewById(R.id.layoutActivate).getVisibility());
        click(activation, "Активировать");
        assertEquals("Введите код активации", info());
        // With no stored key the main menu does not open and the form stays.
        assertEquals(View.VISIBLE, activation.findViewById(R.id.activation_layout).getVisibility());
        Intent next;
        // Drains every started activity to show that none of them is MainActivity.
        while ((next = shadowOf(activation).getNextStartedActivity()) != null) {
            assertFalse(MainActivity.class.getName().equals(String.valueOf(next.getComponent())));
        }
    }

    @Test
    public void linksOpenHelpAndAgreement() {
        TextView help = activation.findViewById(R.id.tvHelpLicense);
        ((Spanned) help.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(help);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        TextView agreement = activation.findViewById(R.id.tvAgreement);
        ((Spanned) agreement.getText()).getSpans(50, 51, ClickableSpan.class)[0].onClick(agreement);
        AgreementActivity shown = TestData.next(activation, AgreementActivity.class);
        String text = ((TextView) shown.findViewById(R.id.tvAgreementText)).getText().toString();
        assertTrue(text.startsWith("Лицензионное соглашение"));
        assertFalse(text.contains("<p>"));
        click(shown, "Принять");
        assertTrue(shown.isFinishing());
    }

    @Test
    public void scannedLicenceAndCodeFillTheFields() {
        click(activation, "QR");
        Intent scan = TestData.started(activation, BarcodeActivity.class);
        shadowOf(activation).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qr_code", "SP123456789-123456"));
        assertEquals("SP123456789-123456", ((EditText) activation.findViewById(R.id.etLicense)).getText().toString());
        // A scanned value that is not accepted as a licence, here "XX", leaves the field
        // unchanged.
        shadowOf(activation).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qr_code", "XX"));
        assertEquals("SP123456789-123456", ((EditText) activation.findViewById(R.id.etLicense)).getText().toString());

        // The activation-code scan is started directly through its handler, and its result fills
        // the code field.
        activation.btQrScanCode_Click(null);
        Intent code = TestData.started(activation, BarcodeActivity.class);
        shadowOf(activation).receiveResult(code, Activity.RESULT_OK, new Intent().putExtra("qr_code", "0123456789abcdef"));
        assertEquals("0123456789abcdef", ((EditText) activation.findViewById(R.id.etActivationCode)).getText().toString());
    }

    @Test
    public void closeLeavesTheApp() {
        click(activation, "Закрыть");
        assertTrue(activation.isFinishing());
        // Besides finishing, closing records close_start_activities in the preferences.
        assertTrue(prefs().getBoolean("close_start_activities", false));
    }

    @Test
    public void resetReasonIsShown() {
        prefs().edit().putString("reset_reason", "time_changed").apply();
        activation = Robolectric.setupActivity(ActivationActivity.class);
        assertTrue(info().startsWith("Внимание! Системное время устройства было изменено."));
        // With a reset reason stored, the screen shows the warning and starts no other activity.
        assertNull(shadowOf(activation).getNextStartedActivity());
    }
}
