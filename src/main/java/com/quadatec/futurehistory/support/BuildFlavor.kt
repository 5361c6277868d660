package com.quadatec.futurehistory.support

import com.quadatec.futurehistory.BuildConfig

object BuildFlavor {
    /**
     * The dev flavor also counts as main, so isMainFlavor and isDevFlavor can both be true.
     */
    @JvmStatic
    val isMainFlavor: Boolean
        get() = BuildConfig.FLAVOR == "futureHistory" || BuildConfig.FLAVOR == "futureHistoryDev"

    /**
     * True for every other flavor, including flavors not checked in this object.
     */
    @JvmStatic
    val isNotMainFlavor: Boolean
        get() = !isMainFlavor

    @JvmStatic
    val isEifelFlavor: Boolean
        get() = BuildConfig.FLAVOR == "eifel"

    @JvmStatic
    val isMathildenhoeheFlavor: Boolean
        get() = BuildConfig.FLAVOR == "mathildenhoehe"

    @JvmStatic
    val isMozartFlavor: Boolean
        get() = BuildConfig.FLAVOR == "mozart"

    @JvmStatic
    val isFreiburgFlavor: Boolean
        get() = BuildConfig.FLAVOR == "freiburg2020"

    @JvmStatic
    val isEsocFlavor: Boolean
        get() = BuildConfig.FLAVOR == "esoc"

    @JvmStatic
    val isDevFlavor: Boolean
        get() = BuildConfig.FLAVOR == "futureHistoryDev"
}
