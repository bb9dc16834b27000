/*
 * Synchronises user-shared photos between the local PhotoDatabase and a server as a WorkManager
 * worker. startWork starts a thread that first pushes pending local changes (uploads, likes,
 * deletions). Next, if a photo was uploaded or the content helper reports an update is due, and no
 * other download is running, it pulls categories and pages of photos changed since the stored
 * last-update time. Reports are sent last. Every request URL carries an h parameter, a hash built
 * by the sign helpers from the salted request values. fetchUrl performs the GET and returns the
 * body. Failures on single items are logged and skipped, so the remaining items still go through.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcelable;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;
import com.mobile.bizo.common.ContentManager;
import com.mobile.bizo.common.ViewUtils;
import com.mobile.bizo.common.StringUtils;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.content.ContentBase;
import com.mobile.bizo.content.ContentDownloadingService;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersContentDownloadingService extends ContentDownloadingService {

    public static final int STATUS_SUCCESS = 0;

    /**
     * Charset handed to URLEncoder when escaping query values.
     */
    private static final String CHARSET_NAME = "UTF-8";

    private static final String KEY_ID = "id";
    private static final String KEY_AUTHOR_HASH = "authorHash";
    private static final String KEY_NAME = "name";
    private static final String KEY_CATEGORY_ID = "categoryId";
    private static final String KEY_LIKES_COUNT = "likesCount";
    private static final String KEY_PUBLISH_DATETIME = "publishDatetime";
    private static final String KEY_IMPORTANT = "important";
    private static final String KEY_BLOCKED = "blocked";
    private static final String KEY_DELETED = "deleted";

    private static final String CATEGORY_KEY_ID = "id";
    private static final String CATEGORY_KEY_NAME = "name";

    private static final String RANK_KEY = "rank";
    private static final String RANKING_KEY_NAME = "name";
    private static final String PHOTO_URI_KEY = "photoUri";
    private static final String ALL_LIKES_COUNT_KEY = "allLikesCount";
    private static final String RANKING_AUTHOR_HASH_KEY = "authorHash";

    private static final String ME_KEY = "me";

    /**
     * Page size for photo downloads; paging stops once a page returns fewer items than this.
     */
    private static final int PAGE_SIZE = 2000;
    /**
     * Pixel budget for uploads, 921,600 pixels (1024 × 900); encodePhoto picks its power-of-two
     * sample size from this.
     */
    private static final int MAX_PIXELS = 1024 * 900;
    /**
     * Compression quality on the 0–100 scale of Bitmap.compress; lossless formats such as PNG
     * ignore it.
     */
    private static final int PHOTO_QUALITY = 80;

    public UsersContentDownloadingService(Context context, WorkerParameters workerParams){
        super(context,workerParams);
    }

    @Override
    protected Parcelable.Creator<? extends ContentBase> getCreator() {
        return UsersContentWorkConfig.CREATOR;
    }

    /**
     * The signature covers only the id, so a given id always produces the same URL, e.g. id 42
     * gives <base>/photo.py?id=42&h=<hash of "42" with salt>.
     */
    public static String photoUrl(TattooLibraryApp app,int id) {
        return String.format(Locale.US, "%s/%s?id=%s&h=%s", getBaseUrl(app), "photo.py", String.valueOf(id), signId(id));
    }

    public static String thumbUrl(TattooLibraryApp app,int id) {
        return String.format(Locale.US, "%s/%s?id=%s&h=%s", getBaseUrl(app), "thumb.py", String.valueOf(id), signId(id));
    }

    public static String categoryIconUrl(TattooLibraryApp app,int id) {
        return String.format(Locale.US, "%s/%s?id=%s&h=%s", getBaseUrl(app), "categoryIcon.py", String.valueOf(id), signId(id));
    }

    /**
     * Returns the first element of the server's JSON array as an AuthorInfo with rank -1 and me
     * false, or null for an empty array. Network and parse errors are rethrown as
     * RuntimeException, so callers must catch them.
     */
    public static AuthorInfo fetchAuthor(TattooLibraryApp app, String authorHash) {
        String url = String.format(Locale.US, "%s/%s?authorHash=%s&h=%s", getBaseUrl(app), "getAuthor.py", authorHash, signValue(authorHash));

        String data;
        try {
            data = fetchUrl(url);
        } catch (IOException e) {
            throw new RuntimeException("Error while obtaining author from server", e);
        }

        try {
            JSONArray json = new JSONArray(data);
            if (json.length() > 0) {
                JSONObject obj = json.getJSONObject(0);

                String name = obj.getString(KEY_NAME);
                String photoUri = obj.getString(PHOTO_URI_KEY);
                int allLikesCount = obj.getInt(ALL_LIKES_COUNT_KEY);
                String aHash = obj.getString(RANKING_AUTHOR_HASH_KEY);

                return new AuthorInfo(-1, name, photoUri, allLikesCount, aHash, false);
            }

            return null;
        } catch (JSONException e) {
            throw new RuntimeException("Error while parsing author info", e);
        }
    }

    /**
     * The hash is taken over the three raw values concatenated, before URL encoding, while the URL
     * carries the encoded forms. Entries keep the server's order; me is true only when the
     * optional "me" field is a positive integer.
     */
    public static ArrayList<AuthorInfo> fetchRanking(TattooLibraryApp app,String authorHash, String authorName, String authorPhotoUri) {
        String data;
        try {
            // URLEncoder.encode with a named charset can throw UnsupportedEncodingException, an
            // IOException, so it lands in the same catch as network errors.
            String signCode = signTriple(authorHash, authorName, authorPhotoUri);
            String encodedAuthorHash = URLEncoder.encode(authorHash, CHARSET_NAME);
            String encodedName = URLEncoder.encode(authorName, CHARSET_NAME);
            String encodedPhotoUri = URLEncoder.encode(authorPhotoUri, CHARSET_NAME);
            String url = String.format(Locale.US, "%s/%s?author=%s&name=%s&photoUri=%s&h=%s", getBaseUrl(app),
                    "getAuthorRanks.py", encodedAuthorHash, encodedName, encodedPhotoUri, signCode);

            data = fetchUrl(url);
        } catch (IOException e) {
            throw new RuntimeException("Error while obtaining ranking from server", e);
        }

        try {
            JSONArray json = new JSONArray(data);

            ArrayList<AuthorInfo> result = new ArrayList<>(json.length());

            for (int i = 0; i < json.length(); i++) {
                JSONObject obj = json.getJSONObject(i);

                int rank = obj.getInt(RANK_KEY);
                String name = obj.getString(RANKING_KEY_NAME);
                String photoUri = obj.getString(PHOTO_URI_KEY);
                int allLikesCount = obj.getInt(ALL_LIKES_COUNT_KEY);
                String aHash = obj.getString(RANKING_AUTHOR_HASH_KEY);
                boolean me = obj.optInt(ME_KEY, 0) > 0;

                result.add(new AuthorInfo(rank, name, photoUri, allLikesCount, aHash, me));
            }

            return result;
        } catch (JSONException e) {
            throw new RuntimeException("Error while parsing ranking info", e);
        }
    }

    /**
     * Requests one page of photos modified since modifyDatetime, beginning at offset start. Every
     * field except deleted is read with a get method, so a single record missing any of them
     * throws and the whole page fails. Flags arrive as integers where any value above 0 means
     * true.
     */
    protected List<UsersContentItem> fetchPhotos(String modifyDatetime, int start, int size) throws RuntimeException {
        String data;
        try {
            String encodedModifyDatetime = URLEncoder.encode(modifyDatetime, CHARSET_NAME);
            // The signature covers only the raw modifyDatetime, not start or size, so every page
            // of one pull carries the same h value.
            String url = String.format(Locale.US, "%s/%s?modifyDatetime=%s&start=%d&size=%d&h=%s", getServerUrl(),
                    "getPhotosPart.py", encodedModifyDatetime, start, size, signRequest(modifyDatetime));

            Logger.debug("UsersContentDownloadingService","url=" + url);
            data = fetchUrl(url);
        } catch (IOException e) {
            throw new RuntimeException("Error while obtaining photos info from server", e);
        }

        try {
            JSONArray json = new JSONArray(data);
            List<UsersContentItem> result = new ArrayList<UsersContentItem>(json.length());

            for (int i = 0; i < json.length(); i++) {
                JSONObject obj = json.getJSONObject(i);

                int id = obj.getInt(KEY_ID);
                String authorHash = obj.getString(KEY_AUTHOR_HASH);
                String name = obj.getString(KEY_NAME);
                int categoryId = obj.getInt(KEY_CATEGORY_ID);
                int likesCount = obj.getInt(KEY_LIKES_COUNT);
                boolean important = obj.getInt(KEY_IMPORTANT) > 0;
                String publishDatetime = obj.getString(KEY_PUBLISH_DATETIME);
                boolean blocked = obj.getInt(KEY_BLOCKED) > 0;
                boolean deleted = obj.optInt(KEY_DELETED, 0) > 0;

                result.add(new UsersContentItem(id, authorHash, name, categoryId, likesCount, important,
                        publishDatetime, blocked, deleted));
            }

            return result;
        } catch (JSONException e) {
            throw new RuntimeException("Error while parsing photos info", e);
        }
    }

    /**
     * Uses the same signed-datetime request as fetchPhotos but is not paged, so all changed
     * categories come back in one response.
     */
    protected List<Category> fetchCategories(String modifyDatetime) throws RuntimeException {
        String data;
        try {
            String encodedModifyDatetime = URLEncoder.encode(modifyDatetime, CHARSET_NAME);
            String url = String.format(Locale.US, "%s/%s?modifyDatetime=%s&h=%s", getServerUrl(),
                    "getCategories.py", encodedModifyDatetime, signRequest(modifyDatetime));

            data = fetchUrl(url);
        } catch (IOException e) {
            throw new RuntimeException("Error while obtaining categories info from server", e);
        }

        try {
            JSONArray json = new JSONArray(data);
            List<Category> result = new ArrayList<Category>(json.length());

            for (int i = 0; i < json.length(); i++) {
                JSONObject obj = json.getJSONObject(i);

                int id = obj.getInt(CATEGORY_KEY_ID);
                String name = obj.getString(CATEGORY_KEY_NAME);

                result.add(new Category(id, name));
            }

            return result;
        } catch (JSONException e) {
            throw new RuntimeException("Error while parsing categories info", e);
        }
    }

    /**
     * Returns the body as it arrives, unparsed; startWork later stores it as the next last-update
     * marker.
     */
    protected String fetchServerTime() throws RuntimeException {
        try {
            return fetchUrl(String.format(Locale.US, "%s/%s", getServerUrl(), "currentDatetime.py"));
        } catch (IOException e) {
            throw new RuntimeException("Error while getting current datetime from server", e);
        }
    }
    /**
     * Sends each pending photo as the raw body of a POST, re-encoded by encodePhoto, with its
     * metadata in the query string. Returns how many photos the server answered "ok" for. Those
     * photos are marked uploaded by name, and the rest stay pending for the next run. The
     * signature covers authorHash and name concatenated in raw form.
     */
    protected int uploadPhotos() throws RuntimeException {
        List<PendingUpload> photos;
        try {
            // Failing to read the pending list aborts the whole method with a RuntimeException,
            // unlike failures on single photos, which are only logged.
            photos = getPhotoDatabase().getPendingUploads();
        } catch (Throwable e) {
            throw new RuntimeException("Error while obtaining photos to upload", e);
        }

        int result = 0;

        for (PendingUpload photo : photos) {
            HttpURLConnection conn = null;
            try {
                Context appCtx= getApplicationContext();
                // The application context must be a TattooLibraryApp; the output format for
                // uploads comes from it.
                Bitmap.CompressFormat photoCompressFormat = ((TattooLibraryApp)appCtx).getPhotoCompressFormat();
                // The local path is parsed as a Uri and opened through the ContentResolver inside
                // encodePhoto.
                byte[] imageBytes = encodePhoto(Uri.parse(photo.getLocalPath()), photoCompressFormat);

                String authorHash = photo.getAuthorHash();
                String name = photo.getName();
                String signCode = signPair(authorHash, name);
                String encodedName = URLEncoder.encode(name, CHARSET_NAME);

                // authorHash is placed in the URL as it is, name is URL-encoded, and the accepted
                // flag is sent as 1 or 0.
                String url = String.format(Locale.US, "%s/%s?author=%s&name=%s&categoryId=%d&accepted=%d&h=%s", getServerUrl(),
                        "addPhoto.py", authorHash, encodedName, photo.getCategoryId(), photo.isAccepted() ? 1 : 0, signCode);

                URL obj = new URL(url);
                conn = (HttpURLConnection) obj.openConnection();
                conn.setUseCaches(false);
                // setDoOutput(true) allows writing a request body; the POST method is set
                // explicitly as well.
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");

                DataOutputStream dos = null;
                try {
                    dos = new DataOutputStream(conn.getOutputStream());
                    dos.write(imageBytes);
                    dos.flush();
                } finally {
                    try {
                        if (dos != null)
                            dos.close();
                    } catch (Exception e) {
                    }
                }

                // Reads the reply the same way fetchUrl does, joining lines with "\n", so a
                // one-line "ok" reply compares exactly.
                StringBuffer buffer = new StringBuffer();
                BufferedReader reader = null;
                String data;

                try {
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    boolean first = true;
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (!first)
                            buffer.append("\n");
                        else
                            first = false;
                        buffer.append(line);
                    }
                    data = buffer.toString();
                } finally {
                    try {
                        reader.close();
                    } catch (Exception e) {
                    }
                }

                // Only a literal "ok" (any case) counts as success. Any other body becomes an
                // exception, so the shared catch logs it and the photo stays pending.
                if ("ok".equalsIgnoreCase(data)) {
                    getPhotoDatabase().setUploaded(name, true);
                    result += 1;
                } else {
                    throw new RuntimeException("Error while uploading photo, server returned: " + data);
                }
            } catch (Throwable e) {
                Logger.error("UsersContentDownloadingService", "Error while uploading photo", e);
            } finally {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                }
            }
        }

        return result;
    }

    /**
     * Sends one signed like request per liked photo that has not been sent yet. A photo is marked
     * sent only on an "ok" reply, so failed likes are retried on the next run.
     */
    protected void likePhotos() throws RuntimeException {
        List<UsersContentItem> photos;
        try {
            photos = getPhotoDatabase().getLikedNotSent();
        } catch (Throwable e) {
            throw new RuntimeException("Error while obtaining photos to like", e);
        }

        for (UsersContentItem photo : photos) {
            int photoId = photo.getId();
            try {
                String url = String.format(Locale.US, "%s/%s?id=%s&h=%s", getServerUrl(), "like.py",
                        String.valueOf(photoId), signId(photoId));
                String data = fetchUrl(url);

                if ("ok".equalsIgnoreCase(data)) {
                    getPhotoDatabase().setLikeSended(photoId, true);
                } else {
                    throw new RuntimeException("Error while liking photos, server returned: " + data);
                }
            } catch (Throwable e) {
                Logger.error("UsersContentDownloadingService", "Error while liking photo", e);
            }
        }
    }

    /**
     * The author is URL-encoded and sent with each request, but the signature covers only the
     * photo id. A photo is marked deleted on the server only after an "ok" reply.
     */
    protected void deletePhotos() throws RuntimeException {
        List<PendingDelete> photos;
        try {
            photos = getPhotoDatabase().getRemovedPhotos();
        } catch (Throwable e) {
            throw new RuntimeException("Error while obtaining photos to delete", e);
        }

        for (PendingDelete photo : photos) {
            int photoId = photo.getId();
            try {
                String url = String.format(Locale.US, "%s/%s?id=%s&author=%s&h=%s", getServerUrl(),
                        "delete.py", String.valueOf(photoId), URLEncoder.encode(photo.getAuthor(), CHARSET_NAME), signId(photoId));
                String data = fetchUrl(url);

                if ("ok".equalsIgnoreCase(data)) {
                    getPhotoDatabase().setRemoveDeleted(photoId, true);
                } else {
                    throw new RuntimeException("Error while deleting photos, server returned: " + data);
                }
            } catch (Throwable e) {
                Logger.error("UsersContentDownloadingService", "Error while deleting photo", e);
            }
        }
    }

    /**
     * Sends each stored report with its issue code as an integer. Reports are marked sent only on
     * "ok", and startWork calls this even when the pull was skipped or failed.
     */
    protected void reportPhotos() throws RuntimeException {
        List<UsersContentItem> photos;
        try {
            photos = getPhotoDatabase().getReportedNotSent();
        } catch (Throwable e) {
            throw new RuntimeException("Error while obtaining photos to report", e);
        }

        for (UsersContentItem photo : photos) {
            int photoId = photo.getId();
            try {
                String url = String.format(Locale.US, "%s/%s?id=%s&issue=%d&h=%s", getServerUrl(), "report.py",
                        String.valueOf(photoId), photo.getReportIssue(), signId(photoId));
                String data = fetchUrl(url);

                if ("ok".equalsIgnoreCase(data)) {
                    getPhotoDatabase().setReportSended(photoId, true);
                } else {
                    throw new RuntimeException("Error while reporting photo, server returned: " + data);
                }
            } catch (Throwable e) {
                Logger.error("UsersContentDownloadingService", "Error while reporting photo", e);
            }
        }
    }

    /**
     * Two-pass decode. The first pass reads only the dimensions; the second decodes at a
     * power-of-two sample size chosen against MAX_PIXELS. Example: 4000×3000 is 12,000,000 pixels,
     * /921,600 ≈ 13.02, sqrt ≈ 3.61, log2 ≈ 1.85, floor 1, 2^1 = 2, giving 2000×1500. Because of
     * the floor the result can stay under four times the budget; images at or below the budget get
     * scale 1.
     */
    protected byte[] encodePhoto(Uri photoUri, Bitmap.CompressFormat photoCompressFormat) throws IOException {
        // Decodes image and scales it to reduce memory consumption
        Bitmap bitmap = null;
        InputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            ContentResolver cr = getApplicationContext().getContentResolver();

            // first determine bounds
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;

            in = cr.openInputStream(photoUri);
            BitmapFactory.decodeStream(in, null, opt);

            try {
                in.close();
            } catch (Throwable t) {
            }

            // BitmapFactory leaves outWidth and outHeight at -1 when it cannot read the image
            // header, which the check below catches.
            int width = opt.outWidth, height = opt.outHeight;

            // if can't determine bounds - abort
            if (width <= 0 || height <= 0) {
                throw new RuntimeException("Bitmap decoding has failed");
            }

            int scale = (int) Math.max(1, Math.pow(2, Math.floor(ViewUtils.log2(Math.sqrt((long) (width * height) / (double) MAX_PIXELS)))));
            opt.inJustDecodeBounds = false;
            opt.inSampleSize = scale;

            // now really decode bitmap
            in = cr.openInputStream(photoUri);
            bitmap = BitmapFactory.decodeStream(in, null, opt);

            if (bitmap == null) {
                throw new RuntimeException("Bitmap decoding has failed");
            }

            out = new ByteArrayOutputStream();
            // compress reports failure through its return value rather than an exception, so the
            // false case is turned into an IOException here.
            if (!bitmap.compress(photoCompressFormat, PHOTO_QUALITY, out)) {
                throw new IOException("Bitmap could not be encoded");
            }

            return out.toByteArray();
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }
            try {
                bitmap.recycle();
            } catch (Exception e) {
            }
            try {
                in.close();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Casts the application context to TattooLibraryApp; any other Application class would throw
     * ClassCastException here.
     */
    protected PhotoDatabase getPhotoDatabase() {
        Context appCtx= getApplicationContext();
        TattooLibraryApp app = (TattooLibraryApp)appCtx;
        return app.getPhotoDatabase();
    }

    protected String getServerUrl() {
        return getBaseUrl((TattooLibraryApp) getApplicationContext());
    }

    private static String signRequest(String modifyDatetime) {
        return signSecret(modifyDatetime);
    }

    private static String signPair(String key1, String key2) {
        return signSecret(key1 + key2);
    }

    private static String signValue(String key) {
        return signSecret(key);
    }

    private static String signId(int id) {
        return signSecret(String.valueOf(id));
    }

    private static String signTriple(String key1, String key2, String key3) {
        return signSecret(key1 + key2 + key3);
    }

    /**
     * Every sign helper ends here: the data is wrapped between fixed prefix and suffix strings and
     * hashed with StringUtils.hash, and the result is sent as the h query parameter.
     */
    private static String signSecret(String data) {
        return StringUtils.hash("<SIGNING_SALT_PREFIX>" + data + "<SIGNING_SALT_SUFFIX>");
    }

    protected static String getBaseUrl(TattooLibraryApp app){return  app.getUsersContentServerUrl();}

    /**
     * Plain GET with 5-second connect and read timeouts. Lines are rejoined with "\n" and no
     * trailing newline, so a body of "ok\n" returns "ok". Timeouts and HTTP error statuses surface
     * as IOException from connect or getInputStream.
     */
    protected static String fetchUrl(String url) throws IOException {
        StringBuffer buffer = new StringBuffer();

        BufferedReader reader = null;
        try {
            URL u = new URL(url);
            URLConnection urlc = u.openConnection();
            urlc.setConnectTimeout(5000);
            urlc.setReadTimeout(5000);
            urlc.connect();

            reader = new BufferedReader(new InputStreamReader(urlc.getInputStream()));

            boolean first = true;
            String line;
            while ((line = reader.readLine()) != null) {
                if (!first)
                    buffer.append("\n");
                else
                    first = false;
                buffer.append(line);
            }

            return buffer.toString();
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the future at once while the work runs on a new plain thread. The future fails only
     * when the job extras hold no content helper; otherwise it is set to success after every step,
     * whatever those steps logged.
     */
    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        final SettableFuture<ListenableWorker.Result> resultFuture = SettableFuture.create();
        final Application application = (Application)getApplicationContext();
        final ContentBase contentHelper = readContentHelper(jobExtras);
        if (contentHelper == null) {
            Logger.warn("UsersContentDownloadingService", "No ContentHelper in job's extras, aborting");
            resultFuture.set(ListenableWorker.Result.failure());
            return resultFuture;
        }
        final ContentManager contentManager = contentHelper.getContentManager(application);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Becomes true only after the whole pull (categories, all photo pages and the new
                // marker) has succeeded.
                boolean contentChanged = false;

                // Uploads user's content
                int uploaded = 0;
                try {
                    uploaded = uploadPhotos();
                } catch (Throwable e) {
                    Logger.error("UsersContentDownloadingService", "Error while uploading photos", e);
                }
                // Sends pending likes
                try {
                    likePhotos();
                } catch (Throwable e) {
                    Logger.error("UsersContentDownloadingService", "Error while liking photos", e);
                }
                // Sends pending deletions
                try {
                    deletePhotos();
                } catch (Throwable e) {
                    Logger.error("UsersContentDownloadingService", "Error while deleting photos", e);
                }
                // A successful upload in this run forces a pull even when the helper says none is
                // due. The isDownloading flag keeps a second pull from starting while one is
                // running, and the finally block below always clears it.
                if ((uploaded > 0 || contentHelper.isContentDue(application)) && !contentManager.isDownloading()) {
                    contentManager.setDownloading(true);
                    try {
                        // Server time is read before any data is fetched, so records changed while
                        // the pull runs fall after the stored marker and are fetched again next
                        // time.
                        String serverTime = fetchServerTime();

                        // Categories and every photo page are queried with the same old marker; it
                        // is replaced only after all of them are saved.
                        String lastUpdate = getPhotoDatabase().getLastUpdate();
                        List<Category> categories = fetchCategories(lastUpdate);
                        getPhotoDatabase().saveCategories(categories);

                        int start = 0;
                        List<UsersContentItem> items;
                        // Example: 4500 changed photos arrive as pages of 2000, 2000 and 500, and
                        // the loop stops after the 500-item page with start at 4500. With exactly
                        // 4000 changes, a third request returns 0 items and ends the loop.
                        do {
                            items = fetchPhotos(lastUpdate, start, PAGE_SIZE);
                            getPhotoDatabase().savePhotos(items);
                            start += items.size();
                        } while (items.size() >= PAGE_SIZE);

                        // If an earlier step threw, this line is skipped and the old marker
                        // remains, so the next run pulls again from the same point.
                        getPhotoDatabase().setLastUpdate(serverTime);

                        contentChanged = true;
                    } catch (Throwable e) {
                        Logger.error("UsersContentDownloadingService", "Error while updating photos/categories", e);
                    } finally {
                        contentManager.setDownloading(false);
                    }
                }
                // Report photos always
                try {
                    reportPhotos();
                } catch (Throwable e) {
                    Logger.error("UsersContentDownloadingService", "Error while reporting photos", e);
                }

                // Tells the helper whether new content was saved; it is called even when the pull
                // was skipped or failed.
                contentHelper.onDownloadFinished(getApplicationContext(), contentChanged);
                resultFuture.set(ListenableWorker.Result.success());
            }
        }).start();
        return resultFuture;
    }

}
