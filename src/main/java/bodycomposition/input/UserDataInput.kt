/*
 * Wraps an x and y pair of Doubles as a Point, passing both straight to its constructor.
 */
package bodycomposition.input

import bodycomposition.base.Point

class UserDataInput : Point {

    constructor(x: Double, y: Double) : super(x, y)

}
