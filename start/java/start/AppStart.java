/*
 * Runs the app against the stub forum server for a look at its first screen. It starts the server
 * on the port of forum_url and builds MainActivity. It then waits until the first topic fragment's
 * load task finishes, by advancing Robolectric's main looper and sleeping in real time by turns.
 * It prints each row and draws the window into a PNG, and the finally block shuts the server down
 * even if a step throws.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.transfer.news.live.update.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import shared.core.data.forum.ForumListItem;
import shared.core.helper.BackgroundTask;
import stub.forum.StubForumServer;

/**
 * The start: the stub forum server on the port of the app's forum_url setting, and the app from
 * MainActivity under Robolectric, the Android host here. Prints the rows of the first screen and
 * writes a screenshot of it to target/start-screen.png. Run:
 * mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void run() throws Exception {
        // Uri.getPort gives -1 when the URL names no port.
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.forum_url)).getPort();
        StubForumServer server = new StubForumServer(port, new File("stubs/forum-data.txt"));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ForumTopicFragment first = (ForumTopicFragment) activity.getSupportFragmentManager()
                    .findFragmentById(R.id.content).getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame);
            // Has no time limit: it ends only when the status reaches FINISHED, advancing the
            // looper 10 ms and sleeping 10 ms each round.
            while (first.loadTask.getStatus() != BackgroundTask.TaskStatus.FINISHED) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
            // Lets main-thread work queued after the task finishes run before the rows are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Prints nothing if the fragment never set an adapter.
            for (int i = 0; first.adapter != null && i < first.adapter.getCount(); i++) {
                ForumListItem row = first.adapter.getItem(i);
                System.out.println(row.Title + " | " + row.AuthorName + " | " + row.ReplyCount + " replies, "
                        + row.ViewCount + " views, " + row.LikeCount + " likes");
            }
            View screen = activity.getWindow().getDecorView();
            // At 360×640 dp and xhdpi (2 px per dp) the window is about 720×1280 pixels;
            // GraphicsMode NATIVE makes the draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                // PNG is lossless, so the quality of 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/start-screen.png");
        } finally {
            server.web.shutdown();
        }
    }
}
