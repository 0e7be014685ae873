// Part of the app's backend replacement: a stand-in, for tests only, for the real HTTP server,
// which can't be had here. This file holds the stub's in-memory state (users, tokens, tracks, chat),
// loads it from the seed JSON, and turns it into the JSON shapes the app expects.
// Not thread-safe by itself: BackendStub calls it only while holding its lock.
package stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom

/** A user as the stub keeps it. password and pin hold "sha256:<hex>" or plain text. */
data class StubUser(
    val id: String,
    val name: String,
    val email: String,
    val password: String,
    val pin: String?,
    val isAdmin: Boolean,
    val lastUploadTimestamp: Long,
    val activationKey: String?,
    val deviceId: String?,
)

/** A track; fileName is a file under dataDir/uploads/audio. Only approved tracks are listed. */
data class StubTrack(
    val id: String,
    val title: String,
    val description: String,
    val category: String,
    val downloads: Int,
    val duration: Long,
    val fileName: String,
    val approved: Boolean,
)

data class StubMessage(val id: String, val chatId: String, val senderId: String, val message: String, val timestamp: Long)

class StubStore(seedDir: File) {
    val users = LinkedHashMap<String, StubUser>()
    val tracks = LinkedHashMap<String, StubTrack>()
    val messages = ArrayList<StubMessage>()
    private val tokens = HashMap<String, String>() // token -> user id
    private val random = SecureRandom()

    init {
        for (e in readArray(File(seedDir, "users.json"))) {
            val o = e.asJsonObject
            val u = StubUser(
                id = o.str("id")!!, name = o.str("name")!!, email = o.str("email")!!,
                password = o.str("password")!!, pin = o.str("pin_code"),
                isAdmin = o.get("is_admin")?.takeUnless { it.isJsonNull }?.asBoolean ?: false,
                lastUploadTimestamp = o.get("lastUploadTimestamp")?.takeUnless { it.isJsonNull }?.asLong ?: 0L,
                activationKey = o.str("activation_key"), deviceId = o.str("device_id"),
            )
            users[u.id] = u
        }
        for (e in readArray(File(seedDir, "tracks.json"))) {
            val o = e.asJsonObject
            val t = StubTrack(
                id = o.str("id")!!, title = o.str("title")!!, description = o.str("description") ?: "",
                category = o.str("category") ?: "", downloads = o.get("downloads")?.asInt ?: 0,
                duration = o.get("duration")?.asLong ?: 0L, fileName = o.str("file")!!,
                approved = o.get("approved")?.asBoolean ?: false,
            )
            tracks[t.id] = t
        }
    }

    fun userByEmail(email: String): StubUser? = users.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    fun newToken(userId: String): String {
        val bytes = ByteArray(24).also { random.nextBytes(it) }
        val token = bytes.joinToString("") { "%02x".format(it) }
        tokens[token] = userId
        return token
    }

    fun userForToken(token: String?): StubUser? = token?.let { tokens[it] }?.let { users[it] }

    fun dropToken(token: String) { tokens.remove(token) }

    fun nextUserId(): String = ((users.keys.mapNotNull { it.toIntOrNull() }.maxOrNull() ?: 0) + 1).toString()

    fun nextTrackId(): String = ((tracks.keys.mapNotNull { it.toIntOrNull() }.maxOrNull() ?: 0) + 1).toString()

    companion object {
        fun hash(plain: String): String =
            "sha256:" + MessageDigest.getInstance("SHA-256").digest(plain.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }

        /** Compares a given secret with a stored one that is either "sha256:<hex>" or plain. */
        fun matches(stored: String, given: String): Boolean =
            if (stored.startsWith("sha256:")) hash(given) == stored else stored == given

        fun userJson(u: StubUser): Map<String, Any?> = linkedMapOf(
            "id" to u.id, "name" to u.name, "email" to u.email, "profile_image" to null,
            "is_admin" to if (u.isAdmin) 1 else 0, "lastUploadTimestamp" to u.lastUploadTimestamp,
            "activation_key" to u.activationKey, "is_key_activated" to 0, "isOldKey" to false,
        )

        fun trackJson(t: StubTrack): Map<String, Any?> = linkedMapOf(
            "id" to t.id, "title" to t.title, "description" to t.description, "category" to t.category,
            "downloads" to t.downloads, "duration" to t.duration, "url" to "uploads/audio/${t.fileName}",
        )

        fun messageJson(m: StubMessage): Map<String, Any?> = linkedMapOf(
            "id" to m.id, "chatId" to m.chatId, "senderId" to m.senderId, "message" to m.message, "timestamp" to m.timestamp,
        )

        private fun readArray(f: File): JsonArray = JsonParser.parseString(f.readText(Charsets.UTF_8)).asJsonArray

        private fun JsonObject.str(key: String): String? = get(key)?.takeUnless(JsonElement::isJsonNull)?.asString
    }
}
