/*
 * Checks the local relay that a stream can be routed through, in two ways. The first test reads
 * the song straight from the server as a reference. It then reads it through the plain relay URL
 * with a byte range, and finally through the cache-file form of the relay URL, both before and
 * after the server is stopped. The second test hands Range headers to HttpRange directly through a
 * bare request, without any server. The get helper asserts the HTTP status before it reads the
 * body, so a wrong status fails before any byte comparison.
 */
package com.zendavel.qmusic.audioplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.zendavel.TransferHttpServer.Common.HttpRange;
import com.zendavel.qmusic.common.CommonResource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.apache.http.message.BasicHttpRequest;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * Job 6: the local relay the player routes a stream through (https NAS addresses) answers Range
 * requests for the song, and through a cache file it serves the song's ranges from the cache once
 * the NAS is gone; the Range requests it takes.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = {PlayerHost.Retriever.class, PlayerHost.Audio.class, PlayerHost.Binding.class})
public class TransferRelayTest {

    @Rule
    public final PlayerStand stand = new PlayerStand();

    @Test
    public void relaysTheStreamWithRangesAndServesItFromTheCache() throws IOException {
        stand.login();
        QCL_AudioEntry song = PlayerStand.songs().get(0);
        String stream = AudioPlayerManager.getInstance().getPlayUrl(song);
        // A request with no Range header must answer 200 with the whole body. These bytes are the
        // reference every later answer is compared with.
        byte[] whole = get(stream, null, 200);
        String serverId = CommonResource.getMusicStationAPI().getServerId();

        // the route AudioPlayerController takes for a stream it can't open itself
        String relayed = CommonResource.getUrlFromTransferHttpServer(PlayerStand.app(), stream, serverId);
        assertTrue(relayed, relayed.contains("/transfer?"));
        // "bytes=100-199" is inclusive, so it covers 100 bytes, which matches copyOfRange(whole,
        // 100, 200) with its exclusive end.
        assertArrayEquals(Arrays.copyOfRange(whole, 100, 200), get(relayed, "bytes=100-199", 206));

        // The cache file sits in the app's cache directory and is named after the song id, so each
        // song gets its own file.
        String cacheFile = new File(PlayerStand.app().getCacheDir(), "song-" + song.getSongID()).getPath();
        String cached = CommonResource.getUrlFromTransferHttpServer(PlayerStand.app(), stream, cacheFile, serverId);
        // The whole song is read through the cache URL while the server still runs. The reads
        // after stopServer expect the same bytes with nothing behind the relay.
        assertArrayEquals(whole, get(cached, null, 200));
        stand.stopServer();
        // An open-ended range runs to the last byte: 4000- gives whole[4000..length-1], and 0-43
        // gives the first 44 bytes.
        assertArrayEquals(Arrays.copyOfRange(whole, 4000, whole.length), get(cached, "bytes=4000-", 206));
        assertArrayEquals(Arrays.copyOfRange(whole, 0, 44), get(cached, "bytes=0-43", 206));
    }

    @Test
    public void takesOneRangeFromAPositionAndLeavesTheRestToAWholeAnswer() {
        // The parsed range prints back in normal form; the space after "=" in the second header is
        // dropped, giving "bytes=5-9".
        assertEquals("bytes=5-", range("bytes=5-").toString());
        assertEquals("bytes=5-9", range("bytes= 5-9").toString());
        // The refused forms are a suffix range, a reversed range, several ranges, another unit and
        // a non-number. Each one must fall back to first 0 and last -1 with isExisting false,
        // which means a whole answer.
        for (String refused : new String[] {"bytes=-5", "bytes=9-5", "bytes=0-1,5-6", "items=0-5", "bytes=x-"}) {
            HttpRange r = range(refused);
            assertTrue(refused, !r.isExisting() && r.mFirstBytePos == 0 && r.mLastBytePos == -1);
        }
    }

    private static HttpRange range(String header) {
        // A request carrying only the Range header is enough for getHttpRequestRange, so parsing
        // is tested with no connection.
        BasicHttpRequest request = new BasicHttpRequest("GET", "/transfer");
        request.addHeader("Range", header);
        return HttpRange.getHttpRequestRange(request);
    }

    private static byte[] get(String url, String range, int status) throws IOException {
        // openConnection does not send anything yet; getResponseCode below sends the request and
        // reads the status.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            c.setRequestProperty("Range", range);
        }
        // The status is checked before the body is read. For an error status, getInputStream would
        // throw instead of returning a body.
        assertEquals(status, c.getResponseCode());
        // The stream is closed by try-with-resources before finally disconnects the connection.
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        } finally {
            c.disconnect();
        }
    }
}
