package reflect

/**
 * Provides a typed reference to a Java Class.
 *
 * @param T The class type for the reference.
 */
interface TypedClassRef<T> : DeclarationContainer, ReflectElement {
  /** Returns `true` if [value] is an instance of the referenced class. */
  fun isInstance(value: Any?): Boolean
  /**
   * Returns the fully-qualified type of the class represented by this reference (ex: "java.lang.Object")
   */
  fun getTypeName(): String
  /**
   * Returns the simple name of the class represented by this reference (ex: "String").
   */
  fun getSimpleName(): String
  /**
   * Returns a hash code value for the class represented by this reference.
   */
  override fun hashCode(): Int
}
