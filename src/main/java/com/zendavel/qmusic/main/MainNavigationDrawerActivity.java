/*
 * Runs the main screen after login and routes navigation requests into one main container. Slide
 * menu clicks go through onSlideMenuItemClick to switchPage. switchPage either starts a separate
 * activity for a tool entry, or finds a page in mChildFragmentMap, creating it through createPage
 * if needed, clears the detail pages stacked on the previous page, and shows it. Hosted pages call
 * back through the FragmentCallback methods and the public switch methods, which stack detail,
 * search and result pages over the current one with addFragmentToMainContainer. The inherited
 * multi-zone manager and player manager are set up in initMainFrameControl and released in
 * onDestroy.
 */
package com.zendavel.qmusic.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.zendavel.qdk.qtshttpapi.musicstation.SmartPlaylistConfig;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.about.AboutQmusicWithCommActivity;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.audioplayer.MiniPlayerFragment;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.commonbase.BaseActionBarActivity;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.zendavel.qmusic.commonbase.FragmentCallback;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.zendavel.qmusic.downloadfoldermanager.DownloadFolderManagerActivity;
import com.zendavel.qmusic.folders.FolderListGridFragment;
import com.zendavel.qmusic.frequentelyplay.FrequentelyPlayFragment;
import com.zendavel.qmusic.home.AlbumFragment;
import com.zendavel.qmusic.home.AlbumSpecificDetailFragment;
import com.zendavel.qmusic.home.ArtistFragment;
import com.zendavel.qmusic.home.ArtistSpecificAlbumFragment;
import com.zendavel.qmusic.home.GenreFragment;
import com.zendavel.qmusic.home.GenreSpecificDetailFragment;
import com.zendavel.qmusic.home.SongsFragment;
import com.zendavel.qmusic.home.SpotlightFragment;
import com.zendavel.qmusic.multizone.MultiZoneManager;
import com.zendavel.qmusic.myfavorite.MyFavoriteFragment;
import com.zendavel.qmusic.nowplaying.NowPlayingFragment;
import com.zendavel.qmusic.playlist.PlaylistFragment;
import com.zendavel.qmusic.playlist.PlaylistSpecificDetailFragment;
import com.zendavel.qmusic.privatecollection.PrivateCollectionFragment;
import com.zendavel.qmusic.qsync.QsyncFragment;
import com.zendavel.qmusic.recentlyadded.RecentlyAddedFragment;
import com.zendavel.qmusic.search.AdvancedSearchFragment;
import com.zendavel.qmusic.search.AdvancedSearchResultFragment;
import com.zendavel.qmusic.search.AdvancedTextSearchFragment;
import com.zendavel.qmusic.search.AdvancedTextSearchMoreFragment;
import com.zendavel.qmusic.search.AdvancedTextSearchResultFragment;
import com.zendavel.qmusic.search.SearchFragment;
import com.zendavel.qmusic.serverlogin.ServerLoginActivity;
import com.zendavel.qmusic.setting.SettingsActivity;
import com.zendavel.qmusic.setting.SystemConfig;
import com.zendavel.qmusic.slidemenu.SlideMenuChildHolder;
import com.zendavel.qmusic.slidemenu.SlideMenuFourGridItemHolder;
import com.zendavel.qmusic.slidemenu.SlideMenuHeaderHolder;
import com.zendavel.qmusic.slidemenu.SlideMenuHeaderHolderCallback;
import com.zendavel.qmusic.transferstatus.DownloadCenterActivity;
import com.zendavel.qmusic.trashcan.TrashCanFragment;
import com.lanmetro.base.ui.activity.fragment.slidemenudata.SlideMenuItem;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.login.QCL_CloudUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The main screen after login: a slide menu with an entry for each library page, a main container
 * that shows the chosen page and its detail pages, and the mini player below. It is the
 * FragmentCallback of the pages it hosts.
 */
public class MainNavigationDrawerActivity extends BaseActionBarActivity implements FragmentCallback,
        AudioPlayerManager.MiniPlayerViewCallback, SlideMenuHeaderHolderCallback {

    // Slide menu entries. The library pages' ids are also their keys in mChildFragmentMap.
    public static final int MENU_HOME = 1;
    /**
     * Songs, artists, albums and genres (2 to 5) have no menu row of their own. They are reached
     * through the cells of the library row.
     */
    public static final int MENU_SONGS = 2;
    public static final int MENU_ARTISTS = 3;
    public static final int MENU_ALBUMS = 4;
    public static final int MENU_GENRES = 5;
    public static final int MENU_FOLDERS = 6;
    public static final int MENU_NOW_PLAYING = 7;
    public static final int MENU_PLAYLISTS = 8;
    public static final int MENU_SMART_PLAYLISTS = 9;
    public static final int MENU_MY_FAVORITE = 10;
    public static final int MENU_RECENTLY_ADDED = 11;
    public static final int MENU_FREQUENTLY_PLAYED = 12;
    public static final int MENU_QSYNC = 13;
    /**
     * This entry is listed only when the selected server reports isUserHome.
     */
    public static final int MENU_PRIVATE_COLLECTION = 14;
    // SlideMenuChildHolder draws a divider on id 15: the tools below the library start here.
    public static final int MENU_DOWNLOAD_FOLDER = 15;
    public static final int MENU_TRANSFER_STATUS = 16;
    public static final int MENU_SETTINGS = 17;
    public static final int MENU_ABOUT = 18;
    public static final int MENU_TRASH_CAN = 19;
    /**
     * The header row is not selectable. Its content is filled through bindHeader.
     */
    private static final int MENU_HEADER = 0;
    /**
     * This is the id of the four-cell library row, whose cells report their own view ids instead.
     * If this id ever reaches switchPage, createPage returns null for it and nothing changes.
     */
    private static final int MENU_LIBRARY = 20;

    /**
     * The page shown for each slide menu entry, created when the entry is first chosen.
     */
    public Map<Integer, Fragment> mChildFragmentMap = new HashMap<>();

    /**
     * Created and added only when the fragment manager has not already restored one into its
     * container.
     */
    private MiniPlayerFragment mMiniPlayerFragment = null;
    /**
     * Toggled by showMiniPlayerView and hideMiniPlayerView.
     */
    private RelativeLayout mMiniPlayerLayout = null;

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_main_navigation_drawer;
    }

    @Override
    protected int getIdMainContainerView() {
        return R.id.main_content_container;
    }

    /**
     * No back handling of its own: this method always answers false.
     */
    @Override
    protected boolean processBackPressed() {
        return false;
    }

    /** Output devices found or switched: the output menu item follows them. */
    private final Handler mMultiZoneHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(android.os.Message msg) {
            // Any message, whatever its content, just rebuilds the options menu.
            invalidateOptionsMenu();
            return true;
        }
    });

    @Override
    protected void onResume() {
        super.onResume();
        // the player screen takes the device list while it is in front; take it back
        if (mMultiZoneManager != null) {
            // Asking for the instance again registers this activity's handler once more. The null
            // check skips this while no manager has been obtained yet.
            mMultiZoneManager = MultiZoneManager.getInstance(this, mMultiZoneHandler);
        }
    }

    @Override
    public boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);

        // Registers the handler, so device changes reach invalidateOptionsMenu.
        mMultiZoneManager = MultiZoneManager.getInstance(this, mMultiZoneHandler);
        // the player's output item shows its icon of the device in use (BaseActionBarActivity hides
        // the item where there is no output to choose)
        mMultiZoneManager.setCanShowDeviceOutputMenu(true);

        setSlideMenuItems(createSlideMenuItems());
        // Whether the menu stays pinned open in landscape comes from SystemConfig.
        setFixSlideMenuDisplayOnLandscapeMode(SystemConfig.PIN_THE_LEFT_PANEL);

        mMiniPlayerLayout = findViewById(R.id.main_mini_player_layout);
        // After a recreation the fragment manager restores the mini player itself. Looking it up
        // first avoids adding a second one to the same container.
        mMiniPlayerFragment = (MiniPlayerFragment) getSupportFragmentManager().findFragmentById(R.id.main_mini_player_container);
        if (mMiniPlayerFragment == null) {
            mMiniPlayerFragment = new MiniPlayerFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.main_mini_player_container, mMiniPlayerFragment).commit();
        }
        // This activity receives the show and hide calls as the MiniPlayerViewCallback.
        mMiniPlayerFragment.setOnVisibilityListener(this);
        // Its status is read once its view (and player manager) exist.
        mMiniPlayerFragment.getViewLifecycleOwnerLiveData().observe(this, owner -> {
            if (owner != null) {
                // Runs each time the fragment gets a new view, so a recreated view is initialised
                // again.
                mMiniPlayerFragment.initMiniPlayerStatus();
            }
        });

        // Home is the start page. It is created and cached by switchPage like any other page.
        switchPage(MENU_HOME);
        return true;
    }

    private List<SlideMenuItem> createSlideMenuItems() {
        List<SlideMenuItem> items = new ArrayList<>();
        // The header has an empty title and no icon. Its holder reaches bindHeader and onClick
        // through mCallback.
        SlideMenuItem header = new SlideMenuItem(MENU_HEADER, "", 0, R.layout.qbu_slide_menu_header_item, SlideMenuHeaderHolder.class);
        header.mCallback = this;
        header.mSelectable = false;
        items.add(header);
        items.add(child(MENU_HOME, R.string.str_home, R.drawable.ic_icon_catagory_music));
        SlideMenuItem library = new SlideMenuItem(MENU_LIBRARY, getString(R.string.main_library), R.drawable.ic_icon_catagory_music,
                R.layout.slide_menu_four_grid_item, SlideMenuFourGridItemHolder.class);
        // These cell view ids become the ids that onSlideMenuItemClick receives from this row.
        library.mInnerSubItemResIdList = Arrays.asList(R.id.slide_menu_songs, R.id.slide_menu_albums, R.id.slide_menu_artists, R.id.slide_menu_genres);
        items.add(library);
        items.add(child(MENU_FOLDERS, R.string.str_folders, R.drawable.qbu_ic_filetype_folder));
        items.add(child(MENU_NOW_PLAYING, R.string.str_now_playing, R.drawable.ic_icon_queue_now));
        items.add(child(MENU_PLAYLISTS, R.string.playlist, R.drawable.ic_playlist_w));
        items.add(child(MENU_SMART_PLAYLISTS, R.string.smart_playlist, R.drawable.ic_smart_playlist_w));
        items.add(child(MENU_MY_FAVORITE, R.string.str_my_favorite, R.drawable.btn_add_favor_largre));
        items.add(child(MENU_RECENTLY_ADDED, R.string.str_recently_added, R.drawable.ic_recently_imported_w));
        items.add(child(MENU_FREQUENTLY_PLAYED, R.string.frequentely_play, R.drawable.ic_frequentely_play_w));
        items.add(child(MENU_QSYNC, R.string.qsync, R.drawable.qbu_ic_filetype_folder));
        if (mSelServer != null && mSelServer.isUserHome()) {
            items.add(child(MENU_PRIVATE_COLLECTION, R.string.private_collection, R.drawable.ic_icon_info_add_to_private));
        }
        // Trash can is added before the download folder row. With the divider drawn on id 15, it
        // stays in the library part even though its own id is 19.
        items.add(child(MENU_TRASH_CAN, R.string.trash_can, R.drawable.ic_icon_info_delete));
        items.add(child(MENU_DOWNLOAD_FOLDER, R.string.qbu_download_folder, R.drawable.ic_offline_songs_w));
        items.add(child(MENU_TRANSFER_STATUS, R.string.qbu_background_task, R.drawable.ic_icon_info_download));
        items.add(child(MENU_SETTINGS, R.string.str_settings, R.drawable.qbu_ic_icon_nav_more_dark));
        items.add(child(MENU_ABOUT, R.string.qbu_about, R.drawable.ic_icon_logo_qmusic));
        return items;
    }

    /**
     * Builds a plain row with the shared child layout and holder. The title string is resolved
     * here, when the menu is built.
     */
    private SlideMenuItem child(int id, int titleRes, int iconRes) {
        return new SlideMenuItem(id, getString(titleRes), iconRes, R.layout.qbu_slide_menu_child_item, SlideMenuChildHolder.class);
    }

    @Override
    protected void onSlideMenuItemClick(SlideMenuItem item, int id) {
        // Library cells arrive with their view ids and are translated to menu ids; other rows
        // already carry a menu id. For example, the albums cell gives R.id.slide_menu_albums,
        // which becomes MENU_ALBUMS (4).
        if (id == R.id.slide_menu_songs) {
            switchPage(MENU_SONGS);
        } else if (id == R.id.slide_menu_albums) {
            switchPage(MENU_ALBUMS);
        } else if (id == R.id.slide_menu_artists) {
            switchPage(MENU_ARTISTS);
        } else if (id == R.id.slide_menu_genres) {
            switchPage(MENU_GENRES);
        } else {
            switchPage(id);
        }
    }

    /**
     * Shows the page of a slide menu entry in the main container (the tools open their own
     * screens).
     */
    private void switchPage(int menuId) {
        Intent intent = new Intent();
        // Read before branching because both the about intent and the extras use it. It is null
        // when no station API is set.
        String stationVersion = CommonResource.getMusicStationAPI() != null ? CommonResource.getMusicStationAPI().getAppVersion() : null;
        // Without a selected server, About falls back to the plain intent and gets only the extras
        // below.
        if (menuId == MENU_ABOUT && mSelServer != null) {
            // the NAS and its station, for the about page and the support form behind it
            intent = AboutQmusicWithCommActivity.createIntent(this, mSelServer.getFWversion(), mSelServer.getModelName(),
                    mSelServer.getDisplayModelName(), getString(R.string.music_station), stationVersion);
        }
        // Each tool screen gets the server and the station version, including the about intent
        // built above.
        intent.putExtra("server", mSelServer);
        intent.putExtra("key_station_version", stationVersion);
        switch (menuId) {
            case MENU_DOWNLOAD_FOLDER:
                startActivity(intent.setClass(this, DownloadFolderManagerActivity.class));
                return;
            case MENU_TRANSFER_STATUS:
                // CLEAR_TOP reuses a download center already in the task and closes the activities
                // above it, instead of stacking a second one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent.setClass(this, DownloadCenterActivity.class));
                return;
            case MENU_SETTINGS:
                intent.setAction("action_settings");
                startActivity(intent.setClass(this, SettingsActivity.class));
                return;
            case MENU_ABOUT:
                startActivity(intent.setClass(this, AboutQmusicWithCommActivity.class));
                return;
        }
        // For example, the first MENU_FOLDERS click creates a FolderListGridFragment and stores it
        // under key 6. Later clicks show that same instance again.
        Fragment page = mChildFragmentMap.get(menuId);
        if (page == null) {
            page = createPage(menuId);
            // Ids without a page, such as the header or the library row, leave the current page
            // and the menu selection untouched.
            if (page == null) {
                return;
            }
            mChildFragmentMap.put(menuId, page);
        }
        // a page chosen in the menu starts afresh: the detail pages opened on the last one go
        popAllFragmentsBackStackFromParentFragment(mMainFrameFragment);
        replaceFragmentToMainContainer(page);
        // Library pages are highlighted by their cell view id, because that is the id their row
        // reported. For example, MENU_ALBUMS (4) selects R.id.slide_menu_albums.
        int selectedId = menuId;
        if (menuId == MENU_SONGS) {
            selectedId = R.id.slide_menu_songs;
        } else if (menuId == MENU_ALBUMS) {
            selectedId = R.id.slide_menu_albums;
        } else if (menuId == MENU_ARTISTS) {
            selectedId = R.id.slide_menu_artists;
        } else if (menuId == MENU_GENRES) {
            selectedId = R.id.slide_menu_genres;
        }
        setSlideMenuItemSelected(selectedId);
    }

    /**
     * Maps a menu id to a new page instance. Tool entries never get here, because switchPage
     * returns for them first; other unknown ids get null.
     */
    private Fragment createPage(int menuId) {
        switch (menuId) {
            case MENU_HOME:
                return new SpotlightFragment();
            case MENU_SONGS:
                return new SongsFragment();
            case MENU_ARTISTS:
                return new ArtistFragment();
            case MENU_ALBUMS:
                return new AlbumFragment();
            case MENU_GENRES:
                return new GenreFragment();
            case MENU_FOLDERS:
                return new FolderListGridFragment();
            case MENU_NOW_PLAYING:
                return new NowPlayingFragment();
            case MENU_PLAYLISTS:
                return new PlaylistPageFragment();
            case MENU_SMART_PLAYLISTS:
                return new SmartPlaylistPageFragment();
            case MENU_MY_FAVORITE:
                return new MyFavoriteFragment();
            case MENU_RECENTLY_ADDED:
                return new RecentlyAddedFragment();
            case MENU_FREQUENTLY_PLAYED:
                return new FrequentelyPlayFragment();
            case MENU_QSYNC:
                return new QsyncFragment();
            case MENU_PRIVATE_COLLECTION:
                return new PrivateCollectionFragment();
            case MENU_TRASH_CAN:
                return new TrashCanFragment();
            default:
                return null;
        }
    }

    /**
     * The playlist page of the user's playlists; PlaylistFragment takes its case from its host.
     */
    public static class PlaylistPageFragment extends PlaylistFragment {
        public PlaylistPageFragment() {
            // The case is set in the no-argument constructor, so a page the system recreates
            // through that constructor gets it too.
            init(CommonDefineValue.FragmentCase.PLAYLIST);
        }
    }

    /**
     * The playlist page of the smart playlists.
     */
    public static class SmartPlaylistPageFragment extends PlaylistFragment {
        public SmartPlaylistPageFragment() {
            init(CommonDefineValue.FragmentCase.SMART_PLAYLIST);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up button behaves exactly like the back key.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (itemId == R.id.action_custom_more) {
            // the shown page's own "more" sheet: left to the page
            return false;
        } else if (itemId == R.id.action_search) {
            // Each search page is told the case of the list page it was opened from, then stacked
            // over it.
            addSearchPage(new SearchFragment());
            return true;
        } else if (itemId == R.id.action_advance_search) {
            addSearchPage(new AdvancedSearchFragment());
            return true;
        } else if (itemId == R.id.action_advance_text_search) {
            addSearchPage(new AdvancedTextSearchFragment());
            return true;
        } else if (itemId == R.id.action_select_output_device) {
            // Without a manager the tap does nothing, but it is still reported as handled.
            if (mMultiZoneManager != null) {
                // The manager receives the toolbar view of the output item.
                mMultiZoneManager.switchMultizoneFragment(findViewById(R.id.action_select_output_device));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The search pages are told which page they were opened from.
     */
    private void addSearchPage(Fragment searchPage) {
        // If the front page is not a list or grid page, the arguments stay empty and the search
        // page gets no previous case.
        Bundle args = new Bundle();
        Fragment visible = getVisibleFragmentFromMainContainer();
        if (visible instanceof CommonListGridFragment) {
            args.putSerializable(SearchFragment.PREVIOUS_FRAGMENT_CASE, ((CommonListGridFragment) visible).getFragmentPageCase());
        }
        searchPage.setArguments(args);
        addFragmentToMainContainer(searchPage, true);
    }

    /**
     * Stacks a result page that runs the given smart-playlist style criteria.
     */
    public void switchSearchResultFragment(SmartPlaylistConfig config) {
        AdvancedSearchResultFragment result = new AdvancedSearchResultFragment();
        result.setSearchConfig(config);
        addFragmentToMainContainer(result, true);
    }

    /**
     * Stacks a result page for a plain text query.
     */
    public void switchTextSearchResultFragment(String query) {
        AdvancedTextSearchResultFragment result = new AdvancedTextSearchResultFragment();
        result.setKeyword(query);
        addFragmentToMainContainer(result, true);
    }

    /**
     * The "more" page of one group of a text-search result; the group is named by its header.
     */
    public void switchTextSearchMoreFragment(String folderName, String keyword) {
        // Songs is the fallback: any header other than the album or artist title opens the songs
        // list. For example, a header equal to getString(R.string.str_artist) gives
        // ADVANCED_TEXT_SEARCH_MORE_ARTIST.
        CommonDefineValue.FragmentCase fragmentCase = CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_SONGS;
        // The match is against the localized resource strings, so the header must be exactly that
        // text in the current locale.
        if (getString(R.string.str_album).equals(folderName)) {
            fragmentCase = CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ALBUM;
        } else if (getString(R.string.str_artist).equals(folderName)) {
            fragmentCase = CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ARTIST;
        }
        AdvancedTextSearchMoreFragment more = new AdvancedTextSearchMoreFragment(fragmentCase);
        more.setKeyword(keyword);
        addFragmentToMainContainer(more, true);
    }

    // ------------------------------------------------------------------ FragmentCallback

    @Override
    public void onDetailClicked(Fragment detailFragment) {
        // Only DetailFragment instances are shown; any other fragment is dropped without notice.
        if (detailFragment instanceof DetailFragment) {
            addFragmentToMainContainer(detailFragment, true);
        }
    }

    /**
     * Opens the page of what an album, artist, genre or playlist row stands for.
     */
    @Override
    public void onFileItemClicked(QCL_AudioEntry entry, CommonDefineValue.FragmentCase fragmentCase, String keyword) {
        // Stays null when neither the case nor the entry's file type matches, and then nothing
        // opens.
        CommonListGridFragment page = null;
        switch (fragmentCase) {
            case HOME_ALBUM:
            case HOME_ARTIST_SPECIFIC_ALBUM:
            case ADVANCED_TEXT_SEARCH_MORE_ALBUM:
                // A null keyword is passed on as an empty string.
                page = new AlbumSpecificDetailFragment(keyword == null ? "" : keyword);
                break;
            case HOME_ARTIST:
            case ADVANCED_TEXT_SEARCH_MORE_ARTIST:
                page = new ArtistSpecificAlbumFragment(keyword == null ? "" : keyword);
                break;
            case HOME_GENRE:
                page = new GenreSpecificDetailFragment();
                break;
            case PLAYLIST:
            case SMART_PLAYLIST: {
                PlaylistSpecificDetailFragment playlistPage = new PlaylistSpecificDetailFragment();
                // Each list case turns into its detail case: PLAYLIST into
                // PLAYLIST_SPECIFIC_DETAIL, and SMART_PLAYLIST into
                // SMART_PLAYLIST_SPECIFIC_DETAIL.
                playlistPage.setFragmentCase(fragmentCase == CommonDefineValue.FragmentCase.PLAYLIST
                        ? CommonDefineValue.FragmentCase.PLAYLIST_SPECIFIC_DETAIL
                        : CommonDefineValue.FragmentCase.SMART_PLAYLIST_SPECIFIC_DETAIL);
                page = playlistPage;
                break;
            }
            default:
                // album and artist rows of a text-search result
                if ("album".equals(entry.getFileType())) {
                    page = new AlbumSpecificDetailFragment(keyword == null ? "" : keyword);
                } else if ("artist".equals(entry.getFileType())) {
                    page = new ArtistSpecificAlbumFragment(keyword == null ? "" : keyword);
                }
                break;
        }
        if (page != null) {
            // Every detail page gets the clicked entry before it is stacked.
            page.setSpecificDetailFileItem(entry);
            addFragmentToMainContainer(page, true);
        }
    }

    @Override
    public void refreshVisiableFrament() {
        // This and the two refresh methods below act only on the page in front, and only when it
        // is a list or grid page. Otherwise the call is ignored.
        Fragment visible = getVisibleFragmentFromMainContainer();
        if (visible instanceof CommonListGridFragment) {
            ((CommonListGridFragment) visible).forceRefreshUI();
        }
    }

    @Override
    public void refreshVisiableListView() {
        Fragment visible = getVisibleFragmentFromMainContainer();
        if (visible instanceof CommonListGridFragment) {
            ((CommonListGridFragment) visible).updateFileListLayout();
        }
    }

    @Override
    public void refreshTargetItem(QCL_AudioEntry entry) {
        Fragment visible = getVisibleFragmentFromMainContainer();
        if (visible instanceof CommonListGridFragment) {
            ((CommonListGridFragment) visible).updateTargetItem(entry);
        }
    }

    // ------------------------------------------------------------------ mini player, header

    @Override
    public void showMiniPlayerView() {
        // The layout is found in initMainFrameControl, so these calls rely on that having run.
        mMiniPlayerLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideMiniPlayerView() {
        // GONE rather than INVISIBLE, so the hidden player takes no room.
        mMiniPlayerLayout.setVisibility(View.GONE);
    }

    /**
     * Fills the slide menu header: the NAS, its model and the account, with the logout button.
     */
    @Override
    public void bindHeader(SlideMenuHeaderHolder holder) {
        // With no selected server, the header keeps its layout defaults.
        QCL_Server server = mSelServer;
        if (server == null) {
            return;
        }
        holder.setNasName(server.getName());
        holder.setNasType(server.getModelName());
        // The main icon is chosen from the model name, the same value shown as the NAS type.
        holder.setMainIcon(server.getModelName());
        // a NAS bound to a signed-in cloud (QID) account names that account too
        String qidName = server.getQid().isEmpty() ? "" : QCL_CloudUtil.getNickInfo(this, server.getQid());
        // For example, user "admin" with the nickname "home" shows "admin (home)". Without a
        // nickname, only the user name is shown.
        holder.setAccountTitle(qidName.isEmpty() ? server.getUsername() : server.getUsername() + " (" + qidName + ")");
        holder.setLogoutIcon(R.drawable.qbu_ic_actionbar_close);
    }

    @Override
    public void onClick(View v) {
        // Logout opens the login screen with the logout action. Finishing this screen keeps back
        // from returning to it.
        if (v.getId() == R.id.qbu_account_logout_btn) {
            Intent intent = ServerLoginActivity.createIntent(this);
            intent.setAction("logout");
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches this activity from the player manager and the multi-zone manager, so they stop
        // calling into a destroyed screen.
        if (mPlayerManager != null) {
            mPlayerManager.removeMiniPlayerView(this);
        }
        if (mMultiZoneManager != null) {
            mMultiZoneManager.clearActivity();
        }
        // Resets every page refresh flag held in CommonResource as the main screen goes away.
        CommonResource.resetAllPageRefreshFlag();
    }
}
