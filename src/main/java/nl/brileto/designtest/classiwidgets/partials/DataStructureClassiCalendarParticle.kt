package nl.brileto.designtest.classiwidgets.partials

import org.json.JSONObject

/**
 * One item of a week ("calendar_particles" of a week answer); ClassiCalendarItemWidget reads it.
 */
class DataStructureClassiCalendarParticle(val obj: JSONObject)
