/*
 * Calls the app's MusicStationAPI client directly, without screens, after the login in logIn, and
 * checks what the server returns. Lists come from getMusicList through the list helper and
 * searches from getAdvancedSearchList through search; both fill a QCL_AudioListInfo whose entries
 * are turned into titles. Most expectations follow the ten-song library in title order.
 */
package com.zendavel.qmusic.playlist;

import static com.zendavel.qmusic.main.BrowseStand.titles;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_AudioListInfo;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue.MusicSortingType;
import com.zendavel.qdk.qtshttpapi.musicstation.SmartPlaylistConfig;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue.SortingDirection;
import com.zendavel.qmusic.audioplayer.PlayerHost;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.main.BrowseStand;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules the management jobs rest on, through the app's own client against the stand-in:
 * paging and sort orders of a list, the rules of a smart playlist / advanced search (all must
 * hold; year operators and ranges; the source), and the trash can's delete, recover and clear.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerHost.Audio.class)
public class ManageRulesTest {

    /**
     * List type codes passed to getMusicList: SONGS for the library and TRASH for the trash can's
     * contents.
     */
    private static final int SONGS = 4;
    private static final int TRASH = 13;

    @Rule
    public BrowseStand mStand = new BrowseStand();

    private MusicStationAPI mApi;

    @Before
    public void logIn() {
        mStand.login();
        mApi = CommonResource.getMusicStationAPI();
    }

    @Test
    public void listsComeInPagesInTheirSortOrder() {
        // Pages start at 1: page 2 of size 3 holds titles 4 to 6 in title order, First Light to
        // Low Tide, while the total still counts all ten.
        QCL_AudioListInfo page = list(SONGS, 3, 2, MusicSortingType.TITLE, SortingDirection.ASC);
        assertEquals(asList("First Light", "Lighthouse", "Low Tide"), titles(page.getAudioEntryList()));
        assertEquals(10, page.getTotalCounts());
        // Page 4 of size 3 holds only the tenth title.
        assertEquals(asList("Tail Lights"), titles(list(SONGS, 3, 4, MusicSortingType.TITLE, SortingDirection.ASC).getAudioEntryList()));
        // Descending order puts the last three titles first, reversed.
        assertEquals(asList("Tail Lights", "Rust and Salt", "Open Window"),
                titles(list(SONGS, 3, 1, MusicSortingType.TITLE, SortingDirection.DESC).getAudioEntryList()));
        // A page size of 0 returns the whole library in one page, here all ten sorted by artist
        // descending.
        List<QCL_AudioEntry> byArtist = list(SONGS, 0, 1, MusicSortingType.ARTIST, SortingDirection.DESC).getAudioEntryList();
        assertEquals(10, byArtist.size());
        assertEquals("The Copper Tides", byArtist.get(0).getArtist());
        assertEquals("Aurora Lane", byArtist.get(9).getArtist());
    }

    @Test
    public void allRulesOfASearchMustHold() {
        SmartPlaylistConfig rules = rules("default");
        // All set filters must hold together; the lower-case artist text matches the Aurora Lane
        // songs.
        rules.setArtistFilter("aurora");
        rules.setYearFilter("2020");
        rules.setYearOperator("<");
        assertEquals(asList("Coffee Steam", "First Light", "Open Window"), search(rules));
        // Only the operator changes on the same config, so the artist filter still applies while
        // the year test flips.
        rules.setYearOperator(">");
        assertEquals(asList("Neon Exit", "Tail Lights"), search(rules));

        SmartPlaylistConfig range = rules("default");
        // The two-argument form sets a year range, here with no artist filter.
        range.setYearFilter("2010", "2020");
        assertEquals(asList("Coffee Steam", "First Light", "Lighthouse", "Low Tide", "Open Window", "Rust and Salt"), search(range));

        // the source: the library leaves out the Qsync folder, which has a source of its own
        SmartPlaylistConfig sketch = rules("default");
        sketch.setTitleFilter("sketch");
        assertEquals(asList(), search(sketch));
        sketch.setFolder("qsync");
        assertEquals(asList("Sketch in D"), search(sketch));
    }

    @Test
    public void aDeletedSongWaitsInTheTrashUntilRecoveredOrCleared() {
        // Brushes is the second title in title order; its song id drives the delete, recover and
        // clear calls.
        String brushes = list(SONGS, 0, 1, MusicSortingType.TITLE, SortingDirection.ASC).getAudioEntryList().get(1).getSongID();
        // 0 is the success code of these calls.
        assertEquals(0, mApi.deleteFile(brushes));
        assertFalse(songTitles().contains("Brushes"));
        assertEquals(asList("Brushes"), titles(list(TRASH, 0, 1, MusicSortingType.TITLE, SortingDirection.ASC).getAudioEntryList()));

        assertEquals(0, mApi.recoveryFile(brushes));
        assertTrue(songTitles().contains("Brushes"));
        assertEquals(0, list(TRASH, 0, 1, MusicSortingType.TITLE, SortingDirection.ASC).getAudioEntryList().size());

        mApi.deleteFile(brushes);
        // Clears the trash after a second delete; afterwards the song is neither in the trash nor
        // back in the library.
        assertEquals(0, mApi.clearTrashCan(brushes));
        assertEquals(0, list(TRASH, 0, 1, MusicSortingType.TITLE, SortingDirection.ASC).getAudioEntryList().size());
        assertFalse(songTitles().contains("Brushes"));
    }

    private QCL_AudioListInfo list(int type, int pageSize, int page, MusicSortingType sort, SortingDirection dir) {
        QCL_AudioListInfo info = new QCL_AudioListInfo();
        // The return code is not checked; the assertions read the filled info.
        mApi.getMusicList(info, type, pageSize, page, sort, dir);
        return info;
    }

    private List<String> songTitles() {
        return titles(list(SONGS, 0, 1, MusicSortingType.TITLE, SortingDirection.ASC).getAudioEntryList());
    }

    private static SmartPlaylistConfig rules(String source) {
        SmartPlaylistConfig rules = new SmartPlaylistConfig();
        // Every search config starts from a source folder: default for the library, qsync for the
        // Qsync folder.
        rules.setFolder(source);
        return rules;
    }

    private List<String> search(SmartPlaylistConfig rules) {
        QCL_AudioListInfo info = new QCL_AudioListInfo();
        // Uses page 1 with size 0, as getMusicList does for a whole list, in ascending title
        // order, so expected results are alphabetical.
        mApi.getAdvancedSearchList(info, 0, 1, MusicSortingType.TITLE, SortingDirection.ASC, rules);
        return titles(info.getAudioEntryList());
    }
}
