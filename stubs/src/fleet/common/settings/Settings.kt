// Stand-in for the host IDE's settings.
package fleet.common.settings

import fleet.schema.protocol.ConfigSchema

class SettingsKey<T>(val key: String, val default: T, settingsLocations: Set<SettingsLocation>, val schema: ConfigSchema? = null)

enum class SettingsLocation { LOCAL }
