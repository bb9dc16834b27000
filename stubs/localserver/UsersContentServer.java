/*
 * Stand-in for the users' gallery server (part of LocalServer): the *.py scripts that UsersContentDownloadingService,
 * the viewer and the ranking call. Uploads are stored and listed back, likes counted, deletions and reports applied,
 * the ranking ordered by likes; every signed call is checked with the app's own hash.
 */
package localserver;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsersContentServer {

    /** One published photo; modified is the server time of its last change (read by getPhotosPart.py). */
    public static class Photo {
        public int id;
        public String authorHash;
        public String name;
        public int categoryId;
        public int likesCount;
        public boolean accepted;
        public boolean deleted;
        public String publishDatetime;
        public String modified;
        public byte[] bytes;
        public final List<Integer> reports = new ArrayList<Integer>();
    }

    public final Map<Integer, String> categories = new LinkedHashMap<Integer, String>();
    public final Map<Integer, Photo> photos = new LinkedHashMap<Integer, Photo>();
    /** authorHash -> {name, photoUri}, registered by getAuthorRanks.py. */
    public final Map<String, String[]> authors = new LinkedHashMap<String, String[]>();
    private int nextId = 1;
    private long clock;

    private static String sign(String data) {
        return InferenceServer.hash("<SIGNING_SALT_PREFIX>" + data + "<SIGNING_SALT_SUFFIX>");
    }

    /** Server time, strictly increasing so that every change sorts after the sync that came before it. */
    private synchronized String now() {
        clock = Math.max(clock + 1000, System.currentTimeMillis());
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(clock));
    }

    public synchronized void addCategory(int id, String name) {
        categories.put(id, name);
    }

    synchronized Object[] handle(String script, Map<String, String> q, byte[] body) throws Exception {
        if (script.equals("currentDatetime.py")) {
            return ok(now());
        }
        String signed;
        if (script.equals("getCategories.py") || script.equals("getPhotosPart.py")) {
            signed = q.get("modifyDatetime");
        } else if (script.equals("getAuthor.py")) {
            signed = q.get("authorHash");
        } else if (script.equals("getAuthorRanks.py")) {
            signed = q.get("author") + q.get("name") + q.get("photoUri");
        } else if (script.equals("addPhoto.py")) {
            signed = q.get("author") + q.get("name");
        } else {
            signed = q.get("id");
        }
        if (signed == null || !sign(signed).equals(q.get("h"))) {
            return new Object[]{403, "wrong signature"};
        }
        if (script.equals("getCategories.py")) {
            JSONArray result = new JSONArray();
            for (Map.Entry<Integer, String> category : categories.entrySet()) {
                result.put(new JSONObject().put("id", category.getKey()).put("name", category.getValue()));
            }
            return ok(result.toString());
        }
        if (script.equals("getPhotosPart.py")) {
            return ok(photosPart(q.get("modifyDatetime"), Integer.parseInt(q.get("start")), Integer.parseInt(q.get("size"))));
        }
        if (script.equals("getAuthor.py")) {
            JSONArray result = new JSONArray();
            String hash = q.get("authorHash");
            if (authors.containsKey(hash)) {
                result.put(authorJson(hash));
            }
            return ok(result.toString());
        }
        if (script.equals("getAuthorRanks.py")) {
            authors.put(q.get("author"), new String[]{q.get("name"), q.get("photoUri")});
            return ok(ranking(q.get("author")));
        }
        if (script.equals("addPhoto.py")) {
            Photo photo = new Photo();
            photo.id = nextId++;
            photo.authorHash = q.get("author");
            photo.name = q.get("name");
            photo.categoryId = Integer.parseInt(q.get("categoryId"));
            photo.accepted = "1".equals(q.get("accepted"));
            photo.bytes = body;
            photo.publishDatetime = photo.modified = now();
            photos.put(photo.id, photo);
            return ok("ok");
        }
        Photo photo = photos.get(Integer.parseInt(q.get("id")));
        if (photo == null || photo.deleted) {
            return new Object[]{404, "no such photo"};
        }
        if (script.equals("photo.py") || script.equals("thumb.py")) {
            return new Object[]{200, photo.bytes};
        }
        if (script.equals("like.py")) {
            photo.likesCount++;
        } else if (script.equals("delete.py")) {
            if (q.get("author") == null || !InferenceServer.hash(q.get("author")).equalsIgnoreCase(photo.authorHash)) {
                return new Object[]{403, "not the author"};
            }
            photo.deleted = true;
        } else if (script.equals("report.py")) {
            photo.reports.add(Integer.parseInt(q.get("issue")));
        } else {
            return new Object[]{404, "unknown script"};
        }
        photo.modified = now();
        return ok("ok");
    }

    private String photosPart(String since, int start, int size) throws Exception {
        List<Photo> changed = new ArrayList<Photo>();
        for (Photo photo : photos.values()) {
            if (photo.modified.compareTo(since) >= 0) {
                changed.add(photo);
            }
        }
        JSONArray result = new JSONArray();
        for (int i = start; i < changed.size() && i < start + size; i++) {
            Photo photo = changed.get(i);
            result.put(new JSONObject().put("id", photo.id).put("authorHash", photo.authorHash)
                    .put("name", photo.name).put("categoryId", photo.categoryId).put("likesCount", photo.likesCount)
                    .put("important", 0).put("publishDatetime", photo.publishDatetime)
                    .put("blocked", 0).put("deleted", photo.deleted ? 1 : 0));
        }
        return result.toString();
    }

    private int likesOf(String authorHash) {
        int likes = 0;
        for (Photo photo : photos.values()) {
            if (!photo.deleted && authorHash.equalsIgnoreCase(photo.authorHash)) {
                likes += photo.likesCount;
            }
        }
        return likes;
    }

    private JSONObject authorJson(String hash) throws Exception {
        String[] author = authors.get(hash);
        return new JSONObject().put("name", author[0]).put("photoUri", author[1])
                .put("allLikesCount", likesOf(hash)).put("authorHash", hash);
    }

    private String ranking(String me) throws Exception {
        List<String> hashes = new ArrayList<String>(authors.keySet());
        Collections.sort(hashes, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return likesOf(b) - likesOf(a);
            }
        });
        JSONArray result = new JSONArray();
        for (int i = 0; i < hashes.size(); i++) {
            result.put(authorJson(hashes.get(i)).put("rank", i + 1).put("me", hashes.get(i).equals(me) ? 1 : 0));
        }
        return result.toString();
    }

    private static Object[] ok(String text) {
        return new Object[]{200, text.getBytes(StandardCharsets.UTF_8)};
    }
}
