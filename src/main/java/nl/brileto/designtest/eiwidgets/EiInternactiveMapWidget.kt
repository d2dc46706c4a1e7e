/*
 * Loads the image at the widget data's URL, draws every shape's filled polygon, outline and label
 * onto a mutable copy, and shows the result in a zoomable view. Shape coordinates are percentages
 * of the image width and height, so drawing, zooming and tap handling all multiply or divide by
 * the bitmap size over 100. Once the image is shown, the view animates toward highlighted shapes
 * after a 300 ms delay. Taps are mapped from screen coordinates back to percentages through the
 * view's matrix, then tested against each shape's bounding box to open a bottom sheet.
 */
package nl.brileto.designtest.eiwidgets

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.support.design.widget.BottomSheetDialog
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget

import nl.brileto.designtest.R
import nl.brileto.designtest.eiwidgets.partials.DataStructureEiInteractiveMapCoordinate
import nl.brileto.designtest.eiwidgets.partials.DataStructureEiInteractiveMapShape
import nl.brileto.designtest.eiwidgets.partials.DataStructureEiInternactiveMapWidget
import nl.brileto.designtest.elements.ZoomageView
import nl.brileto.designtest.extensions.convertSptoPixels
import nl.brileto.designtest.extensions.inflate
import nl.brileto.designtest.structure.Node
import nl.brileto.designtest.structure.Widget
import nl.brileto.designtest.utilities.AlmaLog
import nl.brileto.designtest.utilities.AppColor
import nl.brileto.designtest.utilities.FullscreenWidget

import org.json.JSONObject

// deze klas, de EiInternactiveMapWidget
// die implementerd de FullscreenWidget interface
class EiInternactiveMapWidget(val obj: JSONObject, parent: Node?) : Widget(obj, parent), FullscreenWidget {

    override fun viewResourceIdentifier() = R.layout.ei_internactive_map_widget
    val data = DataStructureEiInternactiveMapWidget(obj)

    override fun configureView(view: View) {
        // Stops a scrolling parent from taking over pan and zoom gestures. Returning false leaves
        // the event for ZoomageView to handle itself.
        view.findViewById<ZoomageView>(R.id.myZoomageView)
            .setOnTouchListener { _, _ ->
                view.parent?.requestDisallowInterceptTouchEvent(true)
                false
            }

        view.findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
       Glide.with(activity)
                .load(data.url)
                .asBitmap()
                .into(object : SimpleTarget<Bitmap>() {
                    // On failure the spinner is hidden and an alert shows the exception's message,
                    // or fallback text when there is none.
                    override fun onLoadFailed(e: java.lang.Exception?, errorDrawable: Drawable?) {
                        super.onLoadFailed(e, errorDrawable)
                        view.findViewById<ProgressBar>(R.id.progress).setVisibility(View.GONE)
                        val alertDialogBuilder = AlertDialog.Builder(view.getContext())
                        alertDialogBuilder.setMessage(e?.localizedMessage ?: "Could not load image")
                        alertDialogBuilder.show()

                    }
                    override fun onResourceReady(bitmap: Bitmap?, glideAnimation: GlideAnimation<in Bitmap>?) {
                        // A null bitmap returns before hiding the spinner, so the spinner stays
                        // visible.
                        if (bitmap ==  null) return
                        view.findViewById<ProgressBar>(R.id.progress).setVisibility(View.GONE)

                        // A Canvas can only draw into a mutable bitmap, so shapes go onto a
                        // mutable copy rather than onto the loaded bitmap.
                        val newBitmapToDrawShapesOnto: Bitmap = bitmap.copy(bitmap.config, true)
                        drawShapesOnBitmap(bitmap.width.toFloat(), bitmap.height.toFloat(), newBitmapToDrawShapesOnto)

                        val bitmapDrawable = BitmapDrawable(view.resources, newBitmapToDrawShapesOnto)
                        view.findViewById<ZoomageView>(R.id.myZoomageView)
                            .setImageDrawable(bitmapDrawable)

                        // These are the source bitmap's pixel dimensions. They are reused both for
                        // zooming and for turning taps into percentages.
                        val size = Pair(bitmap.width.toDouble(), bitmap.height.toDouble())

                        // The zoom runs later on the view's queue rather than straight after the
                        // drawable is set.
                        view.findViewById<ZoomageView>(R.id.myZoomageView).postDelayed({
                            zoomIntoHighlighedShapes(size, view)
                        }, 300)

                        view.findViewById<ZoomageView>(R.id.myZoomageView)
                            .setOnClickCallback { matrix, motionEvent ->
                                val relativeClickCoordinates = rayTraceClickLocation(matrix, motionEvent, size.first, size.second)
                                checkClickLocation(relativeClickCoordinates.first, relativeClickCoordinates.second, view)
                            }
                    }
                })
    }

    /**
     * For each highlighted shape, builds a matrix that maps the shape's padded pixel box onto the
     * whole view. The matrix is then handed to the view's animation. For example, on a 1000 px
     * wide bitmap, minx 20 and maxx 40 become 200 to 400 px, widened to 190 to 410 px. A null size
     * throws through the !! operator.
     */
    internal fun zoomIntoHighlighedShapes(size: Pair<Double, Double>?, view: View) {
        val scaleXToPixels = { scaleX: Double ->
            size!!.first.div(100).times(scaleX).toFloat()
        }
        val scaleYToPixels = { scaleY: Double ->
            size!!.second.div(100).times(scaleY).toFloat()
        }
        val highlightedShapes = data.shapes.filter { it.highlight }
        // The padding is in bitmap pixels, not percent.
        val padding = 10

        for (shape in highlightedShapes) {
            val bounds = Bounds(shape.polygonCoordinates)

            val matrix = Matrix()
            // CENTER scales uniformly so the entire box fits inside the view, centred, even when
            // the box and view aspect ratios differ.
            matrix.setRectToRect(RectF(scaleXToPixels(bounds.minx).minus(padding), scaleYToPixels(bounds.miny).minus(padding), scaleXToPixels(bounds.maxx).plus(padding), scaleYToPixels(bounds.maxy).plus(padding)), RectF(0f, 0f, view.width.times(1f), view.height.times(1f)), Matrix.ScaleToFit.CENTER)
            view.findViewById<ZoomageView>(R.id.myZoomageView).animateScaleAndTranslationToMatrix(
                matrix,
                300
            )
            AlmaLog.d("HIGHLIGHT " + bounds + " " + size + " " + view.width + "x" + view.height + " " + matrix)
        }
    }


    /**
     * This is the axis-aligned box around a polygon, in percent units. An empty coordinate list
     * makes min()!! throw.
     */
    class Bounds(list: List<DataStructureEiInteractiveMapCoordinate>) {
        val xs = list.map { it.x }
        val ys = list.map { it.y }
        val minx = xs.min()!!
        val maxx = xs.max()!!
        val miny = ys.min()!!
        val maxy = ys.max()!!
    }

    /**
     * The hit test uses each shape's bounding box, not its polygon outline. Every shape whose box
     * contains the point gets openPopup, so overlapping boxes can open several sheets. For
     * example, a tap at (30, 50) hits a box spanning 20 to 40 by 45 to 60.
     */
    internal fun checkClickLocation(x: Double, y: Double, view: View) {
        data.shapes.forEachIndexed { index, shape ->
            val bounds = Bounds(shape.polygonCoordinates)
            if ((x >= bounds.minx) && ((x <= bounds.maxx)
                        && ((y >=  bounds.miny) && (y <= bounds.maxy)))) {
                openPopup(view, data.shapes[index])
            }}

        }

    private fun openPopup(view: View, item: DataStructureEiInteractiveMapShape) {
        // A shape with no title, no description and no link opens nothing.
        if (!isNotEmpty(item))return

        // The sheet is built inside a post to the view's queue, not directly in the click
        // callback.
        view.findViewById<ZoomageView>(R.id.myZoomageView).post {
            val dialog = BottomSheetDialog(view.getContext())
            val _view = view.context.inflate(R.layout.interactive_map_bottomsheet)

            _view.findViewById<TextView>(R.id.title).text = item.title
            _view.findViewById<TextView>(R.id.description).text = item.description
            // Blank fields are hidden rather than shown as empty rows.
            if (item.title.isBlank()) _view.findViewById<TextView>(R.id.title).visibility = View.GONE
            if (item.description.isBlank()) _view.findViewById<TextView>(R.id.description).visibility =
                View.GONE

            // The button only gets text and a click handler when the link is defined. The text is
            // the widget's buttonTitle, or the default string when that is blank.
            if (item.link.isDefined()) {
                val text = if (!data.buttonTitle.isBlank()) {
                    data.buttonTitle
                } else view.context.getString(R.string.app_go_to_page)
                _view.findViewById<Button>(R.id.continue_button).text = text

                _view.findViewById<Button>(R.id.continue_button).setOnClickListener {
                    // The sheet is dismissed before openLink runs.
                    dialog.dismiss()
                    AlmaLog.d("ZOOOMING")
                    openLink(item.link)
                }

            }
            dialog.setContentView(_view)
            dialog.show()
        }
    }

    /**
     * Inverts the view's scale and translation to find the tapped bitmap pixel, then expresses it
     * as a percent of the bitmap size. Skew and rotation entries are ignored. For example, with
     * scale 2, transX -100 and a tap at x 300: (100 + 300) / 2 = 200 px. On a 1000 px wide bitmap
     * that is 20%.
     */
    internal fun rayTraceClickLocation(matrix: FloatArray, event: MotionEvent, width: Double, height: Double): Pair<Double, Double> {
        val x: Double = ((-matrix[Matrix.MTRANS_X] / matrix[Matrix.MSCALE_X]) + (event.x / matrix[Matrix.MSCALE_X])).toDouble() / width * 100
        val y: Double = ((-matrix[Matrix.MTRANS_Y] / matrix[Matrix.MSCALE_Y]) + (event.y / matrix[Matrix.MSCALE_Y])).toDouble() / height * 100
        return Pair(x, y)
    }

    internal fun drawShapesOnBitmap(width: Float, height: Float, newBitmapToDrawShapesOnto: Bitmap)  {
        val canvas = Canvas(newBitmapToDrawShapesOnto)
        data.shapes.forEachIndexed({ index: Int, it ->
            val fillAlphaColor = AppColor(it.backgroundColor?.toInt() ?: Color.parseColor("#99ff0000"))
            val borderAlphaColor = AppColor(it.borderColor?.toInt() ?: Color.RED)
            fillAlphaColor.setAlpha((255 * 0.3).toInt())
            borderAlphaColor.setAlpha((255 * 0.7).toInt())

            val path = Path().apply {
                // With even-odd filling, regions that a self-intersecting outline covers twice are
                // left unfilled.
                fillType = Path.FillType.EVEN_ODD
                for (i in it.polygonCoordinates.indices) {
                    val coordinate = it.polygonCoordinates[i]
                    val x = width.div(100).times(coordinate.x)
                    val y = height.div(100).times(coordinate.y)
                    // The first vertex starts the path and each later one adds an edge.
                    // path.close() then joins the last vertex back to the first.
                    if (i == 0)
                        this.moveTo(x.toFloat(), y.toFloat())
                    else this.lineTo(x.toFloat(), y.toFloat())
                }
            }
            path.close()


            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = fillAlphaColor.toInt()
                style = Paint.Style.FILL
                isAntiAlias = true
            }
            canvas.drawPath(path, paint)

            val polylinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                strokeWidth = 2f
                color = borderAlphaColor.toInt()
                style = Paint.Style.STROKE
                isAntiAlias = true
            }
            canvas.drawPath(path, polylinePaint)


            // The label anchor is the plain mean of the vertices in percent. This differs from the
            // polygon's area centroid when vertices are unevenly spaced.
            val textX = it.polygonCoordinates.map{ it.x  }.average().toFloat()
            val textY = it.polygonCoordinates.map{ it.y  }.average().toFloat()
            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // The text size is 12 sp when an activity exists, otherwise a fixed 30 px.
                textSize = activity?.convertSptoPixels(12f) ?: 30f
                color = it.borderColor?.toInt() ?: Color.WHITE
                style = Paint.Style.FILL
                isAntiAlias = true
            }

            val textBounds = Rect()
            textPaint.getTextBounds(it.label, 0, it.label.length, textBounds)

            // Subtracting half the text width centres the label horizontally. Adding half its
            // height moves the baseline down, so the glyphs sit roughly centred on the anchor.
            canvas.drawText(it.label, width.div(100).times(textX).minus(textBounds.width().div(2f)),
                height.div(100).times(textY).plus(textBounds.height().div(2f)), textPaint)
        })
    }

    /**
     * A shape counts as non-empty when it has any title text, any description text, or a defined
     * link.
     */
    private fun isNotEmpty(shape: DataStructureEiInteractiveMapShape): Boolean {
        return shape.title.length > 0 || shape.description.length > 0 || shape.link.isDefined()
    }
}
