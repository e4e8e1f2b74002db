/*
 * Replacement of the app's API server for runs and tests (the real one cannot be had here). It
 * binds 127.0.0.1 only, keeps all its state in memory, seeded from stubs/data/seed.json, and
 * computes every answer from that state and the request:
 *  - POST /<path> with a multipart/form-data body and an X-Session-Token header: every request
 *    that app.multipart.ApiRequests builds (paths listed in API_PATHS, handled in api()).
 *  - GET /youtube/v3/videos?part=..&id=..&key=..: YouTube's video data API, from its own videos.
 *  - GET /me/friends?access_token=..: Facebook Graph's friends of the user whose facebookToken
 *    it is (the Facebook SDK stand-in in stubs/facebook asks it).
 *  - GET /uploads/<file>: uploaded profile pictures; GET /static/<file>.png: the seed's pictures,
 *    from stubs/data/static beside the seed (a URL starting with / in the state is answered as
 *    one on this server).
 * Run: java -cp <gson jar>:<classes> stubs.ApiServer <port> [seed file]; tests use
 * new ApiServer(seed).start(0) and getPort()/getBaseUrl().
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    public static final String DEFAULT_SEED = "stubs/data/seed.json";

    static final Set<String> API_PATHS = Set.of(
            "users/profile", "communities/profile", "teams/profile", "users/follow", "users/unfollow",
            "users/friends", "users/find", "social/twitter/followers", "users/search", "users/update",
            "users/picture", "communities/join", "communities/leave", "communities/hide",
            "communities/invite", "game/data", "pins/detail", "pins/buzz", "activities/get",
            "activities/like", "activities/comment", "activities/comment/edit",
            "activities/comment/remove", "activities/photo/remove", "activities/remove",
            "activities/report", "activities/edit", "users/activities");

    /** Keys of the seed that stay in state and are never sent. */
    private static final Set<String> PRIVATE_KEYS = Set.of("sessionToken", "facebookToken",
            "facebookFriends", "twitterFollowers", "password", "members", "invites", "buzzLimit",
            "communityId", "privateProfile");

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final JsonObject state;
    /** The seed's pictures: stubs/data/static beside the seed file. */
    private final Path pictures;
    private final Map<String, byte[]> uploads = new HashMap<>();
    private int nextId = 1000;
    private HttpServer server;
    private boolean verbose;

    public ApiServer() {
        this(DEFAULT_SEED);
    }

    public ApiServer(String seedFile) {
        this(Path.of(seedFile));
    }

    public ApiServer(Path seedFile) {
        try {
            state = JsonParser.parseString(Files.readString(seedFile)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read seed " + seedFile, e);
        }
        pictures = seedFile.toAbsolutePath().resolveSibling("static");
        for (String kind : List.of("users", "communities", "teams", "pins", "challenges",
                "impactConversions", "videos", "activities", "reports")) {
            arr(state, kind);
        }
    }

    /** Port 0 picks a free port; getPort() tells which. */
    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Not under the lock: stopping waits for the handler thread, which takes the lock. */
    public void stop() {
        HttpServer stopping;
        synchronized (this) {
            stopping = server;
            server = null;
        }
        if (stopping != null) {
            stopping.stop(0);
        }
    }

    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:<port>/ : the API base, the video API base and the graph base. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** A copy of the whole state, for tests that check what requests changed. */
    public synchronized JsonObject getState() {
        return state.deepCopy();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String seed = args.length > 1 ? args[1] : DEFAULT_SEED;
        ApiServer apiServer = new ApiServer(seed);
        apiServer.verbose = true;
        apiServer.start(port);
        // The server's dispatcher thread keeps the JVM running until it is killed.
        System.out.println("ApiServer listening on " + apiServer.getBaseUrl() + " (seed " + seed + ")");
    }

    // ---------------------------------------------------------------- HTTP

    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class Part {
        String filename;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Object answer;
            synchronized (this) {
                answer = route(exchange, body);
            }
            if (answer instanceof byte[]) {
                out = (byte[]) answer;
                type = exchange.getRequestURI().getPath().startsWith("/static/") ? "image/png" : "image/jpeg";
            } else {
                out = GSON.toJson(absolute((JsonElement) answer)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (ApiError e) {
            status = e.status;
            out = error(e.status, e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            out = error(500, String.valueOf(e));
        }
        if (verbose) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static byte[] error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", message);
        JsonObject root = new JsonObject();
        root.add("error", error);
        return GSON.toJson(root).getBytes(StandardCharsets.UTF_8);
    }

    private Object route(HttpExchange exchange, byte[] body) {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (method.equals("GET")) {
            if (path.equals("/youtube/v3/videos")) {
                return videos(query);
            }
            if (path.equals("/me/friends")) {
                return facebookFriends(query.get("access_token"));
            }
            if (path.startsWith("/uploads/") && uploads.containsKey(path.substring(9))) {
                return uploads.get(path.substring(9));
            }
            if (path.matches("/static/[\\w-]+\\.png") && Files.isRegularFile(pictures.resolve(path.substring(8)))) {
                try {
                    return Files.readAllBytes(pictures.resolve(path.substring(8)));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        String apiPath = path.startsWith("/") ? path.substring(1) : path;
        if (!API_PATHS.contains(apiPath)) {
            throw new ApiError(404, "no such path: " + path);
        }
        Map<String, Part> form = parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        String token = exchange.getRequestHeaders().getFirst("X-Session-Token");
        JsonObject me = userWith("sessionToken", token, 401, "no user signed in with that session token");
        Map<String, String> fields = new HashMap<>();
        form.forEach((name, part) -> {
            if (part.filename == null) {
                fields.put(name, part.text());
            }
        });
        return api(apiPath, fields, form.get("file"), me);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** A small multipart/form-data parser: parts by name, each with its filename and data. */
    static Map<String, Part> parseMultipart(String contentType, byte[] body) {
        Map<String, Part> parts = new LinkedHashMap<>();
        Matcher boundaryMatch = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!boundaryMatch.find()) {
            throw new ApiError(400, "multipart body without a boundary");
        }
        byte[] delimiter = ("--" + boundaryMatch.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundaryMatch.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) {
            throw new ApiError(400, "malformed multipart body");
        }
        while (true) {
            pos += delimiter.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
                return parts;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            int end = headerEnd < 0 ? -1 : indexOf(body, nextDelimiter, headerEnd + 4);
            if (end < 0) {
                throw new ApiError(400, "malformed multipart body");
            }
            Part part = new Part();
            String name = null;
            for (String line : new String(body, pos, headerEnd - pos, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    Matcher nameMatch = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"").matcher(line.substring(20));
                    Matcher filenameMatch = Pattern.compile(";\\s*filename=\"([^\"]*)\"").matcher(line);
                    name = nameMatch.find() ? nameMatch.group(1) : null;
                    part.filename = filenameMatch.find() ? filenameMatch.group(1) : null;
                }
            }
            part.data = Arrays.copyOfRange(body, headerEnd + 4, end);
            if (name != null) {
                parts.put(name, part);
            }
            pos = end + 2;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Seed and upload URLs that start with / are made absolute on this server. */
    private JsonElement absolute(JsonElement element) {
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(this::absolute);
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                if (entry.getKey().equals("url") && value.isJsonPrimitive() && value.getAsString().startsWith("/")) {
                    entry.setValue(new JsonPrimitive("http://127.0.0.1:" + getPort() + value.getAsString()));
                } else {
                    absolute(value);
                }
            }
        }
        return element;
    }

    // ---------------------------------------------------------------- the API

    private JsonElement api(String path, Map<String, String> fields, Part file, JsonObject me) {
        String myId = str(me, "id");
        switch (path) {
            case "users/profile": {
                String userId = fields.get("userId");
                return profiles("users", userProfile(userId == null ? me : need("users", userId), me));
            }
            case "communities/profile":
                return profiles("communities", communityProfile(need("communities", fields.get("communityId")), me));
            case "teams/profile":
                return profiles("teams", teamProfile(need("teams", fields.get("teamId"))));
            case "users/follow":
            case "users/unfollow": {
                JsonObject user = need("users", fields.get("userId"));
                JsonArray following = arr(me, "following");
                if (path.equals("users/follow")) {
                    if (user == me) {
                        throw new ApiError(400, "a user cannot follow themselves");
                    }
                    if (!Set.of("Active", "Suspended").contains(String.valueOf(str(user, "activeStatus")))) {
                        throw new ApiError(403, str(user, "name") + " cannot be followed");
                    }
                    if (!following.contains(new JsonPrimitive(str(user, "id")))) {
                        following.add(str(user, "id"));
                    }
                } else {
                    following.remove(new JsonPrimitive(str(user, "id")));
                }
                return profiles("users", userProfile(user, me));
            }
            case "users/friends":
                // Its caller reads only an error from this answer.
                return profiles("users");
            case "users/find": {
                String key = fields.get("key");
                if (!"facebookId".equals(key)) {
                    throw new ApiError(400, "users can be found by facebookId");
                }
                List<String> values = split(fields.get("values"));
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject user : all("users")) {
                    if (values.contains(str(user, key))) {
                        found.add(entry(user));
                    }
                }
                return profiles("users", found.toArray(new JsonObject[0]));
            }
            case "social/twitter/followers": {
                if (str(me, "twitterId") == null) {
                    throw new ApiError(400, "no Twitter account is linked");
                }
                List<JsonObject> followers = new ArrayList<>();
                for (String id : ids(arr(me, "twitterFollowers"))) {
                    followers.add(entry(need("users", id)));
                }
                return profiles("users", followers.toArray(new JsonObject[0]));
            }
            case "users/search": {
                String query = required(fields, "query").trim().toLowerCase(Locale.ROOT);
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject user : all("users")) {
                    if (String.valueOf(str(user, "name")).toLowerCase(Locale.ROOT).contains(query)) {
                        found.add(entry(user));
                    }
                }
                return profiles("users", found.toArray(new JsonObject[0]));
            }
            case "users/update": {
                if (!fields.containsKey("name") && !fields.containsKey("headline")) {
                    throw new ApiError(400, "nothing to update: send name or headline");
                }
                if (fields.containsKey("name")) {
                    me.addProperty("name", required(fields, "name").trim());
                }
                if (fields.containsKey("headline")) {
                    me.addProperty("headline", fields.get("headline").trim());
                }
                return profiles("users", userProfile(me, me));
            }
            case "users/picture": {
                if (file == null || file.data.length == 0) {
                    throw new ApiError(400, "no picture in the file part");
                }
                String stored = String.valueOf(++nextId);
                uploads.put(stored, file.data);
                JsonObject size = new JsonObject();
                size.addProperty("url", "/uploads/" + stored);
                JsonArray sizes = new JsonArray();
                sizes.add(size);
                me.add("imageSizes", sizes);
                return profiles("users", userProfile(me, me));
            }
            case "communities/join":
            case "communities/leave":
            case "communities/hide": {
                JsonObject community = need("communities", fields.get("communityId"));
                JsonObject members = obj(community, "members");
                String status = status(community, myId);
                if (path.endsWith("join")) {
                    if (!"Active".equals(str(me, "activeStatus"))) {
                        throw new ApiError(403, "this account cannot join communities");
                    }
                    String password = str(community, "password");
                    if (!status.equals("ManuallyJoined") && password != null && !password.equals(fields.get("password"))) {
                        throw new ApiError(403, fields.get("password") == null ? "this community needs a password" : "wrong password");
                    }
                    members.addProperty(myId, "ManuallyJoined");
                } else if (path.endsWith("leave")) {
                    if (!status.equals("ManuallyJoined")) {
                        throw new ApiError(409, "not a member of " + str(community, "name"));
                    }
                    members.remove(myId);
                } else {
                    if (!status.equals("AutoJoined")) {
                        throw new ApiError(409, str(community, "name") + " cannot be hidden");
                    }
                    members.addProperty(myId, "Hidden");
                }
                // The community acted on (with its new status) first, then the user's others.
                List<JsonObject> communities = new ArrayList<>();
                communities.add(communityProfile(community, me));
                for (JsonObject other : all("communities")) {
                    if (other != community && isMember(status(other, myId))) {
                        communities.add(communityEntry(other, status(other, myId)));
                    }
                }
                return profiles("communities", communities.toArray(new JsonObject[0]));
            }
            case "communities/invite": {
                JsonObject community = need("communities", fields.get("communityId"));
                List<String> userIds = split(fields.get("userIds"));
                if (userIds.isEmpty()) {
                    throw new ApiError(400, "no users to invite");
                }
                for (String id : userIds) {
                    JsonObject invite = new JsonObject();
                    invite.addProperty("from", myId);
                    invite.addProperty("to", str(need("users", id), "id"));
                    arr(community, "invites").add(invite);
                }
                return profiles("communities", communityProfile(community, me));
            }
            case "game/data": {
                JsonObject game = new JsonObject();
                JsonArray pins = new JsonArray();
                for (JsonObject pin : all("pins")) {
                    // Listed without links, but its sponsored one: the pin detail request brings
                    // them, and the pin page keeps links the pin it was handed already had as
                    // previewed ones.
                    JsonObject listed = pin(pin, me);
                    for (JsonElement link : listed.remove("pinURLs").getAsJsonArray()) {
                        if (link.getAsJsonObject().has("sponsorId") && !listed.has("sponsoredLink")) {
                            listed.add("sponsoredLink", link);
                        }
                    }
                    pins.add(listed);
                }
                game.add("pins", pins);
                game.add("challenges", arr(state, "challenges").deepCopy());
                game.add("impactConversions", arr(state, "impactConversions").deepCopy());
                return game;
            }
            case "pins/detail": {
                JsonObject answer = new JsonObject();
                JsonArray pins = new JsonArray();
                pins.add(pin(need("pins", fields.get("pinId")), me));
                answer.add("response", new JsonObject());
                answer.getAsJsonObject("response").add("pins", pins);
                return answer;
            }
            case "pins/buzz": {
                JsonObject pin = need("pins", fields.get("pinId"));
                JsonObject eligibility = eligibility(pin, me);
                if (!eligibility.get("eligible").getAsBoolean()) {
                    throw new ApiError(403, eligibility.get("shortReason").getAsString());
                }
                JsonObject record = obj(obj(me, "pins"), str(pin, "id"));
                record.addProperty("count", count(me, str(pin, "id")) + 1);
                JsonObject post = new JsonObject();
                post.addProperty("id", "a" + (++nextId));
                post.addProperty("userId", myId);
                post.addProperty("created", now());
                post.addProperty("message", fields.getOrDefault("message", ""));
                JsonObject action = new JsonObject();
                action.addProperty("contentType", "Pin");
                action.addProperty("id", str(pin, "id"));
                arr(post, "actions").add(action);
                arr(state, "activities").add(post);
                return profiles("users", userProfile(me, me));
            }
            case "users/activities": {
                // That user's posts, newest first (the timestamps are ISO-8601 UTC).
                String userId = str(need("users", fields.get("userId")), "id");
                List<JsonObject> posts = new ArrayList<>();
                for (JsonObject post : all("activities")) {
                    if (userId.equals(str(post, "userId"))) {
                        posts.add(post(post));
                    }
                }
                posts.sort((a, b) -> str(b, "created").compareTo(str(a, "created")));
                return profiles("activities", posts.toArray(new JsonObject[0]));
            }
            default:
                return activities(path, fields, me);
        }
    }

    /** The requests on one post; each answers {"response":{"activities":[post]}}. */
    private JsonElement activities(String path, Map<String, String> fields, JsonObject me) {
        JsonObject post = need("activities", fields.get("activityId"));
        String myId = str(me, "id");
        boolean own = myId.equals(str(post, "userId"));
        JsonObject comment = fields.get("commentId") == null ? null : comment(post, fields.get("commentId"));
        switch (path) {
            case "activities/get":
                break;
            case "activities/like": {
                JsonArray liked = arr(post, "liked");
                boolean like = fields.containsKey("like") ? Boolean.parseBoolean(fields.get("like"))
                        : !liked.contains(new JsonPrimitive(myId));
                liked.remove(new JsonPrimitive(myId));
                if (like) {
                    liked.add(myId);
                }
                break;
            }
            case "activities/comment": {
                String message = required(fields, "message");
                JsonObject added = new JsonObject();
                added.addProperty("id", "cm" + (++nextId));
                added.addProperty("userId", myId);
                added.addProperty("postedOn", now());
                added.addProperty("message", message);
                added.add("messageTags", tags(fields.get("messageTags"), message, post, null));
                arr(post, "comments").add(added);
                break;
            }
            case "activities/comment/edit": {
                String message = required(fields, "message");
                if (comment == null) {
                    throw new ApiError(400, "commentId is missing");
                }
                if (!myId.equals(str(comment, "userId"))) {
                    throw new ApiError(403, "only its author can edit a comment");
                }
                comment.add("messageTags", tags(fields.get("messageTags"), message, post, null));
                comment.addProperty("message", message);
                break;
            }
            case "activities/comment/remove":
                if (comment != null) {
                    if (!own && !myId.equals(str(comment, "userId"))) {
                        throw new ApiError(403, "only its author or the post's author can remove a comment");
                    }
                    arr(post, "comments").remove(comment);
                } else {
                    requireOwn(own);
                    post.addProperty("message", "");
                    post.add("messageTags", new JsonArray());
                }
                break;
            case "activities/photo/remove":
                requireOwn(own);
                post.add("photoSizes", new JsonArray());
                break;
            case "activities/remove": {
                requireOwn(own);
                JsonObject removed = feed(post(post));
                arr(state, "activities").remove(post);
                return removed;
            }
            case "activities/report": {
                JsonObject report = new JsonObject();
                report.addProperty("activityId", str(post, "id"));
                if (comment != null) {
                    report.addProperty("commentId", str(comment, "id"));
                }
                report.addProperty("by", myId);
                arr(state, "reports").add(report);
                break;
            }
            case "activities/edit": {
                requireOwn(own);
                String message = fields.getOrDefault("message", "");
                String before = str(post, "message") == null ? "" : str(post, "message");
                post.add("messageTags", tags(fields.get("messageTags"), message, post, before));
                post.addProperty("message", message);
                break;
            }
            default:
                throw new ApiError(404, "no such path: /" + path);
        }
        return feed(post(post));
    }

    // ---------------------------------------------------------------- answers from state

    private JsonObject micro(JsonObject user) {
        JsonObject micro = named(user);
        int buzzes = 0;
        for (Map.Entry<String, JsonElement> record : obj(user, "pins").entrySet()) {
            buzzes += count(user, record.getKey());
        }
        micro.addProperty("buzzes", buzzes);
        return micro;
    }

    /** A user as listed among followers, search results and the like. */
    private JsonObject entry(JsonObject user) {
        JsonObject entry = micro(user);
        entry.addProperty("contentType", "User");
        entry.addProperty("headline", str(user, "headline"));
        entry.addProperty("activeStatus", str(user, "activeStatus"));
        return entry;
    }

    /** A user's full profile as the viewer sees it. */
    private JsonObject userProfile(JsonObject user, JsonObject viewer) {
        JsonObject profile = entry(user);
        boolean self = user == viewer;
        profile.addProperty("description", str(user, "description"));
        boolean visible = self || !bool(user, "privateProfile") || follows(user, viewer);
        profile.addProperty("maxVisibilityLevel", visible ? "full" : "compact");
        profile.addProperty("isCredentialed", bool(user, "isCredentialed"));
        profile.addProperty("twitter", str(user, "twitterId") != null);
        profile.addProperty("facebook", str(user, "facebookId") != null);
        JsonArray followers = new JsonArray();
        for (JsonObject other : all("users")) {
            if (follows(other, user)) {
                followers.add(entry(other));
            }
        }
        JsonArray following = new JsonArray();
        for (String id : ids(arr(user, "following"))) {
            following.add(entry(need("users", id)));
        }
        profile.add("followers", followers);
        profile.add("following", following);
        JsonArray communities = new JsonArray();
        for (JsonObject community : all("communities")) {
            if (isMember(status(community, str(user, "id")))) {
                communities.add(communityEntry(community, status(community, str(user, "id"))));
            }
        }
        profile.add("communities", communities);
        profile.add("pins", obj(user, "pins").deepCopy());
        return profile;
    }

    private JsonObject communityEntry(JsonObject community, String membershipStatus) {
        JsonObject entry = group(community, "Community");
        entry.addProperty("membershipStatus", membershipStatus);
        return entry;
    }

    /** A community or team with its description. */
    private static JsonObject group(JsonObject group, String contentType) {
        JsonObject entry = named(group);
        entry.addProperty("description", str(group, "description"));
        entry.addProperty("contentType", contentType);
        entry.addProperty("activeStatus", "Active");
        return entry;
    }

    /** A community with its members as followers and what the viewer may do with it. */
    private JsonObject communityProfile(JsonObject community, JsonObject viewer) {
        String status = status(community, str(viewer, "id"));
        JsonObject profile = communityEntry(community, status);
        profile.addProperty("maxVisibilityLevel", "full");
        JsonArray followers = new JsonArray();
        for (JsonObject user : all("users")) {
            if (isMember(status(community, str(user, "id")))) {
                followers.add(entry(user));
            }
        }
        profile.add("followers", followers);
        profile.add("following", new JsonArray());
        boolean active = "Active".equals(str(viewer, "activeStatus"));
        JsonObject join = eligible(active, active ? null : "Account inactive");
        join.addProperty("passwordRequired", str(community, "password") != null && !status.equals("ManuallyJoined"));
        profile.add("joinEligibility", join);
        profile.add("unjoinEligibility", eligible(status.equals("ManuallyJoined"), "Not a member"));
        profile.add("hideEligibility", eligible(status.equals("AutoJoined"), "Cannot hide"));
        return profile;
    }

    private JsonObject teamProfile(JsonObject team) {
        JsonObject profile = group(team, "Team");
        profile.addProperty("maxVisibilityLevel", "full");
        JsonArray members = new JsonArray();
        for (String id : ids(arr(team, "members"))) {
            members.add(entry(need("users", id)));
        }
        profile.add("followers", members);
        profile.add("following", new JsonArray());
        return profile;
    }

    /** The full pin as the viewer sees it: eligibility, links, videos and leaderboard. */
    private JsonObject pin(JsonObject pin, JsonObject viewer) {
        JsonObject out = strip(pin);
        out.add("eligibility", eligibility(pin, viewer));
        for (String list : List.of("pinURLs", "pinYouTubes")) {
            JsonArray items = new JsonArray();
            for (JsonElement element : arr(pin, list)) {
                JsonObject item = strip(element.getAsJsonObject());
                JsonObject community = find("communities", str(element.getAsJsonObject(), "communityId"));
                item.add("community", community == null ? emptyMicro() : named(community));
                items.add(item);
            }
            out.add(list, items);
        }
        for (String list : List.of("contentBonuses", "imageSizes")) {
            out.add(list, arr(pin, list).deepCopy());
        }
        List<JsonObject> leaders = new ArrayList<>();
        for (JsonObject user : all("users")) {
            if (count(user, str(pin, "id")) > 0) {
                leaders.add(user);
            }
        }
        leaders.sort((a, b) -> count(b, str(pin, "id")) - count(a, str(pin, "id")));
        JsonArray leaderboard = new JsonArray();
        for (JsonObject user : leaders) {
            JsonObject leader = new JsonObject();
            JsonObject item = micro(user);
            item.addProperty("buzzes", count(user, str(pin, "id")));
            leader.add("item", item);
            leaderboard.add(leader);
        }
        out.add("pinLeaderboard", leaderboard);
        return out;
    }

    private JsonObject eligibility(JsonObject pin, JsonObject user) {
        if (!"Active".equals(str(user, "activeStatus"))) {
            return eligible(false, "Account inactive");
        }
        JsonElement limit = pin.get("buzzLimit");
        boolean underLimit = limit == null || count(user, str(pin, "id")) < limit.getAsInt();
        return eligible(underLimit, "Limit reached");
    }

    private JsonObject post(JsonObject post) {
        JsonObject out = new JsonObject();
        out.addProperty("id", str(post, "id"));
        out.add("user", micro(need("users", str(post, "userId"))));
        out.addProperty("message", str(post, "message") == null ? "" : str(post, "message"));
        out.add("messageTags", arr(post, "messageTags").deepCopy());
        out.addProperty("created", str(post, "created"));
        out.add("photoSizes", arr(post, "photoSizes").deepCopy());
        JsonArray actions = new JsonArray();
        for (JsonElement element : arr(post, "actions")) {
            JsonObject action = element.getAsJsonObject();
            JsonObject content = new JsonObject();
            content.addProperty("id", str(action, "id"));
            content.addProperty("contentType", str(action, "contentType"));
            JsonObject pin = "Pin".equals(str(action, "contentType")) ? find("pins", str(action, "id")) : null;
            content.add("imageSizes", pin == null ? new JsonArray() : arr(pin, "imageSizes").deepCopy());
            JsonObject wrapped = new JsonObject();
            wrapped.add("content", content);
            actions.add(wrapped);
        }
        out.add("actions", actions);
        JsonArray comments = new JsonArray();
        for (JsonObject comment : list(arr(post, "comments"))) {
            JsonObject shown = new JsonObject();
            shown.addProperty("id", str(comment, "id"));
            shown.add("user", micro(need("users", str(comment, "userId"))));
            shown.addProperty("message", str(comment, "message"));
            shown.add("messageTags", arr(comment, "messageTags").deepCopy());
            shown.addProperty("postedOn", str(comment, "postedOn"));
            comments.add(shown);
        }
        out.add("comments", comments);
        JsonArray liked = new JsonArray();
        for (String id : ids(arr(post, "liked"))) {
            liked.add(micro(need("users", id)));
        }
        out.add("liked", liked);
        return out;
    }

    /**
     * Mention tags (MessageTag: id, offset, length) sent as JSON, kept when they name a user and
     * fit the message. When none are sent and the previous text is given (an edited caption), the
     * post's tags are kept where the tagged text is unchanged.
     */
    private JsonArray tags(String sent, String message, JsonObject post, String previous) {
        JsonArray candidates = new JsonArray();
        try {
            if (sent != null && !sent.isBlank()) {
                candidates = JsonParser.parseString(sent).getAsJsonArray();
            } else if (previous != null) {
                candidates = arr(post, "messageTags");
            }
        } catch (RuntimeException e) {
            throw new ApiError(400, "messageTags is not a JSON list");
        }
        JsonArray kept = new JsonArray();
        for (JsonElement element : candidates) {
            JsonObject tag = element.getAsJsonObject();
            int offset = tag.has("offset") ? tag.get("offset").getAsInt() : -1;
            int end = offset + (tag.has("length") ? tag.get("length").getAsInt() : 0);
            if (find("users", str(tag, "id")) != null && offset >= 0 && end > offset && end <= message.length()
                    && (previous == null || (end <= previous.length()
                    && previous.substring(offset, end).equals(message.substring(offset, end))))) {
                JsonObject clean = new JsonObject();
                clean.addProperty("id", str(tag, "id"));
                clean.addProperty("offset", offset);
                clean.addProperty("length", end - offset);
                kept.add(clean);
            }
        }
        return kept;
    }

    // ---------------------------------------------------------------- the other hosts

    /** YouTube's video data API: the videos this server holds among the ids asked for. */
    private JsonObject videos(Map<String, String> query) {
        // When part is absent this stub falls back to snippet, unlike YouTube's Data API, which
        // answers 400 for a videos request without part; the key parameter is never read here
        // either, while the real API refuses a request without a valid API key.
        List<String> parts = split(query.getOrDefault("part", "snippet"));
        JsonArray items = new JsonArray();
        for (String id : split(query.get("id"))) {
            JsonObject video = find("videos", id);
            if (video == null) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            if (parts.contains("snippet")) {
                JsonObject high = new JsonObject();
                high.addProperty("url", str(video, "thumbnail"));
                JsonObject thumbnails = new JsonObject();
                thumbnails.add("high", high);
                JsonObject snippet = new JsonObject();
                snippet.addProperty("title", str(video, "title"));
                snippet.add("thumbnails", thumbnails);
                item.add("snippet", snippet);
            }
            if (parts.contains("contentDetails")) {
                JsonObject details = new JsonObject();
                details.addProperty("duration", str(video, "duration"));
                item.add("contentDetails", details);
            }
            if (parts.contains("player")) {
                JsonObject player = new JsonObject();
                player.addProperty("embedHtml", "<iframe width=\"480\" height=\"270\" src=\"//www.youtube.com/embed/"
                        + id + "\" frameborder=\"0\" allowfullscreen></iframe>");
                item.add("player", player);
            }
            items.add(item);
        }
        // Only items is sent back; YouTube's videos list response also carries kind, etag and
        // pageInfo beside its items.
        JsonObject answer = new JsonObject();
        answer.add("items", items);
        return answer;
    }

    /** The user whose token of that kind it is; the given error when there is none. */
    private JsonObject userWith(String key, String token, int status, String message) {
        for (JsonObject user : all("users")) {
            if (token != null && token.equals(str(user, key))) {
                return user;
            }
        }
        throw new ApiError(status, message);
    }

    /** Graph's /me/friends: the token owner's Facebook friends who use the app. */
    private JsonObject facebookFriends(String token) {
        // A token that matches no user gets this stub's error body, which carries code 400 and no
        // type, whereas Graph reports an invalid access token as an OAuthException with code 190.
        JsonObject owner = userWith("facebookToken", token, 400, "Invalid OAuth access token.");
        JsonArray data = new JsonArray();
        for (String facebookId : ids(arr(owner, "facebookFriends"))) {
            for (JsonObject user : all("users")) {
                if (facebookId.equals(str(user, "facebookId"))) {
                    JsonObject friend = new JsonObject();
                    // Each friend here has only its id, while Graph's /me/friends lists each
                    // friend with name as well as id.
                    friend.addProperty("id", facebookId);
                    data.add(friend);
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        // The answer holds data alone; Graph's /me/friends also adds paging and a summary with
        // total_count.
        return answer;
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject profiles(String kind, JsonObject... items) {
        JsonArray list = new JsonArray();
        Arrays.stream(items).forEach(list::add);
        JsonObject response = new JsonObject();
        response.add(kind, list);
        JsonObject envelope = new JsonObject();
        envelope.add("response", response);
        return envelope;
    }

    /** The FeedResponse envelope: {"response":{"activities":[post]}}. */
    private static JsonObject feed(JsonObject post) {
        return profiles("activities", post);
    }

    private static JsonObject eligible(boolean eligible, String reasonIfNot) {
        JsonObject eligibility = new JsonObject();
        eligibility.addProperty("eligible", eligible);
        eligibility.addProperty("shortReason", eligible ? null : reasonIfNot);
        return eligibility;
    }

    /** Id, name and pictures of a user, community or team. */
    private static JsonObject named(JsonObject item) {
        JsonObject micro = new JsonObject();
        micro.addProperty("id", str(item, "id"));
        micro.addProperty("name", str(item, "name"));
        micro.add("imageSizes", arr(item, "imageSizes").deepCopy());
        return micro;
    }

    private static JsonObject emptyMicro() {
        JsonObject micro = new JsonObject();
        micro.addProperty("id", "");
        micro.addProperty("name", "");
        return micro;
    }

    /** A copy without the keys that stay on the server. */
    private static JsonObject strip(JsonObject object) {
        JsonObject copy = object.deepCopy();
        PRIVATE_KEYS.forEach(copy::remove);
        return copy;
    }

    private static void requireOwn(boolean own) {
        if (!own) {
            throw new ApiError(403, "only the post's author can do that");
        }
    }

    private static String required(Map<String, String> fields, String name) {
        String value = fields.get(name);
        if (value == null || value.isBlank()) {
            throw new ApiError(400, name + " is missing");
        }
        return value;
    }

    private JsonObject need(String kind, String id) {
        if (id == null || id.isEmpty()) {
            throw new ApiError(400, "no id given for " + kind);
        }
        JsonObject found = find(kind, id);
        if (found == null) {
            throw new ApiError(404, "no such item in " + kind + ": " + id);
        }
        return found;
    }

    private JsonObject find(String kind, String id) {
        for (JsonObject item : all(kind)) {
            if (id != null && id.equals(str(item, "id"))) {
                return item;
            }
        }
        return null;
    }

    private JsonObject comment(JsonObject post, String commentId) {
        for (JsonObject comment : list(arr(post, "comments"))) {
            if (commentId.equals(str(comment, "id"))) {
                return comment;
            }
        }
        throw new ApiError(404, "no such comment: " + commentId);
    }

    private List<JsonObject> all(String kind) {
        return list(arr(state, kind));
    }

    private static List<JsonObject> list(JsonArray array) {
        List<JsonObject> items = new ArrayList<>();
        array.forEach(element -> items.add(element.getAsJsonObject()));
        return items;
    }

    private static boolean follows(JsonObject user, JsonObject other) {
        return arr(user, "following").contains(new JsonPrimitive(str(other, "id")));
    }

    private static String status(JsonObject community, String userId) {
        String status = str(obj(community, "members"), userId);
        return status == null ? "" : status;
    }

    private static boolean isMember(String status) {
        return status.equals("ManuallyJoined") || status.equals("AutoJoined");
    }

    private static int count(JsonObject user, String pinId) {
        JsonElement record = obj(user, "pins").get(pinId);
        return record != null && record.getAsJsonObject().has("count") ? record.getAsJsonObject().get("count").getAsInt() : 0;
    }

    private static List<String> ids(JsonArray array) {
        List<String> ids = new ArrayList<>();
        array.forEach(element -> ids.add(element.getAsString()));
        return ids;
    }

    private static List<String> split(String values) {
        List<String> list = new ArrayList<>();
        for (String value : values == null ? new String[0] : values.split(",")) {
            if (!value.trim().isEmpty()) {
                list.add(value.trim());
            }
        }
        return list;
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean bool(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    private static JsonArray arr(JsonObject object, String key) {
        if (!(object.get(key) instanceof JsonArray)) {
            object.add(key, new JsonArray());
        }
        return object.getAsJsonArray(key);
    }

    private static JsonObject obj(JsonObject object, String key) {
        if (!(object.get(key) instanceof JsonObject)) {
            object.add(key, new JsonObject());
        }
        return object.getAsJsonObject(key);
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }
}
