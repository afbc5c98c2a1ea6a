/*
 * Drives the client and product pickers over the imported reference data. A client pick ends in a
 * confirmation dialog whose positive button writes the client, its price type and its discount to
 * the "settings" prefs, then closes the picker. Product rows open the quantity dialog, whose keys
 * write quantities into the Products table. The starting point of each picker is chosen through
 * the prefs before the screen is created.
 */
package ru.alvatix.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.alvatix.pro.TestData.answer;
import static ru.alvatix.pro.TestData.click;
import static ru.alvatix.pro.TestData.clickRow;
import static ru.alvatix.pro.TestData.next;
import static ru.alvatix.pro.TestData.prefs;
import static ru.alvatix.pro.TestData.pressKey;
import static ru.alvatix.pro.TestData.rowText;
import static ru.alvatix.pro.TestData.rows;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    @Before
    public void setUp() throws Exception {
        TestData.importReferenceData();
    }

    private static String dialogMessage() {
        // Reads the message text of the dialog shown last; ShadowDialog records dialogs as they
        // are shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void clientSearchByCyrillicNameStoresTheClientAndItsPriceList() {
        ClientsViewerActivity clients = Robolectric.setupActivity(ClientsViewerActivity.class);
        ((EditText) clients.findViewById(R.id.etSearchClient)).setText("ромаш");
        // The lower-case part of the name typed above is enough, so the search matches the
        // Cyrillic name whatever its case.
        click(clients, "Найти");
        assertEquals(1, clients.getListView().getAdapter().getCount());
        clickRow(clients, 0);
        // The confirmation lists the client's discount and address. The price list spinner is
        // locked because this client brings its own list.
        assertTrue(dialogMessage().contains("СКИДКА: 10%"));
        assertTrue(dialogMessage().contains("АДРЕС: ул. Ленина, 1"));
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.spinner).isEnabled());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("c1", prefs().getString("current_client_id", ""));
        assertEquals("2", prefs().getString("current_pricetype", ""));
        assertEquals(10, prefs().getInt("current_client_discount", 0));
        // price_changed is raised along with the new price type.
        assertTrue(prefs().getBoolean("price_changed", false));
        assertTrue(clients.isFinishing());
    }

    @Test
    public void clientWithoutPriceListGetsTheOneChosen() {
        // With g1 as the current group, the picker lists that group's contents, with a subgroup
        // first.
        prefs().edit().putString("current_client_group", "g1").apply();
        ClientsViewerActivity shops = Robolectric.setupActivity(ClientsViewerActivity.class);
        assertEquals("Рынки", rowText(shops, 0, R.id.tvClientName));
        // Row 2 is client c2, which has no price list of its own, so the spinner is enabled.
        clickRow(shops, 2);
        Spinner spinner = ShadowDialog.getLatestDialog().findViewById(R.id.spinner);
        assertTrue(spinner.isEnabled());
        spinner.setSelection(1);
        // The spinner reports its selection through a posted callback; idling runs that callback
        // before the dialog is confirmed.
        shadowOf(Looper.getMainLooper()).idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("c2", prefs().getString("current_client_id", ""));
        assertEquals("g1", prefs().getString("current_client_group", ""));
        assertEquals("2", prefs().getString("current_pricetype", ""));
        // Choosing the list at spinner position 1 stores price type 2 and rewrites the product
        // prices: p1 90, p2 55, p3 70. Rows with groupFlag 0 are the products.
        assertEquals("[p1|90, p2|55, p3|70]", rows("select productID, price from Products where groupFlag = 0").toString());
    }

    @Test
    public void mapIconOpensTheClientsPointOnAMap() {
        // GPS and maps are switched on so that the row icons react to taps.
        prefs().edit().putString("current_client_group", "g1").putBoolean("use_gps", true).putBoolean("use_google_maps", true).apply();
        ClientsViewerActivity shops = Robolectric.setupActivity(ClientsViewerActivity.class);
        ListView list = shops.getListView();
        // Row 1's view is built first and handed to row 0 as a recycled view, so row 0 must bind
        // its own icon rather than keep the client's.
        View recycled = list.getAdapter().getView(1, null, list);
        list.getAdapter().getView(0, recycled, list).findViewById(R.id.icon).performClick();
        // Tapping the icon of the subgroup row starts nothing.
        assertEquals(null, shadowOf(shops).getNextStartedActivity());
        list.getAdapter().getView(2, null, list).findViewById(R.id.icon).performClick();
        // c2 has no coordinates, so its icon only shows a toast.
        assertEquals("Геокоординаты торговой точки отсутствуют в базе данных.", ShadowToast.getTextOfLatestToast());
        list.getAdapter().getView(1, null, list).findViewById(R.id.icon).performClick();
        // Ромашка's icon passes its point, the map type and the client name as extras.
        Intent map = TestData.started(shops, MapsActivity.class);
        assertEquals("55.75", map.getStringExtra("lat"));
        assertEquals("37.61", map.getStringExtra("lng"));
        assertEquals("hybrid", map.getStringExtra("mapType"));
        assertEquals("Ромашка", map.getStringExtra("client"));
        // Creating MapsActivity from that intent must show the map fragment.
        MapsActivity screen = Robolectric.buildActivity(MapsActivity.class, map).setup().get();
        View fragmentView = screen.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        assertTrue(fragmentView.isShown());
    }

    @Test
    public void productSearchHereOrEverywhere() {
        // Product id "0" opens the top of the catalogue.
        prefs().edit().putString("current_product_id", "0").apply();
        ProductViewerActivity catalog = Robolectric.setupActivity(ProductViewerActivity.class);
        assertEquals("Напитки", rowText(catalog, 0, R.id.tvName));
        ((EditText) catalog.findViewById(R.id.etSearchProduct)).setText("СОК");
        click(catalog, "Найти");
        // A search here looks only at the current level, where neither name matches.
        assertEquals(0, catalog.getListView().getAdapter().getCount());
        // The toggle widens the search to the whole catalogue, where one group and one product
        // match the upper-case query.
        catalog.searchToggle.performClick();
        click(catalog, "Найти");
        assertEquals(2, catalog.getListView().getAdapter().getCount());
        assertEquals("Соки", rowText(catalog, 0, R.id.tvName));
        assertEquals("Сок яблочный", rowText(catalog, 1, R.id.tvName));
    }

    @Test
    public void quantityKeysAndMultiInput() {
        // The picker starts inside group pg1: row 0 is a subgroup, row 1 is p1 and row 2 is p2.
        prefs().edit().putString("current_product_id", "pg1").apply();
        ActivityController<ProductViewerActivity> parent = Robolectric.buildActivity(ProductViewerActivity.class).setup();
        ProductViewerActivity drinks = parent.get();
        clickRow(drinks, 1);
        QuantityDialog dialog = (QuantityDialog) drinks.getFragmentManager().findFragmentByTag("dlg");
        pressKey(dialog, 7);
        // Key -5 removes the 7, which leaves the field empty.
        pressKey(dialog, -5);
        assertEquals("", dialog.quantityInput.getText().toString());
        pressKey(dialog, 4);
        // 55005 confirms, as it does in enterQuantity, and writes 4 to p1.
        pressKey(dialog, 55005);
        assertEquals("[p1|4]", rows("select productID, quantity from Products where quantity > 0").toString());
        clickRow(drinks, 1);
        pressKey((QuantityDialog) drinks.getFragmentManager().findFragmentByTag("dlg"), 9);
        // 9 followed by 55006 leaves the stored 4 unchanged, so this key closes the dialog without
        // saving.
        pressKey((QuantityDialog) drinks.getFragmentManager().findFragmentByTag("dlg"), 55006);
        assertEquals("[p1|4]", rows("select productID, quantity from Products where quantity > 0").toString());

        // The multi-mode button opens a second dialog tagged "dlg2"; idling lets the fragment
        // attach before it is looked up.
        drinks.findViewById(R.id.ivMultimode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        QuantityDialog multi = (QuantityDialog) drinks.getFragmentManager().findFragmentByTag("dlg2");
        pressKey(multi, 2);
        pressKey(multi, 55005);
        // In multi mode a row tap sets the chosen 2 at once, without a dialog, replacing p1's 4.
        clickRow(drinks, 1);
        clickRow(drinks, 2);
        assertEquals("[p1|2, p2|2]", rows("select productID, quantity from Products where quantity > 0").toString());

        // Row 0 is the subgroup, which opens another picker.
        clickRow(drinks, 0);
        ProductViewerActivity juices = next(drinks, ProductViewerActivity.class);
        click(juices, "Назад");
        assertTrue(juices.isFinishing());
        // After the child closes, the resumed parent finishes as well.
        parent.pause().resume();
        assertTrue(drinks.isFinishing());
    }
}
