/*
 * Holds a serializable row label, its value and optional extra text.
 */
package com.prilano.radio.library.ui

import java.io.Serializable

data class Sideset_ModelDetail (
    val name: String,
    val description: String,
    var text: String = ""
) : Serializable
