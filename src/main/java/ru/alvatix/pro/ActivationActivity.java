/*
 * Gates the main screen behind a two-step device registration and activation, and shows the form
 * only when the stored activation code differs from one recomputed from device, license and app
 * name. On first run it collects device identifiers into the "settings" preferences; later runs
 * reload them from there, so these preferences are the state shared by every method and by the
 * background request task. The registration and activation buttons validate input, build a request
 * URL from decoded resource fragments and hand it to SendRequestTask. That task's onPostExecute
 * compares the server reply with decoded expected replies and switches panels or writes keys
 * accordingly. QR scans fill the license and code fields through onActivityResult.
 */
package ru.alvatix.pro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import codec.Decoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Form fields and device data are assigned only when onCreate reaches the branch that shows the
 * activation layouts, and the click handlers and the request task rely on them being set.
 */
public class ActivationActivity extends Activity {

    //компоненты формы
    CheckBox cbAgreement;
    TextView tvActivationInfo, tvActHeader;
    EditText etActivationCode, etLicense, etOwner;
    LinearLayout layoutWiFi, layoutActivation, layoutRegister, layoutActivate, layoutDemo;
    ScrollView activationLayout;
    Button btRegister, btActivate;

    //обработчик кодов
    Decoder decoder;

    //конфигурация устройства и настройки
    SharedPreferences prefs;
    /**
     * Reassigned from prefs.edit() before most batches of writes, so each batch starts from a
     * fresh editor.
     */
    SharedPreferences.Editor editor;

    //данные устройства, лицензии и активации
    String appVersion, deviceId, deviceImei, deviceMac, deviceModel, license, keycode, ownerName, adminPassword, expectedCode, message;
    /**
     * Seconds since the epoch, written by onCreate and by a successful activation; a stored value
     * above the current time means the clock was set back.
     */
    Long timestamp;
    boolean regDone, configStored, activated, autoProlong;
    /**
     * Count of successful activations: zero requires the full 16-character code, and any higher
     * value accepts a match on the first 8 characters.
     */
    int activationsCount;

    //коды запросов сканирования
    final int licenseRequestCode = 1;
    /**
     * Both request codes are constant variables, which lets onActivityResult use them as switch
     * case labels.
     */
    final int codeRequestCode = 2;

    //данные для генерации кода активации от ключа
    String appName, appNameHash, resetReason;
    /**
     * Set by nameChecksum from appName; its decimal string, written twice, is the key
     * buildExpectedCode decodes with.
     */
    int appNameChecksum;

    //всплывающие подсказки
    private void showToast(String message) {
        // Every status message uses a long duration and centred gravity, mirroring the text put
        // into tvActivationInfo.
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private String capitalize(String s) {
        // Null and empty both give an empty string so callers can concatenate the result; only the
        // first character is changed, e.g. "acme" becomes "Acme".
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    private boolean allPermissionsGranted(String[] permissions) {
        boolean result = true;
        // Below API 23 permissions are granted at install time, so the check is skipped and true
        // is returned; otherwise the result is true only when no listed permission is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permList = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    permList.add(permission);
                }
            }
            result = permList.isEmpty();
        }
        return result;
    }

    @Override
    @SuppressLint("SuspiciousIndentation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activation_layout);

        //скрыть экран активации до проверки кода
        activationLayout = findViewById(R.id.activation_layout);
        // Kept invisible until the stored code has been checked, so an already activated device
        // moves on to MainActivity without the form appearing.
        activationLayout.setVisibility(View.INVISIBLE);

        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        editor = prefs.edit();

        //разрешения
        String[] requiredPermissions = {
                android.Manifest.permission.READ_PHONE_STATE,
        };

        //без необходимых разрешений закрыть экран
        if (!allPermissionsGranted(requiredPermissions)) {
            // Without READ_PHONE_STATE the screen closes at once, writing the same close flag as
            // the back and close buttons.
            editor.putBoolean("close_start_activities", true);
            editor.apply();
            finish();
        } else {

            //компоненты формы
            tvActivationInfo = findViewById(R.id.tvActivationInfo);
            tvActHeader = findViewById(R.id.tvActHeader);
            layoutWiFi = findViewById(R.id.layoutWiFi);
            layoutActivation = findViewById(R.id.layoutActivation);
            layoutRegister = findViewById(R.id.layoutRegister);
            layoutActivate = findViewById(R.id.layoutActivate);
            layoutDemo = findViewById(R.id.layoutDemo);
            btRegister = findViewById(R.id.btRegister);
            btActivate = findViewById(R.id.btActivate);
            cbAgreement = findViewById(R.id.cbAgreement);

            //генератор кодов
            decoder = new Decoder();

            //текущее время
            Long tsLong = System.currentTimeMillis() / 1000;

            //начальные настройки
            editor.putString("app_name", getResources().getString(R.string.app_name));
            // act_done is reset to false on every creation; onResume finishes the activity only
            // once it has been set true again in the settings.
            editor.putBoolean("act_done", false);
            editor.putBoolean("close_start_activities", true);
            editor.apply();

            //причина рестарта экрана активации
            resetReason = prefs.getString("reset_reason", "");

            //вывод сообщений об ошибках
            if (resetReason.equals("license_end")) {
                // Both reset reasons show the same red prompt asking for only the first 8
                // characters, which matches the relaxed check used once activations_count is above
                // zero.
                tvActivationInfo.setTextColor(getResources().getColor(R.color.red));
                String alertText = getResources().getString(R.string.attention) + getResources().getString(R.string.reason1) + getResources().getString(R.string.enter_code) + " Для продолжения работы, введите ПЕРВЫЕ 8 СИМВОЛОВ из кода активации.";
                tvActivationInfo.setText(alertText);
            }
            if (resetReason.equals("time_changed")) {
                tvActivationInfo.setTextColor(getResources().getColor(R.color.red));
                String alertText = getResources().getString(R.string.attention) + getResources().getString(R.string.reason2) + getResources().getString(R.string.enter_code) + " Для продолжения работы, введите ПЕРВЫЕ 8 СИМВОЛОВ из кода активации.";
                tvActivationInfo.setText(alertText);
            }

            //получить из памяти признак сохраненной конфигурации
            configStored = prefs.getBoolean("config_stored", false);

            //управление доступностью WiFi
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Wi-Fi is switched on only while no device config is stored; once one is stored, the
            // form is shown whatever the Wi-Fi state.
            if (!configStored) {
                wifiManager.setWifiEnabled(true);
            }
            // If Wi-Fi is still off on first run, only the Wi-Fi panel is shown and none of the
            // fields below are loaded.
            if (!wifiManager.isWifiEnabled() && !configStored) {
                layoutWiFi.setVisibility(View.VISIBLE);
                layoutDemo.setVisibility(View.GONE);
                layoutActivation.setVisibility(View.GONE);
            } else {
                layoutWiFi.setVisibility(View.GONE);
                layoutDemo.setVisibility(View.VISIBLE);
                layoutActivation.setVisibility(View.VISIBLE);

                //согласие с соглашением
                btRegister.setEnabled(cbAgreement.isChecked());
                // Registration stays disabled until the agreement box is ticked, and the listener
                // re-evaluates this on each change.
                cbAgreement.setOnCheckedChangeListener((buttonView, isChecked) -> onAgreementChecked(buttonView, isChecked));

                //имя приложения
                appName = prefs.getString("app_name", "");

                //конфиг устройства
                if (!configStored) {
                    // Runs only until config_stored is set, so later launches reuse the stored
                    // deviceId instead of recomputing it from possibly different identifiers.
                    saveDeviceConfig();
                }

                //загрузить config
                deviceId = prefs.getString("device_id", "");
                deviceImei = prefs.getString("device_imei", "");
                deviceMac = prefs.getString("device_mac", "");
                deviceModel = prefs.getString("device_model", "");

                license = prefs.getString("license", "");
                ownerName = prefs.getString("owner_name", "");
                keycode = prefs.getString("keycode", "");
                timestamp = prefs.getLong("timestamp", 0);
                adminPassword = prefs.getString("admin_password", "");
                regDone = prefs.getBoolean("reg_done", false);
                // Auto-prolong defaults to on when the key is absent.
                autoProlong = prefs.getBoolean("cb_autoprolong", true);

                //генерация кода активации
                appNameChecksum = nameChecksum(appName);
                // MD5 applied three times; each round hashes the 32-character lowercase hex of the
                // round before.
                appNameHash = md5Hex(md5Hex(md5Hex(appName)));

                //сохранить config
                editor = prefs.edit();
                // The previous timestamp was already read into the field above, so the rollback
                // check further down compares that older value with the current time.
                editor.putLong("timestamp", tsLong);
                editor.apply();

                TextView tvID = findViewById(R.id.tvID);
                tvID.setText(deviceId);
                etLicense = findViewById(R.id.etLicense);
                etOwner = findViewById(R.id.etOwner);
                etActivationCode = findViewById(R.id.etActivationCode);

                //текст со ссылкой на справку в окошке номера лицензии)
                setupHelpLink();

                //текст со ссылкой на соглашение (окошко выбора галочки)
                setupAgreementLink();

                //показать сохраненную лицензию
                if (!license.isEmpty())
                    etLicense.setText(license);

                // A finished registration opens directly on the activation panel and shows the
                // saved license in parentheses after the header text.
                if (regDone) {
                    showActivationPanel();
                    String actHeader = getResources().getString(R.string.act_header) + "(" + license + ")";
                    tvActHeader.setText(actHeader);
                } else showRegistrationPanel();
                if (!ownerName.isEmpty()) {
                    etOwner.setText(ownerName);
                }

                //если системная дата устройства изменялась - скинуть коды на повторную активацию
                if (timestamp > tsLong) {
                    // A stored timestamp later than now means the clock went backwards, so the
                    // saved keycode is wiped; commit writes it synchronously, before MainActivity
                    // may be started below.
                    editor = prefs.edit();
                    editor.putString("keycode", "");
                    editor.commit();
                }

                //Если код активации введен ранее, вместо основного окна запускать MainActivity
                if (buildExpectedCode().equals(keycode)) {
                    // A keycode equal to the freshly recomputed code means this device and license
                    // were already activated, so the form stays hidden and MainActivity starts.
                    Intent mainIntent = new Intent(this, MainActivity.class);
                    startActivity(mainIntent);
                } else {
                    activationLayout.setVisibility(View.VISIBLE);
                }
            }
            // Read outside the Wi-Fi branch, so the count is loaded even when only the Wi-Fi panel
            // is shown.
            activationsCount = prefs.getInt("activations_count", 0);
        }
    }

    /**
     * Collects device identifiers and writes them along with first-run defaults: zero activations,
     * no reset reason and auto-prolong on. The model name avoids repeating the maker: manufacturer
     * "acme" with model "X1" gives "Acme X1", while a model already starting with the manufacturer
     * string (case-sensitive) is only capitalised.
     */
    private void saveDeviceConfig() {
        deviceImei = getDeviceImei();
        deviceMac = getWlanMac();
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            deviceModel = capitalize(model);
        } else {
            deviceModel = capitalize(manufacturer) + " " + model;
        }
        // Must follow the assignments of deviceImei and deviceMac, since the id hashes their
        // concatenation.
        deviceId = buildDeviceId();
        appVersion = getAppVersion();

        editor = prefs.edit();
        editor.putString("device_id", deviceId);
        editor.putString("device_imei", deviceImei);
        editor.putString("device_mac", deviceMac);
        editor.putString("device_model", deviceModel);
        editor.putString("owner_name", ownerName);
        editor.putString("version", appVersion);
        editor.putBoolean("config_stored", true);
        editor.putInt("activations_count", 0);
        editor.putString("reset_reason", "");
        editor.putBoolean("cb_autoprolong", true); //автопродление подписки
        editor.apply();
    }

    /**
     * Falls back to Settings.Secure.ANDROID_ID whenever the telephony path leaves the value null
     * or empty.
     */
    private String getDeviceImei() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String deviceImei = null;
        if (tm != null) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                deviceImei = tm.getDeviceId();
            }
        }
        if (deviceImei == null || deviceImei.length() == 0) {
            ContentResolver cr = getContentResolver();
            deviceImei = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
        }
        return deviceImei;
    }

    /**
     * Any change in either identifier, such as the MAC falling back to its placeholder, gives a
     * different deviceId and therefore a different expected activation code.
     */
    private String buildDeviceId() {
        return md5Hex(deviceImei + deviceMac);
    }

    /**
     * Returns the MD5 of the string's default-charset bytes as 32 lowercase hex digits, or null
     * when MD5 is unavailable.
     */
    public static String md5Hex(final String md5) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            StringBuilder sb = new StringBuilder();
            // Signum 1 makes BigInteger read the digest as unsigned, but toString drops leading
            // zeros; a digest starting with byte 0x0a prints 31 digits, so the loop prepends one
            // "0".
            sb.append(new BigInteger(1, array).toString(16));
            while (sb.length() < 32) {
                sb.insert(0, "0");
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    /**
     * Has three outcomes: the wlan0 address as colon-separated uppercase hex, an empty string when
     * wlan0 reports no hardware address, or the placeholder when wlan0 is absent or enumeration
     * throws.
     */
    private static String getWlanMac() {
        String wlanMac = "02:00:00:00:00:00";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) {
                    return "";
                }
                StringBuilder buf = new StringBuilder();
                // %02X prints each signed byte as two unsigned hex digits, so bytes 0x0A and
                // (byte)0xFF give "0A:FF:" before the trailing colon is removed.
                for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ignored) {
        }
        return wlanMac;
    }

    private String getAppVersion() {
        return "2.7";
    }

    /**
     * The demo panel is offered only alongside registration and is hidden once the activation
     * panel is shown.
     */
    private void showRegistrationPanel() {
        layoutRegister.setVisibility(View.VISIBLE);
        layoutDemo.setVisibility(View.VISIBLE);
        layoutActivate.setVisibility(View.GONE);
    }

    private void showActivationPanel() {
        layoutRegister.setVisibility(View.GONE);
        layoutActivate.setVisibility(View.VISIBLE);
        layoutDemo.setVisibility(View.GONE);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any active network counts; the check does not confirm that the server is reachable.
        return (cm.getActiveNetworkInfo() != null);
    }

    private boolean isActivationCode(String newCode) {
        // Only the length is checked, and 16 matches the length of buildExpectedCode's result.
        return newCode.length() == 16;
    }

    private boolean isLicenseNumber(String newLicense) {
        // Requires the "SP" prefix, exactly 18 characters and a hyphen at index 11, e.g. "SP" plus
        // 9 characters, "-", then 6 more; the character at index 2 later becomes license_type.
        return newLicense.startsWith("SP") && newLicense.length() == 18 && String.valueOf(newLicense.charAt(11)).equals("-");
    }

    private void onAgreementChecked(CompoundButton buttonView, boolean isChecked) {
        // Reads the checkbox itself, so both listener parameters go unused.
        btRegister.setEnabled(cbAgreement.isChecked());
    }

    private void saveRegistrationDone() {
        // reg_done makes later launches open on the activation panel.
        editor = prefs.edit();
        editor.putBoolean("reg_done", true);
        editor.apply();
    }

    //POST-запрос на сервер, возвращает ответ одной строкой
    private String sendHttpPost(String url) {
        // Lines are joined without separators, so a multi-line reply becomes one string; on
        // IOException the text read so far, possibly none, is returned and compared like any other
        // reply.
        StringBuilder stringBuilder = new StringBuilder();
        HttpURLConnection urlConnection = null;
        try {
            URL link = new URL(url);
            urlConnection = (HttpURLConnection) link.openConnection();
            urlConnection.setRequestProperty("User-Agent", "");
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.connect();

            InputStream in = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    //контрольная сумма имени приложения
    public int nameChecksum(final String companyName) {
        // Sums the signed default-charset bytes and multiplies by 777 in scramble; "ab" gives (97
        // + 98) * 777 = 151515. Non-ASCII bytes count as negative, and large sums wrap in int
        // arithmetic.
        int checksum = 0;
        for (byte b : companyName.getBytes()) {
            checksum += b;
        }
        return scramble(checksum);
    }

    public int scramble(int value) {
        // Changing this factor changes appNameChecksum and thereby every expected activation code.
        return value * 777;
    }

    /**
     * Runs the POST off the UI thread and handles the reply on it; registration and activation
     * share it, so onPostExecute tells them apart only by which decoded reply matches.
     */
    public class SendRequestTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... uri) {
            // Only the first URL argument is sent.
            return sendHttpPost(uri[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            //обработка ответа сервера
            if (result.equals(decoder.decode(appName, getResources().getString(R.string.m15)))) {
                tvActivationInfo.setTextColor(getResources().getColor(R.color.green));
                message = decoder.decode(appName, getResources().getString(R.string.m25));
                saveRegistrationDone();
                showActivationPanel();
                tvActivationInfo.setText(message);
                showToast(message);
            }
            if (result.equals(decoder.decode(appName, getResources().getString(R.string.m16)))) {
                tvActivationInfo.setTextColor(getResources().getColor(R.color.green));
                message = decoder.decode(appName, getResources().getString(R.string.m26));
                saveRegistrationDone();
                showActivationPanel();
                tvActivationInfo.setText(message);
                showToast(message);
            }
            if (result.equals(decoder.decode(appName, getResources().getString(R.string.m17)))) {
                tvActivationInfo.setTextColor(getResources().getColor(R.color.red));
                message = decoder.decode(appName, getResources().getString(R.string.m27));
                tvActivationInfo.setText(message);
                showToast(message);
            }
            if (result.equals(decoder.decode(appName, getResources().getString(R.string.m18)))) {
                tvActivationInfo.setTextColor(getResources().getColor(R.color.red));
                message = decoder.decode(appName, getResources().getString(R.string.m28));
                tvActivationInfo.setText(message);
                showToast(message);
            }
            if (result.equals(decoder.decode(appName, getResources().getString(R.string.m19)))) {
                tvActivationInfo.setTextColor(getResources().getColor(R.color.red));
                message = decoder.decode(appName, getResources().getString(R.string.m29));
                tvActivationInfo.setText(message);
                showToast(message);
            }
            if (result.equals(decoder.decode(appName, getResources().getString(R.string.m20)))) {
                tvActivationInfo.setTextColor(getResources().getColor(R.color.red));
                message = decoder.decode(appName, getResources().getString(R.string.m30));
                tvActivationInfo.setText(message);
                showToast(message);
            }
            if (result.equals(decoder.decode(appName, getResources().getString(R.string.m21)))) {
                tvActivationInfo.setTextColor(getResources().getColor(R.color.red));
                message = decoder.decode(appName, getResources().getString(R.string.m31));
                tvActivationInfo.setText(message);
                showToast(message);
            }
            if (result.equals(decoder.decode(appName, getResources().getString(R.string.m22)))) {
                tvActivationInfo.setTextColor(getResources().getColor(R.color.red));
                message = decoder.decode(appName, getResources().getString(R.string.m32));
                tvActivationInfo.setText(message);
                showToast(message);
            }
            if (result.equals(decoder.decode(appName, getResources().getString(R.string.m23)))) {
                tvActivationInfo.setTextColor(getResources().getColor(R.color.red));
                message = decoder.decode(appName, getResources().getString(R.string.m33));
                tvActivationInfo.setText(message);
                showToast(message);
            }
            if (result.equals(decoder.decode(appName, getResources().getString(R.string.m24)))) {
                // A local lookup shadows the field, and the code is read when the reply arrives
                // rather than when the button was pressed.
                EditText etActivationCode = findViewById(R.id.etActivationCode);
                String act_code = etActivationCode.getText().toString();
                tvActivationInfo.setTextColor(getResources().getColor(R.color.green));
                message = decoder.decode(appName, getResources().getString(R.string.m34));
                tvActivationInfo.setText(message);
                showToast(message);

                activationsCount = prefs.getInt("activations_count", 0);

                activated = false;
                // && binds tighter than ||, so the first activation needs the full 16-character
                // code, while later ones need at least 8 characters whose first 8 match, e.g.
                // "1a2b3c4d" passes when expectedCode starts with it.
                if ((activationsCount == 0 && act_code.equals(expectedCode))
                        || (activationsCount > 0)
                        && (act_code.length() > 7)
                        && (act_code.substring(0, 8).equals(expectedCode.substring(0, 8)))) {
                    activated = true;
                }

                if (activated) {
                    Long activationTime = System.currentTimeMillis() / 1000;
                    // The character right after the "SP" prefix, e.g. "SPA…" gives "A".
                    final String licenseType = Character.toString(license.charAt(2));

                    activationsCount++;

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("activation_time", activationTime);
                    // timestamp is reset to the activation time so the rollback check in onCreate
                    // starts from now; keycode stores the expected code, which onCreate later
                    // compares with a fresh buildExpectedCode.
                    editor.putLong("timestamp", activationTime);
                    editor.putString("keycode", expectedCode);
                    editor.putString("license_type", licenseType);
                    editor.putInt("activations_count", activationsCount);
                    editor.apply();

                    // Both controls are disabled after success, so the same code cannot be
                    // submitted again from this screen.
                    btActivate.setEnabled(false);
                    etActivationCode.setEnabled(false);

                } else {
                    tvActivationInfo.setTextColor(getResources().getColor(R.color.red));
                    message = decoder.decode(appName, getResources().getString(R.string.m35));
                    tvActivationInfo.setText(message);
                    showToast(message);
                }
            }
        }
    }

    //ожидаемый код активации для устройства и лицензии
    public String buildExpectedCode() {
        // Depends on deviceId, license and appNameChecksum already being set. Three 32-digit
        // hashes are joined into 96 hex characters and hashed again, and the first 16 digits form
        // the code.
        final String deviceNumHash = md5Hex(deviceId);
        final String licenseNumHash = md5Hex(license);

        final String appNameGranularity = String.valueOf(appNameChecksum);
        final Decoder salesmasterDecoder = new Decoder();
        // The checksum's decimal string is doubled to form the key, e.g. 151515 gives
        // "151515151515", so any change to appName changes every code.
        final String companyNameCalculated = salesmasterDecoder.decode(appNameGranularity + appNameGranularity, getResources().getString(R.string.m14));
        final String companyNameHash = md5Hex(companyNameCalculated);
        final String code = (deviceNumHash + companyNameHash + licenseNumHash);
        return md5Hex(code).substring(0, 16);

    }

    /**
     * Validates owner and then license, stopping at the first problem; a wrong length and a wrong
     * format show the same message.
     */
    public void btRegistration_Click(View v) {
        if (!isNetworkAvailable()) {
            tvActivationInfo.setTextColor(getResources().getColor(R.color.red));
            message = decoder.decode(appName, getResources().getString(R.string.m1));
            tvActivationInfo.setText(message);
            showToast(message);
            return;
        }
        ownerName = etOwner.getText().toString();
        // Spaces are removed and letters upper-cased before validation, so lowercase or spaced
        // input still passes isLicenseNumber.
        license = etLicense.getText().toString().replace(" ", "");

        license = license.toUpperCase();

        String sendURL = "";

        if (ownerName.equals("")) {
            tvActivationInfo.setTextColor(getResources().getColor(R.color.red));
            message = decoder.decode(appName, getResources().getString(R.string.m2));
            tvActivationInfo.setText(message);
            showToast(message);
        } else if (license.equals("")) {
            tvActivationInfo.setTextColor(getResources().getColor(R.color.red));
            message = decoder.decode(appName, getResources().getString(R.string.m3));
            tvActivationInfo.setText(message);
            showToast(message);
        } else if (license.length() != 18) {
            tvActivationInfo.setTextColor(getResources().getColor(R.color.red));
            message = decoder.decode(appName, getResources().getString(R.string.m4));
            tvActivationInfo.setText(message);
            showToast(message);
        } else if (!isLicenseNumber(license)) {
            tvActivationInfo.setTextColor(getResources().getColor(R.color.red));
            message = decoder.decode(appName, getResources().getString(R.string.m4));
            tvActivationInfo.setText(message);
            showToast(message);
        } else {
            //сохранение позволяет при рестарте программы не набирать
            editor = prefs.edit();
            // Saved before sending, so the fields are prefilled on the next launch even if the
            // request fails.
            editor.putString("owner_name", ownerName);
            editor.putString("license", license);
            editor.apply();

            // URLEncoder.encode throws on null, so missing identifiers are sent as empty values.
            if (deviceImei == null) deviceImei = "";
            if (deviceMac == null) deviceMac = "";
            if (deviceModel == null) deviceModel = "";
            if (appVersion == null) appVersion = "";

            //Готовим параметры запроса
            try {
                // Each decoded fragment precedes one encoded value, and the owner name is
                // upper-cased and passed through Transliterator first. If encoding fails, the
                // query stays empty and only the decoded prefix is sent.
                sendURL = decoder.decode(appName, getResources().getString(R.string.m5)) + URLEncoder.encode(license, "UTF-8")
                        + decoder.decode(appName, getResources().getString(R.string.m6)) + URLEncoder.encode(deviceId, "UTF-8")
                        + decoder.decode(appName, getResources().getString(R.string.m7)) + URLEncoder.encode(Transliterator.transliterate(ownerName.toUpperCase()), "UTF-8")
                        + decoder.decode(appName, getResources().getString(R.string.m8)) + URLEncoder.encode(deviceMac, "UTF-8")
                        + decoder.decode(appName, getResources().getString(R.string.m9)) + URLEncoder.encode(deviceImei, "UTF-8")
                        + decoder.decode(appName, getResources().getString(R.string.m10)) + URLEncoder.encode(deviceModel, "UTF-8")
                        + decoder.decode(appName, getResources().getString(R.string.m36)) + URLEncoder.encode(appVersion, "UTF-8")
                        + decoder.decode(appName, getResources().getString(R.string.m11)) + URLEncoder.encode(appNameHash, "UTF-8");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The decoded r_string prefix is put in front last, so the query assembled above
            // follows it.
            sendURL = decoder.decode(appName, getResources().getString(R.string.r_string)) + sendURL;

            //Посылаем запрос с конфигом клиента
            new ActivationActivity.SendRequestTask().execute(sendURL);
        }
    }

    /**
     * Revalidates the license from the field, then computes expectedCode and sends it instead of
     * the typed code; the typed code is compared with expectedCode only in onPostExecute, once the
     * server replies.
     */
    public void btActivate_Click(View v) {
        if (!isNetworkAvailable()) {
            tvActivationInfo.setTextColor(getResources().getColor(R.color.red));
            message = decoder.decode(appName, getResources().getString(R.string.m13));
            tvActivationInfo.setText(message);
            showToast(message);
            return;
        } else {
            license = etLicense.getText().toString().replace(" ", "");

            license = license.toUpperCase();
            String sendURL = "";

            if (license.equals("")) {
                tvActivationInfo.setTextColor(getResources().getColor(R.color.red));
                message = decoder.decode(appName, getResources().getString(R.string.m3));
                tvActivationInfo.setText(message);
                showToast(message);
            } else if ((license.length() != 18) || (!isLicenseNumber(license))) {
                tvActivationInfo.setTextColor(getResources().getColor(R.color.red));
                message = decoder.decode(appName, getResources().getString(R.string.m4));
                tvActivationInfo.setText(message);
                showToast(message);
            } else {
                String activationCode = etActivationCode.getText().toString().replace(" ", "");

                // Kept in the field because onPostExecute reads it when the activation reply
                // arrives.
                expectedCode = buildExpectedCode();
                if (activationCode.equals("")) {
                    tvActivationInfo.setTextColor(getResources().getColor(R.color.red));
                    message = "Введите код активации";
                    tvActivationInfo.setText(message);
                    showToast(message);
                    return;
                } else {
                    if (license == null) license = "";
                    if (deviceId == null) deviceId = "";
                    if (expectedCode == null) expectedCode = "";

                    //Готовим параметры запроса
                    try {
                        sendURL = decoder.decode(appName, getResources().getString(R.string.m5)) + URLEncoder.encode(license, "UTF-8")
                                + decoder.decode(appName, getResources().getString(R.string.m6)) + URLEncoder.encode(deviceId, "UTF-8")
                                + decoder.decode(appName, getResources().getString(R.string.m12)) + URLEncoder.encode(expectedCode, "UTF-8")
                                + decoder.decode(appName, getResources().getString(R.string.m11)) + URLEncoder.encode(appNameHash, "UTF-8");

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Uses the a_string prefix rather than the registration one, with the same
                    // license, device and app hash parameters plus the expected code.
                    sendURL = decoder.decode(appName, getResources().getString(R.string.a_string)) + sendURL;

                    //Посылаем запрос на активацию
                    new ActivationActivity.SendRequestTask().execute(sendURL);
                }
            }
        }
    }

    public void btDownloadDemo_Click(View v) {
        try {
            // The store app is tried first; if no activity handles that scheme, the same listing
            // opens through an https link.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.alvatix.salesmaster")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.alvatix.salesmaster")));
        }
    }

    public void btQrScanCode_Click(View v) {
        Intent intent = new Intent(this, BarcodeActivity.class);
        // Both scan buttons open BarcodeActivity, and only the request code decides which field
        // the result fills.
        startActivityForResult(intent, codeRequestCode);
    }

    public void btQrScanLicense_Click(View v) {
        Intent intent = new Intent(this, BarcodeActivity.class);
        startActivityForResult(intent, licenseRequestCode);
    }

    public void btCloseApp_Click(View v) {
        // The same close flag is written on every exit path before finishing.
        editor = prefs.edit();
        editor.putBoolean("close_start_activities", true);
        editor.apply();
        finish();
    }

    @Override
    public void onBackPressed() {
        editor = prefs.edit();
        editor.putBoolean("close_start_activities", true);
        editor.apply();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Finishes as soon as act_done is true, so returning to this screen after activation
        // completes skips the form.
        boolean activationDone = prefs.getBoolean("act_done", false);
        if (activationDone) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String newCode = "";
        Toast toast;
        // A valid scan fills its field and returns without a toast; an invalid value falls through
        // to a long centred toast, and a cancelled scan to a short one.
        if (resultCode == RESULT_OK) {
            // BarcodeActivity returns the scanned text in the "qr_code" extra.
            String barcodeData = data.getStringExtra("qr_code");
            switch (requestCode) {
                case codeRequestCode:
                    if (isActivationCode(barcodeData)) {
                        etActivationCode.setText(barcodeData);
                        return;
                    } else {
                        newCode = "Неверный формат кода активации";
                    }
                    break;
                case licenseRequestCode:
                    if (isLicenseNumber(barcodeData)) {
                        etLicense.setText(barcodeData);
                        return;
                    } else {
                        newCode = "Номер лицензии не соответствует требуемому формату";
                    }
                    break;
                // Unknown request codes are ignored without any toast.
                default:
                    return;
            }
            toast = Toast.makeText(this, newCode, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            toast = Toast.makeText(this, "Ошибка сканирования", Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    //гиперссылка на соглашение в окошке выбора галочки
    private void setupAgreementLink() {
        // The span covers characters 43 up to 67 of the agreement string; setSpan throws if the
        // string is shorter than 67, so editing that resource means updating both offsets.
        String agreementText = getString(R.string.agreement);
        SpannableString spannableString = new SpannableString(agreementText);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivationActivity.this, AgreementActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // The default link underline is switched off here; the UnderlineSpan added below
                // supplies the underline instead.
                ds.setUnderlineText(false);
            }
        };

        int start = 43; //43 точка отсчета гиперссылки
        int end = 67; //67 конец гиперссылки

        spannableString.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView textView = findViewById(R.id.tvAgreement);
        textView.setText(spannableString);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.BLUE);
        spannableString.setSpan(foregroundColorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        UnderlineSpan underlineSpan = new UnderlineSpan();
        spannableString.setSpan(underlineSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Set again because the TextView keeps its own copy of the text, so spans added after the
        // first setText appear only after this call.
        textView.setText(spannableString);
    }

    //гиперссылка на помощь по лицензии
    private void setupHelpLink() {
        String helpText = getString(R.string.help_license);
        SpannableString spannableString = new SpannableString(helpText);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                showHelpDialog();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        // The whole help text is one clickable span that opens the help dialog.
        int start = 0;
        int end = helpText.length();

        spannableString.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView textView = findViewById(R.id.tvHelpLicense);
        textView.setText(spannableString);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.BLUE);
        spannableString.setSpan(foregroundColorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        UnderlineSpan underlineSpan = new UnderlineSpan();
        spannableString.setSpan(underlineSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(spannableString);
    }

    public void showHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Для чего нужен номер лицензии?");
        builder.setMessage("Приложение Market Pilot является коммерческим, поэтому для запуска приложения необходимо единоразово зарегистрировать Ваше устройство при помощи лицензионного номера, а затем активировать его при помощи кода активации. \n\n" +
                "Если у Вас нет лицензионного номера, его можно приобрести, обратившись в службу поддержки. \n\n" +
                "Контактная информация находится на сайте marketpilot.example \n\n" +
                "Также, можно ознакомиться с приложением, без лицензионного номера, установив демо-версию c Google Play. \n\n" +
                "Для этого нажмите кнопку 'Установить демо-версию' на экране регистрации  \n");

        builder.setPositiveButton("OK", null);

        AlertDialog dialog = builder.create();
        dialog.show();

        // Font size
        TextView textView = dialog.findViewById(android.R.id.message);
        // The message view exists only after show(), so its size is applied afterwards.
        textView.setTextSize(14.0f);
    }
}
