/*
 * Shows one forum module's conversations as a paged, endlessly scrolling list in a fragment whose
 * host activity is told which conversation was picked. onActivityCreated builds the list with a
 * spacer header and a loading footer, then starts a ConversationLoadTask. Each task fetches the
 * page after `page`, and its after() either appends the conversations to the ConversationAdapter
 * or shows an error. The fields page, hasMore, adapter and loadTask hold the paging state shared
 * by the tasks, the scroll listener and the refresh and new-conversation menu actions. Rows are
 * drawn by the adapter from a dark or light card layout chosen by the theme.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.transfer.news.live.update.R;

import shared.core.data.forum.Conversation;
import shared.core.data.forum.ConversationPage;
import shared.core.data.forum.ForumData;
import shared.core.manager.ForumRepository;
import shared.core.helper.BackgroundTask;
import shared.core.helper.MenuIconUtils;
import shared.core.util.DateUtils;
import shared.core.util.DisplayUtils;
import shared.core.util.Logger;
import shared.core.util.ThemeUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * The host activity must implement OnConversationSelectedListener, which onAttach enforces, and
 * the arguments must carry an ARG_MODULE_ID long, which onActivityCreated reads.
 */
public class ForumConversationBoxFragment extends Fragment {
    public ListView listView;
    public TextView emptyView;
    public ApplicationContext applicationContext;
    public ConversationAdapter adapter;
    public OnConversationSelectedListener listener;
    /**
     * Loading row at the list's end while more pages may exist; a successful load removes it once
     * hasMore turns false, and the task's before() adds it back when paging restarts from page -1.
     */
    public View footerView;
    /**
     * Most recent load; the scroll listener and the refresh action start a new task only once this
     * one reports FINISHED.
     */
    public ConversationLoadTask loadTask;
    public ForumData forumModule;

    /**
     * Index of the last page merged into the list; -1 means none, so the next request asks for
     * page 0. Only a successful after() advances it, so a failed page is asked for again.
     */
    public int page = -1;
    /**
     * A page shorter than this is taken as the last one: 45 conversations arrive as pages of 20,
     * 20 and 5, and the page of 5 clears hasMore.
     */
    public int pageSize = 20;
    public boolean hasMore = true;
    public boolean loading = false;
    /**
     * Read from ARG_MODULE_ID in onActivityCreated and passed on to the repository, the listener
     * and the activities launched from the menu.
     */
    public long moduleId;

    /**
     * ListView positions count the spacer header as position 0, so the adapter index is one less:
     * tapping the first conversation gives position 1 and adapter item 0. The conversation is put
     * in the forum session before the listener runs, so it is already there when the host reacts.
     */
    public final void openConversation(int position) {
        Conversation conversation = adapter.getItem(position - 1);

        applicationContext.forumSession.selectedConversation = conversation;
        listener.onConversationSelected(moduleId, conversation.id);
    }

    // Container Activity must implement this interface
    public interface OnConversationSelectedListener {
        /**
         * Receives the module id and the tapped conversation's id; openConversation calls it on
         * every row tap.
         */
        public void onConversationSelected(Long moduleId, String conversationId);
    }

    /**
     * Holds a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    public class ViewHolder {
        public TextView titleView;
        public TextView contentView;
        public TextView authorView;
        public TextView timeView;
        public SimpleDraweeView iconView;
    }

    public class ConversationAdapter extends ArrayAdapter<Conversation> {

        /**
         * The same list handed to the ArrayAdapter base, so addAll and clear on the adapter change
         * what getView reads here.
         */
        public List<Conversation> items;
        public LayoutInflater inflater;
        public int layoutResId;
        public ApplicationContext context;

        /**
         * textViewResourceId only goes to the base class; rows are inflated from layoutResId in
         * getView. The context is narrowed to the application context, which must be an
         * ApplicationContext because getView reads its configManager.
         */
        public ConversationAdapter(Context context, int textViewResourceId, List<Conversation> objects, int layoutResId) {
            super(context, textViewResourceId, objects);
            this.context = (ApplicationContext) context.getApplicationContext();
            this.items = objects;
            this.layoutResId = layoutResId;

            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder = null;
                if (convertView == null) {
                    convertView = inflater.inflate(layoutResId, null, false);
                    holder = new ViewHolder();
                    holder.authorView = convertView.findViewById(R.id.conversationauthor);
                    holder.timeView = convertView.findViewById(R.id.conversationtime);
                    holder.titleView = convertView.findViewById(R.id.conversationtitle);
                    holder.contentView = convertView.findViewById(R.id.shortcontent);
                    holder.iconView = convertView.findViewById(R.id.usericon);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                Conversation conversation = items.get(position);

                String userImageUrl = null;
                String username = null;

                // extras maps author names to detail maps; only the entry for this conversation's
                // author is read, and a missing entry leaves both icon URL and username null.
                if (conversation.extras != null) {
                    if (conversation.extras.containsKey(conversation.authorName)) {
                        HashMap<String, Object> authorDetail = (HashMap<String, Object>) conversation.extras
                                .get(conversation.authorName);

                        if (authorDetail.containsKey("icon_url")) {
                            userImageUrl = (String) authorDetail.get("icon_url");
                        }

                        if (authorDetail.containsKey("username")) {
                            // The username arrives as bytes and is decoded with the platform
                            // default charset.
                            username = new String((byte[]) authorDetail.get("username"));
                        }
                    }
                }
                // A null or empty URL falls back to the bundled avatar that matches the current
                // theme.
                if (userImageUrl == null || userImageUrl.length() <= 0) {
                    if (context.configManager.isDarkTheme()) {
                        holder.iconView.setImageResource(R.drawable.default_avatar_dark);
                    } else {
                        holder.iconView.setImageResource(R.drawable.default_avatar_light);
                    }
                } else {
                    Uri uri = Uri.parse(userImageUrl);
                    PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setUri(uri);
                    builder.setAutoPlayAnimations(true);
                    // Handing Fresco the row's old controller lets it reuse that controller when a
                    // recycled row gets a new image.
                    builder.setOldController(holder.iconView.getController());
                    DraweeController controller = builder.build();
                    holder.iconView.setController(controller);
                }

                // Without a decoded username the raw author name is shown.
                if (username == null) {
                    username = conversation.authorName;
                }

                holder.authorView.setText(username);

                Date date = conversation.date;
                // Today's posts show only a time and older ones only a date, both in the device's
                // default time zone. A null date keeps the field visible but blank, which also
                // clears text left by a recycled row.
                if (date != null) {
                    holder.timeView.setVisibility(View.VISIBLE);
                    // Check for same day
                    if (DateUtils.isSameDay(date, new Date())) {
                        holder.timeView.setText(DateUtils.formatTime(context, date, TimeZone.getDefault()));
                    } else {
                        holder.timeView.setText(DateUtils.formatDate(context, date, TimeZone.getDefault()));
                    }
                } else {
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText("");
                }


                // Set text color
                if (context.configManager.isDarkTheme()) {
                    holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                    holder.timeView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                    holder.authorView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                    holder.contentView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                    holder.timeView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
                    holder.authorView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
                    holder.contentView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
                }

                // Rows without a title collapse the title view; a recycled row shows it again when
                // its new conversation has one.
                if (conversation.title != null && conversation.title.length() > 0) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(conversation.title);
                } else {
                    holder.titleView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Logger.logException(e);
            }

            return convertView;
        }
    }

    /**
     * Fetches the page after `page`: before() prepares the views, doInBackground asks the
     * repository, and after() merges the result, advances page and updates the footer and
     * visibility.
     */
    public class ConversationLoadTask extends BackgroundTask<Void, Void, ForumRepository.TopicPage<ConversationPage>> {

        @Override
        public void before() {
            emptyView.setVisibility(View.GONE);
            showProgressBar();
            // A load from the first page pages on, so the loading footer is back in place.
            if (page == -1 && listView.getFooterViewsCount() == 0) {
                listView.addFooterView(footerView, null, false);
            }
        }

        @Override
        public ForumRepository.TopicPage<ConversationPage> doInBackground(Void... params) {
            try {
                // page is read when the task runs, so with page -1 this requests page 0. A thrown
                // error becomes a null result, which after() treats as a failure.
                int nextPage = page + 1;
                return applicationContext.forumRepository.getConversations(moduleId, nextPage, pageSize);
            } catch (Exception ex) {
                Logger.logException(ex);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void after(ForumRepository.TopicPage<ConversationPage> result) {
            //Check for an attached fragment
            if (!ForumConversationBoxFragment.this.isAdded()) {
                // A detached fragment can't resolve strings or update its views, so the result is
                // dropped.
                return;
            }

            // A null result, an unsuccessful one or one without a conversation list counts as
            // failure; page stays unchanged.
            if (result == null || !result.Success || result.Topics == null || result.Topics.conversations == null || result.Topics.conversations.size() < 0) {
                // Conversations already loaded stay, and scrolling to the end asks for the page
                // again.
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

                // The server's message is preferred; a null result or a blank message falls back
                // to the standard error string.
                String errorMessage = null;
                if (result != null && result.ErrorMessage != null && result.ErrorMessage.length() > 0) {
                    errorMessage = result.ErrorMessage;
                } else {
                    errorMessage = getString(R.string.standard_error_message);
                }
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            } else {
                // The only place page advances, so it always names the last page merged into the
                // list.
                page++;
                // The first successful load builds the adapter around the returned list, with the
                // card layout for the current theme; later pages are appended to it.
                if (adapter == null) {
                    // Set our adapter
                    if (applicationContext.configManager.isDarkTheme()) {
                        adapter = new ConversationAdapter(applicationContext, R.layout.forum_conversation_box, result.Topics.conversations, R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ConversationAdapter(applicationContext, R.layout.forum_conversation_box, result.Topics.conversations, R.layout.forum_conversation_box_card_light);
                    }
                    listView.setAdapter(adapter);
                } else {
                    // Add items to the current adapter
                    adapter.addAll(result.Topics.conversations);
                    // An adapter kept from an earlier view may not be set on a newly built list
                    // yet, so it is attached here.
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }

                // With pageSize 20, a page of 20 keeps hasMore and the footer, while a page of 12
                // clears hasMore and removes the footer, which also stops the scroll listener from
                // asking for more.
                if (result.Topics.conversations.size() < pageSize) {
                    hasMore = false;
                }
                if (!hasMore) {
                    listView.removeFooterView(footerView);
                }

                // adapter.getCount counts conversations only, not the header or footer, so the
                // empty view shows only when no conversation has loaded at all.
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                // After the first page the list is scrolled to the first row below the spacer
                // header.
                if (page == 0) {
                    listView.setSelectionAfterHeaderView();
                }

                loading = false;
                hideProgressBar();
            }
            hideProgressBar();
        }
    }

    /**
     * The fade animation does not change the bar's visibility, so this listener sets it GONE once
     * the fade ends.
     */
    public class HideProgressAnimationListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressAnimationListener(ProgressBar progressBar) {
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
     * Resolves the theme's actionBarSize attribute to pixels, or -1 if it can't be resolved;
     * onActivityCreated uses it to size the spacer header.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] actionBarAttr = new int[]{com.just.agentweb.R.attr.actionBarSize};
        TypedArray typedArray = getActivity().obtainStyledAttributes(tv.data, actionBarAttr);
        int actionBarHeight = typedArray.getDimensionPixelSize(0, -1);
        typedArray.recycle();
        return actionBarHeight;
    }

    /**
     * Does nothing once the fragment has no view; any error finding or animating the bar is only
     * logged.
     */
    public final void hideProgressBar() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new HideProgressAnimationListener(progressBar));
                progressBar.startAnimation(anim);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Unlike hideProgressBar it doesn't check getView, so a call with no view ends in the catch
     * and is logged.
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
     * Builds the list once the view and activity exist; applicationContext must already be set by
     * onCreate. An error at any step is logged and the remaining setup is skipped.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View rootView = getView();

        try {
            AppCompatActivity activity = (AppCompatActivity) this.getActivity();
            ActionBar actionBar = activity.getSupportActionBar();
            // Enable the Up button
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            Bundle args = getArguments();
            // getLong gives 0 when the argument is absent.
            moduleId = args.getLong("ARG_MODULE_ID");
            forumModule = applicationContext.forumRepository.getForumData(moduleId);

            emptyView = rootView.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (applicationContext.configManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView = rootView.findViewById(R.id.list);
            // Kept hidden until a load decides between the list and the empty view.
            listView.setVisibility(View.GONE);

            // Spacer header sized to the action bar
            View headerView = new View(getActivity());
            // The spacer is the action bar height plus 2 dp. It is added as not selectable, so
            // taps on it never reach openConversation.
            headerView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(applicationContext, 2)));
            headerView.setMinimumHeight(getActionBarHeight());
            headerView.setClickable(true);
            listView.addHeaderView(headerView, null, false);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
                    openConversation(position);
                }

            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Fires when the last row, header and footer included, is on screen. With a
                    // header, 20 conversations and a footer, totalItemCount is 22, so first
                    // visible 15 plus 7 visible rows gives 22 and asks for the next page.
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
                        if (!loading && loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            // Load more
                            loadTask = new ConversationLoadTask();
                            loadTask.execute();
                        }
                    }
                }
            });

            // The loading footer is added only while more pages may exist.
            if (hasMore) {
                //Set footer loader
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                footerView = inflater.inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // loadTask is already set only when onActivityCreated runs again on the same instance.
            // A finished task's adapter is reattached and the list or empty view is shown by its
            // count; an unfinished task fills the list in its own after().
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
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
                        // No adapter means nothing loaded, so the list is cleared and the empty
                        // view shown.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                //Load data
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 8 is the request code used when the new-conversation screen is opened, and result code 1
        // leads to a full reload.
        if (requestCode == 8) {
            if (resultCode == 1) {
                //Reset adapter
                if (adapter != null) {
                    // Clearing the shared list and notifying removes stale rows while the first
                    // page reloads.
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                // Resets paging so the reload asks for page 0 again and pages on from there.
                page = -1;
                hasMore = true;

                //Reload
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnConversationSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Has options menu
        setHasOptionsMenu(true);

        // Set here because onActivityCreated, the menu code and the load task all read it.
        applicationContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        try {
            MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
            MenuItem menuNewConversation = menu.findItem(R.id.menu_new_conversation);

            // A white contrast color means a dark action bar, so icons are tinted white, otherwise
            // grey.
            boolean isDarkActionBarColor = ThemeUtils.getContrastColor(applicationContext.configManager.getThemeColors().ActionBarBgColor) == Color.WHITE;

            if (isDarkActionBarColor) {
                menuRefresh.setIcon(R.drawable.refresh);
                MenuIconUtils.tintMenuIcon(applicationContext, menuRefresh, com.just.agentweb.R.color.white);
                menuNewConversation.setIcon(R.drawable.pencil_outline);
                MenuIconUtils.tintMenuIcon(applicationContext, menuNewConversation, com.just.agentweb.R.color.white);
            } else {
                menuRefresh.setIcon(R.drawable.refresh);
                MenuIconUtils.tintMenuIcon(applicationContext, menuRefresh, R.color.grey600);
                menuNewConversation.setIcon(R.drawable.pencil_outline);
                MenuIconUtils.tintMenuIcon(applicationContext, menuNewConversation, R.color.grey600);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must hold the list, empty and progress views that onActivityCreated and the
        // progress helpers look up.
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.menu_new_conversation:
                // A signed-out user is sent to sign in for this module; a signed-in one opens the
                // composer for a result with request code 8, handled in onActivityResult.
                if (!forumModule.isLoggedIn()) {
                    Intent intent = new Intent(applicationContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    applicationContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(applicationContext, ForumNewConversationActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    getActivity().startActivityForResult(intent, 8);
                }
                break;
            case R.id.menu_refresh: {
                // Ignored while a load is unfinished, so a refresh never starts a second task
                // alongside a running one.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    //Reset adapter
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    // Resets paging so the reload asks for page 0 again and pages on from there.
                    page = -1;
                    hasMore = true;

                    //Reload
                    loadTask = new ConversationLoadTask();
                    loadTask.execute();
                }
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Refresh is enabled again each time the menu is prepared.
        menu.findItem(R.id.menu_refresh).setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Makes this fragment's menu items show whenever it resumes.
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
    }
}
