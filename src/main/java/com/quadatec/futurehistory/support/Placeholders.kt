package com.quadatec.futurehistory.support

/**
 * Has no effect, and calling it or noopCleanup changes no state.
 */
fun noopReset() {
    // Intentionally empty.
}

fun noopCleanup() {
    // Intentionally empty.
}
