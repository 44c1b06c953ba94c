package nasserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in NAS server: the Music Station API under /musicstation/api/ - login, library lists
 * and details, search, playlists and smart playlists, favourites, ratings, tag edits, trash and
 * private collection, streaming with HTTP ranges, covers, and the output devices the NAS drives.
 * Each call answers one JSON object (README.md); streams and covers answer the bytes.
 */
final class Station {
    private final NasServer mServer;
    private final Library mLib;
    private final Devices mDevices;

    Station(NasServer server) {
        mServer = server;
        mLib = server.mLibrary;
        mDevices = server.mDevices;
    }

    void handle(String call, NasServer.Request r) throws IOException {
        HttpExchange exchange = r.exchange;
        Library.BASE_URL.set("http://" + exchange.getRequestHeaders().getFirst("Host"));
        if (!mServer.stationRunning()) {
            NasServer.sendJson(exchange, NasServer.error(NasServer.ERROR_SERVICE_NOT_ENABLED, "The service is not enabled."));
            return;
        }
        if (call.equals("login")) {
            Map<String, Object> reply;
            synchronized (mLib) {
                reply = mServer.stationLogin(r);
            }
            NasServer.sendJson(exchange, reply);
            return;
        }
        String user = mServer.user(r.get("sid"));
        if (call.equals("as_get_file_api.php") || call.equals("cover") || call.equals("as_upload_file_api.php")) {
            if (user == null) {
                NasServer.send(exchange, 403, "text/plain", "not logged in".getBytes());
            } else if (call.equals("cover")) {
                cover(r);
            } else if (call.equals("as_upload_file_api.php")) {
                upload(r);
            } else {
                stream(r, user);
            }
            return;
        }
        Map<String, Object> reply;
        if (user == null) {
            reply = NasServer.error(NasServer.ERROR_SESSION, "not logged in");
        } else {
            synchronized (mLib) {
                reply = call(call, r, user);
                mLib.save();
            }
        }
        NasServer.sendJson(exchange, reply);
    }

    private Map<String, Object> call(String call, NasServer.Request r, String user) throws IOException {
        switch (call) {
            case "verify_sid":
                return NasServer.ok();
            case "logout":
                mServer.endSession(r.get("sid"));
                return NasServer.ok();
            case "domain_ip_list":
                return mServer.domainIpList();
            case "list":
                return list(r, user);
            case "detail":
                return detail(r, user);
            case "random":
                return random(r, user);
            case "songs_info": {
                List<Library.Song> songs = new ArrayList<>();
                for (String id : ids(r.get("ids"))) {
                    Library.Song song = mLib.song(id);
                    if (song != null && mLib.visible(song, "all", user)) {
                        songs.add(song);
                    }
                }
                return page(songEntries(songs, user), r);
            }
            case "search":
                return search(r, user);
            case "advanced_search": {
                List<Library.Song> songs = new ArrayList<>();
                for (Library.Song song : mLib.songs(folderScope(r.get("folder")), user)) {
                    if (mLib.matches(song, rules(r.params))) {
                        songs.add(song);
                    }
                }
                return page(songEntries(songs, user), r);
            }
            case "text_search":
                return textSearch(r, user);
            case "playlists":
            case "playlist_detail":
            case "playlist_create":
            case "playlist_save":
            case "playlist_add":
            case "playlist_remove":
            case "playlist_reorder":
            case "playlist_delete":
                return playlist(call, r, user);
            case "favorite_add":
            case "favorite_remove":
                for (String id : ids(r.get("ids"))) {
                    Library.Song song = mLib.song(id);
                    if (song != null) {
                        mLib.setFavorite(user, song, call.equals("favorite_add"));
                    }
                }
                return NasServer.ok();
            case "rating": {
                Library.Song song = mLib.song(r.get("id"));
                if (song == null) {
                    return NasServer.error(NasServer.ERROR_NOT_FOUND, "no such song");
                }
                double rating;
                try {
                    rating = r.get("rating").isEmpty() ? 0 : Double.parseDouble(r.get("rating"));
                } catch (NumberFormatException e) {
                    return NasServer.error(NasServer.ERROR_BAD_REQUEST, "bad rating");
                }
                mLib.setRating(song, rating);
                // the app's rating is hearts: a song given hearts is one of the user's favourites,
                // none takes it out (its "favorite" only echoes the song's last state)
                mLib.setFavorite(user, song, rating > 0);
                return NasServer.ok();
            }
            case "tag_save": {
                Library.Song song = mLib.song(r.get("id"));
                if (song == null) {
                    return NasServer.error(NasServer.ERROR_NOT_FOUND, "no such song");
                }
                if (!right(user, "id3TagEditor")) {
                    return NasServer.error(NasServer.ERROR_PERMISSION, "no right to edit tags");
                }
                Map<String, String> values = new LinkedHashMap<>();
                for (String field : new String[]{"title", "artist", "album", "albumArtist", "genre", "year", "trackNumber", "disc"}) {
                    if (r.params.containsKey(field)) {
                        values.put(field, r.get(field));
                    }
                }
                mLib.editTags(song, values);
                return NasServer.ok();
            }
            case "file_delete":
            case "file_recover":
            case "trash_clear":
            case "move_private":
            case "move_public":
                return fileOperation(call, r, user);
            case "file_size": {
                Library.Song song = mLib.song(r.get("id"));
                if (song == null) {
                    return NasServer.error(NasServer.ERROR_NOT_FOUND, "no such song");
                }
                Map<String, Object> reply = NasServer.ok();
                reply.put("size", song.size);
                return reply;
            }
            default:
                return devices(call, r, user);
        }
    }

    // ---- lists -------------------------------------------------------------------------------

    private Map<String, Object> list(NasServer.Request r, String user) {
        String type = r.get("type");
        switch (type) {
            case "songs":
                return page(songEntries(songsByTitle(mLib.songs("default", user)), user), r);
            case "artists":
            case "albums":
            case "genres":
                return page(byTitle(mLib.groups(type.substring(0, type.length() - 1), mLib.songs("default", user))), r);
            case "folders": {
                List<Map<String, Object>> folders = mLib.subfolders("");
                folders.removeIf(folder -> folder.get("name").equals(Library.QSYNC_DIR));
                return page(folders, r);
            }
            case "qsync_folders":
                return page(mLib.subfolders(Library.QSYNC_DIR), r);
            case "private_folders": {
                Set<String> seen = new HashSet<>();
                List<Map<String, Object>> folders = new ArrayList<>();
                for (Library.Song song : mLib.songs("private", user)) {
                    if (!song.folderRel.isEmpty() && seen.add(song.folderRel)) {
                        folders.add(mLib.folderEntry(song.folderRel));
                    }
                }
                return page(byTitle(folders), r);
            }
            case "recent": {
                List<Library.Song> songs = mLib.songs("default", user);
                songs.sort(Comparator.comparingLong(mLib::added).reversed());
                return page(songEntries(songs, user), r);
            }
            case "frequent": {
                List<Library.Song> songs = new ArrayList<>();
                for (Library.Song song : mLib.songs("all", user)) {
                    if (mLib.playCount(user, song) > 0) {
                        songs.add(song);
                    }
                }
                songs.sort(Comparator.comparingInt((Library.Song song) -> mLib.playCount(user, song)).reversed());
                return page(songEntries(songs, user), r);
            }
            case "favorites": {
                Set<Integer> favorites = mLib.favorites(user);
                List<Library.Song> songs = new ArrayList<>();
                for (Library.Song song : mLib.songs("all", user)) {
                    if (favorites.contains(song.id)) {
                        songs.add(song);
                    }
                }
                return page(songEntries(songsByTitle(songs), user), r);
            }
            case "trash":
            case "private":
            case "qsync":
                return page(songEntries(songsByTitle(mLib.songs(type, user)), user), r);
            default:
                return NasServer.error(NasServer.ERROR_BAD_REQUEST, "no list type " + type);
        }
    }

    private Map<String, Object> detail(NasServer.Request r, String user) {
        String type = r.get("type");
        String id = r.get("id");
        List<Library.Song> library = mLib.songs("default", user);
        switch (type) {
            case "artist":
            case "album":
            case "genre": {
                List<Library.Song> songs = mLib.groupSongs(type, id, library);
                if (type.equals("album")) {
                    songs.sort(Comparator.comparingDouble(song -> number(mLib.tag(song, "trackNumber"))));
                }
                return page(songEntries(songs, user), r);
            }
            case "artist_albums":
                return page(byTitle(mLib.groups("album", mLib.groupSongs("artist", id, library))), r);
            case "folder": {
                String rel = mLib.folderRel(id);
                if (rel == null) {
                    return NasServer.error(NasServer.ERROR_NOT_FOUND, "no such folder");
                }
                List<Map<String, Object>> entries = mLib.subfolders(rel);
                List<Library.Song> songs = new ArrayList<>();
                for (Library.Song song : mLib.songs("all", user)) {
                    if (song.folderRel.equals(rel)) {
                        songs.add(song);
                    }
                }
                entries.addAll(songEntries(songsByTitle(songs), user));
                return page(entries, r);
            }
            default:
                return NasServer.error(NasServer.ERROR_BAD_REQUEST, "no detail type " + type);
        }
    }

    private Map<String, Object> random(NasServer.Request r, String user) {
        String type = r.get("type");
        int count = r.getInt("count", 10);
        List<Library.Song> library = mLib.songs("default", user);
        List<Map<String, Object>> entries = type.equals("songs") ? songEntries(library, user)
                : mLib.groups(type.substring(0, type.length() - 1), library);
        List<Map<String, Object>> picked = mLib.random(entries, count);
        Map<String, Object> reply = NasServer.ok();
        reply.put("total", picked.size());
        reply.put("page", 1);
        reply.put("pagesize", picked.size());
        reply.put("items", picked);
        return reply;
    }

    /**
     * Songs whose title ("name"), album, artist, or any of those and the file name ("all")
     * contain the keyword, ignoring case.
     */
    private Map<String, Object> search(NasServer.Request r, String user) {
        String keyword = r.get("keyword").toLowerCase(Locale.ROOT);
        String field = r.get("field");
        String scope = r.get("scope").equals("private") ? "private" : r.get("scope").equals("qsync") ? "qsync" : "default";
        List<Library.Song> songs = new ArrayList<>();
        for (Library.Song song : mLib.songs(scope, user)) {
            String text = field.equals("album") ? mLib.tag(song, "album") : field.equals("artist") ? mLib.tag(song, "artist")
                    : field.equals("name") ? mLib.tag(song, "title")
                    : mLib.tag(song, "title") + "\n" + mLib.tag(song, "album") + "\n" + mLib.tag(song, "artist") + "\n" + song.file.getName();
            if (text.toLowerCase(Locale.ROOT).contains(keyword)) {
                songs.add(song);
            }
        }
        return page(songEntries(songsByTitle(songs), user), r);
    }

    private Map<String, Object> textSearch(NasServer.Request r, String user) {
        String type = r.get("type");
        String keyword = r.get("keyword").toLowerCase(Locale.ROOT);
        List<Library.Song> library = mLib.songs("default", user);
        switch (type) {
            case "album_detail":
                return page(songEntries(mLib.groupSongs("album", r.get("album"), library), user), r);
            case "artist_detail":
                return page(mLib.groups("album", mLib.groupSongs("artist", r.get("artist"), library)), r);
            case "artist_detail_songs":
                return page(songEntries(mLib.groupSongs("artist", r.get("artist"), library), user), r);
            default:
                break;
        }
        List<Library.Song> songs = new ArrayList<>();
        for (Library.Song song : library) {
            if (mLib.tag(song, "title").toLowerCase(Locale.ROOT).contains(keyword)) {
                songs.add(song);
            }
        }
        List<Map<String, Object>> albums = named(mLib.groups("album", library), keyword);
        List<Map<String, Object>> artists = named(mLib.groups("artist", library), keyword);
        List<Map<String, Object>> found;
        if (type.equals("songs")) {
            found = songEntries(songsByTitle(songs), user);
        } else if (type.equals("album")) {
            found = albums;
        } else if (type.equals("artist")) {
            found = artists;
        } else {
            found = songEntries(songsByTitle(songs), user);
            found.addAll(albums);
            found.addAll(artists);
        }
        Map<String, Object> reply = page(found, r);
        reply.put("songsTotal", songs.size());
        reply.put("albumsTotal", albums.size());
        reply.put("artistsTotal", artists.size());
        return reply;
    }

    private static List<Map<String, Object>> named(List<Map<String, Object>> groups, String keyword) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> group : groups) {
            if (String.valueOf(group.get("title")).toLowerCase(Locale.ROOT).contains(keyword)) {
                found.add(group);
            }
        }
        return byTitle(found);
    }

    // ---- playlists ---------------------------------------------------------------------------

    private Map<String, Object> playlist(String call, NasServer.Request r, String user) {
        Map<String, Object> all = mLib.state("playlists");
        if (call.equals("playlists")) {
            String kind = r.get("kind");
            List<Map<String, Object>> entries = new ArrayList<>();
            for (Object value : all.values()) {
                Map<String, Object> pl = Json.obj(value);
                boolean mine = Json.str(pl, "owner", "").equalsIgnoreCase(user);
                boolean shared = Json.bool(pl, "shared", false);
                boolean smart = Json.bool(pl, "smart", false);
                boolean wanted = kind.equals("user") ? mine && !shared && !smart
                        : kind.equals("public") ? shared && !smart
                        : kind.equals("smart") ? smart && (mine || shared)
                        : kind.equals("all") ? mine || shared
                        : !smart && (mine || shared);
                if (wanted) {
                    entries.add(playlistEntry(pl, user));
                }
            }
            return page(entries, r);
        }
        if (call.equals("playlist_create") || (call.equals("playlist_add") && r.get("id").isEmpty())) {
            if (r.get("name").trim().isEmpty()) {
                return NasServer.error(NasServer.ERROR_BAD_REQUEST, "a playlist needs a name");
            }
            Map<String, Object> pl = new LinkedHashMap<>();
            long next = Json.num(mLib.state("counters"), "nextPlaylistId", 1);
            mLib.state("counters").put("nextPlaylistId", next + 1);
            pl.put("id", String.valueOf(next));
            pl.put("owner", mServer.account(user) == null ? user : Json.str(mServer.account(user), "user", user));
            pl.put("songs", new ArrayList<>());
            pl.put("smart", r.get("type").equals("smartlist"));
            configure(pl, r);
            all.put(String.valueOf(next), pl);
            if (call.equals("playlist_add")) {
                addSongs(pl, r.get("songs"));
            }
            Map<String, Object> reply = NasServer.ok();
            reply.put("id", String.valueOf(next));
            return reply;
        }
        Map<String, Object> pl = Json.obj(all.get(r.get("id")));
        if (pl.isEmpty() || !(Json.str(pl, "owner", "").equalsIgnoreCase(user) || Json.bool(pl, "shared", false))) {
            return NasServer.error(NasServer.ERROR_NOT_FOUND, "no such playlist");
        }
        if (call.equals("playlist_detail")) {
            return page(playlistSongs(pl, user), r);
        }
        boolean owner = Json.str(pl, "owner", "").equalsIgnoreCase(user) || mServer.isAdmin(user);
        if (!owner && (call.equals("playlist_delete") || !Json.str(pl, "editBy", "1").equals("0"))) {
            return NasServer.error(NasServer.ERROR_PERMISSION, "no permission to change this playlist");
        }
        List<Object> songs = Json.list(pl.get("songs"));
        switch (call) {
            case "playlist_delete":
                all.remove(r.get("id"));
                break;
            case "playlist_save":
                configure(pl, r);
                break;
            case "playlist_add":
                addSongs(pl, r.get("songs"));
                break;
            case "playlist_remove":
            case "playlist_reorder": {
                List<Integer> positions = positions(r, songs);
                List<Object> picked = new ArrayList<>();
                for (int position : positions) {
                    picked.add(songs.get(position));
                }
                List<Object> rest = new ArrayList<>();
                for (int i = 0; i < songs.size(); i++) {
                    if (!positions.contains(i)) {
                        rest.add(songs.get(i));
                    }
                }
                if (call.equals("playlist_reorder")) {
                    picked.addAll(rest);
                    pl.put("songs", picked);
                } else {
                    pl.put("songs", rest);
                }
                break;
            }
            default:
                break;
        }
        pl.put("modified", System.currentTimeMillis());
        return NasServer.ok();
    }

    /**
     * The 0-based positions the request names: its "orders" (1-based, as the entries carry them)
     * when every one is given, otherwise the first unused position of each song in "songs".
     */
    private static List<Integer> positions(NasServer.Request r, List<Object> songs) {
        List<Integer> positions = new ArrayList<>();
        List<String> orders = ids(r.get("orders"));
        if (!orders.isEmpty() && orders.size() == ids(r.get("songs")).size()) {
            for (String order : orders) {
                int position = (int) number(order) - 1;
                if (position >= 0 && position < songs.size() && !positions.contains(position)) {
                    positions.add(position);
                }
            }
            return positions;
        }
        for (String id : ids(r.get("songs"))) {
            for (int i = 0; i < songs.size(); i++) {
                if (String.valueOf(songs.get(i)).equals(id) && !positions.contains(i)) {
                    positions.add(i);
                    break;
                }
            }
        }
        return positions;
    }

    private void configure(Map<String, Object> pl, NasServer.Request r) {
        if (r.params.containsKey("name")) {
            pl.put("name", r.get("name"));
        }
        if (r.params.containsKey("shared")) {
            pl.put("shared", r.get("shared").equals("1"));
        }
        if (r.params.containsKey("editby")) {
            pl.put("editBy", r.get("editby"));
        }
        pl.putIfAbsent("editBy", "1");
        if (Json.bool(pl, "smart", false)) {
            pl.put("rules", new LinkedHashMap<String, Object>(rules(r.params)));
        }
        pl.put("modified", System.currentTimeMillis());
    }

    private void addSongs(Map<String, Object> pl, String ids) {
        List<Object> songs = Json.list(pl.get("songs"));
        for (String id : ids(ids)) {
            if (mLib.song(id) != null) {
                songs.add(Long.parseLong(id));
            }
        }
        pl.put("songs", songs);
    }

    private List<Map<String, Object>> playlistSongs(Map<String, Object> pl, String user) {
        List<Map<String, Object>> entries = new ArrayList<>();
        if (Json.bool(pl, "smart", false)) {
            Map<String, String> rules = new LinkedHashMap<>();
            for (Map.Entry<String, Object> rule : Json.obj(pl.get("rules")).entrySet()) {
                rules.put(rule.getKey(), String.valueOf(rule.getValue()));
            }
            List<Library.Song> songs = new ArrayList<>();
            for (Library.Song song : mLib.songs(folderScope(rules.getOrDefault("folder", "")), user)) {
                if (mLib.matches(song, rules)) {
                    songs.add(song);
                }
            }
            return songEntries(songsByTitle(songs), user);
        }
        int order = 0;
        for (Object id : Json.list(pl.get("songs"))) {
            order++;
            Library.Song song = mLib.song(String.valueOf(id));
            if (song != null && mLib.visible(song, "all", user)) {
                Map<String, Object> entry = mLib.songEntry(song, user);
                entry.put("order", String.valueOf(order));
                entries.add(entry);
            }
        }
        return entries;
    }

    private Map<String, Object> playlistEntry(Map<String, Object> pl, String user) {
        boolean smart = Json.bool(pl, "smart", false);
        boolean shared = Json.bool(pl, "shared", false);
        List<Map<String, Object>> songs = playlistSongs(pl, user);
        Map<String, Object> e = new LinkedHashMap<>();
        String name = Json.str(pl, "name", "");
        e.put("linkID", Json.str(pl, "id", ""));
        e.put("songID", "");
        e.put("fileType", smart ? "smartlist" : "playlist");
        e.put("type", smart ? "smartlist" : "playlist");
        e.put("title", name);
        e.put("name", name);
        e.put("fileName", name);
        e.put("owner", mServer.uid(Json.str(pl, "owner", "")));
        e.put("shared", shared ? "true" : "false");
        e.put("publicValue", shared ? "1" : "0");
        e.put("editbyo", Json.str(pl, "editBy", "1"));
        e.put("size", String.valueOf(songs.size()));
        e.put("imagePath", songs.isEmpty() ? "" : songs.get(0).get("imagePath"));
        if (smart) {
            Map<String, Object> rules = Json.obj(pl.get("rules"));
            String[][] filters = {{"filterFolder", "folder"}, {"filterTitle", "title"}, {"filterArtist", "artist"}, {"filterAlbum", "album"},
                    {"filterGenre", "genre"}, {"filterYear", "year"}, {"filterYearOperator", "year_op"}, {"filterRating", "rating"},
                    {"filterRatingOperator", "rating_op"}};
            for (String[] filter : filters) {
                e.put(filter[0], Json.str(rules, filter[1], ""));
            }
        }
        return e;
    }

    private static Map<String, String> rules(Map<String, String> params) {
        Map<String, String> rules = new LinkedHashMap<>();
        for (String key : new String[]{"folder", "title", "artist", "album", "genre", "year", "year_op", "rating", "rating_op"}) {
            rules.put(key, params.getOrDefault(key, ""));
        }
        return rules;
    }

    /** The library scope of a smart-playlist source: "default", "private", "qsync" or "all". */
    private static String folderScope(String folder) {
        return folder.equals("private") || folder.equals("qsync") || folder.equals("all") ? folder : "default";
    }

    // ---- trash and private collection --------------------------------------------------------

    private Map<String, Object> fileOperation(String call, NasServer.Request r, String user) {
        List<Library.Song> songs = new ArrayList<>();
        List<String> ids = ids(r.get("ids"));
        if (call.equals("trash_clear") && ids.isEmpty()) {
            songs.addAll(mLib.songs("trash", user));
        }
        for (String id : ids) {
            Library.Song song = mLib.song(id);
            if (song == null) {
                return NasServer.error(NasServer.ERROR_NOT_FOUND, "no song " + id);
            }
            songs.add(song);
        }
        boolean admin = mServer.isAdmin(user);
        for (Library.Song song : songs) {
            String owner = mLib.privateOwner(song);
            boolean mine = user.equalsIgnoreCase(owner);
            switch (call) {
                case "file_delete":
                case "file_recover":
                    if (!admin && !mine) {
                        return NasServer.error(NasServer.ERROR_PERMISSION, "no permission to delete " + song.id);
                    }
                    mLib.setTrash(song, user, call.equals("file_delete"));
                    break;
                case "trash_clear":
                    if (!admin && !mine) {
                        return NasServer.error(NasServer.ERROR_PERMISSION, "no permission to delete " + song.id);
                    }
                    if (mLib.inTrash(song) && !mLib.purge(song)) {
                        return NasServer.error(NasServer.ERROR_PERMISSION, "cannot delete " + song.file);
                    }
                    break;
                case "move_private":
                    if (owner != null && !mine) {
                        return NasServer.error(NasServer.ERROR_PERMISSION, "song " + song.id + " is in another private collection");
                    }
                    mLib.setPrivate(song, Json.str(mServer.account(user), "user", user));
                    break;
                default:
                    if (owner != null && !mine && !admin) {
                        return NasServer.error(NasServer.ERROR_PERMISSION, "song " + song.id + " is in another private collection");
                    }
                    mLib.setPrivate(song, null);
                    break;
            }
        }
        return NasServer.ok();
    }

    // ---- files: stream and cover -------------------------------------------------------------

    /**
     * The song f, whole (200) or the byte range asked for (206); addcounts=1 counts a play when
     * the file is read from its start.
     */
    private void stream(NasServer.Request r, String user) throws IOException {
        HttpExchange exchange = r.exchange;
        Library.Song song = mLib.song(r.get("f"));
        if (song == null || !mLib.visible(song, "all", user) || !song.file.isFile()) {
            NasServer.send(exchange, 404, "text/plain", "no such song".getBytes());
            return;
        }
        long length = song.file.length();
        long from = 0;
        long to = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        boolean partial = range != null && range.startsWith("bytes=");
        if (partial) {
            String[] bounds = range.substring(6).split(",")[0].split("-", -1);
            try {
                if (bounds[0].isEmpty()) {
                    from = Math.max(0, length - Long.parseLong(bounds[1]));
                } else {
                    from = Long.parseLong(bounds[0]);
                    to = bounds[1].isEmpty() ? length - 1 : Math.min(length - 1, Long.parseLong(bounds[1]));
                }
            } catch (NumberFormatException e) {
                partial = false;
            }
            if (partial && from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                NasServer.send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
        }
        if (r.get("addcounts").equals("1") && from == 0) {
            mLib.countPlay(user, song);
        }
        exchange.getResponseHeaders().set("Content-Type", mime(song.ext));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (partial) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        long count = to - from + 1;
        boolean head = exchange.getRequestMethod().equalsIgnoreCase("HEAD");
        exchange.sendResponseHeaders(partial ? 206 : 200, head ? -1 : count);
        if (head) {
            return;
        }
        int rate = mServer.streamRate();
        try (RandomAccessFile in = new RandomAccessFile(song.file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            // at a set stream rate: a tenth of a second's bytes at a time
            byte[] buffer = new byte[rate > 0 ? Math.max(1, rate / 10) : 65536];
            while (count > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                count -= n;
                if (rate > 0) {
                    out.flush();
                    try {
                        Thread.sleep(n * 1000L / rate);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Stores the POST body as the file name in the music folder's dest_path (a folder under it,
     * made when missing): 200 stored, 409 when the file is there and overwrite is not 1, 400 for
     * a name or folder outside the music folder.
     */
    private void upload(NasServer.Request r) throws IOException {
        File root = mLib.getRoot();
        File folder = new File(root, r.get("dest_path")).getCanonicalFile();
        String name = r.get("name");
        File target = new File(folder, name).getCanonicalFile();
        if (name.isEmpty() || !folder.toPath().startsWith(root.toPath()) || !folder.equals(target.getParentFile())
                || target.getName().startsWith(".")) {
            NasServer.send(r.exchange, 400, "text/plain", "bad destination".getBytes());
        } else if (target.exists() && !r.get("overwrite").equals("1")) {
            NasServer.send(r.exchange, 409, "text/plain", "file exists".getBytes());
        } else {
            folder.mkdirs();
            Files.write(target.toPath(), r.body);
            NasServer.send(r.exchange, 200, "text/plain", "stored".getBytes());
        }
    }

    private void cover(NasServer.Request r) throws IOException {
        Library.Song song = mLib.song(r.get("imagepath"));
        byte[] image = song == null ? null : mLib.cover(song, r.get("size").equals("large"));
        if (image == null) {
            NasServer.send(r.exchange, 404, "text/plain", "no cover".getBytes());
            return;
        }
        boolean jpeg = r.get("size").equals("large") && song.cover.getName().toLowerCase(Locale.ROOT).endsWith(".jpg");
        NasServer.send(r.exchange, 200, jpeg ? "image/jpeg" : "image/png", image);
    }

    private static String mime(String ext) {
        switch (ext) {
            case "wav": return "audio/wav";
            case "mp3": return "audio/mpeg";
            case "flac": return "audio/flac";
            case "ogg": return "audio/ogg";
            case "m4a":
            case "aac": return "audio/mp4";
            default: return "application/octet-stream";
        }
    }

    // ---- output devices ----------------------------------------------------------------------

    private Map<String, Object> devices(String call, NasServer.Request r, String user) {
        String kind = call.startsWith("bt_") ? "bluetooth" : call.startsWith("dmc_") ? "dlna" : call.startsWith("remote_") ? "localPlayback" : "";
        if (kind.isEmpty() && !call.equals("nas_outputs")) {
            return NasServer.error(NasServer.ERROR_NOT_FOUND, "no call " + call);
        }
        if (!kind.isEmpty() && !right(user, kind)) {
            return NasServer.error(NasServer.ERROR_PERMISSION, "no right to use " + kind + " output");
        }
        Map<String, Object> reply = NasServer.ok();
        switch (call) {
            case "nas_outputs":
            case "dmc_renderers": {
                List<Map<String, Object>> devices = new ArrayList<>();
                for (Devices.Player player : mDevices.list(call.equals("nas_outputs") ? "nasOutputs" : "renderers")) {
                    devices.add(Devices.renderEntry(player));
                }
                reply.put("count", String.valueOf(devices.size()));
                reply.put("devices", devices);
                return reply;
            }
            case "dmc_players": {
                List<Map<String, Object>> players = new ArrayList<>();
                List<Devices.Player> all = mDevices.list("renderers");
                all.addAll(mDevices.list("nasOutputs"));
                for (Devices.Player player : all) {
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("deviceID", player.id);
                    entry.put("status", mDevices.dmcStatus(player));
                    players.add(entry);
                }
                reply.put("count", String.valueOf(players.size()));
                reply.put("players", players);
                return reply;
            }
            case "bt_history":
            case "bt_scan": {
                List<Map<String, Object>> devices = new ArrayList<>();
                for (Devices.Player player : mDevices.list("bluetooth")) {
                    if (call.equals("bt_scan") ? player.nearby : player.paired) {
                        devices.add(mDevices.bluetoothEntry(player));
                    }
                }
                reply.put("count", String.valueOf(devices.size()));
                reply.put("devices", devices);
                return reply;
            }
            default:
                break;
        }
        Devices.Player p = mDevices.get(call.startsWith("bt_") ? r.get("mac") : r.get("device"));
        if (p == null || (call.startsWith("bt_") != p.bluetooth)) {
            return NasServer.error(NasServer.ERROR_NOT_FOUND, "no such device");
        }
        synchronized (mDevices) {
            return player(call, r, user, p, reply);
        }
    }

    private Map<String, Object> player(String call, NasServer.Request r, String user, Devices.Player p, Map<String, Object> reply) {
        switch (call) {
            case "dmc_status":
                reply.put("status", mDevices.dmcStatus(p));
                return reply;
            case "dmc_set_list":
            case "remote_set_list":
            case "bt_set_list":
                mDevices.setList(p, songIds(r.get("songs"), user));
                return reply;
            case "dmc_list":
            case "remote_list":
            case "bt_list": {
                List<Library.Song> songs = new ArrayList<>();
                for (Integer id : p.songs) {
                    Library.Song song = mLib.song(String.valueOf(id));
                    if (song != null) {
                        songs.add(song);
                    }
                }
                return page(songEntries(songs, user), r);
            }
            case "dmc_play_now": {
                int index = p.songs.indexOf((int) number(r.get("song")));
                if (index < 0) {
                    return NasServer.error(NasServer.ERROR_NOT_FOUND, "the song is not in the device's list");
                }
                Devices.setMode(p, r.get("mode").isEmpty() ? "NORMAL" : r.get("mode"));
                p.volume = r.getInt("volume", p.volume);
                mDevices.play(p, index, r.getInt("start", 0));
                return reply;
            }
            case "dmc_command":
                return dmcCommand(r.get("cmd"), r.get("value"), p, reply);
            case "remote_status":
                reply.putAll(mDevices.remoteStatus(p, Json.bool(mServer.settings(), "soundEnabled", true)));
                return reply;
            case "remote_play": {
                p.action = r.get("action");
                p.volume = r.getInt("volume", p.volume);
                p.repeat = r.getInt("repeatmode", p.repeat);
                int index = p.songs.indexOf((int) number(r.get("sourcepath")));
                if (index < 0) {
                    Library.Song song = mLib.song(r.get("sourcepath"));
                    if (song == null) {
                        return NasServer.error(NasServer.ERROR_NOT_FOUND, "no such song");
                    }
                    p.songs.add(song.id);
                    index = p.songs.size() - 1;
                }
                mDevices.play(p, index, r.getInt("lastplayedtime", 0));
                if (p.action.equals("pause")) {
                    mDevices.pause(p);
                }
                reply.put("status", "1");
                return reply;
            }
            case "remote_stop":
            case "bt_stop":
                mDevices.stop(p);
                reply.put("status", "1");
                return reply;
            case "remote_repeat":
            case "bt_repeat":
                p.repeat = Math.max(1, Math.min(3, r.getInt(call.equals("bt_repeat") ? "repeat" : "repeatmode", 1)));
                reply.put("status", "1");
                return reply;
            case "remote_volume":
            case "bt_volume":
                p.volume = Math.max(0, Math.min(100, r.getInt("volume", p.volume)));
                reply.put("status", "1");
                return reply;
            case "bt_pair":
            case "bt_connect":
                if (call.equals("bt_connect") && !p.paired) {
                    return NasServer.error(NasServer.ERROR_NOT_FOUND, "the device is not paired");
                }
                for (Devices.Player other : mDevices.list("bluetooth")) {
                    other.connected = false;
                }
                p.paired = true;
                p.connected = true;
                if (call.equals("bt_pair")) {
                    List<Map<String, Object>> devices = new ArrayList<>();
                    devices.add(mDevices.bluetoothEntry(p));
                    reply.put("count", "1");
                    reply.put("devices", devices);
                }
                return reply;
            case "bt_remove":
            case "bt_disconnect":
                mDevices.stop(p);
                p.connected = false;
                if (call.equals("bt_remove")) {
                    p.paired = false;
                }
                return reply;
            case "bt_status":
                reply.put("device", mDevices.bluetoothEntry(p));
                return reply;
            case "bt_play": {
                if (!p.paired) {
                    return NasServer.error(NasServer.ERROR_NOT_FOUND, "the device is not paired");
                }
                int index = p.songs.indexOf((int) number(r.get("song")));
                if (index < 0) {
                    return NasServer.error(NasServer.ERROR_NOT_FOUND, "the song is not in the device's list");
                }
                if (!p.connected) {
                    // a play to a paired speaker that lost its link connects it again
                    player("bt_connect", r, user, p, reply);
                }
                p.repeat = Math.max(1, Math.min(3, r.getInt("repeat", 1)));
                p.shuffle = r.get("shuffle").equals("1");
                p.volume = r.getInt("volume", p.volume);
                mDevices.play(p, index, r.getInt("position", 0));
                return reply;
            }
            case "bt_shuffle":
                p.shuffle = r.get("shuffle").equals("1");
                return reply;
            default:
                return NasServer.error(NasServer.ERROR_NOT_FOUND, "no call " + call);
        }
    }

    private Map<String, Object> dmcCommand(String command, String value, Devices.Player p, Map<String, Object> reply) {
        switch (command) {
            case "play":
                mDevices.resume(p);
                break;
            case "pause":
                mDevices.pause(p);
                break;
            case "stop":
                mDevices.stop(p);
                break;
            case "next":
            case "previous": {
                boolean playing = p.state.equals("PLAY");
                if (command.equals("next")) {
                    mDevices.next(p, true);
                } else {
                    mDevices.previous(p);
                }
                if (playing) {
                    mDevices.play(p, p.index, 0);
                } else {
                    p.position = 0;
                }
                break;
            }
            case "seek":
                mDevices.seek(p, number(value));
                break;
            case "jump":
                if ((int) number(value) < 0 || (int) number(value) >= p.songs.size()) {
                    return NasServer.error(NasServer.ERROR_NOT_FOUND, "no entry " + value);
                }
                mDevices.play(p, (int) number(value), 0);
                break;
            case "repeat":
                p.repeat = Math.max(1, Math.min(3, (int) number(value)));
                break;
            case "playmode":
                Devices.setMode(p, value);
                break;
            case "volume":
                p.volume = Math.max(0, Math.min(100, (int) number(value)));
                break;
            default:
                return NasServer.error(NasServer.ERROR_BAD_REQUEST, "no command " + command);
        }
        return reply;
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** Whether the user has the right: administrators have all, others as their account says. */
    private boolean right(String user, String right) {
        Map<String, Object> account = mServer.account(user);
        return mServer.isAdmin(user) || (account != null && Json.bool(account, right, true));
    }

    private List<Map<String, Object>> songEntries(List<Library.Song> songs, String user) {
        List<Map<String, Object>> entries = new ArrayList<>();
        for (Library.Song song : songs) {
            entries.add(mLib.songEntry(song, user));
        }
        return entries;
    }

    private List<Library.Song> songsByTitle(List<Library.Song> songs) {
        songs.sort((a, b) -> mLib.tag(a, "title").compareToIgnoreCase(mLib.tag(b, "title")));
        return songs;
    }

    private static List<Map<String, Object>> byTitle(List<Map<String, Object>> entries) {
        entries.sort((a, b) -> String.valueOf(a.get("title")).compareToIgnoreCase(String.valueOf(b.get("title"))));
        return entries;
    }

    /** Sorts the entries as asked, pages them and builds the list reply. */
    private static Map<String, Object> page(List<Map<String, Object>> entries, NasServer.Request r) {
        Library.sort(entries, r.get("sort"), r.get("dir"));
        int pageSize = r.getInt("pagesize", 0);
        int page = Math.max(1, r.getInt("page", 1));
        Map<String, Object> reply = NasServer.ok();
        reply.put("total", entries.size());
        reply.put("page", page);
        // "everything" is one page as large as the list
        reply.put("pagesize", pageSize > 0 ? pageSize : entries.size());
        reply.put("items", Library.page(entries, pageSize, page));
        return reply;
    }

    private List<Integer> songIds(String ids, String user) {
        List<Integer> list = new ArrayList<>();
        for (String id : ids(ids)) {
            Library.Song song = mLib.song(id);
            if (song != null && mLib.visible(song, "all", user)) {
                list.add(song.id);
            }
        }
        return list;
    }

    static List<String> ids(String joined) {
        List<String> ids = new ArrayList<>();
        for (String id : joined.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    static double number(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
