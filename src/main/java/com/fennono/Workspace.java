/*
 * Keeps all workspace paths for an Android app in static fields: it picks a default base (the
 * fixed external path if a probe file can be written there, else the app's external files dir plus
 * /Fennono), then a session directory under it, or a per-session custom root stored in
 * SharedPreferences. init and useSession rebuild this state in order: setupAppBin, then
 * deduceDefaultBase, then the session name, then applyRoot, which loads the binding, sets root,
 * base and shared, creates directories and may move input files. The getters build the in, work
 * and bin paths from that state, and in bound mode the root is flat while in and work live in the
 * app-private dir. Helpers clean names, pick free file names and copy imported streams into the in
 * dir. Call init or useSession before the getters; until then they return the fixed path.
 */
package com.fennono;

import android.content.Context;
import android.content.SharedPreferences;

class Workspace {
    static final String BASE_ROOT = "/storage/emulated/0/Ascir";
    static final String CTX_DIR_NAME = "\u4e0a\u4e0b\u6587\u603b\u7ed3";

    /**
     * Unbound, root is base/session; bound, it equals the custom dir, as set by applyRoot.
     */
    private static String root = "/storage/emulated/0/Ascir"; // active session root (custom root when bound)
    private static String base = BASE_ROOT;                   // current base (default base or custom root)
    private static String session = "";                      // active session id
    /**
     * applyRoot sets this true when bound, and otherwise only when the default base is exactly the
     * fixed path, so a fallback base makes it false.
     */
    private static boolean shared = true;
    private static boolean named = false;                    // a new session name is created on init if false
    private static String label = "";                        // active session display label
    private static String privRoot = "";                     // app-private files dir (holds in/work when a custom root is bound)
    private static String appBin = "";                       // app-private bin
    /**
     * privCtx is the context last passed to init or useSession, through setupAppBin.
     */
    private static String toolHome=""; private static Context privCtx;  // app-private tool home
    /**
     * loadCustom only stores a path that is an existing directory. setCustomRoot stores it
     * directly, but init re-reads the binding right after.
     */
    private static String custom;                           // bound custom root; "" = not bound, default base
    private static String defaultBase;                      // Fennono base directory — where new sessions are created

    static Context ctx() { return privCtx; }

    // bin under the app-private tool home; "" if not set up
    static String toolBinDir() { return (toolHome==null||toolHome.length()==0)?"":toolHome+"/bin"; }

    static String root() { return root; }

    static String baseRoot() { return base; }                              // current base (default base or custom root)
    static String sessionName() { return session; }
    static String sessionLabel() { return (label==null||label.length()==0)?session:label; }
    /**
     * safeName never returns empty, so the label is the cleaned input: "a/b:c" becomes "b_c".
     */
    static void setSessionLabel(String l) { String n=safeName(l); label=(n==null||n.length()==0)?session:n; }

    /**
     * Always under the default base, even when bound, and keyed by label rather than session, so
     * it matches root/work only while the two are equal. For label "demo":
     * defaultBase/demo/work/CTX_DIR_NAME.
     */
    static String summaryDir() { return defaultBase()+"/"+sessionLabel()+"/work/"+CTX_DIR_NAME; }
    static boolean shared() { return shared; }
    static String inDir() {
        // Bound mode keeps inputs in the app-private files dir, which setupAppBin creates, and not
        // in the user's folder.
        if (customBound()) return (privRoot==null||privRoot.length()==0)?(defaultBase()+"/in"):privRoot+"/in";
        return root + "/in";
    }

    static String workDir() {
        if (customBound()) return root; // custom → flat
        return root + "/work";
    }

    /**
     * Same keying as summaryDir: default base plus label, whatever the binding.
     */
    static String buildDir() {
        return defaultBase()+"/"+sessionLabel()+"/build";
    }

    // scratch work dir (outside /in)
    static String scratchDir() {
        // Unbound, this is the same path as workDir; bound, it is the private work dir.
        if (customBound()) return (privRoot==null||privRoot.length()==0)?(defaultBase()+"/work"):privRoot+"/work";
        return root + "/work";
    }

    static String binDir() {
        if (customBound()) {
            String b = appBinDir();
            if (b.length() > 0) return b; // 优先使用私有 bin
            return root + "/bin"; // appBin 不可用时降级（exec 可能被禁）
        }
        return root + "/bin";
    }

    static boolean customBound() { return custom!=null && custom.length()>0; }

    // 自定义 root 下的旧 bin 目录；未绑定时为空
    static String legacyBinDir() { return customBound() ? (root + "/bin") : ""; }
    static String sharedBinDir() { return defaultBase()+"/bin"; }

    static String appBinDir() { return appBin==null?"":appBin; }
    static String toolDir() { return toolHome==null?"":toolHome; }

    // custom base bind dir; "" if none. persisted in prefs.
    static String customRoot() { return custom==null?"":custom; }

    /**
     * Before deduceDefaultBase has run, the fixed path is returned.
     */
    static String defaultBase() { return (defaultBase==null||defaultBase.length()==0)?"/storage/emulated/0/Ascir":defaultBase; }

    private static void deduceDefaultBase(Context ctx) {
        // The fixed path is used only if a probe file can be written there. Otherwise the app's
        // external files dir plus /Fennono is used, or the fixed path again if that dir is
        // unavailable.
        String di=BASE_ROOT; if (ensureDir(di)) { defaultBase=di; return; }
        try{ java.io.File ext=ctx.getExternalFilesDir(null); if (ext!=null) di=ext.getAbsolutePath()+"/Fennono"; }catch(Throwable t){}
        // The fallback path is not probed here; ensureBase creates it later.
        defaultBase=di;
    }

    /**
     * Session "demo" gives the key "root:demo".
     */
    private static String rootKey(String n){ return "root:"+(n==null?"":n); }
    private static String bindingOf(Context ctx,String n){
        // Bindings are keyed root:<session> in fennono_workspace. Any failure reads as unbound.
        try{ SharedPreferences sp=ctx.getSharedPreferences("fennono_workspace",Context.MODE_PRIVATE); String v=(n==null)?"":sp.getString(rootKey(n),""); return v==null?"":v; }catch(Throwable t){ return ""; }
    }
    private static void loadCustom(Context ctx,String n){
        String v=bindingOf(ctx,n); java.io.File f=new java.io.File(v);
        // A stored binding whose folder is gone reads as unbound, but its pref entry stays.
        custom=(v.length()>0&&f.isDirectory())?v:"";
    }
    // bind/unbind a custom root for the current session (empty = unbind). re-applies workspace.
    static void setCustomRoot(Context ctx,String dir){
        // Before the first init, session is empty, so binding does nothing.
        if (session==null||session.length()==0) return;
        if (dir==null) dir="";
        try{ SharedPreferences sp=ctx.getSharedPreferences("fennono_workspace",Context.MODE_PRIVATE); SharedPreferences.Editor e=sp.edit();
            if (dir.length()==0) e.remove(rootKey(session)); else e.putString(rootKey(session),dir); e.apply(); }catch(Throwable t){}
        // apply() updates the in-memory prefs at once, so the applyRoot in init sees the new
        // binding. A dir that doesn't exist ends up unbound.
        custom=dir; init(ctx);
    }
    static void unbindRoot(Context ctx,String n){
        if (n==null||n.length()==0) return;
        try{ SharedPreferences sp=ctx.getSharedPreferences("fennono_workspace",Context.MODE_PRIVATE); SharedPreferences.Editor e=sp.edit(); e.remove(rootKey(n)); e.apply(); }catch(Throwable t){}
        // Only the active session is re-initialised; other sessions just lose their pref entry.
        if (n.equals(session)){ custom=""; init(ctx); }
    }
    static boolean isCustomBound(Context ctx,String n){ return bindingOf(ctx,n).length()>0; }

    // 删除默认 base 下该会话的整个目录（绑定了自定义 root 的会话不处理）
    static void removeSessionRoot(Context ctx,String sess){
        if (sess==null||sess.length()==0) return;
        if (bindingOf(ctx,sess).length()>0) return;   // 自定义 Root 不碰
        String r=defaultBase()+"/"+sess; if (r.equals(defaultBase())) return;
        deleteTree(new java.io.File(r));
    }
    /**
     * Depth-first: children are deleted before their parent, since File.delete fails on a
     * non-empty directory. Any exception stops the walk silently.
     */
    static void deleteTree(java.io.File f){ try{
        if(f==null) return;
        if(f.isDirectory()){ java.io.File[]a=f.listFiles(); if(a!=null) for(int i=0;i<a.length;i++) deleteTree(a[i]); }
        f.delete();
    }catch(Throwable t){} }

    private static void applyRoot(Context ctx,String sess,String oldRoot,String oldBase){
      loadCustom(ctx,sess);
      // Bound: root and base both become the custom dir, no input files are moved, and empty
      // legacy subfolders are removed.
      if (customBound()){ root=base=custom; shared=true; named=true; ensureBase(); cleanupLegacyDirs(); return; }
      // shared here is a plain string comparison of the new base with the fixed path.
      shared="/storage/emulated/0/Ascir".equals(base=defaultBase); root=base+"/"+sess; ensureBase();
      // Input files are moved only when the base really changed and the old root still exists.
      // This covers switching between the fixed path and the fallback. A custom root (one equal to
      // its base) is the user's own folder, so nothing is moved out of it.
      if (!oldBase.equals(base)&&oldRoot!=null&&oldRoot.length()>0&&!oldRoot.equals(root)&&!oldRoot.equals(oldBase)&&(new java.io.File(oldRoot)).exists())
        migrate(oldRoot,root);              // base 变化时把旧 root 的 in 文件迁到新 root
    }

    static void init(Context ctx) {
        // The previous root and base let applyRoot see a base change. keepSess decides whether a
        // custom label survives.
        String oldRoot = root; String oldBase = base; String keepSess=session;
        // Order matters: privRoot must be set before applyRoot builds inDir, and defaultBase
        // before newSessionName checks for name collisions under it.
        setupAppBin(ctx);            // sets privRoot
        deduceDefaultBase(ctx);  // 兜底/私有回退：含 Fennono 目录
        if (!named) { session = newSessionName(defaultBase); named = true; } // 未命名时新建会话
        if (label==null||label.length()==0||!session.equals(keepSess)) label=session;   // 加载/新建（换 session）默认标签=session；切回同 session 保留自定义标签
        applyRoot(ctx,session,oldRoot,oldBase);
        // Runs after applyRoot, whose new root is skipped by path equality even though it is still
        // empty.
        cleanupEmptySessionDirs();
    }

    // 开始新会话：重新生成会话名
    static void startNewSession(Context ctx) { named=false; init(ctx); }

    // 加载旧会话用：给定名即会话名，不用时间戳
    static void useSession(Context ctx,String name) {
        // Unlike init, this neither runs cleanupEmptySessionDirs nor keeps a custom label.
        if (name==null||name.length()==0) return;
        String oldRoot=root; String oldBase=base;
        setupAppBin(ctx);
        deduceDefaultBase(ctx);
        session=name; named=true; label=name;
        applyRoot(ctx,name,oldRoot,oldBase);
    }

    // 共享共通 bin + 目录预建（采用现有 root）。返回 base 是否可用
    static boolean ensureBase() {
        // A bound root is only checked with mkdirs and canWrite, with no probe file written into
        // it. The result reflects only the base; the mkdirs calls below ignore failure.
        boolean ok = customBound()?dirOk(base):ensureDir(base);
        new java.io.File(sharedBinDir()).mkdirs();
        if (appBin != null && appBin.length() > 0) {
            new java.io.File(appBin).mkdirs();
        }
        // Bound mode creates no in, work or build dirs here: in and work are the private ones, and
        // build is not pre-created.
        if (!customBound()) { new java.io.File(inDir()).mkdirs(); new java.io.File(scratchDir()).mkdirs(); new java.io.File(buildDir()).mkdirs(); }
        ChatStore.ensureDir();
        return ok;
    }

    /**
     * Creates the directory if missing and returns its writability; any exception gives false.
     */
    private static boolean dirOk(String d){ try{ java.io.File f=new java.io.File(d); if(!f.isDirectory()&&!f.mkdirs()) return false; return f.canWrite(); }catch(Throwable t){ return false; } }

    // 删除默认 base 下没有任何文件的 yyyyMMdd-HHmmss 会话目录（当前 root 除外）
    static void cleanupEmptySessionDirs() {
        try {
            String chatRoot = ChatStore.rootDir();
            String sharedBin = sharedBinDir();
            java.io.File[] arr = new java.io.File(defaultBase()).listFiles();
            if (arr == null) return;
            for (int i = 0; i < arr.length; i++) {
                java.io.File d = arr[i];
                if (d == null || !d.isDirectory()) continue;
                String p = d.getAbsolutePath();
                // The chat store, sharedBin bin and active session are never deleted, even when
                // empty.
                if (p.equals(chatRoot) || p.equals(sharedBin) || p.equals(root)) continue;
                if (!isStampName(d.getName())) continue;
                // Unreadable directories and anything deeper than the depth limit count as holding
                // files, so such a tree is kept.
                if (hasAnyFile(d, 0)) continue;
                deleteTree(d);
            }
        } catch (Throwable t) {}
    }

    /**
     * Checks only the first 15 characters (8 digits, '-', 6 digits), so suffixed names such as
     * "12345678-123456-2" pass. Character.isDigit also accepts non-ASCII digits.
     */
    private static boolean isStampName(String n) {
        if (n == null || n.length() < 15) return false;
        for (int i = 0; i < 8; i++) if (!Character.isDigit(n.charAt(i))) return false;
        if (n.charAt(8) != '-') return false;
        for (int i = 9; i < 15; i++) if (!Character.isDigit(n.charAt(i))) return false;
        return true;
    }

    private static boolean hasAnyFile(java.io.File d, int depth) {
        // Stops after depth 4 below the session dir and reports a file there, as it can't tell.
        if (d == null) return false;
        if (depth > 4) return true;
        try {
            java.io.File[] a = d.listFiles();
            // A null listing (unreadable or I/O error) counts as a file, so the tree is kept.
            if (a == null) return true;
            for (int i = 0; i < a.length; i++) {
                java.io.File f = a[i];
                if (f == null) continue;
                if (!f.isDirectory()) return true;
                // Empty subdirectories alone don't count as content.
                if (hasAnyFile(f, depth + 1)) return true;
            }
            return false;
        } catch (Throwable t) { return true; }
    }

    // 自定义 root 模式下清理旧版 in/work/bin 子目录（现为扁平，已无用）
    private static void cleanupLegacyDirs() {
        if (!customBound()) return;
        // Each folder is removed only if it lists no entries at all; anything inside keeps it.
        removeIfEmpty(new java.io.File(custom,"in")); removeIfEmpty(new java.io.File(custom,"work")); removeIfEmpty(new java.io.File(custom,"bin"));
    }
    private static void removeIfEmpty(java.io.File f){ try{ if(f!=null&&f.isDirectory()){ java.io.File[]a=f.listFiles(); if(a==null||a.length<=0) f.delete(); } }catch(Throwable t){} }

    /**
     * Each step has its own try, so a failure leaves the earlier fields set and keeps the old
     * values of later ones.
     */
    private static void setupAppBin(Context ctx) {
        privCtx = ctx;
        try { privRoot = ctx.getFilesDir().getAbsolutePath(); new java.io.File(privRoot,"in").mkdirs(); new java.io.File(privRoot,"work").mkdirs(); } catch (Throwable t) {}
        try {
            java.io.File b = new java.io.File(ctx.getFilesDir(), "bin"); b.mkdirs(); appBin = b.getAbsolutePath();
        } catch (Throwable t) {}
        try {
            java.io.File h = new java.io.File(ctx.getFilesDir(), "tools"); h.mkdirs();
            new java.io.File(h,"bin").mkdirs(); new java.io.File(h,"tmp").mkdirs(); new java.io.File(h,"home").mkdirs(); new java.io.File(h,"sdk").mkdirs();
            toolHome = h.getAbsolutePath();
        } catch (Throwable t) {}
    }

    // 重命名：仅 session（无自定义 root）生效。新名作为固定的会话标识 —— 也是磁盘目录名。
    // 返回最终会话名（未改动/失败时为原 session）
    static String renameSession(Context ctx,String newName) {
        // Bound sessions are never renamed; the current name is returned.
        if (custom!=null&&custom.length()>0) return session;
        String n=safeName(newName); if (n==null||n.length()==0) return session;
        if (n.equals(session)) return session;
        java.io.File baseDir=new java.io.File(base);
        java.io.File dst=new java.io.File(baseDir,n);
        // If "demo" is taken and "demo-1" is free, the target becomes "demo-1". If -1 to -999 are
        // all taken, dst stays on the taken name.
        if (dst.exists()){ for(int i=1;i<1000;i++){ java.io.File c=new java.io.File(baseDir,n+"-"+i); if(!c.exists()){ dst=c; n=n+"-"+i; break; } } }
        java.io.File src=new java.io.File(root);
        // When the old root doesn't exist on disk, no rename is tried, yet the state below still
        // switches to the new name.
        try{ if(src.exists()&&src.isDirectory()){ if(!src.renameTo(dst)) return session; } }catch(Throwable t){ return session; }
        // base equals defaultBase in unbound mode after applyRoot, so the new root sits where init
        // would place it.
        session=n; root=base+"/"+n; label=n;
        return session;
    }

    // 校验当前会话目录可用
    static boolean ensure() {
        // Bound mode checks the flat root and the chosen bin only.
        if (customBound()) return dirOk(root)&&dirOk(binDir());
        return ensureDir(root) && ensureDir(inDir()) && ensureDir(workDir()) && ensureDir(binDir());
    }

    /**
     * Stronger than canWrite alone: it actually creates and deletes a probe file. An existing
     * probe is deleted without a new one being created.
     */
    private static boolean ensureDir(String d) {
        try {
            java.io.File f = new java.io.File(d);
            if (!f.isDirectory() && !f.mkdirs()) return false;
            if (!f.canWrite()) return false;
            java.io.File probe = new java.io.File(f, ".fennono_probe");
            if (!probe.exists() && !probe.createNewFile()) return false;
            probe.delete();
            return true;
        } catch (Throwable t) { return false; }
    }

    private static String newSessionName(String baseDir) {
        // Locale.ROOT keeps the stamp in ASCII digits, which isStampName expects.
        String stamp = new java.text.SimpleDateFormat("yyyyMMdd-HHmmss", java.util.Locale.ROOT)
                .format(new java.util.Date());
        java.io.File base = new java.io.File(baseDir);
        String name = stamp;
        for (int i = 1; i < 500; i++) {
            // Candidates run stamp, stamp-2 up to stamp-499 (there is no -1). If all are taken, a
            // millisecond suffix is used.
            if (i > 1) name = stamp + "-" + i;
            if (!new java.io.File(base, name).exists()) return name;
        }
        return stamp + "-" + System.currentTimeMillis();
    }

    // 把旧 root 的 in 文件迁到新 root 的 in（总大小超过 64MB 则不迁移）
    private static void migrate(String oldRoot, String newRoot) {
        try {
            java.io.File oldIn = new java.io.File(oldRoot, "in");
            if (!oldIn.isDirectory()) return;
            java.io.File newIn = new java.io.File(newRoot, "in");
            if (!newIn.isDirectory() && !newIn.mkdirs()) return;
            java.io.File[] files = oldIn.listFiles();
            if (files == null || files.length == 0) return;
            long size = 0;
            for (int i=0;i<files.length;i++) if (files[i].isFile()) size += files[i].length();
            if (size > 64L*1024*1024) return;
            for (int i = 0; i < files.length; i++) {
                java.io.File f = files[i];
                if (!f.isFile()) continue;
                java.io.File dst = unique(newIn, f.getName());
                // The source is deleted only after its copy succeeds, and unique() keeps existing
                // files in the new in dir from being overwritten.
                if (copyFile(f, dst)) f.delete();
            }
        } catch (Throwable t) {
            // 迁移失败不影响会话创建
        }
    }

    private static boolean copyFile(java.io.File src, java.io.File dst) {
        java.io.FileInputStream in = null; java.io.FileOutputStream out = null;
        try {
            in = new java.io.FileInputStream(src); out = new java.io.FileOutputStream(dst);
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush(); return true;
        } catch (Throwable t) {
            return false;
        } finally {
            try { if (in != null) in.close(); } catch (Throwable ig) {}
            try { if (out != null) out.close(); } catch (Throwable ig) {}
        }
    }

    /**
     * " ../a:b.txt " becomes "a:b.txt" after trimming and cutting at the last slash, then
     * "a_b.txt". Characters below 0x20 and :*?"<>| become '_'; output is capped at 120 chars, and
     * an empty result becomes "file".
     */
    static String safeName(String s) {
        if (s == null) s = "";
        s = s.trim();
        int slash = s.lastIndexOf('/');
        if (slash >= 0) s = s.substring(slash + 1);
        int bslash = s.lastIndexOf('\\');
        if (bslash >= 0) s = s.substring(bslash + 1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c == ':' || c == '*' || c == '?' || c == '"' || c == '<' || c == '>' || c == '|') c = '_';
            sb.append(c);
            if (sb.length() >= 120) break;
        }
        String out = sb.toString().trim();
        if (out.length() == 0) out = "file";
        return out;
    }

    /**
     * "x.txt" tries x_1.txt up to x_999.txt. A leading-dot name like ".env" keeps the whole name
     * as stem, giving ".env_1". After that a millisecond suffix is used.
     */
    static java.io.File unique(java.io.File dir, String name) {
        java.io.File f = new java.io.File(dir, name);
        if (!f.exists()) return f;
        String ext = ""; String stem = name;
        int dot = name.lastIndexOf('.');
        if (dot > 0) { stem = name.substring(0, dot); ext = name.substring(dot); }
        for (int i = 1; i < 1000; i++) {
            java.io.File g = new java.io.File(dir, stem + "_" + i + ext);
            if (!g.exists()) return g;
        }
        return new java.io.File(dir, stem + "_" + System.currentTimeMillis() + ext);
    }

    /**
     * Returns null for a null stream, a failed ensure() or any exception. The caller's stream is
     * not closed here.
     */
    static String importStream(java.io.InputStream in, String displayName) {
        if (in == null) return null;
        java.io.FileOutputStream out = null;
        try {
            if (!ensure()) return null;
            java.io.File dir = new java.io.File(inDir());
            dir.mkdirs();
            String base = safeName(displayName);
            java.io.File dst = unique(dir, base);
            out = new java.io.FileOutputStream(dst);
            byte[] buf = new byte[65536];
            long total = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                total += n;
                // With 65536-byte reads, exactly 8192 full chunks fit under 512 MiB. The chunk
                // that would go over is dropped, and the truncated file's path is still returned.
                if (total > 512L*1024*1024) break;
                out.write(buf, 0, n);
            }
            out.flush();
            return dst.getAbsolutePath();
        } catch (Throwable t) {
            return null;
        } finally {
            try { if (out != null) out.close(); } catch (Throwable ig) {}
        }
    }
}
