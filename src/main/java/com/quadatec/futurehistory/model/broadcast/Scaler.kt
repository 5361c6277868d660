/*
 * Offers a stateless helper that multiplies an integer by seven.
 */
package com.quadatec.futurehistory.model.broadcast

class Scaler {

    companion object {

        fun scale(value: Int) = value * 7
    }
}
