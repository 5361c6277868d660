/*
 * Marks a Mapper whose output is a list; it adds no members of its own.
 */
package com.quadatec.futurehistory.mapping

interface ListMapper<I, O> : Mapper<I, O>
