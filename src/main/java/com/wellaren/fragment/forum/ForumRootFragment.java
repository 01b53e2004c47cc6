package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.transfer.news.live.update.R;
import com.wellaren.activity.MainActivity;

import shared.core.config.ForumEnums.ForumDisplayMode;

/**
 * Holds a topic view in forum_topic_root_frame, and the forums opened from it in
 * forum_browse_root_frame, which lies over it. Browse starts with the forum tree's root.
 */
public class ForumRootFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            Fragment child;
            if (args.getSerializable("ARG_DISPLAY_MODE") == ForumDisplayMode.Browse) {
                child = new ForumBrowseFragment();
                Bundle browseArgs = new Bundle();
                browseArgs.putLong("ModuleId", args.getLong("ARG_MODULE_ID"));
                child.setArguments(browseArgs);
            } else {
                child = new ForumTopicFragment();
                child.setArguments(args);
            }
            getChildFragmentManager().beginTransaction().add(R.id.forum_topic_root_frame, child).commit();
        }
        getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                onShownChanged();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_root, container, false);
    }

    /**
     * What opens in forum_browse_root_frame covers the view below it, which is hidden meanwhile so
     * that its menu items and context menu stay out. The toolbar's Search button serves the shown
     * topic list, and a shown forum browser brings the toolbar and banner back.
     */
    public void onShownChanged() {
        FragmentManager children = getChildFragmentManager();
        Fragment below = children.findFragmentById(R.id.forum_topic_root_frame);
        Fragment shown = children.findFragmentById(R.id.forum_browse_root_frame);
        if (below.isHidden() != (shown != null)) {
            FragmentTransaction transaction = children.beginTransaction();
            (shown != null ? transaction.hide(below) : transaction.show(below)).commit();
        }
        final Fragment front = shown != null ? shown : below;
        MainActivity mainActivity = (MainActivity) getActivity();
        View searchButton = mainActivity.findViewById(R.id.app_bar_search);
        if (front instanceof ForumTopicFragment) {
            searchButton.setVisibility(View.VISIBLE);
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ForumTopicFragment) front).searchMenuItem.expandActionView();
                }
            });
        } else {
            searchButton.setVisibility(View.GONE);
            mainActivity.showToolbar(null);
            mainActivity.appContext.bannerManager.showBanner();
        }
    }
}
