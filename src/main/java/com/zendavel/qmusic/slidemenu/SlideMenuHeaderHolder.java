/*
 * Fills the slide menu's header row: device type and name, account title, main icon and logout
 * button. Binding does no drawing itself. It hands this holder to the callback through bindHeader,
 * and the callback is expected to call the setters. mCallback is cast to
 * SlideMenuHeaderHolderCallback, so it must implement that interface. The same callback becomes
 * the click listener for the text fields and the logout icon.
 */
package com.zendavel.qmusic.slidemenu;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendavel.deviceicon.QnapDeviceIcon;
import com.zendavel.deviceicon.imp.IconPath;
import com.zendavel.qmusic.R;
import com.lanmetro.base.ui.activity.fragment.QBU_SlideMenuBaseViewHolder;

public class SlideMenuHeaderHolder extends QBU_SlideMenuBaseViewHolder {
    private DisplayImageOptions iconOption;

    public SlideMenuHeaderHolder(View itemView) {
        super(itemView);
        // Device icons are cached in memory only, never on disk.
        iconOption = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(false)
                .build();
    }

    @Override
    public void extraDataBind(Object extraData) {
        if (mCallback != null) {
            ((SlideMenuHeaderHolderCallback) mCallback).bindHeader(this);
        }
    }

    public void setNasType(final String type) {
        setTextView(R.id.qbu_tv_nas_type, type);
    }

    public void setNasName(final String name) {
        setTextView(R.id.qbu_tv_nas_name, name);
    }

    public void setMainIcon(int iconRes) {
        ImageView iv = (ImageView) mItemView.findViewById(R.id.qbu_iv_account_icon);
        if (iv != null) {
            iv.setImageResource(iconRes);
        }
    }

    public void setMainIcon(String iconPath) {
        ImageView iv = (ImageView) mItemView.findViewById(R.id.qbu_iv_account_icon);
        if (iv != null) {
            try {
                // The icon is looked up by the lower-cased name; a null iconPath throws here, and
                // the catch below prints the error and leaves the view unchanged.
                IconPath IconPath = QnapDeviceIcon.getPath(iconPath.toLowerCase());
                if (null != IconPath && !TextUtils.isEmpty(IconPath.path)) {
                    iconPath = "file://" + IconPath.path;
                    ImageLoader.getInstance().displayImage(iconPath, IconPath.cacheName, iv, iconOption);
                } else {
                    // When no mapped icon exists, the int overload shows a bundled default
                    // drawable.
                    setMainIcon(R.drawable.ic_nas_0b_t1);
                }
                // The dark color filter is applied in both branches, to the loaded image and to
                // the fallback.
                iv.setColorFilter(Color.parseColor(QnapDeviceIcon.getColor("dark")));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setAccountTitle(final String title) {
        setTextView(R.id.qbu_tv_account, title);
    }

    private void setTextView(int resId, final String showText) {
        TextView textView = (TextView) mItemView.findViewById(resId);
        if (textView != null) {
            textView.setText(showText);
            if (mCallback != null) {
                // The listener is attached only when a callback exists, so clicks on the text
                // reach the same handler as the logout button.
                textView.setOnClickListener(mCallback);
            }
            textView.invalidate();
        }
    }

    public void setLogoutIcon(int iconRes) {
        ImageView icon = (ImageView) mItemView.findViewById(R.id.qbu_account_logout_btn);
        if (icon != null) {
            icon.setImageResource(iconRes);
            icon.setOnClickListener(mCallback);
        }
    }

}
