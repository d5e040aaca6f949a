/*
 * SAX handler that turns a server directory listing into the owner's folder list, file list and
 * absolute server path. Folders and Files elements switch the current section, each Line adds its
 * trimmed text to that section's list, and SourcePath sets m_szABSServerPath. When the document
 * ends, m_nCmdType, set by the caller before parsing, decides the next step: 0 tells the owner's
 * callback the directory is ready, 1 starts downloading the listed files, and other values do
 * nothing.
 */
package net.jaldanix.SDK;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class ServerDirectoryHandler  implements ContentHandler
{
	
	private libUniFileTransfer m_pMain;
	private StringBuffer m_buf;
	/**
	 * Empty until a Folders or Files element starts, so Line elements before either section are
	 * ignored.
	 */
	private String m_szLevel;
	private String m_szCurrFileSize;
	//下载文件 = 1, 获取远程目录 = 0
	public int m_nCmdType;
	public void SetParam(libUniFileTransfer pMain)
	{ 
		m_pMain = pMain; 
	}
	
	@Override
	public void setDocumentLocator(Locator locator) { }

	@Override
	public void startDocument() throws SAXException {
		m_pMain.m_lstFolders.clear();
		m_pMain.m_lstFiles.clear();
		m_szLevel = "";
		m_buf = new StringBuffer();
	}

	@Override
	public void endDocument() throws SAXException {
		if (m_nCmdType == 0)
		{
			//通知服务器目录
			m_pMain.m_pCallBack.OnParserServerDirectory();
		}
		else
		if (m_nCmdType == 1)
		{	
			//下载文件
			m_pMain.DownloadFiles();
		}
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) {
		
	}

	@Override
	public void endPrefixMapping(String prefix) {

	}

	@Override
	public void startElement(String namespaceURI,
			String localName, String fullName, Attributes attributes) 
			throws SAXException {
		if (fullName.compareTo("Folders") == 0 || fullName.compareTo("Files") == 0)
		{
			m_szLevel = fullName;
		}
		//获取文件大小
		String szValue = attributes.getValue(0);
		// getValue(0) reads only the first attribute of each element, whatever its name; an
		// element without attributes leaves the last size in place.
		if (szValue != null)
		{
			m_szCurrFileSize = szValue;
		}
	}

	@Override
	public void endElement(String namespaceURI,
			String localName, String fullName) throws SAXException {
		if (fullName.compareTo("Line") == 0)
		{
			if (m_szLevel.compareTo("Folders") == 0)
			{
				m_pMain.m_lstFolders.add(m_buf.toString().trim());
			}
			else
			if (m_szLevel.compareTo("Files") == 0)
			{
				// For <Line size="42">a.txt</Line> under Files this records path a.txt with length
				// "42"; the length stays a string.
				JFileInfo pFileInfo = new JFileInfo();
				pFileInfo.m_szFilePath = m_buf.toString().trim();
				pFileInfo.m_szFileLength = m_szCurrFileSize;				
				m_pMain.m_lstFiles.add(pFileInfo);
			}
		}	
		else
		if (fullName.compareTo("SourcePath") == 0)
		{
			//解析服务器源路径
			m_pMain.m_szABSServerPath = m_buf.toString().trim();
		}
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
