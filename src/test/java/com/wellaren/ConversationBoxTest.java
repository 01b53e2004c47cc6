/*
 * Robolectric tests for the conversation box, opened through MainActivity against the stub forum
 * server, which is reset before each test. Ann's saved sign-in makes the box load as a member;
 * without it the box loads as a guest. Every step that starts background work is followed by
 * settle or layout so rows are in place before the asserts, and one test moves the module to a
 * closed port to make a page fail.
 */
package com.wellaren;

import static com.wellaren.ForumTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.transfer.news.live.update.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * What ForumConversationBoxFragment does, through MainActivity, against the stub forum server.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationBoxTest {
    MainActivity activity;

    @Before
    public void startForum() throws Exception {
        // Starts the server once per run and then only resets its seed data, so conversations
        // created by one test never show in another.
        forum();
    }

    ForumConversationBoxFragment annsBox() {
        // Saved before start, so the first load already goes out with ann's credentials.
        signIn("ann", "ann-pass");
        activity = start();
        return conversationBox(activity);
    }

    @Test
    public void listsTheMembersConversationsLatestFirst() {
        ForumConversationBoxFragment box = annsBox();
        assertEquals(2, box.adapter.getCount());
        assertEquals("Meeting on Friday", box.adapter.getItem(0).title);
        assertEquals(View.VISIBLE, box.listView.getVisibility());
        // Rows get positions only after layout; getChildAt and window locations depend on it.
        layout();
        View row = box.listView.getChildAt(1);
        assertEquals("ann", ((TextView) row.findViewById(R.id.conversationauthor)).getText().toString());
        View banner = activity.findViewById(R.id.banner);
        int[] rowAt = new int[2];
        int[] bannerAt = new int[2];
        row.getLocationInWindow(rowAt);
        banner.getLocationInWindow(bannerAt);
        // The second row must start at or below the banner's bottom edge, not behind it.
        assertTrue(rowAt[1] >= bannerAt[1] + banner.getHeight());
    }

    @Test
    public void aGuestSeesTheServersMessage() {
        activity = start();
        ForumConversationBoxFragment box = conversationBox(activity);
        assertEquals(View.VISIBLE, box.emptyView.getVisibility());
        assertEquals("Please sign in first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingAConversationKeepsItAndShowsItsTitle() {
        ForumConversationBoxFragment box = annsBox();
        box.listView.performItemClick(null, 2, 0);
        // The selection is kept on the app-wide forumSession, not on the fragment.
        assertEquals("c2", app().forumSession.selectedConversation.id);
        assertEquals("Welcome to the forum", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshFromTheMenuReloadsTheBox() {
        ForumConversationBoxFragment box = annsBox();
        // Created directly through the repository, so only the refresh can make it appear, and as
        // the newest it comes first.
        app().forumRepository.createConversation(MainActivity.MODULE_ID, "bob", "Lunch", "At noon?");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        settle();
        assertEquals(3, box.adapter.getCount());
        assertEquals("Lunch", box.adapter.getItem(0).title);
    }

    @Test
    public void aFailedPageKeepsTheRowsAndARefreshAfterTheLastPagePagesAgain() throws Exception {
        ForumConversationBoxFragment box = annsBox();
        // 21 new plus the 2 seeded make 23, more than the 20 rows of the first page.
        for (int i = 0; i < 21; i++) {
            app().forumRepository.createConversation(MainActivity.MODULE_ID, "bob", "Note " + i, "Hi");
        }
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        settle();
        // Nothing listens on a port found free and closed again, so the next page request fails.
        pointAt(freePort());
        scrollToTheFooter(box.listView);
        assertEquals(View.VISIBLE, box.listView.getVisibility());
        assertEquals(20, box.adapter.getCount());
        // Selects the very last list position and presses the D-pad centre; the row picked must be
        // the last one loaded, item 19.
        box.listView.setSelection(box.listView.getCount() - 1);
        layout();
        box.listView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        box.listView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(box.adapter.getItem(19), app().forumSession.selectedConversation);

        // Back on the live server, reaching the footer again asks for the page that failed and
        // brings in the last 3.
        pointAt(server.web.getPort());
        scrollToTheFooter(box.listView);
        assertEquals(23, box.adapter.getCount());
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // Checked before settle, while the refresh is still running.
        assertEquals(1, box.listView.getFooterViewsCount());
        settle();
        scrollToTheFooter(box.listView);
        // After the refresh the box pages again to the same 23 rows rather than stopping at the
        // first 20.
        assertEquals(23, box.adapter.getCount());
    }
}
