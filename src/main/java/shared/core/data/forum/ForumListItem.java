package shared.core.data.forum;

/**
 * A row of a topic list: a topic, or a forum (Subscribed lists subscribed forums first).
 */
public class ForumListItem extends TopicInfo {
    public ForumItemType Type;
    public String ForumTitle;

    public enum ForumItemType {
        Forum, Topic
    }
}
