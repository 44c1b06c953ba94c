package com.lanmetro.base.ui.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.drawertoolbar.QBU_MainFrameWithSlideMenu;

/**
 * The left panel of a drawer activity: shows the host's slide menu. The same fragment sits in the
 * sliding left drawer or, when the panel is pinned, in the fixed left container.
 */
public class QBU_FixLeftDrawerFragment extends Fragment {

    private RecyclerView mSlideMenuView = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mSlideMenuView = (RecyclerView) inflater.inflate(R.layout.qbu_fragment_slide_menu, container, false);
        mSlideMenuView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        if (getActivity() instanceof QBU_MainFrameWithSlideMenu) {
            mSlideMenuView.setAdapter(((QBU_MainFrameWithSlideMenu) getActivity()).getSlideMenuAdapter());
        }
        return mSlideMenuView;
    }

    @Override
    public void onDestroyView() {
        // The adapter lives in the activity and outlives this view.
        mSlideMenuView.setAdapter(null);
        mSlideMenuView = null;
        super.onDestroyView();
    }
}
