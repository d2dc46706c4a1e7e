package nl.brileto.designtest.utilities.datastructures

import nl.brileto.designtest.structure.Link

/** An action for the page that comes to the front, e.g. ("CURRENT_PAGE", the link to run). */
class PageAction(val action: String, val link: Link)
