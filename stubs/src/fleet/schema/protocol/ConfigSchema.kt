// Stand-in for the host IDE's settings schema.
package fleet.schema.protocol

sealed interface ConfigSchema {
  class ExactValue(vararg val values: Any) : ConfigSchema
}
