package com.fennono;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Test helpers: find views by text and let the paused main looper run. */
final class Ui {
    private Ui() {}

    /** Starts the server stand-in, points the app at it and drops any session left by a test before. */
    static FennonoServer serve() throws java.io.IOException {
        FennonoServer s = FennonoServer.start(0);
        System.setProperty("fennono.base", s.base());
        synchronized (configLock()) {  // a screen of the test before may still be fetching
            ModelConfig.init(org.robolectric.RuntimeEnvironment.getApplication());
            ModelConfig.clearSession();
        }
        return s;
    }

    /** The lock ModelConfig fetches under: holding it keeps a fetch waiting. */
    static Object configLock() {
        try {
            java.lang.reflect.Field f = ModelConfig.class.getDeclaredField("LOCK");
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Idles the main looper until cond holds, up to ms of real time (work runs on other threads). */
    static void waitFor(java.util.function.BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static List<TextView> texts(View root) {
        List<TextView> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** The first TextView whose text or hint equals s. */
    static TextView find(View root, String s) {
        for (TextView t : texts(root)) {
            if (s.equals(String.valueOf(t.getText())) || s.equals(String.valueOf(t.getHint()))) return t;
        }
        return null;
    }

    /** True when some visible TextView's text contains s. */
    static boolean shows(View root, String s) {
        for (TextView t : texts(root)) if (t.isShown() && String.valueOf(t.getText()).contains(s)) return true;
        return false;
    }
}
