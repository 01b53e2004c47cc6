/*
 * Exercises ForumTopicFragment inside MainActivity against the stub server kept in the forum
 * field. Tests also change that server's data directly (subscriptions, a member's password) to see
 * how the app reacts. show switches the picker's view and returns the topic fragment, news signs
 * in as ann and opens the News forum, longPress opens a row's context menu, and scroll fakes a
 * drag. Topic lists have one header row, so adapter item n sits at list position n + 1.
 */
package com.wellaren;

import static com.wellaren.ForumTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.transfer.news.live.update.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import shared.core.config.ForumEnums.ForumDisplayMode;
import shared.core.data.forum.ForumListItem;
import stub.forum.StubForumServer;

/**
 * What ForumTopicFragment does, through MainActivity, against the stub forum server.
 */
@RunWith(RobolectricTestRunner.class)
public class TopicListTest {
    /**
     * The server from forum(); tests read and edit its public collections between app calls.
     */
    StubForumServer forum;
    MainActivity activity;

    @Before
    public void startForum() throws Exception {
        forum = forum();
    }

    /**
     * Needs activity to be set; settle() lets the view's load finish before the fragment is
     * returned.
     */
    ForumTopicFragment show(int view) {
        activity.showView(view);
        settle();
        return topics(activity);
    }

    ForumTopicFragment news() {
        // Signs in before start so the activity comes up with ann's credentials.
        signIn("ann", "ann-pass");
        activity = start();
        return openNews(activity);
    }

    AlertDialog longPress(ForumTopicFragment fragment, int position) {
        // Scrolling the row into the visible window first is needed because getChildAt counts only
        // visible children: for position 10 with position 8 first visible, the child is 2.
        fragment.listView.setSelection(position);
        layout();
        fragment.listView.showContextMenuForChild(fragment.listView.getChildAt(position - fragment.listView.getFirstVisiblePosition()));
        // The context menu shows as an AlertDialog, taken as the latest dialog Robolectric
        // recorded.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * A touch that moves the list to a position between its down and its cancel.
     */
    static void scroll(ForumTopicFragment fragment, int position) {
        long now = SystemClock.uptimeMillis();
        // Down and cancel share one time and point, with the selection changed in between, so the
        // only thing that moves is the list's position.
        fragment.listView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 300, 0));
        fragment.listView.setSelection(position);
        layout();
        fragment.listView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 50, 300, 0));
    }

    @Test
    public void leafForumRowOpensItsTopicsWithAnnouncementAndStickyTopicsFirst() {
        ForumTopicFragment fragment = news();
        assertEquals(ForumDisplayMode.Browse, fragment.displayMode);
        assertEquals("f1", fragment.forumId);
        // Announcement and sticky topics lead, ahead of the ordinary ones.
        assertEquals(Arrays.asList("t3", "t1", "t2"), ids(fragment).subList(0, 3));
        assertTrue(fragment.adapter.getItem(0).IsAnnounce);
        assertTrue(fragment.adapter.getItem(1).IsTop);
        assertEquals(23, fragment.adapter.getCount());
        // One footer row is there while more pages may follow.
        assertEquals(1, fragment.listView.getFooterViewsCount());
    }

    @Test
    public void scrollingToTheFooterAppendsTheNextPageAndAShortPageEndsPaging() throws Exception {
        ForumTopicFragment fragment = news();
        // With the app pointed at a port other than the stub's, the page load at the footer fails:
        // the list stays visible and keeps its 23 rows.
        pointAt(freePort());
        scrollToTheFooter(fragment.listView);
        assertEquals(View.VISIBLE, fragment.listView.getVisibility());
        assertEquals(23, fragment.adapter.getCount());

        pointAt(forum.web.getPort());
        scrollToTheFooter(fragment.listView);
        // Back on the stub's port, the next page brings 5 rows (23 to 28), fewer than a full page,
        // so paging stops and the footer goes.
        assertEquals(28, fragment.adapter.getCount());
        assertEquals("t28", ids(fragment).get(27));
        assertFalse(fragment.hasMore);
        assertEquals(0, fragment.listView.getFooterViewsCount());

        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // Refresh restores the footer at once, before the reload has finished.
        assertEquals(1, fragment.listView.getFooterViewsCount());
        settle();
        scrollToTheFooter(fragment.listView);
        assertEquals(28, fragment.adapter.getCount());
    }

    @Test
    public void eachDisplayModeListsItsTopics() {
        signIn("ann", "ann-pass");
        activity = start();
        List<String> timeline = ids(topics(activity));
        // The stub sorts by latest activity, so t29 is the most recently active topic.
        assertEquals(20, timeline.size());
        assertEquals("t29", timeline.get(0));

        ForumTopicFragment subscribed = show(2);
        assertEquals(ForumListItem.ForumItemType.Forum, subscribed.adapter.getItem(0).Type);
        // Subscribed forums come first in seed order (f1, f4), then subscribed topics by latest
        // activity.
        assertEquals(Arrays.asList("f1", "f4", "t29", "t5"), ids(subscribed));
        assertFalse(ids(show(3)).contains("t1"));
        assertTrue(ids(show(4)).containsAll(Arrays.asList("t3", "t6", "t29")));
        ForumTopicFragment startedBy = show(5);
        // The stub returns every topic of this kind unpaged (start 0, count Integer.MAX_VALUE).
        assertEquals(11, startedBy.adapter.getCount());
        assertEquals("ann", startedBy.adapter.getItem(0).AuthorName);
        assertEquals(Arrays.asList("t29", "t6"), ids(show(6)));
    }

    @Test
    public void aGuestIsRefusedSubscribedTopicsAndStartedByShowsTheServersMessage() {
        activity = start();
        ForumTopicFragment subscribed = show(2);
        // A guest gets no subscribed list: the stub asks for sign-in, and the app shows its
        // standard message rather than the server's text.
        assertEquals(View.VISIBLE, subscribed.emptyView.getVisibility());
        assertEquals(activity.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());

        ForumTopicFragment startedBy = show(5);
        assertEquals(View.VISIBLE, startedBy.emptyView.getVisibility());
        // Here the server's own text is shown: the stub rejects a guest's missing member id with
        // "No such member".
        assertEquals("No such member", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingATopicKeepsItAndOpensItsPage() {
        activity = start();
        ForumTopicFragment fragment = topics(activity);
        fragment.listView.performItemClick(null, 2, 0);
        ForumListItem item = app().forumSession.selectedItem;
        // Position 2 is adapter item 1 because of the header row.
        assertEquals(fragment.adapter.getItem(1), item);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The slug lowercases the title and turns spaces into hyphens: "Storm warning" becomes
        // "storm-warning".
        assertEquals(module().Url + "forums/f1/topics/" + item.Id + "/" + item.Title.toLowerCase().replace(' ', '-'),
                opened.getDataString());
    }

    @Test
    public void longPressTogglesTheSubscriptionAndShares() {
        ForumTopicFragment fragment = news();
        // Adding 1 skips the header row.
        int row = ids(fragment).indexOf("t5") + 1;
        AlertDialog menu = longPress(fragment, row);
        assertEquals("Storm warning", shadowOf(menu).getTitle().toString());
        shadowOf(menu).clickOnItem(0);
        // The icon hides before the server answers; settle() then lets the unsubscribe reach the
        // server.
        assertEquals(View.GONE, fragment.getChildViewAt(row).findViewById(R.id.subscribe_icon).getVisibility());
        settle();
        assertFalse(forum.subscriptions.contains("m1/t5"));

        shadowOf(longPress(fragment, row)).clickOnItem(1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text is the title, a blank line, then the topic's URL.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Storm warning\n\n" + module().Url + "forums/f1/topics/t5/"));
    }

    @Test
    public void aForumOpenedOverTheSubscribedListSharesItsOwnRow() {
        signIn("ann", "ann-pass");
        activity = start();
        show(2).listView.performItemClick(null, 2, 0);
        settle();
        ((ForumBrowseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content)
                .getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame)).listView.performItemClick(null, 0, 0);
        settle();
        ForumTopicFragment androidHelp = topics(activity);
        shadowOf(longPress(androidHelp, 1)).clickOnItem(1);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Shares the Android help topic's own title, not a row of the subscribed list beneath it.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("App crashes on start\n\n"));
    }

    @Test
    public void aRefusedSubscriptionShowsTheServersMessage() {
        ForumTopicFragment fragment = news();
        // Field 3 is the password the stub checks; the app still sends ann-pass, so the next call
        // is refused.
        forum.members.get("m1")[3] = "changed";
        shadowOf(longPress(fragment, 4)).clickOnItem(0);
        settle();
        assertEquals("Wrong name or password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshFromTheMenuAndBySwipingReloadsSubscribedTopicsFromTheServer() {
        signIn("ann", "ann-pass");
        activity = start();
        ForumTopicFragment fragment = show(2);
        // Changed on the server only; the list shows it only after a reload.
        forum.subscriptions.add("m1/t10");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        settle();
        assertTrue(ids(fragment).contains("t10"));
        forum.subscriptions.add("m1/t11");
        // The swipe callback, called directly.
        fragment.onRefresh();
        settle();
        assertTrue(ids(fragment).contains("t11"));
    }

    @Test
    public void scrollingUpHidesTheButtonToolbarAndBannerAndScrollingDownShowsThem() {
        ForumTopicFragment fragment = news();
        View banner = activity.findViewById(R.id.banner);
        // Moving down the list to position 10 hides all three, and moving back to 0 shows them
        // again.
        scroll(fragment, 10);
        assertTrue(fragment.fabButton.isHidden());
        assertFalse(activity.isToolbarVisible());
        assertEquals(View.GONE, banner.getVisibility());

        scroll(fragment, 0);
        assertFalse(fragment.fabButton.isHidden());
        assertTrue(activity.isToolbarVisible());
        assertEquals(View.VISIBLE, banner.getVisibility());
    }
}
