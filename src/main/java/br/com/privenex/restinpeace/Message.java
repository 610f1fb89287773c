/*
 * Immutable pair of a message text and its Severity. Both are fixed at construction and have no
 * setters.
 */
package br.com.privenex.restinpeace;

/**
 * Represents a framework-wide message.
 * 
 */
public class Message {

	private String text;
	private Messages.Severity severity;

	public Message(String text, Messages.Severity severity) {
		super();
		this.text = text;
		this.severity = severity;
	}

	public String getText() {
		return text;
	}

	public Messages.Severity getSeverity() {
		return severity;
	}

}
