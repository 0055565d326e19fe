/*
 * Stores items in a region quadtree keyed by each item's position and answers rectangular range
 * queries. insert and remove ignore points outside the root bounds, then descend through the child
 * chosen by comparing the point with each node's center. A leaf keeps a set of items. It splits
 * into four equal quadrants once it holds more than MAX_ELEMENTS items while shallower than
 * MAX_DEPTH, and pushes its items down. search visits only nodes whose bounds intersect the query.
 * An item's position must not change while it is stored, because remove finds it again by its
 * current position.
 */
package spatial

import bodycomposition.base.Bounds
import bodycomposition.base.Point

/**
 * depth counts levels below the root and limits further splitting.
 */
class QuadTree<T : QuadTree.Item>(
    private val mBounds: Bounds,
    private val depth: Int = 0,
) {
    /**
     * Provides the position of an item stored in the tree.
     */
    interface Item {
        fun position(): Point
    }

    /**
     * If this is still a leaf, contains the items in this quadtree node.
     */
    private var items: MutableSet<T>? = null

    /**
     * If this node has been split, this list will not be null and will contain all four children in
     * the following order:
     * - Top Left
     * - Top Right
     * - Bottom Left
     * - Bottom Right
     */
    private var children: MutableList<QuadTree<T>>? = null

    /**
     * Builds a root at depth 0. The arguments are passed to Bounds in the order minX, maxX, minY,
     * maxY.
     */
    constructor(minX: Double, maxX: Double, minY: Double, maxY: Double) : this(Bounds(minX, maxX, minY, maxY), 0)

    fun insert(item: T) {
        val point = item.position()
        if (mBounds.contains(point.x, point.y)) {
            insertAt(point.x, point.y, item)
        }
    }

    fun clear() {
        // Dropping children discards every item stored below this node. A leaf's set is emptied
        // but kept for reuse.
        children = null
        items?.clear()
    }

    private fun insertAt(x: Double, y: Double, item: T) {
        val currentChildren = children
        if (currentChildren != null) {
            // Points exactly on a center line go to the higher half. With center (5, 5), the point
            // (5, 2) goes to child 1 and (2, 5) goes to child 2.
            if (y < mBounds.centerY) {
                if (x < mBounds.centerX) {
                    currentChildren[0].insertAt(x, y, item)
                } else {
                    currentChildren[1].insertAt(x, y, item)
                }
            } else {
                if (x < mBounds.centerX) {
                    currentChildren[2].insertAt(x, y, item)
                } else {
                    currentChildren[3].insertAt(x, y, item)
                }
            }
        } else {
            // The leaf set is created on first insert. Because it is a set, an item equal to one
            // already stored is not added twice.
            val currentItems = items ?: mutableSetOf<T>().also {
                items = it
            }
            currentItems.add(item)

            // Split this leaf once it holds too many items, unless the maximum depth has been reached
            if (currentItems.size > MAX_ELEMENTS && depth < MAX_DEPTH) {
                // With MAX_ELEMENTS at 50, the 51st item triggers the split. At depth 40 a leaf
                // grows without limit.
                split()
            }
        }
    }

    private fun removeAt(x: Double, y: Double, item: T): Boolean {
        val currentChildren = children
        if (currentChildren != null) {
            return if (y < mBounds.centerY) {
                if (x < mBounds.centerX) {
                    currentChildren[0].removeAt(x, y, item)
                } else {
                    currentChildren[1].removeAt(x, y, item)
                }
            } else {
                if (x < mBounds.centerX) {
                    currentChildren[2].removeAt(x, y, item)
                } else {
                    currentChildren[3].removeAt(x, y, item)
                }
            }
        } else {
            // A leaf that never received an item has a null set and reports false.
            return items?.remove(item) ?: false
        }
    }

    fun remove(item: T): Boolean {
        val point = item.position()
        if (mBounds.contains(point.x, point.y)) {
            return removeAt(point.x, point.y, item)
        } else {
            return false
        }
    }

    fun search(searchBounds: Bounds): Collection<T> {
        val collection = mutableListOf<T>()
        collectWithin(searchBounds, collection)
        return collection
    }

    private fun collectWithin(searchBounds: Bounds, collection: MutableCollection<T>) {
        if (mBounds.intersects(searchBounds)) {
            val currentChildren = children
            val currentItems = items
            if (currentChildren != null) {
                for (child in currentChildren) {
                    child.collectWithin(searchBounds, collection)
                }
            } else if (currentItems != null) {
                // If the query encloses this whole node, every item is added without checking its
                // position.
                if (searchBounds.contains(mBounds)) {
                    collection.addAll(currentItems)
                } else {
                    for (item in currentItems) {
                        if (searchBounds.contains(item.position())) {
                            collection.add(item)
                        }
                    }
                }
            }
        }
    }

    private fun split() {
        // Create the children
        val newChildren = ArrayList<QuadTree<T>>(4)
        // children is assigned before the items are reinserted, so the insertAt calls below route
        // into the new quadrants instead of back into this leaf.
        children = newChildren
        newChildren.add(
            QuadTree(Bounds(mBounds.minX, mBounds.centerX, mBounds.minY, mBounds.centerY), depth + 1)
        )
        newChildren.add(
            QuadTree(Bounds(mBounds.centerX, mBounds.maxX, mBounds.minY, mBounds.centerY), depth + 1)
        )
        newChildren.add(
            QuadTree(Bounds(mBounds.minX, mBounds.centerX, mBounds.centerY, mBounds.maxY), depth + 1)
        )
        newChildren.add(
            QuadTree(Bounds(mBounds.centerX, mBounds.maxX, mBounds.centerY, mBounds.maxY), depth + 1)
        )

        // Save the current list of items and null it out
        val currentItems = items
        // Once items is null, this node no longer acts as a leaf.
        items = null
        if (currentItems != null) {
            for (item in currentItems) {
                val point = item.position()
                // If all items fall into one quadrant, that child immediately holds 51 items and
                // splits again, repeating until depth 40.
                insertAt(point.x, point.y, item)
            }
        }
    }

    companion object {
        private const val MAX_ELEMENTS = 50
        private const val MAX_DEPTH = 40
    }
}
