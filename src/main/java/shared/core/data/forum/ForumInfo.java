package shared.core.data.forum;

/**
 * A forum in a module's forum tree. ParentId is "0" for a forum at the root.
 */
public class ForumInfo {
    public String Id;
    public String ParentId;
    public String Name;
    public boolean IsUnread;
    public boolean IsSubOnly;
}
