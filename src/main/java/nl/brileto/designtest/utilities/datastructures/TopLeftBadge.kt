package nl.brileto.designtest.utilities.datastructures

/** The count on the top-left menu button, posted sticky on the EventBus. */
class TopLeftBadge(val label: Int)
