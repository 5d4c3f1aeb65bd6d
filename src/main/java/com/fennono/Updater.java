/*
 * Checks for, downloads and installs an update package, reporting every step to the fennono host
 * through onUpdateState, onUpdateNotice, onUpdateProgress and onUpdateChecked. check() posts to
 * /version.php on a background thread and caches the parsed result in known. download() runs one
 * worker thread plus a watchdog thread; the two share the static volatile flags (busy, abort,
 * reading, stallCut, slowCut, lastByteAt, current), and cancel() from any thread acts through the
 * same fields. After the size and MD5 checks pass, the worker hands the file to install().
 * install() tries a root pm install first and otherwise the system installer, whose permission
 * detour is resumed later through pendingApk and resumePending().
 */
package com.fennono;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 自动更新器：检查更新 / 下载 / 安装 / 取消。
 *
 *   - check()：异步请求 /version.php，回 fennono.onUpdateChecked / onUpdateNotice
 *   - download(info)：主源 url → 镜像 mirror 依次尝试，进度回调 onUpdateProgress；
 *     断线或停滞时重试，首个源低速时切换备用源；校验大小 + MD5 后由 .tmp 改名为
 *     fennono-<version>.apk，再交给 install()
 *   - install(apk)：已 root → su 静默 pm install -r -d；未 root 或失败 → 系统安装器；
 *     缺「安装未知应用」权限时先引导去设置页
 *   - cancel()：置取消标志并断开当前连接
 */
class Updater {

    // ── 状态码（onUpdateState 使用） ──
    static final int ST_CHECKING    = 1;   // 正在检查
    static final int ST_LATEST      = 2;   // 已最新
    static final int ST_DOWNLOADING = 3;   // 下载中
    static final int ST_INSTALLING  = 4;   // 安装中
    static final int ST_INSTALLED   = 5;   // 已安装
    static final int ST_FAILED      = 6;   // 失败（任何阶段）

    /**
     * Same text as the exception message the download loop throws when abort is seen; that message
     * reaches onUpdateState as the ST_FAILED reason.
     */
    static final String CANCEL_TEXT = "下载已取消";

    // ── 网络超时 ──
    private static final int CONNECT_TIMEOUT_MS = 12000;
    /**
     * While the body is being read, the watchdog (12 s without data, checked each second) normally
     * acts before this 20 s read timeout; before reading starts, only these two timeouts limit the
     * connection.
     */
    private static final int READ_TIMEOUT_MS    = 20000;

    // ── 下载重试与切源阈值 ──
    private static final int  BUF_SIZE          = 131072;
    /**
     * Slow-source probe: if less than 256 KB has arrived 7 s after an attempt started, the first
     * source is abandoned. This probe runs only when a mirror exists.
     */
    private static final long SLOW_PROBE_MS     = 7000;
    private static final long SLOW_MIN_BYTES    = 256 * 1024;
    private static final long STALL_MS          = 12000;
    private static final long WATCHDOG_TICK_MS  = 1000;
    /**
     * Four failed attempts per source. The first three each sleep RETRY_BACKOFF_MS times the
     * attempt count (600, 1200, 1800 ms); the fourth moves to the next source.
     */
    private static final int  NET_MAX           = 4;
    /**
     * Two MD5 mismatches end the download. The first one triggers one fresh download from the same
     * source.
     */
    private static final int  MD5_MAX           = 2;
    private static final long RETRY_BACKOFF_MS  = 600;
    private static final long SU_WAIT_MS        = 6000;
    /**
     * The root pm install may run for up to 3 minutes before the process is destroyed and "安装超时"
     * is returned.
     */
    private static final long ROOT_INSTALL_WAIT_MS = 180000;

    // ── 单任务互斥 + 取消 ──
    private static volatile boolean     busy        = false;
    private static volatile boolean     abort       = false;
    private static volatile HttpURLConnection current;

    // 最近一次收到数据的时间，watchdog 据此判定停滞
    private static volatile long        lastByteAt  = 0;
    // 当前下载的总大小（进度与完整性判断用；0 表示未知）
    private static volatile long        dlTotal     = 0;
    // 本次连接被 watchdog 判定停滞并断开
    private static volatile boolean     stallCut    = false;
    /**
     * slowCut is set by attempt() when the slow probe fires. reading is true only inside the body
     * read loop, so the watchdog ignores connect and response waits. attemptStart is reset by each
     * attempt.
     */
    private static volatile boolean     slowCut     = false;
    private static volatile boolean     reading     = false;
    private static volatile long        attemptStart = 0;

    // 上一次成功检查拿到的 UpdateInfo
    private static volatile UpdateInfo  known;
    // 等待安装的安装包；用户从「未知应用」设置页返回后由 resumePending 接着装
    private static volatile File        pendingApk;

    /**
     * Returns null until a check has returned a data object; a failed check leaves the previous
     * value.
     */
    static UpdateInfo known() { return known; }
    static boolean busy()     { return busy;  }

    /** 当前暂存、等待系统权限授完再装的安装包（无则 null） */
    static File pending()     { return pendingApk; }

    /** 软取消：置 abort 标志 + 主动断开 current，让正在进行的 read 退出 */
    static void cancel() {
        // Setting abort makes the read loop and the retry loop stop. Disconnecting also wakes a
        // read blocked on the socket, so it need not wait for the read timeout.
        abort = true;
        reading = false;
        HttpURLConnection c = current;
        if (c != null) try { c.disconnect(); } catch (Throwable ig) {}
    }

    // ════════ 检查版本 ════════

    /**
     * 异步查版本，结果回 onUpdateChecked(info, errMsg, interactive)。
     * 拿到 data → info 非空；网络失败 / 服务端异常 / 出错 → info==null 且 errMsg 为原因。
     * interactive=true 时显示「正在检查」状态，更新进行中时提示用户。
     */
    static void check(final fennono host, final boolean interactive) {
        if (host == null) return;
        // check() does not set busy itself; it only refuses to run while a download or install
        // holds it.
        if (busy) {
            if (interactive) host.onUpdateNotice("正在更新中，请稍候…");
            return;
        }
        if (interactive) host.onUpdateState(ST_CHECKING, "正在检查更新…");
        // The network call runs off the calling thread, and the result is posted back through
        // runOnUiThread.
        new Thread(() -> {
            UpdateInfo info = null;
            String errMsg = "";
            try {
                JSONObject body = new JSONObject();
                body.put("device_fp", AccountApi.deviceFp(host));
                String resp = AccountApi.postRaw("/version.php", body);
                // A null or blank response counts as a network failure, not as a parse error.
                if (resp == null || resp.trim().length() == 0) {
                    errMsg = "网络连接失败，请检查网络后重试";
                } else {
                    JSONObject j = new JSONObject(resp.trim());
                    JSONObject d = j.optJSONObject("data");
                    if (d == null) {
                        errMsg = "服务端返回异常，请稍后重试";
                    } else {
                        info = new UpdateInfo();
                        info.version     = d.optString("version", "");
                        info.code        = d.optInt   ("version_code", 0);
                        info.url         = d.optString("url", "");
                        info.mirror      = d.optString("mirror", "");
                        info.size        = d.optLong  ("size", 0);
                        info.md5         = d.optString("md5", "");
                        info.note        = d.optString("note", "");
                        // Only the number 1 means forced. A missing field, 0 or any other value
                        // gives false.
                        info.force       = d.optInt   ("force", 0) == 1;
                        info.publishedAt = d.optInt   ("published_at", 0);
                        // known is replaced only when the response carries a data object, so a
                        // failed check never clears a previously fetched version.
                        known = info;
                    }
                }
            } catch (Throwable t) {
                // Parse and network exceptions become "检查更新失败：" plus the exception message, or
                // just the prefix when there is no message; info stays null.
                errMsg = (t.getMessage() != null && t.getMessage().length() != 0)
                    ? t.getMessage() : "";
                errMsg = "检查更新失败：" + errMsg;
            }
            final UpdateInfo finalInfo = info;
            final String finalErr = errMsg;
            host.runOnUiThread(() -> host.onUpdateChecked(finalInfo, finalErr, interactive));
        }).start();
    }

    // ════════ 下载 ════════

    /**
     * 异步下载 info 指向的安装包到 UpdaterProvider.dir 目录。
     * 流程：tmp 名下载 → 大小 / MD5 校验 → 改名 → install()。
     * 期间做主源/镜像回退 + 断开/停滞重试；失败时回 onUpdateState(ST_FAILED, 原因)。
     */
    static void download(final fennono host, final UpdateInfo info) {
        // These early rejections call host directly on the calling thread, unlike the later
        // callbacks, which go through runOnUiThread.
        if (host == null || info == null) return;
        if (info.url == null || info.url.length() == 0) {
            host.onUpdateState(ST_FAILED, "服务端未提供下载地址");
            return;
        }
        if (busy) {
            // 防止重入
            host.onUpdateNotice("正在更新中，请稍候…");
            return;
        }
        // busy must be true before the worker starts startWatchdog(), or the watchdog loop would
        // exit at once. abort is cleared so that an earlier cancel() does not stop this run.
        busy  = true;
        abort = false;

        // The source list is computed once. Index 0 is the primary url, and index 1, if present,
        // is a distinct mirror.
        final String[] sources = sources(info);
        host.onUpdateState(ST_DOWNLOADING, "开始下载…");

        new Thread(() -> {
            File cacheDir = null;
            File finalApk = null;
            File tmp = null;
            boolean dropTmp = false;
            // 启动停滞监测 watchdog
            startWatchdog();
            try {
                cacheDir = UpdaterProvider.dir(host);
                if (cacheDir == null) throw new Exception("无法创建下载目录");
                finalApk = apkFile(host, info);
                tmp      = new File(cacheDir, finalApk.getName() + ".tmp");
                // Any earlier copy of this version and its .tmp are removed, so each download
                // starts from zero bytes.
                if (finalApk.exists()) finalApk.delete();
                if (tmp.exists())      tmp.delete();
                // 清理残留的 .tmp / .part 文件
                cleanTmp(cacheDir, tmp);

                // The expected size starts from the server's reported size; attempt() may replace
                // it with the response's Content-Length.
                dlTotal = info.size;

                int sIdx = 0;
                boolean pass = false;
                int netRetry = 0;
                int md5Retry = 0;

                // Each pass is one attempt on sources[sIdx]. Exits: a continue to retry, switch
                // source or re-download; a thrown exception to fail; or a break once the file is
                // verified and renamed.
                while (true) {
                    if (abort) throw new Exception("下载已取消");
                    if (tmp.exists()) tmp.delete();

                    stallCut = false;
                    slowCut = false;
                    String err = null;
                    try {
                        // The slow probe is enabled only on the first source and only when a
                        // fallback exists; mirrors are never cut for slowness.
                        attempt(host, sources[sIdx], tmp, sIdx == 0 && sources.length > 1);
                    } catch (Throwable t) {
                        // Exceptions caused by cancel() or a watchdog disconnect are not recorded
                        // as errors; stallCut alone marks such an attempt incomplete.
                        if (abort || stallCut) err = null;
                        else err = (t.getMessage() != null && t.getMessage().length() != 0)
                            ? t.getMessage() : t.toString();
                    }

                    if (abort) throw new Exception("下载已取消");
                    long got = tmp.exists() ? tmp.length() : 0;
                    // A slow source is switched without counting a network retry, and the new
                    // source starts with netRetry at 0.
                    if (slowCut && sIdx + 1 < sources.length) {
                        sIdx++;
                        netRetry = 0;
                        host.runOnUiThread(() -> host.onUpdateState(ST_DOWNLOADING, "当前下载源速度过慢，正在切换备用源…"));
                        continue;
                    }
                    boolean incomplete = stallCut || err != null;
                    // An attempt that ends cleanly with zero bytes fails the whole download at
                    // once, with no retry.
                    if (!incomplete && got <= 0) throw new Exception("下载内容为空");
                    // Example: a read that reaches end of stream after 5 MB when dlTotal is 8 MB
                    // is treated like a network drop and retried.
                    if (!incomplete && dlTotal > 0 && got != dlTotal) incomplete = true;

                    if (incomplete) {
                        netRetry++;
                        if (netRetry < NET_MAX) {
                            host.runOnUiThread(() -> host.onUpdateState(ST_DOWNLOADING, "网络中断，正在重新下载…"));
                            sleepQuiet(RETRY_BACKOFF_MS * netRetry);
                            continue;
                        }
                        // 当前源重试次数用尽，翻到下一个源；所有源都试过 → 放弃
                        sIdx++;
                        // Once every source has failed, the message reflects only the last
                        // attempt: a stall first, then its error text, otherwise the byte counts.
                        if (sIdx >= sources.length) {
                            if (stallCut) throw new Exception("下载停滞，请检查网络后重试");
                            if (err != null) throw new Exception("下载失败：" + err);
                            throw new Exception("下载不完整（"
                                + prettyBytes(got) + " / "
                                + prettyBytes(dlTotal) + "），请重试");
                        }
                        host.runOnUiThread(() -> host.onUpdateState(ST_DOWNLOADING, "当前下载源不可用，正在切换备用源…"));
                        netRetry = 0;
                        continue;
                    }

                    // The MD5 check is skipped when the server gave no md5. If md5() fails to read
                    // the file, it returns an empty string, which counts as a mismatch.
                    if (info.md5 != null && info.md5.length() > 0) {
                        host.runOnUiThread(() -> host.onUpdateState(ST_DOWNLOADING, "正在校验安装包…"));
                        String actual = md5(tmp);
                        if (!info.md5.equalsIgnoreCase(actual)) {
                            // MD5 不一致：删 tmp 重下，最多 MD5_MAX 次
                            md5Retry++;
                            if (md5Retry < MD5_MAX) {
                                if (tmp.exists()) tmp.delete();
                                // The size is reset because attempt() may have replaced dlTotal
                                // with the previous response's Content-Length.
                                dlTotal = info.size;  // 重新下一轮，进度条归零
                                host.runOnUiThread(() -> host.onUpdateState(ST_DOWNLOADING, "校验未通过，正在重新下载…"));
                                // The same source is used again and md5Retry is kept, so a second
                                // mismatch from any source ends the download.
                                netRetry = 0;         // 重下时当前源的重试计数清零
                                continue;
                            }
                            // Only the MD5 failure asks the catch block to delete the .tmp. Other
                            // failures leave it until the next download clears it.
                            dropTmp = true;
                            throw new Exception("安装包校验失败（MD5 不一致）");
                        }
                    }

                    // 校验通过：删旧 finalApk → tmp 改名为最终文件
                    if (finalApk.exists()) finalApk.delete();
                    // renameTo can fail, for example across file systems; in that case the bytes
                    // are copied and the .tmp is removed by hand.
                    if (!tmp.renameTo(finalApk)) {
                        // 改名失败时：copy + delete
                        copy(tmp, finalApk);
                        tmp.delete();
                    }
                    pass = true;
                    break;
                }

                if (pass) {
                    host.runOnUiThread(() -> host.onUpdateState(ST_DOWNLOADING, "下载完成，正在唤起安装…"));
                    // install() starts its own thread, so the finally below clears busy while
                    // installation may still be running.
                    install(host, finalApk);  // install() 内部自带成功 / 失败 UI 反馈
                }
            } catch (Throwable t) {
                if (dropTmp && tmp != null && tmp.exists()) tmp.delete();
                final String msg = (t.getMessage() != null && t.getMessage().length() != 0)
                    ? t.getMessage() : t.toString();
                host.runOnUiThread(() -> host.onUpdateState(ST_FAILED, msg));
            } finally {
                // Clearing busy ends the watchdog within one tick. Resetting abort lets a later
                // download start even if this one was cancelled.
                current = null;
                reading = false;
                busy = false;
                abort = false;
            }
        }).start();
    }

    /** 单次连接 + 读流循环。失败时抛异常让上层判断；是否完整由上层比对
     * tmp.length() 与 dlTotal 决定。limitBeforeFallback 为 true 时，开头
     * SLOW_PROBE_MS 后仍不足 SLOW_MIN_BYTES 即置 slowCut 并结束。 */
    private static void attempt(final fennono host, String src, File tmp, boolean limitBeforeFallback)
            throws Exception {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        long copied = 0;
        long lastNotify = 0;
        // The slow-probe clock starts before connecting, so connection and response time count
        // toward the 7 s.
        attemptStart = System.currentTimeMillis();
        // The progress bar drops to zero at the start of every attempt, because each attempt
        // rewrites the file from the start.
        host.runOnUiThread(() -> host.onUpdateProgress(0, dlTotal));
        try {
            URL u = new URL(src);
            conn = (HttpURLConnection) u.openConnection();
            current = conn;
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "Fennono/" + fennono.appVersion());
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Cache-Control", "no-cache");
            // Asking for an uncompressed body keeps Content-Length equal to the number of bytes
            // written, which the completeness check compares.
            conn.setRequestProperty("Accept-Encoding", "identity");
            int code = conn.getResponseCode();
            // 206 is accepted, but no Range header is sent; the output stream below truncates the
            // file either way.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new Exception("服务器返回 " + code);
            }
            // 服务端给出 Content-Length 时优先用它作为总大小
            long srvLen = conn.getContentLength();
            // getContentLength() is -1 when the header is absent, so dlTotal then keeps the value
            // from the version info.
            if (srvLen > 0) dlTotal = srvLen;
            in = conn.getInputStream();
            out = new FileOutputStream(tmp, false);

            byte[] buf = new byte[BUF_SIZE];
            int n;
            // lastByteAt is set before the first read, so a body that never sends a byte is
            // measured from here by the watchdog.
            lastByteAt = System.currentTimeMillis();
            reading = true;
            while ((n = in.read(buf)) > 0) {
                // Abort and stall are checked after each read returns, so the chunk just read is
                // dropped; the caller then judges the partial file.
                if (abort || stallCut) break;
                // Example: with 100 KB copied when a read returns 7.2 s after attemptStart,
                // slowCut is set and the loop ends; the check runs only when a read returns data.
                if (limitBeforeFallback && !slowCut && copied < SLOW_MIN_BYTES
                        && System.currentTimeMillis() - attemptStart > SLOW_PROBE_MS) {
                    slowCut = true;
                    break;
                }
                out.write(buf, 0, n);
                copied += n;
                long now = System.currentTimeMillis();
                lastByteAt = now;
                // 进度回调节流到 ~5 帧/s，避免主线程刷屏
                if (now - lastNotify >= 200) {
                    final long c = copied;
                    final long t = dlTotal;
                    host.runOnUiThread(() -> host.onUpdateProgress(c, t));
                    lastNotify = now;
                }
            }
            out.flush();
        } finally {
            // reading is cleared before closing, so the watchdog cannot flag the closing or the
            // next connection as a stall.
            reading = false;
            try { if (out != null) out.close(); } catch (Throwable ig) {}
            try { if (in != null)  in.close();  } catch (Throwable ig) {}
            try { if (conn != null) conn.disconnect(); } catch (Throwable ig) {}
            current = null;
        }
    }

    /** watchdog：独立 daemon 线程，每 WATCHDOG_TICK_MS 看一次。
     * 判定条件：reading==true && 距离上一个字节 lastByteAt > STALL_MS。
     * 命中后置 stallCut=true + 断开 current，让 read() 退出。 */
    private static void startWatchdog() {
        Thread t = new Thread(() -> {
            // The thread lives as long as one download: it exits when the worker clears busy or
            // cancel() sets abort. Being a daemon, it does not keep the process alive.
            while (busy && !abort) {
                sleepQuiet(WATCHDOG_TICK_MS);
                if (!busy || abort) break;
                if (!reading) continue;
                long last = lastByteAt;
                if (last <= 0) continue;
                // Example: if the last byte came at t=0, the first tick past t=12 s sets stallCut
                // and disconnects. attempt() then ends and the worker retries.
                if (System.currentTimeMillis() - last > STALL_MS) {
                    stallCut = true;
                    reading = false;
                    HttpURLConnection c = current;
                    if (c != null) try { c.disconnect(); } catch (Throwable ig) {}
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private static void sleepQuiet(long ms) {
        if (ms <= 0) return;
        try { Thread.sleep(ms); } catch (Throwable ignore) {}
    }

    /** 主源优先，镜像兜底；镜像无则只试主源 */
    private static String[] sources(UpdateInfo u) {
        // The order decides the fallback: the primary url is tried first, then the mirror.
        List<String> list = new ArrayList<>();
        addSrc(list, u.url);
        addSrc(list, u.mirror);
        return list.toArray(new String[list.size()]);
    }
    private static void addSrc(List<String> list, String s) {
        if (s == null) return;
        s = s.trim();
        if (s.length() == 0) return;
        // A mirror identical to the url, after trimming, is dropped, which leaves one source and
        // disables the slow probe.
        for (int i = 0; i < list.size(); i++) if (list.get(i).equals(s)) return;
        list.add(s);
    }

    // ════════ 安装 ════════

    /** 目标安装包文件：fennono-<version>.apk（版本号去掉非法文件名字符，为空时用 update）。 */
    static File apkFile(Context ctx, UpdateInfo u) {
        String v = u == null ? "" : (u.version == null ? "" : u.version);
        // Only characters that are safe in a file name survive. Example: "1.2.3 beta" becomes
        // fennono-1.2.3beta.apk, and an empty result becomes fennono-update.apk.
        v = v.replaceAll("[^0-9A-Za-z._\\-]", "");
        if (v.length() == 0) v = "update";
        return new File(UpdaterProvider.dir(ctx), "fennono-" + v + ".apk");
    }

    /**
     * 安装入口：root 真 → su -c 'pm install -r -d "<path>"'；root 真但失败 → 系统安装器；
     * root 假 → 系统安装器（content:// Uri + ACTION_VIEW）。
     * root 探活与 su pm install 都带超时，hasRoot 已验证 uid=0 才走静默路径。
     * 任何分支的 UI 状态都通过 onUpdateState(ST_INSTALLING/INSTALLED/FAILED) 推送。
     */
    static void install(final fennono host, final File apk) {
        if (host == null) return;
        if (apk == null || !apk.isFile()) {
            host.runOnUiThread(() -> host.onUpdateState(ST_FAILED, "安装包不存在，请重新下载"));
            return;
        }
        // 暂存路径，权限授予回来后可续装
        pendingApk = apk;
        new Thread(() -> {
            // Reading archive signatures touches the file and the package manager, so it runs on
            // this background thread rather than on the UI thread.
            if (!sameSigner(host, apk)) {
                pendingApk = null;
                host.runOnUiThread(() -> host.onUpdateState(ST_FAILED, "安装包签名与当前应用不一致，已停止安装"));
                return;
            }
            // The su probe runs only when Tools.hasRoot() returns true. Both must agree before the
            // silent path is taken.
            boolean isRoot = Tools.hasRoot() && hasRoot();
            if (isRoot) {
                host.runOnUiThread(() -> host.onUpdateState(ST_INSTALLING, "当前正在已 root 提权静默安装…"));
                String r = rootInstall(apk);
                String lower = r == null ? "" : r.toLowerCase();
                // pm reports "Success" on success; lower-casing catches any capitalisation. Any
                // other output, a timeout or null falls back to the system installer.
                if (lower.contains("success")) {
                    pendingApk = null;
                    host.runOnUiThread(() -> host.onUpdateState(ST_INSTALLED, "已通过 root 提权静默安装完成"));
                    return;
                }
                // root 静默失败 → 改走系统安装器
                final String retStr = (r == null || r.trim().length() == 0) ? "无输出" : r.trim();
                // installSystem starts an activity and calls host directly, so it is posted to the
                // UI thread.
                host.runOnUiThread(() -> {
                    host.onUpdateNotice("root 静默安装未成功（" + retStr + "），已改用系统安装器");
                    installSystem(host, apk);
                });
                return;
            }
            // 未 root → 直接系统安装器
            host.runOnUiThread(() -> installSystem(host, apk));
        }).start();
    }

    /** 系统安装器路径：先查「安装未知应用」权限，缺则引导去设置页并提示，
     * 返回后由 resumePending 重试。权限已有则 ACTION_VIEW + content:// Uri，
     * 带 FLAG_ACTIVITY_NEW_TASK 与 FLAG_GRANT_READ_URI_PERMISSION。 */
    static void installSystem(final fennono host, final File apk) {
        // installSystem is also reached from resumePending, so it checks the file again instead of
        // relying on install().
        if (host == null || apk == null || !apk.isFile()) {
            if (host != null) host.onUpdateState(ST_FAILED, "安装包不存在");
            return;
        }
        // The signature is checked again because resumePending skips install(); a mismatch also
        // clears pendingApk, so no later resume retries it.
        if (!sameSigner(host, apk)) {
            pendingApk = null;
            host.onUpdateState(ST_FAILED, "安装包签名与当前应用不一致，已停止安装");
            return;
        }
        pendingApk = apk;
        if (!canInstall(host)) {
            host.onUpdateState(ST_INSTALLING, "请先允许「安装未知应用」，返回后会自动继续安装");
            // 优先跳到本应用的安装来源授权页；失败则打开不带包名的通用设置页
            try {
                // The per-package settings page is tried first. If starting it throws, the generic
                // page without a package Uri is tried, and any failure there is ignored.
                Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + host.getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                host.startActivity(i);
            } catch (Throwable t) {
                try {
                    Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    host.startActivity(i);
                } catch (Throwable ig) {}
            }
            return;
        }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // The file is shared as a content Uri from UpdaterProvider. The read-grant flag lets
            // the installer open it without file access of its own.
            i.setDataAndType(UpdaterProvider.uriFor(apk.getName()),
                "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            host.startActivity(i);
            host.onUpdateState(ST_INSTALLING, "已唤起系统安装程序，请点击「安装」完成升级");
        } catch (Throwable t) {
            String m = t.getMessage() == null ? "" : t.getMessage();
            host.onUpdateState(ST_FAILED, "无法唤起系统安装程序" + (m.length() == 0 ? "" : "：" + m));
        }
    }

    /** 安装包的包名与签名是否与当前已安装的应用一致。 */
    @SuppressWarnings("deprecation")
    private static boolean sameSigner(Context ctx, File apk) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo a = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            // An archive that cannot be parsed, or that has another package name, fails before the
            // signatures are compared.
            if (a == null || !ctx.getPackageName().equals(a.packageName)) return false;
            PackageInfo self = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] x = a.signatures;
            Signature[] y = self == null ? null : self.signatures;
            // Both sides must have the same number of signatures, and each archive signature must
            // equal one of the installed app's.
            if (x == null || y == null || x.length == 0 || x.length != y.length) return false;
            for (Signature s : x) {
                boolean found = false;
                for (Signature o : y) if (s != null && s.equals(o)) { found = true; break; }
                if (!found) return false;
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 暂存的 pendingApk 存在且「未知应用」权限已授予 → 重新弹系统安装器。 */
    static void resumePending(final fennono host) {
        if (host == null) return;
        File p = pendingApk;
        if (p == null || !p.isFile()) return;
        if (!canInstall(host)) return;
        installSystem(host, p);
    }

    /** 是否允许安装应用：canRequestPackageInstalls()；不可用时退回检查
     * REQUEST_INSTALL_PACKAGES 权限。 */
    static boolean canInstall(Context ctx) {
        try {
            // On platforms without canRequestPackageInstalls, the error is caught, including a
            // missing-method error, and the declared permission is checked instead.
            return ctx.getPackageManager().canRequestPackageInstalls();
        } catch (Throwable t) {
            try {
                int rc = ctx.checkSelfPermission("android.permission.REQUEST_INSTALL_PACKAGES");
                if (rc == PackageManager.PERMISSION_GRANTED) return true;
            } catch (Throwable ig) {}
            return false;
        }
    }

    // ════════ root 静默安装 ════════

    /** root 探活：`su -c id`，输出含 uid=0 才算真 root。 */
    static boolean hasRoot() {
        Process p = null;
        try {
            // Root counts as real only when su actually runs id as uid 0 within SU_WAIT_MS; a
            // timeout, missing su or any exception gives false.
            p = Runtime.getRuntime().exec(new String[]{"su", "-c", "id"});
            boolean ok = p.waitFor(SU_WAIT_MS, TimeUnit.MILLISECONDS);
            if (!ok) { try { p.destroy(); } catch (Throwable ig) {} return false; }
            // Both output streams are read only after the process has exited, and stderr is
            // included in case su prints id's output there.
            String out = readAll(p.getInputStream()) + readAll(p.getErrorStream());
            return out.contains("uid=0");
        } catch (Throwable t) {
            return false;
        } finally {
            if (p != null) try { p.destroy(); } catch (Throwable ig) {}
        }
    }

    /** su -c 'pm install -r -d "<path>"'。返回 pm install 的 stdout+stderr 合并字符串，
     * 无输出或出错时为 null，超时返回「安装超时」。 */
    static String rootInstall(File apk) {
        if (apk == null || !apk.isFile()) return null;
        String path = apk.getAbsolutePath();
        // -r 替换已安装；-d 允许降级
        String cmd = "pm install -r -d \"" + path.replace("\"", "") + "\"";
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(new String[]{"su", "-c", cmd});
            boolean ok = p.waitFor(ROOT_INSTALL_WAIT_MS, TimeUnit.MILLISECONDS);
            if (!ok) {
                try { p.destroy(); } catch (Throwable ig) {}
                return "安装超时";
            }
            String out = readAll(p.getInputStream());
            String err = readAll(p.getErrorStream());
            // stdout and stderr are joined with a space so that pm's failure text is kept for the
            // notice shown to the user.
            String s = (out + " " + err).trim();
            return s.length() == 0 ? null : s;
        } catch (Throwable t) {
            return null;
        } finally {
            if (p != null) try { p.destroy(); } catch (Throwable ig) {}
        }
    }

    private static String readAll(InputStream in) {
        if (in == null) return "";
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            // Example: reading stops at end of stream and returns the text so far; any read error
            // returns an empty string instead.
            return new String(bos.toByteArray(), "UTF-8");
        } catch (Throwable t) {
            return "";
        }
    }

    // ════════ 辅助函数 ════════

    /** MD5；64KB 读缓冲。返回小写 hex 共 32 字符，出错返回空串 */
    static String md5(File f) {
        FileInputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(f);
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            byte[] d = md.digest();
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (int i = 0; i < d.length; i++) {
                // Masking with 0xff turns the signed byte into 0..255, and values below 16 get a
                // leading zero. Example: byte 10 becomes "0a", so the result is always 32
                // characters.
                int b = d[i] & 0xff;
                if (b < 16) sb.append('0');
                sb.append(Integer.toHexString(b));
            }
            return sb.toString();
        } catch (Throwable t) {
            return "";
        } finally {
            if (in != null) try { in.close(); } catch (Throwable ig) {}
        }
    }

    private static void copy(File src, File dst) throws Exception {
        // The input is opened before the try; if the output cannot be created, the finally still
        // closes it.
        InputStream in = new FileInputStream(src);
        OutputStream out = null;
        try {
            out = new FileOutputStream(dst);
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
            out.flush();
        } finally {
            try { in.close();  } catch (Throwable ig) {}
            try { if (out != null) out.close(); } catch (Throwable ig) {}
        }
    }

    /** 清理下载目录下除当前临时文件外的其余 .tmp/.part 文件。 */
    private static void cleanTmp(File cacheDir, File tmp) {
        try {
            File[] fs = cacheDir == null ? null : cacheDir.listFiles();
            if (fs == null) return;
            String keep = tmp == null ? "" : tmp.getName();
            for (int i = 0; i < fs.length; i++) {
                File f = fs[i];
                if (f == null || f.isDirectory()) continue;
                String n = f.getName();
                // Only .tmp and .part files are removed. The current download's .tmp is kept, even
                // though download() has already deleted it before this call.
                if (!n.endsWith(".tmp") && !n.endsWith(".part")) continue;
                if (n.equals(keep)) continue;
                f.delete();
            }
        } catch (Throwable t) {}
    }

    /** 字节数美化：>= 1MB 显示 MB，>= 1KB 显示 KB，否则 B；非正数返回空串 */
    static String prettyBytes(long n) {
        // Zero or negative gives an empty string, so the incomplete-download message then shows a
        // blank total.
        if (n <= 0) return "";
        if (n >= 1024 * 1024) {
            // Truncates to two decimals: 1,572,864 → 157,286,400 / 1,048,576 = 150 → "1.5 MB"; for
            // KB, 1536 × 10 / 1024 = 15 → "1.5 KB".
            return n * 100 / (1024 * 1024) / 100.0 + " MB";
        }
        if (n >= 1024) {
            return n * 10 / 1024 / 10.0 + " KB";
        }
        return n + " B";
    }
}
