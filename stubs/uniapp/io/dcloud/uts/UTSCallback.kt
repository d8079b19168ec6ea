/*
 * Stand-in for the uni-app runtime's callback into JavaScript: the host hands one in and receives
 * what invoke is given. fnJS is where a plug-in keeps its Kotlin wrapper of the callback.
 */
package io.dcloud.uts

abstract class UTSCallback {
    var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?): Any?
}
