package com.zallara.ui.view;

import com.zallara.ui.page.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Monogram generation for mod icons. Words are runs of letters and digits, split on any other
 * character except apostrophes, which are skipped; one word contributes its first two code points,
 * more words contribute the first code point of each of the first two, upper-cased. No word gives
 * {@code ?}.
 */
final class Initials {

    private Initials() {
    }

    static String of(String name) {
        List<int[]> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        if (name != null) {
            // Iterates by code point so that letters outside the BMP stay whole.
            for (int point : name.codePoints().toArray()) {
                if (Character.isLetterOrDigit(point)) {
                    word.appendCodePoint(point);
                } else if (point == '\'' || point == '’') {
                    // An apostrophe neither ends a word nor becomes part of it.
                } else if (!word.isEmpty()) {
                    // Words are never empty, so indexing [0] further down cannot fail.
                    words.add(word.codePoints().toArray());
                    word.setLength(0);
                }
            }
            if (!word.isEmpty()) {
                words.add(word.codePoints().toArray());
            }
        }
        if (words.isEmpty()) {
            return "?";
        }
        StringBuilder letters = new StringBuilder();
        if (words.size() == 1) {
            // A one-code-point word gives a single letter; for example, "x" gives "X" and
            // "zallara" gives "ZA".
            int[] only = words.getFirst();
            for (int i = 0; i < Math.min(2, only.length); i++) {
                letters.appendCodePoint(Character.toUpperCase(only[i]));
            }
        } else {
            // Only the first two words count: "Just Enough Items" gives "JE", and "Nyo's Mod"
            // gives "NM" because the apostrophe joins "Nyos".
            letters.appendCodePoint(Character.toUpperCase(words.get(0)[0]));
            letters.appendCodePoint(Character.toUpperCase(words.get(1)[0]));
        }
        return letters.toString();
    }

    /** Hides the icon's glyph and shows the name's initials in its place. */
    static void show(Paint paint, String icon, String name) {
        paint.visible(icon + " #GlyphWrap", false);
        paint.text(icon + " #Initials", of(name));
        paint.visible(icon + " #Initials", true);
    }
}
