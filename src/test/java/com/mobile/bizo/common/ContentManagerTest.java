/*
 * Tests ContentManager against the local server that AppHost starts. The first test checks that
 * content is cached together with its per-item files, and is fetched again only when the config
 * file's text changes. The second checks that a failed download stores nothing. Each manager is
 * built from config paths and/or item paths plus a name. An "icon" source added before the update
 * makes each item's icon downloaded, with its local path written back as icon_filepath.
 */
package com.mobile.bizo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mobile.bizo.tattoolibrary.AppHost;
import com.mobile.bizo.tattoolibrary.AppTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import localserver.LocalServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** ContentManager against the replacement content server, set up the way AppLibraryApp builds its ad button content. */
@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ContentManagerTest {

    @Test
    public void cachesContentWithItsFilesAndDownloadsItAgainOnlyWhenTheConfigChanges() throws Exception {
        LocalServer server = AppHost.start();
        // The config file's text is what update compares between runs; changing it from v1 to v2
        // below is what makes the items download again.
        server.putFile("/cm/config.txt", "v1");
        // Two items: the first icon is served, but cm/missing.png is never put on the server, so
        // that download fails.
        server.putFile("/cm/items.txt", "[{\"icon\":\"cm/a.png\"},{\"icon\":\"cm/missing.png\"}]");
        server.putFile("/cm/a.png", "icon-a");
        Context context = RuntimeEnvironment.getApplication();
        ContentManager manager = new ContentManager(context,
                new ContentManager.ContentConfig(new String[] { "cm/config.txt" }, new String[] { "cm/items.txt" }), "cm");
        // The source is registered before the first update so the icons are fetched into cmIcons;
        // per the assertion below, the item whose icon fails is dropped.
        manager.getSources().add(new ContentManager.ContentSource("icon", new File(context.getFilesDir(), "cmIcons"), true));

        assertTrue(manager.update(false));
        JSONArray items = new JSONArray(manager.getContent());
        assertEquals("an item whose required file fails is left out", 1, items.length());
        // Reading the file at icon_filepath back proves the icon's bytes were saved locally, not
        // just referenced.
        File icon = new File(items.getJSONObject(0).getString("icon_filepath"));
        assertEquals("icon-a", new String(Files.readAllBytes(icon.toPath()), StandardCharsets.UTF_8));

        // The items change on the server but the config does not, so the cached single item must
        // survive the next update.
        server.putFile("/cm/items.txt", "[]");
        assertFalse("same config: the content is not downloaded again", manager.update(false));
        assertEquals(1, new JSONArray(manager.getContent()).length());

        // A new config value makes update fetch the items again, now an empty array.
        server.putFile("/cm/config.txt", "v2");
        assertTrue(manager.update(false));
        assertEquals("[]", manager.getContent());
    }

    @Test
    public void failedDownloadCachesNothing() throws Exception {
        LocalServer server = AppHost.start();
        // This manager is built from item paths only, with no config file to compare.
        ContentManager manager = new ContentManager(RuntimeEnvironment.getApplication(), new String[] { "cmFail/items.txt" }, "cmFail");

        // Nothing is served under cmFail yet, so the update fails and getContent stays null rather
        // than caching an empty result.
        assertFalse(manager.update(true));
        assertNull(manager.getContent());

        server.putFile("/cmFail/items.txt", "[1]");
        assertTrue(manager.update(true));
        assertEquals("[1]", manager.getContent());
    }
}
