/*
 * Pure list rules that decide which avatars stay selected, which are shown, and which one a
 * recording targets.
 */
package com.zenmerex.desktop

object FloatingAvatarSelection {
    fun retained(selected: List<String>, recording: Collection<String>, allowed: Boolean): Set<String> =
        selected.toSet() + if (allowed) recording.toSet() else emptySet()

    /**
     * A null selection falls back to the primary if it is available, else the first available
     * name; duplicates and unavailable names are then dropped.
     */
    fun resolve(available: List<String>, selected: List<String>?, primary: String?): List<String> =
        (selected ?: listOfNotNull(primary?.takeIf(available::contains) ?: available.firstOrNull()))
            .distinct()
            .filter(available::contains)

    fun recordingTarget(
        recording: String?,
        explicit: String?,
        last: String?,
        available: List<String>,
    ): String? = recording?.takeIf(available::contains)
        // An explicit target that is unavailable yields no target at all.
        ?: if (explicit != null) {
            explicit.takeIf(available::contains)
        } else {
            last?.takeIf(available::contains) ?: available.firstOrNull()
        }
}
