/*
 * A selectable row with an id, a name and a mutable checked flag that starts false.
 */
package com.valvirix.sactin.VoiceMessage

data class ListItemModel(val id: Int, val name: String, var ischecked: Boolean = false)
