/*
 * Checks the first screen when no forum answers: MainActivity opens the Timeline topic list, hides
 * the list, shows the empty view and toasts the standard error message.
 */
package com.wellaren;

import static com.wellaren.ForumTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.transfer.news.live.update.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import shared.core.config.ForumEnums.ForumDisplayMode;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTimelineAndShowsTheErrorWhenNoForumAnswers() throws Exception {
        // Nothing listens on this port, so every forum call fails to connect.
        pointAt(freePort());
        MainActivity activity = start();
        ForumTopicFragment fragment = topics(activity);
        assertEquals(ForumDisplayMode.Timeline, fragment.displayMode);
        assertEquals(View.VISIBLE, fragment.emptyView.getVisibility());
        assertEquals(View.GONE, fragment.listView.getVisibility());
        assertEquals(activity.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
    }
}
