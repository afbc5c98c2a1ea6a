package ru.alvatix.pro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class SalesExporter {

    private final String[] orderColumns = {"_id", "idUnique", "productId", "quantity"};
    private final SQLiteDatabase database;
    private final Context context;
    public static SharedPreferences prefs; // настройки
    private XmlBuilder xmlBuilder;

    SalesExporter(Context context, SQLiteDatabase db) {
        this.context = context;
        this.database = db;
    }

    private void loadOrderItems(String docId) {
        String condition = "idUnique = ?";
        Cursor c = database.query("Orders", orderColumns, condition, new String[]{docId}, null, null, null); // Позиции документа
        String productId;
        String productCount;
        if (c.moveToFirst()) {
            do {
                productId = c.getString(c.getColumnIndex("productId"));
                productCount = c.getString(c.getColumnIndex("quantity"));
                xmlBuilder.appendItem(productId, productCount);
            } while (c.moveToNext());
        }
        c.close();
    }

    private void writeExportFile(String data) throws IOException {
        File file = new File(context.getFilesDir(), "exportSM.xml");

        if (!file.createNewFile()) {
            System.out.println("Не удалось создать файл.");
        }
        ByteBuffer buffer = ByteBuffer.wrap(data.getBytes());
        FileChannel fc = new FileOutputStream(file).getChannel();
        try {
            fc.write(buffer);
        } finally {
            if (fc != null) {
                fc.close();
            }
        }
    }

    @SuppressLint("Range")
    int exportDocuments() throws IOException {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String docId;
        String clientId;
        String time;
        String timeStart;
        String date;
        String pricelist;
        String comment;
        String consig;
        String withDocs;
        String sql;
        String[] sqlArgs;

        String lat;
        String lon;

        int documentCount = 0;
        xmlBuilder = new XmlBuilder();
        xmlBuilder.appendHeader();
        xmlBuilder.appendFtpSettings();
        xmlBuilder.appendDocumentsStart();
        String intDateFrom = prefs.getString("int_date_from", "");
        String intDateTo = prefs.getString("int_date_to", "");
        if(intDateFrom.equals(intDateTo)) {
            sql = "select * from Docs where intDate = ?;";
            sqlArgs = new String[]{intDateFrom};
        } else {
            sql = "select * from Docs where intDate >= ?" +
                    " AND intDate <= ?;";
            sqlArgs = new String[]{intDateFrom, intDateTo};
        }

        Cursor cursor = database.rawQuery(sql, sqlArgs);
        if (cursor.moveToFirst()) {
            do {
                docId = cursor.getString(cursor.getColumnIndex("idUnique"));
                clientId = cursor.getString(cursor.getColumnIndex("clientId"));
                date = cursor.getString(cursor.getColumnIndex("date"));
                timeStart = cursor.getString(cursor.getColumnIndex("time_start"));
                time = cursor.getString(cursor.getColumnIndex("time_end"));
                consig = cursor.getString(cursor.getColumnIndex("consig"));
                withDocs = cursor.getString(cursor.getColumnIndex("with_docs"));
                comment = cursor.getString(cursor.getColumnIndex("comment"));
                pricelist = cursor.getString(cursor.getColumnIndex("pricelist"));
                lat = cursor.getString(cursor.getColumnIndex("latitude"));
                lon = cursor.getString(cursor.getColumnIndex("longitude"));
                xmlBuilder.appendDocument(docId, clientId, date, timeStart, time, consig, withDocs, comment, pricelist, lat, lon);
                loadOrderItems(docId); // сюда позиции документа
                xmlBuilder.appendDocumentEnd();
                documentCount += 1;
            } while (cursor.moveToNext());
        }
        xmlBuilder.appendDocumentsEnd();
        cursor.close();

        String sqlGps;
        if(intDateFrom.equals(intDateTo))
            sqlGps = "select * from Gps where intDate = ?;";
        else
            sqlGps= "select * from Gps where intDate >= ?" +
                " AND intDate <= ?;";
        xmlBuilder.appendGpsStart();
        Cursor cursorGps = database.rawQuery(sqlGps, sqlArgs);
        if (cursorGps.moveToFirst()) {
            do {
                date = cursorGps.getString(cursorGps.getColumnIndex("date"));
                time = cursorGps.getString(cursorGps.getColumnIndex("time"));
                String clientName = cursorGps.getString(cursorGps.getColumnIndex("clientName"));
                lat = cursorGps.getString(cursorGps.getColumnIndex("latitude"));
                lon = cursorGps.getString(cursorGps.getColumnIndex("longitude"));
                xmlBuilder.appendLocation(date, time, clientName, lat, lon);
            } while (cursorGps.moveToNext());
        }
        cursorGps.close();
        xmlBuilder.appendGpsEnd();

        writeExportFile(xmlBuilder.finish());
        return documentCount;
    }

    private static class XmlBuilder {
        private final StringBuilder xml = new StringBuilder(); // используем готовую строку для наполнения документа

        XmlBuilder() {

        }

        void appendLocation(String date, String time, String clientName, String lat, String lon) {
            xml.append("<location date=\"").append(date).append("\" time=\"").append(time).append("\" client=\"").append(clientName).append("\" ");
            xml.append("lat=\"").append(lat).append("\" ");
            xml.append("lon=\"").append(lon).append("\" ></location>\n");
        }

        void appendHeader() {
            String deviceId = prefs.getString("device_id", "");
            String version = prefs.getString("version", "n/a");
            String agent = prefs.getString("owner_name", "");
            xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            xml.append("<SalesMaster version = \"").append(version).append("\" id = \"").append(deviceId).append("\" ");
            xml.append("agent = \"").append(agent).append("\" >\n");
        }

        void appendDocumentsStart() {
            xml.append("<documents>\n");
        }

        void appendGpsStart() {
            xml.append("<gps>\n");
        }

        void appendFtpSettings() {
            String importPath = prefs.getString("ftp_dir_import", "");
            String exportPath = prefs.getString("ftp_dir_export", "");
            xml.append("<ftp import = \"").append(importPath).append("\"");
            xml.append(" export = \"").append(exportPath).append("\" />\n");
        }

        void appendDocument(String docId, String clientId, String date, String timeStart, String time, String consig, String withDocs, String comment, String pricelist, String lat, String lon) {
            xml.append("<document doc_id=\"").append(docId).append("\" ");
            xml.append("client_id=\"").append(clientId).append("\" ");
            xml.append("date=\"").append(date).append("\" ");
            xml.append("time_start=\"").append(timeStart).append("\" ");
            xml.append("time=\"").append(time).append("\" ");
            xml.append("consig=\"").append(consig).append("\" ");
            xml.append("docs=\"").append(withDocs).append("\" ");
            xml.append("comment=\"").append(comment).append("\" ");
            xml.append("pricelist=\"").append(pricelist).append("\" ");
            xml.append("lat=\"").append(lat).append("\" ");
            xml.append("lon=\"").append(lon).append("\" >\n");
        }

        void appendItem(String productId, String quantity) {
            xml.append("<item id=\"").append(productId).append("\" ");
            xml.append("qty=\"").append(quantity).append("\" />\n");
        }

        void appendDocumentEnd() {
            xml.append("</document>\n");
        }

        void appendDocumentsEnd() {
            xml.append("</documents>\n");
        }

        void appendGpsEnd() {
            xml.append("</gps>\n");
        }

        String finish() {
            xml.append("</SalesMaster>\n");
            return xml.toString();
        }

    }
}
