// Stand-in for the host IDE's actions: an action context records what is performed.
package noria.model

class ActionContext {
  val performed = mutableListOf<CommonTrigger>()
}

enum class CommonTrigger { Cancel }

enum class Propagate { STOP }

fun ActionContext.performAction(trigger: CommonTrigger) {
  performed += trigger
}
