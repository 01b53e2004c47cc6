package com.wellaren;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.transfer.news.live.update.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import shared.core.data.forum.ForumData;
import shared.core.helper.BackgroundTask;
import stub.forum.StubForumServer;

/**
 * What the tests share: the app, its forum module pointed at a port of this machine, the start,
 * and waiting for the background work to end.
 */
public class ForumTestSupport {
    public static StubForumServer server;

    /**
     * The stub forum server, started once on a free port and reset to its seed data, with the
     * module pointed at it.
     */
    public static StubForumServer forum() throws Exception {
        if (server == null) {
            server = new StubForumServer(0, new File("stubs/forum-data.txt"));
        } else {
            server.reset();
        }
        pointAt(server.web.getPort());
        return server;
    }

    /**
     * Saves a member's sign-in for the module, as the sign-in screen does.
     */
    public static void signIn(String name, String password) {
        app().preferences.saveSignIn(module(), name, password);
    }

    public static ApplicationContext app() {
        return (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    public static ForumData module() {
        return app().forumRepository.getForumData(MainActivity.MODULE_ID);
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static void pointAt(int port) {
        module().Url = "http://127.0.0.1:" + port + "/";
    }

    public static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /**
     * Runs the main looper until no task has been working in the background for a while (a
     * task's thread may take a moment to start) and nothing is due.
     */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) BackgroundTask.EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean idle = pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        if (System.currentTimeMillis() >= end) {
            fail("background work did not end");
        }
    }

    /**
     * Lets the shown views lay out, then waits for the work that follows.
     */
    public static void layout() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        settle();
    }

    /**
     * Moves a list to the row above its loading footer, as far as a finger or key can, which brings
     * the footer into view, and waits for the page that this asks for.
     */
    public static void scrollToTheFooter(ListView list) {
        list.setSelection(list.getCount() - 2);
        layout();
    }

    /**
     * The ids of the rows that a topic list holds.
     */
    public static List<String> ids(ForumTopicFragment fragment) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; fragment.adapter != null && i < fragment.adapter.getCount(); i++) {
            ids.add(fragment.adapter.getItem(i).Id);
        }
        return ids;
    }

    /**
     * The Subscribed view of the member signed in, then the News forum's row opened from it.
     */
    public static ForumTopicFragment openNews(MainActivity activity) {
        activity.showView(2);
        settle();
        topics(activity).listView.performItemClick(null, 1, 0);
        settle();
        return topics(activity);
    }

    /**
     * Picks the conversation box and waits for its first page.
     */
    public static ForumConversationBoxFragment conversationBox(MainActivity activity) {
        activity.showView(MainActivity.VIEWS.length);
        settle();
        return (ForumConversationBoxFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * The topic list that the shown view holds, in either frame of its ForumRootFragment.
     */
    public static ForumTopicFragment topics(MainActivity activity) {
        Fragment root = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        Fragment browse = root.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
        if (browse instanceof ForumTopicFragment) {
            return (ForumTopicFragment) browse;
        }
        return (ForumTopicFragment) root.getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame);
    }
}
