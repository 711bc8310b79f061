package com.zallara.ui.kit;

import java.util.Locale;

/**
 * The palette as data: each tone has a layout token, a hex colour and an alpha.
 *
 * <p>{@link #literal()} gives the hex colour, with the alpha appended in
 * parentheses when the tone is not opaque.
 */
public enum Tone {
    // --- Surfaces -----------------------------------------------------------
    SCRIM("@Scrim", "#05080d", 0.72),
    /**
     * An alpha of 1 or more counts as opaque.
     */
    SHELL("@Shell", "#0b111a", 1),
    PANEL("@Panel", "#101824", 1),
    CARD("@Card", "#152030", 1),
    CARD_LIFT("@CardLift", "#1b2a3d", 1),
    RECESS("@Recess", "#0a0f17", 1),
    LINE("@Line", "#22314a", 1),
    LINE_SOFT("@LineSoft", "#19263a", 1),

    // --- Accent -------------------------------------------------------------
    ACCENT("@Accent", "#3fb4ff", 1),
    ACCENT_LIT("@AccentLit", "#7cceff", 1),
    ACCENT_DEEP("@AccentDeep", "#2380c6", 1),
    /**
     * Each soft tone shares its solid tone's hex and differs only in alpha.
     */
    ACCENT_SOFT("@AccentSoft", "#3fb4ff", 0.16),

    // --- Semantics: solid for glyphs/bars, soft for tinted backgrounds ------
    OK("@Ok", "#4ade80", 1),
    OK_SOFT("@OkSoft", "#4ade80", 0.16),
    WARN("@Warn", "#fbbf24", 1),
    WARN_SOFT("@WarnSoft", "#fbbf24", 0.16),
    BAD("@Bad", "#f87171", 1),
    BAD_SOFT("@BadSoft", "#f87171", 0.16),
    INFO("@Info", "#93b4d8", 1),
    INFO_SOFT("@InfoSoft", "#93b4d8", 0.16),
    VIOLET("@Violet", "#a78bfa", 1),
    VIOLET_SOFT("@VioletSoft", "#a78bfa", 0.16),
    /**
     * This tone has no solid counterpart, so soft() returns GHOST itself.
     */
    GHOST("@Ghost", "#64748b", 0.20),

    // --- Text ---------------------------------------------------------------
    TEXT_HI("@TextHi", "#f4f8fc", 1),
    TEXT("@Text", "#dbe4ee", 1),
    TEXT_BODY("@TextBody", "#a9bacb", 1),
    TEXT_DIM("@TextDim", "#7c90a5", 1),
    TEXT_FAINT("@TextFaint", "#5e7186", 1),
    TEXT_OFF("@TextOff", "#405164", 1);

    private final String token;
    private final String hex;
    private final double alpha;

    Tone(String token, String hex, double alpha) {
        this.token = token;
        this.hex = hex;
        this.alpha = alpha;
    }

    /** The {@code @Name} token used in layouts. */
    public String token() {
        return token;
    }

    /** The solid hex value, without alpha. */
    public String hex() {
        return hex;
    }

    public double alpha() {
        return alpha;
    }

    public boolean opaque() {
        return alpha >= 1;
    }

    /**
     * A colour literal: plain {@code #rrggbb} when opaque, {@code #rrggbb(a.aa)}
     * with the alpha to two decimals otherwise.
     */
    public String literal() {
        // Locale.ROOT forces a dot as the decimal separator whatever the default locale is. For
        // example, SCRIM gives "#05080d(0.72)".
        return opaque() ? hex : hex + "(" + String.format(Locale.ROOT, "%.2f", alpha) + ")";
    }

    /**
     * Soft form of a semantic tone, for tinted backgrounds.
     * Falls back to itself for anything that has no soft variant.
     */
    public Tone soft() {
        // Soft tones and surfaces map to themselves, so calling soft() twice gives the same result
        // as once.
        return switch (this) {
            case ACCENT -> ACCENT_SOFT;
            case OK -> OK_SOFT;
            case WARN -> WARN_SOFT;
            case BAD -> BAD_SOFT;
            case INFO -> INFO_SOFT;
            case VIOLET -> VIOLET_SOFT;
            default -> this;
        };
    }
}
