// The app's backend replacement: a small working HTTP server, for tests only, standing in for the
// real server, which can't be had here. It runs on OkHttp's MockWebServer with a Dispatcher that
// computes every answer from in-memory state (StubStore) loaded from the seed under
// stubs/backend/seed. Nothing is canned.
//
// Use: val stub = BackendStub(); val baseUrl = stub.start(); ...; stub.reset(); ...; stub.shutdown()
// start() copies the seed into a fresh temp dir (dataDir); uploads are written there and
// downloads/update_info.json is re-read from there on every request, so a test may rewrite it.
// shutdown() deletes dataDir.
//
// Seed accounts: admin@noise.example / admin123, PIN 1234 (admin); user@noise.example / user123,
// no PIN yet (the first PIN given at login is stored). activate_key.php plays a licence server
// that always refuses. seed/downloads/noise-library.apk is a placeholder (a tiny zip), not an app.
package stubs.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.util.UUID

class BackendStub(private val seedDir: File = File("stubs/backend/seed")) {
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private var server: MockWebServer? = null
    private lateinit var store: StubStore

    /** Working copy of the seed for this run; valid after start(). */
    lateinit var dataDir: File
        private set

    /** "http://127.0.0.1:<port>/"; valid after start(). */
    var baseUrl: String = ""
        private set

    fun start(): String {
        check(server == null) { "already started" }
        require(File(seedDir, "users.json").isFile) { "no seed at ${seedDir.absolutePath}" }
        dataDir = Files.createTempDirectory("backend-stub").toFile()
        reset()
        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) {
                try {
                    route(request)
                } catch (e: Exception) {
                    error(500, "Внутренняя ошибка: ${e.message}")
                }
            }
        }
        s.start(InetAddress.getByName("127.0.0.1"), 0)
        server = s
        baseUrl = "http://127.0.0.1:${s.port}/"
        return baseUrl
    }

    /** Starts over from the seed: a fresh copy in dataDir and a fresh store, same address. */
    fun reset() = synchronized(lock) {
        dataDir.deleteRecursively()
        seedDir.copyRecursively(dataDir, overwrite = true)
        File(dataDir, "uploads/audio").mkdirs()
        store = StubStore(dataDir)
    }

    fun shutdown() {
        server?.shutdown()
        server = null
        if (::dataDir.isInitialized) dataDir.deleteRecursively()
    }

    // ---- request plumbing ----

    private class Req(val method: String, val query: Map<String, String>, val form: Map<String, String>,
                      val body: ByteArray, val contentType: String?, val token: String?)

    private val routes: Map<String, Pair<String, (Req) -> MockResponse>> = mapOf(
        "auth/login.php" to ("POST" to ::login),
        "auth/register.php" to ("POST" to ::register),
        "auth/logout.php" to ("POST" to authed { r, _ -> store.dropToken(r.token!!); json(200, mapOf("success" to true)) }),
        "auth/activate_key.php" to ("POST" to authed { _, _ -> error(403, "Ключ активации недействителен") }),
        "auth/update_pin.php" to ("POST" to authed(::updatePin)),
        "users/user.php" to ("GET" to authed { r, _ ->
            store.users[r.query["id"] ?: ""]?.let { json(200, StubStore.userJson(it)) } ?: error(404, "Пользователь не найден")
        }),
        "users/update_user.php" to ("POST" to authed(::updateUser)),
        "audio/list.php" to ("GET" to { _: Req -> json(200, mapOf("data" to store.tracks.values.filter { it.approved }
            .sortedBy { it.id.toIntOrNull() ?: Int.MAX_VALUE }.map(StubStore::trackJson))) }),
        "audio/download.php" to ("GET" to ::download),
        "audio/increment_downloads.php" to ("POST" to authed { r, _ ->
            val t = store.tracks[r.form["id"] ?: ""] ?: return@authed error(404, "Трек не найден")
            store.tracks[t.id] = t.copy(downloads = t.downloads + 1)
            json(200, mapOf("success" to true))
        }),
        "audio/upload.php" to ("POST" to authed(::upload)),
        "audio/approve.php" to ("POST" to authed { r, me ->
            if (!me.isAdmin) return@authed error(403, "Недостаточно прав")
            val t = store.tracks[r.form["id"] ?: ""] ?: return@authed error(404, "Трек не найден")
            store.tracks[t.id] = t.copy(approved = true)
            json(200, mapOf("success" to true))
        }),
        "chat/send_message.php" to ("POST" to authed(::sendMessage)),
        "chat/messages.php" to ("GET" to authed { r, _ ->
            val chatId = r.query["chatId"].orEmpty()
            if (chatId.isBlank()) return@authed error(400, "Поле 'chatId' обязательно")
            json(200, mapOf("data" to store.messages.filter { it.chatId == chatId }.sortedBy { it.timestamp }.map(StubStore::messageJson)))
        }),
        "downloads/update_info.json" to ("GET" to { _: Req -> updateInfo() }),
    )

    private fun route(request: RecordedRequest): MockResponse {
        val raw = request.path ?: "/"
        val segments = raw.substringBefore('?').split('/').filter { it.isNotEmpty() }
            .map { URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8) }
        val path = segments.joinToString("/")
        val body = request.body.readByteArray()
        val contentType = request.getHeader("Content-Type")
        val auth = request.getHeader("Authorization")?.trim().orEmpty()
        val token = if (auth.startsWith("Bearer ", ignoreCase = true)) auth.substring(7).trim().takeIf { it.isNotEmpty() && it != "null" } else null
        val form = if (contentType == null || contentType.startsWith("application/x-www-form-urlencoded"))
            parseForm(String(body, Charsets.UTF_8)) else emptyMap()
        val req = Req(request.method ?: "GET", parseForm(raw.substringAfter('?', "")), form, body, contentType, token)

        val fileRoute: (() -> MockResponse)? = when {
            segments.size == 3 && segments[0] == "uploads" && segments[1] == "audio" ->
                { -> serveFile("uploads/audio", segments[2], "audio/mpeg") }
            segments.size == 2 && segments[0] == "downloads" && path != "downloads/update_info.json" ->
                { -> serveFile("downloads", segments[1], if (segments[1].endsWith(".apk")) "application/vnd.android.package-archive" else "application/octet-stream") }
            else -> null
        }
        if (fileRoute != null) return if (req.method == "GET") fileRoute() else error(405, "Метод не поддерживается")
        val (method, handler) = routes[path] ?: return error(404, "Not found")
        return if (req.method == method) handler(req) else error(405, "Метод не поддерживается")
    }

    private fun parseForm(s: String): Map<String, String> = s.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
    }

    private fun authed(handler: (Req, StubUser) -> MockResponse): (Req) -> MockResponse = { r ->
        store.userForToken(r.token)?.let { handler(r, it) } ?: error(401, "Требуется авторизация")
    }

    private fun json(code: Int, body: Any?) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))

    private fun error(code: Int, message: String) = json(code, mapOf("error" to message))

    private fun fileResponse(f: File, type: String) = MockResponse().setResponseCode(200)
        .setHeader("Content-Type", type).setBody(Buffer().write(f.readBytes()))

    private fun serveFile(dir: String, name: String, type: String): MockResponse {
        if (name.contains('/') || name.contains('\\') || name.contains("..")) return error(400, "Недопустимое имя файла")
        val f = File(File(dataDir, dir), name)
        return if (f.isFile) fileResponse(f, type) else error(404, "Файл не найден")
    }

    private fun loginAnswer(u: StubUser) = json(200, mapOf("token" to store.newToken(u.id), "user" to StubStore.userJson(u)))

    // ---- handlers ----

    private fun login(r: Req): MockResponse {
        val u = store.userByEmail(r.form["email"].orEmpty())
        if (u == null || !StubStore.matches(u.password, r.form["password"].orEmpty())) return error(401, "Неверный email или пароль")
        val pin = r.form["pin_code"].orEmpty()
        if (u.pin != null) {
            if (pin.isEmpty()) return error(400, "Поле 'pin_code' обязательно")
            if (!StubStore.matches(u.pin, pin)) return error(401, "Неверный пин-код")
            return loginAnswer(u)
        }
        val current = if (pin.isNotEmpty()) u.copy(pin = StubStore.hash(pin)).also { store.users[u.id] = it } else u
        return loginAnswer(current)
    }

    private fun register(r: Req): MockResponse {
        val f = r.form.mapValues { it.value.trim() }
        if (f["pin_code"].isNullOrEmpty()) return error(400, "Поле 'pin_code' обязательно")
        if (listOf("email", "password", "name", "device_id").any { f[it].isNullOrEmpty() }) return error(400, "Заполните все поля")
        if (store.userByEmail(f["email"]!!) != null) return error(409, "Пользователь с таким email уже существует")
        if (store.users.values.any { it.deviceId == f["device_id"] }) return error(409, "Пользователь с таким device_id уже существует")
        val u = StubUser(
            id = store.nextUserId(), name = f["name"]!!, email = f["email"]!!,
            password = StubStore.hash(r.form["password"]!!), pin = StubStore.hash(f["pin_code"]!!),
            isAdmin = false, lastUploadTimestamp = 0L, activationKey = null, deviceId = f["device_id"],
        )
        store.users[u.id] = u
        return loginAnswer(u)
    }

    private fun updatePin(r: Req, me: StubUser): MockResponse {
        val pin = r.form["pin_code"].orEmpty()
        if (!pin.matches(Regex("[0-9]{4}"))) return error(400, "Пин-код должен содержать 4 цифры")
        val u = me.copy(pin = StubStore.hash(pin))
        store.users[u.id] = u
        return json(200, StubStore.userJson(u))
    }

    private fun updateUser(r: Req, me: StubUser): MockResponse {
        var u = store.users[r.form["user_id"].orEmpty()] ?: return error(404, "Пользователь не найден")
        if (u.id != me.id && !me.isAdmin) return error(403, "Недостаточно прав")
        r.form["name"]?.trim()?.takeIf { it.isNotEmpty() }?.let { u = u.copy(name = it) }
        r.form["email"]?.trim()?.takeIf { it.isNotEmpty() }?.let { email ->
            if (store.users.values.any { it.id != u.id && it.email.equals(email, ignoreCase = true) })
                return error(409, "Пользователь с таким email уже существует")
            u = u.copy(email = email)
        }
        r.form["is_admin"]?.let { v ->
            if (!me.isAdmin) return error(403, "Недостаточно прав")
            val admin = when (v.lowercase()) { "true", "1" -> true; "false", "0" -> false; else -> return error(400, "Некорректное значение is_admin") }
            u = u.copy(isAdmin = admin)
        }
        store.users[u.id] = u
        return json(200, StubStore.userJson(u))
    }

    private fun download(r: Req): MockResponse {
        val t = store.tracks[r.query["id"].orEmpty()] ?: return error(404, "Трек не найден")
        if (!t.approved && store.userForToken(r.token)?.isAdmin != true) return error(403, "Трек ещё не одобрен")
        return serveFile("uploads/audio", t.fileName, "audio/mpeg")
    }

    private fun upload(r: Req, me: StubUser): MockResponse {
        val boundary = r.contentType?.toMediaTypeOrNull()?.parameter("boundary")
            ?: return error(400, "Ожидается multipart/form-data")
        val fields = HashMap<String, String>()
        var audio: ByteArray? = null
        try {
            MultipartReader(Buffer().write(r.body), boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"].orEmpty()
                    val name = Regex("""(?:^|;)\s*name="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: continue
                    val data = part.body.readByteArray()
                    if (name == "audio") audio = data else fields[name] = String(data, Charsets.UTF_8)
                }
            }
        } catch (e: java.io.IOException) {
            return error(400, "Некорректный multipart-запрос")
        }
        val title = fields["title"]?.trim().orEmpty()
        if (title.isEmpty()) return error(400, "Укажите название трека")
        val bytes = audio?.takeIf { it.isNotEmpty() } ?: return error(400, "Выберите аудиофайл")
        val fileName = "${UUID.randomUUID()}.mp3"
        File(dataDir, "uploads/audio/$fileName").writeBytes(bytes)
        val t = StubTrack(
            id = store.nextTrackId(), title = title, description = fields["description"]?.trim().orEmpty(),
            category = "Пользовательские", downloads = 0, duration = 0L, fileName = fileName, approved = false,
        )
        store.tracks[t.id] = t
        store.users[me.id] = me.copy(lastUploadTimestamp = System.currentTimeMillis())
        return json(200, StubStore.trackJson(t))
    }

    private fun sendMessage(r: Req, me: StubUser): MockResponse {
        val chatId = r.form["chatId"]?.trim().orEmpty()
        if (chatId.isEmpty()) return error(400, "Поле 'chatId' обязательно")
        val text = r.form["message"].orEmpty()
        if (text.isBlank()) return error(400, "Сообщение не может быть пустым")
        val m = StubMessage((store.messages.size + 1).toString(), chatId, me.id, text, System.currentTimeMillis())
        store.messages += m
        return json(200, mapOf("data" to StubStore.messageJson(m)))
    }

    private fun updateInfo(): MockResponse {
        val f = File(dataDir, "downloads/update_info.json")
        if (!f.isFile) return error(404, "Файл не найден")
        val info: JsonObject = JsonParser.parseString(f.readText(Charsets.UTF_8)).asJsonObject
        val url = info.get("download_url")?.takeIf { it.isJsonPrimitive }?.asString
        if (url != null && !url.startsWith("http")) info.addProperty("download_url", baseUrl + url.trimStart('/'))
        return json(200, info)
    }

    companion object {
        private val lock = Any()

        /** Runs block while every answer waits, as on a slow network. */
        fun <T> holdingAnswers(block: () -> T): T = synchronized(lock, block)
    }
}
