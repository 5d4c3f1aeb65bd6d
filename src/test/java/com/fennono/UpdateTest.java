package com.fennono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Update check, download and install against the stand-in's /version.php (version 1.1, code 2). */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private FennonoServer server;
    private fennono screen;
    private View root;

    @Before
    public void setUp() throws Exception {
        server = Ui.serve();
        server.versionCode = 2;
        screen = Robolectric.buildActivity(fennono.class).setup().get();
        root = screen.getWindow().getDecorView();
        // The quiet check on creation finds code 2 above the app's 1 and opens the sheet by itself.
        Ui.waitFor(() -> Ui.shows(root, "发现新版本 1.1"), 15000);
    }

    @After
    public void tearDown() {
        Ui.waitFor(() -> !Updater.busy(), 15000);
        server.stop();
    }

    private void menuCheck() {
        Ui.find(root, "菜单").performClick();
        Ui.find(root, "检查更新").performClick();
    }

    @Test
    public void menuCheckFindsNewerVersionAndShowsDialog() {
        Ui.find(root, "稍后").performClick();
        assertFalse(Ui.shows(root, "发现新版本"));
        menuCheck();
        assertTrue(Ui.shows(root, "正在检查更新…"));
        Ui.waitFor(() -> Ui.shows(root, "发现新版本 1.1"), 15000);
        assertTrue(Ui.shows(root, "修复若干问题"));
        assertTrue(Ui.shows(root, "安装包大小：" + Updater.prettyBytes(Updater.known().size)));
        assertTrue(Ui.shows(root, "立即更新"));
        assertFalse(Ui.shows(root, "正在检查更新…"));
    }

    @Test
    public void updateNowDownloadsVerifiesAndStopsAtSignatureCheck() {
        Ui.find(root, "立即更新").performClick();
        assertFalse(Ui.shows(root, "发现新版本"));
        assertTrue(Ui.shows(root, "开始下载…"));
        assertTrue(Ui.shows(root, "取消"));
        Ui.waitFor(() -> Ui.shows(root, "安装包签名与当前应用不一致，已停止安装"), 15000);
        assertFalse(Ui.shows(root, "取消"));
        UpdateInfo info = Updater.known();
        File apk = Updater.apkFile(screen, info);
        assertEquals(info.size, apk.length());
        assertEquals(info.md5, Updater.md5(apk));
        assertEquals(null, Updater.pending());
    }

    @Test
    public void md5MismatchFailsDownload() {
        server.md5Override = "00000000000000000000000000000000";
        menuCheck();
        Ui.waitFor(() -> Ui.shows(root, "发现新版本 1.1"), 15000);
        Ui.find(root, "立即更新").performClick();
        Ui.waitFor(() -> Ui.shows(root, "安装包校验失败（MD5 不一致）"), 15000);
        assertFalse(Ui.shows(root, "取消"));
        assertFalse(Updater.apkFile(screen, Updater.known()).exists());
    }

    @Test
    public void sameVersionCodeSaysLatest() {
        server.versionCode = 1;
        menuCheck();
        Ui.waitFor(() -> Ui.shows(root, "已是最新版本"), 15000);
        assertFalse(Ui.shows(root, "发现新版本"));
    }

    @Test
    public void interactiveCheckShowsNetworkError() {
        System.setProperty("fennono.base", "http://127.0.0.1:1");
        menuCheck();
        Ui.waitFor(() -> Ui.shows(root, "网络连接失败，请检查网络后重试"), 15000);
        assertFalse(Ui.shows(root, "正在检查更新…"));
    }
}
