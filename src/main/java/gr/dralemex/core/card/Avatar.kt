package gr.dralemex.core.card

/**
 * Deterministic handles and colours derived from a seed.
 *
 * This is a convenience, not an identifier — two seeds can collide, and nothing must rely on
 * it for uniqueness.
 */
object Avatar {

    /**
     * Both lists must hold exactly 32 entries to match the 0x1F index masks.
     */
    private val adjectives = listOf(
        "Amber", "Azure", "Bold", "Brisk", "Calm", "Cedar", "Coral", "Crisp",
        "Dusky", "Gentle", "Golden", "Hazel", "Indigo", "Ivory", "Jade", "Lively",
        "Lunar", "Misty", "Mossy", "Noble", "Olive", "Quiet", "Rustic", "Sable",
        "Silver", "Sunny", "Swift", "Tidal", "Velvet", "Warm", "Wild", "Zesty",
    )

    private val nouns = listOf(
        "Heron", "Otter", "Falcon", "Fox", "Lynx", "Robin", "Swan", "Wren",
        "Maple", "Olive", "Pine", "Willow", "Comet", "Harbor", "Meadow", "River",
        "Ember", "Lantern", "Pebble", "Reef", "Summit", "Valley", "Breeze", "Cove",
        "Dune", "Fern", "Grove", "Isle", "Lagoon", "Orchid", "Quill", "Sparrow",
    )

    /**
     * The low 5 bits pick the adjective and the next 5 bits pick the noun. For example, seed 37
     * gives index 5 and index 1, "Cedar Otter". Negative seeds stay in range because of the masks.
     */
    fun handle(seed: Int): String {
        val adjective = adjectives[seed and 0x1F]
        val noun = nouns[(seed ushr 5) and 0x1F]
        return "$adjective $noun"
    }

    /** Hue in degrees, from 0 up to 359. */
    fun hue(seed: Int): Int = ((seed ushr 10) and 0x7FFFFFFF) % 360

}
