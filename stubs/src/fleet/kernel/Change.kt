// Stand-in for the host IDE's state kernel: a change runs its block.
package fleet.kernel

inline fun <T> change(block: () -> T): T = block()
