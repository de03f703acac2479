/*
 * Serializable row model holding a name, a row description and mutable text.
 */
package com.prilano.radio.library.ui

import java.io.Serializable

data class Sideset_ModelList(val name: String, val rowdesc: String, var text: String = "") : Serializable
