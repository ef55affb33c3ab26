/*
 * One recipient's number with a mutable state, starting as "Pending", and an optional error.
 */
package com.renveto.nextsend

data class Destinatario(val numero: String, var estado: String = "Pending", var error: String? = null)
