// Stand-in data for the TV guide back-ends: the guide given to the stand-ins (a JSON file listing each channel and
// the programmes of its day), laid out as broadcasts from the day before today to four days after, each channel
// repeating its programmes one after the other from midnight.
package servers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GuideData {

    /** A channel of the guide. */
    public static class Channel {
        public int ncId;
        public int epgId;
        public String name;
        public int zapping;
        public List<Broadcast> broadcasts = new ArrayList<>();
    }

    /** One broadcast of a programme, times in seconds. */
    public static class Broadcast {
        public int id;
        public Channel channel;
        public JsonObject program;
        public long start;
        public long end;
        public int nextId;

        public String text(String name) {
            JsonElement value = program.get(name);
            return value == null || value.isJsonNull() ? null : value.getAsString();
        }
    }

    public final int version;
    public final List<Channel> channels = new ArrayList<>();

    public GuideData(File file) throws IOException {
        JsonObject root = new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        version = root.get("version").getAsInt();
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, -1);
        long from = day.getTimeInMillis() / 1000;
        long to = from + 5 * 24 * 3600;
        for (JsonElement element : root.getAsJsonArray("channels")) {
            JsonObject object = element.getAsJsonObject();
            Channel channel = new Channel();
            channel.ncId = object.get("ncId").getAsInt();
            channel.epgId = object.get("epgId").getAsInt();
            channel.name = object.get("name").getAsString();
            channel.zapping = object.get("zapping").getAsInt();
            int id = channel.ncId * 100000;
            long start = from;
            while (start < to) {
                for (JsonElement program : object.getAsJsonArray("programs")) {
                    Broadcast broadcast = new Broadcast();
                    broadcast.id = ++id;
                    broadcast.nextId = id + 1;
                    broadcast.channel = channel;
                    broadcast.program = program.getAsJsonObject();
                    broadcast.start = start;
                    broadcast.end = start + 60L * broadcast.program.get("minutes").getAsInt();
                    start = broadcast.end;
                    channel.broadcasts.add(broadcast);
                }
            }
            channels.add(channel);
        }
    }

    public Broadcast find(int broadcastId) {
        for (Channel channel : channels) {
            for (Broadcast broadcast : channel.broadcasts) {
                if (broadcast.id == broadcastId) {
                    return broadcast;
                }
            }
        }
        return null;
    }
}
