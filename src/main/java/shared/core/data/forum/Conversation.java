package shared.core.data.forum;

import java.util.Date;
import java.util.HashMap;

/**
 * A private conversation. extras maps each participant's name to the forum's details of that
 * participant ("username" as bytes, "icon_url").
 */
public class Conversation {
    public String id;
    public String title;
    public String authorName;
    public Date date;
    public HashMap<String, Object> extras;
}
