/*
 * Entry screen that resets a shared close flag, makes sure READ_PHONE_STATE is granted, then opens
 * ActivationActivity. On API 23 and later a missing grant triggers a runtime request, answered in
 * onRequestPermissionsResult: a full grant proceeds, a refusal reveals an explanation text and a
 * close button. Older versions grant permissions at install time, so the screen proceeds directly.
 * The activity stays underneath the activation screen and finishes itself on resume once
 * close_start_activities is true.
 */
package ru.alvatix.pro;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("all")
public class StartActivity extends AppCompatActivity {

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    TextView permissionsText;
    Button closeButton;

    /**
     * Returns true when every listed permission is already granted. Otherwise it requests only the
     * missing ones with code 10 and returns false, leaving the outcome to
     * onRequestPermissionsResult.
     */
    private boolean ensurePermissions(String[] requiredPermissions) {
        List<String> pendingPermissions = new ArrayList<>();
        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                pendingPermissions.add(permission);
            }
        }

        if (pendingPermissions.isEmpty()) {
            return true;
        }

        ActivityCompat.requestPermissions(this,
                pendingPermissions.toArray(new String[pendingPermissions.size()]), 10);
        return false;
    }

    private void exitApp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // finishAffinity closes this activity together with the activities below it in the
            // task that share its affinity, not just this screen.
            finishAffinity();
        } else {
            finish();
        }
    }

    private void proceedToActivation() {
        // Hides the refusal message and close button before opening ActivationActivity; this
        // activity is not finished here.
        permissionsText.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        Intent proceedIntent = new Intent(this, ActivationActivity.class);
        startActivity(proceedIntent);
    }

    public void btCloseStartActivity_Click(View view) {

        exitApp();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);

        permissionsText = findViewById(R.id.tvPermissions);
        closeButton = findViewById(R.id.btCloseStartActivity);
        permissionsText.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);

        // Сброс признака закрытия стартового окна программы
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Cleared on every create, so a flag left true from an earlier run cannot close the new
        // start screen on its first onResume. apply updates the in-memory value at once, before
        // onResume reads it.
        prefsEditor.putBoolean("close_start_activities", false);
        prefsEditor.apply();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ensurePermissions(new String[]{Manifest.permission.READ_PHONE_STATE})) {
                proceedToActivation();
            }
        } else {
            proceedToActivation();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The request code is not checked; here only ensurePermissions issues requests, with code
        // 10.
        if (allGranted(grantResults)) {
            proceedToActivation();
        } else {
            // Выводим сообщение о необходимости выдачи разрешений
            permissionsText.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, such as after the activation screen closes, and
        // leaves only when the flag has been set to true.
        if (prefs.getBoolean("close_start_activities", false)) {
            finish();
        }
    }

    /**
     * PERMISSION_DENIED fails the check, and so does an empty array from an interrupted request.
     */
    public boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            // Any value other than PERMISSION_DENIED counts as granted.
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return grantResults.length > 0;
    }

}
