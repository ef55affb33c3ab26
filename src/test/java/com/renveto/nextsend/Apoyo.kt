package com.renveto.nextsend

import android.app.Activity
import android.app.PendingIntent
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowTelephonyManager

// Apoyo de las pruebas y del arranque: la radio, el operador y la cámara que Robolectric no juega.

/**
 * La radio: divide el texto en partes de SMS (la sombra de Robolectric no lo hace) y guarda cada SMS
 * entregado a SmsManager (la sombra solo guarda el último).
 */
@Implements(SmsManager::class)
class ShadowRadio : ShadowSmsManager() {
    class Sms(val numero: String, val partes: List<String>, val enviados: List<PendingIntent>, val entregados: List<PendingIntent>?)

    @Implementation
    fun divideMessage(texto: String): ArrayList<String> =
        ArrayList(if (texto.length <= 160) listOf(texto) else texto.chunked(153))

    @Implementation
    override fun sendMultipartTextMessage(
        destino: String, centro: String?, partes: ArrayList<String>,
        enviados: ArrayList<PendingIntent>?, entregados: ArrayList<PendingIntent>?,
    ) {
        super.sendMultipartTextMessage(destino, centro, partes, enviados, entregados)
        todos.add(Sms(destino, partes, enviados.orEmpty(), entregados))
    }

    companion object {
        val todos = CopyOnWriteArrayList<Sms>()

        /** Dispara los avisos de envío (y de entrega si `entregar`) de un SMS, como lo haría la radio. */
        fun disparar(sms: Sms, codigo: Int = Activity.RESULT_OK, entregar: Boolean = false) {
            val c = RuntimeEnvironment.getApplication()
            (if (entregar) sms.entregados.orEmpty() else sms.enviados).forEach { it.send(c, codigo, null) }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}

/** El operador: contesta la consulta USSD con `respuestaUssd`. */
@Implements(TelephonyManager::class)
class ShadowOperador : ShadowTelephonyManager() {
    @Implementation
    fun sendUssdRequest(pedido: String, callback: TelephonyManager.UssdResponseCallback, handler: Handler) {
        val tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java)
        handler.post { callback.onReceiveUssdResponse(tm, pedido, respuestaUssd) }
    }

    companion object {
        var respuestaUssd = "Saldo: 50.00\nVence: 31/12"
    }
}

/** La cámara: recuerda la última que recibió un callback de vista previa, para darle cuadros. */
@Suppress("DEPRECATION")
@Implements(Camera::class)
class ShadowCamara : ShadowCamera() {
    @Implementation
    override fun setPreviewCallback(cb: Camera.PreviewCallback?) {
        super.setPreviewCallback(cb)
        if (cb != null) ultima = this
    }

    companion object {
        @Volatile var ultima: ShadowCamara? = null
    }
}

/** Espera (hasta 20 s) a que se cumpla la condición, atendiendo mientras el hilo principal. */
fun esperar(que: String, cond: () -> Boolean) {
    val fin = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < fin) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(50)
    }
    throw AssertionError("No ocurrió: $que; registro: ${EstadoGateway.registro.value.take(5)}")
}

/** Llamada HTTP: devuelve el código y el cuerpo. `auth` es "usuario:clave" (Basic). */
fun http(metodo: String, url: String, cuerpo: String? = null, auth: String? = null): Pair<Int, String> {
    val con = URL(url).openConnection() as HttpURLConnection
    con.requestMethod = metodo
    con.readTimeout = 5000
    auth?.let { con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(it.toByteArray())) }
    if (cuerpo != null) {
        con.doOutput = true
        con.outputStream.use { it.write(cuerpo.toByteArray()) }
    }
    val flujo = if (con.responseCode < 400) con.inputStream else con.errorStream
    return con.responseCode to (flujo?.bufferedReader()?.readText() ?: "")
}
