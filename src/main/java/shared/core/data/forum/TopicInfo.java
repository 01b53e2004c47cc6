/*
 * Holds one topic as the forum lists it: identity and forum, author, counts, dates and state
 * flags. ForumRepository.topics fills the ids, title, author fields, content, both dates, three
 * counts and four flags; IsTop, UserTitle and the other flags keep their defaults unless other
 * code sets them.
 */
package shared.core.data.forum;

import java.util.Date;

/**
 * A topic as the forum lists it.
 */
public class TopicInfo {
    public String Id;
    public String ForumId;
    public String Title;
    public boolean IsTop;
    public boolean IsAnnounce;
    public boolean IsClosed;
    public boolean IsHot;
    public int ReplyCount;
    public boolean IsUnread;
    public int ViewCount;
    public String AuthorName;
    public String AuthorId;
    public String UserTitle;
    public int LikeCount;
    public Date CreatedDateTimeUTC;
    public Date ModifiedDateTimeUTC;
    public String ShortContent;
    public String AuthorImageUrl;
    public boolean IsSubscribed;
    public boolean IsViewed;
    public boolean IsViewPushed;
    public boolean IsEdited;
    public boolean IsRead;
    public boolean IsDigest;
    public boolean IsSolved;
    public boolean IsApproved;
}
