package nasserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in NAS server: the output devices the NAS drives, simulated. Each is a player with a
 * list of songs, a current entry, a state (PLAY, PAUSE, STOP), a position that runs with the
 * clock while playing, a volume and a repeat/shuffle mode; at the end of a song it goes on
 * through its list as its mode says (the NAS's own output, the "music remote", stops at the end
 * of its list holding the last song's end, where the app may pick a next one). Kinds: the NAS's
 * audio outputs, DLNA/AirPlay renderers and Bluetooth speakers (with paired/connected flags). The
 * NAS's own outputs (USB and analog) play from the one list of its own player, each from its own
 * entry. The set comes from the settings' "devices" or a default one.
 */
final class Devices {

    static final class Player {
        String id;
        String name;
        String type;
        boolean remote;
        boolean bluetooth;
        boolean nearby = true;
        boolean paired;
        boolean connected;
        List<Integer> songs = new ArrayList<>();
        int index = 0;
        String state = "STOP";
        double position = 0;
        long since = 0;
        int volume = 50;
        int repeat = 1;
        boolean shuffle = false;
        String action = "";
    }

    private final List<Player> mPlayers = new ArrayList<>();
    private final List<Integer> mRemoteSongs = new ArrayList<>();
    private final Library mLibrary;
    private final Random mRandom = new Random();

    Devices(Library library, Map<String, Object> settings) {
        mLibrary = library;
        Map<String, Object> devices = Json.obj(settings.get("devices"));
        add(devices, "nasOutputs", new String[][]{{"nas-analog", "Line Out", "Nas analog device"}, {"nas-hdmi", "HDMI", "Nas alsa hdmi device"}});
        add(devices, "renderers", new String[][]{{"dlna-livingroom", "Living Room TV", "Nas dlna device"}, {"airplay-kitchen", "Kitchen Speaker", "Nas Airplay device"}});
        add(devices, "bluetooth", new String[][]{{"00:1A:7D:DA:71:13", "BT Headphones", "paired"}, {"5C:F3:70:8A:22:01", "Party Speaker", ""}});
    }

    private void add(Map<String, Object> devices, String kind, String[][] defaults) {
        List<Object> configured = Json.list(devices.get(kind));
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object device : configured) {
            list.add(Json.obj(device));
        }
        if (configured.isEmpty()) {
            for (String[] d : defaults) {
                Map<String, Object> device = new LinkedHashMap<>();
                device.put("id", d[0]);
                device.put("name", d[1]);
                device.put(kind.equals("bluetooth") ? "paired" : "type", kind.equals("bluetooth") ? (Object) d[2].equals("paired") : d[2]);
                list.add(device);
            }
        }
        for (Map<String, Object> device : list) {
            Player player = new Player();
            player.id = Json.str(device, "id", "");
            player.name = Json.str(device, "name", player.id);
            player.bluetooth = kind.equals("bluetooth");
            player.type = player.bluetooth ? "Nas bluetooth device" : Json.str(device, "type", "Nas dlna device");
            player.remote = player.type.equals("Nas usb device") || player.type.equals("Nas analog device");
            if (player.remote) {
                player.songs = mRemoteSongs;
            }
            player.paired = Json.bool(device, "paired", false);
            mPlayers.add(player);
        }
    }

    /** "nasOutputs" (the NAS's own outputs), "renderers" (DLNA, AirPlay) or "bluetooth". */
    synchronized List<Player> list(String kind) {
        List<Player> list = new ArrayList<>();
        for (Player player : mPlayers) {
            boolean nas = player.type.startsWith("Nas alsa") || player.remote;
            if (kind.equals("bluetooth") ? player.bluetooth : !player.bluetooth && (kind.equals("nasOutputs") == nas)) {
                list.add(player);
            }
        }
        return list;
    }

    /** The player with that id; "" (or null) names the first of the NAS's own outputs. */
    synchronized Player get(String id) {
        for (Player player : mPlayers) {
            if ((id == null || id.isEmpty()) ? player.remote : player.id.equalsIgnoreCase(id)) {
                update(player);
                return player;
            }
        }
        return null;
    }

    // ---- playing -----------------------------------------------------------------------------

    /** Moves the position on by the time passed and steps through the list at song ends. */
    synchronized void update(Player p) {
        if (!p.state.equals("PLAY")) {
            return;
        }
        long now = System.currentTimeMillis();
        p.position += (now - p.since) / 1000.0;
        p.since = now;
        for (int guard = 0; guard < 1000; guard++) {
            int length = length(p);
            if (length <= 0 || p.position < length) {
                return;
            }
            if (p.remote && p.repeat == 1 && p.index + 1 >= p.songs.size()) {
                p.position = length; // the NAS's own output holds the end of its list for the app to see
                p.state = "STOP";
                return;
            }
            p.position -= length;
            if (!next(p, false)) {
                return;
            }
        }
    }

    /** Steps to the next entry as the mode says; false when the list ended (the player stops). */
    synchronized boolean next(Player p, boolean byUser) {
        int count = p.songs.size();
        if (count == 0) {
            stop(p);
            return false;
        }
        if (p.repeat == 3 && !byUser) {
            return true;
        }
        if (p.shuffle) {
            p.index = count == 1 ? 0 : (p.index + 1 + mRandom.nextInt(count - 1)) % count;
        } else if (p.index + 1 < count) {
            p.index++;
        } else if (p.repeat == 2 || byUser) {
            p.index = 0;
        } else {
            p.index = 0;
            stop(p);
            return false;
        }
        return true;
    }

    synchronized void previous(Player p) {
        int count = p.songs.size();
        if (count > 0) {
            p.index = (p.index - 1 + count) % count;
            p.position = 0;
            p.since = System.currentTimeMillis();
        }
    }

    synchronized void play(Player p, int index, double position) {
        update(p);
        if (index >= 0 && index < p.songs.size()) {
            p.index = index;
        }
        p.position = Math.max(0, position);
        p.state = "PLAY";
        p.since = System.currentTimeMillis();
    }

    synchronized void resume(Player p) {
        update(p);
        if (!p.songs.isEmpty() && !p.state.equals("PLAY")) {
            p.state = "PLAY";
            p.since = System.currentTimeMillis();
        }
    }

    synchronized void pause(Player p) {
        update(p);
        if (p.state.equals("PLAY")) {
            p.state = "PAUSE";
        }
    }

    synchronized void stop(Player p) {
        p.state = "STOP";
        p.position = 0;
    }

    synchronized void seek(Player p, double seconds) {
        update(p);
        p.position = Math.max(0, Math.min(seconds, Math.max(0, length(p))));
        p.since = System.currentTimeMillis();
    }

    /** Sets the list; every player of that list (the NAS's own outputs share one) keeps its song if it stays. */
    synchronized void setList(Player p, List<Integer> songs) {
        Map<Player, Integer> current = new LinkedHashMap<>();
        for (Player other : mPlayers) {
            if (other.songs == p.songs) {
                update(other);
                current.put(other, other.index < other.songs.size() ? other.songs.get(other.index) : null);
            }
        }
        p.songs.clear();
        p.songs.addAll(songs);
        for (Map.Entry<Player, Integer> entry : current.entrySet()) {
            Player other = entry.getKey();
            int kept = entry.getValue() == null ? -1 : p.songs.indexOf(entry.getValue());
            if (kept < 0) {
                other.index = 0;
                stop(other);
            } else {
                other.index = kept;
            }
        }
    }

    /** The mode by its name: NORMAL, REPEAT, REPEAT_ONE, SHUFFLE, SHUFFLE_REPEAT, SHUFFLE_REPEAT_ONE. */
    static void setMode(Player p, String mode) {
        p.shuffle = mode.startsWith("SHUFFLE");
        p.repeat = mode.endsWith("REPEAT_ONE") ? 3 : mode.endsWith("REPEAT") ? 2 : 1;
    }

    static String mode(Player p) {
        String repeat = p.repeat == 3 ? "REPEAT_ONE" : p.repeat == 2 ? "REPEAT" : "";
        return p.shuffle ? (repeat.isEmpty() ? "SHUFFLE" : "SHUFFLE_" + repeat) : (repeat.isEmpty() ? "NORMAL" : repeat);
    }

    int length(Player p) {
        Library.Song song = current(p);
        return song == null ? 0 : song.seconds;
    }

    Library.Song current(Player p) {
        return p.index < p.songs.size() ? mLibrary.song(String.valueOf(p.songs.get(p.index))) : null;
    }

    // ---- wire forms ------------------------------------------------------------------------

    static String clock(double seconds) {
        int s = (int) seconds;
        return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /** The status of a DLNA/AirPlay renderer or NAS output as the dmc calls report it. */
    synchronized Map<String, Object> dmcStatus(Player p) {
        update(p);
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("appType", "MusicStation");
        status.put("playerState", p.state);
        status.put("currTime", clock(p.position));
        status.put("totalTime", clock(length(p)));
        status.put("currTrack", String.valueOf(p.songs.isEmpty() ? 0 : p.index + 1));
        status.put("totalTracks", String.valueOf(p.songs.size()));
        status.put("playMode", mode(p));
        status.put("volume", String.valueOf(p.volume));
        return status;
    }

    static Map<String, Object> renderEntry(Player p) {
        Map<String, Object> device = new LinkedHashMap<>();
        device.put("deviceID", p.id);
        device.put("name", p.name);
        device.put("type", p.type);
        return device;
    }

    synchronized Map<String, Object> bluetoothEntry(Player p) {
        update(p);
        Library.Song song = current(p);
        Map<String, Object> device = renderEntry(p);
        device.put("adapterId", p.paired ? "hci0" : ""); // a speaker not yet paired has no adapter: the app pairs it
        device.put("paired", p.paired ? "Yes" : "No");
        device.put("connected", p.connected ? "Yes" : "No");
        device.put("playing", p.state.equals("PLAY") ? "Yes" : "No");
        device.put("sourcePath", song == null ? "" : String.valueOf(song.id));
        device.put("lastPlayedTime", String.valueOf((int) p.position));
        device.put("volume", String.valueOf(p.volume));
        device.put("repeatMode", String.valueOf(p.repeat));
        device.put("shuffleMode", p.shuffle ? "1" : "0");
        return device;
    }

    /** The NAS's own player as the music-remote calls report it. */
    synchronized Map<String, Object> remoteStatus(Player p, boolean soundEnabled) {
        update(p);
        Library.Song song = current(p);
        Library.Song next = p.index + 1 < p.songs.size() ? mLibrary.song(String.valueOf(p.songs.get(p.index + 1))) : null;
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("status", p.state.equals("PLAY") ? "1" : "0");
        status.put("action", p.action);
        status.put("volume", String.valueOf(p.volume));
        status.put("sourcepath", song == null || p.state.equals("STOP") && p.position == 0 ? "" : String.valueOf(song.id));
        status.put("filepath", song == null ? "" : "/" + song.rel);
        status.put("lastplayedtime", String.valueOf((int) p.position));
        status.put("checksoundenable", soundEnabled ? "1" : "0");
        status.put("nextmusic", next == null ? "" : String.valueOf(next.id));
        status.put("repeatmode", String.valueOf(p.repeat));
        status.put("pausetime", p.state.equals("PAUSE") ? String.valueOf((int) p.position) : "0");
        status.put("totaltime", String.valueOf(length(p)));
        status.put("errorcode", "");
        return status;
    }
}
