// Stand-in for the host IDE's notifications: printed.
package fleet.frontend.notifications

enum class NotificationIcon { warning }

const val errorsCategory = "errors"

fun createSimpleNotificationWithText(category: String, title: String, icon: NotificationIcon, text: String) =
  println("[$category, $icon] $title: $text")
