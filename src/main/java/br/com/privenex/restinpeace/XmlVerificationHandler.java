/*
 * SAX handler that records problems in a list instead of stopping at them. It collects recoverable
 * and fatal parse errors, plus its own rule violations: an action element without a selector
 * attribute, and a script element with any attribute. Violations carry the element name and
 * position 0, 0. XmlVerificationFilter reads the live list after parsing.
 */
package br.com.privenex.restinpeace;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlVerificationHandler extends DefaultHandler {

	/**
	 * The capacity is only a starting size; the list grows as needed.
	 */
	private List<SAXParseException> exceptions = new ArrayList<SAXParseException>(100);
	
	public List<SAXParseException> getExceptions() {
		return this.exceptions;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Matches the exact qualified name, so a prefixed name such as "hl:action" is not checked.
		if(qName.equals("action")) {
			if(attributes.getIndex("selector") == -1) {
				this.exceptions.add(new SAXParseException(
						"The 'action' element must have one attribute named 'selector'.",
						qName, null, 0, 0));
			}
		} else if (qName.equals("script")) {
			// Any attribute at all counts as a violation.
			if(attributes.getLength() != 0) {
				this.exceptions.add(new SAXParseException(
						"The 'script' element does not allow attributes.",
						qName, null, 0, 0));
			}
		} else if (qName.equals("engine")) {
			//no validations for the 'engine' element
		}
		super.startElement(uri, localName, qName, attributes);
	}

	@Override
	public void error(SAXParseException e) throws SAXException {
		// Not rethrowing lets parsing go on, so later problems are also collected.
		this.exceptions.add(e);
	}

	@Override
	public void fatalError(SAXParseException e) throws SAXException {
		this.exceptions.add(e);
	}

}
