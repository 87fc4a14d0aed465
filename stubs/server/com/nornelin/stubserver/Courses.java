/*
 * Stand-in for the app's backend: the course part of the stub server. Serves the sections read
 * from data/content.json, keeps each user's saved records (Point, Progress, Favourite,
 * Certificate), works out the wallets from them, and packs a section's media into the offline zip.
 */
package com.nornelin.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelin.stubserver.Accounts.Account;
import com.nornelin.stubserver.StubServer.Reply;
import com.nornelin.stubserver.StubServer.Request;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Content is read once in the constructor and never changed afterwards, while records grow with
 * each save; the methods that touch records or nodes are synchronized on this object, so saves and
 * reads do not interleave.
 */
final class Courses {

    private static final Gson GSON = new Gson();
    /**
     * Matches "/data/" followed by anything up to a quote, whitespace, angle bracket, parenthesis
     * or backslash. A path inside an HTML attribute or a JSON-escaped string therefore ends at its
     * closing \" or quote: src=\"/data/a1/hello.png\" gives "/data/a1/hello.png".
     */
    private static final Pattern MEDIA = Pattern.compile("/data/[^\"'\\s<>()\\\\]+");
    /**
     * These are the spellings records are stored with: saveUserCourse maps the request's type onto
     * one of them ignoring case, and find and walletsOf then compare with equals.
     */
    private static final String[] TYPES = {"Point", "Progress", "Favourite", "Certificate"};

    /** A saved record, in the shape of the app's UserCourse. */
    static final class UserCourse {
        /**
         * Field names are the JSON keys, since Gson serializes fields by name.
         */
        int UserCourseId, UserId, CourseId, KeyValue, DataValue;
        String Type, CreatedOn;
    }

    /** In the shape of the app's Wallet. */
    static final class Wallet {
        /**
         * Status starts at 1 and nothing here changes it.
         */
        int WalletId, Balance, CourseId, UserId, Status = 1;
        String Description = "", Type, CreatedOn, ModifiedOn, MetaData, Name, AvatarUrl;
    }

    private final File media;
    private final String baseUrl;
    private final Accounts accounts;
    /**
     * Courses keyed by CourseId, kept in file order.
     */
    private final Map<Integer, JsonObject> courses = new LinkedHashMap<>();
    /**
     * Only top-level sections; lectures and items hang under them as Children.
     */
    private final List<JsonObject> sections = new ArrayList<>();
    /** Every section, lecture and item by its SectionId. */
    private final Map<Integer, JsonObject> nodes = new HashMap<>();
    /**
     * Returned exactly as read from the file.
     */
    private final JsonArray products;
    /**
     * Records of every user in one list; each lookup scans it.
     */
    private final List<UserCourse> records = new ArrayList<>();
    /**
     * Ids are never reused, even after a Favourite is removed.
     */
    private int nextRecord = 1;

    Courses(File dataDir, String baseUrl, Accounts accounts) throws IOException {
        // Every File that file() builds starts with this path, which offlineMedia strips to name
        // zip entries.
        this.media = new File(dataDir, "media").getCanonicalFile();
        this.baseUrl = baseUrl;
        this.accounts = accounts;
        JsonObject root;
        try (Reader in = new InputStreamReader(new FileInputStream(new File(dataDir, "content.json")), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(in).getAsJsonObject();
        }
        for (JsonElement c : root.getAsJsonArray("Courses")) {
            courses.put(c.getAsJsonObject().get("CourseId").getAsInt(), c.getAsJsonObject());
        }
        for (JsonElement s : root.getAsJsonArray("Sections")) {
            JsonObject o = s.getAsJsonObject();
            // Top-level sections get ParentId 0; their children get the parent's SectionId.
            fill(o, o.get("CourseId").getAsInt(), 0);
            sections.add(o);
        }
        // List.sort is stable, so sections with equal SortOrder stay in file order.
        sections.sort((a, b) -> a.get("SortOrder").getAsInt() - b.get("SortOrder").getAsInt());
        products = root.getAsJsonArray("Products");
    }

    /**
     * Gives a node its CourseId, ParentId and Count from where it sits in the file, and turns a
     * MetaData object into the JSON string the app's models hold.
     */
    private void fill(JsonObject node, int courseId, int parentId) {
        int id = node.get("SectionId").getAsInt();
        node.addProperty("CourseId", courseId);
        node.addProperty("ParentId", parentId);
        // An object such as {"a":1} is replaced by the string "{\"a\":1}"; MetaData that is
        // already a string is left as it is.
        if (node.has("MetaData") && node.get("MetaData").isJsonObject()) {
            node.addProperty("MetaData", node.get("MetaData").toString());
        }
        if (!node.has("Status")) {
            node.addProperty("Status", 0);
        }
        if (!node.has("SectionMetas")) {
            node.addProperty("SectionMetas", "");
        }
        JsonArray children = node.has("Children") ? node.getAsJsonArray("Children") : new JsonArray();
        for (JsonElement c : children) {
            fill(c.getAsJsonObject(), courseId, id);
        }
        // Count is the number of direct children only: a section with 3 lectures of 2 items each
        // gets Count 3.
        node.addProperty("Count", children.size());
        // Children are stored before their parent; when two nodes share a SectionId, the one
        // filled last wins.
        nodes.put(id, node);
    }

    /** courseId and type ("" = every section but the "Video" ones); Status = the user's Progress. */
    synchronized Reply sections(Request r, Account user) {
        Integer course = r.getInt("courseId");
        if (course == null) {
            return Reply.error(400, "Thiếu mã khóa học.", "InvalidRequest");
        }
        String type = r.get("type");
        JsonArray out = new JsonArray();
        for (JsonObject s : sections) {
            String t = s.get("Type").getAsString();
            // Type is matched ignoring case, so "quiz" finds "Quiz"; an empty type keeps every
            // type except Video.
            if (s.get("CourseId").getAsInt() == course && (type.isEmpty() ? !t.equalsIgnoreCase("Video") : t.equalsIgnoreCase(type))) {
                // The copy keeps the per-user Status out of the shared node.
                JsonObject copy = s.deepCopy();
                // Progress records are keyed by the section's SectionId; a guest always gets 0.
                UserCourse p = user == null ? null : find(user.id, course, "Progress", s.get("SectionId").getAsInt());
                copy.addProperty("Status", p == null ? 0 : p.DataValue);
                out.add(copy);
            }
        }
        return Reply.json(out);
    }

    /** {"User", "UserCourses" (of courseId, or all), "Course", "Wallets"} for the token's user. */
    synchronized Reply userCourses(Request r, Account user) {
        // Without courseId, every record of the user is returned, and Course becomes null because
        // no key matches null.
        Integer course = r.getInt("courseId");
        JsonObject u = new JsonObject();
        // A guest gets UserId -99, empty strings and no records or wallets.
        u.addProperty("UserId", user == null ? -99 : user.id);
        u.addProperty("UserName", user == null ? "" : user.userName);
        u.addProperty("Name", user == null ? "" : user.name());
        u.addProperty("AvatarUrl", user == null ? "" : user.avatar());
        u.addProperty("CDN", baseUrl);
        u.addProperty("IsAuthenticated", user != null);
        List<UserCourse> mine = new ArrayList<>();
        for (UserCourse rec : records) {
            if (user != null && rec.UserId == user.id && (course == null || rec.CourseId == course)) {
                mine.add(rec);
            }
        }
        JsonObject o = new JsonObject();
        o.add("User", u);
        o.add("UserCourses", GSON.toJsonTree(mine));
        JsonElement c = JsonNull.INSTANCE;
        if (courses.containsKey(course)) {
            JsonObject copy = courses.get(course).deepCopy();
            // A purchase is never paid here (the shop answers unpaid), so no course is subscribed.
            copy.addProperty("IsSubscription", false);
            c = copy;
        }
        o.add("Course", c);
        o.add("Wallets", GSON.toJsonTree(user == null ? new ArrayList<Wallet>() : walletsOf(user.id)));
        return Reply.json(o);
    }

    /** courseId, key, value, type: keeps the record; a Favourite of value 0 is removed. */
    synchronized Reply saveUserCourse(Request r) {
        // Unlike sections and userCourses, the token is checked here rather than taking the user
        // as an argument.
        Account user = accounts.user(r);
        if (user == null) {
            return accounts.refused(r);
        }
        String type = null;
        for (String t : TYPES) {
            if (t.equalsIgnoreCase(r.get("type"))) {
                type = t;
            }
        }
        // Any missing or non-numeric value gives null and so the 400 reply.
        Integer course = r.getInt("courseId"), key = r.getInt("key"), value = r.getInt("value");
        if (type == null || course == null || key == null || value == null) {
            return Reply.error(400, "Dữ liệu không hợp lệ.", "InvalidRequest");
        }
        // key may name any section, lecture or item, of any course; only that it exists is
        // checked.
        if (!courses.containsKey(course) || !nodes.containsKey(key)) {
            return Reply.error(404, "Không tìm thấy bài học.", "NotFound");
        }
        // There is at most one record per user, course, type and key: saving again overwrites
        // DataValue but keeps the id and CreatedOn.
        UserCourse rec = find(user.id, course, type, key);
        if (rec == null) {
            rec = new UserCourse();
            rec.UserCourseId = nextRecord++;
            rec.UserId = user.id;
            rec.CourseId = course;
            rec.KeyValue = key;
            rec.Type = type;
            rec.CreatedOn = Accounts.date(System.currentTimeMillis());
            records.add(rec);
        }
        rec.DataValue = value;
        if (type.equals("Favourite") && value == 0) {
            // The reply still carries the removed record, with DataValue 0.
            records.remove(rec);
        }
        return Reply.json(rec);
    }

    /** Filters userId, courseId, type, courseType; sort=Balance puts the highest first. */
    synchronized Reply wallets(Request r) {
        // No token is needed, so any user's wallets can be listed; each filter that is absent lets
        // everything through.
        Integer userId = r.getInt("userId"), course = r.getInt("courseId");
        String type = r.get("type"), courseType = r.get("courseType");
        List<Wallet> out = new ArrayList<>();
        for (Wallet w : walletsOf(null)) {
            JsonObject c = courses.get(w.CourseId);
            if ((userId == null || w.UserId == userId) && (course == null || w.CourseId == course)
                    && (type.isEmpty() || type.equalsIgnoreCase(w.Type))
                    && (courseType.isEmpty() || c != null && courseType.equalsIgnoreCase(c.get("Type").getAsString()))) {
                out.add(w);
            }
        }
        if (r.get("sort").equalsIgnoreCase("Balance")) {
            // Descending order: balances 5 and 12 come out as 12, 5.
            out.sort((a, b) -> b.Balance - a.Balance);
        }
        return Reply.json(out);
    }

    /**
     * One Point wallet per user and course, its Balance the sum of the saved points, and one
     * Certificate wallet per certificate, its Balance the item id saved with it.
     */
    private List<Wallet> walletsOf(Integer userId) {
        // A null userId gathers the wallets of every user.
        List<Wallet> out = new ArrayList<>();
        Map<String, Wallet> points = new HashMap<>();
        for (UserCourse rec : records) {
            if (userId != null && rec.UserId != userId) {
                continue;
            }
            if (rec.Type.equals("Point")) {
                // Keyed by "userId:courseId", for example "1001:3".
                Wallet w = points.get(rec.UserId + ":" + rec.CourseId);
                if (w == null) {
                    JsonObject c = courses.get(rec.CourseId);
                    // WalletId is UserId*100+CourseId, so user 1001 in course 3 gets 100103. The
                    // course exists because saveUserCourse accepts only known courses.
                    w = wallet(rec, "Point", rec.UserId * 100 + rec.CourseId, c.get("Name").getAsString());
                    points.put(rec.UserId + ":" + rec.CourseId, w);
                    out.add(w);
                }
                // One Point record is kept per key, so each key's latest score counts once:
                // records of 4 and 6 give Balance 10. ModifiedOn ends as the CreatedOn of the last
                // Point record in list order.
                w.Balance += rec.DataValue;
                w.ModifiedOn = rec.CreatedOn;
            } else if (rec.Type.equals("Certificate")) {
                // WalletId is 1000000 + UserCourseId, so record 7 gives 1000007; the name is ""
                // when the key names no node.
                Wallet w = wallet(rec, "Certificate", 1000000 + rec.UserCourseId, "Chứng chỉ: " + name(rec.KeyValue));
                w.Balance = rec.DataValue;
                out.add(w);
            }
        }
        return out;
    }

    private Wallet wallet(UserCourse rec, String type, int id, String meta) {
        // Accounts are never removed, so the record's user is found.
        Account a = accounts.byId(rec.UserId);
        Wallet w = new Wallet();
        w.WalletId = id;
        w.UserId = rec.UserId;
        w.CourseId = rec.CourseId;
        w.Type = type;
        w.CreatedOn = rec.CreatedOn;
        w.ModifiedOn = rec.CreatedOn;
        w.MetaData = meta;
        w.Name = a.name();
        // A relative avatar such as "/data/avatar.png" is prefixed with baseUrl; a full http one
        // is kept as it is.
        w.AvatarUrl = a.avatar().startsWith("http") ? a.avatar() : baseUrl + a.avatar();
        return w;
    }

    /** The user's subscriptions: none, since no purchase is ever paid here. */
    Reply subscriptions(Request r) {
        // Not synchronized, since it reads only accounts, whose methods lock on their own.
        return accounts.user(r) == null ? accounts.refused(r) : Reply.json(new JsonArray());
    }

    /** Refuses every activation code. */
    Reply verifyCode(Request r) {
        if (accounts.user(r) == null) {
            return accounts.refused(r);
        }
        // An empty code and any other code get different error codes, but both are refused.
        return r.get("code").isEmpty() ? Reply.error(400, "Bạn chưa nhập mã kích hoạt.", "InvalidRequest")
                : Reply.error(400, "Mã kích hoạt không hợp lệ.", "InvalidCode");
    }

    Reply products() {
        return Reply.json(products);
    }

    /** Status 1 with the newest media time as LastUpdateTime "/Date(ms)/", or Status 0. */
    synchronized Reply offlineMediaInfo(Request r) {
        JsonObject s = section(r);
        List<File> files = s == null ? Collections.<File>emptyList() : mediaOf(s);
        JsonObject o = new JsonObject();
        if (files.isEmpty()) {
            o.addProperty("Status", 0);
            o.addProperty("Message", s == null ? "Không tìm thấy bài học." : "Bài học chưa có dữ liệu ngoại tuyến.");
            return Reply.json(o);
        }
        // Files modified at 1000 and 2500 ms give "/Date(2500)/".
        long last = 0;
        for (File f : files) {
            last = Math.max(last, f.lastModified());
        }
        o.addProperty("Status", 1);
        o.addProperty("Message", "");
        // Points at the route that offlineMedia answers for the same section.
        o.addProperty("FileUrl", baseUrl + "/hoc/offline/GetOfflineMedia?courseId=" + s.get("CourseId").getAsInt()
                + "&sectionId=" + s.get("SectionId").getAsInt());
        o.addProperty("LastUpdateTime", Accounts.date(last));
        return Reply.json(o);
    }

    /** A zip of every media file the section names, entries rooted like "data/a1/hello.mp3". */
    synchronized Reply offlineMedia(Request r) throws IOException {
        JsonObject s = section(r);
        List<File> files = s == null ? Collections.<File>emptyList() : mediaOf(s);
        if (files.isEmpty()) {
            return Reply.error(404, "Không tìm thấy dữ liệu ngoại tuyến.", "NotFound");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole zip is built in memory before it is replied.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File f : files) {
                // Strips the media folder and its separator, so media/a1/hello.mp3 becomes
                // "data/a1/hello.mp3", the section's "/data/a1/hello.mp3" without its leading
                // slash.
                ZipEntry e = new ZipEntry("data/" + f.getPath().substring(media.getPath().length() + 1).replace(File.separatorChar, '/'));
                e.setTime(f.lastModified());
                zip.putNextEntry(e);
                Files.copy(f.toPath(), zip);
                zip.closeEntry();
            }
        }
        return new Reply(200, "application/zip", bytes.toByteArray(), false);
    }

    private JsonObject section(Request r) {
        // A missing sectionId gives null, and nodes.get(null) is null. A lecture or item is found
        // in nodes but is not a top-level section, so it gives null too.
        JsonObject s = nodes.get(r.getInt("sectionId"));
        return sections.contains(s) ? s : null;
    }

    private List<File> mediaOf(JsonObject section) {
        // The whole section text is scanned, children and MetaData strings included; the set drops
        // repeated paths and keeps first-seen order.
        Set<File> files = new LinkedHashSet<>();
        Matcher m = MEDIA.matcher(section.toString());
        while (m.find()) {
            File f = file(m.group());
            if (f != null) {
                files.add(f);
            }
        }
        return new ArrayList<>(files);
    }

    /** The file under data/media for a "/data/..." path, or null when there is none. */
    private File file(String path) {
        // "/data/a1/hello.mp3" resolves to media/a1/hello.mp3; a folder or a missing file gives
        // null.
        File f = new File(media, path.substring("/data/".length()));
        return f.isFile() ? f : null;
    }

    Reply media(String path) throws IOException {
        File f = file(path);
        if (f == null) {
            return Reply.error(404, "Không tìm thấy " + path, "NotFound");
        }
        String n = f.getName();
        // Only .png, .mp3 and .mp4 get their own content type; anything else is served as raw
        // bytes.
        String type = n.endsWith(".png") ? "image/png" : n.endsWith(".mp3") ? "audio/mpeg"
                : n.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        return new Reply(200, type, Files.readAllBytes(f.toPath()), false);
    }

    private UserCourse find(int userId, int course, String type, int key) {
        for (UserCourse rec : records) {
            // Type is compared exactly, so callers pass one of the TYPES spellings.
            if (rec.UserId == userId && rec.CourseId == course && rec.Type.equals(type) && rec.KeyValue == key) {
                return rec;
            }
        }
        return null;
    }

    private String name(int sectionId) {
        JsonObject n = nodes.get(sectionId);
        // An unknown id gives "".
        return n == null ? "" : n.get("Name").getAsString();
    }
}
