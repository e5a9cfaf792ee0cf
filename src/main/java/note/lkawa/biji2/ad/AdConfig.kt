package note.lkawa.biji2.ad

object AdConfig {
    /** This build ships no ad SDK, so ads are off. */
    val adDisable = true

    fun getAdAppId(): String = ""
}
