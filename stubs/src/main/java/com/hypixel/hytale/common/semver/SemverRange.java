/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.common.semver;

import com.github.zafarkhaja.semver.expr.Expression;
import com.github.zafarkhaja.semver.expr.ExpressionParser;

/** A version range expression (e.g. ">=1.0.0 & <2.0.0"), parsed and matched by java-semver. */
public final class SemverRange {
    private final String text;
    private final Expression expression;

    private SemverRange(String text, Expression expression) {
        this.text = text;
        this.expression = expression;
    }

    public static SemverRange fromString(String text) {
        try {
            return new SemverRange(text, ExpressionParser.newInstance().parse(text.trim()));
        } catch (RuntimeException malformed) {
            throw new IllegalArgumentException("Invalid version range: " + text, malformed);
        }
    }

    public boolean satisfies(Semver version) {
        return expression.interpret(version.version);
    }

    @Override
    public String toString() { return text; }
}
