/*
 * Robolectric tests of the main menu and the documents screens: the list with its day headers,
 * date range and total, and deleting, copying, editing and viewing a document. setUp loads the
 * reference data and sets agent_id A7. It then inserts three documents: D1 for today, Ромашка,
 * 380.00, with lines p1×3 and p2×2; D2 for today, Василёк, 60.50, with p2×1; and D0 on an earlier
 * date, 100.00, with no lines. The list shows only today unless a stored range says otherwise.
 */
package ru.alvatix.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.alvatix.pro.TestData.answer;
import static ru.alvatix.pro.TestData.click;
import static ru.alvatix.pro.TestData.clickRow;
import static ru.alvatix.pro.TestData.menuItem;
import static ru.alvatix.pro.TestData.next;
import static ru.alvatix.pro.TestData.prefs;
import static ru.alvatix.pro.TestData.rowText;
import static ru.alvatix.pro.TestData.rows;

import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DocsTest {

    /**
     * insertDoc takes both the dd-MM-yyyy text and the yyyyMMdd number, so both forms of today are
     * built once per test instance.
     */
    private final String today = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
    private final int intToday = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()));

    @Before
    public void setUp() throws Exception {
        TestData.importReferenceData();
        prefs().edit().putString("agent_id", "A7").apply();
        DocsTable docs = new DocsTable(RuntimeEnvironment.getApplication());
        OrdersTable orders = new OrdersTable(RuntimeEnvironment.getApplication());
        docs.insertDoc("D1", "09:00", "09:10", today, intToday, "c1", "Ромашка", "380.00", "0", "1", "утро", "2", "", "");
        orders.insertOrder("D1", "p1", 3);
        orders.insertOrder("D1", "p2", 2);
        docs.insertDoc("D2", "11:00", "11:10", today, intToday, "c2", "Василёк", "60.50", "0", "0", "", "1", "", "");
        orders.insertOrder("D2", "p2", 1);
        docs.insertDoc("D0", "12:00", "12:10", "01-02-2020", 20200201, "c2", "Василёк", "100.00", "0", "0", "", "1", "", "");
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void mainMenuOpensTheScreensAndReturnsToActivation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity menu = controller.get();
        // Building the menu alone is enough to set act_done.
        assertTrue(prefs().getBoolean("act_done", false));
        click(menu, "Документы");
        TestData.started(menu, DocsViewerActivity.class);
        click(menu, "Обмен данными");
        TestData.started(menu, ExchangeActivity.class);
        click(menu, "Настройки");
        TestData.started(menu, SettingsActivity.class);

        // Clearing act_done and resuming sends the menu back to activation and finishes it, as its
        // onResume check does.
        prefs().edit().putBoolean("act_done", false).apply();
        controller.pause().resume();
        TestData.started(menu, ActivationActivity.class);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void listShowsTodayWithDayHeaderAndTotal() {
        DocsViewerActivity list = Robolectric.setupActivity(DocsViewerActivity.class);
        // Only D1 and D2 fall on today, so the list has two rows and the total is 380.00 + 60.50 =
        // 440.50.
        assertEquals(2, list.getListView().getAdapter().getCount());
        // The header shows the date with dots in place of dashes and counts that day's documents.
        assertEquals(today.replace("-", ".") + " (2 документа)", rowText(list, 0, R.id.dateSectionHeaderView));
        assertEquals("Ромашка", rowText(list, 0, R.id.tvDocClientName));
        assertEquals("Итого: 440.50", text(list, R.id.tvGrandTotal));
    }

    @Test
    public void dateRangeIsStoredAndAnEndBeforeTheStartIsRefused() {
        ActivityController<DocsViewerActivity> controller = Robolectric.buildActivity(DocsViewerActivity.class).setup();
        click(controller.get(), "Период: ");
        DatePickerActivity picker = next(controller.get(), DatePickerActivity.class);
        ((DatePicker) picker.findViewById(R.id.datePicker2)).updateDate(2019, 0, 1);
        click(picker, "Выбрать");
        // With the end picker set before the start, the picker stays open and shows a toast
        // instead.
        assertFalse(picker.isFinishing());
        assertEquals("Недопустимый диапазон дат!", ShadowToast.getTextOfLatestToast());

        ((DatePicker) picker.findViewById(R.id.datePicker1)).updateDate(2020, 0, 1);
        ((DatePicker) picker.findViewById(R.id.datePicker2)).updateDate(2030, 11, 31);
        click(picker, "Выбрать");
        assertTrue(picker.isFinishing());
        // The chosen start is stored both as yyyyMMdd number text and as dd-MM-yyyy.
        assertEquals("20200101", prefs().getString("int_date_from", ""));
        assertEquals("01-01-2020", prefs().getString("date_from", ""));
        // The list reloads on resume, and the wider range now takes in D0, giving three rows and
        // 440.50 + 100.00 = 540.50.
        controller.pause().resume();
        assertEquals(3, controller.get().getListView().getAdapter().getCount());
        assertEquals("Итого: 540.50", text(controller.get(), R.id.tvGrandTotal));
    }

    @Test
    public void deleteAsksThenRemovesTheDocumentAndItsLines() {
        DocsViewerActivity list = Robolectric.setupActivity(DocsViewerActivity.class);
        clickRow(list, 0);
        list.onContextItemSelected(menuItem(R.id.menu_delete, 0));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Row 0 is D1, so deleting it removes its document and both of its order lines, leaving D2
        // with its single line and D0.
        assertEquals("[D2, D0]", rows("select idUnique from Docs").toString());
        assertEquals("[D2|p2|1]", rows("select idUnique, productId, quantity from Orders").toString());
        assertEquals(1, list.getListView().getAdapter().getCount());
    }

    @Test
    public void copyMakesTodaysDocumentWithTheSameLinesUnlessDenied() {
        // With cb_deny_copy set, copying is refused with a toast and no document is added.
        prefs().edit().putBoolean("cb_deny_copy", true).apply();
        DocsViewerActivity denied = Robolectric.setupActivity(DocsViewerActivity.class);
        clickRow(denied, 0);
        denied.onContextItemSelected(menuItem(R.id.menu_copy, 0));
        assertEquals("Действие запрещено!", ShadowToast.getTextOfLatestToast());
        assertEquals(3, rows("select * from Docs").size());

        prefs().edit().putBoolean("cb_deny_copy", false).apply();
        DocsViewerActivity list = Robolectric.setupActivity(DocsViewerActivity.class);
        clickRow(list, 0);
        list.onContextItemSelected(menuItem(R.id.menu_copy, 0));
        // The copy's id starts with the agent_id A7 set in setUp, which tells it apart from D0, D1
        // and D2.
        String copy = rows("select idUnique from Docs where idUnique like 'A7%'").get(0);
        // The copy keeps D1's client, sum and pricelist but takes today's date and repeats both
        // lines, so the total becomes 440.50 + 380.00 = 820.50.
        assertEquals("[c1|Ромашка|380.00|" + today + "|2]",
                rows("select clientId, clientName, sum, date, pricelist from Docs where idUnique = '" + copy + "'").toString());
        assertEquals("[p1|3, p2|2]", rows("select productId, quantity from Orders where idUnique = '" + copy + "'").toString());
        assertEquals("Итого: 820.50", text(list, R.id.tvGrandTotal));
    }

    /** The first listed document (D1) opened from its menu for editing. */
    private static EditDocActivity editFirstDocument() {
        DocsViewerActivity list = Robolectric.setupActivity(DocsViewerActivity.class);
        clickRow(list, 0);
        list.onContextItemSelected(menuItem(R.id.menu_edit, 0));
        return next(list, EditDocActivity.class);
    }

    @Test
    public void editRestoresChangesAndSavesInPlace() {
        EditDocActivity edit = editFirstDocument();
        assertEquals("Ромашка", text(edit, R.id.tvClient));
        assertEquals("Прайс-лист: Опт", text(edit, R.id.priceListInfo));
        assertEquals(2, edit.getListView().getAdapter().getCount());
        assertEquals("380.00", text(edit, R.id.tvSumDoc));

        // Position 0 is the p1 line, as the saved quantities below confirm.
        long kvass = edit.getListView().getItemIdAtPosition(0);
        edit.onContextItemSelected(menuItem(R.id.menu_edit, kvass));
        TestData.enterQuantity(edit, "5");
        // The totals give p1 a price of 90 and the p2 line a sum of 110, so raising p1 from 3 to 5
        // gives 5 × 90 + 110 = 560.00.
        assertEquals("560.00", text(edit, R.id.tvSumDoc));
        click(edit, "Закрыть");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(edit.isFinishing());
        // A yes answer on close saves into D1 itself: the sum and lines change, the comment stays,
        // and no fourth document appears.
        assertEquals("[560.00|утро|1]", rows("select sum, comment, with_docs from Docs where idUnique = 'D1'").toString());
        assertEquals("[p1|5, p2|2]", rows("select productId, quantity from Orders where idUnique = 'D1'").toString());
        assertEquals(3, rows("select * from Docs").size());
    }

    @Test
    public void editWithEveryLineDeletedKeepsTheSavedOrder() {
        EditDocActivity edit = editFirstDocument();
        for (int i = 0; i < 2; i++) {
            edit.onContextItemSelected(menuItem(R.id.menu_delete, edit.getListView().getItemIdAtPosition(0)));
            answer(DialogInterface.BUTTON_POSITIVE);
        }
        click(edit, "Закрыть");
        answer(DialogInterface.BUTTON_POSITIVE);
        // Removing every line on screen and then saving leaves D1's stored sum and order lines as
        // they were.
        assertEquals("[380.00]", rows("select sum from Docs where idUnique = 'D1'").toString());
        assertEquals("[p1|3, p2|2]", rows("select productId, quantity from Orders where idUnique = 'D1'").toString());
    }

    @Test
    public void viewShowsTheLinesTotalAndPieces() {
        DocsViewerActivity list = Robolectric.setupActivity(DocsViewerActivity.class);
        clickRow(list, 0);
        list.onContextItemSelected(menuItem(R.id.menu_view, 0));
        ViewDocActivity view = next(list, ViewDocActivity.class);
        assertEquals(2, view.getListView().getAdapter().getCount());
        assertEquals("Морс", rowText(view, 1, R.id.tvProductName));
        assertEquals("110.00", rowText(view, 1, R.id.tvTempDocSum));
        assertEquals("380.00", text(view, R.id.tvSumDoc));
        // Clicking the sum switches it to the piece count, 3 + 2 = 5.
        click(view, "380.00");
        assertEquals("5 шт.", text(view, R.id.tvSumDoc));
        click(view, "Закрыть");
        assertTrue(view.isFinishing());
        // After viewing, the quantities in Products sum to zero, so viewing leaves none of them
        // behind.
        assertEquals("[0]", rows("select sum(quantity) from Products").toString());
    }
}
