// Stand-in for the program guide server of the GAIA and WSAE modes: builds the zipped SQLite guide database (Channels and
// Broadcasts tables, sized as the app requires of a real download) from the guide given to it, named after the
// guide's version, and answers the detail of a broadcast (JSON).
package servers;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class EpgDbServer implements StandInServer.Handler {

    private final File guideFile;
    private byte[] zip;
    private int zipVersion;

    public EpgDbServer(File guideFile) {
        this.guideFile = guideFile;
    }

    @Override
    public void respond(String path, HttpExchange exchange, StandInServer server) throws IOException {
        GuideData guide = new GuideData(guideFile);
        if (path.contains("/downloadEpgDb/")) {
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + guide.version + ".zip");
            StandInServer.send(exchange, 200, "application/zip", database(guide));
        } else if (path.contains("/diffusionDetail/")) {
            GuideData.Broadcast broadcast = guide.find(Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)));
            if (broadcast == null) {
                StandInServer.send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            JsonObject data = new JsonObject();
            data.addProperty("Id", broadcast.id);
            data.addProperty("Title", broadcast.text("title"));
            data.addProperty("Category", broadcast.text("category"));
            data.addProperty("Synopsis", broadcast.text("synopsis"));
            data.addProperty("StartTimeStamp", broadcast.start);
            data.addProperty("EndTimeStamp", broadcast.end);
            data.addProperty("Duration", (broadcast.end - broadcast.start) / 60);
            data.addProperty("IsStartoverable", true);
            data.addProperty("Definition", "HD");
            data.addProperty("Version", "VF");
            data.addProperty("CSA", "1");
            JsonArray directors = new JsonArray();
            if (broadcast.text("director") != null) {
                directors.add(broadcast.text("director"));
            }
            data.add("Directors", directors);
            JsonArray actors = new JsonArray();
            if (broadcast.text("actor") != null) {
                actors.add(broadcast.text("actor"));
            }
            data.add("Actors", actors);
            JsonObject body = new JsonObject();
            body.add("Data", data);
            StandInServer.send(exchange, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            server.serveFile(exchange.getRequestURI().getHost(), path, exchange);
        }
    }

    /** The zipped database of the guide, built once a version. */
    private synchronized byte[] database(GuideData guide) throws IOException {
        if (zip == null || zipVersion != guide.version) {
            File dir = Files.createTempDirectory("epgdb").toFile();
            File file = new File(dir, guide.version + ".sqlite");
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
            try {
                db.execSQL("CREATE TABLE Channels (NcId INTEGER PRIMARY KEY, Name TEXT, PlurimediaId INTEGER, ZappingId INTEGER)");
                db.execSQL("CREATE TABLE Broadcasts (BroadcastId INTEGER PRIMARY KEY, NcChannelId INTEGER, Title TEXT, "
                        + "StartTimestamp INTEGER, EndTimestamp INTEGER, Category TEXT, Picture TEXT, IsStartover INTEGER, "
                        + "IsPrimeTime1 INTEGER, NextBroadcastId INTEGER)");
                // Filler that gives the file the size of a full guide
                db.execSQL("CREATE TABLE Filler (Data BLOB)");
                db.beginTransaction();
                SQLiteStatement channel = db.compileStatement("INSERT INTO Channels VALUES (?, ?, ?, ?)");
                SQLiteStatement insert = db.compileStatement("INSERT INTO Broadcasts VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                Calendar time = Calendar.getInstance();
                for (GuideData.Channel c : guide.channels) {
                    channel.bindLong(1, c.ncId);
                    channel.bindString(2, c.name);
                    channel.bindLong(3, c.epgId);
                    channel.bindLong(4, c.zapping);
                    channel.executeInsert();
                    for (GuideData.Broadcast b : c.broadcasts) {
                        time.setTimeInMillis(b.start * 1000);
                        int minuteOfDay = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
                        insert.bindLong(1, b.id);
                        insert.bindLong(2, c.ncId);
                        insert.bindString(3, b.text("title"));
                        insert.bindLong(4, b.start);
                        insert.bindLong(5, b.end);
                        insert.bindString(6, b.text("category"));
                        insert.bindNull(7);
                        insert.bindLong(8, 1);
                        insert.bindLong(9, minuteOfDay >= 20 * 60 + 45 && minuteOfDay <= 21 * 60 + 15 ? 1 : 0);
                        insert.bindLong(10, b.nextId);
                        insert.executeInsert();
                    }
                }
                byte[] noise = new byte[640 * 1024];
                new Random(guide.version).nextBytes(noise);
                SQLiteStatement filler = db.compileStatement("INSERT INTO Filler VALUES (?)");
                filler.bindBlob(1, noise);
                filler.executeInsert();
                db.execSQL("INSERT INTO Filler VALUES (zeroblob(2700000))");
                db.setTransactionSuccessful();
                db.endTransaction();
            } finally {
                db.close();
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(bytes)) {
                out.putNextEntry(new ZipEntry(file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
            file.delete();
            dir.delete();
            zip = bytes.toByteArray();
            zipVersion = guide.version;
        }
        return zip;
    }
}
