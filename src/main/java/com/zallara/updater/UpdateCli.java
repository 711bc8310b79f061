/*
 * Command-line entry point that lists, installs or rolls back prepared update operations in a
 * queue folder. run parses the arguments into a root folder, at most one action and an optional
 * selection, and requires roots.properties in that folder before building a PlanStore and an
 * UpdateApplier over it. Listing, history and rollback go straight to the applier. Installing
 * resolves the chosen IDs against the stored plans, applies them while holding the installation
 * lease and prints one OK or KEPT line per result. run returns the exit code and main passes it to
 * System.exit; any exception ends as one message on standard error with code 1.
 */
package com.zallara.updater;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

public final class UpdateCli {
    private UpdateCli() {
    }

    private static final String USAGE = String.join(System.lineSeparator(),
            "ZallaRa update script",
            "  --root DIR          Queue folder (the .updates folder inside the mods folder)",
            "  (no action)         Choose operations from a menu",
            "  --list              Show prepared operations and whether they can be installed",
            "  --preflight         Same as --list; exits with code 1 when an operation is blocked",
            "  --apply ID[,ID]     Install the given operations",
            "  --apply-all         Install every prepared operation",
            "  --history           Show completed operations that can be rolled back",
            "  --rollback ID       Prepare the rollback of a completed operation",
            "Stop the server or close the game before installing.");

    public static void main(String[] arguments) {
        System.exit(run(arguments));
    }

    public static int run(String[] arguments) {
        try {
            String rootValue = null;
            String mode = null;
            String selection = null;
            for (int i = 0; i < arguments.length; i++) {
                String argument = arguments[i];
                if (argument.equals("--root")) {
                    // A second --root, a missing value, or a value starting with "--" is rejected,
                    // so "--root --list" fails rather than naming a folder "--list".
                    if (rootValue != null || i + 1 >= arguments.length || arguments[i + 1].startsWith("--"))
                        throw new IllegalArgumentException("Exactly one --root DIR is required");
                    rootValue = arguments[++i];
                } else if (Set.of("--help", "--list", "--preflight", "--history", "--rollback", "--apply", "--apply-all").contains(argument)) {
                    // --help counts as an action too, so "--help --list" fails.
                    if (mode != null)
                        throw new IllegalArgumentException("Choose only one action");
                    mode = argument;
                    if (argument.equals("--apply") || argument.equals("--rollback")) {
                        if (i + 1 >= arguments.length || arguments[i + 1].startsWith("--") || arguments[i + 1].isBlank())
                            throw new IllegalArgumentException(argument + " requires an operation ID");
                        selection = arguments[++i];
                    }
                } else
                    throw new IllegalArgumentException("Unknown option: " + argument + " (see --help)");
            }
            // Help is answered before the root checks, so --help works without --root.
            if ("--help".equals(mode)) {
                System.out.println(USAGE);
                return 0;
            }
            if (rootValue == null)
                throw new IllegalArgumentException("--root DIR is required (see --help)");
            Path root = Path.of(rootValue);
            if (!Files.isRegularFile(root.resolve("roots.properties"), LinkOption.NOFOLLOW_LINKS))
                throw new IllegalArgumentException("This folder has no prepared operations; run the script from the .updates folder created by /updates apply");
            PlanStore store = new PlanStore(root);
            UpdateApplier applier = new UpdateApplier(store);
            if ("--list".equals(mode) || "--preflight".equals(mode)) {
                List<String> lines = applier.preflight();
                if (lines.isEmpty())
                    System.out.println("No prepared operations.");
                for (String line : lines) System.out.println(line);
                // Only --preflight turns a line containing " BLOCKED " into exit code 1; --list
                // always returns 0.
                return "--preflight".equals(mode) && lines.stream().anyMatch(line -> line.contains(" BLOCKED ")) ? 1 : 0;
            }
            if ("--history".equals(mode)) {
                List<String> transactions = applier.rollbackTransactions();
                if (transactions.isEmpty())
                    System.out.println("No completed operations to roll back.");
                for (String transaction : transactions) System.out.println(transaction);
                return 0;
            }
            if ("--rollback".equals(mode)) {
                applier.scheduleRollback(selection);
                System.out.println("Rollback prepared. Run --apply-all with the server stopped to install it.");
                return 0;
            }
            // Reaching here means --apply, --apply-all, or no action, which shows the menu.
            List<UpdatePlan> plans = store.read();
            Set<String> ids = new HashSet<>();
            if ("--apply-all".equals(mode)) ids.addAll(plans.stream().map(UpdatePlan::id).toList());
            else if ("--apply".equals(mode)) {
                // The -1 limit keeps empty pieces, so "ID," yields an empty string that
                // UUID.fromString rejects; the round-trip comparison also rejects non-canonical
                // forms such as uppercase hex, and the set drops duplicates.
                for (String id : selection.split(",", -1)) {
                    if (!UUID.fromString(id).toString().equals(id)) throw new IllegalArgumentException("Invalid operation ID: " + id);
                    ids.add(id);
                }
            } else {
                if (plans.isEmpty()) {
                    System.out.println("No prepared operations.");
                    return 0;
                }
                System.out.println("Prepared operations:");
                for (int i = 0; i < plans.size(); i++)
                    System.out.println("  " + (i + 1) + ". " + label(plans.get(i)) + "  [" + plans.get(i).action().toLowerCase(Locale.ROOT) + "]");
                System.out.println("Stop the server or close the game first. Enter numbers separated by commas, ALL, or Q to quit:");
                String input = new Scanner(System.in).nextLine().trim();
                // Empty input or Q exits with code 0 and applies nothing.
                if (input.equalsIgnoreCase("Q") || input.isEmpty()) return 0;
                if (input.equalsIgnoreCase("ALL")) ids.addAll(plans.stream().map(UpdatePlan::id).toList());
                else {
                    for (String token : input.split(",")) {
                        // Menu numbers are one-based, so "2" selects plans.get(1); a non-numeric
                        // token makes parseInt throw and ends with code 1.
                        int number = Integer.parseInt(token.trim()) - 1;
                        if (number < 0 || number >= plans.size()) throw new IllegalArgumentException("Invalid operation number: " + token.trim());
                        ids.add(plans.get(number).id());
                    }
                }
            }
            Set<String> known = new HashSet<>(plans.stream().map(UpdatePlan::id).toList());
            // Every requested ID must be in the queue read above before the lease is taken, so a
            // stale ID installs nothing.
            if (!known.containsAll(ids)) throw new IllegalArgumentException("Unknown operation ID; run --list to see the current queue");
            Map<String, UpdatePlan> plansById = new HashMap<>();
            for (UpdatePlan item : plans) plansById.put(item.id(), item);
            // The lease stays held through apply and printing and is released by
            // try-with-resources even if apply throws.
            try (UpdateApplier.Lease lease = UpdateApplier.acquireLease(store.installation())) {
                List<UpdateApplier.Result> results = applier.apply(ids);
                int failures = 0;
                for (UpdateApplier.Result result : results) {
                    UpdatePlan plan = plansById.get(result.id());
                    String name = plan == null ? result.id() : label(plan);
                    if (result.success())
                        System.out.println("OK    " + name);
                    else {
                        failures++;
                        String reason = result.message();
                        // The KEPT line already shows the name, so a leading "name: " is cut; plan
                        // "Foo" with message "Foo: checksum mismatch" prints "checksum mismatch".
                        if (plan != null && reason.startsWith(plan.name() + ": "))
                            reason = reason.substring(plan.name().length() + 2);
                        System.out.println("KEPT  " + name);
                        System.out.println("      " + reason);
                    }
                }
                System.out.println((results.size() - failures) + " installed, " + failures + " kept.");
                return failures == 0 ? 0 : 1;
            }
        } catch (Exception exception) {
            System.err.println("ZallaRa: " + SafeFiles.describe(exception));
            return 1;
        }
    }

    /**
     * Appends the version after a space only when present and not blank, giving "Foo 1.2" or just
     * "Foo".
     */
    private static String label(UpdatePlan plan) {
        return plan.name() + (plan.version() == null || plan.version().isBlank() ? "" : " " + plan.version());
    }
}
