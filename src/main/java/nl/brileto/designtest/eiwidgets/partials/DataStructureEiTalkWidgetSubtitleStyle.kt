/*
 * Builds the subtitle style for a node from the node's own text color, with text size 12 and a
 * margin and left padding of 3.
 */
package nl.brileto.designtest.eiwidgets.partials

import nl.brileto.designtest.structure.Node
import nl.brileto.designtest.utilities.AppColor
import nl.brileto.designtest.utilities.WidgetStyle

internal object DataStructureEiTalkWidgetSubtitleStyle: (Node) -> WidgetStyle {
    override fun invoke(node: Node): WidgetStyle {
        return WidgetStyle(
                color = AppColor.textColor(node),
                textSize = 12,
                margin = 3,
                paddingLeft = 3
        )
    }
}
