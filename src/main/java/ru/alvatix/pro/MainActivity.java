/*
 * Main menu screen that records act_done in the private "settings" preferences when it is created
 * and checks that flag again on every resume, sending the user back to ActivationActivity once it
 * has been cleared. The three button handlers only start the documents, exchange and settings
 * screens.
 */
package ru.alvatix.pro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Main menu, opened by ActivationActivity once the stored key matches. It marks act_done, so that
 * Back leaves the app through the activation and start screens. When another screen clears
 * act_done (licence ended, clock set back), the activation screen opens again.
 */
public class MainActivity extends AppCompatActivity {

    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // apply() updates the in-memory preferences at once, so the check in onResume, which
        // always follows onCreate, sees true on the first resume.
        prefs.edit().putBoolean("act_done", true).apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!prefs.getBoolean("act_done", false)) {
            // CLEAR_TOP reuses the activation screen already in the task and removes the
            // activities above it, and finish() also closes this menu, so Back cannot return to
            // it.
            startActivity(new Intent(this, ActivationActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        }
    }

    public void btDocuments_Click(View view) {
        startActivity(new Intent(this, DocsViewerActivity.class));
    }

    public void btExchange_Click(View view) {
        startActivity(new Intent(this, ExchangeActivity.class));
    }

    public void btSettings_Click(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }
}
