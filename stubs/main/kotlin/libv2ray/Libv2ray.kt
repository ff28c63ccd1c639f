// Stand-in for the gomobile binding `libv2ray` (libv2ray.aar, the Xray proxy core; served by no
// registry): entry points as NexusVpnService calls them.
package libv2ray

object Libv2ray {
    /** The real core looks for its geo data files under envPath; the stand-in needs none. */
    @JvmStatic fun initCoreEnv(envPath: String, key: String) {}

    @JvmStatic fun newCoreController(cb: CoreCallbackHandler): CoreController = CoreController(cb)
}

/** Stand-in for the binding's callback interface; gomobile maps Go `int` to Long. */
interface CoreCallbackHandler {
    fun startup(): Long
    fun shutdown(): Long
    fun onEmitStatus(status: Long, message: String?): Long
}
