package nl.brileto.designtest.utilities.events

/**
 * Posted by a push that must not show while the app is in front: a resumed MainActivity invokes
 * the callback.
 */
class CheckIfAppIsOnlineBroadcast(val callback: () -> Unit)
