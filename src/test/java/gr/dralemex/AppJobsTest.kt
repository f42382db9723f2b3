/*
 * Robolectric tests of app-level jobs on the real WtApp: photo normalizing and storage, the
 * sensitivity check, Profile settings reaching the messenger, a full reset, and KeystoreStorage's
 * encrypted files. Host.prepare and Host.finish surround each test, and native graphics mode lets
 * Bitmap encode and decode real pixels.
 */
package gr.dralemex

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import gr.dralemex.app.AppState
import gr.dralemex.app.KeystoreStorage
import gr.dralemex.app.PhotoProcessor
import gr.dralemex.app.Profile
import gr.dralemex.app.WtApp
import gr.dralemex.core.card.DiscoveryCard
import java.io.File
import javax.crypto.AEADBadTagException
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The app's own jobs: my photo, the sensitivity check, profile settings, reset, encrypted storage. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppJobsTest {
    private val app = RuntimeEnvironment.getApplication() as WtApp

    @Before fun setUp() = Host.prepare(app)
    @After fun tearDown() = Host.finish(app)

    /**
     * Writes a solid green PNG of the given size into the cache directory for PhotoProcessor to
     * read through a file Uri.
     */
    private fun picture(width: Int, height: Int): File {
        val b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(b).drawColor(Color.GREEN)
        return File(app.cacheDir, "picked.png").apply { outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    @Test fun myPhotoIsNormalizedAndStored() {
        val jpeg = PhotoProcessor.normalize(app, Uri.fromFile(picture(2000, 1500)))
        val decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // This 2000×1500 input comes back as 1280×960, keeping its 4:3 ratio.
        assertEquals(1280 to 960, decoded.width to decoded.height)
        app.setMyPhoto(jpeg)
        assertArrayEquals(jpeg, app.myPhoto())
        app.setMyPhoto(null)
        assertNull(app.myPhoto())
    }

    @Test fun photoSensitivityIsChecked() {
        val jpeg = PhotoProcessor.normalize(app, Uri.fromFile(picture(300, 300)))
        val scores = app.checkPhoto(jpeg)
        assertEquals(1f, scores.neutral)
        assertFalse(scores.needsWarning)
        // The check also writes a debug file recording its warn decision.
        assertTrue(File(app.filesDir, "debug-sensitive.txt").readText().contains("warn=false"))
    }

    @Test fun profileSettingsReachTheMessenger() {
        val profile = Profile(app)
        // 200 single-byte characters against an 80-byte limit, so the card's tagline must come out
        // exactly MAX_TAGLINE characters long.
        profile.tagline = "x".repeat(200)
        profile.directWithContacts = false
        // Two reads give the same seed, so it is stored, not drawn anew on each read.
        assertEquals(profile.avatarSeed, profile.avatarSeed)
        val m = app.messenger()
        assertFalse(m.directEnabled)
        assertEquals(DiscoveryCard.MAX_TAGLINE, m.currentCard(profile.tagline, profile.avatarSeed).tagline.length)
    }

    @Test fun resetWipesEverything() {
        val m = app.messenger()
        // Waits until online so the reset must also take the messenger offline.
        Host.await("online") { AppState.online.value }
        Profile(app).onboarded = true
        app.setMyPhoto(byteArrayOf(1, 2, 3))
        app.resetEverything()
        assertFalse(app.hasEngine)
        assertFalse(AppState.online.value)
        assertFalse(Profile(app).onboarded)
        assertTrue(app.storage.keys("").isEmpty())
        // After the reset, a new messenger carries a new identity key.
        assertNotEquals(m.identity.public, app.messenger().identity.public)
    }

    @Test fun storageEncryptsAndBindsEachValueToItsName() {
        val storage = KeystoreStorage(app)
        storage.put("chat/a", byteArrayOf(1, 2, 3))
        assertArrayEquals(byteArrayOf(1, 2, 3), KeystoreStorage(app).get("chat/a"))
        assertEquals(listOf("chat/a"), storage.keys("chat/"))
        val dir = File(app.noBackupFilesDir, "store")
        val files = dir.listFiles()!!
        // No three consecutive stored bytes equal the plaintext 1, 2, 3.
        assertFalse(files.single().readBytes().toList().windowed(3).contains(listOf<Byte>(1, 2, 3)))
        // Stored file names are the hex of the key's bytes; copying a's file under b's name must
        // fail decryption, which shows the name is bound into the authenticated data.
        files.single().copyTo(File(dir, "chat/b".toByteArray().joinToString("") { "%02x".format(it) }))
        assertThrows(AEADBadTagException::class.java) { storage.get("chat/b") }
        storage.delete("chat/a")
        assertNull(storage.get("chat/a"))
        storage.wipeAll()
        assertTrue(storage.keys("").isEmpty())
    }
}
