/*
 * Tests the attach button and the workspace folder picker on the chat screen. Picked files come
 * from PickedFiles, registered under the authority fennono.test, with their bytes registered per
 * uri on the shadow content resolver. addPicker gives the chooser one app to list, and pick walks
 * the chooser and feeds that app's result back. Images are checked in the chat request the server
 * captured, and text files in the workspace in folder and the input box. The folder tests bind a
 * folder under the default base and restore the default in finally.
 */
package com.fennono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Attachments through the app chooser, and binding the workspace folder. */
@RunWith(RobolectricTestRunner.class)
public class AttachTest {
    private FennonoServer server;
    private fennono screen;
    private View root;

    /** The picked files: a type by extension and a display name; the bytes are registered per uri. */
    public static class PickedFiles extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Only the .png suffix decides the type, so p.png reads as image/png and anything else,
         * such as a.txt, as text/plain.
         */
        @Override public String getType(Uri uri) { return uri.getPath().endsWith(".png") ? "image/png" : "text/plain"; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            // The display name is "笔记 " plus the last path segment, so a.txt is saved as "笔记
            // a.txt", the name the text file test looks for.
            c.addRow(new Object[] {"笔记 " + uri.getLastPathSegment()});
            return c;
        }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        server = Ui.serve();
        Robolectric.setupContentProvider(PickedFiles.class, "fennono.test");
        screen = Robolectric.buildActivity(fennono.class).setup().get();
        root = screen.getWindow().getDecorView();
    }

    @After
    public void tearDown() { ApiClient.cancel(); server.stop(); }

    private void addPicker() {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example.files";
        ri.activityInfo.name = "com.example.files.Pick";
        ri.nonLocalizedLabel = "文件管理";
        // Built like the intent the chooser is expected to query (GET_CONTENT, any type,
        // openable). Without this entry the chooser has no apps, which is the case
        // emptyChooserGivesTip covers.
        Intent probe = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(probe, ri);
    }

    /** Attaches through the chooser; the picker app answers with the file at uri. */
    private void pick(String name, byte[] bytes) {
        Uri uri = Uri.parse("content://fennono.test/" + name);
        // The bytes are registered before the click so they are readable when the result arrives.
        shadowOf(screen.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        Ui.find(root, "附件").performClick();
        assertTrue(Ui.shows(root, "选择文件"));
        Ui.find(root, "文件管理").performClick();
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.example.files.Pick", started.getComponent().getClassName());
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        // Delivers the uri as the picker app's RESULT_OK reply, then idles so the screen finishes
        // handling it.
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, new Intent().setData(uri));
        Ui.idle();
    }

    private void send(String text) {
        Ui.find(root, "输入消息").setText(text);
        Ui.find(root, "发送").performClick();
        Ui.waitFor(() -> Ui.find(root, "发送") != null, 15000);
    }

    private Object lastContent() throws Exception {
        JSONArray msgs = server.lastChatRequest.getJSONArray("messages");
        // The content is a JSONArray of parts when an image went along and a plain String
        // otherwise, so callers cast or compare to suit.
        return msgs.getJSONObject(msgs.length() - 1).get("content");
    }

    @Test
    public void chosenImageIsSentAsImageUrlPart() throws Exception {
        addPicker();
        pick("p.png", new byte[] {1, 2, 3});
        assertTrue(Ui.shows(root, "图片 ✕"));
        send("看看这张图");
        JSONArray parts = (JSONArray) lastContent();
        assertEquals("看看这张图", parts.getJSONObject(0).getString("text"));
        // Bytes 1, 2, 3 encode in base64 as AQID, so the data url carries the image inline with
        // its type.
        assertEquals("data:image/png;base64,AQID", parts.getJSONObject(1).getJSONObject("image_url").getString("url"));
        assertTrue(Ui.shows(root, "（收到 1 张图片）"));
        // The chip is gone after sending, so the image is not attached to the next message.
        assertFalse(Ui.shows(root, "图片 ✕"));
    }

    @Test
    public void tappedChipDropsTheImage() throws Exception {
        addPicker();
        pick("q.png", new byte[] {9});
        Ui.find(root, "图片 ✕").performClick();
        assertFalse(Ui.shows(root, "图片 ✕"));
        send("没有图");
        // With the image dropped, content goes out as a plain string rather than a parts array.
        assertEquals("没有图", lastContent());
    }

    @Test
    public void textFileLandsInInFolderAndInput() throws Exception {
        addPicker();
        pick("a.txt", "你好 file".getBytes(StandardCharsets.UTF_8));
        File f = new File(Workspace.inDir(), "笔记 a.txt");
        assertEquals("你好 file", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        // The input is prefilled with "[文件] " and the saved copy's absolute path.
        assertEquals("[文件] " + f.getAbsolutePath(), Ui.find(root, "输入消息").getText().toString());
        // Removes the copy so later tests do not find it in the in folder.
        f.delete();
    }

    @Test
    public void emptyChooserGivesTip() {
        Ui.find(root, "附件").performClick();
        assertTrue(Ui.shows(root, "没有可用的文件选择应用"));
        assertFalse(Ui.shows(root, "选择文件"));
    }

    @Test
    public void chosenFolderBindsWorkspaceAndResetUnbinds() throws Exception {
        File dir = new File(Workspace.defaultBase(), "attach-test-folder");
        // A file inside the chosen folder, used to show that resetting leaves the folder's
        // contents alone.
        File mine = new File(dir, "in/mine.txt");
        mine.getParentFile().mkdirs();
        Files.write(mine.toPath(), "mine".getBytes(StandardCharsets.UTF_8));
        try {
            openFolderPicker();
            ((View) Ui.find(root, dir.getName()).getParent()).performClick();
            Ui.find(root, "使用这个文件夹").performClick();
            Ui.idle();
            assertEquals(dir.getAbsolutePath(), Workspace.customRoot());
            assertTrue(Ui.shows(root, "工作区已绑定：" + dir.getAbsolutePath()));
            // Commands then run with the bound folder as their working directory.
            assertEquals(dir.getAbsolutePath(), Tools.run("pwd").body.trim());
            openFolderPicker();
            assertTrue(Ui.shows(root, dir.getAbsolutePath()));      // starts at the bound folder
            Ui.find(root, "恢复默认").performClick();
            Ui.idle();
            // Resetting empties customRoot, and root falls back to a path other than the bound
            // folder.
            assertEquals("", Workspace.customRoot());
            assertTrue(Ui.shows(root, "已恢复默认工作区：" + Workspace.root()));
            assertFalse(Workspace.root().equals(dir.getAbsolutePath()));
            assertTrue(mine.exists());                              // the user's folder keeps its files
        } finally {
            // Runs even when an assert fails, so the custom root cannot leak into other tests and
            // the folder is removed.
            Workspace.setCustomRoot(screen, "");
            Workspace.deleteTree(dir);
        }
    }

    @Test
    public void folderGoneBeforeTheChoiceIsNotCalledBound() {
        File dir = new File(Workspace.defaultBase(), "attach-gone-folder");
        dir.mkdirs();
        openFolderPicker();
        ((View) Ui.find(root, dir.getName()).getParent()).performClick();
        // The folder is deleted after it is selected but before the choice is confirmed; the
        // screen must then not call it bound and falls back to the default workspace.
        Workspace.deleteTree(dir);
        Ui.find(root, "使用这个文件夹").performClick();
        Ui.idle();
        assertEquals("", Workspace.customRoot());
        assertTrue(Ui.shows(root, "已恢复默认工作区：" + Workspace.root()));
    }

    /**
     * Opens the picker from the menu and checks that its title shows before a test goes on.
     */
    private void openFolderPicker() {
        Ui.find(root, "菜单").performClick();
        Ui.find(root, "工作区文件夹").performClick();
        Ui.idle();
        assertTrue(Ui.shows(root, "选择工作区文件夹"));
    }
}
