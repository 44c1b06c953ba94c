/*
 * Shows one audio entry's tags (title, artist, album, album artist, year, genre, disc, track,
 * rating) with its type, duration and path, lets the user edit them through dialogs, and shows a
 * grid of action buttons. Edits go into the working entry mFileItem and set isDetailInfoModified.
 * On back press, saveChanged starts a SAVE_DETAIL_INFO async task, copies the edited fields onto
 * mOriginalFileItem and raises page refresh flags through CommonResource. The host registers
 * button ids with addButton before the layout is built. initButtonIdList adjusts their visibility,
 * convertToGridMenuIconItemList turns the visible ones into grid items, and a click is passed to
 * the host listener as a view tagged with the id.
 */
package com.zendavel.qmusic.detailinfo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.CommonDefineValue.FragmentCase;
import com.zendavel.qmusic.commonbase.FragmentCallback;
import com.zendavel.qmusic.commonbase.OperationAsyncTask;
import com.zendavel.qmusic.commonbase.OperationTaskDefineValue;
import com.zendavel.qmusic.commonbase.OperationTaskInitInfo;
import com.zendavel.qmusic.commonbase.OperationTaskParam;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.lanmetro.base.ui.activity.base.QBU_Base;
import com.lanmetro.base.ui.activity.fragment.QBU_DetailFragment;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.ui.widget.dialogFrag.builder.QBU_DialogBuilderBase;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Supplies layout resources, toolbar settings and hooks to QBU_DetailFragment through its
 * overrides, and keeps the edit and save logic in private helpers.
 */
public class DetailFragment extends QBU_DetailFragment
{
    /**
     * Set by the full constructor, replaced in onCreate by an intent extra named "server" if one
     * is present, and filled from MainNavigationDrawerActivity if it is still null there.
     */
    private QCL_Server mServer;
    private Activity mActivity;
    /**
     * Working entry that the edit dialogs change; mOriginalFileItem is the entry the caller passed
     * in and only receives the edited values in updateOriginalFileItemInfo.
     */
    private QCL_AudioEntry mFileItem = null;
    private QCL_AudioEntry mOriginalFileItem = null;

    /**
     * Built in onCreate from mActivity and mServer; doSaveInfoOperation starts every save task
     * with it.
     */
    private OperationTaskInitInfo mTaskInitInfo = null;
    private OperationAsyncTask mOperationTask = null;
    /**
     * Which list page opened this detail view; it decides the editable rows, the path text, which
     * buttons show and which pages get refresh flags after a save.
     */
    private FragmentCase mFragmentPageCase;
    /**
     * Page that came before mFragmentPageCase; updateOriginalFileItemInfo only checks it for
     * PRIVATE_COLLECTION and QSYNC.
     */
    private FragmentCase mPreviousFragmentPageCase;
    private FragmentCallback mFragmentCallback = null; // the host activity

    /**
     * Value views filled by initDetailInfo; they stay null until the layout is built, which is why
     * onResume tests mTitle for null.
     */
    TextView mTitle = null;
    TextView mArtist = null;
    TextView mAlbum = null;
    TextView mAlbumArtist = null;
    TextView mYear = null;
    TextView mGenre = null;
    TextView mDisc = null;
    TextView mTrack = null;
    TextView mFileType = null;
    TextView mDuration = null;
    TextView mPath = null;
    RatingBar mRatingBar = null;
    /**
     * Clickable rows; their ids (title_layout and the others) are the keys that doEditEvent and
     * showEditTextDialog switch on to pick the field.
     */
    private LinearLayout mMainLayout = null;
    private LinearLayout mTitleLayout = null;
    private LinearLayout mArtistLayout = null;
    private LinearLayout mAlbumLayout = null;
    private LinearLayout mAlbumArtistLayout = null;
    private LinearLayout mYearLayout = null;
    private LinearLayout mGenreLayout = null;
    private LinearLayout mDiscLayout = null;
    private LinearLayout mTrackLayout = null;
    private LinearLayout mFileTypeLayout = null;
    private LinearLayout mDurationLayout = null;
    private LinearLayout mPathLayout = null;
    private LinearLayout mRatingLayout = null;

    private boolean mFileLocationIsRecycle = false;
    /**
     * Cleared by the constructor when the entry is marked Editbyo "1" or the API reports no tag
     * editing; saveChanged then shows a toast instead of saving.
     */
    private boolean mOperationPermission = true;
    /**
     * Set by the edit and rating dialogs and by the remove-favorite button; saveChanged does
     * nothing while it is false.
     */
    private boolean isDetailInfoModified = false;
    /**
     * Host listener for grid buttons and the play icon; it receives a view whose tag is the
     * Integer button id.
     */
    private OnClickListener mButtonClickListener;

    /**
     * Opens a text dialog for the clicked row; the row's id chooses the dialog title and the
     * current value, and showEditTextDialog gets the same id to know which field to write back.
     */
    private OnClickListener doEditEvent = new OnClickListener() {

        @Override
        public void onClick(View view) {

            // A new EditText is made on each click, so the numeric input type and length limit set
            // below apply only to that dialog.
            final EditText et = new EditText(mActivity);
            String title = "";
            String message = "";
            String editMessage = "";

            switch (view.getId()) {
                case R.id.title_layout:
                    title = getResources().getString(R.string.str_title);
                    message = mFileItem.getTitle();
                    editMessage = mFileItem.getTitle();
                    break;
                case R.id.artist_layout:
                    title = getResources().getString(R.string.str_artist);
                    message = mFileItem.getArtist();
                    editMessage = mFileItem.getArtist();
                    break;
                case R.id.album_layout:
                    title = getResources().getString(R.string.str_album);
                    message = mFileItem.getAlbum();
                    editMessage = mFileItem.getAlbum();
                    break;
                case R.id.album_artist_layout:
                    title = getResources().getString(R.string.album_artist);
                    message = mFileItem.getAlbumArtist();
                    editMessage = mFileItem.getAlbumArtist();
                    break;
                case R.id.year_layout:
                    title = getResources().getString(R.string.sorting_by_Year);
                    message = mFileItem.getYear();
                    editMessage = mFileItem.getYear();
                    // Year, disc and track accept digits only, up to 4 characters;
                    // showEditTextDialog still normalizes the text through changeToDigitString.
                    et.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                    et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                    break;
                case R.id.genre_layout:
                    title = getResources().getString(R.string.str_genre);
                    message = mFileItem.getGenre();
                    editMessage = mFileItem.getGenre();
                    break;
                case R.id.disc_layout:
                    title = getResources().getString(R.string.disc);
                    message = mFileItem.getDisc();
                    editMessage = mFileItem.getDisc();
                    et.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                    et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                    break;
                case R.id.track_layout:
                    title = getResources().getString(R.string.track);
                    message = mFileItem.getTrackNumber();
                    editMessage = mFileItem.getTrackNumber();
                    et.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                    et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                    break;
            }

            // The dialog message shows "-" for an empty field, while editMessage keeps the raw
            // value. A null or "" album therefore shows "-" as the message and gives the edit box
            // an empty start text.
            if(message == null || message.isEmpty())
            {
                message = "-";
            }

            showEditTextDialog(mActivity, view.getId(), title, message, et, editMessage);
        }
    };

    /**
     * Opens a heart rating dialog that starts at the entry's rating and writes the chosen value
     * back to mFileItem and the rating bar on OK.
     */
    private OnClickListener doRatingEvent = new OnClickListener() {

        @Override
        public void onClick(View v) {

            String title = getResources().getString(R.string.rating);

            String rating = mFileItem.getRating();
            // A null or "" rating is read as "0", so Float.parseFloat gets a number; "3.5" parses
            // to 3.5f.
            if (mFileItem.getRating() == null || mFileItem.getRating().equals("")) {
                rating = "0";
            }
            float preRatingValue = Float.parseFloat(rating);
            View view = View.inflate(mActivity, R.layout.widget_heart_ratingbar_edit_dialog, null);
            final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.dialog_ratingbar);
            // Negative stored ratings start the dialog bar at 0.
            ratingBar.setRating(preRatingValue >= 0 ? preRatingValue : 0);

            QBU_DialogManagerV2.showEditRatingDialog(mActivity, title, view, R.string.ok, R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Compares against the value shown on the page, so choosing the same rating
                    // again leaves the flag as it was; once true, the flag stays true.
                    isDetailInfoModified = isDetailInfoModified || mRatingBar.getRating() != ratingBar.getRating();
                    mFileItem.setRating(String.valueOf(ratingBar.getRating()));
                    mRatingBar.setRating(ratingBar.getRating());

                    // The rating decides whether button 16 (remove from favorite) is visible, so
                    // the grid is rebuilt after a rating change.
                    refreshButtonGridView();
                }
            }, null);
        }
    };

    /**
     * Leaves server, item and page case null; initDetailItemLayout replaces a null mFileItem with
     * an empty entry.
     */
    public DetailFragment()
    {
        super();
    }

    public DetailFragment(QCL_Server server, QCL_AudioEntry fileItem, View.OnClickListener clickListener) {
        // A two-page chain starting at FragmentCase.NONE; FragmentCase.NONE is the only case where
        // changeMarginRightBottomForNavigationBar adjusts the margins.
        this(server, FragmentCase.NONE, fileItem, clickListener);
    }

    public DetailFragment(QCL_Server server, FragmentCase fragmentCase, QCL_AudioEntry fileItem, View.OnClickListener clickListener){
        this(server, fragmentCase, FragmentCase.NONE, fileItem, clickListener);
    }

    /**
     * Stores the caller's entry as the original and builds a separate working QCL_AudioEntry from
     * it, then decides whether saving is allowed.
     */
    public DetailFragment(QCL_Server server, FragmentCase fragmentCase, FragmentCase previousFragmentCase, QCL_AudioEntry fileItem, View.OnClickListener clickListener) {
        this();
        mServer = server;
        mFragmentPageCase = fragmentCase;
        mPreviousFragmentPageCase = previousFragmentCase;
        mButtonClickListener = clickListener;
        mOriginalFileItem = fileItem;
        mFileItem = new QCL_AudioEntry(fileItem);

        if(mOriginalFileItem != null)
        {
            // Uses the shared MusicStationAPI if there is one and otherwise asks CommonResource to
            // create one for mServer.
            MusicStationAPI musicStationAPI = CommonResource.getMusicStationAPI();
            if(musicStationAPI == null) {
                musicStationAPI = CommonResource.createMusicStationAPI(mActivity, mServer);
            }

            // Saving is blocked when Editbyo is exactly "1" or when an API exists and
            // canId3TagEditor returns false; with no API, only the Editbyo test applies.
            boolean isEditbyo = mOriginalFileItem.getEditbyo() != null && mOriginalFileItem.getEditbyo().equals("1");
            boolean noID3Permission = musicStationAPI != null && !musicStationAPI.canId3TagEditor();
            if(isEditbyo || noID3Permission)
            {
                mOperationPermission = false;
            }
        }
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides every item the menu holds, so this screen shows no options menu entries.
        for(int menuIdx=0; menuIdx<menu.size(); menuIdx++)
        {
            menu.getItem(menuIdx).setVisible(false);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try {
            // The host activity has to implement FragmentCallback; updateOriginalFileItemInfo
            // calls it after a save. Any other host fails here with a message naming the activity.
            mFragmentCallback = (FragmentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentCallback");
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // On playlist pages the title is shown again from the original entry each time the page
        // resumes; "" or null shows as "-".
        if(mFragmentPageCase == FragmentCase.PLAYLIST || mFragmentPageCase == FragmentCase.SMART_PLAYLIST)
        {
            if (mOriginalFileItem != null)
            {
                if (mTitle != null) {
                    String title = "-";
                    if (mOriginalFileItem.getTitle() != null && !mOriginalFileItem.getTitle().equals("")) {
                        title = mOriginalFileItem.getTitle();
                    }
                    mTitle.setText(title);
                }

                //Set action bar title
                setItemName(mOriginalFileItem.getTitle());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The activity's own intent is read here, so an intent extra "server" takes priority over
        // the server given to the constructor.
        mActivity = getActivity();
        Intent intent = mActivity.getIntent();
        if (intent.hasExtra("server")){
            mServer = intent.getParcelableExtra("server");
        }else if(mServer == null){
            if ((mActivity instanceof MainNavigationDrawerActivity)){
                mServer = ((MainNavigationDrawerActivity) mActivity).getServer();
            }
        }

        // Must run after mServer is settled, because the save task reads the server from this
        // object.
        mTaskInitInfo = new OperationTaskInitInfo(mActivity, mServer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public QBU_Base.ToolbarDefaultLayout getToolbarFragmentCustomLayout() {
        return new QBU_Base.ToolbarDefaultLayout(true, R.drawable.ic_bg_main, R.drawable.ic_icon_nav_menu_dark);
    }

    @Override
    protected boolean init(ViewGroup rootView)
    {
        super.init(rootView);

        // Span count comes from a resource, so it can differ per configuration;
        // doConfigurationChanged reads it again.
        setGridSpanCount(getResources().getInteger(R.integer.detail_grid_span_count));
        return true;
    }


    @Override
    protected boolean initDetailItemLayout(View layoutView,View itemIconLayout, View itemInfoLayout)
    {
        // mFileItem is null only when the no-argument constructor was used; an empty entry gives
        // the view setup below an entry to read.
        if (mFileItem == null)
        {
            mFileItem = new QCL_AudioEntry();
        }

        // init main layout
        mMainLayout = layoutView.findViewById(R.id.qbu_detail_fragment_main_layout);
        // Needs mMainLayout, so it runs only after the lookup above.
        changeMarginRightBottomForNavigationBar();

        // change action title to item name
        setItemName(mFileItem.getTitle());

        // set item name text style
        setItemNameTextStyle(R.style.general_text_appearance_primary_medium);

        // init file information view and function
        initDetailInfo(itemInfoLayout);

        // init item icon view and function
        initDetailItemIconLayout(itemIconLayout);

        //init button layout and function
        refreshButtonGridView();

        return true;
    }

    private void changeMarginRightBottomForNavigationBar()
    {
        // Only the FragmentCase.NONE page gets the extra right and bottom margin for the
        // navigation bar; requestLayout applies the change.
        if(mMainLayout != null && mFragmentPageCase == FragmentCase.NONE) {
            QCL_ScreenUtil.changeMarginRightBottomForNavigationBar(mActivity, mMainLayout);
            mMainLayout.requestLayout();
        }
    }

    /**
     * Shows the play icon only when the host registered button 0 as visible, and loads the cover
     * image into the item image view.
     */
    private void initDetailItemIconLayout(View layoutView)
    {
        boolean hasMusicPlay = false;

        // Button 0 is the play action; it is drawn as the icon over the image rather than as a
        // grid item.
        if (mButtonVisibilityMap.containsKey(0)) {
            hasMusicPlay = mButtonVisibilityMap.get(0);
        }

        ImageView iconPlay = (ImageView) layoutView.findViewById(R.id.PlayIcon);
        ImageView imageItem = (ImageView) layoutView.findViewById(R.id.ItemImage);

        iconPlay.setVisibility(hasMusicPlay ? View.VISIBLE : View.GONE);

        if(hasMusicPlay)
        {
            iconPlay.setTag(0);
            iconPlay.setOnClickListener(mButtonClickListener);
            // Removed so convertToGridMenuIconItemList does not also add it, where id 0 would fall
            // to the default case with an empty label.
            mButtonVisibilityMap.remove(0);
        }
        
        // The Handler is bound to the calling thread's looper, so the image load runs on a later
        // pass of its message queue instead of inside this layout call.
        new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                ImageLoader imageLoader = CommonResource.getImageLoaderInstance(mActivity);
                CommonResource.imageLoaderDisplayImage(mActivity, imageLoader, mFileItem, imageItem, true, 2,true);

                return true;
            }
        }).sendEmptyMessage(0);
    }

    @Override
    public String getActionBarTitleString() {
        return mActivity.getString(R.string.detail_info_video_information);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig)
    {
        // Same steps as init and initDetailItemLayout, repeated so rotation picks up the new span
        // count and margins.
        setGridSpanCount(getResources().getInteger(R.integer.detail_grid_span_count));
        changeMarginRightBottomForNavigationBar();
    }

    @Override
    public boolean processBackPressed()
    {
        // Every back press tries to save; saveChanged returns at once when nothing was edited.
        // False is returned in every case.
        saveChanged();
        return false;
    }

    @Override
    protected boolean hasFragmentOptionsMenu()
    {
        return true;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {

        return false;
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    protected void setPlayViaOtherClick() {

        if (mFileItem != null) {
            String url = "";

            Intent intent = new Intent(Intent.ACTION_VIEW);

            // Uses the shared MusicStationAPI directly, so it expects one to have been created
            // already.
            url = CommonResource.getMusicStationAPI().getPlayURL(mFileItem);
            intent.setDataAndType(QCL_Uri.parse(url, getActivity(), intent), "audio/*");
            getActivity().startActivity(intent);
        }
    }

    @Override
    protected boolean hasRootViewPadding() {
        return false;
    }

    @Override
    protected int getDetailContentContainerResId() {
        return R.layout.layout_detail_info_container;
    }

    @Override
    protected int getDetailItemIconResId() {
        return R.layout.layout_detail_item_icon;
    }

    @Override
    protected int getGridItemLayout() {
        return R.layout.element_detail_grid_item;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_fragment_detail_info_v2;
    }

    @Override
    protected int getMainLayoutBackgroundColor() {
        return R.color.grid_mode_background_color;
    }

    @Override
    protected boolean hasBottomSeparateLine() {
        return false;
    }

    @Override
    protected boolean hasPlayWithThirdPartyButton() {
        return false;
    }

    @Override
    protected void onMenuIconClick(MenuItem menuItem)
    {
    }

    /**
     * Button 16 is handled here by clearing the rating; every other id goes to the host listener
     * as a throwaway view tagged with the id.
     */
    @Override
    protected void onMenuIconClick(int buttonId)
    {
        // 16: remove from my favorite, handled here by clearing the rating
        if(buttonId != 16)
        {
            View tempView = new View(mActivity);
            tempView.setTag(buttonId);
            if(mButtonClickListener != null)
            {
                mButtonClickListener.onClick(tempView);
            }
        }
        else
        {
            // "0.0" is the value that updateOriginalFileItemInfo checks on the MY_FAVORITE page,
            // and the value initButtonIdList treats as "no rating".
            mFileItem.setRating("0.0");
            isDetailInfoModified = true;
        }

        // Because && binds tighter than ||, this reads as "id is not 4, 14 or 2, or the page is
        // LOCAL_PLAYLIST". Id 4 on a PLAYLIST page keeps the screen open; id 4 on LOCAL_PLAYLIST
        // or id 16 anywhere goes back, which also runs saveChanged.
        if(mActivity != null && (buttonId != 4 && buttonId != 14 && buttonId != 2 || mFragmentPageCase == FragmentCase.LOCAL_PLAYLIST))
        {
            mActivity.onBackPressed();
        }
    }

    public void addButton(Integer buttonResId)
    {
        addButton(buttonResId, true);
    }

    /**
     * Registers a grid button id. Ids keep the order in which they were first added, because
     * re-putting an existing key in a LinkedHashMap changes its value but not its position.
     */
    public void addButton(Integer buttonResId, boolean isVisible)
    {
        if(mButtonVisibilityMap == null)
        {
            mButtonVisibilityMap = new LinkedHashMap<Integer, Boolean>();
        }

        mButtonVisibilityMap.put(buttonResId, isVisible);
    }

    public void saveChanged()
    {
        // Nothing is done, not even hiding the keyboard, when no edit was made.
        if (!isDetailInfoModified) {
            return;
        }
        if(getActivity() != null && getActivity().getWindow() != null){
            // Hides the soft keyboard that an open edit dialog may have left showing.
            QCL_ScreenUtil.hideSoftInput(mActivity, getActivity().getWindow().getDecorView().getWindowToken());
        }

        if(mOperationPermission == false)
        {
            String warningMessage = mActivity.getResources().getString(R.string.you_do_not_have_permission_to_perform_this_action);
            CommonResource.toastMessage(mActivity, warningMessage, Toast.LENGTH_LONG);
            return;
        }
        else
        {
            // The original entry is updated right after the task is started, without waiting for
            // the task's result.
            doSaveInfoOperation();
            updateOriginalFileItemInfo();
        }
    }

    /**
     * Reused on each rebuild; convertToGridMenuIconItemList clears it first.
     */
    private List<GridMenuIconItem> menuItemList = new ArrayList<>();
    /**
     * Button id to visibility, in insertion order; filled by addButton, adjusted by
     * initButtonIdList, and read in order to build the grid.
     */
    private Map<Integer, Boolean> mButtonVisibilityMap = new LinkedHashMap<Integer, Boolean>();
    /**
     * Visibility rules must run before conversion, because conversion keeps only ids mapped to
     * true.
     */
    private void refreshButtonGridView()
    {
        initButtonIdList();
        convertToGridMenuIconItemList();
        setGridIconMenuList(menuItemList);
    }

    /**
     * Binds the value views and rows, fills them from mFileItem with "-" for missing values, then
     * decides whether the rows can be edited.
     */
    private boolean initDetailInfo(View view)
    {
        mTitle = (TextView) view.findViewById(R.id.detail_info_title);
        mArtist = (TextView) view.findViewById(R.id.detail_info_artist);
        mAlbum = (TextView) view.findViewById(R.id.detail_info_album);
        mAlbumArtist = (TextView) view.findViewById(R.id.detail_info_album_artist);
        mYear = (TextView) view.findViewById(R.id.detail_info_year);
        mGenre = (TextView) view.findViewById(R.id.detail_info_genre);
        mDisc = (TextView) view.findViewById(R.id.detail_info_disc);
        mTrack = (TextView) view.findViewById(R.id.detail_info_track);
        mFileType = (TextView) view.findViewById(R.id.detail_info_file_type);
        mDuration = (TextView) view.findViewById(R.id.detail_info_duration);
        mPath = (TextView) view.findViewById(R.id.detail_info_path);
        mRatingBar = (RatingBar) view.findViewById(R.id.detail_info_rating);

        mTitleLayout = (LinearLayout) view.findViewById(R.id.title_layout);
        mArtistLayout = (LinearLayout) view.findViewById(R.id.artist_layout);
        mAlbumLayout = (LinearLayout) view.findViewById(R.id.album_layout);
        mAlbumArtistLayout = (LinearLayout) view.findViewById(R.id.album_artist_layout);
        mYearLayout = (LinearLayout) view.findViewById(R.id.year_layout);
        mGenreLayout = (LinearLayout) view.findViewById(R.id.genre_layout);
        mDiscLayout = (LinearLayout) view.findViewById(R.id.disc_layout);
        mTrackLayout = (LinearLayout) view.findViewById(R.id.track_layout);
        mFileTypeLayout = (LinearLayout) view.findViewById(R.id.file_type_layout);
        mDurationLayout = (LinearLayout) view.findViewById(R.id.duration_layout);
        mPathLayout = (LinearLayout) view.findViewById(R.id.path_layout);
        mRatingLayout = (LinearLayout) view.findViewById(R.id.rating_layout);

        mTitle.setText((mFileItem.getTitle() != null && !mFileItem.getTitle().equals("")) ? mFileItem.getTitle() : "-");
        mArtist.setText((mFileItem.getArtist() != null && !mFileItem.getArtist().equals("")) ? mFileItem.getArtist() : "-");
        mAlbum.setText((mFileItem.getAlbum() != null && !mFileItem.getAlbum().equals("")) ? mFileItem.getAlbum() : "-");
        mAlbumArtist.setText((mFileItem.getAlbumArtist() != null && !mFileItem.getAlbumArtist().equals("")) ? mFileItem.getAlbumArtist() : "-");
        // Year, disc and track also treat "0" as missing, so a year of "0" shows "-" while "1999"
        // shows as is.
        mYear.setText((mFileItem.getYear() != null && !mFileItem.getYear().equals("") && !mFileItem.getYear().equals("0")) ? mFileItem.getYear() : "-");
        mGenre.setText((mFileItem.getGenre() != null && !mFileItem.getGenre().equals("")) ? mFileItem.getGenre() : "-");
        mDisc.setText((mFileItem.getDisc() != null && !mFileItem.getDisc().equals("") && !mFileItem.getDisc().equals("0")) ? mFileItem.getDisc() : "-");
        mTrack.setText((mFileItem.getTrackNumber() != null && !mFileItem.getTrackNumber().equals("") && !mFileItem.getTrackNumber().equals("0")) ? mFileItem.getTrackNumber() : "-");
        mFileType.setText((mFileItem.getExtension() != null && !mFileItem.getExtension().equals("")) ? mFileItem.getExtension() : "-");


        // Uses AudioPlayTime when it is set and otherwise Duration; CommonResource formats the
        // result.
        String audioPlayTime = ((mFileItem.getAudioPlayTime() != null && !mFileItem.getAudioPlayTime().equals("")) ? mFileItem.getAudioPlayTime() : mFileItem.getDuration());
        mDuration.setText(CommonResource.getTransformAudioDuration(audioPlayTime));

        // Home album, artist, genre and artist-album pages always show "-" as the path.
        if (mFragmentPageCase == FragmentCase.HOME_ALBUM || mFragmentPageCase == FragmentCase.HOME_ARTIST || mFragmentPageCase == FragmentCase.HOME_GENRE
                || mFragmentPageCase == FragmentCase.HOME_ARTIST_SPECIFIC_ALBUM)
        {
            mPath.setText("-");
        }
        else
        {
            String path = "-";
            if(mFileItem.getFilePath() != null && !mFileItem.getFilePath().equals(""))
            {
                path = mFileItem.getFilePath();
            }

            mPath.setText(path);
        }

        String rating = "0";
        if (mFileItem.getRating() != null && !mFileItem.getRating().equals(""))
        {
            rating = mFileItem.getRating();
        }
        // An unset rating shows as 0.
        mRatingBar.setRating(Float.parseFloat(rating));

        // The rating row is visible only for file type "music"; radio and other types hide it.
        if ((mFileItem != null) && mFileItem.getFileType().equals("music")) {
            mRatingLayout.setVisibility(View.VISIBLE);
        }else{
            mRatingLayout.setVisibility(View.GONE);
        }

        if(mFileItem != null)
        {
            // Path match is case-sensitive and needs both slashes, e.g. "/share/@Recycle/a.mp3"
            // matches.
            mFileLocationIsRecycle = mFileItem.getFilePath().contains("/@Recycle/");
        }

        // Runs last, after mFileLocationIsRecycle is known, since that flag blocks editing.
        checkEditViewEnableDisable();

        return true;
    }

    /**
     * Adjusts visibility of already registered buttons for the server's rights, the page and the
     * entry. Later rules win over earlier ones, and only button 16 is ever added here.
     */
    private void initButtonIdList()
    {
        if (mButtonVisibilityMap == null)
        {
            return;
        }


        // These rules apply only to remote entries with a known server. containsKey guards keep
        // them from adding ids the host never registered.
        if(mFileItem.isLocalFile() == false && mServer != null)
        {
            boolean isHomeUser = mServer.isUserHome();
            boolean isRecycle = mServer.isRecycle();

            // Users who are not in a home folder lose the private collection and public area
            // buttons (11 and 10).
            if(isHomeUser == false)
            {
                if(mButtonVisibilityMap.containsKey(11))
                {
                    mButtonVisibilityMap.put(11, false);
                }

                if(mButtonVisibilityMap.containsKey(10))
                {
                    mButtonVisibilityMap.put(10, false);
                }
            }

            // Without a recycle bin the delete and recover buttons (8 and 12) are hidden.
            if(isRecycle == false)
            {
                if(mButtonVisibilityMap.containsKey(8))
                {
                    mButtonVisibilityMap.put(8, false);
                }

                if(mButtonVisibilityMap.containsKey(12))
                {
                    mButtonVisibilityMap.put(12, false);
                }
            }
        }


        if(mFragmentPageCase == FragmentCase.PLAYLIST
                || mFragmentPageCase == FragmentCase.SMART_PLAYLIST
                || mFragmentPageCase == FragmentCase.DOWNLOAD_FOLDER
        )
        {
            if(mButtonVisibilityMap.containsKey(8))
            {
                // Runs after the recycle rule, so on these pages delete shows even when the server
                // has no recycle bin.
                mButtonVisibilityMap.put(8, true);  // Delete
            }

            // Playlist settings (2) stays only when the version check returns 1.
            if(CommonResource.checkAPPVersionSupport(mActivity, 0) != 1)
            {
                if(mButtonVisibilityMap.containsKey(2))
                {
                    mButtonVisibilityMap.put(2, false); // Playlist settings
                }
            }
        }

        if(mFileItem != null && (mFileItem instanceof QCL_AudioEntry))
        {
            if(mFileItem.getFileType().equals("radio"))
            {
                if(mButtonVisibilityMap.containsKey(5))
                {
                    mButtonVisibilityMap.put(5, false); // Detail
                }

                if(mButtonVisibilityMap.containsKey(3))
                {
                    mButtonVisibilityMap.put(3, false); // Download
                }
            }


            // Button 16 is always written, so it is appended at the end of the grid when the host
            // did not register it. It is visible for ratings such as "3.0" and hidden for "", "0"
            // or "0.0".
            if(mFileItem.getRating().isEmpty() == false && mFileItem.getRating().equals("0") == false && mFileItem.getRating().equals("0.0") == false)
            {
                mButtonVisibilityMap.put(16, true);
            }
            else {
                mButtonVisibilityMap.put(16, false);
            }

        }
    }

    /**
     * Turns each visible id, in map order, into a GridMenuIconItem with its label and icon;
     * invisible ids are skipped.
     */
    private void convertToGridMenuIconItemList()
    {
        menuItemList.clear();

        Iterator iterator = mButtonVisibilityMap.entrySet().iterator();

        while(iterator.hasNext())
        {
            Map.Entry element = (Map.Entry) iterator.next();

            if((boolean)element.getValue() == true)
            {
                int buttonResId = (int)element.getKey();

                switch(buttonResId)
                {
                    case 1:
                    {
                        menuItemList.add(new GridMenuIconItem(buttonResId, getString(R.string.add_to_now_playing_list), R.drawable.ic_icon_info_addnowlist));    //addtonowlist
                    }
                    break;
                    case 2:
                    {
                        menuItemList.add(new GridMenuIconItem(buttonResId, getString(R.string.playlist_settings),R.drawable.ic_icon_info_edit));    //edit
                    }
                    break;
                    case 3:
                    {
                        menuItemList.add(new GridMenuIconItem(buttonResId, getString(R.string.str_download), R.drawable.ic_icon_info_download));    //download
                    }
                    break;
                    case 4:
                    {
                        menuItemList.add(new GridMenuIconItem(buttonResId, getString(R.string.add_to_playlist), R.drawable.ic_icon_info_addplaylist));    //addtoplaylist
                    }
                    break;
                    case 5:
                    {
                        menuItemList.add(new GridMenuIconItem(buttonResId, getString(R.string.details), R.drawable.ic_button_edit));
                    }
                    break;
                    case 6:
                    {
                        menuItemList.add(new GridMenuIconItem(buttonResId, getString(R.string.str_send), R.drawable.ic_detail_email));    //email
                    }
                    break;
                    case 7:
                    {
                        menuItemList.add(new GridMenuIconItem(buttonResId, getString(R.string.str_rename), R.drawable.ic_icon_info_rename));    //rename
                    }
                    break;
                    case 8:
                    {
                        menuItemList.add(new GridMenuIconItem(buttonResId, getString(R.string.str_delete), R.drawable.ic_icon_info_delete));    //delete
                    }
                    break;
                    case 9:
                    {
                        menuItemList.add(new GridMenuIconItem(buttonResId, getString(R.string.str_remove_from_now_playing), R.drawable.ic_icon_info_remove_nowlist));    //remove_nowlist
                    }
                    break;
                    case 10:
                    {
                        menuItemList.add(new GridMenuIconItem(buttonResId, getString(R.string.move_to_public_area), R.drawable.ic_icon_info_move_to_public)); //move_to_public_area
                    }
                    break;
                    case 11:
                    {
                        menuItemList.add(new GridMenuIconItem(buttonResId, getString(R.string.move_to_private_collection), R.drawable.ic_icon_info_add_to_private));    //move_to_private_collection
                    }
                    break;
                    case 12:
                    {
                        menuItemList.add(new GridMenuIconItem(buttonResId, getString(R.string.recover), R.drawable.ic_icon_info_recover));    //recover
                    }
                    break;
                    case 13:
                    {
                        menuItemList.add(new GridMenuIconItem(buttonResId, getString(R.string.remove_from_the_list), R.drawable.ic_icon_info_remove_from_list));
                    }
                    break;
                    case 14:
                    {
                        menuItemList.add(new GridMenuIconItem(buttonResId, getString(R.string.add_to_local_playlist), R.drawable.ic_icon_info_addplaylist));    //addtolocalplaylist
                    }
                    break;
                    case 16:
                    {
                        menuItemList.add(new GridMenuIconItem(buttonResId, getString(R.string.str_remove_from_my_favorite), R.drawable.ic_icon_info_remove_favorite));//deselect myfavorite
                    }
                    break;
                    // Ids with no case here, such as 15, still get a grid slot, with an empty
                    // label and no icon.
                    default:
                    {
                        menuItemList.add(new GridMenuIconItem(buttonResId, "", 0));
                    }
                    break;
                }
            }
        }
    }

    /**
     * Either sets the normal text color on the value views or attaches the edit listeners; rows
     * without a listener cannot be edited.
     */
    private void checkEditViewEnableDisable(){
        if (mFileItem == null){
            return;
        }

        // Local and recycle-bin entries are read-only; they only get the text color reset.
        if(mFileItem.isLocalFile() || mFileLocationIsRecycle)
        {
            int color = getResources().getColor(R.color.general_text_color);
            mTitle.setTextColor(color);
            mArtist.setTextColor(color);
            mAlbum.setTextColor(color);
            mAlbumArtist.setTextColor(color);
            mYear.setTextColor(color);
            mGenre.setTextColor(color);
            mDisc.setTextColor(color);
            mTrack.setTextColor(color);
        }
        else if(mFragmentPageCase != null)
        {
            // Listed pages show aggregated or playlist views and get no edit listeners; a null
            // page case also gets none.
            switch(mFragmentPageCase)
            {
                case ADVANCED_TEXT_SEARCH_MORE_ARTIST:
                case ADVANCED_TEXT_SEARCH_MORE_ALBUM:
                case HOME_ALBUM:
                case HOME_ARTIST:
                case HOME_GENRE:
                case HOME_ARTIST_SPECIFIC_ALBUM:
                case TRASH_CAN:
                case PLAYLIST:
                case SMART_PLAYLIST:
                    break;
                default:
                {
                    // Search results whose type is artist or album leave the switch here and stay
                    // read-only; other search results fall through and become editable.
                    if(mFragmentPageCase == FragmentCase.ADVANCED_TEXT_SEARCH_RESULT)
                    {
                        String fileType = mFileItem.getFileType().toLowerCase();
                        if(fileType.equals("artist") || fileType.equals("album"))
                        {
                            break;
                        }
                    }
                    // Each row shares doEditEvent, which tells the fields apart by the row id; the
                    // rating row uses its own dialog.
                    mTitleLayout.setOnClickListener(doEditEvent);
                    mArtistLayout.setOnClickListener(doEditEvent);
                    mAlbumLayout.setOnClickListener(doEditEvent);
                    mAlbumArtistLayout.setOnClickListener(doEditEvent);
                    mYearLayout.setOnClickListener(doEditEvent);
                    mGenreLayout.setOnClickListener(doEditEvent);
                    mDiscLayout.setOnClickListener(doEditEvent);
                    mTrackLayout.setOnClickListener(doEditEvent);
                    mRatingLayout.setOnClickListener(doRatingEvent);
                }
                break;
            }
        }
    }

    /**
     * Sends the single working entry to the SAVE_DETAIL_INFO operation.
     */
    private void doSaveInfoOperation()
    {
        ArrayList<QCL_AudioEntry> temp = new ArrayList<QCL_AudioEntry>();
        temp.add(mFileItem);
        OperationTaskParam taskParam = new OperationTaskParam.Builder().setFileItemList(temp).build();


        // A new task is made for each save, since an AsyncTask instance can be executed only once.
        mOperationTask = new OperationAsyncTask(mTaskInitInfo,taskParam,null);
        mOperationTask.execute(OperationTaskDefineValue.ActionCode.SAVE_DETAIL_INFO);

    }

    /**
     * Copies the edited values back to the caller's entry and marks which list pages must reload,
     * then asks the host to refresh what is on screen.
     */
    private void updateOriginalFileItemInfo()
    {
        boolean refreshVisiableFramgent = false;
        // The favorites page is flagged on every save, because rating edits change its content.
        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.MY_FAVORITE, true);

        // Private collection and Qsync pages raise no flags in this branch; a previous page of
        // either kind gets its own flag instead of the home lists.
        if(mFragmentPageCase == FragmentCase.PRIVATE_COLLECTION || mFragmentPageCase == FragmentCase.QSYNC)
        {
            //do nothing
        }
        else if(mPreviousFragmentPageCase == FragmentCase.PRIVATE_COLLECTION)
        {
            CommonResource.setPageRefreshFlag(FragmentCase.PRIVATE_COLLECTION, true);
        }
        else if(mPreviousFragmentPageCase == FragmentCase.QSYNC)
        {
            CommonResource.setPageRefreshFlag(FragmentCase.QSYNC, true);
        }
        else
        {
            // Update FragmentCase.HOME_ARTIST list
            if(mOriginalFileItem.getArtist().equals(mFileItem.getArtist()) == false
                    || mOriginalFileItem.getAlbumArtist().equals(mFileItem.getAlbumArtist()) == false)
            {
                CommonResource.setPageRefreshFlag(FragmentCase.HOME_ARTIST, true);  // need to check & refresh the artist list
                CommonResource.setPageRefreshFlag(FragmentCase.HOME_ARTIST_SPECIFIC_ALBUM, true);   // need to check & refresh the album list in the artist

                if(mFragmentPageCase == FragmentCase.HOME_ARTIST_SPECIFIC_DETAIL)
                {
                    refreshVisiableFramgent = true;
                }
            }
            if(mOriginalFileItem.getAlbum().equals(mFileItem.getAlbum()) == false)
            {
                CommonResource.setPageRefreshFlag(FragmentCase.HOME_ALBUM, true);   // need to check & refresh the album list
                CommonResource.setPageRefreshFlag(FragmentCase.HOME_ARTIST_SPECIFIC_ALBUM, true);   // need to check & refresh the album list in the artist
                if(mFragmentPageCase == FragmentCase.HOME_ALBUM_SPECIFIC_DETAIL)
                {
                    refreshVisiableFramgent = true;
                }
            }

            // Update FragmentCase.HOME_GENRE list
            if(mOriginalFileItem.getGenre().equals(mFileItem.getGenre()) == false)
            {
                CommonResource.setPageRefreshFlag(FragmentCase.HOME_GENRE, true);   // need to check & refresh the genre list
                if(mFragmentPageCase == FragmentCase.HOME_GENRE_SPECIFIC_DETAIL)
                {
                    refreshVisiableFramgent = true;
                }
            }

            // Need to refresh though the information is not changed.
            CommonResource.setPageRefreshFlag(FragmentCase.HOME_SONGS, true);

            CommonResource.setPageRefreshFlag(FragmentCase.FREQUENTELY_PLAY, true);

            CommonResource.setPageRefreshFlag(FragmentCase.FOLDER, true);

            CommonResource.setPageRefreshFlag(FragmentCase.RECENTLY_ADDED, true);

            // The current page is cleared last, so the page being viewed is refreshed through the
            // host callback rather than by its flag.
            CommonResource.setPageRefreshFlag(mFragmentPageCase, false);
        }

        // For user "u", rootPath is "homes/u/". A path "homes/u/.Qsync/a.mp3" flags QSYNC and
        // "homes/u/Music/a.mp3" flags PRIVATE_COLLECTION; the Qsync test comes first because both
        // paths start with rootPath.
        String rootPath = mServer == null ? null : "homes/"+mServer.getUsername()+ "/";
        // check Qsync and Private updating
        if(rootPath == null)
        {
            //do nothing
        }
        else if(mFragmentPageCase == FragmentCase.PRIVATE_COLLECTION || mFragmentPageCase == FragmentCase.QSYNC)
        {
            //do nothing
        }
        else if(this.mFileItem.getFilePath().startsWith(rootPath+".Qsync/"))
        {
            CommonResource.setPageRefreshFlag(FragmentCase.QSYNC, true);
        }
        else if(this.mFileItem.getFilePath().startsWith(rootPath))
        {
            CommonResource.setPageRefreshFlag(FragmentCase.PRIVATE_COLLECTION, true);
        }
        // update original item info
        if(mOriginalFileItem.getTitle().equals(mFileItem.getTitle()) == false)
        {
            // Only a title change triggers refreshTargetItem; the other fields below are copied on
            // every save whether or not they changed.
            mOriginalFileItem.setTitle(mFileItem.getTitle());
            this.mFragmentCallback.refreshTargetItem(mOriginalFileItem);
        }
        mOriginalFileItem.setArtist(mFileItem.getArtist());
        mOriginalFileItem.setAlbum(mFileItem.getAlbum());
        mOriginalFileItem.setAlbumArtist(mFileItem.getAlbumArtist());
        mOriginalFileItem.setYear(mFileItem.getYear());
        mOriginalFileItem.setGenre(mFileItem.getGenre());
        mOriginalFileItem.setDisc(mFileItem.getDisc());
        mOriginalFileItem.setTrackNumber(mFileItem.getTrackNumber());
        mOriginalFileItem.setRating(mFileItem.getRating());
        mOriginalFileItem.setFavorite(mFileItem.getFavorite());

        // Set when a tag change affects the category detail page being shown, e.g. a new genre on
        // HOME_GENRE_SPECIFIC_DETAIL.
        if(refreshVisiableFramgent)
        {
            // refresh visible fragment
            this.mFragmentCallback.refreshVisiableFrament();
        }
        else
        {
            // A rating cleared to "0.0" on the favorites page only raises the flag, so the entry
            // is not dropped from the list in view right away.
            if(mFragmentPageCase == FragmentCase.MY_FAVORITE && mFileItem.getRating().equals("0.0"))
            {
                //should not refresh visible frament, but need to refresh page
                CommonResource.setPageRefreshFlag(FragmentCase.MY_FAVORITE, true);
            }
            else
            {
                // refresh visible list view
                this.mFragmentCallback.refreshVisiableListView();
            }
        }
    }

    /**
     * Shows a modal dialog holding et. On OK it validates the text, writes it into the field
     * chosen by infoViewResid, updates the shown value and closes the dialog.
     */
    private void showEditTextDialog(Context ctx, int infoViewResid, String title, String message, EditText et, String textMessage)
    {
        try
        {
            // A context that is not an Activity shows nothing; errors while building the dialog
            // are only logged.
            if(ctx instanceof Activity)
            {
                ((Activity)ctx).runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The EditText is styled here, on the UI thread, just before it is placed
                        // in the dialog.
                        et.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        et.setText(textMessage);
                        et.setTextColor(mActivity.getResources().getColor(R.color.general_text_color));
                        CommonResource.setCursorColor(et, mActivity.getResources().getColor(R.color.general_text_color));
                        et.getBackground().setColorFilter(getResources().getColor(R.color.general_text_color), PorterDuff.Mode.SRC_ATOP);

                        // The dialog cannot be cancelled from outside, so the user leaves it only
                        // through OK or Cancel.
                        QBU_DialogMgr.getInstance().createDialog(mActivity, QBU_DialogDef.MessageDialog)
                                .setTitle(title)
                                .setMessage(message)
                                .setCustomView(et)
                                .setPositiveBtnStringResId(R.string.ok)
                                .setNegativeBtnStringResId(R.string.cancel)
                                .setShowPositiveBtn(true)
                                .setShowNegativeBtn(true)
                                .setCancelable(false)
                                .showAndGetDialog(new QBU_DialogBuilderBase.OnDialogInstCallback() {
                                    @Override
                                    public void onShowDialog(Dialog dialog) {
                                        et.requestFocus();
                                        // The keyboard is requested 200 ms after focus, once the
                                        // dialog is on screen.
                                        et.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                InputMethodManager inputManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                inputManager.showSoftInput(et, 0);
                                            }
                                        }, 200);
                                        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // tempMsg is the display form: "-" for an empty box,
                                                // otherwise the typed text.
                                                String tempMsg = message;
                                                if(et.getText().toString().isEmpty())
                                                {
                                                    tempMsg = "-";
                                                }
                                                else
                                                {
                                                    tempMsg = et.getText().toString();
                                                }
                                                QCL_ScreenUtil.hideSoftInput(mActivity, view.getWindowToken());

                                                // message holds "-" for a field that was empty, the
                                                // same form tempMsg takes for an empty input.
                                                isDetailInfoModified = isDetailInfoModified || !message.equals(tempMsg);

                                                // Text fields store the raw input, so an empty title
                                                // is stored as "" and shown as "-". Genre stores
                                                // tempMsg, so an empty genre is stored as "-".
                                                switch(infoViewResid)
                                                {
                                                    case R.id.album_artist_layout:
                                                        mFileItem.setAlbumArtist(et.getText().toString());
                                                        mAlbumArtist.setText(tempMsg);
                                                        break;
                                                    case R.id.album_layout:
                                                        mFileItem.setAlbum(et.getText().toString());
                                                        mAlbum.setText(tempMsg);
                                                        break;
                                                    case R.id.artist_layout:
                                                        mFileItem.setArtist(et.getText().toString());
                                                        mArtist.setText(tempMsg);
                                                        break;
                                                    case R.id.disc_layout:
                                                        // Empty or non-numeric input gives "" or null and is
                                                        // rejected with a toast; " 0 3" is stored and shown
                                                        // as "3".
                                                        String mDisccNumber = changeToDigitString(et.getText().toString());
                                                        if (mDisccNumber == null || mDisccNumber.isEmpty()) {
                                                            CommonResource.toastMessage(mActivity, mActivity.getString(R.string.input_dial_num), Toast.LENGTH_LONG);
                                                            return;
                                                        }
                                                        mDisccNumber = tempMsg.equals("-") ? tempMsg : mDisccNumber;
                                                        mFileItem.setDisc(changeToDigitString(et.getText().toString()));
                                                        mDisc.setText(mDisccNumber);
                                                        break;
                                                    case R.id.genre_layout:
                                                        mFileItem.setGenre(tempMsg);
                                                        mGenre.setText(tempMsg);
                                                        break;
                                                    case R.id.title_layout:
                                                        mFileItem.setTitle(et.getText().toString());
                                                        mTitle.setText(tempMsg);

                                                        // Keeps the action bar name in step with the edited
                                                        // title.
                                                        setItemName(tempMsg);

                                                        break;
                                                    case R.id.track_layout:
                                                        String mTrackNumber = changeToDigitString(et.getText().toString());
                                                        if (mTrackNumber == null || mTrackNumber.isEmpty()) {
                                                            CommonResource.toastMessage(mActivity, mActivity.getString(R.string.input_dial_num), Toast.LENGTH_LONG);
                                                            return;
                                                        }
                                                        mTrackNumber = tempMsg.equals("-") ? tempMsg : mTrackNumber;
                                                        mFileItem.setTrackNumber(changeToDigitString(et.getText().toString()));
                                                        mTrack.setText(mTrackNumber);
                                                        break;
                                                    case R.id.year_layout:
                                                        String mYearNumber = changeToDigitString(et.getText().toString());
                                                        if (mYearNumber == null || mYearNumber.isEmpty()) {
                                                            CommonResource.toastMessage(mActivity, mActivity.getString(R.string.input_dial_num), Toast.LENGTH_LONG);
                                                            return;
                                                        }
                                                        mYearNumber = tempMsg.equals("-") ? tempMsg : mYearNumber;
                                                        mFileItem.setYear(changeToDigitString(et.getText().toString()));
                                                        mYear.setText(mYearNumber);
                                                        break;
                                                }
                                                // Reached only when the field was accepted.
                                                dialog.dismiss();
                                            }
                                        });

                                    }
                                });

                    }
                });
            }
        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }
    }

    /**
     * Normalizes a number string: whitespace is removed and the value goes through Integer. "0 7 "
     * gives "7", "" is returned unchanged, and null, "abc" or a value beyond int range give null.
     */
    private String changeToDigitString(String str) {
        // Only the empty string is returned early. A null argument reaches replaceAll, throws, and
        // is turned into null by the catch.
        if (str != null && str.isEmpty()) {
            return str;
        }
        try {
            return Integer.valueOf(Integer.parseInt(str.replaceAll("\\s+", ""))).toString();
        } catch (Exception e) {

        }
        return null;
    }

}
