/*
 * Immutable description of a button: text, optional left and right icon names, font size, colors,
 * and border width, color and radius. By default it has a grey background, black text and no
 * border.
 */
package nl.brileto.designtest.extensions

import nl.brileto.designtest.utilities.AppColor

data class ButtonObject(val text: String,
                        val leftIcon: String? = null,
                        val rightIcon: String? = null,
                        val fontSize: Float? = null,
                        val backgroundColor: AppColor = AppColor.grey(),
                        val textColor: AppColor = AppColor.black(),
                        val borderWidth: Int = 0,
                        val borderColor: AppColor = AppColor.black(),
                        val borderRadius: Int = 0)
