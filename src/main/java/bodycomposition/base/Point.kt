/*
 * An immutable 2D point with value equality on x and y. equals requires the exact same runtime
 * class, so a subclass instance never equals a plain Point with the same coordinates. hashCode
 * combines the two Double hashes.
 */
package bodycomposition.base

open class Point (val x: Double, val y: Double) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if(javaClass != other?.javaClass) return false

        other as Point

        if (x != other.x) return false
        if (y != other.y) return false

        return true
    }

    override fun hashCode(): Int {
        var result = x.hashCode()
        result = 31 * result + y.hashCode()
        return result
    }

    override fun toString(): String {
        return "Point(x=$x, y=$y)"
    }

}
