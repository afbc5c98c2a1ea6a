/*
 * Robolectric tests of data exchange against a local FtpTestServer. They cover downloading and
 * loading the reference data and the messages for failed downloads. File mode must keep the old
 * data when its file is missing or broken. Other tests cover uploading orders and a GPX track,
 * file-mode upload, deletion behind the admin password, the licence countdown, expiry and renewal,
 * and the server check started from settings. setUp starts the server, configures the app for it
 * with the password "secret" and places importSM.xml in its import directory, and tearDown stops
 * it. The exchange runs in the background, so each test waits on the info log through waitFor.
 */
package ru.alvatix.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.alvatix.pro.TestData.answer;
import static ru.alvatix.pro.TestData.click;
import static ru.alvatix.pro.TestData.fileModeDownload;
import static ru.alvatix.pro.TestData.prefs;
import static ru.alvatix.pro.TestData.rows;
import static ru.alvatix.pro.TestData.waitFor;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {

    private FtpTestServer server;

    @Before
    public void setUp() throws Exception {
        server = new FtpTestServer();
        server.configureApp("secret");
        Files.copy(ExchangeTest.class.getResourceAsStream("/importSM.xml"), new File(server.root, "import/importSM.xml").toPath());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String log(ExchangeActivity exchange) {
        return exchange.infoView.getText().toString();
    }

    private static int count(String table) {
        // The first entry returned for a count query holds the count itself.
        return Integer.parseInt(rows("select count(*) from " + table).get(0));
    }

    @Test
    public void downloadFetchesAndLoadsReferenceData() {
        ExchangeActivity exchange = Robolectric.setupActivity(ExchangeActivity.class);
        click(exchange, "Загрузить справочники");
        waitFor(() -> log(exchange).contains("Загрузка базы данных завершена"));
        assertTrue(log(exchange).contains("Файл загружен."));
        // The sample file gives five clients and five products, and the pricelists keep their indx
        // order.
        assertEquals(5, count("Clients"));
        assertEquals(5, count("Products"));
        assertEquals("[Розница|0, Опт|1]", rows("select name, indx from Pricelists").toString());
        // Client names are also stored transliterated, here Ромашка as romashka.
        assertEquals("[romashka]", rows("select latinName from Clients where clientID = 'c1'").toString());
    }

    @Test
    public void downloadFailuresAreReportedAndLoadNothing() {
        // A wrong password fails the login, and the log reports why.
        server.configureApp("wrong");
        ExchangeActivity exchange = Robolectric.setupActivity(ExchangeActivity.class);
        click(exchange, "Загрузить справочники");
        waitFor(() -> log(exchange).contains("Произошла ошибка загрузки"));
        assertTrue(log(exchange).contains("Неправильный логин или пароль"));

        server.configureApp("secret");
        // A missing import directory fails after login, and nothing is loaded into Clients.
        prefs().edit().putString("ftp_dir_import", "missing").apply();
        ExchangeActivity again = Robolectric.setupActivity(ExchangeActivity.class);
        click(again, "Загрузить справочники");
        waitFor(() -> log(again).contains("Произошла ошибка загрузки"));
        assertTrue(log(again).contains("Ошибка входа в каталог missing"));
        assertEquals(0, count("Clients"));

        // An empty port setting fails with its own message.
        prefs().edit().putString("ftp_port", "").apply();
        ExchangeActivity noPort = Robolectric.setupActivity(ExchangeActivity.class);
        click(noPort, "Загрузить справочники");
        waitFor(() -> log(noPort).contains("Произошла ошибка загрузки"));
        assertTrue(log(noPort).contains("Неверно указан порт FTP сервера!"));
    }

    @Test
    public void fileModeKeepsTheOldDataWhenTheFileIsMissingOrBroken() throws Exception {
        TestData.importReferenceData();
        File file = TestData.placeImportFile();
        // With the import file deleted, the old five clients stay.
        assertTrue(file.delete());
        fileModeDownload("База данных не обновлена");
        assertEquals(5, count("Clients"));

        // A file cut off inside an ITEM tag is not loaded, and neither the new client nor
        // pricelist X replaces the old data.
        Files.write(file.toPath(), "<salesmaster>\n<pricelists>\n<ITEM type=\"1\" name=\"X\" />\n</pricelists>\n<catalog comment=\"clients\">\n<elements>\n<ITEM guid=\"c9\" name=\"Новый\" />\n<ITEM".getBytes(StandardCharsets.UTF_8));
        fileModeDownload("База данных не обновлена");
        assertEquals(5, count("Clients"));
        assertEquals("[Розница, Опт]", rows("select name from Pricelists").toString());

        // Lower-case item tags with their attributes on the next line load too.
        Files.write(file.toPath(), "<salesmaster>\n<catalog comment=\"clients\">\n<elements>\n<item\nguid=\"c9\" name=\"Новый\" />\n</elements>\n</catalog>\n</salesmaster>\n".getBytes(StandardCharsets.UTF_8));
        fileModeDownload("Загрузка базы данных завершена");
        // A successful file load replaces the clients, so only the new one is left.
        assertEquals("[Новый]", rows("select clientName from Clients").toString());
    }

    @Test
    public void uploadSendsOrdersAndTrack() throws Exception {
        String today = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
        int intToday = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()));
        new DocsTable(RuntimeEnvironment.getApplication()).insertDoc("D1", "10:00", "10:05", today, intToday,
                "c1", "Ромашка", "270.00", "1", "0", "", "2", "55.75", "37.61");
        new OrdersTable(RuntimeEnvironment.getApplication()).insertOrder("D1", "p1", 3);
        new GpsTable(RuntimeEnvironment.getApplication()).insertPoint(today, "10:00", intToday, "Ромашка", "55.75", "37.61");
        // Track saving is on, so the GPX file goes to the GPX directory as IVANOV.gpx.
        prefs().edit().putBoolean("save_gpx_tracks", true).putString("gpx_file_prefix", "IVANOV").putString("gpx_ftp_dir", "GPX").apply();

        ExchangeActivity exchange = Robolectric.setupActivity(ExchangeActivity.class);
        click(exchange, "Выгрузить документы");
        // The test waits for the GPX message and then expects the document count already logged.
        waitFor(() -> log(exchange).contains("Файл GPX успешно отправлен!"));
        assertTrue(log(exchange).contains("Выгружено 1 документов."));
        String export = new String(Files.readAllBytes(new File(server.root, "export/exportSM.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(export.contains("<document doc_id=\"D1\" client_id=\"c1\""));
        assertTrue(export.contains("<item id=\"p1\" qty=\"3\" />"));
        String gpx = new String(Files.readAllBytes(new File(server.root, "GPX/IVANOV.gpx").toPath()), StandardCharsets.UTF_8);
        // Characters from index 6 of dd-MM-yyyy are the year, which begins the waypoint's time.
        assertTrue(gpx.contains("<wpt lat=\"55.75\" lon=\"37.61\"><time>" + today.substring(6) + "-"));
    }

    @Test
    public void fileModeUploadOnlyWrites() {
        ExchangeActivity exchange = Robolectric.setupActivity(ExchangeActivity.class);
        // Spinner position 1 selects file mode, which writes exportSM.xml into the app's files
        // directory and sends nothing to the server.
        exchange.modeSpinner.setSelection(1);
        click(exchange, "Выгрузить документы");
        waitFor(() -> log(exchange).contains("Файл успешно сохранен!"));
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "exportSM.xml").exists());
        assertFalse(new File(server.root, "export/exportSM.xml").exists());
    }

    @Test
    public void deleteNeedsTheAdminPassword() {
        new DocsTable(RuntimeEnvironment.getApplication()).insertDoc("D1", "10:00", "10:05", "01-02-2026", 20260201,
                "c1", "Ромашка", "1.00", "0", "0", "", "1", "", "");
        new OrdersTable(RuntimeEnvironment.getApplication()).insertOrder("D1", "p1", 1);
        prefs().edit().putString("admin_password", "4321").apply();
        ExchangeActivity exchange = Robolectric.setupActivity(ExchangeActivity.class);

        click(exchange, "Удалить документы");
        // A wrong password deletes nothing; the right one below empties both Docs and Orders.
        TestData.typeIntoDialog("1111");
        assertEquals("Неверный пароль!", log(exchange));
        assertEquals(1, count("Docs"));

        click(exchange, "Удалить документы");
        TestData.typeIntoDialog("4321");
        assertEquals("Документы удалены.", log(exchange));
        assertEquals(0, count("Docs"));
        assertEquals(0, count("Orders"));
    }

    @Test
    public void licenceCountdownAndRefusedRenewal() {
        long now = System.currentTimeMillis() / 1000;
        prefs().edit().putString("license_type", "1").putBoolean("cb_autoprolong", false)
                .putLong("activation_time", now - 3 * 86400).apply();
        ExchangeActivity exchange = Robolectric.setupActivity(ExchangeActivity.class);
        assertEquals("Внимание! До окончания активации осталось 7 дней!", log(exchange));
        assertEquals(View.VISIBLE, exchange.reactivateButton.getVisibility());

        click(exchange, "Продлить активацию");
        // The renewal fails, and activation_time stays as it was.
        waitFor(() -> log(exchange).equals("Ошибка продления лицензии."));
        assertEquals(now - 3 * 86400, prefs().getLong("activation_time", 0));
    }

    @Test
    public void expiredLicenceClearsActivation() {
        prefs().edit().putString("license_type", "1").putBoolean("act_done", true).putString("keycode", "k")
                .putLong("activation_time", System.currentTimeMillis() / 1000 - 12 * 86400).apply();
        ExchangeActivity exchange = Robolectric.setupActivity(ExchangeActivity.class);
        assertTrue(exchange.isFinishing());
        assertFalse(prefs().getBoolean("act_done", true));
        assertEquals("", prefs().getString("keycode", null));
        assertEquals("license_end", prefs().getString("reset_reason", ""));
    }

    @Test
    public void serverTestFromSettingsChecksConnectAndLogin() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        click(settings, "Проверить сервер");
        TestActivity test = TestData.next(settings, TestActivity.class);
        // The check reports in numbered steps; the OK button is enabled and step 4 reports the
        // settings as right.
        waitFor(() -> test.okButton.isEnabled() && ((TextView) test.findViewById(R.id.tvStep4)).getText().toString().contains("верны"));
        assertTrue(((TextView) test.findViewById(R.id.tvStep3)).getText().toString().contains("Имя пользователя и пароль верны"));

        // The next check uses the changed password from the still-open settings form and fails at
        // step 3.
        settings.etFtpPassword.setText("wrong");
        click(settings, "Проверить сервер");
        TestActivity wrong = TestData.next(settings, TestActivity.class);
        waitFor(() -> ((TextView) wrong.findViewById(R.id.tvStep4)).getText().toString().contains("Допущена ошибка"));
        assertTrue(((TextView) wrong.findViewById(R.id.tvStep3)).getText().toString().contains("Ошибка в имени пользователя или пароле"));

        prefs().edit().putString("ftp_port", "").apply();
        // TestActivity can also be built directly, and with an empty stored port, step 2 reports
        // the error.
        TestActivity noPort = Robolectric.setupActivity(TestActivity.class);
        waitFor(() -> ((TextView) noPort.findViewById(R.id.tvStep4)).getText().toString().contains("Допущена ошибка"));
        assertTrue(((TextView) noPort.findViewById(R.id.tvStep2)).getText().toString().contains("Неверно указан порт FTP сервера!"));
    }
}
