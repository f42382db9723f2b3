package gr.dralemex.core.safety

import gr.dralemex.core.identity.IdentityException
import gr.dralemex.core.identity.IdentityPublic
import gr.dralemex.core.session.ChatMessage
import gr.dralemex.core.session.ChatSignatures
import gr.dralemex.core.wire.Cbor
import gr.dralemex.core.wire.CborException

/**
 * What the reporter sends the safety team: who was reported (as they
 * presented this chat), the messages as the reporter saw them (both
 * sides), a category, a short note.
 *
 * [encode]/[decode] own the format.
 */
class Report(
    val category: Category,
    /** Short, the reporter's own words. */
    val note: String,
    val createdAtMillis: Long,
    val chatId: String,
    /** The reported person as this chat presented them (null when unknown). */
    val reportedIdentity: ByteArray?,
    /**
     * The messages, mine and theirs. Theirs may carry the sender's
     * signature; mine are the reporter's word.
     */
    val messages: List<Line>,
    /** The reporter's app version. */
    val appVersion: String,
    /**
     * The cryptographic addendum for checking the sender's signatures;
     * null when there is none.
     */
    val evidence: Evidence? = null,
) {
    init {
        // These limits also apply to decoded reports, so an oversized report fails to decode with
        // IllegalArgumentException rather than CborException.
        require(note.length <= MAX_NOTE) { "note too long" }
        require(messages.size <= MAX_LINES) { "too many messages" }
    }

    /**
     * Checks each line's signature and whether the reported identity
     * signed the signing key. Signed bytes are checked as they stand,
     * see [Verification].
     */
    fun verify(): Verification {
        val ev = evidence
        val lines = messages.map { line ->
            when {
                // The reporter's own lines are never checked, even if they carry a signature.
                line.mine -> LineCheck.REPORTER
                // nothing to check against
                ev == null || line.signed == null || line.signature == null ->
                    LineCheck.UNSIGNED
                // A signature that does not verify against this chat's binding and the sender's
                // key is INVALID.
                !ChatSignatures.verifyMessage(
                    ev.signingKey, ev.binding, line.signed, line.signature,
                ) -> LineCheck.INVALID
                else -> {
                    // the signed bytes must be the text shown, exactly —
                    // a signature over different words proves only that
                    // someone signed different words
                    val signed = runCatching {
                        // Signed bytes that fail to decode, or decode to a non-text message, yield
                        // null and so count as INVALID instead of throwing.
                        ChatMessage.fromCbor(Cbor.decode(line.signed))
                    }.getOrNull() as? ChatMessage.Text
                    // Both the text and the send time must match the signed message exactly.
                    if (signed != null && signed.text == line.text && signed.sentAtMillis == line.sentAtMillis)
                        LineCheck.SIGNED else LineCheck.INVALID
                }
            }
        }
        // Null when there is no reported identity or no identity signature. False when the
        // identity bytes fail to decode or the signature fails.
        val identityBound: Boolean? = reportedIdentity?.let { claim ->
            ev?.identitySignature?.let { sig ->
                try {
                    // The identity must have signed the same saveContact bytes built from this
                    // binding and signing key.
                    IdentityPublic.decode(claim).verify(
                        ChatSignatures.saveContact(ev.binding, ev.signingKey), sig,
                    )
                } catch (_: IdentityException) {
                    false
                }
            }
        }
        return Verification(lines, identityBound)
    }

    enum class LineCheck { REPORTER, SIGNED, UNSIGNED, INVALID }

    /**
     * What [verify] could establish: where [identityBound] is null, there
     * was nothing to check (no signatures, or nothing to check against) —
     * never a silent "true".
     */
    class Verification(
        val lines: List<LineCheck>,
        val identityBound: Boolean?,
    )

    class Evidence(
        /** The chat binding the signatures are checked against. */
        val binding: ByteArray,
        /** The sender's signing key. */
        val signingKey: ByteArray,
        /** The reported identity's signature over the binding and signing key. */
        val identitySignature: ByteArray?,
    )

    class Line(
        val mine: Boolean,
        val text: String,
        val sentAtMillis: Long,
        /** The signed inner bytes, exactly as signed (theirs only). */
        val signed: ByteArray? = null,
        /** Their signature over [signed] (theirs only). */
        val signature: ByteArray? = null,
    )

    /**
     * Reports store the constant's name, not its label. Renaming a constant breaks decoding of
     * existing reports, while labels can change freely.
     */
    enum class Category(val label: String) {
        HARASSMENT("Harassment or threats"),
        EXPLICIT("Unwanted sexual content"),
        UNDERAGE("May be under 18"),
        SCAM("Scam, spam or fake"),
        HATE("Hate or discrimination"),
        OTHER("Something else"),
    }

    /**
     * Null fields are dropped, so decode must treat keys 6, 10 and line keys 4 and 5 as optional.
     * Key 8 is only a note for human readers and is never read back.
     */
    fun encode(): ByteArray = Cbor.encode(
        mapOf(
            1L to VERSION,
            2L to category.name,
            3L to note,
            4L to createdAtMillis,
            5L to chatId,
            6L to reportedIdentity,
            7L to messages.map { l ->
                mapOf(
                    1L to l.mine,
                    2L to l.text,
                    3L to l.sentAtMillis,
                    4L to l.signed,
                    5L to l.signature,
                ).filterValues { it != null }
            },
            8L to if (evidence == null) "messages as shown on the reporter's phone " +
                "(not signed by the sender)"
            else "the reported person's messages carry their signature; check with Report.verify",
            9L to appVersion,
            10L to evidence?.let { ev ->
                mapOf(
                    1L to ev.binding,
                    2L to ev.signingKey,
                    3L to ev.identitySignature,
                ).filterValues { it != null }
            },
        ).filterValues { it != null },
    )

    companion object {
        /** Bump on format change. */
        const val VERSION: Long = 1
        const val MAX_NOTE = 1000
        const val MAX_LINES = 50

        @Throws(CborException::class)
        fun decode(bytes: ByteArray): Report {
            // A missing or mistyped required field throws a cast exception, and an unknown
            // category throws IllegalArgumentException. Neither is a CborException.
            @Suppress("UNCHECKED_CAST")
            val m = Cbor.decode(bytes) as? Map<Any?, Any?> ?: throw CborException("not a report")
            // Any other version is rejected, so bumping VERSION makes earlier reports unreadable
            // here.
            if (m[1L] != VERSION) throw CborException("unsupported report version")
            return Report(
                category = Category.valueOf(m[2L] as String),
                note = m[3L] as String,
                createdAtMillis = m[4L] as Long,
                chatId = m[5L] as String,
                reportedIdentity = m[6L] as? ByteArray,
                messages = (m[7L] as List<*>).map {
                    val l = it as Map<*, *>
                    // Positional order: mine, text, sentAtMillis, signed, signature.
                    Line(
                        l[1L] as Boolean, l[2L] as String, l[3L] as Long,
                        l[4L] as? ByteArray, l[5L] as? ByteArray,
                    )
                },
                appVersion = m[9L] as? String ?: "?",
                evidence = (m[10L] as? Map<*, *>)?.let { ev ->
                    Evidence(
                        ev[1L] as ByteArray, ev[2L] as ByteArray, ev[3L] as? ByteArray,
                    )
                },
            )
        }
    }
}
