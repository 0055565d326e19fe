package app.scheduling

import launching.Launcher
import launching.Token
import app.tracing.RunnableScheduler
import java.util.concurrent.TimeUnit

/**
 *  Runs the launcher for a token once a delay has passed, unless the token
 *  is cancelled before.
 *
 *  @param runnableScheduler The scheduler that is used to post and cancel the delayed runnables.
 *  @param launcher  The Launcher that is called for the tokens.
 */
class TokenScheduler @JvmOverloads constructor(
	private val runnableScheduler: RunnableScheduler,
	private val launcher: Launcher,
	/** The delay, in milliseconds, before the launcher is called for a token */
	private val delayMillis: Long = TimeUnit.MINUTES.toMillis(90),
) {
	private val lock = Any()
	/**
	 * Guarded by lock. Holds the runnable posted for each token, so cancel can hand that same
	 * instance to the scheduler.
	 */
	private val pending = mutableMapOf<Token, Runnable>()

	/**
	 *  Cancels the pending runnable for the given token.
	 */
	fun cancel(token: Token) {
		val runnable: Runnable?
		synchronized(lock) {
			runnable = pending.remove(token)
		}
		// The scheduler is called after the lock is released. A token with no pending runnable is
		// ignored.
		runnable?.let { runnableScheduler.cancelRunnable(it) }
	}

	/**
	 *  Schedules a delayed launcher call for the specified token, replacing one still pending for it.
	 */
	fun schedule(token: Token) {
		val runnable = Runnable { launcher.launch(token, 3) }
		val previous: Runnable?
		synchronized(lock) {
			previous = pending.put(token, runnable)
		}
		previous?.let { runnableScheduler.cancelRunnable(it) }
		this.runnableScheduler.postDelayed(delayMillis, runnable)
	}
}
