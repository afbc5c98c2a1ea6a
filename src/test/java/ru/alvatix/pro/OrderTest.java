/*
 * Walks order taking through the real screens: the documents list, the order screen, the client
 * and product pickers, the extra data screen and the quantity dialog. The screens pass data
 * through the "settings" prefs and the database. After a child screen closes, the test pauses and
 * resumes the order screen so it rereads them, then checks the stored Docs, Orders and Gps rows.
 * Each test starts with agent id A7 and freshly imported reference data.
 */
package ru.alvatix.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.alvatix.pro.TestData.answer;
import static ru.alvatix.pro.TestData.click;
import static ru.alvatix.pro.TestData.clickRow;
import static ru.alvatix.pro.TestData.enterQuantity;
import static ru.alvatix.pro.TestData.next;
import static ru.alvatix.pro.TestData.prefs;
import static ru.alvatix.pro.TestData.rows;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.widget.TextView;

import com.google.android.gms.location.LocationResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    @Before
    public void setUp() throws Exception {
        // The agent id is set before the import, because the new document id below starts with it.
        prefs().edit().putString("agent_id", "A7").apply();
        TestData.importReferenceData();
    }

    @Test
    public void newOrderIsTakenAndSaved() {
        DocsViewerActivity docs = Robolectric.setupActivity(DocsViewerActivity.class);
        // The tap creates the document id and stores it as current_unique_id before the order
        // screen starts.
        click(docs, "Новый заказ");
        String docId = prefs().getString("current_unique_id", "");
        assertTrue(docId.startsWith("A7"));

        // The order screen receives the exact intent that the documents list sent.
        ActivityController<TempDocActivity> order = Robolectric.buildActivity(TempDocActivity.class,
                TestData.started(docs, TempDocActivity.class)).setup();
        TempDocActivity doc = order.get();
        // The client picker opens first: group "Магазины", then the client "Ромашка".
        ClientsViewerActivity groups = next(doc, ClientsViewerActivity.class);
        clickRow(groups, 0);
        ClientsViewerActivity shops = next(groups, ClientsViewerActivity.class);
        clickRow(shops, 1);
        // The positive answer confirms the client in its dialog and closes the picker.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shops.isFinishing());
        // Pausing and resuming makes the order screen show the client that the picker stored in
        // the prefs.
        order.pause().resume();
        assertEquals("Ромашка", ((TextView) doc.findViewById(R.id.tvClient)).getText().toString());
        // Ромашка brings its own price list, "Опт", which the screen names here.
        assertEquals("Прайс-лист: Опт", ((TextView) doc.findViewById(R.id.priceListInfo)).getText().toString());

        // Products: group "Напитки", then "Квас" with quantity 3 at the wholesale price 90.
        click(doc, "Товары");
        ProductViewerActivity catalog = next(doc, ProductViewerActivity.class);
        clickRow(catalog, 0);
        ProductViewerActivity drinks = next(catalog, ProductViewerActivity.class);
        clickRow(drinks, 1);
        enterQuantity(drinks, "3");
        // 3 × 90 = 270.00, the running total shown in the picker.
        assertEquals("270.00", ((TextView) drinks.findViewById(R.id.tvTotalSum)).getText().toString());
        click(drinks, "Назад");
        assertTrue(drinks.isFinishing());
        order.pause().resume();
        assertEquals("Квас", TestData.rowText(doc, 0, R.id.tvProductName));
        assertEquals("270.00", ((TextView) doc.findViewById(R.id.tvSumDoc)).getText().toString());
        // After two taps on the view showing 270.00, the document total shows the piece count
        // instead of the sum.
        click(doc, "270.00");
        click(doc, "270.00");
        assertEquals("3 шт.", ((TextView) doc.findViewById(R.id.tvSumDoc)).getText().toString());

        // Extra data: consignment, with documents, a comment.
        click(doc, "Доп.");
        ExtraDocActivity extra = next(doc, ExtraDocActivity.class);
        extra.findViewById(R.id.radio_consig).performClick();
        extra.findViewById(R.id.radio_with_docs).performClick();
        ((TextView) extra.findViewById(R.id.etComment)).setText("к обеду");
        // Готово stores the choices in the prefs; the resume that follows lets the order screen
        // read them.
        click(extra, "Готово");
        order.pause().resume();

        click(doc, "Закрыть");
        // Confirming the close writes the document. The expected Docs row holds client c1, total
        // 270.00, consignment 1, with documents 1, the comment and price list 2.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(doc.isFinishing());
        assertEquals(Collections.singletonList(docId + "|c1|Ромашка|270.00|1|1|к обеду|2"),
                rows("select idUnique, clientId, clientName, sum, consig, with_docs, comment, pricelist from Docs"));
        // One Orders row: three units of p1.
        assertEquals(Arrays.asList(docId + "|p1|3"), rows("select idUnique, productId, quantity from Orders"));
    }

    @Test
    public void extraChoiceMadeBeforeARotationIsSaved() {
        // Checks that a radio choice survives the screen being rebuilt.
        ActivityController<ExtraDocActivity> controller = Robolectric.buildActivity(ExtraDocActivity.class).setup();
        controller.get().findViewById(R.id.radio_nal).performClick();
        // recreate destroys the activity and builds it again from its saved state, as a rotation
        // does.
        controller.recreate();
        click(controller.get(), "Готово");
        // radio_nal stores false in doc_payment_type; the default true would show that the choice
        // was lost.
        assertFalse(prefs().getBoolean("doc_payment_type", true));
    }

    /**
     * Builds an order screen with two units of p1 already in the products table and client c2 set
     * in the prefs; the resume makes the screen read them. It returns the controller so tests can
     * drive the screen's lifecycle.
     */
    private ActivityController<TempDocActivity> orderWithKvass() {
        new ProductsTable(RuntimeEnvironment.getApplication()).setQuantity("p1", 2);
        ActivityController<TempDocActivity> order = Robolectric.buildActivity(TempDocActivity.class).setup();
        prefs().edit().putString("current_client_id", "c2").putString("current_client_name", "Василёк").apply();
        order.pause().resume();
        return order;
    }

    @Test
    public void linesAreEditedAndDeletedFromTheirMenu() {
        TempDocActivity doc = orderWithKvass().get();
        // The list row id of the first line, which the context menu items carry.
        long kvass = doc.getListView().getItemIdAtPosition(0);
        doc.onContextItemSelected(TestData.menuItem(R.id.menu_edit, kvass));
        // The edit item opens the quantity dialog; 7 units at 100 each make 700.00, the price this
        // order uses for p1.
        enterQuantity(doc, "7");
        assertEquals("700.00", ((TextView) doc.findViewById(R.id.tvSumDoc)).getText().toString());
        doc.onContextItemSelected(TestData.menuItem(R.id.menu_delete, kvass));
        answer(DialogInterface.BUTTON_POSITIVE);
        // After the confirmed delete the list is empty and the total drops to 0.00.
        assertEquals(0, doc.getListView().getAdapter().getCount());
        assertEquals("0.00", ((TextView) doc.findViewById(R.id.tvSumDoc)).getText().toString());
    }

    @Test
    public void positionFromPlayServicesLandsInTheDocumentAndTrack() {
        // With GPS and geotracking on, the screen asks for the fine location permission as it
        // starts.
        prefs().edit().putBoolean("use_gps", true).putBoolean("use_geotracking", true).apply();
        ActivityController<TempDocActivity> order = orderWithKvass();
        TempDocActivity doc = order.get();
        assertTrue(Arrays.asList(shadowOf(doc).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is given in the shadow and then delivered through the result callback with
        // request code 101, in place of the user's answer.
        doc.onRequestPermissionsResult(101, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The condition holds at once, so this only runs the main looper, letting the work posted
        // by the grant finish.
        TestData.waitFor(() -> true);

        Location location = new Location("gps");
        location.setLatitude(55.75);
        location.setLongitude(37.61);
        // A fix is fed straight to the callback; its latitude goes into the prefs as text.
        doc.locationCallback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        assertEquals("55.75", prefs().getString("latitude", ""));

        click(doc, "Закрыть");
        answer(DialogInterface.BUTTON_POSITIVE);
        // The document and the track row both take the last position; the track row names the
        // client and the order sum, 2 × 100 = 200.00.
        assertEquals("[c2|55.75|37.61]", rows("select clientId, latitude, longitude from Docs").toString());
        assertEquals("[Василёк (заказ на сумму 200.00)|55.75|37.61]", rows("select clientName, latitude, longitude from Gps").toString());
    }

    @Test
    public void clientDiscountAppliesWhenDiscountsAreOn() {
        // Price type 2 makes p1 cost 90, the client discount is 10%, and price_changed is set just
        // as a client pick leaves it.
        prefs().edit().putBoolean("cb_discounts", true).putBoolean("client_selected", true).putString("current_pricetype", "2")
                .putInt("current_client_discount", 10).putBoolean("price_changed", true).apply();
        new ProductsTable(RuntimeEnvironment.getApplication()).setQuantity("p1", 2);
        TempDocActivity doc = Robolectric.buildActivity(TempDocActivity.class).setup().get();
        assertEquals("Скидка: 10%", ((TextView) doc.findViewById(R.id.tvDiscount)).getText().toString());
        // 2 × 90 = 180.00, less 10%, gives 162.00.
        assertEquals("162.00", ((TextView) doc.findViewById(R.id.tvSumDoc)).getText().toString());
    }
}
