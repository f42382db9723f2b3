/*
 * Robolectric tests of chat flows between the app's messenger and a second Phone on the test
 * relay: opening from a card, texting with acknowledgements, reveal stages with photos, age
 * proofs, saved contacts going direct, leaving, blocking and reporting. Delivery is asynchronous,
 * so each step waits either on visible state through Host.await or on the other phone's events
 * through other.await. setUp waits for my messenger to be online before starting the other phone,
 * and tearDown stops that phone before Host.finish.
 */
package gr.dralemex

import android.app.Activity
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import gr.dralemex.app.AppState
import gr.dralemex.app.WtApp
import gr.dralemex.core.age.AgeProofException
import gr.dralemex.core.age.AgeProofVerifier
import gr.dralemex.core.age.AgeTranscript
import gr.dralemex.app.BuildAge
import gr.dralemex.core.identity.SafetyNumber
import gr.dralemex.core.safety.Report
import gr.dralemex.core.session.Conversation.Event
import gr.dralemex.core.session.Conversation.Status
import gr.dralemex.net.Messenger
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The chat's jobs, from the app's messenger to a second phone on the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatJobsTest {
    private val app = RuntimeEnvironment.getApplication() as WtApp
    private lateinit var me: Messenger
    private lateinit var other: Phone

    @Before fun setUp() {
        Host.prepare(app)
        me = app.messenger()
        Host.await("online") { me.online }
        other = Phone().start()
    }

    @After fun tearDown() {
        other.m.stop()
        Host.finish(app)
    }

    /** The other phone opens a chat from my card; I accept it. */
    private fun chatFromOther(): String {
        // An empty tagline and seed 7 are arbitrary; the request must arrive as my only chat.
        other.m.openChat(me.currentCard("", 7), "hello from the other phone")
        Host.await("the request") { me.chats().isNotEmpty() && other.m.chats().isNotEmpty() }
        // Both phones share the chat id, which mine() and theirs() depend on.
        val id = me.chats().single().id
        Host.await("the first text") { me.chat(id)!!.conversation.history.isNotEmpty() }
        // Accepting moves my side to ACTIVE, as the texting test checks.
        me.acceptRequest(id)
        return id
    }

    private fun mine(id: String) = me.chat(id)!!.conversation
    private fun theirs(id: String) = other.m.chat(id)!!.conversation

    @Test fun openChatFromCardSendsARequest() {
        me.openChat(other.m.currentCard("tagline", 3), "hi there")
        Host.await("the other side's request") { other.m.chats().isNotEmpty() }
        val id = other.m.chats().single().id
        Host.await("the text") { theirs(id).history.isNotEmpty() }
        assertEquals(Status.REQUEST, theirs(id).status)
        assertEquals("hi there", theirs(id).history.single().text)
        // The opener's side is ACTIVE at once, while the receiver sees REQUEST.
        assertEquals(Status.ACTIVE, mine(id).status)
    }

    @Test fun textingIsDeliveredAndAcknowledged() {
        val id = chatFromOther()
        val nm = app.getSystemService(NotificationManager::class.java)
        // The incoming request posted a notification tagged with the chat id under notification id
        // 0.
        assertEquals("New chat request", shadowOf(nm).getNotification(id, 0).extras.getString("android.title"))
        assertEquals(Status.ACTIVE, mine(id).status)

        me.sendText(id, "hello back")
        assertEquals("hello back", other.await<Event.MessageArrived>().message.text)
        // Delivered once the other side's ack arrives, which also brings unconfirmed back to 0.
        Host.await("the ack and the delivery") { me.chat(id)!!.unconfirmed == 0 && mine(id).history.last().delivered }
        other.m.sendText(id, "and again")
        Host.await("my copy") { mine(id).history.any { it.text == "and again" } }
        assertEquals(Status.ACTIVE, theirs(id).status)
    }

    private fun photo(color: Int): ByteArray {
        val b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        Canvas(b).drawColor(color)
        return ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    /** Both sides prove 18+ to each other through the build's wallet and checks. */
    private fun proveAges(id: String, activity: Activity) {
        // The other phone checks my proofs against the build's trust anchors for my app's origin;
        // null means accepted, otherwise the exception message is the reason.
        val verifier = AgeProofVerifier(BuildAge.trustAnchors(app))
        other.m.ageCheck = Messenger.AgeCheck { response, nonce ->
            try { verifier.verify(response, AgeTranscript.of(app.origin, nonce)); null } catch (e: AgeProofException) { e.message }
        }
        me.requestAgeProof(id)
        other.await<Event.AgeProofRequested>()
        // The proof is made over the nonce of the other phone's pending request, binding it to
        // this challenge.
        other.m.sendAgeProof(id, runBlocking { app.ageWallet.present(activity, other.m.ageProofNonce(id)!!, app.origin) })
        Host.await("my check") { mine(id).remoteVerified18 }
        other.m.requestAgeProof(id)
        Host.await("their request") { me.ageProofNonce(id) != null }
        me.sendAgeProof(id, runBlocking { app.ageWallet.present(activity, me.ageProofNonce(id)!!, app.origin) })
        other.await<Event.PeerAgeVerified>()
    }

    @Test fun revealStagesSendPhotos() {
        val id = chatFromOther()
        app.setMyPhoto(photo(Color.BLUE))
        val theirPhoto = photo(Color.RED)
        // The other phone offers a photo only for stages 2 and 3.
        other.m.photoProvider = Messenger.PhotoProvider { _, stage -> theirPhoto.takeIf { stage in 2..3 } }

        me.requestReveal(id, 2)
        assertEquals(2, other.await<Event.RevealRequested>().stage)
        other.m.acceptReveal(id)
        Host.await("both blurred photos") { other.m.photo(id, 2) != null && me.photo(id, 2) != null }
        assertNotNull(android.graphics.BitmapFactory.decodeByteArray(other.m.photo(id, 2), 0, other.m.photo(id, 2)!!.size))

        // Stage 3 waits for both age checks.
        assertTrue(runCatching { me.requestReveal(id, 3) }.isFailure)
        // A bare Robolectric activity is enough for the wallet's present.
        proveAges(id, Robolectric.buildActivity(Activity::class.java).get())
        other.m.requestReveal(id, 3)
        Host.await("their request") { mine(id).incomingRevealRequest == 3 }
        me.acceptReveal(id)
        Host.await("both full photos") { other.m.photo(id, 3) != null && me.photo(id, 3) != null }
        // Viewing the full photo once removes it from my side.
        me.photoViewed(id, 3)
        assertNull(me.photo(id, 3))

        other.m.revokeReveal(id)
        // A revoke drops the chat back to stage 1, and my stage-2 photo goes with it.
        Host.await("the revoke") { mine(id).revealStage == 1 }
        assertNull(me.photo(id, 2))
        other.m.requestReveal(id, 2)
        Host.await("their new request") { mine(id).incomingRevealRequest == 2 }
        me.declineReveal(id)
        // Declining reaches the other phone as RevealNotNow for the requested stage.
        assertEquals(2, other.await<Event.RevealNotNow>().stage)
    }

    @Test fun ageProofForAnotherChatIsRejected() {
        val id = chatFromOther()
        AppState.foreground.value = true
        me.requestAgeProof(id)
        other.await<Event.AgeProofRequested>()
        val stale = runBlocking {
            // The proof is made over a nonce other than the one requested, so verification must
            // fail.
            app.ageWallet.present(Robolectric.buildActivity(Activity::class.java).get(), ByteArray(32), app.origin)
        }
        other.m.sendAgeProof(id, stale)
        Host.await("the rejection") { AppState.notice.value?.startsWith("Their age proof wasn't accepted") == true }
        // The notice carries the verifier's reason for rejecting the proof.
        assertTrue(AppState.notice.value!!.contains("device signature invalid"))
        assertFalse(mine(id).remoteVerified18)
        AppState.foreground.value = false
    }

    @Test fun savedContactsShareASafetyNumberAndGoDirect() {
        val id = chatFromOther()
        me.saveContact(id)
        other.m.saveContact(id)
        val saved = other.await<Event.ContactSaved>()
        Host.await("my side saved") { mine(id).status == Status.SAVED }
        // Each side computes the same safety number from its own key and the other's.
        assertEquals(SafetyNumber.between(me.identity.public, mine(id).contact!!),
            SafetyNumber.between(other.m.identity.public, saved.identity))
        // The direct path gets a longer 20-second wait.
        Host.await("the direct path", 20_000) { me.chat(id)!!.direct && other.m.chat(id)!!.direct }
        me.sendText(id, "direct hello")
        assertEquals("direct hello", other.await<Event.MessageArrived>().message.text)

        me.networkChanged()
        // Turning direct off must drop the direct path at once, and the next text still arrives
        // through the relay.
        me.setDirectEnabled(false)
        assertFalse(me.chat(id)!!.direct)
        me.sendText(id, "through the relay")
        Host.await("the relayed text") { theirs(id).history.any { it.text == "through the relay" } }
    }

    @Test fun leaveThenDelete() {
        val id = chatFromOther()
        me.leave(id)
        other.await<Event.PeerLeft>()
        assertEquals(Status.LEFT, theirs(id).status)
        me.deleteChat(id)
        assertTrue(me.chats().isEmpty())
        assertTrue(app.storage.keys("chat/").isEmpty())
    }

    @Test fun blockedContactIsLeftAgain() {
        val id = chatFromOther()
        me.saveContact(id)
        other.m.saveContact(id)
        Host.await("saved") { mine(id).status == Status.SAVED }
        me.block(id)
        other.await<Event.PeerLeft>()
        assertEquals(1, me.blockedCount())
        // Blocking also removes the chat from my side.
        assertTrue(me.chats().isEmpty())

        // They come back from my new card and offer their contact again: the chat is left.
        other.events.clear()
        Thread.sleep(500) // my new card's registration reaches the relay
        val again = chatFromOther()
        other.m.saveContact(again)
        other.await<Event.PeerLeft>()
        Host.await("the chat gone") { me.chat(again) == null }
        me.unblockAll()
        assertEquals(0, me.blockedCount())
    }

    @Test fun reportIsSealedToTheInboxAndBlocks() {
        val id = chatFromOther()
        me.saveContact(id)
        other.m.saveContact(id)
        Host.await("saved") { mine(id).status == Status.SAVED }
        // Counting first lets the drop below isolate the single new report.
        val before = Host.inbox.received.size
        assertTrue(app.report(id, Report.Category.HARASSMENT, "rude", alsoBlock = true))
        val got = Host.inbox.received.drop(before).single()
        assertEquals(id, got.report.chatId)
        // The report's one line is marked signed and bound to the reporter's identity.
        assertEquals(listOf(Report.LineCheck.SIGNED), got.verification.lines)
        assertEquals(true, got.verification.identityBound)
        assertEquals(1, me.blockedCount())
        // Restores the block list for the tests that follow.
        me.unblockAll()
    }
}
