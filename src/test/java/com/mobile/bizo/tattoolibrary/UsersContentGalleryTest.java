/*
 * End-to-end tests of the app's community gallery, run under Robolectric against an in-process
 * server. Before each test, publishPhotos resets the server's users-content store, publishes two
 * signed photos with author ranks, and installs a WorkManager whose executors run work inline.
 * Each test then launches MainActivity through AppDriver, waits for a new successful run of the
 * unique sync work, and drives the UI with taps and clicks. Helpers locate the shown pager page,
 * its grid and popup rows. Likes, reports, deletes and uploads made in the app are checked first
 * in the local PhotoDatabase, then on the server after a relaunch triggers another sync.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.android.gms.common.AccountPicker;
import com.google.firebase.messaging.RemoteMessage;
import com.mobile.bizo.common.StringUtils;
import com.mobile.bizo.social.AppFirebaseMessagingService;
import com.mobile.bizo.tattoolibrary.social.PhotoDatabase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import localserver.LocalServer;
import localserver.UsersContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The users' gallery from the launcher, on photos published to the replacement server through its
 * addPhoto.py endpoint and synced by the app's worker.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class UsersContentGalleryTest {

    /**
     * ALICE and BOB own the two photos published before each test. Their hashes from
     * StringUtils.hash serve as author IDs on the server.
     */
    static final String ALICE = "alice@example.com";
    static final String BOB = "bob@example.com";
    /**
     * ME is the account the tests pick in the account chooser when signing in.
     */
    static final String ME = "me@example.com";

    /**
     * The server returned by AppHost.start. Its usersContent store is what tests read back to
     * check uploads, likes, reports and deletions.
     */
    private LocalServer server;
    /**
     * Set only by openFirstPhoto, together with shownId, for the viewer tests that use that
     * helper.
     */
    private MainActivity activity;
    /**
     * The ID of the photo at grid position 0 when openFirstPhoto ran. It lets tests query the
     * database without depending on the list order.
     */
    private int shownId;
    /**
     * IDs of sync runs already counted by awaitSync, so each call waits for a run it has not seen.
     * JUnit makes a new test instance, and so a new set, for each test.
     */
    private final Set<String> seenWork = new HashSet<String>();

    @Before
    public void publishPhotos() throws Exception {
        server = AppHost.start();
        // Clearing photos and authors first means each test sees only what it publishes. For
        // example, the terms test expects exactly two server photos.
        server.usersContent.photos.clear();
        server.usersContent.authors.clear();
        // Category 1 matches the categoryId of every addPhoto call and the category asserted on
        // uploaded pictures.
        server.usersContent.addCategory(1, "Arms");
        // WorkManager of this test's app (android-build.md §5), so the sync worker runs on it
        WorkManagerImpl.setDelegate(new WorkManagerImpl(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(Runnable::run).build(), new WorkManagerTaskExecutor(Runnable::run), true));
        // The signed string is the author hash followed by the file name, matching the query. The
        // body is a 64x64 PNG of one colour, which the thumbnail test checks by pixel.
        call("addPhoto.py", "author=" + StringUtils.hash(ALICE) + "&name=alice.jpg&categoryId=1&accepted=1",
                StringUtils.hash(ALICE) + "alice.jpg", AppDriver.png(64, 64, Color.RED));
        call("addPhoto.py", "author=" + StringUtils.hash(BOB) + "&name=bob.jpg&categoryId=1&accepted=1",
                StringUtils.hash(BOB) + "bob.jpg", AppDriver.png(64, 64, Color.BLUE));
        // Registers each author under the part of the address before the @, so ALICE gets the name
        // alice. The viewer and ranking assertions expect that name.
        for (String author : new String[]{ALICE, BOB}) {
            String hash = StringUtils.hash(author);
            String name = author.split("@")[0];
            // The photoUri is left empty, and the signed string is the hash followed by the name.
            call("getAuthorRanks.py", "author=" + hash + "&name=" + name + "&photoUri=", hash + name, null);
        }
    }

    @After
    public void releaseWorkManager() {
        // Removes the WorkManager installed in publishPhotos so it does not outlive this test.
        WorkManagerImpl.setDelegate(null);
    }

    /** Calls a users' gallery script of the replacement server the way other users' apps do, signed. */
    String call(String script, String query, String signed, byte[] body) throws Exception {
        // The signature sent as h is the hash of signed framed by the fixed prefix and suffix.
        // signed must therefore be the exact string the script expects for this query.
        String h = StringUtils.hash("<SIGNING_SALT_PREFIX>" + signed + "<SIGNING_SALT_SUFFIX>");
        HttpURLConnection connection = (HttpURLConnection) new URL("https://" + server.host() + "/usersContent/"
                + script + "?" + query + "&h=" + h).openConnection();
        // A body turns the request into a POST carrying it. Without a body the connection keeps
        // its default GET.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
        }
        // Reading the response sends the request. An error status makes getInputStream throw,
        // which fails the calling test.
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies the response in 4096-byte chunks until read stops returning a positive count,
        // which ends at end of stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            text.write(buffer, 0, n);
        }
        // The collected bytes are decoded as UTF-8 text.
        return text.toString("UTF-8");
    }

    /**
     * A linear search of the server's photos by file name. It returns null when nothing matches,
     * so idOf then throws a NullPointerException for an unknown name.
     */
    UsersContentServer.Photo serverPhoto(String name) {
        for (UsersContentServer.Photo photo : server.usersContent.photos.values()) {
            if (photo.name.equals(name)) {
                return photo;
            }
        }
        return null;
    }

    /** Starts the app from the launcher, passes the first-start dialogs and waits for the sync it schedules. */
    MainActivity start() throws Exception {
        MainActivity activity = (MainActivity) AppDriver.launchToMenu().get();
        // The launch schedules a sync, and the tests read what it stores, so start blocks until
        // that run has succeeded.
        awaitSync();
        return activity;
    }

    /** Waits until a new run of the users' gallery worker (unique work of UsersContentWorkConfig) succeeded. */
    void awaitSync() throws Exception {
        await(() -> {
            try {
                for (WorkInfo info : WorkManager.getInstance(RuntimeEnvironment.getApplication())
                        .getWorkInfosForUniqueWork("UsersContentHelper1").get()) {
                    // seenWork.add is false for an ID already counted. A success left over from an
                    // earlier sync therefore cannot satisfy a later wait; each awaitSync uses up
                    // one new successful run.
                    if (info.getState() == WorkInfo.State.SUCCEEDED && seenWork.add(info.getId().toString())) {
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so the ones thrown by
                // Future.get are wrapped.
                throw new RuntimeException(e);
            }
        });
        // Gives the main looper more time after the sync before the caller makes its assertions.
        AppDriver.idle(100);
    }

    static PhotoDatabase database() {
        // The database behind every local assertion, held by the test's TattooLibraryApp.
        return ((TattooLibraryApp) RuntimeEnvironment.getApplication()).getPhotoDatabase();
    }

    static Fragment fragment(Activity activity, String tag) {
        // Looks up fragments by tag in the support manager. It yields null when no fragment with
        // that tag is added, which the declined-terms test relies on.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps COMMUNITY in the menu and accepts the terms. */
    static void openCommunity(MainActivity activity) throws Exception {
        AppDriver.tap(activity.getWindow().getDecorView(), "Community");
        // The terms dialog appears on top after the Community tap, and OK accepts it.
        AppDriver.tap(AppDriver.topDialog().getWindow().getDecorView(), "OK");
    }

    /** Taps the tab of the users' gallery whose label is label. */
    static void tapTab(MainActivity activity, String label) throws Exception {
        ((View) AppDriver.find(fragment(activity, "USERS_CONTENT").getView(), label).getParent()).performClick();
        // Idle time lets the pager finish switching pages before the caller looks for the shown
        // page.
        AppDriver.idle(500);
    }

    /** The page of the users' gallery pager that is showing. */
    static Fragment shownPage(MainActivity activity) {
        // The shown page is the child fragment whose user-visible hint is set. When no page has it
        // set, the method returns null and the callers fail on its view.
        for (Fragment page : fragment(activity, "USERS_CONTENT").getChildFragmentManager().getFragments()) {
            if (page.getUserVisibleHint()) {
                return page;
            }
        }
        return null;
    }

    static <T extends View> T findView(View root, Class<T> type) {
        // A depth-first search, root included, that returns the first shown view of the given
        // type. A hidden match is skipped, but its children are still searched when it is a
        // ViewGroup.
        if (type.isInstance(root) && root.isShown()) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findView(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Reads the adapter items as Integer photo IDs, in adapter order, for comparison with lists
     * built by listOf.
     */
    static List<Integer> items(GridView grid) {
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            ids.add((Integer) grid.getAdapter().getItem(i));
        }
        return ids;
    }

    static GridView shownGrid(MainActivity activity) {
        // The first shown GridView inside the page the pager is displaying.
        return findView(shownPage(activity).getView(), GridView.class);
    }

    int idOf(String name) {
        return serverPhoto(name).id;
    }

    @Test
    public void galleryListsSyncedPhotosByLikesAndByDate() throws Exception {
        // One like on alice.jpg gives it more likes than bob.jpg, so the opening order puts it
        // first. After the Popular tap, the same grid lists bob.jpg, published second, first.
        call("like.py", "id=" + idOf("alice.jpg"), String.valueOf(idOf("alice.jpg")), null);
        MainActivity activity = start();

        openCommunity(activity);

        GridView grid = shownGrid(activity);
        assertEquals("most liked first", listOf(idOf("alice.jpg"), idOf("bob.jpg")), items(grid));
        AppDriver.tap(shownPage(activity).getView(), "Popular");
        assertEquals("newest first", listOf(idOf("bob.jpg"), idOf("alice.jpg")), items(grid));
    }

    @Test
    public void galleryTilesShowThePhotosThumbnails() throws Exception {
        MainActivity activity = start();
        openCommunity(activity);

        GridView grid = shownGrid(activity);
        // Waits for both tiles to finish loading, since tileColor stays null while a tile's
        // loading view is visible.
        await(() -> tileColor(grid, 0) != null && tileColor(grid, 1) != null);
        for (int i = 0; i < 2; i++) {
            // Each tile's pixel must be the colour its photo was published with: red for
            // alice.jpg, blue for bob.jpg.
            assertEquals(items(grid).get(i) == idOf("alice.jpg") ? Color.RED : Color.BLUE, (int) tileColor(grid, i));
        }
    }

    /** The colour of the thumbnail at position of grid once its load ended, else null. */
    static Integer tileColor(GridView grid, int position) {
        View tile = grid.getChildAt(position);
        // A child that is not laid out yet, or a visible loading indicator, means the thumbnail is
        // not ready.
        if (tile == null || tile.findViewById(R.id.usersContentItem_loading).getVisibility() == View.VISIBLE) {
            return null;
        }
        ImageView thumb = tile.findViewById(R.id.usersContentItem_thumb);
        // Reading one pixel is enough because each published image is a single solid colour.
        return ((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void declinedTermsOpenNoGallery() throws Exception {
        MainActivity activity = start();

        AppDriver.tap(activity.getWindow().getDecorView(), "Community");
        AppDriver.tap(AppDriver.topDialog().getWindow().getDecorView(), "Cancel");

        // Cancelling the terms must leave the users' gallery fragment unadded.
        assertNull(fragment(activity, "USERS_CONTENT"));
    }

    /** Taps the grid item at index of the page that is showing and waits for the viewer (and its author). */
    static View openPhoto(final MainActivity activity, int index) throws Exception {
        // The click is given position index, item id 0 and no item view.
        shownGrid(activity).performItemClick(null, index, 0);
        // Waits until the viewer fragment exists and its author name field holds text, so an
        // author filled in after the fragment appears is also waited for.
        await(() -> fragment(activity, "USERS_CONTENT_VIEWER") != null && ((android.widget.TextView) fragment(activity,
                "USERS_CONTENT_VIEWER").getView().findViewById(R.id.usersContentViewer_authorName)).length() > 0);
        return fragment(activity, "USERS_CONTENT_VIEWER").getView();
    }

    /** Starts the app, opens the users' gallery and its first photo in the viewer; sets activity and shownId. */
    private View openFirstPhoto() throws Exception {
        activity = start();
        openCommunity(activity);
        // Records the ID at position 0 before opening it, so assertions can address that photo
        // directly.
        shownId = (Integer) shownGrid(activity).getAdapter().getItem(0);
        return openPhoto(activity, 0);
    }

    /** Lets the app run (main looper and its background threads) until condition holds; fails after 15 s. */
    static void await(java.util.function.BooleanSupplier condition) throws Exception {
        // Polls every 20 ms and idles the app 100 ms between checks. The 15 s deadline is tested
        // only after a failed check, so a condition that is already true returns without idling.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            AppDriver.idle(100);
        }
    }

    /** Makes a Google account chooser available (as Play services would) so AccountPicker's intent resolves. */
    static void offerAccountChooser() {
        // Builds the intent AccountPicker would start, only to learn its package and action, for
        // the chooser registered below.
        Intent probe = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
        ComponentName chooser = new ComponentName(probe.getPackage(), "AccountChooser");
        // Registers an activity called AccountChooser in that package, with a filter for the
        // intent's action, so the app's chooser intent resolves.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(chooser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(chooser, filter(probe.getAction()));
    }

    static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        // The default category is needed for an implicitly started intent to match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** On the ranking tab the user taps sign in and picks account in the chooser the app starts. */
    static void signIn(MainActivity activity, String account) throws Exception {
        tapTab(activity, "Ranking");
        // Tapping the account info text on the ranking page starts the sign-in chooser.
        AppDriver.tap(shownPage(activity).getView(), activity.getString(R.string.users_content_account_info));
        signInChooser(activity, account);
    }

    /** The user picks account in the account chooser the app started. */
    static void signInChooser(MainActivity activity, String account) throws Exception {
        // The chooser must have been started for a result. The reply carries RESULT_OK and
        // authAccount, the extra the app reads as the picked account.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("authAccount", account));
        // Idles so the app can handle the picked account before the caller continues.
        AppDriver.idle(1000);
    }

    static View popupItem(int id) {
        // The app's latest popup. Asserting that it is showing keeps a closed popup from passing
        // the check.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(id);
    }

    @Test
    public void viewerShowsAuthorAndLikeReachesServerAtNextSync() throws Exception {
        int id = idOf("alice.jpg");
        // One server-side like puts alice.jpg first in the most-liked grid, so openFirstPhoto
        // opens it. The viewer's like should then take its count to 2.
        call("like.py", "id=" + id, String.valueOf(id), null);

        View viewer = openFirstPhoto();
        assertEquals("alice", ((android.widget.TextView) viewer.findViewById(R.id.usersContentViewer_authorName)).getText().toString());
        viewer.findViewById(R.id.usersContentViewer_like).performClick();

        // The like is recorded in the local database immediately, before any sync.
        assertTrue(database().isLiked(id));
        assertEquals(2, database().getPhoto(id).getLikes());
        // Relaunching schedules another sync, which sends the pending like. Afterwards the server
        // count is 2 and the database marks the like as sent.
        AppDriver.launch(null);
        awaitSync();
        assertEquals(2, serverPhoto("alice.jpg").likesCount);
        assertTrue(database().isLikeSended(id));
    }

    @Test
    public void secondLikeOnlyTellsTheUser() throws Exception {
        View viewer = openFirstPhoto();
        viewer.findViewById(R.id.usersContentViewer_like).performClick();

        // A second tap on the same photo only shows the already-liked toast.
        viewer.findViewById(R.id.usersContentViewer_like).performClick();

        assertEquals(activity.getString(R.string.users_content_viewer_like_info), ShadowToast.getTextOfLatestToast());
        // The count stays at 1: the first tap added the only like, and the second added none.
        assertEquals(1, database().getPhoto(shownId).getLikes());
    }

    @Test
    public void reportWithReasonReachesServerAtNextSync() throws Exception {
        View viewer = openFirstPhoto();
        viewer.findViewById(R.id.usersContentViewer_options).performClick();
        popupItem(R.id.usersContentViewer_optionsPopupReport).performClick();
        Dialog dialog = AppDriver.topDialog();
        ListView reasons = findView(dialog.getWindow().getDecorView(), ListView.class);
        // Selects the reason at position 1, which is the value the server later lists in the
        // photo's reports.
        reasons.performItemClick(null, 1, 0);

        ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idles so the dialog can close and the report be stored before the checks.
        AppDriver.idle(300);

        assertFalse(dialog.isShowing());
        assertTrue(database().isReported(shownId));
        AppDriver.launch(null);
        awaitSync();
        // The server's reports for the photo hold exactly that one reason, index 1.
        assertEquals(listOf(1), server.usersContent.photos.get(shownId).reports);
    }

    @Test
    public void reportWithoutReasonAsksForOne() throws Exception {
        View viewer = openFirstPhoto();
        viewer.findViewById(R.id.usersContentViewer_options).performClick();
        popupItem(R.id.usersContentViewer_optionsPopupReport).performClick();
        Dialog dialog = AppDriver.topDialog();

        ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();

        // Without a chosen reason, OK leaves the dialog open, shows the select-issue toast and
        // stores no report.
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.users_content_viewer_report_select_issue), ShadowToast.getTextOfLatestToast());
        assertFalse(database().isReported(shownId));
    }

    @Test
    public void rankingAfterSignInShowsAuthorsAndOpensProfile() throws Exception {
        // A like on bob.jpg before start puts bob in the ranking's first row.
        call("like.py", "id=" + idOf("bob.jpg"), String.valueOf(idOf("bob.jpg")), null);
        offerAccountChooser();
        MainActivity activity = start();
        openCommunity(activity);

        signIn(activity, ME);

        ListView ranking = findView(shownPage(activity).getView(), ListView.class);
        // Waits for the ranking to fill after sign-in before counting its rows.
        await(() -> ranking.getAdapter().getCount() > 0);
        // The ranking holds three rows, with bob, whose photo was liked, at the top.
        assertEquals(3, ranking.getAdapter().getCount());
        assertEquals("bob", ((com.mobile.bizo.tattoolibrary.social.AuthorInfo) ranking.getAdapter().getItem(0)).getName());
        ranking.performItemClick(null, 0, 0);
        AppDriver.idle(500);
        // Clicking bob's row opens his profile fragment, which shows his name and a grid of only
        // his photo.
        View profile = fragment(activity, "USERS_CONTENT_RANKING_PROFILE").getView();
        assertNotNull(AppDriver.find(profile, "bob"));
        assertEquals(listOf(idOf("bob.jpg")), items(findView(profile, GridView.class)));
    }

    @Test
    public void rankingWithoutPlayServicesSaysSo() throws Exception {
        MainActivity activity = start();
        openCommunity(activity);

        tapTab(activity, "Ranking");

        // No account chooser was registered in this test, so the sign-in tap yields the
        // no-Play-services toast and no local author is stored.
        AppDriver.tap(shownPage(activity).getView(), activity.getString(R.string.users_content_account_info));

        assertEquals(activity.getString(R.string.no_google_play_services), ShadowToast.getTextOfLatestToast());
        assertNull(database().getLocalAuthor());
    }

    @Test
    public void ownPhotoIsDeletedOnServerAtNextSync() throws Exception {
        // Publishes a photo under ME's hash before start, so once signed in as ME the Mine tab
        // lists it.
        call("addPhoto.py", "author=" + StringUtils.hash(ME) + "&name=mine.jpg&categoryId=1&accepted=1",
                StringUtils.hash(ME) + "mine.jpg", AppDriver.png(64, 64, Color.GREEN));
        offerAccountChooser();
        MainActivity activity = start();
        openCommunity(activity);
        signIn(activity, ME);
        tapTab(activity, "Mine");
        assertEquals(listOf(idOf("mine.jpg")), items(shownGrid(activity)));
        View viewer = openPhoto(activity, 0);
        viewer.findViewById(R.id.usersContentViewer_options).performClick();
        popupItem(R.id.usersContentViewer_optionsPopupDelete).performClick();

        // The OK on the confirmation dialog deletes the photo.
        AppDriver.tap(AppDriver.topDialog().getWindow().getDecorView(), "OK");

        // The photo is marked deleted locally at once and dropped from the grid. The server marks
        // it deleted only after the next sync.
        assertTrue(database().isDeleted(idOf("mine.jpg")));
        assertEquals(listOf(), items(shownGrid(activity)));
        AppDriver.launch(null);
        awaitSync();
        assertTrue(serverPhoto("mine.jpg").deleted);
    }

    @Test
    public void othersPhotoOffersNoDelete() throws Exception {
        offerAccountChooser();
        MainActivity activity = start();
        openCommunity(activity);
        signIn(activity, ME);
        // Every photo on this tab belongs to ALICE or BOB, never to the signed-in account.
        tapTab(activity, "Popular");

        View viewer = openPhoto(activity, 0);
        viewer.findViewById(R.id.usersContentViewer_options).performClick();

        // The delete row is hidden for a photo the signed-in account does not own.
        assertEquals(View.GONE, popupItem(R.id.usersContentViewer_optionsPopupDelete).getVisibility());
    }

    @Test
    public void syncWithServerDownIsRetriedAtNextStart() throws Exception {
        // Binds a free port and closes it at once, leaving a port where nothing listens, so
        // connections to it are refused.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        // Points the app's gallery server setting at that port so the first sync fails and the
        // grid stays empty.
        AppHost.remote("users_content_server_url", "https://127.0.0.1:" + closed.getLocalPort() + "/usersContent");
        MainActivity activity = start();
        openCommunity(activity);
        assertEquals(listOf(), items(shownGrid(activity)));

        // Restoring the real server address lets the sync after the relaunch succeed.
        AppHost.remote("users_content_server_url", "https://" + server.host() + "/usersContent");
        AppDriver.launch(null);
        awaitSync();

        // The retried sync stores both photos published during setup in the database.
        assertEquals(2, database().getPhotos(false, false).size());
    }

    @Test
    public void pushWithNewContentOpensNewestPhotos() throws Exception {
        start();
        RemoteMessage message = new RemoteMessage();
        // The data key that marks new content. Its value 1 must reappear as an extra in the intent
        // the service starts.
        message.getData().put(MainActivity.AUTOLOAD_NEW_USERS_CONTENT_EXTRA, "1");

        Robolectric.buildService(AppFirebaseMessagingService.class).create().get().onMessageReceived(message);

        // The service must have started an activity carrying the same extra.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("1", opened.getStringExtra(MainActivity.AUTOLOAD_NEW_USERS_CONTENT_EXTRA));
        // Creates the activity class named by the intent's component with that intent, the way the
        // system would open it.
        MainActivity activity = (MainActivity) Robolectric.buildActivity(
                Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
        AppDriver.idle(1000);
        // Accepts the terms dialog that opening the gallery shows.
        AppDriver.tap(AppDriver.topDialog().getWindow().getDecorView(), "OK");
        androidx.viewpager.widget.ViewPager pager = findView(fragment(activity, "USERS_CONTENT").getView(),
                androidx.viewpager.widget.ViewPager.class);
        // Page 2 of the pager is the one opened for new content. Its grid lists the newest photo,
        // bob.jpg, first.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(listOf(idOf("bob.jpg"), idOf("alice.jpg")), items(shownGrid(activity)));
    }

    @Test
    public void pushWithoutNewContentOpensNothing() throws Exception {
        RemoteMessage message = new RemoteMessage();
        // Data without the new-content key.
        message.getData().put("other", "1");

        Robolectric.buildService(AppFirebaseMessagingService.class).create().get().onMessageReceived(message);

        // A message without that key must start no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * An AI result saved from its result screen: in the share dialog the save opens the user taps the
     * publish row, signs in and confirms the category.
     */
    MainActivity publishSavedResult() throws Exception {
        offerAccountChooser();
        // Runs the AI generation test's own server and steps to reach a result screen, using this
        // test's chooser and sync setup.
        GenerateTattooTest ai = new GenerateTattooTest();
        GenerateTattooTest.startServer();
        ai.setUp();
        ai.openEditor();
        // Uses up the sync scheduled by that launch, so later awaitSync calls wait for the run
        // that uploads.
        awaitSync();
        ai.drawMask();
        assertNotNull(ai.generate());
        MainActivity activity = (MainActivity) ai.activity;
        // Saving the result opens the share dialog, found below by its SHARE tag.
        activity.findViewById(R.id.result_save).performClick();
        await(() -> fragment(activity, "SHARE") != null);
        AppDriver.idle(500);
        View share = ((androidx.fragment.app.DialogFragment) fragment(activity, "SHARE")).getDialog().getWindow().getDecorView();
        // The publish row asks for an account, answered by signInChooser, and then a category,
        // confirmed with OK.
        share.findViewById(R.id.share_preoptions_root).performClick();
        signInChooser(activity, ME);
        AppDriver.tap(AppDriver.topDialog().getWindow().getDecorView(), "OK");
        return activity;
    }

    @Test
    public void publishedPictureIsUploadedAndListed() throws Exception {
        MainActivity activity = publishSavedResult();

        // Accepting the terms is what queues the upload.
        AppDriver.tap(AppDriver.topDialog().getWindow().getDecorView(), "Accept");

        assertPublishedAndListed(activity);
    }

    /** COMMUNITY's upload button opens my saved pictures; the one picked is published from the viewer. */
    @Test
    public void savedPictureIsPublishedFromTheGallerysUploadButton() throws Exception {
        // One saved picture stored before launch, so the picture grid has an item at position 0.
        SavedPicturesTest.savePicture("photo20260105T100000.jpg", 1400000000000L, false);
        offerAccountChooser();
        MainActivity activity = start();
        openCommunity(activity);
        // The upload button on the shown page opens the saved pictures gallery.
        AppDriver.tap(shownPage(activity).getView(), activity.getString(R.string.photo_publish_info));
        GridView pictures = fragment(activity, "GALLERY").getView().findViewById(R.id.gallery_grid);
        // Unlike the grid clicks elsewhere, this click is given an item view built from the
        // adapter instead of null.
        pictures.performItemClick(pictures.getAdapter().getView(0, null, pictures), 0, 0);
        AppDriver.idle(1000);

        // The picked picture opens on the result screen, whose publish button leads through
        // sign-in, the category OK and the terms.
        fragment(activity, "RESULT_PHOTO").getView().findViewById(R.id.result_publish).performClick();
        signInChooser(activity, ME);
        AppDriver.tap(AppDriver.topDialog().getWindow().getDecorView(), "OK");
        AppDriver.tap(AppDriver.topDialog().getWindow().getDecorView(), "Accept");

        assertPublishedAndListed(activity);
    }

    /** The upload just confirmed reaches the server as mine and is listed back first in the newest photos. */
    void assertPublishedAndListed(MainActivity activity) throws Exception {
        // The confirmation toast appears before the upload happens, and the sync run waited for
        // next is the one that sends it.
        assertEquals(activity.getString(R.string.photo_publish_confirmation), ShadowToast.getTextOfLatestToast());
        awaitSync();
        // The highest ID in the server store is taken as the photo just uploaded.
        UsersContentServer.Photo published = server.usersContent.photos.get(server.usersContent.photos.size() > 0
                ? java.util.Collections.max(server.usersContent.photos.keySet()) : 0);
        // The upload must carry ME's hash as author, category 1 and non-empty image bytes.
        assertEquals(StringUtils.hash(ME), published.authorHash);
        assertEquals(1, published.categoryId);
        assertTrue(published.bytes.length > 0);
        // A fresh launch and sync bring the uploaded photo back into the app's list.
        MainActivity again = (MainActivity) AppDriver.launch(null).get();
        awaitSync();
        AppDriver.tap(again.getWindow().getDecorView(), "Community");
        if (AppDriver.topDialog() != null) { // the terms, unless accepted before publishing
            AppDriver.tap(AppDriver.topDialog().getWindow().getDecorView(), "OK");
        }
        tapTab(again, "Newest");
        // The Newest tab lists the uploaded photo first, then bob.jpg and alice.jpg in reverse
        // publishing order.
        assertEquals(listOf(published.id, idOf("bob.jpg"), idOf("alice.jpg")), items(shownGrid(again)));
    }

    @Test
    public void publishingWithoutAcceptingTheTermsUploadsNothing() throws Exception {
        publishSavedResult();

        AppDriver.tap(AppDriver.topDialog().getWindow().getDecorView(), "Cancel");

        // Cancelling the terms leaves no pending upload, and the server keeps only the two photos
        // from setup.
        assertTrue(database().getPendingUploads().isEmpty());
        assertEquals(2, server.usersContent.photos.size());
    }

    @Test
    public void accountChosenInSettingsIsShown() throws Exception {
        offerAccountChooser();
        MainActivity activity = start();
        AppDriver.tap(activity.getWindow().getDecorView(), "SETTINGS");
        // The settings fragment's root view is its ListView of preferences.
        ListView settings = (ListView) fragment(activity, "SETTINGS").getView();
        for (int i = 0; i < settings.getAdapter().getCount(); i++) {
            Object item = settings.getAdapter().getItem(i);
            // Only the preference keyed userAccount is clicked, which starts the account chooser
            // answered just below.
            if (item instanceof android.preference.Preference && "userAccount".equals(((android.preference.Preference) item).getKey())) {
                settings.performItemClick(settings.getAdapter().getView(i, null, settings), i, 0);
                AppDriver.idle(200);
                signInChooser(activity, ME);
                // After the pick, the preference's summary shows the chosen account.
                assertEquals(ME, ((android.preference.Preference) item).getSummary().toString());
            }
        }
        // The pick is also stored as the local author. This check fails too if no userAccount row
        // was found.
        assertEquals(ME, database().getLocalAuthor());
    }

    /**
     * Boxes the IDs into a list that compares equal to items. With no arguments it is empty, as
     * the delete test expects after removal.
     */
    static List<Integer> listOf(int... ids) {
        List<Integer> list = new ArrayList<Integer>();
        for (int id : ids) {
            list.add(id);
        }
        return list;
    }
}
