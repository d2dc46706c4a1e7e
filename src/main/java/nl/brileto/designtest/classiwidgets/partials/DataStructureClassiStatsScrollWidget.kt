/*
 * Parses a stats row: every entry of "items" becomes a typed particle chosen by its "type", and
 * the list keeps the JSON order. The particle classes share the title and colour from the open
 * base class, and each one adds the single value its view needs. Values missing from the JSON read
 * as 0 or the default given beside them.
 */
package nl.brileto.designtest.classiwidgets.partials

import nl.brileto.designtest.extensions.getJSONObjectArray
import nl.brileto.designtest.extensions.getStringWithDefault
import nl.brileto.designtest.extensions.optColor
import nl.brileto.designtest.utilities.AppColor
import org.json.JSONObject

/**
 * A row of statistics ("items"); each item's "type" (amount, currency, icon, number, percentage)
 * picks its particle. Every particle has a title and an optional colour for its value.
 */
class DataStructureClassiStatsScrollWidget(val obj: JSONObject) {
    /** Items of an unknown type stay JSONObjects, which the widget shows as "Unknown". */
    val statsItems: List<Any> = obj.getJSONObjectArray("items").map {
        // optString gives "" for a missing type, which falls to the else branch, so code reading
        // the list must check each entry's class.
        when (it.optString("type")) {
            "amount" -> DataStructureClassiStatsAmountParticle(it)
            "currency" -> DataStructureClassiStatsCurrencyParticle(it)
            "icon" -> DataStructureClassiStatsIconParticle(it)
            "number" -> DataStructureClassiStatsNumberParticle(it)
            "percentage" -> DataStructureClassiStatsPercentageParticle(it)
            else -> it
        }
    }
}

/**
 * Base of all particle types; the view builders read title and color through it.
 */
open class DataStructureClassiStatsParticle(obj: JSONObject) {
    val title = obj.getStringWithDefault("title", "")
    /** null: the widget's text colour. */
    val color: AppColor? = obj.optColor("color")
}

/** amount of total, e.g. 3 / 10 (total 0 shows the amount alone). */
class DataStructureClassiStatsAmountParticle(obj: JSONObject) : DataStructureClassiStatsParticle(obj) {
    /**
     * optInt cuts fractions, so both are whole numbers; a total of 0 means there is no total.
     */
    val amount = obj.optInt("amount", 0)
    val total = obj.optInt("total", 0)
}

/** A money value, shown with two decimals after the currency sign. */
class DataStructureClassiStatsCurrencyParticle(obj: JSONObject) : DataStructureClassiStatsParticle(obj) {
    val amount = obj.optDouble("amount", 0.0)
    val currency = obj.getStringWithDefault("currency", "€")
}

class DataStructureClassiStatsIconParticle(obj: JSONObject) : DataStructureClassiStatsParticle(obj) {
    val icon = obj.getStringWithDefault("icon", "md-star")
}

class DataStructureClassiStatsNumberParticle(obj: JSONObject) : DataStructureClassiStatsParticle(obj) {
    val number = obj.optDouble("number", 0.0)
}

/** percentage 0 - 100, shown as text and as a bar. */
class DataStructureClassiStatsPercentageParticle(obj: JSONObject) : DataStructureClassiStatsParticle(obj) {
    val percentage = obj.optDouble("percentage", 0.0)
}
