// Stand-in of the outside social graph SDK (no registry serves it): a dialog or sign-in that failed.
package com.social.graph.client;

/**
 * Carries only a message, with no cause.
 */
public class DialogException extends Exception {
	public DialogException(String message) {
		super(message);
	}
}
