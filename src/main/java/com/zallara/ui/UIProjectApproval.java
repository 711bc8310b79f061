/*
 * Records a user's choice of one suggested project for one installed mod. The choice is bound to
 * the mod's artifact key, its snapshot hash and the mapping seen when the page opened. capture
 * checks the choice against the current suggestions, and permits later rechecks every bound value
 * plus the on-disk hash and authorization, so the approval lapses as soon as any of them differs.
 */
package com.zallara.ui;

import com.zallara.model.InstalledMod;
import com.zallara.service.ProjectDiscovery;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Short-lived user authority for one exact automatic project candidate. */
public record UIProjectApproval(String artifactKey, int projectId, String snapshotHash, String mappingAtOpen) {

    /** Returns only distinct, valid project suggestions that may ever be assigned. */
    public static List<ProjectDiscovery.ScoredCandidate> suggestions(ProjectDiscovery.Decision decision) {
        // A decision that already resolved a project offers nothing to approve.
        if (decision == null || decision.project() != null) return List.of();
        Set<Integer> seen = new HashSet<>();
        // seen.add inside the filter keeps only the first occurrence of each id in ranking order,
        // and the limit applies after that. Example: positive-score ids 5, 5, 9, 0, 7, 8 give 5,
        // 9, 7.
        return decision.ranking().stream()
                .filter(candidate -> candidate.project() != null && candidate.project().id() > 0
                        && candidate.score() > 0 && seen.add(candidate.project().id()))
                .limit(3)
                .toList();
    }

    public static UIProjectApproval capture(InstalledMod installed, int projectId,
                                            String mapping, ProjectDiscovery.Decision review) {
        // The snapshot hash must be exactly 64 lowercase hex characters.
        if (installed == null || installed.getSnapshotHash() == null
                || !installed.getSnapshotHash().matches("[0-9a-f]{64}")
                || suggestions(review).stream().noneMatch(candidate -> candidate.project().id() == projectId))
            throw new IllegalArgumentException("The project suggestion is no longer available for this mod");
        return new UIProjectApproval(UIArtifactKeys.key(installed), projectId, installed.getSnapshotHash(), mapping);
    }

    public boolean permits(InstalledMod installed, ProjectDiscovery.Decision review,
                           boolean authorized, String currentDiskHash, String currentMapping) {
        // The stored hash must equal both the mod's recorded hash and the current disk hash.
        // Mappings are compared null-safely, so a null mapping at open still matches a null
        // mapping now.
        return authorized && installed != null
                && artifactKey.equals(UIArtifactKeys.key(installed))
                && snapshotHash.equals(installed.getSnapshotHash())
                && snapshotHash.equals(currentDiskHash)
                && Objects.equals(mappingAtOpen, currentMapping)
                && suggestions(review).stream()
                        .anyMatch(candidate -> candidate.project().id() == projectId);
    }
}
