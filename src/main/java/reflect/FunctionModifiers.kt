package reflect

/**
 * Checks a function's declaration status in Kotlin source code: external, infix, inline, operator
 * and suspend.
 *
 * @param R The function's return type.
 */
interface FunctionModifiers<R> : CallableRef<R>, Function<R> {
  /**
   * Each reports a modifier as written on the Kotlin source declaration.
   */
  fun isExternal(): Boolean
  fun isInfix(): Boolean
  fun isInline(): Boolean
  fun isOperator(): Boolean
  override fun isSuspend(): Boolean
}
