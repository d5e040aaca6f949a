/*
 * SAX handler that collects printer names. It empties the owner's m_lstPrinter when a document
 * starts, adds the trimmed text of each PrinterName element, and calls the owner's OnQueryPrinters
 * callback when the document ends. SetParam must be called before parsing, since the start and end
 * events use the owner object.
 */
package net.jaldanix.SDK;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class PrinterHandler implements ContentHandler 
{
	
	private libUniFileTransfer m_Main;
	private StringBuffer m_buf;
	
	public void SetParam(libUniFileTransfer pMain)	{ m_Main = pMain; }
	
	@Override
	public void setDocumentLocator(Locator locator) {	}

	@Override
	public void startDocument() throws SAXException {
		m_Main.m_lstPrinter.clear();
		m_buf = new StringBuffer();
	}

	@Override
	public void endDocument() throws SAXException {
		m_Main.m_pCallBack.OnQueryPrinters();
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) {

	}

	@Override
	public void endPrefixMapping(String prefix) {

	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String fullName, Attributes attributes) throws SAXException {

	}

	@Override
	public void endElement(String namespaceURI, String localName,
			String fullName) throws SAXException {
		if (fullName.compareTo("PrinterName") == 0)
		{
			m_Main.m_lstPrinter.add(m_buf.toString().trim());
		}
		// The buffer is cleared at every closing tag, so each name holds only the text seen since
		// the previous closing tag; <PrinterName> P1 </PrinterName> adds "P1".
		m_buf.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		m_buf.append(ch, start, length);
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {

	}

	@Override
	public void processingInstruction(String target, String data)
			throws SAXException {

	}

	@Override
	public void skippedEntity(String name) throws SAXException {
		
	}
	
}
