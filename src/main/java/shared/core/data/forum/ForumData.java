package shared.core.data.forum;

import java.util.List;

/**
 * One forum module: its address, the settings and forum tree read from the forum, and the member
 * signed in to it (null for a guest).
 */
public class ForumData {
    public long Id;
    public String Url;
    public ForumConfig Config;
    public ForumAccount Account;
    public List<ForumInfo> Forums;

    public static class ForumConfig {
        public boolean UnreadSupported;
        public boolean PublicSearchAllowed;
    }

    public static class ForumAccount {
        public String UserId;
        public String UserName;
    }

    public boolean isLoggedIn() {
        return Account != null;
    }

    public boolean isUnreadSupported() {
        return Config != null && Config.UnreadSupported;
    }

    public boolean isPublicSearchAllowed() {
        return Config != null && Config.PublicSearchAllowed;
    }
}
