/*
 * One server file entry: its name and its length as decimal text.
 */
package net.jaldanix.SDK;

public class JFileInfo
{
	public String m_szFilePath;
	public String m_szFileLength;
}
