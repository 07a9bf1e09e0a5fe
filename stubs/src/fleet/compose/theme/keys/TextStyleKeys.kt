// Stand-in for the host IDE's text styles.
package fleet.compose.theme.keys

enum class TextStyleKeys { header1 }
