/*
 * Robolectric tests for how the topic and conversation adapters build single rows. Each test
 * starts MainActivity against a closed port, so no background load adds rows, then builds adapters
 * by hand from made-up items and reads the views returned by getView. Checks cover which counters
 * and breakers show, the author and date fallbacks, dimming of read topics and strike-through of
 * hot ones for members, recycled views, and light against dark theme colours and default avatars.
 */
package com.wellaren;

import static com.wellaren.ForumTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.transfer.news.live.update.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import shared.core.data.forum.Conversation;
import shared.core.data.forum.ForumData;
import shared.core.data.forum.ForumListItem;
import shared.core.util.DateUtils;

/**
 * The row rules of both fragments' adapters.
 */
@RunWith(RobolectricTestRunner.class)
public class RowsTest {
    MainActivity activity;

    @Before
    public void startWithoutForum() throws Exception {
        // Pointed at a closed port before start, so the fragments come up without data and each
        // test controls every row.
        pointAt(freePort());
        activity = start();
    }

    /**
     * replies, views and likes decide which counters and breakers show; the null fields exercise
     * the author and date fallbacks.
     */
    static ForumListItem topic(int replies, int views, int likes, Date date, String name, String id, String userTitle) {
        ForumListItem item = new ForumListItem();
        item.Type = ForumListItem.ForumItemType.Topic;
        item.Title = "Topic";
        item.ReplyCount = replies;
        item.ViewCount = views;
        item.LikeCount = likes;
        item.CreatedDateTimeUTC = date;
        item.AuthorName = name;
        item.AuthorId = id;
        item.UserTitle = userTitle;
        return item;
    }

    View row(ForumTopicFragment fragment, ForumListItem... items) {
        // Replaces the fragment's adapter with a fresh one holding the given items, so later
        // getView calls on fragment.adapter use these items; row 0 is built with no view to reuse.
        fragment.adapter = fragment.new ForumTopicAdapter(app(), R.layout.forum_topic, new ArrayList<>(Arrays.asList(items)),
                R.layout.forum_topic_item_card_light);
        return fragment.adapter.getView(0, null, fragment.listView);
    }

    static int shown(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int avatar(View row) {
        // The resource id the avatar drawable was built from, which tells the light and dark
        // default avatars apart.
        return shadowOf(((ImageView) row.findViewById(R.id.usericon)).getDrawable()).getCreatedFromResId();
    }

    static void darkTheme() {
        // commit writes synchronously, so the setting is stored before the next row is built.
        app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("dark_theme", true).commit();
    }

    @Test
    public void topicRowShowsCountsWithTheirBreakersAndFallsBackForTheAuthor() {
        ForumTopicFragment fragment = topics(activity);
        // Time zero lies long before today, so the row is expected to show a date rather than a
        // time.
        Date old = new Date(0);
        // 3 replies and 10 views with no likes: breakers show between the shown counters but none
        // after views, and with no name the author falls back to the id u7.
        View all = row(fragment, topic(3, 10, 0, old, null, "u7", "Member"));
        assertEquals(View.VISIBLE, shown(all, R.id.breaker));
        assertEquals(View.VISIBLE, shown(all, R.id.breaker2));
        assertEquals(View.GONE, shown(all, R.id.breaker3));
        assertEquals(View.GONE, shown(all, R.id.like_icon));
        assertEquals("u7", text(all, R.id.topicauthor));
        // The expected text comes from the same DateUtils call and default zone, so the check
        // holds in any locale.
        assertEquals(DateUtils.formatDate(app(), old, TimeZone.getDefault()), text(all, R.id.topictime));

        // No replies hides the reply icon and first breaker; with neither name nor id the author
        // falls back to the user title, and a null date shows as empty text.
        View viewsAndLikes = row(fragment, topic(0, 4, 2, null, null, null, "Member"));
        assertEquals(View.GONE, shown(viewsAndLikes, R.id.reply_icon));
        assertEquals(View.GONE, shown(viewsAndLikes, R.id.breaker));
        assertEquals(View.VISIBLE, shown(viewsAndLikes, R.id.breaker2));
        assertEquals(View.VISIBLE, shown(viewsAndLikes, R.id.breaker3));
        assertEquals("2", text(viewsAndLikes, R.id.like_num));
        assertEquals("Member", text(viewsAndLikes, R.id.topicauthor));
        assertEquals("", text(viewsAndLikes, R.id.topictime));

        Date now = new Date();
        // All counts zero also hide the views; with every author field null the author is empty,
        // and a date from today shows as a time.
        View bare = row(fragment, topic(0, 0, 0, now, null, null, null));
        assertEquals(View.GONE, shown(bare, R.id.breaker2));
        assertEquals(View.GONE, shown(bare, R.id.view_num));
        assertEquals("", text(bare, R.id.topicauthor));
        assertEquals(DateUtils.formatTime(app(), now, TimeZone.getDefault()), text(bare, R.id.topictime));
    }

    @Test
    public void topicRowDimsReadTopicsForMembersStrikesHotOnesAndFollowsTheTheme() {
        ForumTopicFragment fragment = topics(activity);
        ForumListItem read = topic(1, 1, 1, null, "ann", null, null);
        ForumListItem hot = topic(1, 1, 1, null, "ann", null, null);
        hot.IsHot = true;
        hot.IsUnread = true;
        // Light title colour, expected here because the module has no unread support and no
        // account yet.
        int title = app().getColor(R.color.theme_light_title);
        assertEquals(title, ((TextView) row(fragment, read).findViewById(R.id.topictitle)).getCurrentTextColor());

        // Unread support plus an account, whose fields may stay null, switch on the member-only
        // dimming of read topics.
        fragment.forumModule.Config = new ForumData.ForumConfig();
        fragment.forumModule.Config.UnreadSupported = true;
        fragment.forumModule.Account = new ForumData.ForumAccount();
        // Builds position 0, the hot unread topic, which keeps the normal title colour and is
        // struck through.
        View row = row(fragment, hot, read);
        TextView hotTitle = row.findViewById(R.id.topictitle);
        assertEquals(title, hotTitle.getCurrentTextColor());
        assertEquals(Paint.STRIKE_THRU_TEXT_FLAG, hotTitle.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertEquals(R.drawable.default_avatar_light, avatar(row));
        // Reusing that same view for the read topic must dim its title to the footer colour and
        // clear the strike flag, so a recycled view carries nothing over from its last row.
        fragment.adapter.getView(1, row, fragment.listView);
        assertEquals(app().getColor(R.color.theme_light_footer), hotTitle.getCurrentTextColor());
        assertEquals(0, hotTitle.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);

        darkTheme();
        // A new adapter built after the switch must use the dark title colour and the dark default
        // avatar.
        View dark = row(fragment, hot);
        assertEquals(app().getColor(R.color.theme_dark_title), ((TextView) dark.findViewById(R.id.topictitle)).getCurrentTextColor());
        assertEquals(R.drawable.default_avatar_dark, avatar(dark));
    }

    @Test
    public void conversationRowTakesTheUsernameFromItsBytesElseTheRawName() {
        ForumConversationBoxFragment box = conversationBox(activity);
        HashMap<String, Object> ann = new HashMap<>();
        // Stored as bytes, the form an XML-RPC base64 value arrives in; the row must turn them
        // into the text Ann Lee.
        ann.put("username", "Ann Lee".getBytes());
        Conversation named = new Conversation();
        named.authorName = "ann";
        named.title = "Hello";
        named.extras = new HashMap<>();
        // Participants are keyed by author name, which is how the row finds its author's entry.
        named.extras.put("ann", ann);
        Conversation raw = new Conversation();
        raw.authorName = "bob";
        raw.extras = new HashMap<>();
        HashMap<String, Object> pictured = new HashMap<>();
        // bob's entry has no username, so the raw author name shows, but its icon_url must give
        // the avatar view an image controller.
        pictured.put("icon_url", "http://127.0.0.1/bob.png");
        raw.extras.put("bob", pictured);
        ForumConversationBoxFragment.ConversationAdapter adapter = box.new ConversationAdapter(app(), R.layout.forum_conversation_box,
                new ArrayList<>(Arrays.asList(named, raw)), R.layout.forum_conversation_box_card_light);

        View first = adapter.getView(0, null, box.listView);
        assertEquals("Ann Lee", text(first, R.id.conversationauthor));
        assertEquals("Hello", text(first, R.id.conversationtitle));
        assertEquals(R.drawable.default_avatar_light, avatar(first));
        View second = adapter.getView(1, null, box.listView);
        assertEquals("bob", text(second, R.id.conversationauthor));
        // A conversation without a title hides the title view.
        assertEquals(View.GONE, shown(second, R.id.conversationtitle));
        assertNotNull(((com.facebook.drawee.view.SimpleDraweeView) second.findViewById(R.id.usericon)).getController());

        darkTheme();
        // The same adapter, asked again with no view to reuse after the switch, must already use
        // the dark title colour and avatar.
        View dark = adapter.getView(0, null, box.listView);
        assertEquals(app().getColor(R.color.theme_dark_title), ((TextView) dark.findViewById(R.id.conversationtitle)).getCurrentTextColor());
        assertEquals(R.drawable.default_avatar_dark, avatar(dark));
    }
}
