/*
 * Stand-in for the cloud server that the app calls under /mobile/v1 (the real one can't be had
 * here). A small working server on the JDK's com.sun.net.httpserver, bound to 127.0.0.1, holding
 * everything in memory: accounts and their link codes, devices and their tokens, queued messages
 * with their states, and each device's last heartbeat. The sender's side is
 * POST/GET /3rdparty/v1/messages with Basic auth of a device's login and password.
 *
 * Start: see README ("Cloud server stand-in").
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ServidorNube(
    puerto: Int,
    cuentas: Map<String, String>, // email -> contraseña
    private val ultimaVersion: String,
    private val apkUrl: String,
) {
    class Dispositivo(val id: String, val token: String, val login: String, val clave: String, var email: String?) {
        var telemetria: JSONObject? = null
    }

    class Mensaje(val id: String, val dispositivo: Dispositivo, val pedido: JSONObject, numeros: List<String>) {
        var estado = "Pending"
        val destinatarios = LinkedHashMap<String, JSONObject>().apply {
            numeros.forEach { put(it, JSONObject().put("phoneNumber", it).put("state", "Pending")) }
        }
        val estados = JSONObject().put("Pending", Instant.now().toString())
        fun aJson() = JSONObject().put("id", id).put("state", estado)
            .put("recipients", JSONArray(destinatarios.values)).put("states", estados)
    }

    private class Fallo(val codigo: Int, mensaje: String) : Exception(mensaje)

    private val cuentas = HashMap(cuentas)
    /** Código de vinculación de cada cuenta: código -> email. */
    val codigos: Map<String, String> = cuentas.keys.associateBy { aleatorio(12) }
    val dispositivos = mutableListOf<Dispositivo>()
    val mensajes = LinkedHashMap<String, Mensaje>()

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", puerto), 0)
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { atender(it) }
        http.start()
    }

    fun detener() = http.stop(0)

    /** Olvida el token de un dispositivo: sus siguientes llamadas reciben 401. */
    @Synchronized
    fun olvidar(token: String) { dispositivos.removeIf { it.token == token } }

    @Synchronized
    private fun atender(ex: HttpExchange) {
        val ruta = ex.requestURI.path.trimEnd('/')
        val (codigo, cuerpo) = try {
            (if (ex.requestMethod == "POST" && ruta.startsWith("/3rdparty/")) 202 else 200) to enrutar(ex.requestMethod, ruta, ex)
        } catch (f: Fallo) {
            f.codigo to JSONObject().put("message", f.message)
        } catch (e: Exception) {
            400 to JSONObject().put("message", "Petición inválida: ${e.message}")
        }
        val bytes = cuerpo.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(codigo, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun enrutar(metodo: String, ruta: String, ex: HttpExchange): Any {
        val entrada = ex.requestBody.bufferedReader().readText()
        fun json() = JSONObject(entrada)
        return when {
            metodo == "POST" && ruta == "/mobile/v1/register" ->
                identidad(nuevo(null))
            metodo == "POST" && ruta == "/mobile/v1/login" -> {
                val b = json()
                val email = b.getString("email")
                if (cuentas[email] != b.getString("password")) throw Fallo(401, "Email o contraseña incorrectos")
                identidad(unir(email, b.optString("currentToken")))
            }
            metodo == "POST" && ruta == "/mobile/v1/link" -> {
                val b = json()
                val email = codigos[b.getString("code")] ?: throw Fallo(404, "Código de vinculación inválido o vencido")
                identidad(unir(email, b.optString("currentToken")))
            }
            metodo == "GET" && ruta == "/mobile/v1/messages" -> {
                val d = portador(ex)
                JSONArray(mensajes.values.filter { it.dispositivo == d && it.estado == "Pending" }.map { m ->
                    JSONObject().put("id", m.id).put("phoneNumbers", JSONArray(m.destinatarios.keys))
                        .put("withDeliveryReport", m.pedido.optBoolean("withDeliveryReport", true)).apply {
                            // El texto va tal como lo dio el remitente: textMessage.text o message.
                            m.pedido.optJSONObject("textMessage")?.let { put("textMessage", it) }
                            if (m.pedido.has("message")) put("message", m.pedido.getString("message"))
                        }
                })
            }
            metodo == "POST" && ruta == "/mobile/v1/messages/status" -> {
                val d = portador(ex)
                val arr = JSONArray(entrada)
                for (i in 0 until arr.length()) {
                    val item = arr.getJSONObject(i)
                    val m = mensajes[item.getString("id")]?.takeIf { it.dispositivo == d } ?: continue
                    m.estado = item.getString("state")
                    val rs = item.optJSONArray("recipients") ?: JSONArray()
                    for (j in 0 until rs.length()) {
                        val r = rs.getJSONObject(j)
                        m.destinatarios[r.getString("phoneNumber")]?.put("state", r.getString("state"))
                            ?.put("error", r.opt("error"))
                    }
                    item.optJSONObject("states")?.let { s -> s.keys().forEach { m.estados.put(it, s.get(it)) } }
                }
                JSONObject()
            }
            metodo == "POST" && ruta == "/mobile/v1/heartbeat" -> {
                portador(ex).telemetria = json()
                JSONObject().put("latestVersion", ultimaVersion).put("apkUrl", apkUrl)
            }
            metodo == "POST" && ruta == "/3rdparty/v1/messages" -> {
                val d = remitente(ex)
                val b = json()
                val arr = b.getJSONArray("phoneNumbers")
                val numeros = (0 until arr.length()).map { arr.getString(it) }
                if (numeros.isEmpty()) throw Fallo(400, "phoneNumbers está vacío")
                val id = b.optString("id").ifEmpty { UUID.randomUUID().toString() }
                if (id in mensajes) throw Fallo(409, "Ya existe un mensaje con ese id")
                Mensaje(id, d, b, numeros).also { mensajes[id] = it }.aJson()
            }
            metodo == "GET" && ruta.startsWith("/3rdparty/v1/messages/") -> {
                val d = remitente(ex)
                mensajes[ruta.substringAfterLast('/')]?.takeIf { it.dispositivo == d }?.aJson()
                    ?: throw Fallo(404, "Mensaje no encontrado")
            }
            else -> throw Fallo(404, "Ruta no encontrada")
        }
    }

    private fun nuevo(email: String?) =
        Dispositivo(UUID.randomUUID().toString(), aleatorio(32), aleatorio(8), aleatorio(12), email).also {
            dispositivos.add(it)
            println("Dispositivo nuevo ${it.id}: usuario ${it.login}, contraseña ${it.clave}")
        }

    // El dispositivo del token actual, si lo hay, pasa a la cuenta; si no, la cuenta recibe uno nuevo.
    private fun unir(email: String, tokenActual: String): Dispositivo =
        dispositivos.firstOrNull { it.token == tokenActual && tokenActual.isNotEmpty() }?.also { it.email = email } ?: nuevo(email)

    private fun identidad(d: Dispositivo) = JSONObject().put("token", d.token).put("deviceId", d.id)
        .put("login", d.login).put("password", d.clave).put("email", d.email ?: JSONObject.NULL)

    private fun portador(ex: HttpExchange): Dispositivo {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        return dispositivos.firstOrNull { it.token == token } ?: throw Fallo(401, "Token inválido")
    }

    private fun remitente(ex: HttpExchange): Dispositivo {
        val basico = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Basic ") ?: ""
        val par = try { String(Base64.getDecoder().decode(basico)) } catch (_: Exception) { "" }
        return dispositivos.firstOrNull { "${it.login}:${it.clave}" == par } ?: throw Fallo(401, "Usuario o contraseña incorrectos")
    }

    companion object {
        private val rnd = SecureRandom()
        private fun aleatorio(n: Int) = (1..n).map { "abcdefghjkmnpqrstuvwxyz23456789"[rnd.nextInt(31)] }.joinToString("")

        /** Argumentos: puerto [email:contraseña ...] [version=X] [apk=URL]. */
        @JvmStatic
        fun main(args: Array<String>) {
            val opciones = args.drop(1).filter { it.startsWith("version=") || it.startsWith("apk=") }
                .associate { it.substringBefore('=') to it.substringAfter('=') }
            val cuentas = args.drop(1).filter { ':' in it && '=' !in it }.associate { it.substringBefore(':') to it.substringAfter(':') }
            val s = ServidorNube(args.firstOrNull()?.toInt() ?: 8090, cuentas, opciones["version"] ?: "0.5", opciones["apk"] ?: "")
            println("Servidor de la nube (stand-in) en ${s.url}")
            s.codigos.forEach { (codigo, email) -> println("Código de vinculación de $email: $codigo") }
            Thread.currentThread().join()
        }
    }
}
