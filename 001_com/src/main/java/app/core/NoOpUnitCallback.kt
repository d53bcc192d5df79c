/*
 * Shared do-nothing () -> Unit, used as launchSafely's completion callback.
 */
package app.core

object NoOpUnitCallback : () -> Unit {
    override fun invoke() {}
}
