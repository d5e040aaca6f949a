/*
 * Logs in to a proxy on the local machine at port 6016 over a plain TCP socket. LoginProxy escapes
 * the four inputs into one UniMSG XML message, sends it, and reads the reply until the stream ends
 * or a complete message has arrived. It wraps that text in a Data element so that several UniMSG
 * replies form one XML document. RegisterStatus then reads the first Step element: only 100 gives
 * success (0), and every other value, as well as any socket or parse error, gives -1.
 */
package net.jaldanix.SDK;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HMLoginThread 
{
	private String tag = "HERMESPROXY";
	private Socket sock = null;
	private boolean isConnect = false;
	private String m_strLocalHost = "127.0.0.1";
	private int m_nPort = 6016;	
	
	private OutputStream out = null;
	private InputStream in = null;
	
	/**
	 * Holds the last reply, wrapped in Data, after LoginProxy returns; it is reset to empty at the
	 * start of each call.
	 */
	public String m_strRecvMsg = "";
	
	public HMLoginThread()
	{	}
	public int LoginProxy(String szDirSvr, String szDeviceName, String szHmsPwd, String szStaticPort) 
	{
		int HMInit = -1;
		// Each caller value goes through escapeXml so characters such as < or & stay text inside
		// their element; LocalPort is always 0 and LBInfo is always empty.
		String strSendMsg = "<UniMSG>" + "<CmdType>" + "4" + "</CmdType>" + "<RoleID>" + escapeXml(szDirSvr) + "</RoleID>" + "<RoleName>" + escapeXml(szDeviceName)
		        + "</RoleName>" + "<Pwd>" + escapeXml(szHmsPwd) + "</Pwd>" + "<StaticPort>" + escapeXml(szStaticPort) + "</StaticPort>"
		        + "<LocalPort>" + "0" + "</LocalPort>" + "<LBInfo>" + "" + "</LBInfo>" + "</UniMSG>";		
		m_strRecvMsg = "";
		try
		{ 
	        int len;
			sock = new Socket(m_strLocalHost, m_nPort);
			out = sock.getOutputStream();
			in = sock.getInputStream();
			if(sock.isConnected() == true)
			{
		        //	定义一个byte数组存读出来的数据
		        //	因为接收服务器多个包信息，所以定义0x1000个字节进行拼接
				
				out.write(strSendMsg.getBytes());
		        byte[] data = new byte[0x1000];
		        len = in.read(data, 0, 0x1000);
		        
	        	// The loop stops when read returns -1, or when nothing more is buffered and the
	        	// collected text ends with the closing UniMSG tag; a reply that never ends that
	        	// way is read until the proxy closes the socket.
	        	while (len != -1) 
		        {
		        	
		        	String recvString = new String(data, 0, len);
		            m_strRecvMsg += recvString;                //存放到string中
		            //	查看服务器读取数据是否读完
		            if(in.available() <= 0 && m_strRecvMsg.trim().endsWith("</UniMSG>")) {
		            	//	完成读取
		            	break;
		            }
		            len = in.read(data, 0, 0x1000);
		        }
			}
	        
	        sock.close();
	        out.close();
	        in.close();		            

		    // Wrapping gives the text a single root, since two concatenated UniMSG messages would
		    // not parse as one document.
		    m_strRecvMsg = "<Data>" + m_strRecvMsg + "</Data>";
         	
         	HMInit = RegisterStatus(m_strRecvMsg);
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (sock != null) sock.close();
			}
			catch (IOException e)
			{
			}
		}
		return HMInit;
	}

	/**
	 * Replaces the five XML special characters with entities and returns null for null; for
	 * example a"b becomes a&quot;b.
	 */
	static String escapeXml(String s)
	{
		if (s == null)
		{
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	private int RegisterStatus(String strRecvMsg) 
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setExpandEntityReferences(false);
		try 
		{
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(strRecvMsg));
			Document doc = db.parse(is); 
			// Only the first Step element is checked; if it is missing or empty the result is -1.
			NodeList nodes = doc.getElementsByTagName("Step");
			Element el = (Element) nodes.item(0); 
			if (el == null || el.getFirstChild() == null) return -1;
			String szStep = el.getFirstChild().getNodeValue();
			// 101 and 102 return -1, the same result as an unrecognised step.
			if(szStep.compareTo("100") == 0)
			{ 
				return 0;
			}
			else if(szStep.compareTo("101") == 0)
			{
				return -1;
			}
			else if(szStep.compareTo("102") == 0)
			{
				return -1;
			}
		} 
		catch (ParserConfigurationException e) 
		{
			
		} 
		catch (SAXException e) 
		{
			
		} 
		catch (IOException e) 
		{
			
		} 
		return -1;
	}

}
