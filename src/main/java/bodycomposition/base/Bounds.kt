/*
 * An axis-aligned rectangle given by its min and max on x and y, with tests for containing points
 * or rectangles and for overlap.
 */
package bodycomposition.base

class Bounds(val minX:Double, val maxX:Double, val minY:Double, val maxY:Double) {

    val centerX = (minX + maxX)/2
    val centerY = (minY + maxY)/2

    fun contains(x:Double, y:Double):Boolean {
        // Edges count as inside: with 0..10 on x, x = 10 is contained.
        return minX <= x && x <= maxX && minY <= y && y <= maxY
    }

    fun contains(bounds: Bounds):Boolean {
        return bounds.minX >= minX && bounds.maxX <= maxX && bounds.minY >= minY && bounds.maxY <= maxY
    }

    fun contains(point: Point):Boolean {
        return contains(point.x, point.y)
    }

    fun intersects(minX:Double, maxX:Double, minY:Double, maxY:Double):Boolean {
        // Comparisons are strict, so rectangles that only share an edge, like 0..5 and 5..10, do
        // not intersect.
        return this.minX < maxX && minX < this.maxX && this.minY < maxY && minY < this.maxY
    }

    fun intersects(bounds: Bounds):Boolean {
        return intersects(bounds.minX, bounds.maxX, bounds.minY, bounds.maxY)
    }

}
