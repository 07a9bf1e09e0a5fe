// Stand-in for the host IDE's fork of the UI toolkit.
package androidx.compose.ui.unit

class Dp(val value: Int)

val Int.dp: Dp get() = Dp(this)
