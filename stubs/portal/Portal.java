/*
 * Stand-in SNS portal for running unnamed.SnsCanvas and unnamed.CameraForm on this machine.
 *
 * It is not the portal's server and not a rebuild of it: a plain HTTP server on the loopback address that answers
 * GET /portal/sns (SnsCanvas's pages) and POST /lkt/bbs/c.do (CameraForm's photo upload) in the layout
 * SnsCanvas.parseResponse reads, keeping users, scores, BBS posts and uploaded photos in memory.
 *
 * Start:  java -cp target/classes portal.Portal [port]     (default 8081)
 *
 * Request (SnsCanvas.appendParams): gameCode, key= (after login) or u= and p=, keytext = the actions asked,
 * joined by ':'; the BBS adds t (s post, r reply, d detail, v page), cnt, oid, pn; a score adds score.
 * Reply: [UTF JSON array of {q: action, d: message, r: result}], then for each element [UTF block], the JSON
 * the client's applyResponseBlock reads for that action, or "null". A result below 0 shows d when the action
 * is the section the player opened.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Portal {

    /** A portal user: name, password, the uid and key the userinfo block hands out. */
    static final class User {
        String name;
        String password;
        String uid;
        String key;
    }

    /** A BBS post; a photo post keeps the uploaded bytes. Replies are posts too. */
    static final class Post {
        int id;
        String uname;
        String content;
        byte[] photo;
        final List<Post> replies = new ArrayList<>();
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> byKey = new HashMap<>();
    /** Per game code: each user's last score. */
    private final Map<String, Map<String, Integer>> scores = new HashMap<>();
    /** Per game code: the posts, oldest first. */
    private final Map<String, List<Post>> boards = new HashMap<>();
    private int nextUser = 1;
    private int nextPost = 1;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        Portal portal = new Portal();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", portal::serve);
        http.start();
        System.out.println("stand-in SNS portal on http://127.0.0.1:" + port + "/");
    }

    private void serve(HttpExchange ex) throws IOException {
        byte[] body;
        int status = 200;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] sent = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                if ("/portal/sns".equals(path)) {
                    body = answer(q, null);
                } else if ("/lkt/bbs/c.do".equals(path)) {
                    body = answer(q, sent);
                } else {
                    status = 404;
                    body = new byte[0];
                }
            }
            System.out.println(path + " " + q.get("keytext") + " -> " + body.length + " bytes");
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            status = 500;
            body = new byte[0];
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    /** SnsCanvas sends u= and p= as typed and cnt= URL-encoded; %XX and + are decoded where they are valid. */
    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                v = URLDecoder.decode(v, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // kept as sent
            }
            q.put(k, v);
        }
        return q;
    }

    /** The reply being built: the {q, d, r} elements and one block for each. */
    private static final class Reply {
        final StringBuilder array = new StringBuilder("[");
        final List<String> blocks = new ArrayList<>();
        /** What an action that needs a user says without one: a failed login's reason, or this. */
        String noUser = "Please log in.";

        void add(String action, String message, int result, String block) {
            if (blocks.size() > 0) {
                array.append(',');
            }
            array.append("{\"q\":").append(json(action)).append(",\"d\":").append(json(message))
                    .append(",\"r\":\"").append(result).append("\"}");
            blocks.add(block == null ? "null" : block);
        }

        void refuse(String action, String message) {
            add(action, message, -1, null);
        }

        void refuseLogin(String action, String message) {
            noUser = message;
            refuse(action, message);
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(array + "]");
            for (String block : blocks) {
                out.writeUTF(block);
            }
            return bytes.toByteArray();
        }
    }

    /** photo: the bytes of a c.do upload, null for a portal page. */
    private byte[] answer(Map<String, String> q, byte[] photo) throws IOException {
        Reply reply = new Reply();
        String game = q.getOrDefault("gameCode", "");
        User me = byKey.get(q.getOrDefault("key", ""));
        for (String action : q.getOrDefault("keytext", "").split(":")) {
            switch (action) {
                case "":
                    break;
                case "userinfo":
                    me = login(q, reply);
                    break;
                case "loadscore":
                case "doscore":
                    score(action, q, me, game, reply);
                    break;
                case "gc":
                    board(q, me, game, reply);
                    break;
                case "pg":
                    reply.add(action, "", 0, invitePage());
                    break;
                default:
                    reply.refuse(action, "The stand-in portal does not serve " + action + ".");
            }
        }
        if (photo != null) {
            upload(q, photo, me, game, reply);
        }
        return reply.bytes();
    }

    /** userinfo: a new name makes an account; a known name needs its password. Block [{key, uid}]. */
    private User login(Map<String, String> q, Reply reply) {
        String name = q.getOrDefault("u", "").trim();
        String password = q.getOrDefault("p", "");
        User user = users.get(name);
        if (name.length() == 0 || password.length() == 0) {
            reply.refuseLogin("userinfo", "Name and password are needed.");
            return null;
        }
        if (user == null) {
            user = new User();
            user.name = name;
            user.password = password;
            user.uid = String.valueOf(nextUser++);
            users.put(name, user);
        } else if (!user.password.equals(password)) {
            reply.refuseLogin("userinfo", "Wrong password.");
            return null;
        }
        byKey.remove(user.key);
        user.key = Integer.toHexString(name.hashCode() ^ (int) System.nanoTime());
        byKey.put(user.key, user);
        reply.add("userinfo", "", 0, "[{\"key\":" + json(user.key) + ",\"uid\":" + json(user.uid) + "}]");
        return user;
    }

    /** loadscore / doscore (score=1..5): block [{score: the average, count: how many scored}]. */
    private void score(String action, Map<String, String> q, User me, String game, Reply reply) {
        if (me == null) {
            reply.refuse(action, reply.noUser);
            return;
        }
        Map<String, Integer> given = scores.computeIfAbsent(game, g -> new LinkedHashMap<>());
        if (action.equals("doscore")) {
            int score;
            try {
                score = Integer.parseInt(q.getOrDefault("score", ""));
            } catch (NumberFormatException e) {
                score = 0;
            }
            if (score < 1 || score > 5) {
                reply.refuse(action, "A score is 1 to 5.");
                return;
            }
            given.put(me.uid, score);
        }
        double sum = 0;
        for (int s : given.values()) {
            sum += s;
        }
        String average = String.format(Locale.ROOT, "%.1f", given.isEmpty() ? 0 : sum / given.size());
        reply.add(action, "", 0, "[{\"score\":\"" + average + "\",\"count\":\"" + given.size() + "\"}]");
    }

    /** gc, the BBS: t=s posts cnt, t=r replies cnt to oid, t=d shows oid with its replies, t=v a page from pn. */
    private void board(Map<String, String> q, User me, String game, Reply reply) {
        List<Post> posts = boards.computeIfAbsent(game, g -> new ArrayList<>());
        String t = q.getOrDefault("t", "");
        Post post = find(posts, q.getOrDefault("oid", ""));
        if (t.equals("s") || t.equals("r")) {
            String text = q.getOrDefault("cnt", "").trim();
            if (me == null) {
                reply.refuse("gc", reply.noUser);
                return;
            }
            if (text.length() == 0) {
                reply.refuse("gc", "The text is empty.");
                return;
            }
            if (t.equals("r") && post == null) {
                reply.refuse("gc", "No such post.");
                return;
            }
            Post added = newPost(me, text);
            (t.equals("s") ? posts : post.replies).add(added);
        }
        if (t.equals("d")) {
            if (post == null) {
                reply.refuse("gc", "No such post.");
                return;
            }
            reply.add("gc", "", 0, detail(post));
            return;
        }
        int from = t.equals("v") ? parse(q.getOrDefault("pn", "0")) : 0;
        reply.add("gc", "", 0, page(posts, from));
    }

    /** c.do: the photo (POST body, size= its length) becomes a BBS post; the reply is the BBS's first page. */
    private void upload(Map<String, String> q, byte[] photo, User me, String game, Reply reply) {
        if (me == null) {
            reply.refuse("gc", reply.noUser);
            return;
        }
        if (photo.length == 0 || photo.length != parse(q.getOrDefault("size", ""))) {
            reply.refuse("gc", "The photo did not arrive whole.");
            return;
        }
        List<Post> posts = boards.computeIfAbsent(game, g -> new ArrayList<>());
        Post post = newPost(me, "[photo " + photo.length + " bytes]");
        post.photo = photo;
        posts.add(post);
        reply.add("gc", "", 0, page(posts, 0));
    }

    private Post newPost(User me, String text) {
        Post post = new Post();
        post.id = nextPost++;
        post.uname = me.name;
        post.content = text;
        return post;
    }

    private static Post find(List<Post> posts, String id) {
        for (Post p : posts) {
            if (String.valueOf(p.id).equals(id)) {
                return p;
            }
        }
        return null;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The list the client reads when it is not showing a post: [{total, id, content}], 5 from 'from', newest first. */
    private static String page(List<Post> posts, int from) {
        StringBuilder b = new StringBuilder("[");
        for (int i = Math.max(from, 0); i < posts.size() && i < from + 5; i++) {
            Post p = posts.get(posts.size() - 1 - i);
            if (b.length() > 1) {
                b.append(',');
            }
            b.append("{\"total\":\"").append(posts.size()).append("\",\"id\":\"").append(p.id)
                    .append("\",\"content\":").append(json(p.content)).append('}');
        }
        return b.append(']').toString();
    }

    /** A post and its replies (action 7's popup): [{uname, floorNum, content}], the post first. */
    private static String detail(Post post) {
        StringBuilder b = new StringBuilder("[");
        List<Post> floors = new ArrayList<>();
        floors.add(post);
        floors.addAll(post.replies);
        for (int i = 0; i < floors.size(); i++) {
            Post p = floors.get(i);
            if (i > 0) {
                b.append(',');
            }
            b.append("{\"uname\":").append(json(p.uname)).append(",\"floorNum\":\"").append(i)
                    .append("\",\"content\":").append(json(p.content)).append('}');
        }
        return b.append(']').toString();
    }

    /** pg, the SMS invite page: the texts it shows; ${t} is the count the client puts in. */
    private static String invitePage() {
        return "[{\"showMsg\":\"Invite friends by SMS.\",\"msg2\":\"Phone numbers:\",\"msg1\":\"Message:\","
                + "\"smsMsg\":\"Come and play with me.\",\"msg3\":\"Message\",\"link\":\"\","
                + "\"sending\":\"Sending ${t}...\",\"over\":\"${t} sent.\"}]";
    }

    /** A JSON string as JsonObject.nextValue reads it. */
    static String json(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < ' ') {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }
}
