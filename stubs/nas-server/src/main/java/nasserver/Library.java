package nasserver;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Stand-in NAS server: the Music Station's library over one music folder. Songs are the audio
 * files under the folder (tags read from WAV files' RIFF INFO chunk, the file name as title
 * otherwise; the cover is a cover/folder/front image beside the file); files under "Qsync/" form
 * the Qsync folder. Everything the users change - tag edits, ratings, favourites, play counts,
 * trash, private collections, playlists - is kept in the state file .musicstation/state.json in
 * the folder; the audio files themselves are only read (and deleted when the trash is emptied).
 * Lists come as entry maps in the wire format of README.md.
 */
final class Library {
    static final String QSYNC_DIR = "Qsync";
    private static final String[] AUDIO = {"wav", "mp3", "flac", "ogg", "m4a", "aac", "wma", "aiff", "ape"};
    private static final String[] COVERS = {"cover.png", "cover.jpg", "folder.jpg", "folder.png", "front.jpg", "front.png"};
    private static final int THUMB_SIZE = 200;
    /** "http://host:port" as the caller of the current request named this server (a song's path is its address). */
    static final ThreadLocal<String> BASE_URL = ThreadLocal.withInitial(() -> "");

    static final class Song {
        int id;
        String rel;
        File file;
        String folderRel;
        String ext;
        long size;
        long mtime;
        int seconds;
        File cover;
        boolean qsync;
        final Map<String, String> tags = new HashMap<>();
    }

    private final File mRoot;
    private final File mStateFile;
    private Map<String, Object> mState;
    private final Map<String, Song> mByPath = new TreeMap<>();
    private final Map<Integer, Song> mById = new HashMap<>();
    private final Map<String, byte[]> mThumbs = new HashMap<>();
    private final Random mRandom = new Random();

    Library(File root) throws IOException {
        mRoot = root.getCanonicalFile();
        mStateFile = new File(mRoot, ".musicstation/state.json");
        mState = mStateFile.exists()
                ? Json.obj(Json.parse(new String(Files.readAllBytes(mStateFile.toPath()), StandardCharsets.UTF_8)))
                : new LinkedHashMap<String, Object>();
        scan();
    }

    File getRoot() {
        return mRoot;
    }

    /** A part of the persistent state, made on first use: "favorites", "playlists", ... */
    synchronized Map<String, Object> state(String key) {
        Object part = mState.get(key);
        if (!(part instanceof Map)) {
            part = new LinkedHashMap<String, Object>();
            mState.put(key, part);
        }
        return Json.obj(part);
    }

    synchronized void save() {
        try {
            mStateFile.getParentFile().mkdirs();
            File temp = new File(mStateFile.getPath() + ".tmp");
            Files.write(temp.toPath(), Json.writePretty(mState).getBytes(StandardCharsets.UTF_8));
            Files.move(temp.toPath(), mStateFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.err.println("nas-server: cannot save state: " + e);
        }
    }

    // ---- scanning ----------------------------------------------------------------------------

    /**
     * Brings the song table up to the folder: new and changed files are read, removed ones
     * dropped. Unchanged files keep their parsed tags.
     */
    synchronized void scan() {
        Set<String> seen = new HashSet<>();
        int known = state("ids").size();
        walk(mRoot, "", seen);
        mByPath.keySet().retainAll(seen);
        mById.clear();
        for (Song song : mByPath.values()) {
            mById.put(song.id, song);
        }
        if (state("ids").size() != known) {
            save();
        }
    }

    private void walk(File dir, String rel, Set<String> seen) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            String name = child.getName();
            if (name.startsWith(".") || name.startsWith("@")) {
                continue;
            }
            String childRel = rel.isEmpty() ? name : rel + "/" + name;
            if (child.isDirectory()) {
                idOf(childRel + "/");
                walk(child, childRel, seen);
            } else if (isAudio(name)) {
                seen.add(childRel);
                Song song = mByPath.get(childRel);
                if (song == null || song.mtime != child.lastModified() || song.size != child.length()) {
                    mByPath.put(childRel, read(child, childRel));
                }
            }
        }
    }

    private static boolean isAudio(String name) {
        String ext = extension(name);
        for (String audio : AUDIO) {
            if (audio.equals(ext)) {
                return true;
            }
        }
        return false;
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private Song read(File file, String rel) {
        Song song = new Song();
        song.id = idOf(rel);
        song.rel = rel;
        song.file = file;
        song.folderRel = rel.contains("/") ? rel.substring(0, rel.lastIndexOf('/')) : "";
        song.ext = extension(file.getName());
        song.size = file.length();
        song.mtime = file.lastModified();
        song.qsync = rel.startsWith(QSYNC_DIR + "/");
        if (song.ext.equals("wav")) {
            readWav(file, song);
        }
        if (!song.tags.containsKey("title")) {
            String name = file.getName();
            song.tags.put("title", name.substring(0, name.length() - song.ext.length() - 1));
        }
        for (String cover : COVERS) {
            File candidate = findIgnoringCase(file.getParentFile(), cover);
            if (candidate != null) {
                song.cover = candidate;
                break;
            }
        }
        Map<String, Object> added = state("added");
        if (!added.containsKey(String.valueOf(song.id))) {
            added.put(String.valueOf(song.id), song.mtime);
        }
        return song;
    }

    private static File findIgnoringCase(File dir, String name) {
        File[] files = dir == null ? null : dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].getName().equalsIgnoreCase(name)) {
                return files[i];
            }
        }
        return null;
    }

    /**
     * Reads the length from the fmt and data chunks and the tags from the LIST/INFO chunk: INAM
     * title, IART artist, IPRD album, IGNR genre, ICRD year, ITRK track (UTF-8 text).
     */
    private static void readWav(File file, Song song) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[12];
            in.readFully(head);
            if (!new String(head, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
                return;
            }
            long byteRate = 0;
            while (in.getFilePointer() + 8 <= in.length()) {
                byte[] chunk = new byte[8];
                in.readFully(chunk);
                String id = new String(chunk, 0, 4, StandardCharsets.US_ASCII);
                long size = le(chunk, 4, 4);
                long next = in.getFilePointer() + size + (size & 1);
                if (id.equals("fmt ")) {
                    byte[] fmt = new byte[16];
                    in.readFully(fmt);
                    byteRate = le(fmt, 8, 4);
                } else if (id.equals("data") && byteRate > 0) {
                    song.seconds = (int) Math.round((double) size / byteRate);
                } else if (id.equals("LIST")) {
                    byte[] list = new byte[(int) size];
                    in.readFully(list);
                    if (new String(list, 0, 4, StandardCharsets.US_ASCII).equals("INFO")) {
                        readInfo(list, song);
                    }
                }
                in.seek(next);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("nas-server: cannot read " + file + ": " + e);
        }
    }

    private static void readInfo(byte[] list, Song song) {
        String[][] names = {{"INAM", "title"}, {"IART", "artist"}, {"IPRD", "album"}, {"IGNR", "genre"}, {"ICRD", "year"}, {"ITRK", "trackNumber"}};
        int pos = 4;
        while (pos + 8 <= list.length) {
            String id = new String(list, pos, 4, StandardCharsets.US_ASCII);
            int size = (int) le(list, pos + 4, 4);
            int end = Math.min(pos + 8 + size, list.length);
            String value = new String(list, pos + 8, end - pos - 8, StandardCharsets.UTF_8).replace("\0", "").trim();
            for (String[] name : names) {
                if (name[0].equals(id) && !value.isEmpty()) {
                    song.tags.put(name[1], name[1].equals("year") && value.length() > 4 ? value.substring(0, 4) : value);
                }
            }
            pos += 8 + size + (size & 1);
        }
    }

    private static long le(byte[] bytes, int offset, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[offset + i] & 0xff);
        }
        return value;
    }

    /** The lasting id of a file (or of a folder, rel ending in "/"). */
    private int idOf(String rel) {
        Map<String, Object> ids = state("ids");
        Object id = ids.get(rel);
        if (id == null) {
            long next = Json.num(state("counters"), "nextId", 1);
            state("counters").put("nextId", next + 1);
            ids.put(rel, next);
            return (int) next;
        }
        return ((Number) id).intValue();
    }

    // ---- songs, their tags and the users' marks ---------------------------------------------

    synchronized Song song(String id) {
        try {
            return mById.get(Integer.parseInt(id.trim()));
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    /** A tag as the users see it: the edited value, else the file's. */
    String tag(Song song, String field) {
        Map<String, Object> edits = Json.obj(state("tags").get(String.valueOf(song.id)));
        if (edits.containsKey(field)) {
            return Json.str(edits, field, "");
        }
        String value = song.tags.get(field);
        if (value == null && field.equals("albumArtist")) {
            return tag(song, "artist");
        }
        return value == null ? "" : value;
    }

    synchronized void editTags(Song song, Map<String, String> values) {
        Map<String, Object> edits = state("tags");
        Map<String, Object> mine = Json.obj(edits.get(String.valueOf(song.id)));
        mine.putAll(values);
        edits.put(String.valueOf(song.id), mine);
        save();
    }

    synchronized double rating(Song song) {
        Object rating = state("ratings").get(String.valueOf(song.id));
        return rating instanceof Number ? ((Number) rating).doubleValue() : 0;
    }

    synchronized void setRating(Song song, double rating) {
        state("ratings").put(String.valueOf(song.id), Math.max(0, Math.min(5, rating)));
    }

    synchronized Set<Integer> favorites(String user) {
        Set<Integer> set = new HashSet<>();
        for (Object id : Json.list(state("favorites").get(user))) {
            set.add(((Number) id).intValue());
        }
        return set;
    }

    synchronized void setFavorite(String user, Song song, boolean favorite) {
        Set<Integer> set = favorites(user);
        if (favorite) {
            set.add(song.id);
        } else {
            set.remove(song.id);
        }
        state("favorites").put(user, new ArrayList<>(set));
    }

    synchronized int playCount(String user, Song song) {
        return (int) Json.num(Json.obj(state("playCounts").get(user)), String.valueOf(song.id), 0);
    }

    synchronized void countPlay(String user, Song song) {
        Map<String, Object> counts = Json.obj(state("playCounts").get(user));
        counts.put(String.valueOf(song.id), playCount(user, song) + 1L);
        state("playCounts").put(user, counts);
        save();
    }

    synchronized boolean inTrash(Song song) {
        return state("trash").containsKey(String.valueOf(song.id));
    }

    synchronized void setTrash(Song song, String user, boolean trashed) {
        if (trashed) {
            state("trash").put(String.valueOf(song.id), user);
        } else {
            state("trash").remove(String.valueOf(song.id));
        }
    }

    /** Deletes the song's file for good and forgets it. */
    synchronized boolean purge(Song song) {
        if (song.file.exists() && !song.file.delete()) {
            return false;
        }
        state("trash").remove(String.valueOf(song.id));
        state("private").remove(String.valueOf(song.id));
        mByPath.remove(song.rel);
        mById.remove(song.id);
        return true;
    }

    /** The user whose private collection holds the song; null when it is in the public area. */
    synchronized String privateOwner(Song song) {
        Object owner = state("private").get(String.valueOf(song.id));
        return owner == null ? null : owner.toString();
    }

    synchronized void setPrivate(Song song, String user) {
        if (user == null) {
            state("private").remove(String.valueOf(song.id));
        } else {
            state("private").put(String.valueOf(song.id), user);
        }
    }

    // ---- scopes ------------------------------------------------------------------------------

    /** "default" the library, "qsync", "private" (the user's), "all" (what the user may see), "trash". */
    synchronized List<Song> songs(String scope, String user) {
        scan();
        List<Song> list = new ArrayList<>();
        for (Song song : mByPath.values()) {
            if (visible(song, scope, user)) {
                list.add(song);
            }
        }
        return list;
    }

    boolean visible(Song song, String scope, String user) {
        boolean trashed = inTrash(song);
        String owner = privateOwner(song);
        switch (scope) {
            case "trash":
                return trashed;
            case "private":
                return !trashed && user.equals(owner);
            case "qsync":
                return !trashed && owner == null && song.qsync;
            case "all":
                return !trashed && (owner == null || owner.equals(user));
            default:
                return !trashed && owner == null && !song.qsync;
        }
    }

    // ---- entries -----------------------------------------------------------------------------

    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);

    synchronized Map<String, Object> songEntry(Song song, String user) {
        Map<String, Object> e = new LinkedHashMap<>();
        String id = String.valueOf(song.id);
        e.put("songID", id);
        e.put("linkID", id);
        e.put("fileType", "music");
        e.put("type", "music");
        e.put("title", tag(song, "title"));
        e.put("name", song.file.getName());
        e.put("fileName", song.file.getName());
        e.put("extension", song.ext);
        e.put("artist", tag(song, "artist"));
        e.put("album", tag(song, "album"));
        e.put("albumArtist", tag(song, "albumArtist"));
        e.put("genre", tag(song, "genre"));
        e.put("year", tag(song, "year"));
        e.put("trackNumber", tag(song, "trackNumber"));
        e.put("disc", tag(song, "disc"));
        e.put("rating", number(rating(song)));
        e.put("favorite", favorites(user).contains(song.id) ? "1" : "0");
        e.put("duration", String.valueOf(song.seconds * 1000L));
        e.put("audioPlayTime", String.valueOf(song.seconds * 1000L));
        e.put("size", String.valueOf(song.size));
        synchronized (TIME) {
            e.put("time", TIME.format(new Date(song.mtime)));
        }
        e.put("imagePath", coverPath(song));
        e.put("path", BASE_URL.get() + "/musicstation/api/as_get_file_api.php?f=" + id + "&ext=" + song.ext);
        e.put("filePath", "/" + song.rel);
        return e;
    }

    private static String number(double value) {
        return value == Math.floor(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private static String coverPath(Song song) {
        return song.cover == null ? "" : "cover?imagepath=" + song.id + "&mt=" + song.cover.lastModified() / 1000;
    }

    static String groupId(String prefix, String key) {
        return prefix + Integer.toHexString(key.toLowerCase(Locale.ROOT).hashCode());
    }

    String artistKey(Song song) {
        return tag(song, "artist");
    }

    String albumKey(Song song) {
        return tag(song, "album") + "\u0001" + tag(song, "albumArtist");
    }

    String genreKey(Song song) {
        return tag(song, "genre");
    }

    /** The artists, albums or genres of the songs, one entry each, in the songs' order. */
    synchronized List<Map<String, Object>> groups(String kind, List<Song> songs) {
        Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Song song : songs) {
            String key = kind.equals("album") ? albumKey(song) : kind.equals("artist") ? artistKey(song) : genreKey(song);
            Map<String, Object> e = groups.get(key);
            if (e == null) {
                e = new LinkedHashMap<>();
                String name = key.contains("\u0001") ? key.substring(0, key.indexOf('\u0001')) : key;
                e.put("linkID", groupId(kind.substring(0, 2), key));
                e.put("songID", "");
                e.put("fileType", kind);
                e.put("type", kind);
                e.put("title", name);
                e.put("name", name);
                e.put("fileName", name);
                e.put(kind.equals("album") ? "album" : kind, name);
                if (kind.equals("album")) {
                    e.put("artist", tag(song, "albumArtist"));
                    e.put("albumArtist", tag(song, "albumArtist"));
                    e.put("year", tag(song, "year"));
                    e.put("genre", tag(song, "genre"));
                }
                e.put("imagePath", coverPath(song));
                e.put("size", "0");
                groups.put(key, e);
            }
            if (e.get("imagePath").equals("")) {
                e.put("imagePath", coverPath(song));
            }
            e.put("size", String.valueOf(Integer.parseInt((String) e.get("size")) + 1));
        }
        return new ArrayList<>(groups.values());
    }

    /** The songs of the artist, album or genre with that entry id. */
    synchronized List<Song> groupSongs(String kind, String id, List<Song> songs) {
        List<Song> list = new ArrayList<>();
        for (Song song : songs) {
            String key = kind.equals("album") ? albumKey(song) : kind.equals("artist") ? artistKey(song) : genreKey(song);
            if (groupId(kind.substring(0, 2), key).equals(id)) {
                list.add(song);
            }
        }
        return list;
    }

    /** The folder entries directly below the folder rel ("" the root), hidden ones left out. */
    synchronized List<Map<String, Object>> subfolders(String rel) {
        List<Map<String, Object>> list = new ArrayList<>();
        File[] dirs = new File(mRoot, rel).listFiles(File::isDirectory);
        if (dirs == null) {
            return list;
        }
        Arrays.sort(dirs);
        for (File dir : dirs) {
            if (dir.getName().startsWith(".") || dir.getName().startsWith("@")) {
                continue;
            }
            String childRel = rel.isEmpty() ? dir.getName() : rel + "/" + dir.getName();
            list.add(folderEntry(childRel));
        }
        return list;
    }

    synchronized Map<String, Object> folderEntry(String rel) {
        File dir = new File(mRoot, rel);
        File[] inner = dir.listFiles(f -> f.isDirectory() && !f.getName().startsWith("."));
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("linkID", String.valueOf(idOf(rel + "/")));
        e.put("songID", "");
        e.put("fileType", "folder");
        e.put("type", "folder");
        e.put("title", dir.getName());
        e.put("name", dir.getName());
        e.put("fileName", dir.getName());
        e.put("path", "/" + (rel.contains("/") ? rel.substring(0, rel.lastIndexOf('/')) : ""));
        e.put("filePath", "/" + rel);
        e.put("hasSubFolder", inner != null && inner.length > 0);
        e.put("imagePath", "");
        return e;
    }

    /** The folder with that id, as a path relative to the root; null when unknown. */
    synchronized String folderRel(String id) {
        for (Map.Entry<String, Object> entry : state("ids").entrySet()) {
            if (entry.getKey().endsWith("/") && String.valueOf(entry.getValue()).equals(id)) {
                String rel = entry.getKey().substring(0, entry.getKey().length() - 1);
                return new File(mRoot, rel).isDirectory() ? rel : null;
            }
        }
        return null;
    }

    synchronized long added(Song song) {
        return Json.num(state("added"), String.valueOf(song.id), song.mtime);
    }

    synchronized <T> List<T> random(List<T> list, int count) {
        List<T> copy = new ArrayList<>(list);
        Collections.shuffle(copy, mRandom);
        return copy.subList(0, Math.max(0, Math.min(count, copy.size())));
    }

    // ---- covers ------------------------------------------------------------------------------

    /** The cover of the song, as its file's bytes (large) or a PNG thumbnail; null for none. */
    synchronized byte[] cover(Song song, boolean large) throws IOException {
        if (song.cover == null) {
            return null;
        }
        if (large) {
            return Files.readAllBytes(song.cover.toPath());
        }
        String key = song.cover.getPath() + "@" + song.cover.lastModified();
        byte[] thumb = mThumbs.get(key);
        if (thumb == null) {
            BufferedImage image = ImageIO.read(song.cover);
            if (image == null) {
                return null;
            }
            double scale = Math.min(1.0, (double) THUMB_SIZE / Math.max(image.getWidth(), image.getHeight()));
            int w = Math.max(1, (int) (image.getWidth() * scale));
            int h = Math.max(1, (int) (image.getHeight() * scale));
            BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = small.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(small, "png", out);
            thumb = out.toByteArray();
            mThumbs.put(key, thumb);
        }
        return thumb;
    }

    // ---- sorting and paging ------------------------------------------------------------------

    private static final Map<String, String> SORT_FIELDS = new HashMap<>();
    static {
        String[][] fields = {{"Title", "title"}, {"Album", "album"}, {"Artist", "artist"}, {"Albumartist", "albumArtist"},
                {"audio_playtime", "duration"}, {"Genre", "genre"}, {"Disc", "disc"}, {"Tracknumber", "trackNumber"},
                {"Year", "year"}, {"Extension", "extension"}, {"Rating", "rating"}, {"FileName", "fileName"}};
        for (String[] field : fields) {
            SORT_FIELDS.put(field[0], field[1]);
        }
    }

    /**
     * Sorts entries in place by a wire sort name ("" keeps the order given) and direction;
     * numbers compare as numbers, text ignoring case. Folders stay ahead of songs.
     */
    static void sort(List<Map<String, Object>> entries, String sort, String dir) {
        String field = SORT_FIELDS.get(sort);
        Comparator<Map<String, Object>> order = (a, b) -> Boolean.compare(!"folder".equals(a.get("fileType")), !"folder".equals(b.get("fileType")));
        if (field != null) {
            Comparator<Map<String, Object>> byField = (a, b) -> compareValues(String.valueOf(a.getOrDefault(field, "")), String.valueOf(b.getOrDefault(field, "")));
            order = order.thenComparing("DESC".equalsIgnoreCase(dir) ? byField.reversed() : byField);
        } else if ("DESC".equalsIgnoreCase(dir)) {
            Collections.reverse(entries);
        }
        entries.sort(order);
    }

    static int compareValues(String a, String b) {
        try {
            return Double.compare(a.isEmpty() ? 0 : Double.parseDouble(a), b.isEmpty() ? 0 : Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareToIgnoreCase(b);
        }
    }

    /** The page (from 1) of pageSize entries; pageSize 0 gives all. */
    static <T> List<T> page(List<T> all, int pageSize, int page) {
        if (pageSize <= 0) {
            return all;
        }
        int from = Math.max(0, (Math.max(page, 1) - 1) * pageSize);
        return from >= all.size() ? new ArrayList<T>() : all.subList(from, Math.min(all.size(), from + pageSize));
    }

    // ---- rules (advanced search, smart playlists) ------------------------------------------

    /**
     * Whether the song meets the rules: title, artist, album and genre contain their filter
     * (ignoring case); year and rating compare with their operator (">", "<", "=", or a
     * "from,to" year range). Empty filters pass.
     */
    boolean matches(Song song, Map<String, String> rules) {
        for (String field : new String[]{"title", "artist", "album", "genre"}) {
            String filter = rules.getOrDefault(field, "").trim().toLowerCase(Locale.ROOT);
            if (!filter.isEmpty() && !tag(song, field).toLowerCase(Locale.ROOT).contains(filter)) {
                return false;
            }
        }
        String year = rules.getOrDefault("year", "").trim();
        if (!year.isEmpty()) {
            double songYear = parse(tag(song, "year"));
            if (year.contains(",")) {
                String[] range = year.split(",");
                if (songYear < parse(range[0]) || (range.length > 1 && songYear > parse(range[1]))) {
                    return false;
                }
            } else if (!compare(songYear, rules.getOrDefault("year_op", "="), parse(year))) {
                return false;
            }
        }
        String rating = rules.getOrDefault("rating", "").trim();
        return rating.isEmpty() || compare(rating(song), rules.getOrDefault("rating_op", "="), parse(rating));
    }

    private static boolean compare(double value, String operator, double target) {
        return operator.equals(">") ? value > target : operator.equals("<") ? value < target : value == target;
    }

    private static double parse(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
