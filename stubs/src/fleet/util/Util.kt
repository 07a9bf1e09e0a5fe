// Stand-in for the host IDE's utilities.
package fleet.util

import java.util.EnumSet

fun ByteArray.decodeToStringUtf8() = toString(Charsets.UTF_8)

fun <E : Enum<E>> enumSetOf(vararg elements: E): EnumSet<E> = EnumSet.copyOf(elements.asList())

/** A value, or the error that stands in its place. */
class Outcome<out T : Any, out E : Any>(val value: T?, val error: E?)

inline fun <T : Any, E : Any> Outcome<T, E>.getOrElse(onError: (E) -> T): T = value ?: onError(error!!)
