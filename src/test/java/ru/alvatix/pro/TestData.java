/*
 * Gathers the steps the tests use to act as a user under Robolectric: tapping views by label,
 * tapping list rows, pressing quantity keys, answering dialogs and following started intents.
 * After each action the main looper is idled, so posted work runs before the next assertion. It
 * also reads the app's "settings" prefs and runs SQL on the app's database for checks. Reference
 * data is loaded by copying the bundled import file and running the exchange screen's file-mode
 * download.
 */
package ru.alvatix.pro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers shared by the tests: the settings prefs, waiting for AsyncTasks, the reference data. */
final class TestData {

    private TestData() {
    }

    static SharedPreferences prefs() {
        // This is the same prefs file that the app's screens read and write.
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds; AsyncTasks work on real threads. */
    static void waitFor(BooleanSupplier condition) {
        // Waits at most 20 seconds; after that the assertion fails the test.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round runs the work that background threads posted to the main thread, then
            // sleeps 10 ms to give those threads time.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle runs whatever was posted just as the condition became true; when the
        // condition holds from the start, this is the only work done.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts the test import file where the app downloads it. */
    static File placeImportFile() throws Exception {
        // The copy goes to importSM.xml in the files folder, where the download step picks it up;
        // REPLACE_EXISTING lets several calls in one run succeed.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "importSM.xml");
        try (InputStream in = TestData.class.getResourceAsStream("/importSM.xml")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** Exchange in file mode, download, until the log shows the given end. */
    static ExchangeActivity fileModeDownload(String end) {
        ExchangeActivity exchange = Robolectric.setupActivity(ExchangeActivity.class);
        // Position 1 of the mode spinner is file mode.
        exchange.modeSpinner.setSelection(1);
        click(exchange, "Загрузить справочники");
        // The log view's text is polled until it contains the expected end line, so a failing
        // import ends in the 20-second timeout.
        waitFor(() -> exchange.infoView.getText().toString().contains(end));
        return exchange;
    }

    /** Loads the reference data as a user does: Exchange, file mode, download. */
    static void importReferenceData() throws Exception {
        placeImportFile();
        ExchangeActivity exchange = fileModeDownload("Загрузка базы данных завершена");
        // The log must begin with the start line, showing that the download ran from its
        // beginning.
        assertTrue(exchange.infoView.getText().toString().startsWith("Начато обновление справочников"));
    }

    /** Clicks the view that shows this text, as a user taps a labelled button. */
    static void click(Activity activity, String text) {
        // The first pass looks for a TextView with exactly this text and its own click listener;
        // failing that, any TextView with the text is taken and the search climbs to its first
        // ancestor with a click listener.
        View view = find(activity.getWindow().getDecorView(), text, true);
        if (view == null) {
            // A label inside a tappable row: the row takes the tap.
            view = find(activity.getWindow().getDecorView(), text, false);
            while (view != null && !view.hasOnClickListeners()) view = (View) view.getParent();
        }
        // Fails when no view shows the text, or when performClick reports that no listener handled
        // the tap.
        assertTrue("no view shows " + text, view != null && view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text, boolean clickable) {
        // The search runs depth-first in child order and the first match wins, so a label shown
        // twice resolves to the earlier one in the tree. With clickable false, any TextView with
        // the text matches.
        if (view instanceof TextView && (view.hasOnClickListeners() || !clickable)
                && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, clickable);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps a row of a list screen. */
    static void clickRow(ListActivity activity, int position) {
        ListView list = activity.getListView();
        // Builds the row view with no recycled view and clicks through the list, so the activity's
        // item click handler receives the row position and its adapter id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Text of a view of a list row. */
    static String rowText(ListActivity activity, int position, int viewId) {
        ListView list = activity.getListView();
        // A fresh row view is bound on each call, so the text comes from the adapter's data rather
        // than from a view on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText().toString();
    }

    /** The next started intent for that screen, passing over others (permission requests). */
    static Intent started(Activity from, Class<? extends Activity> type) {
        Intent intent;
        do {
            // Each call consumes the next queued start; intents for other screens, or with no
            // component, are dropped.
            intent = shadowOf(from).getNextStartedActivity();
            // When the queue is empty the loop fails with the screen's name.
            assertTrue("not started: " + type.getSimpleName(), intent != null);
        } while (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Starts the screen that the given one opened. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Creates, starts and resumes the screen with that intent, so its extras reach it.
        return Robolectric.buildActivity(type, started(from, type)).setup().get();
    }

    /** Presses a key of the quantity keyboard with a touch, as a finger does. */
    static void pressKey(QuantityDialog dialog, int code) {
        for (Keyboard.Key key : dialog.keyboard.getKeys()) {
            // A key matches on its first code only.
            if (key.codes[0] == code) {
                // The touch lands in the middle of the key, worked out from its position and size
                // in keyboard coordinates.
                float x = key.x + key.width / 2f, y = key.y + key.height / 2f;
                long now = SystemClock.uptimeMillis();
                dialog.keyboardView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                // A down event and an up event 50 ms later, at the same point, form a tap that the
                // keyboard view reports as a key press.
                dialog.keyboardView.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no key " + code);
    }

    /** Types a quantity into the open dialog and confirms it. */
    static void enterQuantity(Activity activity, String digits) {
        // Idling first lets the dialog fragment opened by the last tap attach before it is looked
        // up by the tag "dlg".
        shadowOf(Looper.getMainLooper()).idle();
        QuantityDialog dialog = (QuantityDialog) activity.getFragmentManager().findFragmentByTag("dlg");
        // Each digit character maps to its key code, for example '3' - '0' = 3.
        for (char c : digits.toCharArray()) pressKey(dialog, c - '0');
        pressKey(dialog, 55005);
    }

    /** The rows of a query, each row's columns joined by "|". */
    static List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        // A separate helper opens the app's database for each query, and the database is closed
        // afterwards.
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                // Each column is read as a string; a NULL column comes out as the text "null"
                // through append.
                for (int i = 0; i < c.getColumnCount(); i++) row.append(i > 0 ? "|" : "").append(c.getString(i));
                rows.add(row.toString());
            }
        }
        db.close();
        return rows;
    }

    /** Presses a button of the dialog shown last (framework or AppCompat). */
    static void answer(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The framework and AppCompat AlertDialogs are different classes, so the dialog shown is
        // cast to its own type; any other dialog type fails the cast.
        Button view = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(button);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A context menu item chosen on a list row with this row id. */
    static MenuItem menuItem(int id, long rowId) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // Only the row id carries meaning here: the view is null and the position is 0, so
                // the menu handlers must go by the id.
                return new AdapterView.AdapterContextMenuInfo(null, 0, rowId);
            }
        };
    }

    /** Types into the text field of the dialog shown last and presses its positive button. */
    static void typeIntoDialog(String text) {
        // Takes the first EditText found depth-first in the dialog's window.
        EditText input = findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        input.setText(text);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
