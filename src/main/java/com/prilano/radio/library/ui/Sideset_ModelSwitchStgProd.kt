/*
 * Serializable model handed to Sideset_SwitchStgOrProdFragment through its arguments Bundle.
 */
package com.prilano.radio.library.ui

import java.io.Serializable

data class Sideset_ModelSwitchStgProd(val name: String, val description: String, var text: String = "") : Serializable
