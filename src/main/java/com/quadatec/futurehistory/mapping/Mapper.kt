package com.quadatec.futurehistory.mapping

/**
 * Maps one data type to another.
 */
interface Mapper<I, O> {
    /**
     * Shown implementations substitute defaults for missing fields rather than throwing.
     */
    fun map(input: I): O
}
