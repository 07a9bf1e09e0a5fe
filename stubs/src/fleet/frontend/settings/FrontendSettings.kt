// Stand-in for the host IDE's settings: a setting is the JVM system property of its key.
package fleet.frontend.settings

import fleet.common.settings.SettingsKey
import fleet.schema.protocol.ConfigSchema

@Suppress("UNCHECKED_CAST")
fun <T> queryFrontendSettings(key: SettingsKey<T>): T {
  val text = System.getProperty(key.key) ?: return key.default
  val value: Any = if (key.default is Boolean) text.toBoolean() else text
  val schema = key.schema
  return if (schema is ConfigSchema.ExactValue && value !in schema.values) key.default else value as T
}
