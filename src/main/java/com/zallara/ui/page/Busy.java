/*
 * Names the scope of a page operation as a kind plus a subject. The constants cover page-wide
 * kinds with an empty subject, and the factories build per-item scopes from a project id or a
 * string key. Being a record, two Busy values are equal when both kind and subject match.
 */
package com.zallara.ui.page;

import java.util.Objects;

/** Scope of a page-owned operation: a kind and an optional subject, never null. */
public record Busy(String kind, String subject) {
    public static final Busy CHECK = new Busy("check", "");
    public static final Busy PREPARE = new Busy("prepare", "");
    public static final Busy SEARCH = new Busy("search", "");
    public static final Busy QUEUE = new Busy("queue", "");
    public static final Busy SCRIPTS = new Busy("scripts", "");
    public static final Busy SETTINGS = new Busy("settings", "");
    public static final Busy CACHE = new Busy("cache", "");
    public static final Busy PATH = new Busy("path", "");
    public static final Busy INVENTORY = new Busy("inventory", "");
    public static final Busy LISTS = new Busy("lists", "");

    /**
     * kind must not be null (NullPointerException with message "kind"), while a null subject
     * becomes "", so new Busy("mod", null) equals new Busy("mod", "").
     */
    public Busy { Objects.requireNonNull(kind, "kind"); subject = subject == null ? "" : subject; }

    /**
     * The id is turned into text by String.valueOf, so install(42) equals new Busy("install",
     * "42").
     */
    public static Busy install(int projectId) { return new Busy("install", String.valueOf(projectId)); }

    public static Busy project(int projectId) { return new Busy("project", String.valueOf(projectId)); }

    public static Busy files(int projectId) { return new Busy("files", String.valueOf(projectId)); }

    public static Busy description(int projectId) { return new Busy("description", String.valueOf(projectId)); }

    /**
     * The key is used as given, so mod(null) becomes a scope with an empty subject through the
     * constructor.
     */
    public static Busy mod(String artifactKey) { return new Busy("mod", artifactKey); }

    public static Busy approval(String artifactKey) { return new Busy("approval", artifactKey); }

    public static Busy policy(int projectId) { return new Busy("policy", String.valueOf(projectId)); }

    public static Busy operation(String operationId) { return new Busy("operation", operationId); }
}
