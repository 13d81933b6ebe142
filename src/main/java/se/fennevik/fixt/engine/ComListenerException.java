package se.fennevik.fixt.engine;

/**Exception wrapper used to signal exceptions thrown by user code. An instance
 * of this exception class will be thrown by {@link Com#run} if a
 * {@link ComListener} implementation throws an exception.
 */
public class ComListenerException extends RuntimeException{

	/**
	 * The cause is attached with initCause, which getCause then returns. The message stays null
	 * because the no-argument super constructor is used.
	 */
	public ComListenerException(RuntimeException cause){
		initCause(cause);
	}
}
