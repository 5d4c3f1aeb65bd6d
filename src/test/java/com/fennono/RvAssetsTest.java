/*
 * Checks the rv toolchain at three levels, and Enclosed runs the nested classes as separate
 * suites. InApp and Commands run under Robolectric: they call Workspace.init, run commands such as
 * "rv smali" through Tools.run, and check ToolResult's ok flag and body. Generated reads the files
 * in target/assets/rv directly on the JVM with dexlib2 and KeyStore. The static helpers at the end
 * are shared by all three suites: types lists a dex's class descriptors, type turns a dotted class
 * name into one, and mb formats sizes the way rv status prints them.
 */
package com.fennono;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import com.android.apksig.ApkVerifier;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rv toolchain assets that the build makes in target/assets/rv, and Rv's commands that run here. */
@RunWith(Enclosed.class)
public class RvAssetsTest {

    /**
     * The path is relative, so it resolves against the directory the tests run from.
     */
    static final File ASSETS = new File("target/assets/rv");
    /**
     * The password opens both the store and the key in keyOpensWithRvAliasAndPassword.
     */
    static final char[] PASS = "fennono2026".toCharArray();

    /** Rv inside the app: unpack from the packed assets, status, repack. */
    @RunWith(RobolectricTestRunner.class)
    public static class InApp {
        @Rule public TemporaryFolder tmp = new TemporaryFolder();

        @Test
        public void unpackReleasesTheThreeAssetsAndStatusListsThem() {
            Workspace.init(RuntimeEnvironment.getApplication());
            // unpack copies the packed assets into Rv.home(); the loop below checks that each copy
            // has the same byte length as the build's file.
            assertTrue(Tools.run("rv unpack").ok);
            for (String n : new String[]{"rv.dex", "jadx.dex", "rvdebug.p12"}) {
                File f = new File(Rv.home(), n);
                assertTrue(n, f.isFile());
                assertEquals(n, new File(ASSETS, n).length(), f.length());
            }
            String body = Tools.run("rv status").body;
            assertFalse(body, body.contains("缺失"));
            // The status body must give each dex's size in mb's format: 3,670,016 bytes, for
            // example, gives "3.5 MB".
            assertTrue(body, body.contains(mb(new File(ASSETS, "rv.dex"))));
            assertTrue(body, body.contains(mb(new File(ASSETS, "jadx.dex"))));
        }

        @Test
        public void repackReplacesClassesDex() throws Exception {
            Workspace.init(RuntimeEnvironment.getApplication());
            File apk = tmp.newFile("app.apk"), dex = tmp.newFile("new.dex"), out = new File(tmp.getRoot(), "out.apk");
            try (ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(apk))) {
                // The entry starts with the dex magic and version, followed by bytes that the new
                // dex must replace.
                zo.putNextEntry(new ZipEntry("classes.dex")); zo.write("dex\n035\0old".getBytes(StandardCharsets.ISO_8859_1));
                zo.putNextEntry(new ZipEntry("res/a.txt")); zo.write("keep".getBytes(StandardCharsets.UTF_8));
                byte[] arsc = "arsc".getBytes(StandardCharsets.UTF_8);
                ZipEntry stored = new ZipEntry("resources.arsc");
                // A STORED entry needs its size, compressed size and CRC set before putNextEntry;
                // ZipOutputStream refuses it otherwise.
                stored.setMethod(ZipEntry.STORED); stored.setSize(arsc.length); stored.setCompressedSize(arsc.length);
                java.util.zip.CRC32 crc = new java.util.zip.CRC32(); crc.update(arsc); stored.setCrc(crc.getValue());
                zo.putNextEntry(stored); zo.write(arsc);
            }
            byte[] fresh = "dex\n035\0new-classes".getBytes(StandardCharsets.ISO_8859_1);
            Files.write(dex.toPath(), fresh);

            ToolResult r = Tools.run("rv repack " + apk.getAbsolutePath() + " " + dex.getAbsolutePath() + " -o " + out.getAbsolutePath());
            assertTrue(r.body, r.ok);
            try (ZipFile z = new ZipFile(out)) {
                assertArrayEquals(fresh, read(z.getInputStream(z.getEntry("classes.dex"))));
                assertArrayEquals("keep".getBytes(StandardCharsets.UTF_8), read(z.getInputStream(z.getEntry("res/a.txt"))));
                // Besides replacing classes.dex, the repack must copy the other entries unchanged
                // and keep the stored entry stored.
                assertEquals(ZipEntry.STORED, z.getEntry("resources.arsc").getMethod());   // left uncompressed, as Android asks
            }
        }
    }

    /** rv smali, baksmali, jadx and sign on a class written here, through the dex loading stand-in. */
    @RunWith(RobolectricTestRunner.class)
    public static class Commands {
        @Rule public TemporaryFolder tmp = new TemporaryFolder();
        /**
         * A single class whose static hi() loads 0x2a into a register and returns it.
         */
        static final String HI = ".class public Lcom/fennono/Hi;\n.super Ljava/lang/Object;\n"
                + ".method public static hi()I\n    .registers 1\n    const/16 v0, 0x2a\n    return v0\n.end method\n";

        ToolResult smali(String text, File dex) throws Exception {
            Workspace.init(RuntimeEnvironment.getApplication());
            File dir = tmp.newFolder("smali");
            Files.write(new File(dir, "Hi.smali").toPath(), text.getBytes(StandardCharsets.UTF_8));
            // The folder and the output are joined into one command string with spaces between
            // them.
            return Tools.run("rv smali " + dir + " -o " + dex);
        }

        File hiDex() throws Exception {
            File dex = new File(tmp.getRoot(), "hi.dex");
            ToolResult r = smali(HI, dex);
            assertTrue(r.body, r.ok);
            return dex;
        }

        @Test
        public void smaliGivesDexHoldingTheClass() throws Exception {
            // The set must equal exactly one type, so the dex holds that class and nothing else.
            assertEquals(Set.of(type("com.fennono.Hi")), types(hiDex()));
        }

        @Test
        public void smaliOfSyntaxErrorEndsNotOk() throws Exception {
            // The .method line has no signature and is never closed, so the assembly fails and the
            // body names the failure.
            ToolResult r = smali(".class public Lcom/fennono/Hi;\n.method oops\n", new File(tmp.getRoot(), "bad.dex"));
            assertFalse(r.body, r.ok);
            assertTrue(r.body, r.body.contains("生成失败"));
        }

        /** rv baksmali or rv jadx of the class's dex into a folder, and the named file read from it. */
        String fromDex(String command, String file) throws Exception {
            // The output folder is named after the command, so baksmali and jadx each write to a
            // folder of their own.
            File out = new File(tmp.getRoot(), command);
            ToolResult r = Tools.run("rv " + command + " " + hiDex() + " -o " + out);
            assertTrue(r.body, r.ok);
            return Files.readString(new File(out, file).toPath());
        }

        @Test
        public void baksmaliGivesBackTheSmali() throws Exception {
            assertTrue(fromDex("baksmali", "com/fennono/Hi.smali").contains(".method public static hi()I"));
        }

        @Test
        public void jadxGivesJavaWithTheMethod() throws Exception {
            // The Java source is expected under sources/ inside the output folder.
            assertTrue(fromDex("jadx", "sources/com/fennono/Hi.java").contains("public static int hi()"));
        }

        @Test
        public void signGivesApkThatVerifies() throws Exception {
            File zip = tmp.newFile("hi.zip"), out = new File(tmp.getRoot(), "signed.apk");
            byte[] dex = Files.readAllBytes(hiDex().toPath());
            try (ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(zip))) {
                zo.putNextEntry(new ZipEntry("classes.dex")); zo.write(dex);
            }
            ToolResult r = Tools.run("rv sign " + zip + " -o " + out);
            assertTrue(r.body, r.ok);
            // Verification is limited to platform levels 24 and 25, so only the schemes those
            // levels check must hold.
            ApkVerifier.Result v = new ApkVerifier.Builder(out).setMinCheckedPlatformVersion(24).setMaxCheckedPlatformVersion(25).build().verify();
            assertTrue(String.valueOf(v.getErrors()), v.isVerified());
        }
    }

    /** The generated files themselves, read on the JVM. */
    public static class Generated {
        @Test
        public void dexFilesHoldTheClassesRvLoads() throws Exception {
            Set<String> rv = types(new File(ASSETS, "rv.dex")), jadx = types(new File(ASSETS, "jadx.dex"));
            for (String c : new String[]{"org.jf.baksmali.Baksmali", "org.jf.baksmali.BaksmaliOptions", "org.jf.smali.Smali",
                    "org.jf.smali.SmaliOptions", "org.jf.dexlib2.DexFileFactory", "org.jf.dexlib2.Opcodes",
                    "org.jf.dexlib2.iface.DexFile", "com.android.apksig.ApkSigner",
                    "com.android.apksig.ApkSigner$Builder", "com.android.apksig.ApkSigner$SignerConfig$Builder"}) {
                // Each class is looked up by its dex descriptor, including the nested builders,
                // whose names keep the $.
                assertTrue(c, rv.contains(type(c)));
            }
            assertTrue(jadx.contains(type("jadx.api.JadxDecompiler")));
            assertTrue(jadx.contains(type("jadx.api.JadxArgs")));
        }

        @Test
        public void keyOpensWithRvAliasAndPassword() throws Exception {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            // The PKCS12 store is loaded with PASS, and the key under alias rvdebug is opened with
            // the same password.
            try (InputStream in = new FileInputStream(new File(ASSETS, "rvdebug.p12"))) { ks.load(in, PASS); }
            assertNotNull(ks.getKey("rvdebug", PASS));
            assertNotNull(ks.getCertificate("rvdebug"));
        }
    }

    static Set<String> types(File dex) throws Exception {
        Set<String> s = new HashSet<>();
        // Loads the dex with the default opcodes and collects each class's type descriptor, such
        // as Lcom/fennono/Hi;.
        for (ClassDef c : DexFileFactory.loadDexFile(dex, Opcodes.getDefault()).getClasses()) s.add(c.getType());
        return s;
    }

    /**
     * "com.fennono.Hi" becomes "Lcom/fennono/Hi;"; a $ in a nested class name is left as it is.
     */
    static String type(String className) { return "L" + className.replace('.', '/') + ";"; }

    /**
     * Uses 1024 × 1024 bytes per MB and one decimal place, so 1,572,864 bytes gives "1.5 MB";
     * Locale.ROOT keeps the decimal point a dot.
     */
    static String mb(File f) { return String.format(Locale.ROOT, "%.1f MB", f.length() / (1024.0 * 1024.0)); }

    static byte[] read(InputStream in) throws Exception {
        // The stream is closed after it has been read in full.
        try (InputStream i = in) { return i.readAllBytes(); }
    }
}
