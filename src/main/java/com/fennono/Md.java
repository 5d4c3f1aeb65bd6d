/*
 * Converts a markdown string into a CharSequence styled with Android text spans. render splits the
 * input on '\n' and hands each line to line. line decides whether it is a rule, heading, table
 * row, quote, bullet, numbered item or plain text, then passes the remaining text to inner. inner
 * walks the text one character at a time and handles escapes, code, strikethrough, links and
 * emphasis; the span helpers call inner again on each body, so styles can nest. All output
 * accumulates in one SpannableStringBuilder passed down the calls, and the hold flag travels with
 * it.
 */
package com.fennono;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;

/**
 * Minimal markdown → lightly-styled CharSequence, zero deps.
 * Handles ATX headings, emphasis (* _ and GFM ~~strike~~), backslash escapes,
 * inline code, bullets, ordered lists, quotes, rules, links, table rows.
 * Deliberately NOT full CommonMark — code blocks are out of scope.
 */
class Md {
    private Md() {}

    /**
     * Colors are opaque ARGB ints: C_CODE_TX and C_CODE_BG are the ink and background of inline
     * code, C_TITLE colors headings, C_LINK link labels, C_RULE the rule glyphs and C_QUOTE whole
     * quote lines.
     */
    private static final int C_CODE_TX = 0xFF3B4252;    // monospace ink
    private static final int C_CODE_BG = 0xFFEDF0F5;    // monospace pill
    private static final int C_TITLE   = 0xFF1A1A1C;
    private static final int C_LINK    = 0xFF2F5FD0;
    private static final int C_RULE    = 0xFFC9CED6;
    private static final int C_QUOTE   = 0xFF8A8F98;

    /**
     * Exclusive-exclusive means text appended right after a span's end is not pulled into that
     * span, which matters because the builder keeps growing after every setSpan.
     */
    private static final int FLAG = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
    private static final int MAX_LEN = 40_000; // longer input is passed through raw

    static CharSequence render(String raw) {
        if (raw == null || raw.length() == 0) return "";
        // Input of exactly MAX_LEN characters is still rendered; only longer input comes back as
        // the unstyled original string.
        if (raw.length() > MAX_LEN) return raw;
        SpannableStringBuilder out = new SpannableStringBuilder();
        // The -1 limit keeps trailing empty strings, so "a\n" gives two lines and the output keeps
        // its final newline.
        String[] lines = raw.split("\n", -1);
        // on the last two lines, unmatched `~~` and 2+ emphasis markers are
        // dropped instead of being printed as raw markup
        int tailHold = lines.length - 2;
        for (int i = 0; i < lines.length; i++) {
            // The separator is added even when line appends nothing, so blank lines still leave
            // their line break and the line count is kept.
            if (i > 0) out.append('\n');
            line(out, lines[i], i >= tailHold);
        }
        return out;
    }

    private static void line(SpannableStringBuilder out, String ln, boolean hold) {
        // r keeps the leading indentation for plain text and list prefixes, while l is fully
        // trimmed and only used to detect the line kind.
        String r = rtrim(ln);
        String l = r.trim();
        if (l.length() == 0) return;
        // horizontal rule
        if (isRule(l)) {
            // The rule test comes before the table-divider test, so "---" is drawn as 15
            // box-drawing characters rather than dropped; the input length does not change the
            // output width.
            int s = out.length();
            out.append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
            out.setSpan(new ForegroundColorSpan(C_RULE), s, out.length(), FLAG);
            return;
        }
        // heading: 1..6 # then space or tab
        int h = headingLevel(l);
        if (h > 0) {
            // h is also the length of the '#' prefix, so "## Title" gives h=2 and body "Title".
            String body = l.substring(h).trim();
            int s = out.length();
            inner(out, body, hold);
            int e = out.length();
            // The body can render to nothing (for example "# ``"), and then no heading spans are
            // set.
            if (e > s) {
                out.setSpan(new StyleSpan(Typeface.BOLD), s, e, FLAG);
                out.setSpan(new RelativeSizeSpan(headScale(h)), s, e, FLAG);
                out.setSpan(new ForegroundColorSpan(C_TITLE), s, e, FLAG);
            }
            return;
        }
        // GFM table divider: |---|---|  — drop it
        if (isTableSep(l)) return;
        // GFM table row: | a | b | — drop leading/trailing pipes
        if (l.charAt(0) == '|') {
            // "| a | b |" becomes "a | b": only the outer pipes go, and the inner pipes stay as
            // cell separators.
            String cells = l.substring(1);
            if (cells.endsWith("|")) cells = cells.substring(0, cells.length() - 1);
            inner(out, cells.trim(), hold);
            return;
        }
        // blockquote
        if (l.charAt(0) == '>') {
            // s is taken before the bar prefix, so the bar itself is grey and italic too; only one
            // '>' is removed, so ">> x" shows "> x".
            int s = out.length();
            out.append("│ ");
            String body = l.substring(1).trim();
            inner(out, body, hold);
            int e = out.length();
            out.setSpan(new ForegroundColorSpan(C_QUOTE), s, e, FLAG);
            out.setSpan(new StyleSpan(Typeface.ITALIC), s, e, FLAG);
            return;
        }
        // bullet: - * + followed by a space and text
        String lead = leading(r);
        // lead comes from r, so an indented item keeps its indentation before the bullet glyph;
        // the length > 2 test requires text after the marker.
        if (l.length() > 2 && (l.startsWith("- ") || l.startsWith("* ") || l.startsWith("+ "))) {
            out.append(lead).append("•  ");
            inner(out, l.substring(2).trim(), hold);
            return;
        }
        // ordered: 1. or 1) up to 3 digits, + space
        int ord = orderedMarker(l);
        if (ord > 0) {
            // The marker and all the whitespace after it are copied verbatim, so "3)  x" emits "3)
            // " before "x".
            out.append(lead).append(l, 0, ord);
            inner(out, l.substring(ord).trim(), hold);
            return;
        }
        // Plain text uses r, so leading indentation is preserved.
        inner(out, r, hold);
    }

    // --- inline ---

    private static void inner(SpannableStringBuilder out, String t, boolean hold) {
        // Checks run in a fixed order (escape, code, strike, link, emphasis), and each one either
        // consumes a whole construct and continues or falls through; anything unmatched reaches
        // the final append one character at a time.
        int n = t.length(), i = 0;
        while (i < n) {
            char c = t.charAt(i);
            // backslash escape: \* \_ \` \~ \[ \] \( \) \# \> \- \+ \| \. literally
            if (c == '\\' && i + 1 < n && isSym(t.charAt(i + 1))) {
                out.append(t.charAt(i + 1)); i += 2; continue;
            }
            // inline code
            if (c == '`') {
                // With no closing backtick, indexOf returns -1 and the backtick is emitted
                // literally at the bottom; "``" produces no text and no span.
                int close = t.indexOf('`', i + 1);
                if (close > i) {
                    codeSpan(out, t.substring(i + 1, close));
                    i = close + 1;
                    continue;
                }
            }
            // strikethrough ~~x~~
            if (c == '~' && i + 1 < n && t.charAt(i + 1) == '~') {
                int close = indexClose(t, i + 2, '~', 2);
                // indexClose only returns positions past from, so a match always has at least one
                // character of body; "~~~~" is not a strike.
                if (close > i + 1) {
                    strikeSpan(out, t.substring(i + 2, close));
                    i = close + 2;
                    continue;
                } else if (hold) {
                    // unresolved near the end: drop the marker
                    i += 2;
                    continue;
                }
                out.append("~~");
                i += 2;
                continue;
            }
            // link [text](url) — label styled, url dropped; image ![alt](url) too
            if (c == '[' || (c == '!' && i + 1 < n && t.charAt(i + 1) == '[')) {
                // lb points at the '[' in both the link and image forms; rb > lb + 1 rejects an
                // empty label, so "[](x)" is printed as typed.
                int lb = i + (c == '!' ? 1 : 0), rb = t.indexOf(']', lb + 1);
                if (rb > lb + 1 && rb + 1 < n && t.charAt(rb + 1) == '(') {
                    int pc = t.indexOf(')', rb + 2);
                    if (pc > rb + 1) {
                        // The label goes through inner, so it can carry emphasis; the URL text
                        // between the parentheses is discarded.
                        linkSpan(out, t.substring(lb + 1, rb));
                        i = pc + 1;
                        continue;
                    }
                }
            }
            // emphasis runs of * or _
            if (c == '*' || c == '_') {
                int run = run(t, i, c);
                // Runs longer than 3 are capped at 3, so "****x" tries a triple marker and the
                // fourth '*' is handled on a later pass.
                int len = run >= 3 ? 3 : run >= 2 ? 2 : 1;
                // For "2*3*4", the '*' follows the digit '2', so it cannot open and is emitted
                // literally.
                if (okOpen(t, i, c, len)) {
                    int close = indexClose(t, i + len, c, len);
                    // The condition simply means a close was found, because a found index is
                    // always greater than i + len - 1.
                    if (close > i + len - 1) {
                        String body = t.substring(i + len, close);
                        if (len == 3) boldItalic(out, body);
                        else if (len == 2) boldSpan(out, body);
                        else italicSpan(out, body);
                        i = close + len;
                        continue;
                    }
                }
                // unresolved run of 2+ near the end: drop the marker
                if (len >= 2 && hold) {
                    i += len;
                    continue;
                }
                // no match → emit literally
                out.append(t, i, i + len); i += len;
                continue;
            }
            out.append(c); i++;
        }
    }

    /**
     * Nested calls pass hold=false, so an unmatched marker inside a closed span prints literally;
     * the span is only set if the body rendered text.
     */
    private static void boldSpan(SpannableStringBuilder out, String body) {
        int s = out.length();
        inner(out, body, false);
        int e = out.length();
        if (e > s) out.setSpan(new StyleSpan(Typeface.BOLD), s, e, FLAG);
    }

    private static void italicSpan(SpannableStringBuilder out, String body) {
        int s = out.length();
        inner(out, body, false);
        int e = out.length();
        if (e > s) out.setSpan(new StyleSpan(Typeface.ITALIC), s, e, FLAG);
    }

    private static void boldItalic(SpannableStringBuilder out, String body) {
        int s = out.length();
        inner(out, body, false);
        int e = out.length();
        if (e > s) out.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), s, e, FLAG);
    }

    private static void strikeSpan(SpannableStringBuilder out, String body) {
        int s = out.length();
        inner(out, body, false);
        int e = out.length();
        if (e > s) out.setSpan(new StrikethroughSpan(), s, e, FLAG);
    }

    /**
     * Code text is appended raw, with no escapes or emphasis processed inside it.
     */
    private static void codeSpan(SpannableStringBuilder out, String body) {
        int s = out.length();
        out.append(body);
        int e = out.length();
        if (e > s) {
            out.setSpan(new TypefaceSpan("monospace"), s, e, FLAG);
            out.setSpan(new BackgroundColorSpan(C_CODE_BG), s, e, FLAG);
            out.setSpan(new ForegroundColorSpan(C_CODE_TX), s, e, FLAG);
        }
    }

    private static void linkSpan(SpannableStringBuilder out, String body) {
        int s = out.length();
        inner(out, body, false);
        int e = out.length();
        if (e > s) {
            out.setSpan(new ForegroundColorSpan(C_LINK), s, e, FLAG);
            out.setSpan(new UnderlineSpan(), s, e, FLAG);
        }
    }

    // emphasis char at i can OPEN a run if the next char is not whitespace
    // and the previous char is not alphanumeric (no mid-word opens)
    private static boolean okOpen(String t, int i, char c, int len) {
        int n = t.length();
        // A run needs at least one character after it, so a marker at the end of the text never
        // opens.
        if (i + len >= n) return false;
        char next = t.charAt(i + len);
        if (next == ' ' || next == '\t') return false;
        if (i > 0 && isAlnum(t.charAt(i - 1))) return false;
        return true;
    }

    // find a closing run of `len`; no newline between; for _ the close
    // can't be mid-word
    private static int indexClose(String t, int from, char c, int len) {
        // Returns the start of a closing run after from, or -1 if none is found; the loop bound n
        // - len leaves room for matches to read len characters.
        int n = t.length();
        int i = Math.max(from, 0);
        for (; i <= n - len; i++) {
            char ch = t.charAt(i);
            if (ch == '\n') return -1;
            // An escaped marker or one inside a code span closes nothing.
            if (ch == '\\' && i + 1 < n && isSym(t.charAt(i + 1))) { i++; continue; }
            // Jumps to the closing backtick, and the loop's i++ then steps past it, so markers
            // inside code are skipped.
            if (ch == '`' && t.indexOf('`', i + 1) > i) { i = t.indexOf('`', i + 1); continue; }
            if (ch != c) continue;
            // matches only checks len characters from i, not whether the run continues beyond
            // them.
            if (!matches(t, i, c, len)) continue;
            if (i <= from) continue;
            // not preceded by whitespace for a close to be valid
            if (t.charAt(i - 1) == ' ' || t.charAt(i - 1) == '\t') continue;
            // _ close can't be mid-word
            if (c == '_' && i + len < n && isAlnum(t.charAt(i + len))) continue;
            return i;
        }
        return -1;
    }

    private static boolean matches(String t, int i, char c, int len) {
        if (i + len > t.length()) return false;
        for (int k = 1; k < len; k++) if (t.charAt(i + k) != c) return false;
        return true;
    }

    private static int run(String t, int i, char c) {
        int n = t.length(), j = i;
        while (j < n && t.charAt(j) == c) j++;
        return j - i;
    }

    // --- line-level ---

    private static int headingLevel(String l) {
        int j = 0;
        while (j < l.length() && l.charAt(j) == '#') j++;
        // "####### x" (7 hashes) and "#tag" (no space) both return 0 and are not headings.
        if (j < 1 || j > 6) return 0;
        if (j >= l.length()) return 0;
        if (l.charAt(j) != ' ' && l.charAt(j) != '\t') return 0;
        return j;
    }

    private static boolean isRule(String l) {
        if (l.length() < 3) return false;
        char c = l.charAt(0);
        if (c != '-' && c != '*' && c != '_' && c != '=') return false;
        // Every character must be the same symbol, so "***" and "===" are rules but "- - -" is
        // not.
        for (int i = 0; i < l.length(); i++) if (l.charAt(i) != c) return false;
        return true;
    }

    // | --- | or |:---|:---| — 3+ chars, at least one dash, only - : | and spaces
    private static boolean isTableSep(String l) {
        // A lone "- -" also passes this test, since it uses only dashes and spaces.
        if (l.length() < 3 || l.indexOf('-') < 0) return false;
        for (int i = 0; i < l.length(); i++) {
            char c = l.charAt(i);
            if (c != '-' && c != ':' && c != '|' && c != ' ') return false;
        }
        return true;
    }

    // "12. " or "3) " — returns offset past marker+space, else 0
    private static int orderedMarker(String l) {
        int j = 0;
        while (j < l.length() && l.charAt(j) >= '0' && l.charAt(j) <= '9') j++;
        // At most three digits are allowed: "1234. x" returns 0 and renders as plain text.
        if (j == 0 || j > 3 || j >= l.length()) return 0;
        char c = l.charAt(j);
        if (c != '.' && c != ')') return 0;
        if (j + 1 >= l.length()) return 0;
        if (l.charAt(j + 1) != ' ' && l.charAt(j + 1) != '\t') return 0;
        // For "12.  foo", j stops at the '.', moves past the marker and one space to 4, then skips
        // the extra space, returning 5.
        j += 2;
        while (j < l.length() && (l.charAt(j) == ' ' || l.charAt(j) == '\t')) j++;
        return j;
    }

    private static String leading(String s) {
        int i = 0;
        while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\t')) i++;
        return s.substring(0, i);
    }

    private static String rtrim(String s) {
        int i = s.length();
        while (i > 0) {
            char c = s.charAt(i - 1);
            // Removing '\r' lets CRLF input behave like LF input after the split on '\n'.
            if (c == ' ' || c == '\t' || c == '\r') i--;
            else break;
        }
        return s.substring(0, i);
    }

    private static float headScale(int h) {
        if (h <= 1) return 1.42f;
        if (h == 2) return 1.26f;
        if (h == 3) return 1.15f;
        // Heading levels 4 to 6 all share the same 1.07 scale.
        return 1.07f;
    }

    private static boolean isAlnum(char c) {
        // Only ASCII letters and digits count, so an accented letter next to a marker does not
        // block opening or closing.
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    // chars a backslash can escape
    private static boolean isSym(char c) {
        // A backslash before any other character is kept as a literal backslash.
        return c == '*' || c == '_' || c == '`' || c == '~' || c == '['
                || c == ']' || c == '(' || c == ')' || c == '#' || c == '>'
                || c == '-' || c == '+' || c == '|' || c == '.';
    }
}
