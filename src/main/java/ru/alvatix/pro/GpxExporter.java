/*
 * Turns stored GPS points into a GPX file. export reads the date range and options from the
 * settings preferences, selects the matching Gps rows and passes each one to the nested
 * GpxBuilder. It then writes the finished text to the app's private files directory. The static
 * prefs field is assigned in export and read inside GpxBuilder.addPoint, so points work only after
 * export has set it.
 */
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

public class GpxExporter {
    private final Context context;
    private final SQLiteDatabase database;
    public static SharedPreferences prefs;
    GpxExporter(Context context, SQLiteDatabase db) {
        this.context = context;
        this.database = db;
    }

    /**
     * The file name is gpx_file_prefix plus .gpx, so the prefix track gives track.gpx.
     * createNewFile returns false when the file already exists; only a message is printed, and
     * FileOutputStream still truncates and rewrites the file.
     */
    private void writeFile(String data) throws IOException {
        String fileName = prefs.getString("gpx_file_prefix", "") + ".gpx";
        File file = new File(context.getFilesDir(), fileName);
        if (!file.createNewFile()) {
            System.out.println("Не удалось создать файл.");
        }

        ByteBuffer buf = ByteBuffer.wrap(data.getBytes());
        FileChannel channel = new FileOutputStream(file).getChannel();
        try {
            channel.write(buf);
        } finally {
            if (channel != null) channel.close();
        }
    }

    @SuppressLint("Range")
    void export() throws IOException {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        GpxBuilder gpxBuilder = new GpxBuilder();
        gpxBuilder.writeHeader();
        gpxBuilder.addTrackName("GPX track " + prefs.getString("gpx_file_prefix", ""));

        String intDateFrom = prefs.getString("int_date_from", "");
        String intDateTo = prefs.getString("int_date_to", "");

        String query;
        String[] args;
        Cursor c;

        // Equal bounds use a single equality match. Otherwise both ends are inclusive, so a range
        // from 5 to 7 returns rows with intDate 5, 6 and 7.
        if (intDateFrom.equals(intDateTo)) {
            query = "select * from Gps where intDate = ?;";
            args = new String[]{intDateFrom};
        } else {
            query = "select * from Gps where intDate >= ? AND intDate <= ?;";
            args = new String[]{intDateFrom, intDateTo};
        }
        c = database.rawQuery(query, args);

        // moveToFirst returns false on an empty result, which leaves a document holding only the
        // header and the track name.
        if (c.moveToFirst()) {
            do {
                gpxBuilder.addPoint(
                        c.getString(c.getColumnIndex("latitude")),
                        c.getString(c.getColumnIndex("longitude")),
                        c.getString(c.getColumnIndex("date")),
                        c.getString(c.getColumnIndex("time")),
                        c.getString(c.getColumnIndex("clientName"))
                );
            } while (c.moveToNext());
        }
        c.close();
        writeFile(gpxBuilder.buildDocument());
    }

    private static class GpxBuilder {
        private final StringBuilder builder = new StringBuilder();

        // Escapes characters that are not allowed in XML text.
        private static String escapeXml(String text) {
            // Null is passed through, and StringBuilder.append then writes the text null. The
            // ampersand is replaced first so the entities added afterwards are not escaped again.
            if (text == null) {
                return null;
            }
            return text.replace("&", "&amp;").replace("<", "&lt;")
                    .replace(">", "&gt;").replace("\"", "&quot;");
        }

        void writeHeader() {
            builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n").
                    append("<gpx version = \"1.0\">").append("\n");
        }

        void addTrackName(String trackName) {
            builder.append("<name>").append(escapeXml(trackName))
                    .append("</name>").append("\n");
        }

        void addPoint(String lat, String lon, String date, String time, String name) {
            // Expects the day, month and four-digit year at offsets 0, 3 and 6 and rebuilds them
            // in year-month-day order. The time is taken as hours and minutes, so 09:15 becomes
            // 09:15:00Z.
            String xsdDateFormat = date.substring(6, 10) + "-" + date.substring(3, 5) + "-" + date.substring(0, 2);
            String dateTime = xsdDateFormat + "T" + time + ":00Z";
            String wptName = time;
            String wptDesc = name;
            // With the default marker type name, the client name labels the waypoint and the time
            // goes into desc; any other value swaps them.
            if(prefs.getString("gpx_marker_type", "name").equals("name")) {
                wptName = name;
                wptDesc = time;
            }

            builder.append("<wpt")
                    .append(" lat=\"").append(lat).append("\"")
                    .append(" lon=\"").append(lon)
                    .append("\">")
                    .append("<time>").append(dateTime)
                    .append("</time>")
                    .append("<name>").append(escapeXml(wptName))
                    .append("</name>")
                    .append("<desc>").append(escapeXml(wptDesc))
                    .append("</desc>")
                    .append("</wpt>\n");
        }

        /**
         * Appends the closing tag, so call it once and only after the last addPoint.
         */
        String buildDocument() {
            builder.append("</gpx>\n");
            return builder.toString();
        }
    }
}
