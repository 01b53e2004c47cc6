/*
 * Keeps per-module forum state and turns each request into one XML-RPC call. Request methods get
 * the module from getForumData, which creates it on first use, then go through call, which sends
 * as a member only while the module has an account, then send; the answer is read by topics,
 * forums or an inline reader. The paged list and config loads throw; page and action catch any
 * exception and return its message instead. Subscribed topics and forums are kept per module in
 * concurrent maps.
 */
package shared.core.manager;

import com.transfer.news.live.update.R;
import com.wellaren.context.ApplicationContext;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import shared.core.data.forum.Conversation;
import shared.core.data.forum.ConversationPage;
import shared.core.data.forum.ForumData;
import shared.core.data.forum.ForumData.ForumAccount;
import shared.core.data.forum.ForumData.ForumConfig;
import shared.core.data.forum.ForumInfo;
import shared.core.data.forum.TopicInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * The forum client: every module is a forum reached over XML-RPC at the address in its ForumData.
 * Structs arrive as maps, arrays as Object[], base64 as byte[] and dates as Date. Pages are
 * numbered from 0.
 */
public class ForumRepository {
    public final ApplicationContext context;
    /**
     * Filled by getForumData; once created, a module stays here for the life of this repository.
     */
    public final Map<Long, ForumData> modules = new ConcurrentHashMap<>();
    /**
     * Whole lists stored by getSubscribedTopics; an entry stays until clearSubscribedTopics
     * removes it.
     */
    public final Map<Long, List<TopicInfo>> subscribedTopics = new ConcurrentHashMap<>();
    /**
     * Written only by refreshSubscribedForums, so a module that was never refreshed reads as null.
     */
    public final Map<Long, List<ForumInfo>> subscribedForums = new ConcurrentHashMap<>();
    /**
     * isSignedIn looks only at accountType.
     */
    public String accountType;
    public String authType;

    /**
     * Success false with ErrorMessage null means no request was made, as loadAccount does without
     * a saved password; after a failure ErrorMessage is the exception's message, which can itself
     * be null.
     */
    public static class ActionResult {
        public boolean Success;
        public String ErrorMessage;
    }

    /**
     * Carries whatever the reader built, a topic list or a ConversationPage; Topics stays null
     * whenever Success is false.
     */
    public static class TopicPage<T> {
        public boolean Success;
        public String ErrorMessage;
        public T Topics;
    }

    public ForumRepository(ApplicationContext context) {
        this.context = context;
    }

    /**
     * A new module starts with the address from the forum_url string resource and no config,
     * account or forum tree; the test helpers later overwrite Url to point at a local port.
     */
    public ForumData getForumData(long moduleId) {
        ForumData module = modules.get(moduleId);
        if (module == null) {
            module = new ForumData();
            module.Id = moduleId;
            module.Url = context.getString(R.string.forum_url);
            modules.put(moduleId, module);
        }
        return module;
    }

    /**
     * Linear search of the tree that loadConfig stored; null before that tree is loaded or when no
     * id matches. Every stored forum needs a non-null Id, since equals is called on it.
     */
    public ForumInfo getForumInfo(long moduleId, String forumId) {
        List<ForumInfo> forums = getForumData(moduleId).Forums;
        if (forums != null) {
            for (ForumInfo forum : forums) {
                if (forum.Id.equals(forumId)) {
                    return forum;
                }
            }
        }
        return null;
    }

    /**
     * Stand-in for the app's own sign-in service, which is not rebuilt here: it only records the
     * account and auth type it is given.
     */
    public void signIn(String accountType, String authType) {
        this.accountType = accountType;
        this.authType = authType;
    }

    public boolean isSignedIn() {
        return accountType != null;
    }

    /**
     * Two round trips, settings then the forum tree. Config is assigned after the tree, so a
     * failure in either call leaves the module's previous config unchanged, and a failed settings
     * call also leaves the old tree. A missing or non-Boolean setting reads as false.
     */
    public void loadConfig(long moduleId) throws Exception {
        ForumData module = getForumData(moduleId);
        Map<String, Object> settings = (Map<String, Object>) call(module, "config");
        ForumConfig config = new ForumConfig();
        config.UnreadSupported = Boolean.TRUE.equals(settings.get("unread"));
        config.PublicSearchAllowed = Boolean.TRUE.equals(settings.get("public_search"));
        module.Forums = forums(call(module, "forums"));
        module.Config = config;
    }

    /**
     * Logs in with the credentials saved for the module; without them, or when the forum refuses
     * them, the module has no account.
     */
    public ActionResult loadAccount(long moduleId) {
        ForumData module = getForumData(moduleId);
        // Cleared first, so a skipped or failed login leaves the module as a guest and later calls
        // go out without credentials.
        module.Account = null;
        ActionResult result = new ActionResult();
        if (context.preferences.getPassword(module) == null) {
            return result;
        }
        try {
            // send is called with asMember true directly, because Account is null at this point
            // and call would send as a guest.
            Map<String, Object> member = (Map<String, Object>) send(module, true, "login");
            ForumAccount account = new ForumAccount();
            // A member struct whose id or name is not text throws ClassCastException here, which
            // the catch turns into ErrorMessage.
            account.UserId = (String) member.get("id");
            account.UserName = (String) member.get("name");
            module.Account = account;
            result.Success = true;
        } catch (Exception e) {
            result.ErrorMessage = e.getMessage();
        }
        return result;
    }

    /**
     * The server gets an offset, not a page number: page 2 with pageSize 20 asks for up to 20
     * items starting at 40.
     */
    public List<TopicInfo> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
        return topics(call(getForumData(moduleId), "topics", forumId, mode, page * pageSize, pageSize));
    }

    /**
     * All subscribed topics are fetched once and kept for the module until
     * clearSubscribedTopics; pages are cut from them.
     */
    public List<TopicInfo> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        List<TopicInfo> topics = subscribedTopics.get(moduleId);
        if (topics == null) {
            topics = topics(call(getForumData(moduleId), "subscribed_topics"));
            // Stored only after the fetch succeeds, so a failing call caches nothing and the next
            // request tries again; topics subscribed after this fetch stay out of the pages until
            // the cache is cleared.
            subscribedTopics.put(moduleId, topics);
        }
        // With 45 cached topics and pageSize 20, page 2 gives from 40 and rows 40 to 44; page 3
        // gives from 45 and an empty list rather than an exception.
        int from = Math.min(page * pageSize, topics.size());
        // The copy keeps callers from writing through the subList view into the cached list.
        return new ArrayList<>(topics.subList(from, Math.min(from + pageSize, topics.size())));
    }

    public void clearSubscribedTopics(long moduleId) {
        subscribedTopics.remove(moduleId);
    }

    public void refreshSubscribedForums(long moduleId) throws Exception {
        // put happens only after the call and read succeed, so on failure the previous list stays.
        subscribedForums.put(moduleId, forums(call(getForumData(moduleId), "subscribed_forums")));
    }

    public List<ForumInfo> getSubscribedForums(long moduleId) {
        return subscribedForums.get(moduleId);
    }

    public List<TopicInfo> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
        // A null name or id goes out as empty text.
        return topics(call(getForumData(moduleId), "participated", text(userName), text(userId), page * pageSize, pageSize));
    }

    public List<TopicInfo> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(call(getForumData(moduleId), "unread", page * pageSize, pageSize));
    }

    public List<TopicInfo> getLatestTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(call(getForumData(moduleId), "latest", page * pageSize, pageSize));
    }

    public List<TopicInfo> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
        return topics(call(getForumData(moduleId), "search", text(query), page * pageSize, pageSize));
    }

    public TopicPage<List<TopicInfo>> getTopicsStartedBy(long moduleId, String userName, String userId) {
        // Unlike the paged fetches, no offset or size is sent, and errors come back inside the
        // TopicPage instead of being thrown.
        return page(moduleId, this::topics, "started_by", text(userName), text(userId));
    }

    public TopicPage<List<TopicInfo>> getTopicsRepliedBy(long moduleId, String userName, String userId) {
        return page(moduleId, this::topics, "replied_by", text(userName), text(userId));
    }

    public TopicPage<ConversationPage> getConversations(long moduleId, int page, int pageSize) {
        // The reader runs inside page, so an answer that is not an array or a struct with a value
        // of the wrong type gives Success false with the exception's message rather than a partial
        // page.
        return page(moduleId, answer -> {
            ConversationPage conversations = new ConversationPage();
            conversations.conversations = new ArrayList<>();
            for (Object item : (Object[]) answer) {
                Map<String, Object> map = (Map<String, Object>) item;
                Conversation conversation = new Conversation();
                conversation.id = (String) map.get("id");
                conversation.title = (String) map.get("title");
                conversation.authorName = (String) map.get("author");
                conversation.date = (Date) map.get("date");
                // participants is a struct of structs keyed by member name; the conversation row
                // looks up the author's entry in it.
                conversation.extras = (HashMap<String, Object>) map.get("participants");
                conversations.conversations.add(conversation);
            }
            return conversations;
        }, "conversations", page * pageSize, pageSize);
    }

    public ActionResult subscribeTopic(long moduleId, String topicId) {
        return action(moduleId, "subscribe", topicId);
    }

    public ActionResult unsubscribeTopic(long moduleId, String topicId) {
        return action(moduleId, "unsubscribe", topicId);
    }

    public ActionResult createTopic(long moduleId, String forumId, String title, String text) {
        // Only forumId is replaced by empty text when null; title and text are passed as given.
        return action(moduleId, "new_topic", text(forumId), title, text);
    }

    public ActionResult createConversation(long moduleId, String recipient, String title, String text) {
        return action(moduleId, "new_conversation", recipient, title, text);
    }

    /**
     * The topic's page on the forum's site; announcements have pages of their own.
     */
    public static String buildTopicUrl(ForumData module, String forumId, String title, String id, boolean isAnnounce) {
        // Url must end with a slash for these paths to join. Example: title "Hello, World!", forum
        // 7 and id 42 give Url + "forums/7/topics/42/hello-world-", since each run of other
        // characters becomes one dash.
        if (isAnnounce) {
            return module.Url + "announcements/" + id;
        }
        // A null title leaves an empty last segment, so the address ends with a slash; letters
        // outside a to z after lowercasing also become dashes.
        String slug = title == null ? "" : title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
        return module.Url + "forums/" + forumId + "/topics/" + id + "/" + slug;
    }

    public Object call(ForumData module, String method, Object... params) throws Exception {
        // Credentials follow Account at the moment of the call, so after loadAccount clears it the
        // module's calls go out as a guest.
        return send(module, module.Account != null, method, params);
    }

    /**
     * One XML-RPC call; a member's calls carry the saved credentials.
     */
    public Object send(ForumData module, boolean asMember, String method, Object... params) throws Exception {
        // A new config and client for every call: nothing carries over between requests, so a
        // changed Url takes effect at the next call.
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        // A Url that does not parse throws MalformedURLException before anything is sent.
        config.setServerURL(new URL(module.Url));
        if (asMember) {
            // Sent as HTTP basic auth, read from preferences again on every member call.
            config.setBasicUserName(context.preferences.getUserName(module));
            config.setBasicPassword(context.preferences.getPassword(module));
        }
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        // Blocks until the server answers; transport failures and server faults are thrown as
        // XmlRpcException.
        return client.execute(method, params);
    }

    /**
     * The server's answer is discarded; Success only means the call returned without an exception.
     */
    public ActionResult action(long moduleId, String method, Object... params) {
        ActionResult result = new ActionResult();
        try {
            call(getForumData(moduleId), method, params);
            result.Success = true;
        } catch (Exception e) {
            result.ErrorMessage = e.getMessage();
        }
        return result;
    }

    /**
     * Exceptions from both the call and read are caught, so a reader may cast the answer without
     * its own checks.
     */
    public <T> TopicPage<T> page(long moduleId, Function<Object, T> read, String method, Object... params) {
        TopicPage<T> page = new TopicPage<>();
        try {
            page.Topics = read.apply(call(getForumData(moduleId), method, params));
            page.Success = true;
        } catch (Exception e) {
            page.ErrorMessage = e.getMessage();
        }
        return page;
    }

    /**
     * XML-RPC has no null: a missing value is sent as empty text.
     */
    public static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * An answer that is not an array, or a struct that is not a map, throws and ends the whole
     * read.
     */
    public List<TopicInfo> topics(Object answer) {
        List<TopicInfo> topics = new ArrayList<>();
        for (Object item : (Object[]) answer) {
            Map<String, Object> map = (Map<String, Object>) item;
            TopicInfo topic = new TopicInfo();
            topic.Id = (String) map.get("id");
            topic.ForumId = (String) map.get("forum_id");
            topic.Title = (String) map.get("title");
            topic.AuthorName = (String) map.get("author");
            topic.AuthorId = (String) map.get("author_id");
            topic.AuthorImageUrl = (String) map.get("icon_url");
            topic.ShortContent = (String) map.get("short_content");
            topic.CreatedDateTimeUTC = (Date) map.get("created");
            topic.ModifiedDateTimeUTC = (Date) map.get("modified");
            // Unboxed from Integer, so a struct without replies, views or likes throws
            // NullPointerException here; absent flags below simply read as false.
            topic.ReplyCount = (Integer) map.get("replies");
            topic.ViewCount = (Integer) map.get("views");
            topic.LikeCount = (Integer) map.get("likes");
            topic.IsClosed = Boolean.TRUE.equals(map.get("closed"));
            topic.IsHot = Boolean.TRUE.equals(map.get("hot"));
            topic.IsSubscribed = Boolean.TRUE.equals(map.get("subscribed"));
            topic.IsUnread = Boolean.TRUE.equals(map.get("unread"));
            topics.add(topic);
        }
        return topics;
    }

    public List<ForumInfo> forums(Object answer) {
        List<ForumInfo> forums = new ArrayList<>();
        for (Object item : (Object[]) answer) {
            Map<String, Object> map = (Map<String, Object>) item;
            ForumInfo forum = new ForumInfo();
            forum.Id = (String) map.get("id");
            // Taken as sent; a missing parent_id stays null rather than the root marker "0".
            forum.ParentId = (String) map.get("parent_id");
            forum.Name = (String) map.get("name");
            forum.IsSubOnly = Boolean.TRUE.equals(map.get("sub_only"));
            forum.IsUnread = Boolean.TRUE.equals(map.get("unread"));
            forums.add(forum);
        }
        return forums;
    }
}
