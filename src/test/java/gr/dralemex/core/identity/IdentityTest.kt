/*
 * Checks that an identity survives serialize and restore, and that its encoded public form carries
 * a self-signature checked on decode. It also checks that a safety number comes out the same in
 * either argument order and differs for another pair.
 */
package gr.dralemex.core.identity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class IdentityTest {
    @Test fun identityRestoresAndItsPublicFormIsSelfSigned() {
        val identity = Identity.generate()
        val restored = Identity.restore(identity.serialize())
        assertEquals(identity.public, restored.public)
        assertEquals(identity.public, IdentityPublic.decode(identity.public.encode()))
        assertTrue(identity.public.verify(byteArrayOf(1), restored.sign(byteArrayOf(1))))
        // Changing byte 40 of the encoded public form must make decode throw an IdentityException.
        val forged = identity.public.encode().also { it[40] = (it[40] + 1).toByte() }
        assertThrows(IdentityException::class.java) { IdentityPublic.decode(forged) }
        // A 65-byte array that is not a serialized identity is refused.
        assertThrows(IdentityException::class.java) { Identity.restore(ByteArray(65)) }
    }

    @Test fun safetyNumberIsSharedAndSpecificToThePair() {
        val a = Identity.generate().public
        val b = Identity.generate().public
        val n = SafetyNumber.between(a, b)
        assertEquals(n, SafetyNumber.between(b, a))
        // The expected form is twelve groups of five digits, separated by single spaces.
        assertTrue(n.matches(Regex("(\\d{5} ){11}\\d{5}")))
        assertNotEquals(n, SafetyNumber.between(a, Identity.generate().public))
    }
}
