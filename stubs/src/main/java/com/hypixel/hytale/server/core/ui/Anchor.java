/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.ui;

/** Placement of a UI element; unset sides stay null. */
public class Anchor {
    private Value<Integer> left;
    private Value<Integer> top;
    private Value<Integer> right;
    private Value<Integer> bottom;
    private Value<Integer> width;
    private Value<Integer> height;

    public void setLeft(Value<Integer> left) { this.left = left; }

    public void setTop(Value<Integer> top) { this.top = top; }

    public void setRight(Value<Integer> right) { this.right = right; }

    public void setBottom(Value<Integer> bottom) { this.bottom = bottom; }

    public void setWidth(Value<Integer> width) { this.width = width; }

    public void setHeight(Value<Integer> height) { this.height = height; }

    public Value<Integer> getWidth() { return width; }

    public Value<Integer> getHeight() { return height; }

    @Override
    public String toString() {
        return "Anchor[left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom
                + ", width=" + width + ", height=" + height + "]";
    }
}
