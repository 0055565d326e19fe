/*
 * Declares a marker interface that extends ReflectElement and adds no members of its own.
 */
package reflect

interface SettableProperty : ReflectElement
