// Stand-in for the set-top box recorder's web service (the fibre box's PVR, reached with a form post at the
// address the app's hidden configuration names): JSON requests {"Params": {"Action", "Token", "PvrParams"}}
// answered as the box answers them. It keeps, for each box (its STB token), the recordings given to it and the
// ones scheduled, on a disk of the capacity given: GetRecordsList lists them (with their state from the clock and
// the disk's warning), CreateRecord adds one unless the disk or the quota of recordings is used up (WARN_HDD_FULL /
// WARN_HDD_QUOTA) or it overlaps a recording on another channel (a conflict), CancelRecord and DeleteRecord remove
// one. Unknown tokens get INVALIDTOKEN, unknown records RECNOTFOUND.
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoxRecorderServer implements StandInServer.Handler {

    /** One box's recorder: its disk (in minutes of recording), its quota of recordings and its recordings. */
    public static final class Box {
        public long diskMinutes;
        public int quota;
        public final List<JSONObject> records = new ArrayList<>();

        long usedMinutes() {
            long used = 0;
            for (JSONObject r : records) {
                used += (r.optLong("end") - r.optLong("start")) / 60000L;
            }
            return used;
        }
    }

    public final Map<String, Box> boxes = new HashMap<>();
    private final AtomicInteger ids = new AtomicInteger(500);

    /**
     * Reads the boxes of file: an object keyed by STB token with diskMinutes, quota and records (id, title, lcn,
     * channelName, start and end in milliseconds, periodicity).
     */
    public BoxRecorderServer(File file) throws IOException {
        try {
            JSONObject all = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> keys = all.keys(); keys.hasNext(); ) {
                String token = keys.next();
                JSONObject b = all.getJSONObject(token);
                Box box = new Box();
                box.diskMinutes = b.optLong("diskMinutes", 6000);
                box.quota = b.optInt("quota", 100);
                JSONArray records = b.optJSONArray("records");
                for (int i = 0; records != null && i < records.length(); i++) {
                    box.records.add(records.getJSONObject(i));
                }
                boxes.put(token, box);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void respond(String path, HttpExchange exchange, StandInServer server) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInServer.send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        JSONObject answer = new JSONObject();
        try {
            JSONObject params = new JSONObject(read(exchange.getRequestBody())).getJSONObject("Params");
            String action = params.optString("Action");
            answer.put("Action", action);
            answer.put("DeviceId", params.optString("DeviceId"));
            synchronized (this) {
                Box box = boxes.get(params.optString("Token"));
                if (box == null) {
                    answer.put("RemoteResponseCode", "INVALIDTOKEN");
                } else {
                    answer.put("RemoteResponseCode", "OK");
                    JSONObject pvr = params.optJSONObject("PvrParams");
                    answer(action, pvr == null ? new JSONObject() : pvr, box, answer);
                }
            }
        } catch (JSONException e) {
            try {
                answer.put("RemoteResponseCode", "WRONGPARAMS");
            } catch (JSONException ignored) {
            }
        }
        StandInServer.send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void answer(String action, JSONObject pvr, Box box, JSONObject answer) throws JSONException {
        JSONObject data = new JSONObject();
        String warning = box.usedMinutes() >= box.diskMinutes ? "WARN_HDD_FULL" : box.records.size() >= box.quota ? "WARN_HDD_QUOTA" : null;
        switch (action) {
            case "GetRecordsList": {
                JSONArray records = new JSONArray();
                for (JSONObject r : box.records) {
                    records.put(listed(r));
                }
                data.put("PVRResponseCode", "OK");
                data.put("Records", records);
                if (warning != null) {
                    answer.put("Message", warning);
                }
                break;
            }
            case "CreateRecord": {
                long start = pvr.getLong("StartTime");
                long end = pvr.getLong("EndTime");
                long minutes = (end - start) / 60000L;
                if (warning == null && box.usedMinutes() + minutes > box.diskMinutes) {
                    warning = "WARN_HDD_FULL";
                }
                if (warning != null) {
                    data.put("PVRResponseCode", "KO");
                    data.put("Message", warning);
                    break;
                }
                JSONObject record = new JSONObject();
                record.put("id", ids.incrementAndGet());
                record.put("title", pvr.getString("RecordName"));
                record.put("lcn", pvr.getInt("LCN"));
                record.put("start", start);
                record.put("end", end);
                record.put("periodicity", pvr.optString("Frequency", "00"));
                JSONArray conflicts = new JSONArray();
                for (JSONObject r : box.records) {
                    if (r.optInt("lcn") != record.getInt("lcn") && r.optLong("start") < end && start < r.optLong("end")) {
                        conflicts.put(created(r));
                    }
                }
                data.put("PVRResponseCode", "OK");
                data.put("ConflictOccured", conflicts.length() > 0);
                data.put("ConflictingRecords", conflicts);
                if (conflicts.length() == 0) {
                    box.records.add(record);
                }
                data.put("NewRec", created(record));
                break;
            }
            case "CancelRecord":
            case "DeleteRecord": {
                boolean found = false;
                for (Iterator<JSONObject> it = box.records.iterator(); it.hasNext(); ) {
                    if (it.next().optInt("id") == pvr.optInt("PVRId", -1)) {
                        it.remove();
                        found = true;
                    }
                }
                data.put("PVRResponseCode", found ? "OK" : "RECNOTFOUND");
                break;
            }
            default:
                answer.put("Message", "Unknown action");
                answer.put("RemoteResponseCode", "KO");
                return;
        }
        answer.put("Data", data);
    }

    private static String type(JSONObject r) {
        long now = System.currentTimeMillis();
        return now < r.optLong("start") ? "NotStarted" : now <= r.optLong("end") ? "InProgress" : "Finished";
    }

    private static JSONObject listed(JSONObject r) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRENCH);
        JSONObject out = new JSONObject();
        out.put("PVRId", String.valueOf(r.getInt("id")));
        out.put("Title", r.getString("title"));
        out.put("RecordName", r.getString("title"));
        out.put("LCN", String.valueOf(r.getInt("lcn")));
        out.put("channelName", r.optString("channelName"));
        out.put("StartTime", format.format(new Date(r.getLong("start"))));
        out.put("EndTime", format.format(new Date(r.getLong("end"))));
        out.put("periodicity", r.optString("periodicity", "00"));
        out.put("Type", type(r));
        return out;
    }

    private static JSONObject created(JSONObject r) throws JSONException {
        JSONObject out = new JSONObject();
        out.put("PVRId", r.getInt("id"));
        out.put("RecordName", r.getString("title"));
        out.put("LCN", r.getInt("lcn"));
        out.put("StartTime", r.getLong("start"));
        out.put("EndTime", r.getLong("end"));
        out.put("Type", type(r));
        return out;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
