/*
 * Serves each XML-RPC call through execute, which first checks any basic credentials against a
 * member's name and stored password and refuses a mismatch, then picks the action by method name.
 * Queries build structs with map and cut them into pages by start and count. Writes change the
 * same in-memory collections that reset fills from the seed file, where times are given in minutes
 * before the load. Both reset and execute are synchronized on the server, so a call and a reset
 * never run at the same time.
 */
package stub.forum;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Stand-in for the remote forum that the app talks to, which can't be had here: a small working
 * forum server of this project's own, over XML-RPC on this machine's loopback. It keeps members,
 * forums, topics with their replies, subscriptions, read marks and conversations in memory,
 * seeded from stubs/forum-data.txt. Calls carry a member's name and password as HTTP basic
 * credentials; calls without them are a guest's.
 * Run: StubForumServer [port] [data file] (8765 and stubs/forum-data.txt by default).
 */
public class StubForumServer implements XmlRpcHandler {
    public final File data;
    public final WebServer web;
    public final Map<String, String[]> members = new LinkedHashMap<>();
    public final Map<String, String[]> forums = new LinkedHashMap<>();
    public final Map<String, Topic> topics = new LinkedHashMap<>();
    public final List<Conversation> conversations = new ArrayList<>();
    /** "member id/topic or forum id" pairs. */
    public final Set<String> subscriptions = new HashSet<>();
    public final Set<String> reads = new HashSet<>();
    public boolean unreadSupported;
    public boolean publicSearch;

    public static class Topic {
        String id, forumId, authorId, mode, title, text;
        boolean hot, closed;
        int views, likes;
        Date created, modified;
        final List<String> repliers = new ArrayList<>();
    }

    public static class Conversation {
        String id, authorId, title;
        List<String> participants;
        Date date;
    }

    public StubForumServer(int port, File data) throws Exception {
        this.data = data;
        reset();
        web = new WebServer(port, InetAddress.getLoopbackAddress());
        web.getXmlRpcServer().setHandlerMapping(name -> this);
        web.start();
    }

    public static void main(String[] args) throws Exception {
        StubForumServer server = new StubForumServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                new File(args.length > 1 ? args[1] : "stubs/forum-data.txt"));
        System.out.println("Stub forum server at http://127.0.0.1:" + server.web.getPort() + "/");
    }

    /**
     * Forgets every change and reads the seed data again.
     */
    public synchronized void reset() throws Exception {
        members.clear();
        forums.clear();
        topics.clear();
        conversations.clear();
        subscriptions.clear();
        reads.clear();
        long now = System.currentTimeMillis();
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            switch (f[0]) {
                case "config":
                    unreadSupported = Boolean.parseBoolean(f[1]);
                    publicSearch = Boolean.parseBoolean(f[2]);
                    break;
                case "member":
                    members.put(f[1], f);
                    break;
                case "forum":
                    forums.put(f[1], f);
                    break;
                case "topic":
                    Topic topic = new Topic();
                    topic.id = f[1];
                    topic.forumId = f[2];
                    topic.authorId = f[3];
                    topic.mode = f[4].equals("-") ? "" : f[4];
                    topic.hot = f[5].equals("hot");
                    topic.closed = f[5].equals("closed");
                    topic.views = Integer.parseInt(f[6]);
                    topic.likes = Integer.parseInt(f[7]);
                    topic.created = new Date(now - Long.parseLong(f[8]) * 60000);
                    topic.modified = topic.created;
                    topic.title = f[9];
                    topic.text = f[10];
                    topics.put(topic.id, topic);
                    break;
                case "reply":
                    topics.get(f[1]).repliers.add(f[2]);
                    topics.get(f[1]).modified = new Date(now - Long.parseLong(f[3]) * 60000);
                    break;
                case "subscription":
                    subscriptions.add(f[1] + "/" + f[2]);
                    break;
                case "read":
                    reads.add(f[1] + "/" + f[2]);
                    break;
                case "conversation":
                    Conversation conversation = new Conversation();
                    conversation.id = f[1];
                    conversation.authorId = f[2];
                    conversation.participants = new ArrayList<>(Arrays.asList(f[3].split(",")));
                    conversation.participants.add(0, f[2]);
                    conversation.date = new Date(now - Long.parseLong(f[4]) * 60000);
                    conversation.title = f[5];
                    conversations.add(conversation);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public synchronized Object execute(XmlRpcRequest request) throws XmlRpcException {
        XmlRpcHttpRequestConfig config = (XmlRpcHttpRequestConfig) request.getConfig();
        String[] me = null;
        if (config.getBasicUserName() != null) {
            me = memberNamed(config.getBasicUserName());
            if (me == null || !me[3].equals(config.getBasicPassword())) {
                throw new XmlRpcException("Wrong name or password");
            }
        }
        Object[] p = new Object[request.getParameterCount()];
        for (int i = 0; i < p.length; i++) {
            p[i] = request.getParameter(i);
        }
        final String[] member = me;
        switch (request.getMethodName()) {
            case "config":
                return map("unread", unreadSupported, "public_search", publicSearch);
            case "forums":
                return forums(forums.keySet(), member);
            case "login":
                need(member);
                return map("id", member[1], "name", member[2]);
            case "topics":
                return topics(t -> t.forumId.equals(p[0]) && t.mode.equals(p[1]), member, p[2], p[3]);
            case "latest":
                return topics(t -> true, member, p[0], p[1]);
            case "unread":
                need(member);
                return topics(t -> !reads.contains(member[1] + "/" + t.id), member, p[0], p[1]);
            case "participated":
                String participant = known(p[1]);
                return topics(t -> t.authorId.equals(participant) || t.repliers.contains(participant), member, p[2], p[3]);
            case "started_by":
                String author = known(p[1]);
                return topics(t -> t.authorId.equals(author), member, 0, Integer.MAX_VALUE);
            case "replied_by":
                String replier = known(p[1]);
                return topics(t -> t.repliers.contains(replier), member, 0, Integer.MAX_VALUE);
            case "subscribed_topics":
                need(member);
                return topics(t -> subscriptions.contains(member[1] + "/" + t.id), member, 0, Integer.MAX_VALUE);
            case "subscribed_forums":
                need(member);
                Set<String> ids = new LinkedHashSet<>();
                for (String id : forums.keySet()) {
                    if (subscriptions.contains(member[1] + "/" + id)) {
                        ids.add(id);
                    }
                }
                return forums(ids, member);
            case "search":
                if (member == null && !publicSearch) {
                    need(member);
                }
                String query = ((String) p[0]).toLowerCase(Locale.ROOT);
                return topics(t -> (t.title + " " + t.text).toLowerCase(Locale.ROOT).contains(query), member, p[1], p[2]);
            case "subscribe":
            case "unsubscribe":
                need(member);
                if (!topics.containsKey(p[0])) {
                    throw new XmlRpcException("No such topic");
                }
                if (request.getMethodName().equals("subscribe")) {
                    subscriptions.add(member[1] + "/" + p[0]);
                } else {
                    subscriptions.remove(member[1] + "/" + p[0]);
                }
                return true;
            case "new_topic":
                need(member);
                String[] forum = forums.get(p[0]);
                if (forum == null || Boolean.parseBoolean(forum[3])) {
                    throw new XmlRpcException("Topics can't be posted here");
                }
                filled(p[1], p[2]);
                Topic topic = new Topic();
                topic.id = "t" + (topics.size() + 1);
                topic.forumId = forum[1];
                topic.authorId = member[1];
                topic.mode = "";
                topic.title = (String) p[1];
                topic.text = (String) p[2];
                topic.created = new Date();
                topic.modified = topic.created;
                topics.put(topic.id, topic);
                reads.add(member[1] + "/" + topic.id);
                return topic.id;
            case "conversations":
                need(member);
                List<Object> list = new ArrayList<>();
                conversations.sort(Comparator.comparing((Conversation c) -> c.date).reversed());
                for (Conversation c : conversations) {
                    if (c.participants.contains(member[1])) {
                        Map<String, Object> participants = new HashMap<>();
                        for (String id : c.participants) {
                            String[] m = members.get(id);
                            participants.put(m[2], map("username", m[2].getBytes(StandardCharsets.UTF_8), "icon_url", icon(m)));
                        }
                        list.add(map("id", c.id, "title", c.title, "author", members.get(c.authorId)[2], "date", c.date,
                                "participants", participants));
                    }
                }
                return page(list, p[0], p[1]);
            case "new_conversation":
                need(member);
                String[] recipient = memberNamed((String) p[0]);
                if (recipient == null) {
                    throw new XmlRpcException("No such member: " + p[0]);
                }
                filled(p[1], p[2]);
                Conversation conversation = new Conversation();
                conversation.id = "c" + (conversations.size() + 1);
                conversation.authorId = member[1];
                conversation.participants = new ArrayList<>(Arrays.asList(member[1], recipient[1]));
                conversation.title = (String) p[1];
                conversation.date = new Date();
                conversations.add(conversation);
                return conversation.id;
            default:
                throw new XmlRpcException("No such method: " + request.getMethodName());
        }
    }

    public String[] memberNamed(String name) {
        for (String[] member : members.values()) {
            if (member[2].equals(name)) {
                return member;
            }
        }
        return null;
    }

    public static void need(String[] member) throws XmlRpcException {
        if (member == null) {
            throw new XmlRpcException("Please sign in first");
        }
    }

    public String known(Object memberId) throws XmlRpcException {
        if (!members.containsKey(memberId)) {
            throw new XmlRpcException("No such member");
        }
        return (String) memberId;
    }

    public static void filled(Object... texts) throws XmlRpcException {
        for (Object text : texts) {
            if (((String) text).trim().isEmpty()) {
                throw new XmlRpcException("Please fill in every field");
            }
        }
    }

    public String icon(String[] member) {
        return member[4].equals("-") ? null : "http://127.0.0.1:" + web.getPort() + "/avatars/" + member[4];
    }

    /**
     * A struct of the pairs given; XML-RPC has no null, so null values are left out.
     */
    public static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                map.put((String) pairs[i], pairs[i + 1]);
            }
        }
        return map;
    }

    public static Object[] page(List<Object> list, Object start, Object count) {
        int from = Math.min((Integer) start, list.size());
        return list.subList(from, (int) Math.min((long) from + (Integer) count, list.size())).toArray();
    }

    /**
     * The topics that match, latest activity first, as a page of structs.
     */
    public Object[] topics(Predicate<Topic> match, String[] member, Object start, Object count) {
        List<Topic> found = new ArrayList<>();
        for (Topic topic : topics.values()) {
            if (match.test(topic)) {
                found.add(topic);
            }
        }
        found.sort(Comparator.comparing((Topic t) -> t.modified).reversed());
        List<Object> list = new ArrayList<>();
        for (Topic t : found) {
            String[] author = members.get(t.authorId);
            list.add(map("id", t.id, "forum_id", t.forumId, "title", t.title, "author", author[2], "author_id", author[1],
                    "icon_url", icon(author), "short_content", t.text, "created", t.created, "modified", t.modified,
                    "replies", t.repliers.size(), "views", t.views, "likes", t.likes, "closed", t.closed, "hot", t.hot,
                    "subscribed", member != null && subscriptions.contains(member[1] + "/" + t.id),
                    "unread", member != null && !reads.contains(member[1] + "/" + t.id)));
        }
        return page(list, start, count);
    }

    public Object[] forums(Set<String> ids, String[] member) {
        List<Object> list = new ArrayList<>();
        for (String id : ids) {
            String[] f = forums.get(id);
            boolean unread = false;
            for (Topic t : topics.values()) {
                unread |= member != null && t.forumId.equals(id) && !reads.contains(member[1] + "/" + t.id);
            }
            list.add(map("id", f[1], "parent_id", f[2], "sub_only", Boolean.parseBoolean(f[3]), "name", f[4],
                    "unread", unread));
        }
        return list.toArray();
    }
}
