/*
 * Labels a WSL host by its raw id, ignoring the Unit argument.
 */
package fleet.wsl.frontend

internal object WslHostDisplayName : Function2<WslId, Unit, String> {
  override fun invoke(hostId: WslId, unused: Unit): String {
    return hostId.id
  }
}
