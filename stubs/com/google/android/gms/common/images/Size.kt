// Stand-in for Play services' com.google.android.gms.common.images.Size (camera device not available here).
package com.google.android.gms.common.images

class Size(val width: Int, val height: Int)
