package calvetro.engine

import kotlinx.serialization.Serializable

/**
 * Word familiarity band with its display label.
 */
@Serializable
enum class Familiarity(val label: String) {
    /**
     * Declared strongest first, matching the order bandOf tests thresholds.
     */
    INSTANT("Instant"), FAMILIAR("Familiar"), KNOWN("Known"), OBSCURE("Obscure"),
}
