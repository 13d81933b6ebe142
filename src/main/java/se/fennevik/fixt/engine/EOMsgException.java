package se.fennevik.fixt.engine;

import se.fennevik.fast.io.FastCodecException;

/**Exception signalling end of current message.
 */
public class EOMsgException extends FastCodecException{

	public EOMsgException(String msg){
		super(msg);
	}

	/**
	 * Uses a fixed message, for callers that have no detail to add.
	 */
	public EOMsgException(){
		super("End of message boundary reached");
	}
}
