/*
 * Shows one forum module's views picked from a toolbar spinner, each put into the content frame by
 * showView. Positions 0 to 6 of the spinner map to VIEWS and open a ForumRootFragment; any later
 * position opens the conversation box. shownView remembers the position on screen, so a repeated
 * selection does nothing. The activity also slides the toolbar out and back for its fragments, and
 * it opens topics and conversations when its fragment listeners report a pick. openTopic is static
 * so the search screen can open topics the same way.
 */
package com.wellaren.activity;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.transfer.news.live.update.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;
import com.wellaren.fragment.forum.ForumRootFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import shared.core.config.ForumEnums.ForumDisplayMode;
import shared.core.data.forum.ForumData;
import shared.core.data.forum.ForumListItem;
import shared.core.manager.ForumRepository;

/**
 * The start: a toolbar with a picker of the forum's views over the content, and a banner
 * placeholder under the toolbar.
 */
public class MainActivity extends AppCompatActivity implements ForumTopicFragment.OnForumSelectedListener,
        ForumConversationBoxFragment.OnConversationSelectedListener {
    /**
     * The single module every view shows; it is passed as ARG_MODULE_ID and used to look up the
     * module's ForumData.
     */
    public static final long MODULE_ID = 1;
    /**
     * The topic views in the picker's order; the conversation box comes after them.
     */
    public static final ForumDisplayMode[] VIEWS = {ForumDisplayMode.Timeline, ForumDisplayMode.Browse,
            ForumDisplayMode.Subscribed, ForumDisplayMode.Unread, ForumDisplayMode.Participated,
            ForumDisplayMode.StartedBy, ForumDisplayMode.RepliedBy};

    public ApplicationContext appContext;
    public Toolbar toolbar;
    public boolean toolbarVisible = true;
    /**
     * Starts at -1, which is never a spinner position, so the first showView(0) is not skipped by
     * its equality guard.
     */
    public int shownView = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        appContext = (ApplicationContext) getApplicationContext();
        // The theme is set before super.onCreate and setContentView so that the layout inflates
        // with it.
        if (appContext.configManager.isDarkTheme()) {
            setTheme(R.style.MainDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        // The colour resource must be a string that Color.parseColor accepts, or it throws
        // IllegalArgumentException.
        toolbar.setBackgroundColor(Color.parseColor(appContext.configManager.getThemeColors().ActionBarBgColor));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The application-wide BannerManager keeps this activity's view, so its showBanner and
        // hideBanner calls from fragments act on this screen.
        appContext.bannerManager.banner = findViewById(R.id.banner);

        Spinner picker = findViewById(R.id.view_picker);
        picker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // When the spinner reports a position that is already shown, showView returns at
                // once, so the default view is not rebuilt.
                showView(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // On recreation the fragment manager restores the content fragment itself, so only a fresh
        // start shows the first view.
        if (savedInstanceState == null) {
            showView(0);
        }
    }

    /**
     * Shows the picker's view at a position: a topic view inside a ForumRootFragment, or the
     * conversation box, which turns on Up and lies below the banner too. A topic list shows the
     * Search button itself.
     */
    public void showView(int position) {
        if (position == shownView) {
            return;
        }
        shownView = position;
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", MODULE_ID);
        Fragment fragment;
        if (position < VIEWS.length) {
            // A module with no Account (a guest) gets no user name or id arguments.
            ForumData module = appContext.forumRepository.getForumData(MODULE_ID);
            args.putSerializable("ARG_DISPLAY_MODE", VIEWS[position]);
            if (module.Account != null) {
                args.putString("ARG_USER_NAME", module.Account.UserName);
                args.putString("ARG_USER_ID", module.Account.UserId);
            }
            fragment = new ForumRootFragment();
        } else {
            fragment = new ForumConversationBoxFragment();
        }
        // The Search button and Up are cleared for every view; ForumRootFragment.onShownChanged
        // turns Search on again when a topic list is in front.
        findViewById(R.id.app_bar_search).setVisibility(View.GONE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // Topic views get no top padding, while the conversation box is pushed below the banner;
        // with a banner 150 px high, the content starts 150 px down.
        findViewById(R.id.content).setPadding(0, position < VIEWS.length ? 0 : findViewById(R.id.banner).getLayoutParams().height, 0, 0);
        fragment.setArguments(args);
        // As primary navigation fragment, the new fragment gets Back first, so the forum levels
        // stacked inside ForumRootFragment pop before the activity closes.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment)
                .setPrimaryNavigationFragment(fragment).commit();
    }

    /**
     * Up, which the conversation box turns on, goes back to the picker's first view.
     */
    @Override
    public boolean onSupportNavigateUp() {
        ((Spinner) findViewById(R.id.view_picker)).setSelection(0);
        return true;
    }

    public boolean isToolbarVisible() {
        return toolbarVisible;
    }

    public void hideToolbar(Animator.AnimatorListener listener) {
        toolbarVisible = false;
        // Moving up by its own bottom edge slides the toolbar fully off screen; the flag changes
        // at once, before the animation ends.
        toolbar.animate().translationY(-toolbar.getBottom()).setListener(listener);
    }

    public void showToolbar(Animator.AnimatorListener listener) {
        toolbarVisible = true;
        // A null listener clears any listener left on the toolbar's animator by an earlier call.
        toolbar.animate().translationY(0).setListener(listener);
    }

    @Override
    public void onTopicSelected(Long moduleId, String id, String forumId) {
        openTopic(this, moduleId, id, forumId);
    }

    /**
     * Opens the topic that the session holds at its address on the forum's site.
     */
    public static void openTopic(Activity activity, Long moduleId, String id, String forumId) {
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        // The title and announce flag come from the session's selectedItem, so the caller must
        // store the picked topic there before calling.
        ForumListItem topic = appContext.forumSession.selectedItem;
        String url = ForumRepository.buildTopicUrl(appContext.forumRepository.getForumData(moduleId),
                forumId, topic.Title, id, topic.IsAnnounce);
        // The built address is handed to whatever app handles ACTION_VIEW, usually a browser.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        // The title is read from the session's selectedConversation, not looked up by
        // conversationId.
        Toast.makeText(this, appContext.forumSession.selectedConversation.title, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The conversation box starts the new-conversation screen through this activity, so
        // the result of its request 8 is handed on to it.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        // Other request codes, and results that arrive while a topic view is shown, go no further.
        if (requestCode == 8 && fragment instanceof ForumConversationBoxFragment) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
