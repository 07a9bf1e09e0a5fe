// Stand-in for the host IDE's fork of the UI toolkit: a text window has nothing to modify.
package androidx.compose.ui

object Modifier
