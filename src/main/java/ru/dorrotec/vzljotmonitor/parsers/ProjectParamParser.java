/*
 * Collects the attributes of every project element into a map from attribute local name to string
 * value, one map per element in document order. getCollection returns that list; all other SAX
 * events are ignored.
 */
package ru.dorrotec.vzljotmonitor.parsers;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProjectParamParser extends DefaultHandler {
    private ArrayList<HashMap<String, Object>> mResult = new ArrayList<HashMap<String, Object>>();

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attrs) throws SAXException {

		if (localName.equals("project")){
			HashMap<String, Object> hsItem = new HashMap<String, Object>();
			int attributeCount = attrs.getLength();
			for(int i = 0; i < attributeCount; i++)
				hsItem.put(attrs.getLocalName(i), attrs.getValue(i));
			// A project element with no attributes adds nothing, so the list may stay empty.
			if(!hsItem.isEmpty())
				mResult.add(hsItem);
		}
	}

	public ArrayList<HashMap<String, Object>> getCollection(){
		return mResult;
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		
	}

	@Override
	public void startDocument() throws SAXException {
		
	}

	@Override
	public void endDocument() throws SAXException {
		
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		
	}
	
}
