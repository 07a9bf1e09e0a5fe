// Stand-in for the host IDE's usage statistics.
package fleet.dock.connectors.fus

enum class FusApiKind { Main }
