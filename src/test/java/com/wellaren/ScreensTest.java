/*
 * Drives MainActivity under Robolectric against a forum server that forum() sets up before each
 * test, covering the view picker, the forum tree, guest sign-in, posting a topic, search and
 * sending a conversation. Each test starts the activity itself and then works through three
 * helpers: fill runs one form screen built from a captured intent, shown finds a fragment inside
 * the root fragment of R.id.content, and names reads a browse list. Writing screens are started
 * for a result, so after fill a test hands result code 1 back to MainActivity and settles before
 * it checks the reloaded list.
 */
package com.wellaren;

import static com.wellaren.ForumTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.transfer.news.live.update.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import shared.core.config.ForumEnums.ForumDisplayMode;
import shared.core.data.forum.ForumInfo;

/**
 * The screens around the fragments, through MainActivity against the stub forum server.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Each test sets this from start(), and shown() reads it, so it must be assigned before shown
     * is called.
     */
    MainActivity activity;

    @Before
    public void startForum() throws Exception {
        // Runs before every test so that each one starts from the seed data; the returned server
        // isn't kept, because these tests check only what the screens show.
        forum();
    }

    /**
     * Opens the screen that an intent names, fills its fields in order and sends them.
     */
    static <T extends Activity> T fill(Class<T> screen, Intent intent, String... texts) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are looked up.
        T form = Robolectric.buildActivity(screen, intent).setup().get();
        ViewGroup fields = form.findViewById(R.id.form);
        // Child i of the form gets texts[i], so texts must follow the layout's field order and
        // each of those children must be an EditText, or the cast throws; fields past texts.length
        // keep their text.
        for (int i = 0; i < texts.length; i++) {
            ((EditText) fields.getChildAt(i)).setText(texts[i]);
        }
        form.findViewById(R.id.submit).performClick();
        // Lets the work started by the click finish, so callers can read the toast or
        // isFinishing() straight after.
        settle();
        return form;
    }

    Fragment shown(int frame) {
        // Screens sit one level down: a root fragment in R.id.content holds, in its child manager,
        // the fragment of the given frame; this gives null when that frame is empty.
        Fragment root = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        return root.getChildFragmentManager().findFragmentById(frame);
    }

    static List<String> names(ForumBrowseFragment browse) {
        List<String> names = new ArrayList<>();
        // Keeps the fragment's own order, so assertions check order as well as content.
        for (ForumInfo forum : browse.forums) {
            names.add(forum.Name);
        }
        return names;
    }

    @Test
    public void thePickerShowsEachViewAndBrowseWalksTheForumTree() {
        activity = start();
        Spinner picker = activity.findViewById(R.id.view_picker);
        // Position 0 is the view shown at start, so the loop begins at 1; position 1 holds a forum
        // browser, not a topic list, so its display mode is skipped.
        for (int i = 1; i < MainActivity.VIEWS.length; i++) {
            picker.setSelection(i);
            layout();
            if (i != 1) {
                assertEquals(MainActivity.VIEWS[i], topics(activity).displayMode);
            }
        }
        // One past the end of VIEWS is an extra entry that puts the conversation box itself in
        // R.id.content and hides the search button.
        picker.setSelection(MainActivity.VIEWS.length);
        layout();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ForumConversationBoxFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.app_bar_search).getVisibility());
        // Home returns the picker to position 0 (Timeline) and clears the up arrow, so the masked
        // display options come to 0.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        layout();
        assertEquals(0, picker.getSelectedItemPosition());
        assertEquals(ForumDisplayMode.Timeline, topics(activity).displayMode);
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        picker.setSelection(1);
        layout();
        // The top level is found in forum_topic_root_frame, and every deeper level in
        // forum_browse_root_frame.
        ForumBrowseFragment root = (ForumBrowseFragment) shown(R.id.forum_topic_root_frame);
        assertEquals(Arrays.asList("News", "Community"), names(root));
        // Browse rows map straight to names: position 1 is "Community", then "Help", then position
        // 0 "Android help", which has no child forums and so opens its topics in Browse mode.
        root.listView.performItemClick(null, 1, 0);
        settle();
        ForumBrowseFragment community = (ForumBrowseFragment) shown(R.id.forum_browse_root_frame);
        assertEquals(Arrays.asList("General", "Help"), names(community));
        community.listView.performItemClick(null, 1, 0);
        settle();
        ForumBrowseFragment help = (ForumBrowseFragment) shown(R.id.forum_browse_root_frame);
        assertEquals(Arrays.asList("Android help"), names(help));
        help.listView.performItemClick(null, 0, 0);
        settle();
        ForumTopicFragment topics = topics(activity);
        assertEquals(ForumDisplayMode.Browse, topics.displayMode);
        assertEquals(Arrays.asList("t30"), ids(topics));
    }

    @Test
    public void aSubscribedForumWithChildForumsOpensTheForumBrowser() {
        signIn("ann", "ann-pass");
        activity = start();
        activity.showView(2);
        settle();
        // Topic lists carry one header row, so position 2 is adapter item 1, forum f4 in the
        // subscribed list (see TopicListTest); since it has child forums, it opens the browser.
        topics(activity).listView.performItemClick(null, 2, 0);
        settle();
        assertEquals(Arrays.asList("Android help"), names((ForumBrowseFragment) shown(R.id.forum_browse_root_frame)));
    }

    @Test
    public void aGuestSignsInBeforeWritingATopic() {
        activity = start();
        activity.showView(1);
        settle();
        ((ForumBrowseFragment) shown(R.id.forum_topic_root_frame)).listView.performItemClick(null, 0, 0);
        settle();
        ForumTopicFragment news = topics(activity);
        news.fabButton.performClick();
        Intent signIn = shadowOf(app()).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), signIn.getComponent().getClassName());

        fill(ForumSignInActivity.class, signIn, "ann", "");
        assertEquals(activity.getString(R.string.fill_in_every_field), ShadowToast.getTextOfLatestToast());
        // The stub server refuses a password that doesn't match with "Wrong name or password"; the
        // screen stays open and no password is stored. Each fill builds a fresh screen from the
        // same intent.
        assertFalse(fill(ForumSignInActivity.class, signIn, "ann", "nope").isFinishing());
        assertEquals("Wrong name or password", ShadowToast.getTextOfLatestToast());
        assertNull(app().preferences.getPassword(module()));
        assertTrue(fill(ForumSignInActivity.class, signIn, "ann", "ann-pass").isFinishing());
        assertTrue(news.forumModule.isLoggedIn());

        news.fabButton.performClick();
        // Once signed in, the same button starts the writer for a result, carrying the News
        // forum's id.
        Intent write = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ForumNewTopicActivity.class.getName(), write.getComponent().getClassName());
        assertEquals("f1", write.getStringExtra("ARG_FORUM_ID"));
    }

    @Test
    public void aPostedTopicShowsInTheReloadedList() {
        signIn("ann", "ann-pass");
        activity = start();
        ForumTopicFragment news = openNews(activity);
        news.fabButton.performClick();
        Intent write = shadowOf(activity).getNextStartedActivityForResult().intent;
        ForumNewTopicActivity screen = fill(ForumNewTopicActivity.class, write, "Fresh news", "Just in");
        assertEquals(1, shadowOf(screen).getResultCode());
        // Result code 1 handed back to MainActivity makes it reload the list.
        shadowOf(activity).receiveResult(write, 1, null);
        settle();
        // Items 0 to 2 (t3, t1, t2) stay ahead of ordinary topics, and the stub orders by latest
        // activity, so the new topic, dated now, comes straight after them.
        assertEquals("Fresh news", news.adapter.getItem(3).Title);
    }

    @Test
    public void searchOpensItsResultsInTheSearchScreen() {
        activity = start();
        ForumTopicFragment timeline = topics(activity);
        activity.findViewById(R.id.app_bar_search).performClick();
        assertTrue(timeline.searchMenuItem.isActionViewExpanded());
        // Submitting starts the search screen; its intent shows on the application's shadow, and
        // Robolectric doesn't launch it, so the test builds it.
        timeline.searchView.setQuery("storm", true);
        Intent search = shadowOf(app()).getNextStartedActivity();
        ForumSearchActivity screen = Robolectric.buildActivity(ForumSearchActivity.class, search).setup().get();
        settle();
        ForumTopicFragment results = (ForumTopicFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(ForumDisplayMode.Search, results.displayMode);
        // The stub matches the query case-insensitively against title plus text.
        assertEquals(Arrays.asList("t5"), ids(results));
    }

    @Test
    public void aSentConversationShowsInTheReloadedBox() {
        signIn("ann", "ann-pass");
        activity = start();
        ForumConversationBoxFragment box = conversationBox(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        Intent write = shadowOf(activity).getNextStartedActivityForResult().intent;
        fill(ForumNewConversationActivity.class, write, "bob", "Lunch", "At noon?");
        shadowOf(activity).receiveResult(write, 1, null);
        settle();
        // The stub lists conversations newest first, so the one just sent is item 0.
        assertEquals("Lunch", box.adapter.getItem(0).title);
    }
}
