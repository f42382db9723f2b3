/*
 * Tests abuse reports and their sealing. report() builds a Report with three lines: one from the
 * reporter, one peer line signed with a test Ed25519 key, and one unsigned peer line. It adds
 * evidence that binds that signing key to the encoded identity. verify() returns a check per line
 * plus a three-way identityBound. ReportSeal encrypts to a safety-team DH public key and must open
 * only with the matching key pair on unaltered bytes.
 */
package gr.dralemex.core.safety

import gr.dralemex.core.crypto.DecryptionException
import gr.dralemex.core.crypto.DhKeyPair
import gr.dralemex.core.identity.Identity
import gr.dralemex.core.session.ChatMessage
import gr.dralemex.core.session.ChatSignatures
import gr.dralemex.core.wire.Cbor
import gr.dralemex.core.wire.CborException
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class ReportTest {
    /**
     * This fresh Ed25519 key stands in for the peer's per-chat signing key. Its public half goes
     * into the evidence.
     */
    private val signing = Ed25519PrivateKeyParameters(java.security.SecureRandom())
    private val binding = ByteArray(32) { 3 }
    /**
     * Signs with BouncyCastle's Ed25519Signer over the whole array.
     */
    private fun sign(data: ByteArray) = Ed25519Signer().run { init(true, signing); update(data, 0, data.size); generateSignature() }

    private fun report(text: String, identitySigner: Identity): Report {
        // The signed body is always the CBOR of a Text reading "you again". Passing any other text
        // makes the shown line disagree with what was signed.
        val body = Cbor.encode(ChatMessage.Text(ByteArray(16), 10, "you again").toCbor())
        val key = signing.generatePublicKey().encoded
        // The evidence signs ChatSignatures.saveContact(binding, key) with identitySigner.
        // identityBound therefore depends on the encoded identity in the report matching that
        // signer.
        return Report(Report.Category.SCAM, "note", 1, "chat", identitySigner.public.encode(),
            listOf(Report.Line(true, "mine", 5), Report.Line(false, text, 10, body, sign(ChatSignatures.message(binding, body))),
                Report.Line(false, "unsigned", 11)),
            "1", Report.Evidence(binding, key, identitySigner.sign(ChatSignatures.saveContact(binding, key))))
    }

    @Test fun verifyChecksEachLineAndTheIdentity() {
        val identity = Identity.generate()
        val ok = Report.decode(report("you again", identity).encode()).verify()
        // One check comes back per line, in line order.
        assertEquals(listOf(Report.LineCheck.REPORTER, Report.LineCheck.SIGNED, Report.LineCheck.UNSIGNED), ok.lines)
        assertEquals(true, ok.identityBound)
        val edited = report("something else", identity)
        // The signature is unchanged, but the line's text no longer matches the signed body, so
        // the line is INVALID.
        assertEquals(Report.LineCheck.INVALID, edited.verify().lines[1])
        // This keeps the evidence but swaps in another identity, so the binding signature no
        // longer matches.
        val other = Report(edited.category, "", 1, "chat", Identity.generate().public.encode(), edited.messages, "1", edited.evidence)
        assertEquals(false, other.verify().identityBound)
        // With no identity and no evidence, identityBound is null, not false.
        assertNull(Report(edited.category, "", 1, "chat", null, emptyList(), "1").verify().identityBound)
        assertThrows(CborException::class.java) { Report.decode(Cbor.encode(mapOf(1L to 2L))) }
    }

    @Test fun sealOpensOnlyForTheSafetyTeamUntampered() {
        val team = DhKeyPair.generate()
        val sealed = ReportSeal.seal(byteArrayOf(1, 2, 3), team.public)
        // Opening succeeds only with the team key pair whose public key was used to seal.
        assertArrayEquals(byteArrayOf(1, 2, 3), ReportSeal.open(sealed, team))
        assertThrows(DecryptionException::class.java) { ReportSeal.open(sealed, DhKeyPair.generate()) }
        // After the seal opens once, byte 5 is changed in place. The same key must then refuse it.
        sealed[5] = (sealed[5] + 1).toByte()
        assertThrows(DecryptionException::class.java) { ReportSeal.open(sealed, team) }
        // A bare 48-byte buffer is also refused with a DecryptionException, not another exception
        // type.
        assertThrows(DecryptionException::class.java) { ReportSeal.open(ByteArray(48), team) }
    }
}
