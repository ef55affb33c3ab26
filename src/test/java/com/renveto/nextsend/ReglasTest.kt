/*
 * Plain JUnit tests of two rules. The first is the MensajesLocales state rules: recipient states
 * only move forward, a failure is final, and the store is bounded and lists newest first. The
 * second is the parsing of link QR codes.
 */
package com.renveto.nextsend

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class ReglasTest {
    @Test
    fun estadosDeLosMensajes() {
        MensajesLocales.agregar(MensajeLocal("r1", "t", listOf(Destinatario("1"), Destinatario("2")), true, "local"))
        MensajesLocales.actualizar("r1", "1", "Delivered", null)
        MensajesLocales.actualizar("r1", "1", "Sent", null) // no retrocede
        assertEquals("Delivered", MensajesLocales.obtener("r1")!!.destinatarios[0].estado)
        MensajesLocales.actualizar("r1", "2", "Failed", "sin señal")
        MensajesLocales.actualizar("r1", "2", "Delivered", null) // el fallo es definitivo
        val m = MensajesLocales.obtener("r1")!!
        assertEquals("Failed" to "sin señal", m.destinatarios[1].estado to m.destinatarios[1].error)
        // Once one recipient has failed, the whole message is Failed, both in obtener and in the
        // lista flow.
        assertEquals("Failed", m.estado)
        assertEquals("Failed", MensajesLocales.lista.value.first { it.id == "r1" }.estado)

        // Adding 200 messages pushes out r1, the oldest, while x1 remains, and the newest message
        // comes first in lista.
        for (i in 1..200) MensajesLocales.agregar(MensajeLocal("x$i", "t", listOf(Destinatario("1")), true, "local"))
        assertNull(MensajesLocales.obtener("r1"))
        assertNotNull(MensajesLocales.obtener("x1"))
        assertEquals("x200", MensajesLocales.lista.value.first().id)
    }

    @Test
    fun qrDeVincular() {
        // A link QR needs a #link= fragment holding an http(s) URL, then a | and a non-blank code.
        // An ftp URL is rejected, and surrounding spaces and a trailing slash on the URL are
        // trimmed.
        assertNull(parsearQrVincular("https://panel.example/gateway"))
        assertNull(parsearQrVincular("https://panel.example/gateway#link=https://api.example"))
        assertNull(parsearQrVincular("https://panel.example/gateway#link=ftp://api.example|abc"))
        assertNull(parsearQrVincular("https://panel.example/gateway#link=https://api.example| "))
        assertEquals("https://api.example" to "abc", parsearQrVincular(" https://panel.example/gateway#link=https://api.example/|abc "))
    }
}
