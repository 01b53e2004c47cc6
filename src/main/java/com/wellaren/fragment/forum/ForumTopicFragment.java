/*
 * Shows one forum's topics, or a personal or search view of topics, as a paged list inside a
 * swipe-to-refresh layout, with an optional spacer header and a loading footer. LoadTopicsTask
 * fetches one page in the background and appends rows to ForumTopicAdapter. The fields page,
 * hasMore and loading are shared between that task, the scroll listener and the refresh actions,
 * which reset them to start again from the first page. Row taps go to the host activity through
 * OnForumSelectedListener, or open a forum inside the parent fragment. ToggleSubscribeTask updates
 * a topic's subscription and rolls the row back if the server call fails.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.view.MultiSwipeRefreshLayout;
import com.wellaren.view.observablescrollview.ObservableListView;
import com.wellaren.view.observablescrollview.ObservableScrollViewCallbacks;
import com.wellaren.view.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.transfer.news.live.update.R;

import shared.core.config.ForumEnums.FeedEvent;
import shared.core.config.ForumEnums.ForumDisplayMode;
import shared.core.data.forum.ForumData;
import shared.core.data.forum.ForumInfo;
import shared.core.data.forum.ForumListItem;
import shared.core.data.forum.ForumListItem.ForumItemType;
import shared.core.data.forum.TopicInfo;
import shared.core.util.DateUtils;
import shared.core.util.DisplayUtils;
import shared.core.util.Logger;
import shared.core.util.ThemeUtils;
import shared.core.manager.ForumRepository;
import shared.core.manager.ForumRepository.ActionResult;
import shared.core.manager.ForumRepository.TopicPage;
import shared.core.helper.BackgroundTask;
import shared.core.helper.BackgroundTask.TaskStatus;
import shared.core.helper.ColorUtils;
import shared.core.helper.MenuIconUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Must be hosted by an activity that implements OnForumSelectedListener, and the arguments bundle
 * must carry ARG_MODULE_ID and ARG_DISPLAY_MODE. Forum navigation also needs a parent fragment
 * whose child fragment manager owns the forum_topic_root_frame and forum_browse_root_frame
 * containers.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    public FloatingActionButton fabButton;
    /**
     * Set in onAttach from the host activity; openTopic hands topic taps to it.
     */
    public OnForumSelectedListener listener;
    public ObservableListView listView;
    public TextView emptyView;
    public ApplicationContext appContext;
    /**
     * Kept across view rebuilds. onActivityCreated starts a new load only when this is null, and
     * the refresh paths and the scroll listener start a new one only after it has reached
     * FINISHED.
     */
    public LoadTopicsTask loadTask;
    public View headerView;
    /**
     * Number of header rows in the list, 0 or 1. ListView positions include the header, so
     * handlers subtract this before indexing the adapter. Example: with the spacer header, list
     * position 3 is adapter item 2.
     */
    public int headerCount;
    /**
     * Loading row at the bottom of the list. It is inflated in onActivityCreated only while
     * hasMore is true, and removed once the last page is in.
     */
    public View footerView;
    /**
     * Cleared when a page returns fewer than pageSize topics, or after the single load of the
     * StartedBy and RepliedBy modes. Set back to true by every refresh.
     */
    public boolean hasMore = true;
    /**
     * True from LoadTopicsTask.before until its after step ends. The scroll listener uses it so
     * that only one page request runs at a time.
     */
    public boolean loading = false;
    /**
     * Index of the last page added to the adapter; -1 means none yet. The task requests page + 1
     * and increments this only after a successful load, so a failed load asks for the same page
     * again.
     */
    public int page = -1;
    /**
     * Page size for the paged queries. A page shorter than this ends paging: a first page of 13
     * topics sets hasMore to false.
     */
    public int pageSize = 20;
    public ForumData forumModule;
    /**
     * Created by the first successful load and reused after that. Later pages are appended with
     * addAll, and refreshes clear it rather than replacing it.
     */
    public ForumTopicAdapter adapter;
    public long moduleId;
    /**
     * True only in Browse mode, and set in onCreateOptionsMenu. It decides whether scrolling may
     * show or hide the floating button.
     */
    public boolean fabVisible = false;
    public SearchView searchView;
    /**
     * Created on the thread that builds the fragment, so onRefresh can post the delayed stop of
     * the refresh spinner back to it.
     */
    public final Handler handler = new Handler();
    public MenuItem searchMenuItem = null;
    /**
     * Chooses which repository query LoadTopicsTask runs. It is read from the ARG_DISPLAY_MODE
     * argument.
     */
    public ForumDisplayMode displayMode;
    public String userId;
    public String userName;
    public String searchQuery;
    public String forumId;
    /**
     * Non-null only when the host is MainActivity. Scroll gestures then also show and hide its
     * toolbar.
     */
    public MainActivity mainActivity;
    public MultiSwipeRefreshLayout swipeRefresh;

    /**
     * The host activity receives topic taps through this and decides how to show the topic.
     */
    public interface OnForumSelectedListener {
        void onTopicSelected(Long moduleId, String id, String forumId);
    }

    /**
     * Subscribes or unsubscribes the topic at an adapter position, which must already exclude the
     * header. The IsSubscribed flag is flipped at once, before the server answers, and flipped
     * back if the answer is missing or unsuccessful.
     */
    public class ToggleSubscribeTask extends
            BackgroundTask<Void, Void, ActionResult> {

        public ForumListItem topic;
        public int position;

        public ToggleSubscribeTask(int position) {
            this.position = position;
        }

        /**
         * Runs before the background work. It shows the progress bar and cancels the task when the
         * position holds no topic, such as a forum row; any lookup exception is only logged.
         */
        @Override
        public void before() {
            super.before();
            showProgressBar();
            try {
                topic = adapter.getItem(position);
                if (topic == null || topic.Type != ForumItemType.Topic) {
                    this.cancel(false);
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        /**
         * Flips the topic's flag first and then calls the opposite repository action. Example: a
         * subscribed topic becomes unsubscribed here, and unsubscribeTopic is called. Any
         * exception gives a null result, which after treats as a failure.
         */
        @Override
        public ActionResult doInBackground(Void... params) {
            try {
                if (topic.IsSubscribed) {
                    topic.IsSubscribed = false;
                    return appContext.forumRepository.unsubscribeTopic(moduleId, topic.Id);
                } else {
                    topic.IsSubscribed = true;
                    return appContext.forumRepository.subscribeTopic(moduleId, topic.Id);
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
            return null;
        }

        /**
         * Back on the UI thread. On success nothing more is needed, because toggleSubscribe has
         * already changed the icon and the flag matches it.
         */
        @Override
        public void after(ActionResult result) {
            fadeOutProgressBar();

            // Null stands for an exception in doInBackground. Either way the flag is restored,
            // notifyDataSetChanged redraws the icon from it, and the server's message is shown
            // when there is one, otherwise a generic error.
            if (result == null || !result.Success) {
                // The server state did not change, so the flag and the row go back.
                topic.IsSubscribed = !topic.IsSubscribed;
                adapter.notifyDataSetChanged();
                if (result != null && !TextUtils.isEmpty(result.ErrorMessage)) {
                    Toast.makeText(getActivity(), result.ErrorMessage, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(),
                            getString(R.string.standard_error_message), Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    /**
     * Progress bars are faded out by an animation. This listener sets the bar to GONE when the
     * fade ends, so it stops taking layout space instead of staying merely transparent.
     */
    public class HideOnAnimationEnd implements Animation.AnimationListener {

        public ProgressBar progressBar;

        public HideOnAnimationEnd(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Loads the next page for the current display mode and turns the results into list rows. On
     * the first page it also merges pinned topics and announcements (Browse) or subscribed forums
     * (Subscribed). success and errorMessage are set only by the StartedBy and RepliedBy modes;
     * the Boolean result is false only when an exception was thrown.
     */
    public class LoadTopicsTask extends
            BackgroundTask<Void, Void, Boolean> {
        public List<TopicInfo> topTopics;
        public List<TopicInfo> announcements;
        public List<TopicInfo> topics;
        public List<ForumInfo> forums;
        public String errorMessage;
        public boolean success = true;

        /**
         * Shows the full progress bar only while the list is empty. Later pages rely on the footer
         * row as their loading sign.
         */
        @Override
        public void before() {
            loading = true;
            if (adapter == null || adapter.getCount() == 0) {
                showProgressBar();
            }
            // A load from the first page pages on, so the loading footer is back in place.
            if (page == -1 && listView.getFooterViewsCount() == 0) {
                listView.addFooterView(footerView, null, false);
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // Worked as the page to fetch. The field page itself is not touched until after
                // succeeds; at page -1 this is 0.
                int newPage = page + 1;
                // Load forum settings if not loaded
                if (forumModule.Config == null) {
                    appContext.forumRepository.loadConfig(moduleId);
                }
                // Load account
                if (forumModule.Account == null) {
                    // When not signed in yet, signs in with the account type and auth type saved
                    // in preferences for this forum, and then loads the account.
                    if (!appContext.forumRepository.isSignedIn()) {
                        String accountType = appContext.preferences
                                .getAccountType(forumModule);
                        String authType = appContext.preferences
                                .getAuthType(forumModule);
                        appContext.forumRepository.signIn(accountType, authType);
                    }
                    appContext.forumRepository.loadAccount(moduleId);
                }
                // Browse lists the topics of forumId. On page 0 it also fetches the rows passed as
                // "TOP" and "ANN" for the head of the list; the normal query passes an empty
                // string.
                if (displayMode == ForumDisplayMode.Browse) {
                    if (newPage == 0) {
                        topTopics = appContext.forumRepository.getTopics(moduleId, forumId, newPage, pageSize, "TOP");
                        announcements = appContext.forumRepository.getTopics(moduleId, forumId, newPage, pageSize, "ANN");
                    }
                    topics = appContext.forumRepository.getTopics(moduleId, forumId, newPage, pageSize, "");
                } else if (displayMode == ForumDisplayMode.Subscribed) {
                    topics = appContext.forumRepository.getSubscribedTopics(moduleId, newPage, pageSize);
                    // Subscribed forums are refreshed and read only with the first page, so later
                    // pages add topics only.
                    if (newPage == 0) {
                        appContext.forumRepository.refreshSubscribedForums(moduleId);
                        forums = appContext.forumRepository.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == ForumDisplayMode.Participated) {
                    topics = appContext.forumRepository.getParticipatedTopics(moduleId, newPage, pageSize, userName, userId);
                } else if (displayMode == ForumDisplayMode.Unread) {
                    topics = appContext.forumRepository.getUnreadTopics(moduleId, newPage, pageSize);
                } else if (displayMode == ForumDisplayMode.Timeline) {
                    topics = appContext.forumRepository.getLatestTopics(moduleId, newPage, pageSize);
                } else if (displayMode == ForumDisplayMode.StartedBy) {
                    // This local page holds one result object and hides the fragment's page
                    // counter. These modes are not paged: one call returns all rows, and hasMore
                    // is cleared so scrolling asks for nothing more.
                    TopicPage<List<TopicInfo>> page = appContext.forumRepository.getTopicsStartedBy(moduleId, userName, userId);
                    if (page != null) {
                        topics = page.Topics;
                        success = page.Success;
                        errorMessage = page.ErrorMessage;
                    }
                    hasMore = false;
                } else if (displayMode == ForumDisplayMode.RepliedBy) {
                    TopicPage<List<TopicInfo>> page = appContext.forumRepository.getTopicsRepliedBy(moduleId, userName, userId);
                    if (page != null) {
                        topics = page.Topics;
                        success = page.Success;
                        errorMessage = page.ErrorMessage;
                    }
                    hasMore = false;
                } else if (displayMode == ForumDisplayMode.Search) {
                    topics = appContext.forumRepository.searchTopics(moduleId, newPage, pageSize, searchQuery);
                }
            } catch (Exception e) {
                Logger.logException(e);
                return false;
            }
            return true;
        }

        @Override
        public void after(Boolean result) {
            try {
                // If the fragment was detached during the load, its views and resources are not
                // usable, so the results are dropped.
                if (!ForumTopicFragment.this.isAdded()) {
                    return;
                }

                // A reported failure from StartedBy or RepliedBy. Rows already shown stay visible,
                // the empty text appears only for an empty list, and page stays unchanged.
                if (!success) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (adapter == null || adapter.getCount() <= 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                    loading = false;
                    fadeOutProgressBar();
                    return;
                }

                if (result != null && result) {
                    // A successful call with nothing at all shows the empty text and adds no rows.
                    if (topics == null && forums == null) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        fadeOutProgressBar();
                        return;
                    }

                    // Only now does the page count advance, so page == 0 below means this is the
                    // first page after a fresh load.
                    page++;

                    // Add top topics and announcements on top of the list
                    if (page == 0) {
                        if (topTopics != null && topTopics.size() > 0) {
                            for (TopicInfo topic : topTopics) {
                                if (topic.IsHot) {
                                    continue;
                                }
                                topic.IsTop = true;
                                topics.add(0, topic);
                            }
                        }
                        if (announcements != null && announcements.size() > 0) {
                            for (TopicInfo topic : announcements) {
                                if (topic.IsHot) {
                                    continue;
                                }
                                topic.IsAnnounce = true;
                                topics.add(0, topic);
                            }
                        }
                    }

                    // Add subscribed forums into the list
                    List<ForumListItem> itemList = new ArrayList<ForumListItem>();
                    if (forums != null && forums.size() > 0) {
                        for (ForumInfo forum : forums) {
                            ForumListItem item = new ForumListItem();
                            item.Type = ForumItemType.Forum;
                            item.Id = forum.Id;
                            item.ForumTitle = forum.Name;
                            item.IsUnread = forum.IsUnread;
                            itemList.add(item);
                        }
                    }

                    // Copies every field the adapter shows into a new ForumListItem typed as
                    // Topic, so the adapter works on one row type for both forums and topics.
                    for (TopicInfo topic : topics) {
                        ForumListItem item = new ForumListItem();
                        item.Type = ForumItemType.Topic;
                        item.Id = topic.Id;
                        item.ForumId = topic.ForumId;
                        item.Title = topic.Title;
                        item.IsTop = topic.IsTop;
                        item.IsAnnounce = topic.IsAnnounce;
                        item.IsClosed = topic.IsClosed;
                        item.IsHot = topic.IsHot;
                        item.ReplyCount = topic.ReplyCount;
                        item.IsUnread = topic.IsUnread;
                        item.ViewCount = topic.ViewCount;
                        item.AuthorName = topic.AuthorName;
                        item.AuthorId = topic.AuthorId;
                        item.UserTitle = topic.UserTitle;
                        item.LikeCount = topic.LikeCount;
                        item.CreatedDateTimeUTC = topic.CreatedDateTimeUTC;
                        item.ModifiedDateTimeUTC = topic.ModifiedDateTimeUTC;
                        item.ShortContent = topic.ShortContent;
                        item.AuthorImageUrl = topic.AuthorImageUrl;
                        item.IsSubscribed = topic.IsSubscribed;
                        item.IsViewed = topic.IsViewed;
                        item.IsViewPushed = topic.IsViewPushed;
                        item.IsEdited = topic.IsEdited;
                        item.IsRead = topic.IsRead;
                        item.IsDigest = topic.IsDigest;
                        item.IsSolved = topic.IsSolved;
                        item.IsApproved = topic.IsApproved;
                        itemList.add(item);
                    }

                    // The card layout follows the theme when the adapter is made, so a theme
                    // change shows only in an adapter built after it.
                    if (adapter == null) {
                        if (appContext.configManager.isDarkTheme()) {
                            adapter = new ForumTopicAdapter(appContext, R.layout.forum_topic,
                                    itemList, R.layout.forum_topic_item_card_dark);
                        } else {
                            adapter = new ForumTopicAdapter(appContext, R.layout.forum_topic,
                                    itemList, R.layout.forum_topic_item_card_light);
                        }
                        listView.setAdapter(adapter);
                    } else {
                        adapter.addAll(itemList);

                        // The adapter survives view rebuilds, but a new ListView has none attached
                        // yet.
                        if (listView.getAdapter() == null) {
                            listView.setAdapter(adapter);
                        }
                    }

                    // A short page is taken as the last one. Example: with pageSize 20, a page of
                    // 20 leaves hasMore true and the next scroll to the end asks again, possibly
                    // getting 0 rows.
                    if (topics.size() < pageSize) {
                        hasMore = false;
                    }
                    // Once nothing more can be loaded, the loading footer is removed. It comes
                    // back with a reload from the first page, or when the view is rebuilt with
                    // hasMore still true.
                    if (!hasMore) {
                        listView.removeFooterView(footerView);
                    }

                    // Show empty text when adapter has no items
                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }
                    // A fresh first load scrolls to the first row below the spacer header.
                    if (page == 0) {
                        listView.setSelectionAfterHeaderView();
                    }
                    loading = false;
                    fadeOutProgressBar();
                } else {
                    Toast.makeText(getActivity(),
                            getString(R.string.standard_error_message),
                            Toast.LENGTH_LONG).show();
                    // Rows already loaded stay, and scrolling to the end asks for the page again.
                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    loading = false;
                    fadeOutProgressBar();
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels, or -1 when the theme does not define
     * it. Needs an attached activity.
     */
    public int getActionBarHeight() {
        int actionBarHeight = 0;
        // Calculate ActionBar height
        TypedValue tv = new TypedValue();
        int[] actionBarAttr = new int[]{com.just.agentweb.R.attr.actionBarSize};
        final TypedArray a = getActivity().obtainStyledAttributes(tv.data, actionBarAttr);
        actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();

        return actionBarHeight;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            Bundle bundle = getArguments();
            moduleId = bundle.getLong("ARG_MODULE_ID");
            userName = bundle.getString("ARG_USER_NAME");
            userId = bundle.getString("ARG_USER_ID");
            searchQuery = bundle.getString("ARG_SEARCH_QUERY");
            // The current module is recorded before the forum data is read for it.
            appContext.moduleTracker.setCurrentModule(moduleId);
            forumModule = appContext.forumRepository.getForumData(moduleId);
            displayMode = (ForumDisplayMode) bundle
                    .getSerializable("ARG_DISPLAY_MODE");
            if (bundle.containsKey("ARG_FORUM_ID")) {
                forumId = bundle.getString("ARG_FORUM_ID");
            }

            View v = getView();
            emptyView = (TextView) v.findViewById(R.id.empty);
            listView = (ObservableListView) v.findViewById(R.id.list);
            headerCount = 0;

            // Under MainActivity or ForumSearchActivity a blank, non-selectable header keeps the
            // first rows below the overlaid bars. Its height is the action bar height plus 54 dp
            // under MainActivity (50 + 4), or plus 4 dp under ForumSearchActivity. Other hosts get
            // no header and headerCount stays 0.
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                headerCount = 1;
                int topHeaderHeight = 0;
                if (getActivity() instanceof MainActivity) {
                    topHeaderHeight = 50;
                } else {
                    topHeaderHeight = 0;
                }
                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, topHeaderHeight + 4)));
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);
                listView.addHeaderView(headerView, null, false);
            }

            listView.setScrollViewCallbacks(this);

            // Setup Floating Buttons
            fabButton = (FloatingActionButton) v.findViewById(R.id.float_action_button);

            try {
                fabButton.setColorNormal(Color.parseColor(appContext.configManager.getThemeColors().FloatActionButtonBgColor));
                fabButton.setColorPressed(ColorUtils.darkenColor(Color.parseColor(appContext.configManager.getThemeColors().FloatActionButtonBgColor), 0.2));
            } catch (Exception ex) {
                Logger.logException(ex);
            }

            // fabVisible keeps its value from before on a rebuilt view; on the first view it is
            // still false, so the button starts hidden until the options menu sets it.
            if (fabVisible) {
                fabButton.setVisibility(View.VISIBLE);
                fabButton.show(false);
            } else {
                fabButton.setVisibility(View.GONE);
                fabButton.hide(false);
            }

            // Users who are not logged in are sent to sign-in, everyone else to the new topic
            // screen. Request code 4 is matched in onActivityResult to reload the list.
            fabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!forumModule.isLoggedIn()) {
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(intent, 4);
                    }
                }
            });

            // Both views stay hidden until a load result or the reattach step below decides which
            // one to show.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            registerForContextMenu(listView);

            if (appContext.configManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // getItemAtPosition counts the header, while openForum and openTopic index the
                    // adapter, so the header count is subtracted for them.
                    ForumListItem item = (ForumListItem) parent.getItemAtPosition(position);
                    if (item.Type == ForumItemType.Forum) {
                        openForum(position - headerCount);
                    } else {
                        openTopic(position - headerCount);
                    }
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view,
                                                 int scrollState) {
                }

                // Loads the next page when the last row, the footer counted, is on screen. Every
                // condition must hold: more pages exist, no load is running, and an earlier task
                // exists and has finished, so this never starts the first load.
                public void onScroll(AbsListView view, int first, int visibleItemCount,
                                     int totalItemCount) {
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0
                            && (first + visibleItemCount == totalItemCount)) {
                        if (!loading && loadTask != null
                                && loadTask.getStatus() == TaskStatus.FINISHED) {
                            loadTask = new LoadTopicsTask();
                            loadTask.execute();
                        }
                    }
                }
            });
            // The footer must be added again on each new view, because the old ListView took it
            // along; once paging has ended it is left out.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }
            // A finished task means the data is already in the adapter, so it is only reattached
            // to the new ListView. A task still running attaches the adapter itself when it ends.
            if (loadTask != null) {
                if (loadTask.getStatus() == TaskStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 4 && resultCode == 1) {
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            page = -1;
            hasMore = true;
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnForumSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnForumSelectedListener");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (!getUserVisibleHint()) {
            return false;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        try {
            if (item.getItemId() == R.id.menu_toggle_subscribe) {
                toggleSubscribe(info.position);
                return true;
            } else if (item.getItemId() == R.id.menu_share) {
                shareTopic(info.position - headerCount);
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                return true;
            } else {
                return super.onContextItemSelected(item);
            }
        } catch (Exception e) {
            Logger.logException(e);
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remember to call setHasOptionsMenu in onCreate()
        setHasOptionsMenu(true);
        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }

        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            ForumListItem item = adapter.getItem(info.position - headerCount);
            if (item.Title != null) {
                menu.setHeaderTitle(item.Title);
            }
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.forum_topic_context_menu, menu);
            MenuItem subscribeItem = menu.findItem(R.id.menu_toggle_subscribe);
            if (!forumModule.isLoggedIn()) {
                subscribeItem.setVisible(false);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_topic_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(R.id.menu_search);
            if (forumModule.isLoggedIn() || forumModule.isPublicSearchAllowed()) {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            } else {
                searchMenuItem.setVisible(false);
            }

            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            MenuItem newTopicItem = menu.findItem(R.id.menu_new_thread);

            newTopicItem.setVisible(displayMode == ForumDisplayMode.Browse);

            fabVisible = displayMode == ForumDisplayMode.Browse;

            if (fabVisible) {
                fabButton.show(false);
            } else {
                fabButton.hide(false);
            }

            // Icons are tinted white when white contrasts best with the action bar background, and
            // grey otherwise.
            if (ThemeUtils.getContrastColor(appContext.configManager.getThemeColors().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconUtils.tintMenuIcon(appContext, refreshItem, com.just.agentweb.R.color.white);
                newTopicItem.setIcon(R.drawable.pencil_outline);
                MenuIconUtils.tintMenuIcon(appContext, newTopicItem, com.just.agentweb.R.color.white);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconUtils.tintMenuIcon(appContext, searchMenuItem, com.just.agentweb.R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconUtils.tintMenuIcon(appContext, refreshItem, R.color.grey600);
                newTopicItem.setIcon(R.drawable.pencil_outline);
                MenuIconUtils.tintMenuIcon(appContext, newTopicItem, R.color.grey600);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconUtils.tintMenuIcon(appContext, searchMenuItem, R.color.grey600);
            }

            // The subscribe entry belongs to the context menu; it is hidden in the options menu.
            MenuItem subscribeItem = menu.findItem(R.id.menu_toggle_subscribe);
            subscribeItem.setVisible(false);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters from the root of the layout are not
        // applied.
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                if (loadTask == null || loadTask.getStatus() == TaskStatus.FINISHED) {
                    if (displayMode == ForumDisplayMode.Subscribed) {
                        appContext.forumRepository.clearSubscribedTopics(moduleId);
                    }

                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    page = -1;
                    hasMore = true;
                    loadTask = new LoadTopicsTask();
                    loadTask.execute();
                }
                break;
            case R.id.menu_new_thread:
                if (!forumModule.isLoggedIn()) {
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    intent.putExtra("ARG_FORUM_ID", forumId);
                    startActivityForResult(intent, 4);
                }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Re-enabled each time the menu is prepared, since a refresh that arrives during a load is
        // only ignored.
        menu.findItem(R.id.menu_refresh).setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);
        // Collapse the action view
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    @Override
    public void onRefresh() {
        // Stop the refreshing indicator
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        if (loadTask == null || loadTask.getStatus() == TaskStatus.FINISHED) {
            if (displayMode == ForumDisplayMode.Subscribed) {
                appContext.forumRepository.clearSubscribedTopics(moduleId);
            }
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            page = -1;
            hasMore = true;
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        appContext.eventTracker.track(FeedEvent.FeedArticleView);

        TextView appBarSearchButton = (TextView) getActivity().findViewById(R.id.app_bar_search);
        if (appBarSearchButton != null) {
            appBarSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchMenuItem.expandActionView();
                }
            });
            appBarSearchButton.setVisibility(View.VISIBLE);
        }

        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);

        // setup refresh listener. This will notify when a user swipes down
        // the content to refresh it.
        swipeRefresh.setOnRefreshListener(this);

        // configure the SwipeRefreshLayout color scheme.
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        int start = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int end = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int offset = getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50.0F);

        swipeRefresh.setProgressViewOffset(false, start + offset, end + offset);
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        if (appContext.configManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(
                    R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(
                    R.color.main_background_light));
        }
    }

    /**
     * Safe to call after the view is gone: it does nothing then. The bar is set to GONE only when
     * the fade ends.
     */
    public final void fadeOutProgressBar() {
        try {
            // Fade out progress bar
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(
                        R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.fade_out_fast);
                anim.setAnimationListener(new HideOnAnimationEnd(progressBar));
                progressBar.startAnimation(anim);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Maps a list position to the on-screen row view, or null when that row is scrolled out.
     * Example: with positions 5 to 9 visible, position 7 is child 2 of the ListView.
     */
    public final View getChildViewAt(final int position) {
        try {
            final int firstPosition = listView.getFirstVisiblePosition();
            if ((position < firstPosition) || (position > listView.getLastVisiblePosition())) {
                return null;
            }
            return listView.getChildAt(position - listView.getFirstVisiblePosition());
        } catch (Exception e) {
            Logger.logException(e);
        }

        return null;
    }

    /**
     * Opens a forum in the parent fragment. A forum with no child forums and not marked IsSubOnly
     * opens as a new topic list in Browse mode; otherwise it opens ForumBrowseFragment. When
     * excludeForumId equals forumId the topic list is forced. Both paths go on the back stack.
     */
    public void navigateToForum(Long moduleId, String forumId, String excludeForumId) {
        try {
            ForumData module = appContext.forumRepository.getForumData(moduleId);
            ForumInfo forum = appContext.forumRepository.getForumInfo(moduleId, forumId);
            if (forum == null) {
                return;
            }

            // A forum that has child forums is browsed instead of listing its topics
            boolean hasChildForums = false;
            // A child is any forum in the module whose ParentId equals forumId. The scan is
            // skipped for IsSubOnly forums, which always go to the browser unless forced.
            if (!forum.IsSubOnly) {
                for (ForumInfo item : module.Forums) {
                    if (item.ParentId.equals(forumId)) {
                        hasChildForums = true;
                        break;
                    }
                }
            }

            if (!forum.IsSubOnly && !hasChildForums || excludeForumId == forumId) {
                Fragment newFragment = new ForumTopicFragment();
                Bundle args = new Bundle();
                args.putString("ARG_FORUM_ID", forumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.Browse);
                newFragment.setArguments(args);

                FragmentTransaction transaction = ForumTopicFragment.this.getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_topic_root_frame, newFragment, "ForumTopicFragment");
                transaction.addToBackStack("ForumTopicFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // commitAllowingStateLoss commits even after the activity has saved its state, so
                // a tap late in the lifecycle does not throw, though the change may be lost on
                // restore.
                transaction.commitAllowingStateLoss();
            } else {
                Fragment newFragment = new ForumBrowseFragment();
                Bundle args = new Bundle();
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);
                newFragment.setArguments(args);

                FragmentTransaction transaction = ForumTopicFragment.this.getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_browse_root_frame, newFragment, "ForumBrowseFragment");
                transaction.addToBackStack("ForumBrowseFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * position is an adapter position. The exclude value "-1" applies the normal choice between
     * the topic list and the forum browser.
     */
    public final void openForum(int position) {
        try {
            ForumListItem info = adapter.getItem(position);
            navigateToForum(moduleId, info.Id, "-1");
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Stores the tapped row in the shared forum session before notifying the host, so the topic
     * screen can read it. Forum rows and out-of-range positions are ignored.
     */
    public final void openTopic(int position) {
        try {
            ForumListItem topic = adapter.getItem(position);
            if (topic == null || topic.Type != ForumItemType.Topic) {
                return;
            }

            appContext.forumSession.selectedItem = topic;

            listener.onTopicSelected(moduleId, topic.Id, topic.ForumId);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Links the action bar search view to the host activity's searchable configuration, when the
     * system search service exists, and routes submit and close to this fragment.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            // Get the SearchView and set the searchable configuration
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Shares the title and the topic URL through the system chooser; the text is the title, a
     * blank line, then the link. Only topic rows are shared.
     */
    public final void shareTopic(int position) {
        try {
            ForumListItem topic = adapter.getItem(position);
            if (topic == null) {
                return;
            }
            if (topic.Type != ForumItemType.Topic) {
                return;
            }
            String articleLink = ForumRepository.buildTopicUrl(forumModule, topic.ForumId, topic.Title, topic.Id, topic.IsAnnounce);

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, topic.Title);
            sendIntent.putExtra(Intent.EXTRA_TEXT, topic.Title + "\n\n" + articleLink);
            sendIntent.setType("text/plain");
            startActivity(
                    Intent.createChooser(sendIntent, getString(R.string.share))
            );
        } catch (Exception e) {
            Logger.logException(e);
        } catch (Error e) {
            Logger.logError(e);
        }
    }

    /**
     * Only shows the bar. Hiding it goes through fadeOutProgressBar.
     */
    public final void showProgressBar() {
        try {
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * position is a list position, which counts the spacer header.
     */
    public final void toggleSubscribe(int position) {
        // The row's icon is switched at once, before the server answers, using the list position
        // to find the visible row. The task gets the adapter position and flips the item's flag in
        // the background. Example: a subscribed topic loses its icon now, and a failed call
        // restores the flag and redraws the row.
        try {
            ForumListItem item = adapter.getItem(position - headerCount);
            if (item.IsSubscribed) {
                ImageView icon = getChildViewAt(position).findViewById(R.id.subscribe_icon);
                icon.setVisibility(View.GONE);
            } else {
                ImageView icon = getChildViewAt(position).findViewById(R.id.subscribe_icon);
                icon.setVisibility(View.VISIBLE);
            }
            new ToggleSubscribeTask(position - headerCount).execute();
        } catch (Exception e) {
            Logger.logException(e);
        } catch (Error e) {
            Logger.logError(e);
        }
    }

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    /**
     * Scrolling up, UP, hides the floating button and, under MainActivity, the toolbar and banner;
     * scrolling down shows them again. The visibility checks keep the show and hide animations
     * from running again when they are already in that state.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (fabVisible && !fabButton.isHidden()) {
                fabButton.hide(true);
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (fabVisible && fabButton.isHidden()) {
                fabButton.show(true);
            }
        }

        if (mainActivity == null) {
            return;
        }

        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarVisible()) {
                mainActivity.hideToolbar(null);
                appContext.bannerManager.hideBanner();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarVisible()) {
                mainActivity.showToolbar(null);
                appContext.bannerManager.showBanner();
            }
        }
    }

    /**
     * Caches row views so recycled rows skip findViewById. Forum rows fill only forumItemIcon and
     * forumItemTitle; topic rows fill the remaining fields.
     */
    public class ViewHolder {
        public TextView topicTitle;
        public TextView author;
        public TextView replyNum;
        public ImageView replyIcon;
        public ImageView breaker;
        public TextView likeNum;
        public ImageView likeIcon;
        public ImageView breaker3;
        public TextView viewNum;
        public ImageView viewIcon;
        public ImageView breaker2;
        public ImageView subscribeIcon;
        public SimpleDraweeView userIcon;
        public TextView shortContent;
        public TextView topicTime;
        public ImageView stickyIcon;
        public ImageView announceIcon;
        public ImageView closeIcon;
        public RelativeLayout forumTitleLayout;
        public TextView forumTitle;
        public TextView forumItemTitle;
        public ImageView forumItemIcon;
    }

    /**
     * Draws two row types from one list: forum rows and topic rows. Row colours follow the theme
     * and the read state, and rows are recycled per type.
     */
    public class ForumTopicAdapter extends ArrayAdapter<ForumListItem> {

        public ApplicationContext appContext;
        public int layoutResId;
        public LayoutInflater inflater;

        /**
         * getView inflates layoutResId itself, so the topic card layout comes from that argument,
         * chosen by theme by the caller.
         */
        public ForumTopicAdapter(Context context, int resource, List<ForumListItem> items, int layoutResId) {
            super(context, resource, items);
            this.appContext = (ApplicationContext) context
                    .getApplicationContext();
            this.layoutResId = layoutResId;
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemViewType(int position) {
            // Reads through the fragment's adapter field, which holds this adapter once it is set.
            return adapter.getItem(position).Type.ordinal();
        }

        @Override
        public int getViewTypeCount() {
            // ListView requires every getItemViewType value to be below this count, so
            // ForumItemType ordinals must stay 0 and 1 for recycling to work.
            return 2; // ForumItemType.Forum and ForumItemType.Topic enum
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            // A recycled row always comes from the same view type, so its tag holds a ViewHolder
            // filled for that type.
            if (getItemViewType(position) == ForumItemType.Forum.ordinal()) {
                try {
                    ViewHolder holder;
                    if (row == null) {
                        if (appContext.configManager.isDarkTheme()) {
                            row = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            row = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }

                        holder = new ViewHolder();
                        holder.forumItemIcon = (ImageView) row.findViewById(androidx.media.R.id.icon);
                        holder.forumItemTitle = (TextView) row.findViewById(androidx.media.R.id.title);
                        row.setTag(holder);
                    } else {
                        holder = (ViewHolder) row.getTag();
                    }

                    ForumListItem item = adapter.getItem(position);
                    holder.forumItemTitle.setText(item.ForumTitle);
                    if (appContext.configManager.isDarkTheme()) {
                        // Rows are dimmed to the footer colour only when the forum tracks unread
                        // state, the user is logged in, and the row is not unread. Otherwise they
                        // use the title colour.
                        if (forumModule.isUnreadSupported() && forumModule.isLoggedIn() && !item.IsUnread) {
                            holder.forumItemTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.forumItemIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.forumItemTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.forumItemIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }

                    } else {
                        if (forumModule.isUnreadSupported() && forumModule.isLoggedIn() && !item.IsUnread) {
                            holder.forumItemTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.forumItemIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.forumItemTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.forumItemIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            } else {

                try {
                    ViewHolder holder;
                    if (row == null) {
                        row = inflater.inflate(layoutResId, null, false);

                        holder = new ViewHolder();
                        holder.topicTitle = (TextView) row.findViewById(R.id.topictitle);
                        holder.replyNum = (TextView) row.findViewById(R.id.reply_num);
                        holder.replyIcon = (ImageView) row.findViewById(R.id.reply_icon);
                        holder.breaker = (ImageView) row.findViewById(R.id.breaker);
                        holder.likeNum = (TextView) row.findViewById(R.id.like_num);
                        holder.likeIcon = (ImageView) row.findViewById(R.id.like_icon);
                        holder.breaker3 = (ImageView) row.findViewById(R.id.breaker3);
                        holder.viewNum = (TextView) row.findViewById(R.id.view_num);
                        holder.viewIcon = (ImageView) row.findViewById(R.id.view_icon);
                        holder.breaker2 = (ImageView) row.findViewById(R.id.breaker2);
                        holder.subscribeIcon = (ImageView) row.findViewById(R.id.subscribe_icon);
                        holder.author = (TextView) row.findViewById(R.id.topicauthor);
                        holder.shortContent = (TextView) row.findViewById(R.id.shortcontent);
                        holder.topicTime = (TextView) row.findViewById(R.id.topictime);
                        holder.userIcon = (SimpleDraweeView) row.findViewById(R.id.usericon);
                        holder.stickyIcon = (ImageView) row.findViewById(R.id.topic_sticky);
                        holder.announceIcon = (ImageView) row.findViewById(R.id.topic_ann);
                        holder.closeIcon = (ImageView) row.findViewById(R.id.close);
                        holder.forumTitleLayout = (RelativeLayout) row.findViewById(R.id.forumtitle_lay);
                        holder.forumTitle = (TextView) row.findViewById(R.id.forumtitle);
                        row.setTag(holder);
                    } else {
                        holder = (ViewHolder) row.getTag();
                    }

                    ForumListItem item = adapter.getItem(position);

                    if (appContext.configManager.isDarkTheme()) {
                        if (forumModule.isUnreadSupported() && forumModule.isLoggedIn() && !item.IsUnread) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forumModule.isUnreadSupported() && forumModule.isLoggedIn() && !item.IsUnread) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                    // Paint flags are set in both cases because rows are recycled: without the
                    // clear, a reused row would keep the strike-through of an earlier hot topic.
                    if (item.IsHot) {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags()
                                | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags()
                                & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    }

                    holder.topicTitle.setText(item.Title);

                    if (appContext.configManager.isDarkTheme()) {
                        holder.author.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyNum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewNum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeNum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.author.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyNum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeNum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewNum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // The author text falls back from AuthorName to AuthorId to UserTitle, and
                    // becomes empty when all three are null.
                    String authorName = item.AuthorName;
                    if (authorName == null) {
                        authorName = item.AuthorId;
                    }
                    if (authorName == null) {
                        authorName = item.UserTitle;
                    }
                    if (authorName == null) {
                        holder.author.setText("");
                    } else {
                        holder.author.setText(authorName);
                    }

                    // Each counter and its icon show only for a count above zero; breaker3 goes
                    // with the like count.
                    if (item.ViewCount > 0) {
                        holder.viewNum.setText(String.valueOf(item.ViewCount));
                        holder.viewNum.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewNum.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }
                    if (item.ReplyCount > 0) {
                        holder.replyNum.setText(String.valueOf(item.ReplyCount));
                        holder.replyNum.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyNum.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }
                    if (item.LikeCount > 0) {
                        holder.likeNum.setText(String.valueOf(item.LikeCount));
                        holder.likeNum.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeNum.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breaker3.setVisibility(View.GONE);
                    }

                    // Uses the created time, or the modified time when there is none. A time from
                    // today shows as a clock time in the device time zone, any other day as a
                    // date.
                    Date timeDate = item.CreatedDateTimeUTC;
                    if (timeDate == null) {
                        timeDate = item.ModifiedDateTimeUTC;
                    }
                    if (timeDate != null) {
                        holder.topicTime.setVisibility(View.VISIBLE);
                        if (DateUtils.isSameDay(timeDate, new Date())) {
                            holder.topicTime.setText(DateUtils.formatTime(appContext, timeDate, TimeZone.getDefault()));
                        } else {
                            holder.topicTime.setText(DateUtils.formatDate(appContext, timeDate, TimeZone.getDefault()));
                        }
                    } else {
                        holder.topicTime.setVisibility(View.VISIBLE);
                        holder.topicTime.setText("");
                    }

                    if (item.ShortContent != null && item.ShortContent.length() > 0) {
                        holder.shortContent.setText(item.ShortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContent.setVisibility(View.GONE);
                    }

                    if (item.AuthorImageUrl != null && item.AuthorImageUrl.length() > 0) {
                        Uri imageUri = Uri.parse(item.AuthorImageUrl);
                        holder.userIcon.setImageURI(imageUri);
                    } else {
                        if (appContext.configManager.isDarkTheme()) {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    if (item.IsClosed) {
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closeIcon.setVisibility(View.GONE);
                    }

                    if (item.IsTop) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }

                    if (item.IsAnnounce) {
                        holder.announceIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.announceIcon.setVisibility(View.GONE);
                    }

                    // Dividers are reset first, then set from how many of replies, views and time
                    // are visible. Example: replies and time visible with views at 0 gives 2 and
                    // shows only breaker2; all three show both; 0 or 1 shows neither.
                    holder.breaker.setVisibility(View.GONE);
                    holder.breaker2.setVisibility(View.GONE);

                    int numberOfAttributes = 0;
                    if (holder.replyNum.getVisibility() == View.VISIBLE) {
                        numberOfAttributes++;
                    }

                    if (holder.viewNum.getVisibility() == View.VISIBLE) {
                        numberOfAttributes++;
                    }

                    if (holder.topicTime.getVisibility() == View.VISIBLE) {
                        numberOfAttributes++;
                    }

                    if (numberOfAttributes == 3) {
                        holder.breaker.setVisibility(View.VISIBLE);
                        holder.breaker2.setVisibility(View.VISIBLE);
                    } else if (numberOfAttributes == 2) {
                        if (holder.replyNum.getVisibility() == View.VISIBLE &&
                                holder.viewNum.getVisibility() == View.VISIBLE &&
                                holder.topicTime.getVisibility() == View.GONE) {
                            holder.breaker.setVisibility(View.VISIBLE);
                            holder.breaker2.setVisibility(View.GONE);
                        } else {
                            holder.breaker.setVisibility(View.GONE);
                            holder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }

                    // Drawn from the item's flag, which is how ToggleSubscribeTask's rollback and
                    // notifyDataSetChanged restore the icon.
                    if (item.IsSubscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    Logger.logException(e);
                }
            }

            return row;
        }
    }
}
