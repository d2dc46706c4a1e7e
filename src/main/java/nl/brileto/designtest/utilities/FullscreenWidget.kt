package nl.brileto.designtest.utilities

/**
 * Marks a widget that fills the page's height (the interactive map): its layout's root is
 * match_parent, so its row takes the whole list height.
 */
interface FullscreenWidget
