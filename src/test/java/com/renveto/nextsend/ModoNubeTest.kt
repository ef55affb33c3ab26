/*
 * Runs the app's cloud mode against ServidorNube, an in-memory HTTP server, with ShadowRadio in
 * place of the radio. The first test follows a phone from registration through sending, status
 * reports and heartbeat to a revoked token. The second calls Api directly to check login,
 * registration and the pending-message feed. JUnit builds a new instance for every test, so each
 * test gets its own server, and cerrar stops it afterwards.
 */
package com.renveto.nextsend

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ServidorNube

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowRadio::class])
class ModoNubeTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Port 0 lets the system choose a free port, and url reads back the port that was bound.
     */
    private val nube = ServidorNube(0, mapOf("ana@example.com" to "secreto"), "0.6", "http://127.0.0.1/nextsend.apk")

    @After
    fun cerrar() = nube.detener()

    @Test
    fun registroEnvioEstadosHeartbeatY401() {
        Prefs.guardarModo(app, "nube")
        Prefs.guardarServidor(app, nube.url)
        ShadowRadio.todos.clear()
        // cambiosNube is read as a baseline. Registration must raise it exactly once and store the
        // login of the single device the server created.
        val cambios = EstadoGateway.cambiosNube.value
        val servicio = Robolectric.buildService(GatewayService::class.java).create().startCommand(0, 1)
        esperar("el registro del teléfono") { EstadoGateway.cambiosNube.value > cambios }
        assertEquals(nube.dispositivos.single().login, Prefs.loginNube(app))
        assertEquals(cambios + 1, EstadoGateway.cambiosNube.value)

        val cred = "${Prefs.loginNube(app)}:${Prefs.claveNube(app)}"
        // An outside sender posts with the device's login and password as Basic auth. The phone
        // must then pick the message up and send it as one part.
        val (codigo, _) = http("POST", "${nube.url}/3rdparty/v1/messages",
            """{"id":"n1","textMessage":{"text":"Desde la nube"},"phoneNumbers":["8091234567"]}""", cred)
        assertEquals(202, codigo)
        esperar("el SMS sale por la radio") { ShadowRadio.todos.size == 1 }
        assertEquals(listOf("Desde la nube"), ShadowRadio.todos[0].partes)
        fun estado() = JSONObject(http("GET", "${nube.url}/3rdparty/v1/messages/n1", auth = cred).second)
        // Every state change reaches the server through the phone's later report, so each check
        // polls the server until the state appears.
        esperar("Processed en la nube") { estado().getString("state") == "Processed" }
        ShadowRadio.disparar(ShadowRadio.todos[0])
        esperar("Sent en la nube") { estado().getString("state") == "Sent" }
        ShadowRadio.disparar(ShadowRadio.todos[0], entregar = true)
        esperar("Delivered en la nube") {
            estado().getJSONArray("recipients").getJSONObject(0).getString("state") == "Delivered"
        }

        // The heartbeat must carry the app version plus battery, network, balance and sim. The
        // server's reply of a newer version and apk URL must set hayActualizacion and the update
        // fields.
        val tele = nube.dispositivos.single().telemetria!!
        assertEquals("0.5", tele.getString("appVersion"))
        assertTrue(tele.has("battery") && tele.has("network") && tele.has("balance") && tele.has("sim"))
        assertTrue(EstadoGateway.hayActualizacion.value)
        assertEquals("0.6" to "http://127.0.0.1/nextsend.apk", EstadoGateway.versionNueva.value to EstadoGateway.urlActualizacion.value)

        // Otra vuelta del bucle (~5 s): el mensaje no vuelve a enviarse.
        Thread.sleep(5_500)
        assertEquals(1, ShadowRadio.todos.size)
        // Once the token is forgotten, the phone's next call gets 401, and that must make the
        // service stop itself.
        nube.olvidar(Prefs.token(app)!!)
        esperar("el 401 detiene el servicio") { shadowOf(servicio.get()).isStoppedBySelf }
        servicio.destroy()
    }

    @Test
    fun reglasDeApi() {
        try {
            Api.login(nube.url, "ana@example.com", "mala", null)
            fail()
        } catch (e: ApiException) {
            assertEquals(401 to "Email o contraseña incorrectos", e.codigo to e.message)
        }
        // A registered device has no email until a login with its token attaches it to the
        // account. A flat message sent with its Basic credentials must come back from pendientes
        // with the same text.
        val id = Api.registrar(nube.url)
        assertNull(id.email)
        assertEquals("ana@example.com", Api.login(nube.url, "ana@example.com", "secreto", id.token).email)
        http("POST", "${nube.url}/3rdparty/v1/messages", """{"id":"s","message":"Solo message","phoneNumbers":["1"]}""", "${id.login}:${id.clave}")
        assertEquals("Solo message", Api.pendientes(nube.url, id.token).single().texto)
    }
}
