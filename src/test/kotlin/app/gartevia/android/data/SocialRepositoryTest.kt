/*
 * Drives the social repository end to end against the test backend. Alice and Bob each have their
 * own simulated phone, with its own client, cache, key store and push service. A write goes
 * through one user's repository. The other side's view is then polled with until, which keeps
 * refreshing until a condition on that repository holds, and fails after 15 seconds. Helpers chain
 * the shared setup: an invite is uploaded and seen, Bob accepts it, and Alice may approve.
 */
package app.gartevia.android.data

import app.gartevia.android.data.auth.SupabaseAuthService
import app.gartevia.android.data.crypto.DeviceKeyStore
import app.gartevia.android.data.local.LocalCache
import app.gartevia.android.data.push.PushService
import app.gartevia.android.data.social.SupabaseSocialRepository
import app.gartevia.android.data.supabase.SupabaseClient
import app.gartevia.android.model.BlockedUser
import app.gartevia.android.model.BusinessCard
import app.gartevia.android.model.LocationSnapshot
import app.gartevia.android.stubs.supabase.text
import app.gartevia.android.testing.OtherPhone
import app.gartevia.android.testing.TestBackend
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The social jobs through [SupabaseSocialRepository] against the Supabase stand-in, one device per user. */
@RunWith(RobolectricTestRunner::class)
class SocialRepositoryTest {
    /**
     * Constructing a Person signs up a new account and starts the repository for that id, so every
     * later repository call already has a signed-in user.
     */
    private class Person(name: String) {
        val device = OtherPhone(name)
        val client = SupabaseClient(device)
        val id = runBlocking { TestBackend.signUp(SupabaseAuthService(client)) }.id
        val repo = SupabaseSocialRepository(client, LocalCache(device), DeviceKeyStore(device), PushService(device, client))
            .also { it.start(id) }

        /** Refreshes from the server until [check] holds. */
        fun until(check: SupabaseSocialRepository.() -> Boolean) = runBlocking {
            withTimeout(15_000) {
                while (true) {
                    // Each round runs the reseal-push handler before testing the condition. If 15
                    // s pass without success, withTimeout throws and the test fails.
                    repo.handleResealPush()
                    if (repo.check()) break
                    delay(50)
                }
            }
        }
    }

    private val alice = Person("alice")
    private val bob = Person("bob")
    private val hour = 3_600_000L

    @After
    fun stopSyncing() {
        // Both repositories are stopped so their syncing does not outlive the test.
        alice.repo.stop()
        bob.repo.stop()
    }

    /**
     * Waits until the invite shows in Alice's own list, so Bob never tries to accept one the
     * server has not stored yet.
     */
    private fun uploadedInvite(inviteExpiresAt: Long, friendshipExpiresAt: Long? = null) =
        alice.repo.createInvite(alice.id, inviteExpiresAt, friendshipExpiresAt).also { invite ->
            alice.until { invites.value.any { it.id == invite.id } }
        }

    /** Bob accepts Alice's invite: a contact that waits for Alice's approval. */
    private fun befriend(approve: Boolean = false) {
        val invite = uploadedInvite(System.currentTimeMillis() + hour)
        assertNotNull(runBlocking { bob.repo.acceptInvite(invite.id, bob.id, false) })
        // Bob's accept is only checked for a non-null result. Alice then polls until the new
        // friendship reaches her.
        alice.until { friendships.value.any { it.involves(bob.id) } }
        if (approve) {
            alice.repo.approveConnection(alice.id, bob.id)
            bob.until { friendships.value.single().approved }
        }
    }

    @Test
    fun inviteIsAcceptedAndAnExpiredOrUnknownOneRefused() {
        val expiresAt = System.currentTimeMillis() + hour
        val friendshipExpiresAt = System.currentTimeMillis() + 24 * hour
        val invite = uploadedInvite(expiresAt, friendshipExpiresAt)
        assertEquals(expiresAt, alice.repo.invites.value.single().inviteExpiresAt)

        // The id is padded with spaces yet still accepted, and the returned invite carries the
        // unpadded id.
        assertEquals(invite.id, runBlocking { bob.repo.acceptInvite(" ${invite.id} ", bob.id, false) }?.id)
        alice.until { friendships.value.any { it.involves(bob.id) } }
        val friendship = alice.repo.friendships.value.single()
        assertEquals(friendshipExpiresAt, friendship.expiresAt)
        // Bob joined through Alice's invite, so she is recorded as the creator. The contact stays
        // unapproved until she acts.
        assertEquals(alice.id to false, friendship.createdBy to friendship.approved)

        // An invite that expired a second ago gives null, and so does an id the server never
        // issued.
        val expired = uploadedInvite(System.currentTimeMillis() - 1_000)
        assertNull(runBlocking { bob.repo.acceptInvite(expired.id, bob.id, false) })
        assertNull(runBlocking { bob.repo.acceptInvite("no-such-invite", bob.id, false) })
    }

    @Test
    fun pendingContactIsDeclinedThenApproved() {
        befriend()
        // Removing a still-pending contact declines it. Bob's list must be empty before the pair
        // befriends again.
        alice.repo.removeFriendship(alice.id, bob.id)
        bob.until { friendships.value.isEmpty() }

        befriend(approve = true)
        alice.until { friendships.value.single().approved }
    }

    @Test
    fun contactIsBlockedAndUnblocked() {
        befriend(approve = true)
        alice.repo.blockUser(alice.id, bob.id, "Bob")
        // Blocking also ends the friendship on Bob's side, and the block keeps the name passed in.
        bob.until { friendships.value.isEmpty() }
        assertEquals(listOf(BlockedUser(bob.id, "Bob")), runBlocking { alice.repo.blockedSummaries(alice.id) })

        alice.repo.unblockUser(alice.id, bob.id)
        alice.until { runBlocking { blockedSummaries(alice.id) }.isEmpty() }
    }

    @Test
    fun reportIsFiledWithItsContentCapped() {
        // 5,000 characters are sent, and the server row must hold exactly 4,000.
        alice.repo.reportUser(bob.id, "message-1", "x".repeat(5_000))
        alice.until {
            TestBackend.server.rows("reports").any {
                it.text("reporter_id") == alice.id && it.text("reported_user_id") == bob.id &&
                    it.text("message_id") == "message-1" && it.text("content")?.length == 4_000
            }
        }
    }

    @Test
    fun nicknameIsSetAndCleared() {
        befriend()
        alice.repo.updateNickname("  Bobby ", alice.id, bob.id)
        alice.until { nicknames.value[bob.id] == "Bobby" }
        // Whitespace-only input removes the nickname instead of storing an empty one.
        alice.repo.updateNickname(" ", alice.id, bob.id)
        alice.until { bob.id !in nicknames.value }
    }

    @Test
    fun cardGroupMembershipAndSharingChange() {
        befriend(approve = true)
        alice.repo.createCardGroup(" Work ", alice.id)
        alice.until { cardGroups.value.singleOrNull()?.name == "Work" }
        val group = alice.repo.cardGroups.value.single().id

        alice.repo.updateCardGroupMembership(group, true, alice.id, bob.id)
        alice.until { cardGroupIds(bob.id) == setOf(group) }
        alice.repo.updateCardGroupSharing(group, false, alice.id)
        // Turning sharing off for a group Bob belongs to must also make location sharing to Bob
        // report as not allowed.
        alice.until { !cardGroups.value.single().shareLocation && !locationSharingAllowed(bob.id) }

        alice.repo.updateCardGroupMembership(group, false, alice.id, bob.id)
        alice.until { cardGroupIds(bob.id).isEmpty() }
    }

    @Test
    fun locationSharingSwitchedOffStaysOffAfterARefresh() {
        befriend(approve = true)
        // Each switch waits until the server row holds the text false or true, so the writes land
        // in order and the last one is off.
        for (allowed in listOf(false, true, false)) {
            alice.repo.updateLocationSharingAllowed(allowed, alice.id, bob.id)
            alice.until {
                TestBackend.server.rows("location_share_permissions")
                    .any { it.text("friend_id") == bob.id && it.text("shares_location") == "$allowed" }
            }
        }
        // One more refresh pass reloads the local value from the server before the check.
        alice.until { true }
        assertTrue(!alice.repo.locationSharingAllowed(bob.id))
    }

    @Test
    fun publishedLocationIsReadDecryptedByTheFriend() {
        befriend(approve = true)
        // Bob waits until he holds Alice's profile before her location is published.
        bob.until { alice.id in profiles.value }
        runBlocking { alice.repo.publishLocationNow(LocationSnapshot(alice.id, 31.23, 121.47, 12f, 1_700_000_000_000)) }
        bob.until { alice.id in locations.value }
        // The snapshot that Bob decrypts matches every field Alice sent.
        assertEquals(LocationSnapshot(alice.id, 31.23, 121.47, 12f, 1_700_000_000_000), bob.repo.locations.value[alice.id])
    }

    @Test
    fun myCardAndDisplayNameReachTheFriend() {
        befriend(approve = true)
        alice.until { alice.id in profiles.value }
        runBlocking {
            alice.repo.updateMyCard(BusinessCard(jobTitle = "Engineer", company = "Acme"), alice.id)
            alice.repo.updateMyDisplayName("Alice A", alice.id)
        }
        bob.until { profiles.value[alice.id]?.user?.displayName == "Alice A" }
        // The headline joins the job title and company with a middle dot.
        assertEquals("Engineer · Acme", bob.repo.profiles.value[alice.id]?.card?.headline)
    }
}
