/*
 * Asks for Android runtime permissions through EasyPermissions on behalf of an Activity, a
 * platform Fragment or an androidx Fragment, and reports the outcome to a
 * QBU_DynamicPermissionCallback. Callers name permission groups by the integer codes in Internal.
 * checkPermission drops the groups already held, builds a rationale text, maps the remaining
 * groups to manifest permission names and sends one request with code 100. EasyPermissions then
 * calls onPermissionsGranted or onPermissionsDenied, which read the group list, the
 * asked-permission count and the optional list that checkPermission left in the fields. A check
 * must therefore run before its result arrives.
 */
package com.lanmetro.base.ui.widget.permission;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

import com.lanmetro.base.ui.R;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 *  #case 1 : use it for Activity
 *
 * 1.Implements QBU_DynamicPermissionCallback
 *    or
 *    Use simple class include QBU_DynamicPermissionCallback Default implement.
 *
 * public class SampleAActivity extends QBU_FragmentActivity implements QBU_DynamicPermissionCallback
 *
 * 2.Call below code
 *
 * QBU_DynamicPermission mQbuDynamicPermission = new QBU_DynamicPermission(this,this);
 *
 * mQbuDynamicPermission.checkPermission(QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_CAMERA);
 * or
 * ArrayList<Integer> mPermissionTypes = new ArrayList<Integer>();
 * mPermissionTypes.add(QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_CAMERA);
 * mPermissionTypes.add(QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_PHONE);
 * mPermissionTypes.add(QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_MICROPHONE);
 * mQbuDynamicPermission.checkPermission(mPermissionTypes);
 *
 * or add add optional Permission
 * ArrayList<Integer> mPermissionTypes = new ArrayList<Integer>();
 * mPermissionTypes.add(QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_CAMERA);
 * mPermissionTypes.add(QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_PHONE);
 * mPermissionTypes.add(QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_MICROPHONE);
 * ArrayList<Integer> mOptionalPermissionTypes = new ArrayList<Integer>();
 * mOptionalPermissionTypes.add(QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_CAMERA);
 * mQbuDynamicPermission.checkPermission(mPermissionTypes,mOptionalPermissionTypes );
 *
 *
 * #case 2 : use it for Fragment

 *
 *
 * 1.Implements QBU_DynamicPermissionCallback
 *
 * public class SampleAActivity extends Fragment implements QBU_DynamicPermissionCallback
 *
 * 2.Call below code
 *
 * QBU_DynamicPermission mQbuDynamicPermission = new QBU_DynamicPermission(this,this);
 * mQbuDynamicPermission.checkPermission(QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_CAMERA);
 *
 * or add optional Permission
 * ArrayList<Integer> mPermissionTypes = new ArrayList<Integer>();
 * mPermissionTypes.add(QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_CAMERA);
 * mPermissionTypes.add(QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_PHONE);
 * mPermissionTypes.add(QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_MICROPHONE);
 * ArrayList<Integer> mOptionalPermissionTypes = new ArrayList<Integer>();
 * mOptionalPermissionTypes.add(QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_CAMERA);
 * mQbuDynamicPermission.checkPermission(mPermissionTypes,mOptionalPermissionTypes );
 *
 *
 */
public class QBU_DynamicPermission implements EasyPermissions.PermissionCallbacks {

    /**
     * The host passed to the constructor. getAvailableContext derives the Context from it. It
     * stays null when the no-argument constructor is used.
     */
    private Object mActivityOrFragment = null;
    /**
     * Each constructor sets at most one of these three fields. The request code and the
     * settings-dialog code test them in this order: Activity, platform Fragment, androidx
     * Fragment.
     */
    private Activity mActivity = null;
    private Fragment mFragment = null;
    private androidx.fragment.app.Fragment mFragmentV4 = null;
    private QBU_DynamicPermissionCallback mCallback = null;

    /**
     * Group codes from the latest checkPermission call, held as the caller's own list object.
     * Granted codes are removed from it during the check and again when a denial arrives, which
     * leaves only the groups still missing.
     */
    private ArrayList<Integer> mPermissionTypes = null;
    /**
     * Groups whose absence is tolerated. It is assigned at the end of checkPermission and read
     * only in onPermissionsDenied.
     */
    private ArrayList<Integer> mOptionalPermissionTypes = null;
    /**
     * Number of manifest permissions put into the latest request; CONTACTS_AND_PROFILE adds two.
     * onPermissionsGranted compares this number with the size of the granted list.
     */
    private int mAskPermissionCount = 0;

    /**
     * Title and message of the app-settings dialog shown after a permanent denial. The constructor
     * sets the defaults; a non-empty custom value from setCustomDialogTitleMsg replaces them,
     * including for later checks.
     */
    private String mRedirectTitle = "";

    private String mRedirectMsg = "";

    /**
     * Rationale text that EasyPermissions shows before asking. addUserRejectDescription rebuilds
     * it on each check that has a Context.
     */
    private String mUserRejectMsg = "";

    /**
     * Sets no host, so getAvailableContext returns null and checkPermission requests nothing.
     * hasPermission(Context, int) still works when given an explicit Context.
     */
    public QBU_DynamicPermission() {
    }
    /**
     * Activity :   QBU_DynamicPermission(this,this)     pass Activity
     */
    public QBU_DynamicPermission(Activity activity, QBU_DynamicPermissionCallback callback) {
        mActivityOrFragment = activity;
        mActivity = activity;
        this.mCallback = callback;

        // The redirect message is formatted with the application's label, read through its
        // labelRes resource. Without a Context the title and message stay empty.
        Context mContext = getAvailableContext();
        if(mContext!=null){
            mRedirectTitle = mActivity.getString(R.string.qbu_permission_denied_direct_to_setting_title);
            String mName = mContext.getString( mContext.getApplicationContext().getApplicationInfo().labelRes);
            mRedirectMsg = String.format(
                    mActivity.getString(R.string.qbu_permission_denied_direct_to_setting_msg),
                    mName);
        }
    }

    /**
     * Fragment :   QBU_DynamicPermission(this,this)     pass Fragment
     */
    public QBU_DynamicPermission(Fragment fragment, QBU_DynamicPermissionCallback callback) {
        mActivityOrFragment = fragment;
        mFragment = fragment;
        this.mCallback = callback;

        // A fragment's Context is its hosting Activity. A fragment that is not yet attached gives
        // null here, so the dialog strings stay empty until a custom pair is supplied.
        Context mContext = getAvailableContext();
        if(mContext!=null){
            mRedirectTitle = mContext.getString(R.string.qbu_permission_denied_direct_to_setting_title);
            String mName = mContext.getString( mContext.getApplicationContext().getApplicationInfo().labelRes);
            mRedirectMsg = String.format(
                    mContext.getString(R.string.qbu_permission_denied_direct_to_setting_msg),
                    mName);
        }
    }

    /**
     * androidx.fragment : QBU_DynamicPermission(this,this)     pass androidx.fragment
     */
    public QBU_DynamicPermission(androidx.fragment.app.Fragment fragmentV4, QBU_DynamicPermissionCallback callback) {
        mActivityOrFragment = fragmentV4;
        mFragmentV4 = fragmentV4;
        this.mCallback = callback;

        // Same setup as the platform-fragment constructor, using the androidx fragment's Activity.
        Context mContext = getAvailableContext();
        if(mContext!=null){
            mRedirectTitle = mContext.getString(R.string.qbu_permission_denied_direct_to_setting_title);
            String mName = mContext.getString( mContext.getApplicationContext().getApplicationInfo().labelRes);
            mRedirectMsg = String.format(
                    mContext.getString(R.string.qbu_permission_denied_direct_to_setting_msg),
                    mName);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        DebugLog.log("onPermissionsGranted: requestCode: " + requestCode + ":" + perms.size());
        // EasyPermissions passes only the granted subset of a result here, so a partial grant
        // gives a shorter list and no callback. Success is reported only when every asked
        // permission came back granted. For example, CAMERA plus CONTACTS_AND_PROFILE needs all 3.
        if(mAskPermissionCount == perms.size()){
            if(mCallback !=null){
                mCallback.onPermissionsGranted();
            }
        }
    }

    /**
     * Receives the denied subset of a result. It reports to the host first and then may offer the
     * settings screen.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        DebugLog.log("onPermissionsDenied: requestCode: " + requestCode + ":" + perms.size());

        if(mCallback !=null){
            // Re-checks each requested group against the device and drops the ones now held, so
            // mPermissionTypes ends up holding only the missing groups. The held codes are
            // collected first and removed afterwards so the list does not change while the loop
            // indexes it.
            if(mPermissionTypes.size()>0){
                ArrayList<Integer> grantedTypes = new ArrayList<>();
                for(int count = 0 ; count <mPermissionTypes.size() ; count++){
                    if(hasPermission(mPermissionTypes.get(count))){
                        grantedTypes.add(mPermissionTypes.get(count));
                    }
                }
                mPermissionTypes.removeAll(grantedTypes);
            }

            // optional Permission missing
            if(mOptionalPermissionTypes !=null && mOptionalPermissionTypes.size()>0){
                int missingOptionalCount = 0;
                // Counts how many of the still-missing groups are optional. Example: CAMERA and
                // PHONE are asked with CAMERA optional, and the user grants only PHONE. The
                // missing list is then [CAMERA], the count 1 equals the size 1, and the host is
                // told the request succeeded.
                for(int type : mOptionalPermissionTypes){
                    Iterator<Integer> it = mPermissionTypes.iterator();
                    while (it.hasNext()){
                        if(type == it.next()){
                            missingOptionalCount++;
                            break;
                        }
                    }
                }
                // Returning here also skips the app-settings dialog below. An empty missing list
                // matches a count of 0 in the same way and is reported as success.
                if(missingOptionalCount == mPermissionTypes.size()){
                    // optional Permission missing , do not give warning.
                    mCallback.onPermissionsGranted();
                    return;
                }
            }
            /**
             *  Optional Permission do not missing , warning.
             */
            mCallback.onPermissionsDenied(mPermissionTypes);
        }

        // Runs even without a callback. When any of the denied permissions is permanently denied,
        // only the system settings screen can grant it, so the dialog offers that screen using the
        // redirect title and message.
        if(mActivity !=null ){
            if (EasyPermissions.somePermissionPermanentlyDenied(mActivity, perms)) {
                // Uses the rounded-corner theme when QCL_AndroidDevice.isSupportUiRounded() is
                // true and the AppCompat light dialog theme otherwise. The two fragment branches
                // below make the same choice.
                if(QCL_AndroidDevice.isSupportUiRounded()){
                    new AppSettingsDialog.Builder(mActivity)
                            .setTitle(mRedirectTitle)
                            .setRationale(mRedirectMsg)
                            .setThemeResId(R.style.qbu_round_corners_dialog)
                            .build()
                            .show();
                }else{
                    new AppSettingsDialog.Builder(mActivity)
                            .setTitle(mRedirectTitle)
                            .setRationale(mRedirectMsg)
                            .setThemeResId(R.style.Theme_AppCompat_Light_Dialog)
                            .build()
                            .show();
                }
            }
        } else if(mFragment !=null){
            if (EasyPermissions.somePermissionPermanentlyDenied(mFragment, perms)) {
                if(QCL_AndroidDevice.isSupportUiRounded()){
                    new AppSettingsDialog.Builder(mFragment)
                            .setTitle(mRedirectTitle)
                            .setRationale(mRedirectMsg)
                            .setThemeResId(R.style.qbu_round_corners_dialog)
                            .build()
                            .show();
                }else{
                    new AppSettingsDialog.Builder(mFragment)
                            .setTitle(mRedirectTitle)
                            .setRationale(mRedirectMsg)
                            .setThemeResId(R.style.Theme_AppCompat_Light_Dialog)
                            .build()
                            .show();
                }
            }
        }else if(mFragmentV4!=null){
            if (EasyPermissions.somePermissionPermanentlyDenied(mFragmentV4, perms)) {
                if(QCL_AndroidDevice.isSupportUiRounded()){
                    new AppSettingsDialog.Builder(mFragmentV4)
                            .setTitle(mRedirectTitle)
                            .setRationale(mRedirectMsg)
                            .setThemeResId(R.style.qbu_round_corners_dialog)
                            .build()
                            .show();
                }else{
                    new AppSettingsDialog.Builder(mFragmentV4)
                            .setTitle(mRedirectTitle)
                            .setRationale(mRedirectMsg)
                            .setThemeResId(R.style.Theme_AppCompat_Light_Dialog)
                            .build()
                            .show();
                }
            }

        }
    }

    /**
     * check single permission
     * @param permissionType  Constant,  see QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_CAMERA
     */
    public void checkPermission(int permissionType) {
        // Passes nulls, so the default per-group rationale and the constructor's dialog strings
        // are used.
        checkPermission(permissionType,null,null,null);
    }

    /**
     * check single permission
     * @param permissionType  Constant,  see QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_CAMERA
     * @param userRejectDescription Set Dialog description. default describes the requested permissions.
     */
    public void checkPermission(int permissionType,String userRejectDescription,String customDialogTitle,String customDialogMsg) {
        // Wraps the single code in a new mutable list, because the main overload removes granted
        // entries from the list it receives.
        ArrayList<Integer> mTempArray = new ArrayList<Integer>() {{
            add(permissionType);
        }};
        checkPermission(mTempArray,null,userRejectDescription,customDialogTitle,customDialogMsg);
    }

    /**
     * check multi permission.
     * @param permission  Constant list, see QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_CAMERA
     */
    public void checkPermission(ArrayList<Integer> permission) {
        // Passes null for the optional list, so every missing group is reported as a denial.
        checkPermission(permission,null,null,null,null);
    }

    /**
     * check multi permission.
     * @param permission  Constant list, see QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_CAMERA
     * @param optionalPermission  if some Optional Permission missing , do not give warning. (Default checkPermission grant all)
     */
    public void checkPermission(ArrayList<Integer> permission,ArrayList<Integer> optionalPermission) {
        // Optional groups may stay missing without the host being told of a denial.
        checkPermission(permission,optionalPermission,null,null,null);
    }

    /**
     * check multi permission , set UserRejectDescription
     * @param permission  Constant list, see QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_CAMERA
     * @param userRejectDescription Set Dialog description. default describes the requested permissions.
     */
    public void checkPermission(ArrayList<Integer> permission,String userRejectDescription,String customDialogTitle,String customDialogMsg) {
        checkPermission(permission,null,userRejectDescription,customDialogTitle,customDialogMsg);
    }

    /**
     * The order of steps matters. The rationale is built from the full list before
     * hasMultiPermission strips the granted groups, so it also describes groups already held.
     * mAskPermissionCount is reset before counting. The optional list is stored last on every
     * path, including when everything is already granted or there is no Context.
     */
    public void checkPermission(ArrayList<Integer> permission,ArrayList<Integer> optionalPermission,String userRejectDescription,String customDialogTitle,String customDialogMsg) {
        mPermissionTypes = permission;
        addUserRejectDescription(mPermissionTypes,userRejectDescription);
        setCustomDialogTitleMsg(customDialogTitle,customDialogMsg);

        mAskPermissionCount = 0 ;
        if (getAvailableContext() != null) {
            // An empty list does nothing: no callback and no request.
            if(mPermissionTypes.size()>0){
                // hasMultiPermission also removes the held groups from the list, so the loop below
                // sees only the groups still to be asked.
                if (hasMultiPermission(mPermissionTypes)) {
                    if (mCallback != null) {
                        mCallback.onPermissionsGranted();
                    }
                } else {
                    List<String> mAskDynamicPermission = new ArrayList<>();
                    for (int mPermissionType : mPermissionTypes) {
                        // Codes outside 120 to 200, the range that covers every Internal constant,
                        // are skipped and add nothing to the request or the count.
                        if (mPermissionType < 120 || mPermissionType > 200) {
                            continue;
                        }
                        switch (mPermissionType) {
                            case QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_CAMERA:
                                mAskDynamicPermission.add(Manifest.permission.CAMERA);// Group: CAMERA
                                mAskPermissionCount++;
                                break;
                            case QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_PHONE:
                                mAskDynamicPermission.add(Manifest.permission.READ_PHONE_STATE);// Group: PHONE
                                mAskPermissionCount++;
                                break;
                            case QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_SMS:
                                mAskDynamicPermission.add(Manifest.permission.READ_SMS);// Group: SMS
                                mAskPermissionCount++;
                                break;
                            case QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_STORAGE:
                                mAskDynamicPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);// Group: STORAGE
                                mAskPermissionCount++;
                                break;
                            case QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_LOCATION:
                                mAskDynamicPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);// Group: Location
                                mAskPermissionCount++;
                                break;
                            case QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_MICROPHONE:
                                mAskDynamicPermission.add(Manifest.permission.RECORD_AUDIO);// Group: Mic
                                mAskPermissionCount++;
                                break;
                            case QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_CONTACTS:
                                mAskDynamicPermission.add(Manifest.permission.READ_CONTACTS);// Group: Contacts
                                mAskPermissionCount++;
                                break;
                            case QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_SENSORS:
                                mAskDynamicPermission.add(Manifest.permission.BODY_SENSORS);// Group: BODY SENSORS
                                mAskPermissionCount++;
                                break;
                            case QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_CALENDAR:
                                mAskDynamicPermission.add(Manifest.permission.READ_CALENDAR);// Group: CALENDAR
                                mAskPermissionCount++;
                                break;
                            // One group asks for two manifest permissions, which is why this adds
                            // 2 to the count that onPermissionsGranted checks.
                            case QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_CONTACTS_AND_PROFILE:
                                mAskDynamicPermission.add(Manifest.permission.READ_CONTACTS);// Group: Contacts
                                mAskDynamicPermission.add(Manifest.permission.WRITE_CONTACTS);// Group: WRITE Contacts
                                mAskPermissionCount += 2;
                                break;
                            default:
                        }
                    }
                    // Every request from this class uses request code 100, with mUserRejectMsg,
                    // built above, as the rationale.
                    String[] mDynamicPermission = mAskDynamicPermission.toArray(new String[0]);
                    if (mActivity != null) {
                        // With rounded UI, the request is built as a PermissionRequest so the
                        // rationale dialog gets the rounded theme and ok/cancel labels. Otherwise
                        // the plain call uses the library's own dialog settings.
                        if(QCL_AndroidDevice.isSupportUiRounded()){
                            // PositiveButton Negativebutton Theme use style.xml(qbu_round_corners_dialog)
                            EasyPermissions.requestPermissions(
                                    new PermissionRequest.Builder(mActivity, 100, mDynamicPermission)
                                            .setRationale(mUserRejectMsg)
                                            .setPositiveButtonText(R.string.ok)
                                            .setNegativeButtonText(R.string.cancel)
                                            .setTheme(R.style.qbu_round_corners_dialog)
                                            .build());
                        }else{
                            EasyPermissions.requestPermissions(mActivity,
                                    mUserRejectMsg,
                                    100,
                                    mDynamicPermission);
                        }
                    } else if (mFragment != null) {
                        if(QCL_AndroidDevice.isSupportUiRounded()){
                            // PositiveButton Negativebutton Theme use style.xml(qbu_round_corners_dialog)
                            EasyPermissions.requestPermissions(
                                    new PermissionRequest.Builder(mFragment, 100, mDynamicPermission)
                                            .setRationale(mUserRejectMsg)
                                            .setPositiveButtonText(R.string.ok)
                                            .setNegativeButtonText(R.string.cancel)
                                            .setTheme(R.style.qbu_round_corners_dialog)
                                            .build());
                        }else{
                            EasyPermissions.requestPermissions(mFragment,
                                    mUserRejectMsg,
                                    100,
                                    mDynamicPermission);
                        }
                    } else if (mFragmentV4 != null) {
                        if(QCL_AndroidDevice.isSupportUiRounded()){
                            // PositiveButton Negativebutton Theme use style.xml(qbu_round_corners_dialog)
                            EasyPermissions.requestPermissions(
                                    new PermissionRequest.Builder(mFragmentV4, 100, mDynamicPermission)
                                            .setRationale(mUserRejectMsg)
                                            .setPositiveButtonText(R.string.ok)
                                            .setNegativeButtonText(R.string.cancel)
                                            .setTheme(R.style.qbu_round_corners_dialog)
                                            .build());
                        }else{
                            EasyPermissions.requestPermissions(mFragmentV4,
                                    mUserRejectMsg,
                                    100,
                                    mDynamicPermission);
                        }
                    }
                }
            }
        }
        // Stored after the request is sent; the result callbacks arrive later and read it then.
        mOptionalPermissionTypes = optionalPermission;
    }

    /**
     * check single permission
     * @param permissionType  Constant,  see QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_CAMERA
     * @return true : has Permission
     *         false: haven't Permission
     */
    private boolean hasPermission(int permissionType) {
        // Uses the host's Context, which is null for the no-argument constructor or a detached
        // fragment.
        return hasPermission(getAvailableContext(),permissionType);
    }

    /**
     * check single permission
     * @param permissionType  Constant,  see QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_CAMERA
     * @return true : has Permission
     *         false: haven't Permission
     */
    public boolean hasPermission(Context mContext, int permissionType) {
        // An unknown code counts as not held. Each group maps to one manifest permission, except
        // CONTACTS_AND_PROFILE, which needs both read and write contacts.
        if (permissionType < 120 || permissionType > 200) {
            return false;
        }
        switch (permissionType) {
            case QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_CAMERA:
                if (EasyPermissions.hasPermissions(mContext, Manifest.permission.CAMERA)) {// Group: CAMERA
                    return true;
                }
                break;
            case QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_PHONE:
                if (EasyPermissions.hasPermissions(mContext, Manifest.permission.READ_PHONE_STATE)) {// Group: PHONE
                    return true;
                }
                break;
            case QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_SMS:
                if (EasyPermissions.hasPermissions(mContext, Manifest.permission.READ_SMS)) {// Group: SMS
                    return true;
                }
                break;
            case QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_STORAGE:
                if (EasyPermissions.hasPermissions(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {// Group: STORAGE
                    return true;
                }
                break;
            case QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_LOCATION:
                if (EasyPermissions.hasPermissions(mContext, Manifest.permission.ACCESS_FINE_LOCATION)) {// Group: Location
                    return true;
                }
                break;
            case QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_MICROPHONE:
                if (EasyPermissions.hasPermissions(mContext, Manifest.permission.RECORD_AUDIO)) {// Group: Mic
                    return true;
                }
                break;
            case QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_CONTACTS:
                if (EasyPermissions.hasPermissions(mContext, Manifest.permission.READ_CONTACTS)) {// Group: Contacts
                    return true;
                }
                break;
            case QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_SENSORS:
                if (EasyPermissions.hasPermissions(mContext, Manifest.permission.BODY_SENSORS)) {// Group: BODY SENSORS
                    return true;
                }
                break;
            case QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_CALENDAR:
                if (EasyPermissions.hasPermissions(mContext, Manifest.permission.READ_CALENDAR)) {// Group: CALENDAR
                    return true;
                }
                break;
            case QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_CONTACTS_AND_PROFILE:
                if (EasyPermissions.hasPermissions(mContext, Manifest.permission.READ_CONTACTS)) {// Group: Contacts
                    if (EasyPermissions.hasPermissions(mContext, Manifest.permission.WRITE_CONTACTS)
                    ) {// Group: WRITE Contacts
                        return true;
                    }
                }
                break;
            default:
        }
        return false;
    }

    /**
     * Returns true only when every code is in range and held; an empty list also gives true. An
     * out-of-range code makes the result false and stays in the list, while held codes are removed
     * from the list in place. Example: [CAMERA, PHONE] with only CAMERA held returns false and
     * leaves [PHONE].
     */
    private boolean hasMultiPermission(ArrayList<Integer> permissionType) {
        boolean mAllowAllPermission = true;
        ArrayList<Integer> grantedTypes = new ArrayList<>();
        for (int type : permissionType) {
            if (type < 120 || type > 200) {
                mAllowAllPermission = false;
                continue;
            }
            if (hasPermission(type)) {
                grantedTypes.add(type);
            } else {
                mAllowAllPermission = false;
            }
        }
        if (grantedTypes.size() > 0) {
            permissionType.removeAll(grantedTypes);
        }
        return mAllowAllPermission;
    }

    /**
     * Only non-empty values replace the strings, and nothing restores the defaults, so a custom
     * title or message stays in effect for later checks.
     */
    private void setCustomDialogTitleMsg(String customTitle, String customMsg){
        if(customTitle != null && !customTitle.isEmpty()){
            mRedirectTitle = customTitle;
        }
        if(customMsg!=null && !customMsg.isEmpty()){
            mRedirectMsg = customMsg;
        }
    }
    /**
     * Rebuilds mUserRejectMsg from scratch: first the rationale template with the app label, then
     * either the caller's text after a blank line or one description line per group. Without a
     * Context it returns early and the previous text stays.
     */
    private void addUserRejectDescription(ArrayList<Integer> mPermissionTypes,String UserRejectDescription) {
        Context mContext = getAvailableContext();
        if (mContext == null) {
            return;
        }
        String mName = mContext.getString( mContext.getApplicationContext().getApplicationInfo().labelRes);
        mUserRejectMsg = String.format(
                mContext.getString(R.string.qbu_permission_rationale),mName);

        //set single Permission, if don't set it auto check.
        if (UserRejectDescription != null && !UserRejectDescription.isEmpty()) {

            // -1 is never range-checked, because a non-empty description takes the first branch in
            // the per-type overload.
            addUserRejectDescription(-1,UserRejectDescription,false);

        } else {
            for (int count = 0 ; count < mPermissionTypes.size() ; count++ ) {
                // Only the first group gets the extra newline, which puts a blank line between the
                // template and the descriptions. Example: CAMERA then LOCATION gives the template,
                // a blank line, the camera line and then the location line.
                if(count==0){
                    addUserRejectDescription(mPermissionTypes.get(count),null,true);
                }else{
                    addUserRejectDescription(mPermissionTypes.get(count),null,false);
                }
            }
        }
    }

    private void addUserRejectDescription(int PermissionType, String UserRejectDescription, boolean addsubTitle) {

        if(UserRejectDescription!=null && !UserRejectDescription.isEmpty()){
            mUserRejectMsg = mUserRejectMsg + "\n\n"
                    + UserRejectDescription;
        }else{
            Context mContext = getAvailableContext();
            if (PermissionType < 120 || PermissionType > 200) {
                return;
            }
            // The extra newline is added before the switch. A first group with no description,
            // such as SMS, SENSORS or CALENDAR, therefore still adds that newline and nothing
            // after it.
            if(addsubTitle){
                mUserRejectMsg = mUserRejectMsg + "\n";
            }
            switch (PermissionType) {
                case QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_CAMERA:
                    mUserRejectMsg = mUserRejectMsg +"\n"
                            + mContext.getString(R.string.qbu_permission_descr_camera);
                    break;
                case QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_PHONE:
                    // The phone description is formatted with the app label, like the rationale
                    // template.
                    String mName = mContext.getString( mContext.getApplicationContext().getApplicationInfo().labelRes);
                    mUserRejectMsg = mUserRejectMsg +"\n"
                            + String.format(
                            mContext.getString(R.string.qbu_permission_descr_phone),
                            mName);
                    break;
                case QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_SMS:
                    break;
                case QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_STORAGE:
                    mUserRejectMsg = mUserRejectMsg +"\n"
                            + mContext.getString(R.string.qbu_permission_descr_storage);
                    break;
                case QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_LOCATION:
                    mUserRejectMsg = mUserRejectMsg +"\n"
                            + mContext.getString(R.string.qbu_permission_descr_location);
                    break;
                case QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_MICROPHONE:
                    mUserRejectMsg = mUserRejectMsg +"\n"
                            + mContext.getString(R.string.qbu_permission_descr_microphone);
                    break;
                // Both contacts groups share one description.
                case QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_CONTACTS:
                case QBU_DynamicPermission.Internal.PERMISSION_REQUEST_GROUP_CONTACTS_AND_PROFILE:
                    mUserRejectMsg = mUserRejectMsg +"\n"
                            + mContext.getString(R.string.qbu_permission_descr_contacts);
                    break;
                default:
            }
        }
    }


    /**
     * To support context.
     *  if use it for Activity,set Activity & context.
     *  if use it for Fragment,set Fragment & context.
     */
    private Context getAvailableContext() {
        // A fragment gives its hosting Activity, which is null while the fragment is detached.
        // With no host at all the result is null. The constructors, checkPermission and
        // addUserRejectDescription check for null and then skip their work.
        if (mActivityOrFragment instanceof Activity) return ((Activity) mActivityOrFragment);
        else if (mActivityOrFragment instanceof androidx.fragment.app.Fragment)
            return ((androidx.fragment.app.Fragment) mActivityOrFragment).getActivity();
        else if (mActivityOrFragment instanceof Fragment)
            return ((Fragment) mActivityOrFragment).getActivity();
        else return null;
    }

    /**
     * Group codes that callers pass in. All of them lie in 120 to 200, the range every method here
     * checks, and none is the request code 100 sent to EasyPermissions. A new code needs an entry
     * in hasPermission and in the request switch, and in addUserRejectDescription if it should
     * have a description.
     */
    public interface Internal {
        int PERMISSION_REQUEST_GROUP_CAMERA = 130;  // Permission_CAMERA - R.string.qbu_permission_descr_camera
        int PERMISSION_REQUEST_GROUP_PHONE = 170;    // Permission_PHONE - R.string.qbu_permission_descr_phone
        int PERMISSION_REQUEST_GROUP_SMS = 190;
        int PERMISSION_REQUEST_GROUP_STORAGE = 200;  // Permission_WRITE_EXTERNAL_STORAGE - R.string.qbu_permission_descr_storage
        int PERMISSION_REQUEST_GROUP_LOCATION = 150; // Permission_ACCESS_FINE_LOCATION - R.string.qbu_permission_descr_location
        int PERMISSION_REQUEST_GROUP_MICROPHONE = 160; // Permission_RECORD_AUDIO- R.string.qbu_permission_descr_microphone
        int PERMISSION_REQUEST_GROUP_CONTACTS = 140; // Permission_READ_CONTACT- R.string.qbu_permission_descr_contacts
        int PERMISSION_REQUEST_GROUP_SENSORS = 180;
        int PERMISSION_REQUEST_GROUP_CALENDAR = 120; //Permission_CALENDAR
        int PERMISSION_REQUEST_GROUP_CONTACTS_AND_PROFILE = 141; // Permission_CONTACT/PROFILE - R.string.qbu_permission_descr_contacts
    }

    /**
     * Empty; results are handled in onPermissionsGranted and onPermissionsDenied, which
     * EasyPermissions invokes.
     */
    @SuppressWarnings("EmptyMethod")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

}
