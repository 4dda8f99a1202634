// Stand-in of the outside social graph SDK (no registry serves it): an error answer of the graph.
package com.social.graph.client;

/**
 * getDetail joins the type and the message as "type: message".
 */
public class GraphException extends Exception {
	private final String type;

	public GraphException(String type, String message) {
		super(message);
		this.type = type;
	}

	public String getDetail() {
		return type + ": " + getMessage();
	}
}
