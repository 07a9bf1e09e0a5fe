// Stand-in for the host IDE's dock API.
package fleet.dock.api

data class ShipDescriptor(val id: String)
