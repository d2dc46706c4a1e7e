package nl.brileto.designtest.utilities.events

import nl.brileto.designtest.structure.Link

/** Posted by a push that opens its link at once. */
class DirectOpenBroadcast(val link: Link)
