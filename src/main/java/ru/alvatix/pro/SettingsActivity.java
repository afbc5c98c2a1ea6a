/*
 * Edits the app's settings kept in the "settings" SharedPreferences file. onCreate fills the form
 * from stored values, may lock the screen behind an admin password prompt, and wires the GPS
 * switches and the GPX marker radio buttons. storeSettings reads every field back, normalizes the
 * text and writes all keys through the editor created in onCreate, so onCreate must run before any
 * save path. The save button, the server test button and the Yes answer of the back-press dialog
 * all reach storeSettings. A barcode scan only fills the four FTP fields and leaves saving to the
 * user.
 */
package ru.alvatix.pro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.Toast;
import androidx.core.content.ContextCompat;

@SuppressWarnings("all")
public class SettingsActivity extends Activity {

    /**
     * These fields hold what was last read from or written to preferences. storeSettings
     * overwrites most of them from the form. gpxMarkerType is set in onCreate and afterwards only
     * by the radio click listener, and licenseType is set only in onCreate.
     */
    String adminPassword, agentId, ftpHost, ftpPort, ftpUsername, ftpPassword, ftpDirExport, ftpDirImport,
            ownerName, gpxFilePrefix, gpxFtpDir, licenseType, gpxMarkerType;
    CheckBox cbArticle, cbDiscounts, cbDenyCopy, cbAutoProlong;
    Switch swUseGps, swUseGoogleMaps, swUseGeoTracking, swSaveGpxTracks;
    Button btTestServer, btSaveSettings;
    EditText etAgentId, etFtpHost, etFtpPort, etFtpUsername, etFtpPassword, etFtpDirExport, etFtpDirImport, etAdminPass, etGpxFilePrefix, etGpxFtpDir;
    RadioButton radioGpxName, radioGpxTime;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * The scan intent is started with this request code, but onActivityResult does not compare
     * against it, so any OK result is read as a scan.
     */
    final int scanRequestCode = 3;

    /**
     * Used by the Yes button of the back-press dialog. Unlike the save button, it skips the agent
     * ID check, so an empty agent ID is stored and the screen still closes.
     */
    private void confirmSave(DialogInterface dialog, int which) {

        // Сохранение данных
        storeSettings();
        finish();

    }

    private void cancelSave(DialogInterface dialog, int which) {

        // Выйти без сохранения данных
        finish();

    }

    /**
     * Compares the typed text exactly with the stored password, case-sensitive and untrimmed. A
     * match only lets the dialog dismiss and leaves the form usable; a mismatch closes the
     * activity.
     */
    private void checkAdminPassword(EditText input, DialogInterface dialog, int which) {
        String enteredPassword = input.getText().toString();
        if (!enteredPassword.equals(adminPassword)) {
            finish();
        }
    }

    private void cancelPasswordPrompt(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Keeps the three GPS-dependent switches usable only while GPS is on. Turning GPS off also
     * unchecks them, so their saved flags become false. Turning it back on only re-enables them,
     * and they stay unchecked until set again.
     */
    private void onGpsToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            requestGpsPermission();
            swUseGoogleMaps.setEnabled(true);
            swUseGeoTracking.setEnabled(true);
            swSaveGpxTracks.setEnabled(true);
        } else {
            swUseGoogleMaps.setEnabled(false);
            swUseGeoTracking.setEnabled(false);
            swSaveGpxTracks.setEnabled(false);
            swUseGoogleMaps.setChecked(false);
            swUseGeoTracking.setChecked(false);
            swSaveGpxTracks.setChecked(false);
        }
    }

    /**
     * The two checks are independent and can both fire on one toggle. A disabled GPS provider
     * opens the system location settings. A missing fine-location grant triggers a runtime request
     * with code 101, but only on API 23 and later, where runtime permissions exist.
     */
    private void requestGpsPermission() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(getApplicationContext(), "Включите разрешение на использование GPS в настройках Вашего устройства!", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
        boolean finePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!finePermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
        }
    }

    /**
     * Reads every form field and writes all keys with one apply, which changes the in-memory
     * preferences at once and writes to disk in the background. Most text fields are trimmed and
     * stripped of every space, so ' 12 34 ' becomes '1234'. Agent ID and admin password are stored
     * exactly as typed.
     */
    private void storeSettings() {

        adminPassword = etAdminPass.getText().toString();
        agentId = etAgentId.getText().toString();
        ftpHost = etFtpHost.getText().toString().trim().replace(" ", "");
        // Only the host field is written back to the form with its spaces removed; the other
        // fields keep showing their raw text.
        etFtpHost.setText(ftpHost);
        ftpPort = etFtpPort.getText().toString().trim().replace(" ", "");
        ftpUsername = etFtpUsername.getText().toString().trim().replace(" ", "");
        ftpPassword = etFtpPassword.getText().toString().trim().replace(" ", "");
        ftpDirExport = etFtpDirExport.getText().toString().trim().replace(" ", "");
        ftpDirImport = etFtpDirImport.getText().toString().trim().replace(" ", "");
        // The prefix is uppercased, trimmed, and its inner spaces turned into hyphens before
        // Transliterator.transliterate, so ' my track ' becomes 'MY-TRACK' first.
        gpxFilePrefix = etGpxFilePrefix.getText().toString().toUpperCase().trim().replace(" ", "-");
        gpxFilePrefix = Transliterator.transliterate(gpxFilePrefix);
        gpxFtpDir = etGpxFtpDir.getText().toString().trim().replace(" ", "");

        prefsEditor.putString("admin_password", adminPassword);
        prefsEditor.putString("agent_id", agentId);
        prefsEditor.putString("ftp_host", ftpHost);
        prefsEditor.putString("ftp_port", ftpPort);
        prefsEditor.putString("ftp_username", ftpUsername);
        prefsEditor.putString("ftp_password", ftpPassword);
        prefsEditor.putString("ftp_dir_export", ftpDirExport);
        prefsEditor.putString("ftp_dir_import", ftpDirImport);
        prefsEditor.putBoolean("cb_article", cbArticle.isChecked());
        prefsEditor.putBoolean("cb_discounts", cbDiscounts.isChecked());
        prefsEditor.putBoolean("cb_deny_copy", cbDenyCopy.isChecked());
        // The autoprolong flag is saved only for license type "1", the same condition under which
        // onCreate shows that box. For other types the stored value is left as it was.
        if (licenseType.equals("1")) {
            prefsEditor.putBoolean("cb_autoprolong", cbAutoProlong.isChecked());
        }
        prefsEditor.putBoolean("use_gps", swUseGps.isChecked());
        prefsEditor.putBoolean("use_google_maps", swUseGoogleMaps.isChecked());
        prefsEditor.putBoolean("use_geotracking", swUseGeoTracking.isChecked());
        prefsEditor.putBoolean("save_gpx_tracks", swSaveGpxTracks.isChecked());
        prefsEditor.putString("gpx_file_prefix", gpxFilePrefix);
        prefsEditor.putString("gpx_ftp_dir", gpxFtpDir);
        // gpxMarkerType is "name" or "time" and comes from the last radio click, not from reading
        // the radio buttons here.
        prefsEditor.putString("gpx_marker_type", gpxMarkerType);
        prefsEditor.apply();

    }

    /**
     * With an empty agent ID nothing is stored and the screen stays open for the correction.
     */
    public void btSaveSettings_Click(View view) {

        // saveSettings_Click refreshes agentId from the form, so the check below sees the current
        // text.
        saveSettings_Click(view);
        if (!agentId.isEmpty()) finish();

    }

    public void btScanSettings_Click(View view) {

        // The scanned text arrives in onActivityResult.
        startActivityForResult(new Intent(this, BarcodeActivity.class), scanRequestCode);

    }

    public void btTestServer_Click(View view) {

        // Settings are persisted before the completeness check, so even an incomplete form is
        // written before TestActivity could start.
        storeSettings();

        // storeSettings has already removed all spaces, so a field that held only spaces counts as
        // empty here.
        if (ftpHost.isEmpty() ||
                ftpPort.isEmpty() ||
                ftpUsername.isEmpty() ||
                ftpPassword.isEmpty()) {
            Toast toast = Toast.makeText(getApplicationContext(), "Заполните все поля!", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            startActivity(new Intent(this, TestActivity.class));
        }
    }

    public boolean loadFlag(String key) {
        // Reads the same "settings" file as prefs, through the application context; a missing key
        // yields false.
        SharedPreferences sharedPreferences =
                getApplicationContext().getSharedPreferences("settings", MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed scans are ignored without a message.
        if (resultCode == RESULT_OK) {
            String code = data.getStringExtra("qr_code");
            // The expected payload is host, port, user name and password separated by whitespace,
            // so "host 21 user pass" gives four parts. A leading space produces an empty first
            // part, which makes five parts and rejects the code. Parsed values only fill the form;
            // nothing is saved until a save action.
            String[] codes = code.split("\\s+"); // Разделяем по любым пробельным символам
            if (codes.length == 4) {
                etFtpHost.setText(codes[0]);
                etFtpPort.setText(codes[1]);
                etFtpUsername.setText(codes[2]);
                etFtpPassword.setText(codes[3]);
            } else {
                Toast errorToast = Toast.makeText(SettingsActivity.this,
                        "Неверный формат настроек", Toast.LENGTH_LONG);
                errorToast.setGravity(Gravity.CENTER, 0, 0);
                errorToast.show();
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly. The non-cancelable dialog forces an explicit
        // choice between saving and leaving without saving.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Сохранить настройки?");

        // Кнопка "Да"
        builder.setPositiveButton("Да", (dialog, which) -> {
            confirmSave(dialog, which);
        });

        // Кнопка "Нет"
        builder.setNegativeButton("Нет", (dialog, which) -> {
            cancelSave(dialog, which);
        });

        builder.setCancelable(false); // Отключаем закрытие при нажатии вне диалогового окна
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings);

        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        btSaveSettings = findViewById(R.id.btSaveSettings);
        btTestServer = findViewById(R.id.btTestServer);
        etAgentId = findViewById(R.id.etAgentId);
        etFtpHost = findViewById(R.id.etFTPhost);
        etFtpPort = findViewById(R.id.etFTPport);
        etFtpUsername = findViewById(R.id.etFTPusername);
        etFtpPassword = findViewById(R.id.etFTPpass);
        etFtpDirExport = findViewById(R.id.etFTPdirExport);
        etFtpDirImport = findViewById(R.id.etFTPdirImport);
        etAdminPass = findViewById(R.id.etAdminPass);
        etGpxFilePrefix = findViewById(R.id.etGpxFilePrefix);
        etGpxFtpDir = findViewById(R.id.etGpxFtpDir);
        radioGpxName = findViewById(R.id.radio_gpx_name);
        radioGpxTime = findViewById(R.id.radio_gpx_time);

        // Запрос пароля администратора
        adminPassword = prefs.getString("admin_password", "");
        // Rewriting the stored password, or an empty string if there is none, makes sure the
        // admin_password key exists. As a result, the contains check further down always fills
        // etAdminPass.
        prefsEditor = prefs.edit();
        prefsEditor.putString("admin_password", adminPassword);
        prefsEditor.apply();
        // An empty stored password skips the prompt. show returns at once, so the rest of onCreate
        // still fills the form underneath the dialog.
        if (!adminPassword.isEmpty()) {

            // Создаем диалог для ввода пароля администратора
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Введите пароль:");

            // Поле для ввода пароля
            EditText input = new EditText(this);
            // The password variation masks the typed characters.
            input.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            builder.setView(input);

            // Кнопка "ОК"
            builder.setPositiveButton("ОК", (dialog, which) -> {
                checkAdminPassword(input, dialog, which);
            });

            // Кнопка "Отмена"
            builder.setNegativeButton("Отмена", (dialog, which) -> {
                cancelPasswordPrompt(dialog, which);
            });

            builder.setCancelable(false); // Отключаем закрытие при нажатии вне диалогового окна
            builder.show();
        }

        // Подстановка значения по умолчанию для префикса GPX-файлов
        gpxFilePrefix = prefs.getString("gpx_file_prefix", "");
        // The prefix is chosen in this order: the stored prefix, then one built from owner_name
        // (lowercased, transliterated, uppercased, spaces turned into underscores), then the
        // gpx_file string resource.
        if (gpxFilePrefix.isEmpty()) {
            ownerName = prefs.getString("owner_name", "");
            if (ownerName.isEmpty()) {
                etGpxFilePrefix.setText(R.string.gpx_file);
            } else {
                String ownerPrefix = Transliterator.transliterate(ownerName.toLowerCase());
                ownerPrefix = ownerPrefix.toUpperCase().replace(" ", "_");
                etGpxFilePrefix.setText(ownerPrefix);
            }
        } else {
            etGpxFilePrefix.setText(gpxFilePrefix);
        }

        // Подстановка значения по умолчанию для каталога на сервере,
        // в котором расположены GPX-файлы
        gpxFtpDir = prefs.getString("gpx_ftp_dir", "");
        if (gpxFtpDir.isEmpty()) {
            etGpxFtpDir.setText(R.string.gpx);
        } else {
            etGpxFtpDir.setText(gpxFtpDir);
        }

        // Any stored value other than "name" selects the time radio button.
        gpxMarkerType = prefs.getString("gpx_marker_type", "name");
        if (gpxMarkerType.equals("name")) {
            radioGpxName.setChecked(true);
            radioGpxTime.setChecked(false);
        } else {
            radioGpxName.setChecked(false);
            radioGpxTime.setChecked(true);
        }

        // Слушатель выбора радиокнопки
        View.OnClickListener radioClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                // The listener reacts to clicks rather than checked changes, so the setChecked
                // calls above do not alter gpxMarkerType.
                if (id == R.id.radio_gpx_name) {
                    gpxMarkerType = "name";
                } else if (id == R.id.radio_gpx_time) {
                    gpxMarkerType = "time";
                }
            }
        };

        // Установка слушателя на обе радиокнопки
        radioGpxName.setOnClickListener(radioClickListener);
        radioGpxTime.setOnClickListener(radioClickListener);

        cbArticle = findViewById(R.id.cbArticle);
        cbArticle.setChecked(loadFlag("cb_article"));
        cbDiscounts = findViewById(R.id.cbDiscounts);
        cbDiscounts.setChecked(loadFlag("cb_discounts"));
        cbDenyCopy = findViewById(R.id.cbDenyCopy);
        cbDenyCopy.setChecked(loadFlag("cb_deny_copy"));

        // Флажок автопролонгации показывается только для лицензии типа "1"
        licenseType = prefs.getString("license_type", "");
        cbAutoProlong = findViewById(R.id.cbAutoProlong);
        if (licenseType.equals("1")) {
            cbAutoProlong.setVisibility(View.VISIBLE);
            cbAutoProlong.setChecked(loadFlag("cb_autoprolong"));
        } else {
            cbAutoProlong.setVisibility(View.GONE);
        }

        // Each text field is filled only when its key exists; on first start the layout's own text
        // remains.
        if (prefs.contains("admin_password")) {
            etAdminPass.setText(prefs.getString("admin_password", ""));
        }
        if (prefs.contains("agent_id")) {
            etAgentId.setText(prefs.getString("agent_id", ""));
        }
        if (prefs.contains("ftp_host")) {
            etFtpHost.setText(prefs.getString("ftp_host", ""));
        }
        if (prefs.contains("ftp_port")) {
            etFtpPort.setText(prefs.getString("ftp_port", ""));
        }
        if (prefs.contains("ftp_username")) {
            etFtpUsername.setText(prefs.getString("ftp_username", ""));
        }
        if (prefs.contains("ftp_password")) {
            etFtpPassword.setText(prefs.getString("ftp_password", ""));
        }
        if (prefs.contains("ftp_dir_export")) {
            etFtpDirExport.setText(prefs.getString("ftp_dir_export", ""));
        }
        if (prefs.contains("ftp_dir_import")) {
            etFtpDirImport.setText(prefs.getString("ftp_dir_import", ""));
        }

        // The GPS listener is attached only after the initial setChecked calls below. Loading the
        // stored state therefore neither triggers a permission request nor clears the dependent
        // switches.
        swUseGps = findViewById(R.id.swUseGps);
        swUseGoogleMaps = findViewById(R.id.swUseGoogleMaps);
        swUseGeoTracking = findViewById(R.id.swUseGeoTracking);
        swSaveGpxTracks = findViewById(R.id.swSaveGpxTracks);

        // Устанавливаем значения по умолчанию из настроек
        swUseGps.setChecked(loadFlag("use_gps"));
        // The dependent switches take their stored states only while GPS is on. Otherwise they are
        // unchecked, and their enabled state is left as the layout defines it.
        if (swUseGps.isChecked()) {
            swUseGoogleMaps.setChecked(loadFlag("use_google_maps"));
            swUseGeoTracking.setChecked(loadFlag("use_geotracking"));
            swSaveGpxTracks.setChecked(loadFlag("save_gpx_tracks"));
            swUseGoogleMaps.setEnabled(true);
            swUseGeoTracking.setEnabled(true);
            swSaveGpxTracks.setEnabled(true);
        } else {
            swUseGoogleMaps.setChecked(false);
            swUseGeoTracking.setChecked(false);
            swSaveGpxTracks.setChecked(false);
        }

        // Обновляем зависимость при изменении настройки
        swUseGps.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onGpsToggled(buttonView, isChecked);
        });

    }

    /**
     * Requires a non-empty agent ID; the text is not trimmed, so whitespace alone passes. On
     * success it saves everything and hides the keyboard but keeps the screen open, leaving
     * closing to the caller.
     */
    public void saveSettings_Click(View view) {

        agentId = etAgentId.getText().toString();
        if (agentId.equals("")) {
            Toast toast = Toast.makeText(getApplicationContext(), "Не указан код торгового агента!", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            storeSettings();

            // Скрываем экранную клавиатуру
            View currentFocusView = this.getCurrentFocus();
            // With no focused view there is no window token to hide the keyboard from, so nothing
            // is done.
            if (currentFocusView != null) {
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
            }
        }
    }
}
