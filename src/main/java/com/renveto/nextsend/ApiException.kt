package com.renveto.nextsend

/** Error devuelto por la API con código HTTP. */
class ApiException(val codigo: Int, mensaje: String) : Exception(mensaje)
