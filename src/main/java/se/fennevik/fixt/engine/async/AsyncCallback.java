package se.fennevik.fixt.engine.async;

/**An interface used by {@link FixtService} to make operations on it
 * asynchronous.
 *
 */
public interface AsyncCallback<E extends ComEvent, T extends Throwable>{
	
	/**called when the current operation was successfully completed
	 * @param evt the result or side effect of the operation, if any
	 */
	void onSuccess(E evt);
	
	/**called when the current operation generated an error
	 * @param error the error that occured
	 */
	void onError(T error);
}
