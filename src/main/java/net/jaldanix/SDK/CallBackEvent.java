/*
 * Listener the SDK calls when a server directory or printer list is parsed, and on file progress.
 */
package net.jaldanix.SDK;

public interface CallBackEvent
{
	public void OnParserServerDirectory();
	public void OnProcessReport(String szSrcFile, int nTotalSize, int nCurrOffset);
	public void OnQueryPrinters();
}
