package com.fennono;

import android.content.Context;
import android.os.Build;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

// ════════════════════════════════════════════════════════════════════
// Rv —— 内置轻量逆向工具链（免安装，全部离线，随 App 一起打包）
//
// 内置能力（从本 App 自身 assets/rv/ 解出来的 dex，用 DexClassLoader 加载）：
//   · apksig  → 给重打包后的 APK 签名（ApkSigner，V1+V2，内置 rvdebug 密钥）
//   · dexlib2 → baksmali  APK/DEX → smali
//   · dexlib2 → smali     改过的 smali → classes.dex
//   · jadx    → DEX/APK   反编译成 Java 源码
//   · repack  → 用新 classes.dex 替换原 APK 的 classes.dex，再配 sign 出可装的包
//   · cc      → 交叉编译 so：用手机上已有的 clang（Termux 或工具目录里的独立 clang）
//
// 子命令：
//   rv help
//   rv baksmali <apk|dex|jar|zip> [-o 输出目录] [--api 34]
//   rv smali    <smali目录…> -o <输出.dex> [--api 34]
//   rv jadx     <apk|dex> [-o 输出目录] [--no-res] [--deobf]
//   rv repack   <源apk> <新classes.dex 或 smali目录> [-o 输出apk]
//   rv sign     <apk> [-o 输出apk]
//   rv cc       <源.c / 源.cpp …> -o <输出.so> [其它 clang 参数]
//   rv status                     看工具链与 clang 可用性
//   rv unpack                     把内置 dex / 签名密钥解到工具目录
//
// so 编译需要 clang：
//   1) 装了 Termux（pkg install clang），App 会优先用它；
//   2) 或把独立的 aarch64 clang 放到工具目录的 bin/ 或 sdk/ 下，命名 clang。
// 没有 clang 时 smali/baksmali/jadx/repack/sign 仍然全可用。
// ════════════════════════════════════════════════════════════════════
class Rv {

    // 三个内置文件（位于 APK assets/rv/，解压到 工具目录/rv/）
    private static final String RV_DEX   = "rv.dex";    // apksig + dexlib2(baksmali/smali)
    private static final String JADX_DEX = "jadx.dex";  // jadx 反编译引擎
    private static final String KS_NAME  = "rvdebug.p12";

    // 签名密钥口令（内置自签密钥）
    private static final String KS_PASS = "fennono2026";
    /**
     * The same alias finds both the private key and the certificate chain in the PKCS12 store. It
     * is also the signer name given to the apksig signer config, and the store password above is
     * used both to load the store and to unlock the key.
     */
    private static final String KS_ALIAS = "rvdebug";

    /**
     * Each loader is created once, on first successful use, and then reused. The shown code never
     * clears them, so a replaced dex file is not picked up until the process restarts.
     */
    private static DexClassLoader rvLoader;     // 懒加载：跑 baksmali/smali/sign 时
    private static DexClassLoader jadxLoader;   // 懒加载：跑 jadx 时
    /**
     * Only `loader` writes this, when it fails. Callers read it right after a null return to
     * explain the failure. It is shared static state, so concurrent failures can overwrite each
     * other's message.
     */
    private static String lastError = "";

    // ──────────────────── 路径 ────────────────────

    static File home() {
        String base = Workspace.toolDir();
        File d;
        if (base == null || base.length() == 0) {
            String bin = Workspace.appBinDir();
            d = new File(bin == null || bin.length() == 0 ? "/sdcard/Fennono" : bin, "rv");
        } else {
            d = new File(base, "rv");
        }
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    /**
     * Chooses between the two bundled dex names under the tool directory; `true` selects the jadx
     * engine.
     */
    static File dexFile(boolean jadx) { return new File(home(), jadx ? JADX_DEX : RV_DEX); }

    /**
     * Requires both dex files to exceed 100000 bytes. This check is stricter than `loader`, which
     * accepts a file from 1000 bytes upward.
     */
    static boolean ready() {
        File a = dexFile(false), b = dexFile(true);
        return a.isFile() && a.length() > 100000 && b.isFile() && b.length() > 100000;
    }

    // ──────────────────── 解包 dex ────────────────────

    private static void release(Context ctx, String assetName, File out) {
        // Does nothing when there is no context or target. Every later failure is swallowed, so
        // callers learn of problems only by inspecting the file afterwards.
        if (ctx == null || out == null) return;
        InputStream in = null; OutputStream os = null;
        try {
            in = ctx.getAssets().open("rv/" + assetName);         // 注意：rv 子目录，单独一层
            // The first pass reads the whole asset just to learn its byte count, because the
            // stream gives no length up front.
            long size = 0; byte[] b = new byte[256 * 1024]; int n;
            while ((n = in.read(b)) > 0) size += n;
            in.close(); in = null;
            // Skips the copy when the existing file has the same length. Content is never
            // compared, so a different file of equal size is kept.
            if (out.isFile() && out.length() == size) return;
            in = ctx.getAssets().open("rv/" + assetName);
            os = new FileOutputStream(out);
            while ((n = in.read(b)) > 0) os.write(b, 0, n);
            os.flush();
        } catch (Throwable ignored) {
        } finally { close(in); close(os); }
    }

    /** 把内置 dex / 签名密钥从 assets 解到工具目录（大小一致就跳过）。返回状态摘要。 */
    static String unpack() {
        // Copies all three assets in turn. Each copy is independent, so one failed copy does not
        // stop the others.
        Context ctx = Workspace.ctx();
        File h = home();
        release(ctx, RV_DEX, new File(h, RV_DEX));
        release(ctx, JADX_DEX, new File(h, JADX_DEX));
        release(ctx, KS_NAME, new File(h, KS_NAME));
        // Each part of the summary comes from `sizeText`, which prints a missing-file marker
        // instead of a size when the file is absent.
        return RV_DEX + " " + sizeText(new File(h, RV_DEX))
                + " / " + JADX_DEX + " " + sizeText(new File(h, JADX_DEX))
                + " / 密钥 " + sizeText(new File(h, KS_NAME));
    }

    /**
     * Builds a multi-line report of the tool directory, the sizes of the bundled files and the
     * clang that `findClang` finds. When no clang is found, it shows an install hint instead.
     */
    static String status() {
        File h = home();
        StringBuilder sb = new StringBuilder();
        sb.append("内置逆向工具链（免安装，随 App 打包）：\n");
        sb.append("  工具目录：").append(h.getAbsolutePath()).append('\n');
        sb.append("  rv.dex   ").append(sizeText(new File(h, RV_DEX)))
          .append("  smali/baksmali/dexlib2/apksig\n");
        sb.append("  jadx.dex ").append(sizeText(new File(h, JADX_DEX))).append("  dex → java\n");
        sb.append("  签名密钥 ").append(sizeText(new File(h, KS_NAME))).append('\n');
        sb.append("  子命令：baksmali / smali / jadx / sign / repack / cc / status\n");
        sb.append("  so 编译器：");
        String clang = findClang();
        sb.append(clang == null ? "未找到（可 rv cc 查看安装方法；装了 Termux 或 root 后可直接用）" : clang);
        return sb.toString();
    }

    private static String help() {
        return "rv <子命令> —— 内置逆向工具链（免安装、离线可用）\n"
                + "  rv baksmali <apk|dex|jar|zip> [-o 输出目录] [--api 34]   dex → smali\n"
                + "  rv smali <smali目录…> -o <输出.dex> [--api 34]           smali → dex\n"
                + "  rv jadx <apk|dex> [-o 输出目录] [--no-res] [--deobf]     dex → java\n"
                + "  rv repack <源apk> <新classes.dex 或 smali目录> [-o 输出apk]  等价替换 dex 重打包\n"
                + "  rv sign <apk> [-o 输出apk]                              用内置密钥签名\n"
                + "  rv cc <源.c/源.cpp…> -o <输出.so> [--ndk]              交叉编译 so\n"
                + "  rv status                                              工具链状态\n"
                + "说明：全部离线可用；产物默认落在工作区 work/ 目录。";
    }

    // ──────────────────── 入口 ────────────────────

    static ToolResult run(String arg0) {
        // A null or blank argument is not an error: it returns the help text with `ok` set to
        // true.
        String a = arg0 == null ? "" : arg0.trim();
        if (a.length() == 0) return new ToolResult(true, "rv", help(), "逆向");

        // Splits only at the first space. For example, `baksmali app.apk -o out` gives sub
        // `baksmali` and rest `app.apk -o out`. Only the sub-command is lower-cased, so paths keep
        // their case.
        int sp = a.indexOf(' ');
        String sub = (sp < 0 ? a : a.substring(0, sp)).toLowerCase(Locale.ROOT);
        String rest = sp < 0 ? "" : a.substring(sp + 1).trim();

        if (sub.equals("help") || sub.equals("-h") || sub.equals("--help"))           return new ToolResult(true, "rv help", help(), "逆向");
        if (sub.equals("baksmali") || sub.equals("disasm") || sub.equals("dis"))      return baksmali(rest);
        if (sub.equals("smali") || sub.equals("asm"))                                 return smali(rest);
        if (sub.equals("jadx") || sub.equals("java"))                                 return jadx(rest);
        if (sub.equals("repack"))                                                     return repack(rest);
        if (sub.equals("sign") || sub.equals("signapk"))                              return sign(rest);
        if (sub.equals("cc") || sub.equals("so"))                                     return cc(rest);
        if (sub.equals("status") || sub.equals("env") || sub.equals("info"))          return new ToolResult(true, "rv status", status(), "逆向");
        if (sub.equals("unpack") || sub.equals("setup"))                              return new ToolResult(true, "rv unpack", unpack(), "逆向");
        // Any unrecognised sub-command fails and appends the full help text to the message.
        return new ToolResult(false, "rv " + sub, "未知子命令：" + sub + "\n" + help(), "逆向");
    }

    // ──────────────────── baksmali：dex/apk → smali ────────────────────

    private static ToolResult baksmali(String argLine) {
        // The first token is always the input file. Option parsing starts at index 1, and
        // unrecognised tokens are skipped silently.
        List<String> a = args(argLine);
        if (a.isEmpty()) return new ToolResult(false, "rv baksmali",
                "用法：rv baksmali <apk|dex|jar|zip> [-o 输出目录] [--api 34]", "逆向");
        File in = Tools.resolve(a.get(0));
        if (!in.isFile()) return new ToolResult(false, "rv baksmali", "文件不存在：" + in.getAbsolutePath(), "逆向");
        int api = defApi(); File out = null;
        for (int i = 1; i < a.size(); i++) {
            String s = a.get(i);
            // A flag given as the last token has no value. The pre-increment then runs past the
            // end and the option keeps its previous value.
            if (s.equals("-o") || s.equals("--out") || s.equals("-d"))        { if (++i < a.size()) out = Tools.resolve(a.get(i)); }
            else if (s.equals("--api"))                                       { if (++i < a.size()) api = num(a.get(i), api); }
        }
        // The default output sits next to the other workspace outputs: `app.apk` becomes
        // `work/app-smali`.
        if (out == null) out = new File(Workspace.workDir(), baseName(in.getName()) + "-smali");

        DexClassLoader ld = loader(false);
        if (ld == null) return new ToolResult(false, "rv baksmali", "内置 rv.dex 不可用：" + lastError, "逆向");

        long t0 = System.currentTimeMillis();
        try {
            String lower = in.getName().toLowerCase(Locale.ROOT);
            // `Opcodes.forApi` selects the instruction set matching the target API level. The same
            // object is passed to every load call.
            Class<?> opcodesCls = ld.loadClass("org.jf.dexlib2.Opcodes");
            Object opcodes = opcodesCls.getMethod("forApi", int.class).invoke(null, api);
            Class<?> dfFactory = ld.loadClass("org.jf.dexlib2.DexFileFactory");

            int done = 0; StringBuilder sb = new StringBuilder();
            // A plain `.dex` file is disassembled directly. Any other extension is opened as a
            // container that may hold several dex entries.
            if (lower.endsWith(".dex")) {
                Object df = dfFactory.getMethod("loadDexFile", File.class, opcodesCls).invoke(null, in, opcodes);
                boolean ok = disassemble(df, out, api, ld); done += ok ? 1 : 0;
                sb.append(in.getName()).append(" → ").append(out.getAbsolutePath()).append('\n');
            } else {
                // apk / jar / zip → DexContainer
                Object dc = dfFactory.getMethod("loadDexContainer", File.class, opcodesCls).invoke(null, in, opcodes);
                @SuppressWarnings("unchecked")
                List<String> entries = (List<String>) dc.getClass().getMethod("getDexEntryNames").invoke(dc);
                if (entries == null || entries.isEmpty()) return new ToolResult(false, "rv baksmali", "压缩包内没有 dex 文件", "逆向");
                for (int i = 0; i < entries.size(); i++) {
                    String name = String.valueOf(entries.get(i));
                    Object entry = dc.getClass().getMethod("getEntry", String.class).invoke(dc, name);
                    if (entry == null) continue;
                    Object df = entry.getClass().getMethod("getDexFile").invoke(entry);
                    // A single-entry container writes straight into the output directory. With
                    // several entries, each gets its own subdirectory with slashes replaced, so
                    // `a/b.dex` becomes `out/a_b.dex`.
                    File eout = entries.size() == 1 ? out : new File(out, name.replace('/', '_'));
                    boolean ok = disassemble(df, eout, api, ld); if (ok) done++;
                    sb.append(name).append(ok ? "  → " : "  ✗ ").append(eout.getName()).append('\n');
                }
            }
            // Elapsed time is shown with one decimal digit by integer arithmetic. For example, dt
            // = 2345 ms gives 2345/1000 = 2 and (2345 % 1000)/100 = 3, so `2.3s`.
            long dt = System.currentTimeMillis() - t0;
            sb.append("api ").append(api).append(" · ").append(done).append(" 个 dex 完成")
              .append(" · ").append(dt / 1000).append('.').append((dt % 1000) / 100).append("s\n")
              .append("smali 文件数：").append(countFiles(out)).append("\n输出目录：").append(out.getAbsolutePath());
            // The run counts as successful if at least one dex disassembled. The file count covers
            // everything under the output directory, counted recursively.
            return new ToolResult(done > 0, "rv baksmali " + in.getName(), sb.toString(), "逆向");
        } catch (Throwable e) {
            // Reflection wraps the tool's own exceptions, and `fail` unwraps them so the message
            // names the real cause.
            return fail("rv baksmali", e);
        }
    }

    private static boolean disassemble(Object dexFile, File outDir, int api, DexClassLoader ld)
            throws Exception {
        // Builds baksmali options holding only the API level, then calls the static disassembler
        // with four threads. Only a returned `Boolean.TRUE` counts as success; any other return
        // value counts as failure.
        if (!outDir.isDirectory()) outDir.mkdirs();
        Class<?> optsCls = ld.loadClass("org.jf.baksmali.BaksmaliOptions");
        Object opts = optsCls.getConstructor().newInstance();
        optsCls.getField("apiLevel").setInt(opts, api);
        Class<?> baksmali = ld.loadClass("org.jf.baksmali.Baksmali");
        // disassembleDexFile(DexFile, 输出目录, 线程数, 选项)
        Method m = baksmali.getMethod("disassembleDexFile", ld.loadClass("org.jf.dexlib2.iface.DexFile"), File.class, int.class, optsCls);
        Object ok = m.invoke(null, dexFile, outDir, 4, opts);
        return Boolean.TRUE.equals(ok);
    }

    // ──────────────────── smali：smali → dex ────────────────────

    private static ToolResult smali(String argLine) {
        // Every token that is not a recognised flag becomes an input path. Each is resolved to an
        // absolute path before being passed to the assembler.
        List<String> a = args(argLine);
        List<String> inputs = new ArrayList<>(); File out = null; int api = defApi();
        for (int i = 0; i < a.size(); i++) {
            String s = a.get(i);
            if (s.equals("-o") || s.equals("--out"))      { if (++i < a.size()) out = Tools.resolve(a.get(i)); }
            else if (s.equals("--api"))                   { if (++i < a.size()) api = num(a.get(i), api); }
            else inputs.add(s);
        }
        if (inputs.isEmpty()) return new ToolResult(false, "rv smali",
                "用法：rv smali <smali目录…> -o <输出.dex> [--api 34]", "逆向");
        // Without `-o`, every run writes the same `out.dex` in the work directory, replacing the
        // previous one.
        if (out == null) out = new File(Workspace.workDir(), "out.dex");
        DexClassLoader ld = loader(false);
        if (ld == null) return new ToolResult(false, "rv smali", "内置 rv.dex 不可用：" + lastError, "逆向");

        long t0 = System.currentTimeMillis();
        try {
            Class<?> optsCls = ld.loadClass("org.jf.smali.SmaliOptions");
            Object opts = optsCls.getConstructor().newInstance();
            optsCls.getField("apiLevel").setInt(opts, api);
            optsCls.getField("outputDexFile").set(opts, out.getAbsolutePath());
            optsCls.getField("jobs").setInt(opts, 4);
            String[] files = new String[inputs.size()];
            for (int i = 0; i < files.length; i++) files[i] = Tools.resolve(inputs.get(i)).getAbsolutePath();

            Class<?> smali = ld.loadClass("org.jf.smali.Smali");
            Method assemble = smali.getMethod("assemble", optsCls, String[].class);
            Object res = assemble.invoke(null, opts, files);
            long dt = System.currentTimeMillis() - t0;
            // Success needs both a `TRUE` result from `Smali.assemble` and an output file present
            // afterwards.
            boolean ok = Boolean.TRUE.equals(res) && out.isFile();
            StringBuilder sb = new StringBuilder();
            sb.append(ok ? "已生成 " : "生成失败 ").append(out.getAbsolutePath()).append('\n');
            sb.append("大小 ").append(sizeText(out)).append(" · api ").append(api)
              .append(" · ").append(dt / 1000).append('.').append((dt % 1000) / 100).append("s");
            return new ToolResult(ok, "rv smali " + files.length + " 个输入", sb.toString(), "逆向");
        } catch (Throwable e) {
            return fail("rv smali", e);
        }
    }

    // ──────────────────── jadx：dex/apk → java ────────────────────

    private static ToolResult jadx(String argLine) {
        // The first token is the input. `--no-res` and `--deobf` are boolean switches, and only
        // `-o` takes a value.
        List<String> a = args(argLine);
        if (a.isEmpty()) return new ToolResult(false, "rv jadx",
                "用法：rv jadx <apk|dex> [-o 输出目录] [--no-res] [--deobf]", "逆向");
        File in = Tools.resolve(a.get(0));
        if (!in.isFile()) return new ToolResult(false, "rv jadx", "文件不存在：" + in.getAbsolutePath(), "逆向");
        boolean noRes = false, deobf = false; File out = null;
        for (int i = 1; i < a.size(); i++) {
            String s = a.get(i);
            if (s.equals("-o") || s.equals("--out"))      { if (++i < a.size()) out = Tools.resolve(a.get(i)); }
            else if (s.equals("--no-res"))                noRes = true;
            else if (s.equals("--deobf") || s.equals("--deobfuscation")) deobf = true;
        }
        if (out == null) out = new File(Workspace.workDir(), baseName(in.getName()) + "-java");
        DexClassLoader ld = loader(true);
        if (ld == null) return new ToolResult(false, "rv jadx", "内置 jadx.dex 不可用：" + lastError, "逆向");

        long t0 = System.currentTimeMillis();
        // The thread's current context loader is saved here so that the `finally` block can
        // restore it whatever happens inside.
        Thread th = Thread.currentThread(); ClassLoader cl = th.getContextClassLoader();
        try {
            if (!out.isDirectory()) out.mkdirs();
            Class<?> argsCls = ld.loadClass("jadx.api.JadxArgs");
            Object args = argsCls.getConstructor().newInstance();
            argsCls.getMethod("setInputFile", File.class).invoke(args, in);
            argsCls.getMethod("setOutDir", File.class).invoke(args, out);
            argsCls.getMethod("setSkipResources", boolean.class).invoke(args, noRes);
            argsCls.getMethod("setThreadsCount", int.class).invoke(args, 4);
            if (deobf) try { argsCls.getMethod("setDeobfuscationOn", boolean.class).invoke(args, true); } catch (Throwable ignored) {}

            Class<?> decompiler = ld.loadClass("jadx.api.JadxDecompiler");
            Object dec = decompiler.getConstructor(argsCls).newInstance(args);
            th.setContextClassLoader(ld);                                   // jadx 经线程的类加载器（ServiceLoader）找 dex 输入插件
            decompiler.getMethod("load").invoke(dec);
            decompiler.getMethod("save").invoke(dec);                       // 写出源码 / 资源
            try { decompiler.getMethod("close").invoke(dec); } catch (Throwable ignored) {}

            long dt = System.currentTimeMillis() - t0;
            int n = countFiles(out);
            StringBuilder sb = new StringBuilder();
            sb.append("输出目录：").append(out.getAbsolutePath()).append('\n');
            sb.append("生成文件：").append(n).append(" 个 java/资源\n");
            sb.append("耗时 ").append(dt / 1000).append('.').append((dt % 1000) / 100).append("s");
            if (noRes) sb.append(" · 已跳过资源");
            // Success is judged only by the number of files found under the output directory,
            // counted recursively.
            return new ToolResult(n > 0, "rv jadx " + in.getName(), sb.toString(), "逆向");
        } catch (Throwable e) {
            return fail("rv jadx", e);
        } finally { th.setContextClassLoader(cl); }
    }

    // ──────────────────── repack：等价替换 classes.dex 重打 APK ────────────────────

    private static ToolResult repack(String argLine) {
        // Two positional arguments are required: the source APK and the new dex or smali
        // directory. Options are read from the third token onward.
        List<String> a = args(argLine);
        if (a.size() < 2) return new ToolResult(false, "rv repack",
                "用法：rv repack <源apk> <新classes.dex 或 smali目录> [-o 输出apk]", "逆向");
        File srcApk = Tools.resolve(a.get(0));
        File newDex = Tools.resolve(a.get(1));
        File out = null;
        for (int i = 2; i < a.size(); i++) {
            String s = a.get(i);
            if (s.equals("-o") || s.equals("--out")) { if (++i < a.size()) out = Tools.resolve(a.get(i)); }
        }
        if (!srcApk.isFile()) return new ToolResult(false, "rv repack", "APK 不存在：" + srcApk.getAbsolutePath(), "逆向");

        // smali 目录 → 先编成 dex
        try {
            // A directory is first assembled by a nested `smali` call into `repack.dex` in the
            // tool directory. If that call fails, its message is returned inside this command's
            // result.
            if (newDex.isDirectory()) {
                ToolResult r = smali(newDex.getAbsolutePath() + " -o " + new File(home(), "repack.dex").getAbsolutePath());
                if (!r.ok) return new ToolResult(false, "rv repack", "smali 编译失败：\n" + r.body, "逆向");
                newDex = new File(home(), "repack.dex");
            } else if (!newDex.isFile()) {
                return new ToolResult(false, "rv repack", "新 dex / smali 目录不存在：" + newDex.getAbsolutePath(), "逆向");
            }

            if (out == null) {
                String base = srcApk.getName();
                // The `.apk` suffix is found case-insensitively; lower-casing keeps the indices
                // aligned. For example, `Foo.APK` becomes `Foo-repack.apk`. A name that starts
                // with `.apk` keeps its full name.
                int dot = base.toLowerCase(Locale.ROOT).lastIndexOf(".apk");
                out = new File(Workspace.workDir(), (dot > 0 ? base.substring(0, dot) : base) + "-repack.apk");
            }

            // The whole dex is held in memory so its size and CRC can be set before the entry is
            // written. Anything shorter than 8 bytes is rejected.
            byte[] dexBuf = readAll(newDex);
            if (dexBuf.length < 8) return new ToolResult(false, "rv repack", "dex 内容为空", "逆向");

            int replaced = 0;
            // Both streams close automatically. Entries are copied in the source's order, so the
            // new archive keeps its entry layout apart from the replaced dex.
            try (java.util.zip.ZipFile zf = new java.util.zip.ZipFile(srcApk);
                 java.util.zip.ZipOutputStream zo = new java.util.zip.ZipOutputStream(new FileOutputStream(out))) {
                java.util.Enumeration<? extends java.util.zip.ZipEntry> entries = zf.entries();
                byte[] buf = new byte[256 * 1024];
                while (entries.hasMoreElements()) {
                    java.util.zip.ZipEntry e = entries.nextElement();
                    String name = e.getName();
                    // Only the exact root entry `classes.dex` is replaced; entries such as
                    // `classes2.dex` are copied unchanged. A STORED entry must have its size,
                    // compressed size and CRC set before `putNextEntry`, or `ZipOutputStream`
                    // throws.
                    if (name.equals("classes.dex")) {
                        java.util.zip.ZipEntry ne = new java.util.zip.ZipEntry("classes.dex");
                        ne.setMethod(java.util.zip.ZipEntry.STORED);
                        ne.setSize(dexBuf.length); ne.setCompressedSize(dexBuf.length);
                        java.util.zip.CRC32 crc = new java.util.zip.CRC32(); crc.update(dexBuf);
                        ne.setCrc(crc.getValue());
                        zo.putNextEntry(ne); zo.write(dexBuf); zo.closeEntry();
                        replaced++;
                    } else if (e.isDirectory()) {
                        zo.putNextEntry(new java.util.zip.ZipEntry(name)); zo.closeEntry();
                    } else {
                        // Only the name and timestamp are carried over, so extra fields and
                        // comments of the source entry are not copied. Without the branch below,
                        // the entry defaults to DEFLATED.
                        java.util.zip.ZipEntry ne = new java.util.zip.ZipEntry(name); ne.setTime(e.getTime());
                        // Stored entries (resources.arsc, native libraries) stay stored, as Android
                        // requires; rv sign then aligns them.
                        if (e.getMethod() == java.util.zip.ZipEntry.STORED) {
                            ne.setMethod(java.util.zip.ZipEntry.STORED);
                            // Size and CRC are taken from the source entry's header, because a
                            // STORED entry needs them before any data is written.
                            ne.setSize(e.getSize()); ne.setCompressedSize(e.getSize()); ne.setCrc(e.getCrc());
                        }
                        zo.putNextEntry(ne);
                        try (InputStream is = zf.getInputStream(e)) {
                            int n;
                            while ((n = is.read(buf)) > 0) zo.write(buf, 0, n);
                        }
                        zo.closeEntry();
                    }
                }
                zo.flush();
            }

            StringBuilder sb = new StringBuilder();
            sb.append("源 APK：").append(srcApk.getName()).append('\n');
            sb.append("替换 classes.dex：").append(replaced > 0 ? "成功" : "未找到 classes.dex 条目").append('\n');
            sb.append("新 dex：").append(newDex.getName()).append("（").append(dexBuf.length).append(" 字节）\n");
            sb.append("输出：").append(out.getAbsolutePath()).append("（").append(sizeText(out)).append("）\n");
            sb.append("注意：重打包后签名失效，需再执行 rv sign。");
            // The output file is written even when no `classes.dex` entry exists, but the result
            // is then reported as failed.
            return new ToolResult(replaced > 0, "rv repack", sb.toString(), "逆向");
        } catch (Throwable e) {
            return fail("rv repack", e);
        }
    }

    // ──────────────────── sign：内置密钥重签 APK ────────────────────

    private static ToolResult sign(String argLine) {
        // Signs an APK with the bundled key. Output defaults to `name-signed.apk` in the work
        // directory.
        List<String> a = args(argLine);
        if (a.isEmpty()) return new ToolResult(false, "rv sign", "用法：rv sign <apk> [-o 输出apk]（内置密钥 rvdebug）", "逆向");
        File apk = Tools.resolve(a.get(0));
        if (!apk.isFile()) return new ToolResult(false, "rv sign", "APK 不存在：" + apk.getAbsolutePath(), "逆向");
        File out = null;
        for (int i = 1; i < a.size(); i++) {
            String s = a.get(i);
            if (s.equals("-o") || s.equals("--out")) { if (++i < a.size()) out = Tools.resolve(a.get(i)); }
        }
        if (out == null) out = new File(Workspace.workDir(), baseName(apk.getName()) + "-signed.apk");

        DexClassLoader ld = loader(false);
        if (ld == null) return new ToolResult(false, "rv sign", "内置 rv.dex 不可用：" + lastError, "逆向");
        try {
            File h = home();
            File ksFile = new File(h, KS_NAME);
            // Recovers a missing keystore by running the asset copy again. If the asset copy also
            // fails, the `FileInputStream` below throws and `fail` reports it.
            if (!ksFile.isFile()) unpack();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            java.io.FileInputStream fis = new java.io.FileInputStream(ksFile);
            ks.load(fis, KS_PASS.toCharArray()); fis.close();
            PrivateKey pkey = (PrivateKey) ks.getKey(KS_ALIAS, KS_PASS.toCharArray());
            Certificate[] chain = ks.getCertificateChain(KS_ALIAS);
            if (pkey == null || chain == null || chain.length == 0) {
                return new ToolResult(false, "rv sign", "内置密钥读取失败", "逆向");
            }
            List<X509Certificate> certs = new ArrayList<>();
            // Only X509 certificates from the chain are passed on, keeping their original order.
            for (int i = 0; i < chain.length; i++) if (chain[i] instanceof X509Certificate) certs.add((X509Certificate) chain[i]);

            // Nested apksig builders are loaded by their binary names, which use `$` to separate
            // inner classes.
            Class<?> signerCfgBuilderCls = ld.loadClass("com.android.apksig.ApkSigner$SignerConfig$Builder");
            Object cfgBuilder = signerCfgBuilderCls.getConstructor(String.class, PrivateKey.class, List.class)
                    .newInstance(KS_ALIAS, pkey, certs);
            Object cfg = signerCfgBuilderCls.getMethod("build").invoke(cfgBuilder);

            Class<?> apkSignerBuilderCls = ld.loadClass("com.android.apksig.ApkSigner$Builder");
            Object bld = apkSignerBuilderCls.getConstructor(List.class).newInstance(Collections.singletonList(cfg));
            apkSignerBuilderCls.getMethod("setInputApk", File.class).invoke(bld, apk);
            apkSignerBuilderCls.getMethod("setOutputApk", File.class).invoke(bld, out);
            // The minimum SDK is fixed at API 21, which matches the summary text. V1 and V2
            // schemes are both enabled explicitly.
            apkSignerBuilderCls.getMethod("setMinSdkVersion", int.class).invoke(bld, Build.VERSION_CODES.LOLLIPOP);
            apkSignerBuilderCls.getMethod("setV1SigningEnabled", boolean.class).invoke(bld, true);
            apkSignerBuilderCls.getMethod("setV2SigningEnabled", boolean.class).invoke(bld, true);
            Object signer = apkSignerBuilderCls.getMethod("build").invoke(bld);
            signer.getClass().getMethod("sign").invoke(signer);

            String summary = "已签名：" + out.getAbsolutePath() + "\n大小：" + sizeText(out)
                    + "\n密钥：" + KS_ALIAS + "（V1+V2，minSdk 21）";
            // Success means only that the output file exists after `sign()` returned without
            // throwing.
            return new ToolResult(out.isFile(), "rv sign", summary, "逆向");
        } catch (Throwable e) {
            return fail("rv sign", e);
        }
    }

    // ──────────────────── cc：交叉编译 so（用手机上的 clang/aarch64 编译器）────────────────────

    // 先按顺序查找这几个路径里的 clang
    private static final String[] CLANG_CANDIDATES = {
            "/data/data/com.termux/files/usr/bin/clang",            // Termux（最常见）
            "/data/data/com.termux/files/usr/bin/aarch64-linux-android-clang",
    };

    /**
     * Checks the fixed candidate paths first, then `bin/clang` and then `sdk/clang` under the tool
     * directory. The first existing file wins; otherwise it returns null.
     */
    private static String findClang() {
        for (int i = 0; i < CLANG_CANDIDATES.length; i++) {
            File f = new File(CLANG_CANDIDATES[i]);
            if (f.isFile()) return f.getAbsolutePath();
        }
        // 用户手动放进工具目录 bin/ 或 sdk/ 下的独立 aarch64 clang
        String tool = Workspace.toolDir();
        if (tool != null && tool.length() > 0) {
            File t1 = new File(new File(tool, "bin"), "clang");
            if (t1.isFile()) return t1.getAbsolutePath();
            File t2 = new File(new File(tool, "sdk"), "clang");
            if (t2.isFile()) return t2.getAbsolutePath();
        }
        return null;
    }

    /**
     * Fails early with install guidance when no arguments are given or no clang is found, before
     * any parsing is done.
     */
    private static ToolResult cc(String argLine) {
        List<String> a = args(argLine);
        if (a.isEmpty()) return new ToolResult(false, "rv cc",
                "用法：rv cc <源.c / 源.cpp …> -o <输出.so> [额外 clang 参数]\n"
                        + "说明：编译 so 需要一个 aarch64 clang；装 Termux（pkg install clang）或 root 后即可直接使用，"
                        + "也可把独立 clang 放到 " + Workspace.toolBinDir() + "/clang。", "逆向");
        String clang = findClang();
        if (clang == null) return new ToolResult(false, "rv cc",
                "未找到可用的 clang（aarch64）。可选三选一：\n"
                        + "1) 装 Termux 后执行 pkg install clang（App 会优先用它）\n"
                        + "2) 有 root：把独立 clang 放到 " + Workspace.toolBinDir() + "/clang 并 chmod +x\n"
                        + "3) 只做 dex/smali 层面的改包：rv repack + rv sign，不需要 clang", "逆向");

        List<String> srcs = new ArrayList<>(); List<String> extra = new ArrayList<>();
        File outSo = null; int api = defApi();
        for (int i = 0; i < a.size(); i++) {
            String s = a.get(i);
            // Flags `-l`, `-I`, `-L`, `-D`, `-f` and `-W` take the next token as their value.
            // Attached forms such as `-I/path` fall through to `extra` verbatim. Files are
            // recognised as sources by suffix; the `.S` and `.s` checks are case-sensitive.
            if (s.equals("-o") || s.equals("--out"))        { if (++i < a.size()) outSo = Tools.resolve(a.get(i)); }
            else if (s.equals("--api"))                     { if (++i < a.size()) api = num(a.get(i), api); }
            else if (s.equals("-l") || s.equals("-I") || s.equals("-L") || s.equals("-D") || s.equals("-f") || s.equals("-W")) {
                extra.add(s); if (++i < a.size()) extra.add(clangArg(s, a.get(i)));
            } else if (s.endsWith(".c") || s.endsWith(".cpp") || s.endsWith(".cc") || s.endsWith(".cxx") || s.endsWith(".S") || s.endsWith(".s")) {
                srcs.add(Tools.resolve(s).getAbsolutePath());
            } else extra.add(s);
        }
        if (srcs.isEmpty()) return new ToolResult(false, "rv cc", "没有找到要编译的源文件", "逆向");
        // The default output name is derived from the first source path with its extension
        // removed.
        if (outSo == null) outSo = new File(Workspace.workDir(), baseName(srcs.get(0)) + ".so");

        List<String> cmd = new ArrayList<>();
        // The clang location decides how the command is launched. A clang inside the other app's
        // data directory is run through `su -c` when root is available. Every other case goes
        // through `/system/bin/sh -c`.
        boolean useTermux = clang.startsWith("/data/data/com.termux");
        if (useTermux && Tools.hasRoot()) { cmd.add(Tools.findSu()); cmd.add("-c"); }
        StringBuilder sb = new StringBuilder();
        sb.append(shQuote(clang));
        // The API level is appended to the target triple, so API 34 gives
        // `aarch64-linux-android34`.
        sb.append(" --target=aarch64-linux-android").append(api);
        // Builds a position-independent shared library, with `-soname` set to the output file's
        // name. Every path and extra argument is single-quoted, because the whole string is parsed
        // by a shell.
        sb.append(" -shared -fPIC -O2 -fvisibility=hidden ").append(shQuote("-Wl,-soname," + outSo.getName()));
        for (int i = 0; i < srcs.size(); i++) sb.append(' ').append(shQuote(srcs.get(i)));
        sb.append(" -o ").append(shQuote(outSo.getAbsolutePath()));
        for (int i = 0; i < extra.size(); i++) sb.append(' ').append(shQuote(extra.get(i)));
        if (useTermux && Tools.hasRoot()) cmd.add(sb.toString());
        else { cmd.add("/system/bin/sh"); cmd.add("-c"); cmd.add(sb.toString()); }

        String[] argv = new String[cmd.size()];
        for (int i = 0; i < argv.length; i++) argv[i] = cmd.get(i);
        // Allows the compiler up to 600000 ms, which is ten minutes, before `exec` gives up
        // waiting.
        ToolResult r = exec(argv, "rv cc", 600000);
        // Success needs both exit code 0 and the `.so` present. Otherwise the compiler output is
        // returned together with a hint about the clang path.
        if (r.ok && outSo.isFile()) {
            return new ToolResult(true, "rv cc " + outSo.getName(),
                    r.body + "\n产物：" + outSo.getAbsolutePath() + "（" + sizeText(outSo) + "）", "逆向");
        }
        return new ToolResult(false, "rv cc",
                r.body + "\n（clang=" + clang + "，若为权限问题可改用 root 或把 clang 复制到 " + Workspace.toolBinDir() + "）",
                "逆向");
    }

    // -D / -W / -l / -f 的值原样保留，其余当作路径解析（拼命令时统一加单引号）
    private static String clangArg(String flag, String val) {
        // Only `-I` and `-L` values are treated as paths and made absolute through
        // `Tools.resolve`. For example, `-I inc` becomes `-I` followed by the absolute path of
        // `inc`.
        if (flag.equals("-D") || flag.equals("-W") || flag.equals("-l") || flag.equals("-f")) return val;
        return Tools.resolve(val).getAbsolutePath();
    }

    /**
     * Wraps the string in single quotes and turns each embedded quote into `'\''`. For example,
     * `it's` becomes `'it'\''s'`, and null becomes `'null'`.
     */
    private static String shQuote(String s) {
        return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
    }

    // ──────────────────── 内置 dex 懒加载 ────────────────────

    /** 把工具链 dex 包装成 DexClassLoader（先解包，缺文件或太小时记录 lastError 并返回 null）。 */
    private static DexClassLoader loader(boolean jadx) {
        // Each kind of loader is returned from its cache when present. A failed attempt caches
        // nothing, so the next call retries from scratch.
        if (jadx) { if (jadxLoader != null) return jadxLoader; }
        else       { if (rvLoader != null)   return rvLoader; }
        // The asset copy runs before every uncached load. It is cheap on repeat runs because
        // `release` skips files whose size already matches.
        unpack();
        File f = dexFile(jadx);
        // Files under 1000 bytes are treated as missing. `lastError` records the path for the
        // caller's message.
        if (!f.isFile() || f.length() < 1000) {
            lastError = "缺少 " + f.getName() + "（" + f.getAbsolutePath() + "）";
            return null;
        }
        try {
            // DexClassLoader(dexPath, optimizedDirectory, librarySearchPath, parent)
            DexClassLoader l = new DexClassLoader(f.getAbsolutePath(), null, null, Rv.class.getClassLoader());
            if (jadx) jadxLoader = l; else rvLoader = l;
            return l;
        } catch (Throwable e) {
            lastError = String.valueOf(e);
            return null;
        }
    }

    /**
     * Clamps the device SDK to 34 (`UPSIDE_DOWN_CAKE`). SDK 35 gives 34, and SDK 30 stays 30.
     */
    static int defApi() {
        int sdk = Build.VERSION.SDK_INT;
        return sdk > Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? Build.VERSION_CODES.UPSIDE_DOWN_CAKE : sdk;
    }

    // ──────────────────── 小工具 ────────────────────

    /** 执行外部程序：stderr 合流 / 后台读流避免管道满阻塞 / 超时后 destroy。 */
    static ToolResult exec(String[] argv, String cmdLabel, long timeoutMs) {
        // The output buffer is filled by the reader thread while this thread polls for exit.
        StringBuilder out = new StringBuilder();
        Process p = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(argv);
            pb.redirectErrorStream(true);
            p = pb.start();
            Thread reader = new Thread(new RvReader(p, out));
            reader.start();

            long until = System.currentTimeMillis() + timeoutMs;
            // Polls every 120 ms. `exitValue()` throws while the process is still running, so a
            // normal return means it has finished.
            while (System.currentTimeMillis() < until) {
                try { p.exitValue(); break; } catch (Throwable e) {
                    try { Thread.sleep(120); } catch (Throwable ignored) {}
                }
            }
            // Waits up to 4 seconds for the reader to drain remaining output before the buffer is
            // read.
            try { reader.join(4000); } catch (Throwable ignored) {}
            int code;
            // A process still running after the deadline gets code -1. The `finally` block then
            // destroys it.
            try { code = p.exitValue(); } catch (Throwable e) { code = -1; }
            String text = out.toString();
            // Output longer than 20000 characters is cut off, and a truncation marker is appended.
            if (text.length() > 20000) text = text.substring(0, 20000) + "\n…（输出截断）";
            // This uses the three-argument `ToolResult` constructor, so these results carry no
            // category, unlike the handlers' results.
            if (code == 0) return new ToolResult(true, cmdLabel, text);
            return new ToolResult(false, cmdLabel, (text.length() == 0 ? "无输出" : text) + "\n退出码：" + code);
        } catch (Throwable e) {
            return new ToolResult(false, cmdLabel, "执行失败：" + e);
        } finally {
            if (p != null) try { p.destroy(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Unwraps one level of `InvocationTargetException`, so reflective calls report the tool's own
     * exception. At most six stack frames are appended after the message.
     */
    private static ToolResult fail(String command, Throwable e) {
        Throwable t = e;
        if (t instanceof InvocationTargetException && ((InvocationTargetException) t).getCause() != null) {
            t = ((InvocationTargetException) t).getCause();
        }
        StringBuilder sb = new StringBuilder(t == null ? "未知错误" : String.valueOf(t));
        if (t != null && t.getStackTrace() != null) {
            StackTraceElement[] st = t.getStackTrace();
            for (int i = 0; i < st.length && i < 6; i++) sb.append("\n  at ").append(st[i].toString());
        }
        return new ToolResult(false, command, sb.toString(), "逆向");
    }

    /** 简单 shell 风格分词：空白分隔，单引号或双引号可包含空格。转义不处理。 */
    private static List<String> args(String s) {
        List<String> out = new ArrayList<>();
        if (s == null) return out;
        String t = s.trim(); StringBuilder cur = new StringBuilder();
        boolean inQuote = false, inDq = false;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c == '\'' && !inDq)       { inQuote = !inQuote; continue; }
            if (c == '"'  && !inQuote)    { inDq = !inDq; continue; }
            if (!inQuote && !inDq && (c == ' ' || c == '\t' || c == '\n')) {
                if (cur.length() > 0) { out.add(cur.toString()); cur.setLength(0); }
            } else cur.append(c);
        }
        if (cur.length() > 0) out.add(cur.toString());
        return out;
    }

    /**
     * Surrounding whitespace is trimmed. Any parse failure, including null input, returns the
     * default.
     */
    private static int num(String s, int def) { try { return Integer.parseInt(s.trim()); } catch (Throwable e) { return def; } }

    /**
     * Strips only the last extension, so `a.tar.gz` becomes `a.tar`. Requiring `dot > 0` leaves
     * names like `.hidden` unchanged, and null gives `out`.
     */
    private static String baseName(String fileName) {
        if (fileName == null) return "out";
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * Counts regular files recursively; directories themselves are not counted. A missing or
     * unreadable directory gives 0.
     */
    private static int countFiles(File dir) {
        if (dir == null || !dir.isDirectory()) return 0;
        File[] items = dir.listFiles(); if (items == null) return 0;
        int n = 0; for (int i = 0; i < items.length; i++) { if (items[i] == null) continue;
            if (items[i].isDirectory()) n += countFiles(items[i]); else n++;
        }
        return n;
    }

    /**
     * Reads the whole file into memory. `repack` needs the complete bytes to compute size and CRC
     * before writing the entry.
     */
    private static byte[] readAll(File f) throws Exception {
        InputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[256 * 1024]; int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            return bo.toByteArray();
        } finally { close(in); }
    }

    /**
     * Sizes use integer division below 1 MB, so 1536 bytes shows `1 KB`. Larger sizes get one
     * decimal place, so 1572864 bytes shows `1.5 MB`.
     */
    private static String sizeText(File f) {
        if (f == null || !f.isFile()) return "缺失";
        long s = f.length();
        if (s < 1024) return s + " B";
        if (s < 1024 * 1024) return (s / 1024) + " KB";
        return String.format(Locale.ROOT, "%.1f MB", s / (1024.0 * 1024.0));
    }

    /**
     * Accepts any object and closes it only if it is an input or output stream. Close errors are
     * ignored, so cleanup in `finally` blocks never throws.
     */
    private static void close(Object o) {
        try { if (o instanceof InputStream)  ((InputStream) o).close(); } catch (Throwable ignored) {}
        try { if (o instanceof OutputStream) ((OutputStream) o).close(); } catch (Throwable ignored) {}
    }
}
