/*
 * Installs queued update operations once, before mods load, and leaves every class's bytes
 * unchanged. The static block and the constructor both call processPendingUpdates, which reads the
 * queue roots registered for the working directory and takes an installation lease. It then
 * applies each queue's operations through UpdateApplier and prints one OK or KEPT line per result.
 * A failing queue is reported and skipped. After the loop the lease is handed off, or closed if
 * the handoff throws.
 */
package com.zallara.early;

import com.hypixel.hytale.plugin.early.ClassTransformer;
import com.zallara.Version;
import com.zallara.updater.PlanRegistry;
import com.zallara.updater.PlanStore;
import com.zallara.updater.SafeFiles;
import com.zallara.updater.UpdateApplier;
import com.zallara.updater.UpdatePlan;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A pass-through transformer whose static block installs prepared operations
 * before mods load.
 *
 * The installation lease is held while operations are applied and handed off
 * afterwards; startup blocks until every queue has been processed.
 */
public final class ZallaRaEarlyPlugin implements ClassTransformer {
    private static final String PREFIX = "[ZallaRa-Early] ";
    /**
     * Set before any work is done, so a failed run is not retried when the constructor calls again
     * later.
     */
    private static boolean initialized;

    static { processPendingUpdates(); }
    public ZallaRaEarlyPlugin() { processPendingUpdates(); }

    private static synchronized void processPendingUpdates() {
        if (initialized) return;
        initialized = true;
        try {
            // Made absolute so that the equality check against each store's recorded installation
            // compares paths in the same form.
            Path installation = SafeFiles.absolute(Path.of(System.getProperty("user.dir")));
            List<Path> roots = PlanRegistry.read(installation);
            // With no registered roots, the method returns before a lease is taken, so there is
            // nothing to release.
            if (roots.isEmpty()) return;
            UpdateApplier.Lease lease = UpdateApplier.acquireLease(installation);
            // The lease spans all roots. Only the handoff can escape the per-root catch, and if it
            // does, the lease is closed and the error is printed by the outer catch.
            try {
                for (Path root : roots) {
                    try {
                        var store = new PlanStore(root);
                        // Only queues recorded for this installation are processed.
                        if (!installation.equals(SafeFiles.absolute(store.installation())))
                            throw new IOException("Queue belongs to another installation");
                        // This first read only supplies the count reported when automatic
                        // installation is off.
                        var pendingOperations = store.read();
                        if (!store.isEarlyApplicationEnabled()) {
                            if (!pendingOperations.isEmpty()) out(pendingOperations.size() + " prepared operation(s) kept: automatic installation is off or config.json changed while the server was stopped. They are installed after /updates enable, or with the update script.");
                            continue;
                        }
                        // The code source location of this class, converted through a URI into a
                        // file path.
                        Path own = Path.of(ZallaRaEarlyPlugin.class.getProtectionDomain()
                            .getCodeSource().getLocation().toURI());
                        // Record this plugin's own jar in the catalogue, then re-read the queue.
                        store.recordCatalogueAddition(own);
                        var operations = store.read();
                        if (operations.isEmpty()) continue;
                        out("ZallaRa " + Version.VERSION + ": installing " + operations.size() + " prepared operation(s) before mods load");
                        // Maps ids to plans so results can be labelled. For name Foo with version
                        // 1.2 the label is "Foo 1.2"; a blank or null version gives "Foo". An
                        // unknown id is printed as is.
                        Map<String, UpdatePlan> byId = new HashMap<>();
                        for (UpdatePlan plan : operations) byId.put(plan.id(), plan);
                        int applied = 0;
                        int kept = 0;
                        for (var result : new UpdateApplier(store).applyAll()) {
                            UpdatePlan plan = byId.get(result.id());
                            String label = plan == null
                                ? result.id()
                                : plan.name()
                                    + (plan.version() == null || plan.version().isBlank()
                                        ? "" : " " + plan.version());
                            if (result.success()) {
                                applied++;
                                out("  OK    " + label);
                            } else {
                                kept++;
                                String reason = result.message();
                                // Drops a leading "name: " that repeats the label. For example,
                                // "Foo: checksum mismatch" becomes "checksum mismatch".
                                if (plan != null && reason.startsWith(plan.name() + ": ")) {
                                    reason = reason.substring(plan.name().length() + 2);
                                }
                                out("  KEPT  " + label);
                                out("        " + reason);
                                out("        operation " + result.id());
                            }
                        }
                        out(applied + " installed, " + kept + " kept for the next restart"
                            + (kept > 0 ? ". Details: /updates preflight" : "."));
                    } catch (Exception recovered) {
                        err("Prepared operations kept for recovery: " + SafeFiles.describe(recovered));
                    }
                }
                lease.handoff(installation);
            } catch (Exception e) {
                lease.close();
                throw e;
            }
        } catch (Exception e) { err("No changes were made: " + SafeFiles.describe(e)); }
    }

    private static void out(String line) { System.out.println(PREFIX + line); }
    private static void err(String line) { System.err.println(PREFIX + line); }

    /**
     * Runs with the lowest int priority, and transform returns its input array untouched.
     */
    @Override public int priority() { return Integer.MIN_VALUE; }
    @Override public byte[] transform(String className, String transformedName, byte[] basicClass) { return basicClass; }
}
