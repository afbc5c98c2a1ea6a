/*
 * Checks the FTP settings stored in the private "settings" preferences in four steps (network
 * present, server reachable, login accepted, overall result), each shown in its own TextView
 * coloured green or red. onCreate runs step 1 and, only when an active network exists, starts
 * ConnectTestTask for the rest. The task clears the logs and locks the UI before running, then
 * connects, logs in and disconnects on a background thread. While doing so it appends to
 * connectLog and loginLog and sets the three failure flags. Its onPostExecute then copies these
 * into the views on the UI thread. The connect, login and disconnect helpers swallow exceptions,
 * so success is read afterwards from isConnected and isAuthenticated.
 */
package ru.alvatix.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;

import ftp.FtpClient;
import ftp.FtpException;
import ftp.FtpIllegalReplyException;

public class TestActivity extends Activity {
    /**
     * Raw preference values; a missing key yields an empty string, and the port is parsed only
     * inside connect.
     */
    String ftpHost;
    String ftpPort;
    String ftpUsername;
    String ftpPassword;
    String step1Message;
    /**
     * Written by the background task and read in onPostExecute, which the AsyncTask contract runs
     * after doInBackground has finished.
     */
    String loginLog;
    String connectLog;
    String resultLog;
    TextView step1View;
    TextView step2View;
    TextView step3View;
    TextView step4View;
    ConnectTestTask ctt;
    Button okButton;
    /**
     * hasError is true if either the connection or the login failed; it drives the colour and text
     * of step 4.
     */
    boolean hasError;
    boolean bConnectFailed;
    boolean bLoginFailed;

    SharedPreferences myPrefs; //объявляем параметр для хранения настроек

    private class ConnectTestTask extends AsyncTask<Void, String, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            connectLog = "";
            loginLog = "";
            resultLog = "";
            // A rotation would by default recreate the activity while the task still points at
            // this instance's views, so orientation stays fixed until onPostExecute unlocks it.
            lockOrientation();
            // Keeps the user from finishing the activity mid-test; onPostExecute re-enables the
            // button.
            disableOkButton();
        }
        @Override
        protected Void doInBackground(Void... params) {
            // Reset on each run, because the flag is shared with the UI thread through the
            // activity.
            hasError =false;
            FtpClient ftp = new FtpClient();
            ftp.setType(2);

            connectLog += "ШАГ 2. Подключение к серверу..." + "\n";
            // connect records failures in connectLog instead of throwing, so the branch below
            // relies only on isConnected.
            connect(ftp, ftpHost, ftpPort);

            if (ftp.isConnected()) {
                bConnectFailed = false;
                connectLog += "Связь с сервером установлена!" + "\n";
                loginLog += "ШАГ 3. Проверка логина/пароля..."  + "\n";
                // Login is attempted only after a successful connection. When the connection
                // fails, the step-3 notice goes into connectLog and loginLog stays empty.
                login(ftp, ftpUsername, ftpPassword);
                if (ftp.isAuthenticated()) {
                    bLoginFailed = false;
                    loginLog += "Имя пользователя и пароль верны.." + "\n";
                } else {
                    bLoginFailed = true;
                    loginLog += "Ошибка в имени пользователя или пароле..." + "\n";
                    hasError = true;
                }

            } else {
                connectLog += "Ошибка подключения к серверу! Возможно, Вы неправильно указали имя сервера в настройках!" + "\n";
                connectLog += "\n" + "\n" + "ШАГ 3. Проверка логина/пароля невозможна" + "\n";
                bConnectFailed = true;
                hasError = true;
            }
            // Runs on both branches, so a session opened by connect is closed even when login
            // fails.
            disconnect(ftp);
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            unlockOrientation();
            resultLog += "ШАГ 4. Результат теста: "  + "\n";
            // Colours are chosen per step. For example, a reachable server with a bad password
            // gives a green step 2, a red step 3 and a red step 4.
            if (hasError != true) {
                step4View.setTextColor(getResources().getColor(R.color.green));
                resultLog += "Настройки FTP сервера верны!" + "\n";
            } else {
                step4View.setTextColor(getResources().getColor(R.color.red));
                resultLog += "Допущена ошибка в настройках FTP сервера! Проверьте настройки еще раз" + "\n";
            }
            enableOkButton();
            step2View.setTextColor( bConnectFailed ? getResources().getColor(R.color.red): getResources().getColor(R.color.green));
            step3View.setTextColor( bLoginFailed ? getResources().getColor(R.color.red): getResources().getColor(R.color.green));
            step2View.setText(connectLog);
            step3View.setText(loginLog);
            step4View.setText(resultLog);
        }
    }

    private void disconnect(FtpClient ftp) {
        // ошибки при отключении игнорируются
        try {
            // Errors here are ignored because the test result has already been decided before
            // disconnecting.
            ftp.disconnect(true);
        } catch (IllegalStateException e) {
        } catch (IOException e) {
        } catch (FtpIllegalReplyException e) {
        } catch (FtpException e) {
        }
    }

    /**
     * Exceptions are logged into loginLog and swallowed. The caller checks the outcome separately
     * through ftp.isAuthenticated().
     */
    private void login(FtpClient ftp, String userName, String password) {
        try {
            ftp.login(userName, password);
        } catch (IllegalStateException e) {
            loginLog += "Ошибка в логине/пароле! " + e.getMessage() + " Зайдите в настройки и проверьте имя пользователя FTP и пароль. " + "\n";
        } catch (IOException e) {
            loginLog += "Ошибка ввода/вывода при аутентификации! " + e.getMessage() + "\n";
        } catch (FtpIllegalReplyException e) {
            loginLog += "Произошла неизвестная ошибка аутентификации FTP! " + e.getMessage() + "\n";
        } catch (FtpException e) {
            loginLog +=  "Ошибка аутентификации! Код ошибки: " + e.getCode() + " " + e.getMessage() + "\n";
        }
    }

    private void connect(FtpClient ftp, String host, String port) {
        try {
            // The port comes from preferences as text. "2121" parses to 2121, while an empty or
            // non-numeric value throws NumberFormatException before any connection attempt,
            // leaving isConnected false.
            ftp.connect(host, Integer.parseInt(port));
        } catch (NumberFormatException e) {
            connectLog += "Неверно указан порт FTP сервера! " + e.getMessage() + "\n";
        } catch (IllegalStateException e) {
            connectLog += "Ошибка подключения к серверу! " + e.getMessage() + "\n";
        } catch (IOException e) {
            connectLog += "Ошибка ввода/вывода при подключении к серверу! " + e.getMessage() + "\n";
        } catch (FtpIllegalReplyException e) {
            connectLog += "Произошла неизвестная ошибка подключения к серверу FTP! " + e.getMessage() + "\n";
        } catch (FtpException e) {
            connectLog += "Ошибка подключения к серверу! Код ошибки: " + e.getCode() + " " + e.getMessage() + "\n";
        }

    }

    private boolean hasNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Only a null active network counts as offline; the state of a non-null NetworkInfo is not
        // inspected.
        return ni != null;
    }

    public void btOK_Click(View v) {
        // Reachable after the test, because enableOkButton runs in onPostExecute.
        finish();
    }

    private void unlockOrientation() {
        // Returns orientation control to the device sensor after lockOrientation pinned it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }


    private void enableOkButton(){
        okButton.setEnabled(true);
    }

    private void disableOkButton(){
        okButton.setEnabled(false);
    }

    private void lockOrientation() {
        // Any value other than portrait, including an undefined orientation, is pinned as
        // landscape.
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    public String getPreference(String key) {
        // Missing keys return an empty string rather than null, so the fields set from it in
        // onCreate are never null.
        return myPrefs.getString(key, "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_server);
        myPrefs = this.getSharedPreferences("settings", MODE_PRIVATE); // получаем параметры

        ftpHost = getPreference("ftp_host");
        ftpPort = getPreference("ftp_port");
        ftpUsername = getPreference("ftp_username");
        ftpPassword = getPreference("ftp_password");

        // The four views map one-to-one to the test steps; steps 2–4 are filled in only by the
        // task.
        step1View = this.findViewById(R.id.tvStep1);
        step2View = this.findViewById(R.id.tvStep2);
        step3View = this.findViewById(R.id.tvStep3);
        step4View = this.findViewById(R.id.tvStep4);

        okButton = this.findViewById(R.id.btTestOK);

        step1Message = "ШАГ 1. Проверка Интернет-подключения.";
        // Without a network the task never starts. Steps 2–4 keep their layout contents and the OK
        // button is never disabled, so the user can still leave.
        if (!hasNetworkConnection()) {
            step1View.setTextColor(getResources().getColor(R.color.red));
            step1Message += "Отсутствует Интернет-подключение! Связь с сервером невозможна.";
            step1View.setText(step1Message);
        } else {
            step1View.setTextColor(getResources().getColor(R.color.green));
            step1Message += "Интернет-подключение есть!";
            step1View.setText(step1Message);
            ctt = new ConnectTestTask();
            ctt.execute();
        }

    }
}
