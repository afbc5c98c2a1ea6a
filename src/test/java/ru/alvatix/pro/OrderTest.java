package ru.alvatix.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.alvatix.pro.TestData.answer;
import static ru.alvatix.pro.TestData.click;
import static ru.alvatix.pro.TestData.clickRow;
import static ru.alvatix.pro.TestData.enterQuantity;
import static ru.alvatix.pro.TestData.next;
import static ru.alvatix.pro.TestData.prefs;
import static ru.alvatix.pro.TestData.rows;

import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    @Before
    public void setUp() throws Exception {
        prefs().edit().putString("agent_id", "A7").apply();
        TestData.importReferenceData();
    }

    @Test
    public void newOrderIsTakenAndSaved() {
        DocsViewerActivity docs = Robolectric.setupActivity(DocsViewerActivity.class);
        click(docs, "Новый заказ");
        String docId = prefs().getString("current_unique_id", "");
        assertTrue(docId.startsWith("A7"));

        ActivityController<TempDocActivity> order = Robolectric.buildActivity(TempDocActivity.class,
                TestData.started(docs, TempDocActivity.class)).setup();
        TempDocActivity doc = order.get();
        // The client picker opens first: group "Магазины", then the client "Ромашка".
        ClientsViewerActivity groups = next(doc, ClientsViewerActivity.class);
        clickRow(groups, 0);
        ClientsViewerActivity shops = next(groups, ClientsViewerActivity.class);
        clickRow(shops, 1);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shops.isFinishing());
        order.pause().resume();
        assertEquals("Ромашка", ((TextView) doc.findViewById(R.id.tvClient)).getText().toString());
        assertEquals("Прайс-лист: Опт", ((TextView) doc.findViewById(R.id.priceListInfo)).getText().toString());

        // Products: group "Напитки", then "Квас" with quantity 3 at the wholesale price 90.
        click(doc, "Товары");
        ProductViewerActivity catalog = next(doc, ProductViewerActivity.class);
        clickRow(catalog, 0);
        ProductViewerActivity drinks = next(catalog, ProductViewerActivity.class);
        clickRow(drinks, 1);
        enterQuantity(drinks, "3");
        assertEquals("270.00", ((TextView) drinks.findViewById(R.id.tvTotalSum)).getText().toString());
        click(drinks, "Назад");
        assertTrue(drinks.isFinishing());
        order.pause().resume();
        assertEquals("Квас", TestData.rowText(doc, 0, R.id.tvProductName));
        assertEquals("270.00", ((TextView) doc.findViewById(R.id.tvSumDoc)).getText().toString());
        click(doc, "270.00");
        click(doc, "270.00");
        assertEquals("3 шт.", ((TextView) doc.findViewById(R.id.tvSumDoc)).getText().toString());

        // Extra data: consignment, with documents, a comment.
        click(doc, "Доп.");
        ExtraDocActivity extra = next(doc, ExtraDocActivity.class);
        extra.findViewById(R.id.radio_consig).performClick();
        extra.findViewById(R.id.radio_with_docs).performClick();
        ((TextView) extra.findViewById(R.id.etComment)).setText("к обеду");
        click(extra, "Готово");
        order.pause().resume();

        click(doc, "Закрыть");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(doc.isFinishing());
        assertEquals(Collections.singletonList(docId + "|c1|Ромашка|270.00|1|1|к обеду|2"),
                rows("select idUnique, clientId, clientName, sum, consig, with_docs, comment, pricelist from Docs"));
        assertEquals(Arrays.asList(docId + "|p1|3"), rows("select idUnique, productId, quantity from Orders"));
    }
}
