/*
 * Shows one level of a module's forum tree. It first loads the module's forum configuration in the
 * background, but only when it is not loaded yet. The forums whose ParentId equals this fragment's
 * forumId are copied into the list that backs the adapter. A tap calls openForum, which pushes the
 * next level onto the parent fragment's child back stack, so Back climbs one level. The parent
 * must have a forum_browse_root_frame in its layout.
 */
package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.transfer.news.live.update.R;
import com.wellaren.context.ApplicationContext;

import shared.core.config.ForumEnums.ForumDisplayMode;
import shared.core.data.forum.ForumData;
import shared.core.data.forum.ForumInfo;
import shared.core.helper.BackgroundTask;
import shared.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the child forums of the forum "ForumId" (the root when there is none) of the module
 * "ModuleId". A forum with child forums, or a sub-only one, opens another ForumBrowseFragment;
 * any other opens its topics. Both open in the parent's forum_browse_root_frame.
 */
public class ForumBrowseFragment extends Fragment {
    public ApplicationContext appContext;
    public long moduleId;
    public String forumId;
    public ForumData module;
    public ListView listView;
    /**
     * The adapter's backing list; it is filled only on the main thread in after(), and its indexes
     * match list positions.
     */
    public final List<ForumInfo> forums = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        // With no ForumId argument, "0" is used, so the top level is the forums whose ParentId is
        // "0".
        forumId = getArguments().getString("ForumId", "0");
        module = appContext.forumRepository.getForumData(moduleId);
        // Kept final so the adapter's row code can read the theme.
        final boolean dark = appContext.configManager.isDarkTheme();

        View view = inflater.inflate(R.layout.forum_browse, container, false);
        view.setBackgroundColor(getResources().getColor(dark ? R.color.main_background_dark : R.color.main_background_light));
        listView = view.findViewById(R.id.list);
        // Resource id 0 is never inflated because getView builds each row itself.
        listView.setAdapter(new ArrayAdapter<ForumInfo>(getActivity(), 0, forums) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                // A recycled row is reused and only its text and colour are reset.
                if (row == null) {
                    row = getLayoutInflater().inflate(dark ? R.layout.forum_browse_item_card_dark
                            : R.layout.forum_browse_item_card_light, parent, false);
                }
                TextView title = row.findViewById(R.id.title);
                title.setText(getItem(position).Name);
                title.setTextColor(getResources().getColor(dark ? R.color.theme_dark_title : R.color.theme_light_title));
                return row;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openForum(forums.get(position));
            }
        });

        new BackgroundTask<Void, Void, Boolean>() {
            @Override
            public Boolean doInBackground(Void... params) {
                try {
                    // A loaded Forums list is reused, so going deeper skips the network.
                    if (module.Forums == null) {
                        appContext.forumRepository.loadConfig(moduleId);
                    }
                    return true;
                } catch (Exception e) {
                    // Any failure while loading ends as false and a toast.
                    Logger.logException(e);
                    return false;
                }
            }

            @Override
            public void after(Boolean loaded) {
                // The fragment may have been detached while the task ran, and then getActivity()
                // would be null.
                if (!isAdded()) {
                    return;
                }
                if (!loaded) {
                    Toast.makeText(getActivity(), R.string.standard_error_message, Toast.LENGTH_LONG).show();
                    return;
                }
                // The list is cleared first so that a rebuilt view does not show duplicate rows.
                forums.clear();
                for (ForumInfo forum : module.Forums) {
                    // For forumId "12", only the forums with ParentId "12" are kept.
                    if (forum.ParentId.equals(forumId)) {
                        forums.add(forum);
                    }
                }
                ((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
            }
        }.execute();
        return view;
    }

    public void openForum(ForumInfo forum) {
        boolean hasChildForums = false;
        // Every forum is scanned: forum "5" has children if any forum has ParentId "5".
        for (ForumInfo item : module.Forums) {
            hasChildForums |= forum.Id.equals(item.ParentId);
        }
        Fragment next;
        Bundle args = new Bundle();
        // The two targets read different keys: a browser reads ModuleId and ForumId, a topic list
        // reads the ARG_ keys with the Browse mode.
        if (forum.IsSubOnly || hasChildForums) {
            next = new ForumBrowseFragment();
            args.putString("ForumId", forum.Id);
            args.putLong("ModuleId", moduleId);
        } else {
            next = new ForumTopicFragment();
            args.putString("ARG_FORUM_ID", forum.Id);
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.Browse);
        }
        next.setArguments(args);
        // Each level replaces the one before it in the same frame and is added to the back stack;
        // ForumRootFragment hears the stack change and hides the view below.
        getParentFragment().getChildFragmentManager().beginTransaction()
                .replace(R.id.forum_browse_root_frame, next)
                .addToBackStack(null)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }
}
