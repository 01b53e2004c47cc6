package shared.core.config;

/**
 * Enums shared by the forum screens.
 */
public class ForumEnums {

    /**
     * Events sent to the analytics tracker.
     */
    public enum FeedEvent {
        FeedArticleView
    }

    /**
     * What a topic list shows, passed to ForumTopicFragment as ARG_DISPLAY_MODE.
     */
    public enum ForumDisplayMode {
        Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
    }
}
