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

    /**
     * The compass AR screen is offered in the main app (and its dev build).
     */
    @JvmStatic
    @get:JvmName("hasArExperience")
    val hasArExperience: Boolean
        get() = isMainFlavor

    /**
     * The single-tour app hides its tours button, so the drawer header's triple tap is the way to
     * the tour list there; it also shows its bundled info page instead of a feedback e-mail.
     */
    @JvmStatic
    val isHeaderShortcutFlavor: Boolean
        get() = isEsocFlavor

    @JvmStatic
    val isInfoPageFlavor: Boolean
        get() = isEsocFlavor

    /**
     * The regional apps link to their partners' own legal pages (full URLs in their resources).
     */
    @JvmStatic
    val isExternalLegalFlavor: Boolean
        get() = isEifelFlavor || isMathildenhoeheFlavor || isMozartFlavor || isFreiburgFlavor

    /**
     * Feedback e-mails also go to the partner's support address.
     */
    @JvmStatic
    val isContactFlavor: Boolean
        get() = isEifelFlavor

    /**
     * The regional apps cover a small area with all their sights loaded from their tours: the map
     * starts framing all sights, and their dense markers cluster at a shorter distance (50 dp).
     */
    @JvmStatic
    @get:JvmName("showsAllSightsOnStart")
    val showsAllSightsOnStart: Boolean
        get() = isNotMainFlavor

    @JvmStatic
    @get:JvmName("usesTunedClustering")
    val usesTunedClustering: Boolean
        get() = isNotMainFlavor
}
