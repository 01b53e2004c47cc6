package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.transfer.news.live.update.R;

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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_root, container, false);
    }
}
