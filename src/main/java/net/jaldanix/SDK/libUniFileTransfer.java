/*
 * Wraps native file-transfer, printing and proxy-login routines in an Android Application
 * subclass, and builds the XML messages those routines consume. An upload walks the caller's local
 * files and fills folder and file XML fragments, a list of local paths and a byte total. It then
 * asks the server for free space, sends an upload request and uploads one file at a time. A
 * download sends a request whose XML reply is parsed by a SAX handler that holds this object, and
 * DownloadFiles then checks local space, creates folders and fetches each entry in m_lstFiles.
 * InitSDK must run before any transfer method, because it creates the lists they fill, and
 * m_pCallBack must be set first because progress is reported through it.
 */
package net.jaldanix.SDK;

import android.app.Application;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class libUniFileTransfer extends Application
{
    
	// Native function <Start>
    private native void CreateClient();
    private native void ReleaseClient();   
    private native int  LoginViaIP(String szIP, int nPort, String szUserID, String szPwd);
    private native String QueryServerDirectory( String szTargetPath );
    private native int  RequestUpload( String szXML );
    private native int  FileUpload( String szFilePath );
    /**
     * Returns the server's XML reply; DownloadServerFiles treats an empty string as failure.
     */
    private native String RequestDownLoad( String szXML );
    private native int  FileDownLoad( String szFilePath, String szFileSize );
    private native int  StartFileDownLoad( String szXML );
    private native int  BreakFileTransfer();
    private native int  DeleteServerObj( String szXML );
    private native String  MD5Encode( String szPwd );
    private native String  GetPrinter();
    private native String  SubmitHermes(String szHostAddr, String szUserId, String szPassword, int nHostPort, String szSRId, String szSRPassword, String szDRId, String szDRName);

    /**
     * StartHermesProxy passes the directory server name and then the three port strings and the
     * last port string, in that order.
     */
    private native int      StartServer( String szServerInfo, String szRemoteSvrPort, String szLocalPort, String szLocalPort1, String szLocalPort2);
    private native boolean  StopServer();
    private native int      PrintFile( String szFileName, String szFilePath, int nFileLength, String szDeviceName );
    private native int      CheckServerDiskFreeSpace( String szXML );
    // Native function <End>

	static
	{
		try
		{
			// If a library fails to load, the error is swallowed and any later loads in this block
			// are skipped; the first call to a native method that is not linked then throws
			// UnsatisfiedLinkError.
			System.loadLibrary("Hermes");
			System.loadLibrary("FoldersTransport");
			System.loadLibrary("HermesProxy");
		}
		catch(UnsatisfiedLinkError e)
		{
            
		}
	}
	
	/**
	 * Local root: it is the SourcePath of an upload, the TargetPath of a download and the prefix
	 * of every downloaded file and folder path.
	 */
	private String m_szClientPath   = "/sdcard"; 
	/**
	 * The Java literal is a single backslash, used as the server root until SetServerPath changes
	 * it.
	 */
	private String m_szServerPath   = "\\";
	/**
	 * XML fragments that each compose call rebuilds; during an upload the recursive
	 * ParserDirectory appends to both of them.
	 */
	private String m_szFolders;
	private String m_szFiles;
	/**
	 * Set for each top-level upload item before its walk, so that TransformFolderPath can turn the
	 * absolute paths under it into names that start with the item's own name.
	 */
	private String m_szFolderPath;
	private String m_szFolderName;
	
	private HMLoginThread m_pLoginThread = null;
	private ServerDirectoryHandler m_pSvrDirHandle = null;
	private String m_szHmsDirSvr = "dirsvr.example";
	
	/**
	 * These four port strings go to StartServer together with m_szHmsDirSvr.
	 */
	private String m_szHmsDirSvrPort = "8200";
	private String m_szHmsDirSvrPort2 = "80";
	private String m_szHmsLSPort = "6016";
	private String m_szHmsUpnpPort = "0";

	private PrinterHandler m_pPrinterHandle = null;
	
	public CallBackEvent m_pCallBack = null;
	
	/**
	 * Holds the caller's list reference itself, so changes the caller makes later show up here.
	 */
	private List<File> m_lstObjFiles;
	
	public List<String> m_lstPrinter;
	public List<String> m_lstFolders; // for download only
	public List<JFileInfo> m_lstFiles;

	/**
	 * Local absolute paths of the non-empty files found by the upload walk, in walk order;
	 * UploadFiles sends them in this order.
	 */
	private List<String>    m_lstszFilesName;
	/**
	 * The server-side names the caller passed to DownloadServerFiles or DeleteServerFiles, read by
	 * the compose methods.
	 */
	private List<String>    m_lstFileObjs;
    private List<String>    m_lstFolderObjs;
    /**
     * Read only as the SourcePath of the start-download message; this class never assigns it.
     */
    public String           m_szABSServerPath;
    /**
     * Becomes true only after StartServer returns 0, and StopHermesProxy clears it.
     */
    private boolean         m_bHermesProxyLanuch = false;    
    /**
     * DownloadFiles sets this to 0 on success, -1 on failure or -3 when local space is short, and
     * DownloadServerFiles returns whatever value it holds after parsing.
     */
    private int             m_nDownloadStatus = 0;
    /**
     * Running byte total of the non-empty files found by the upload walk; UploadFiles resets it to
     * zero before each walk.
     */
    private long            m_nTotalSize = 0;
    
    /**
     * Calling this again replaces the lists with new empty ones, so any folders and files already
     * parsed are lost.
     */
    public void InitSDK()
	{
        m_lstFolders  = new ArrayList<String>();
        m_lstFiles    = new ArrayList<JFileInfo>();
        m_lstszFilesName = new ArrayList<String>();
		
	    CreateClient();
	}
	
	/**
	 * Releases the native client first and then stops the proxy; the launched flag is cleared even
	 * when StopServer reports failure.
	 */
	public void ClearSDK()
	{
	    ReleaseClient();

        StopHermesProxy();
	}
	
	public int LoginIP( String szIP, int nPort, String szUserID, String szPwd )
	{
	    return LoginViaIP( szIP, nPort, szUserID, szPwd );
	}

    public void SetCallBack(CallBackEvent pEvent)
    {
    	m_pCallBack = pEvent;
    }
    
    public String EncodeMD5( String szPwd )
    {
    	return MD5Encode( szPwd );
    }
    
    
    
    /**
     * Deletes the contents depth-first and then the path itself, ignoring the result of each inner
     * delete. The return value only tells whether the path itself was removed. When listFiles
     * gives null, as it does for a plain file or an unreadable directory, the method returns true
     * at once and deletes nothing.
     */
    public static boolean deleteDirectory(File path)
    {
        if(path.exists())
        {
            File[] files = path.listFiles();

            if(files == null)
            {
                return true;
            }
            
            for(int i = 0; i < files.length; i++)
            {
                if(files[i].isDirectory())
                {
                    deleteDirectory(files[i]);
                }
                else
                {
                    files[i].delete();
                }
            }
        }
        
        return (path.delete());
    }
	
   
    /**
     * File.mkdir creates only one level, so the parent folder has to be made before its
     * HermesProxyLog child.
     */
    public static void CreateLogFolder()
    {
        String strPath = "/sdcard/jaldanix";
        
        File file = new  File(strPath);  // SD card directory
        
        if (!file.exists())
        {
            file.mkdir();
        }
        
        strPath += "/HermesProxyLog"; 
        file = new  File(strPath);  // SD card directory
        
        if (!file.exists())
        {
            file.mkdir();
        }
    }
    
	
	/**
	 * Returns 1 when the proxy fails to start, 2 when the proxy login fails, 3 when the submit
	 * reply is not an OK login, and 0 otherwise; each step runs only if the one before it
	 * succeeded.
	 */
	public int LoginHermes(String szHostAddr, String szUserId, String szPassword, int nHostPort, String szSRId, String szSRPassword, String szDRId, String szDRName, String szStaticPort )
	{
	    int nRet = 0;
	    String szRes;
	    
	    nRet = StartHermesProxy();
	    
	    if( nRet != 0 ) return 1;
	    
	    nRet = LoginProxy( szDRName, szSRPassword, szStaticPort );
	    if( nRet != 0 ) return 2;

	    szRes = SubmitHermes( szHostAddr, szUserId, szPassword, nHostPort, szSRId, szSRPassword, szDRId, szDRName );
	    // The reply must be at least 25 characters, and characters 8 to 24 (17 of them, the exact
	    // length of "<LOGIN>OK</LOGIN>") must match that text.
	    if( szRes.length() < 25 ) return 3;
	    szRes = szRes.substring(8, 25);
	    if( szRes.compareTo("<LOGIN>OK</LOGIN>") != 0 ) return 3;
	    return 0;	    
	}
	
	public void SetLocalPath( String szPath )
	{
		m_szClientPath = szPath;
	}
	
	public String GetLocalPath()
	{
		return m_szClientPath;
	}
	
	public void SetServerPath( String szPath )
	{
		m_szServerPath = szPath;
	}
	
	public String GetServerPath()
	{
		return m_szServerPath;
	}
	
	/**
	 * Always returns 0; the server listing reaches this object only through the handler during
	 * ParseXML with command type 0, and parse failures are swallowed.
	 */
	public int QueryServerDirectory()
	{
		int nRet = 0;
		String szXML = QueryServerDirectory( m_szServerPath );

		// Parse XML
		ParseXML( 0,szXML );
		
		return nRet;
	}
	
	/**
	 * Returns 0 without doing anything for a null or empty list. Returns -2 when the server
	 * reports too little space, the request status if the upload request fails, and the error code
	 * of the first file that fails to upload.
	 */
	public int UploadFiles( List<File> pFileList )
	{
	    int nRet = 0;
	    int i = 0;
		String szXML;
		String szFilePath;
		String szProcessType = "UploadFiles";
		int nError = 0;
		int nCount = 0;
		
		// Send upload Request
	    if( pFileList == null  )
	    {
	        return nRet;
	    }
	    
	    if( pFileList.size() <= 0 )
	    {
	        return nRet;
	    }

		m_nTotalSize = 0;
	    m_lstszFilesName.clear();
		m_lstObjFiles = pFileList;
		
		// The compose step has to run before the free-space check, because the walk it triggers is
		// what fills m_nTotalSize and m_lstszFilesName.
		szXML = ComposeUploadCommand();

	    // Check disk free space
	    if( CheckServerDiskFreeSpace() != 0 )
	    {
	        return -2; 
	    }
		
		// A non-zero request status is returned as it is, and no file is sent.
		nRet = RequestUpload( szXML );
		
		if( nRet == 0 )
		{
			nCount = m_lstszFilesName.size();
			
			if( nCount == 0 )
			{
				// When the walk found no non-empty files, the callback still runs once, with 0 of
				// 0.
				m_pCallBack.OnProcessReport( szProcessType, 0, 0 );
			}
			
			// Send files
			for( i = 0; i < nCount; i ++ )
			{
			    szFilePath = m_lstszFilesName.get( i );
				
			    if( !szFilePath.isEmpty() )
			    {
				    nError = FileUpload( szFilePath );
				    
				    if( nError != 0 )
				    {
				        Log.d( "Error", szFilePath + "upload error!" );
				        
				    	// Stops at the first failing file; the files before it have already been
				    	// sent.
				    	return nError;
				    }
				    
				    m_pCallBack.OnProcessReport( szProcessType, i + 1, nCount );
			    }
			}
		}
		
		return nRet;
	}
	
	/**
	 * Always returns 0. Each non-null entry is removed recursively, and failures are ignored.
	 */
	public int DeleteLocalFiles( List<File> pFileList )
	{
		int nRet = 0;
		File pFile;
		int i;
		
		if( pFileList == null )
		{
			return nRet;
		}
		

		if( pFileList.size() > 0 )
		{
			m_lstObjFiles = pFileList;
			
			// Delete All files
			for( i = 0; i < m_lstObjFiles.size(); i ++ )
			{
				pFile = m_lstObjFiles.get( i );
				
			    if( pFile != null )
			    {
				    DeleteDirectory( pFile );
			    }
			}
		}
		
		return nRet;
	}
	
	
	/**
	 * Returns 0 for null lists or when both lists are empty, -1 for an empty server reply, and
	 * otherwise the download status left after the reply is parsed with command type 1.
	 */
	public int DownloadServerFiles(List<String> plstFile,
			List<String> plstFolder) {
		int nRet = 0;
		String szXML = "";

		if( plstFile == null || plstFolder == null )
		{
		    return nRet;
		}
		
		if( plstFile.size() > 0 || plstFolder.size() > 0 )
		{
		    // Initial folder path for ComposeDownLoadCommand
			m_lstFileObjs = plstFile;
            m_lstFolderObjs = plstFolder;
			
			szXML = ComposeDownLoadCommand();

			szXML = RequestDownLoad( szXML );
			
			if( szXML.isEmpty() )
			{
			    nRet = -1;
			}
			else
			{
			    Log.d( "DownloadServerFiles", szXML );
			    
			    // Preset to -1, so the method returns -1 unless something that runs during parsing
			    // stores another value.
			    m_nDownloadStatus = -1;
			    ParseXML( 1, szXML );
			    
			    nRet = m_nDownloadStatus;
			}
		}
		
		return nRet;
	}
	
	/**
	 * Returns the native delete status unchanged; the lists are kept in fields for
	 * ComposeDeleteCommand to read.
	 */
	public int DeleteServerFiles( List<String> plstFile, List<String> plstFolder )
	{
		int nRet = 0;
		String szXML = "";

		m_lstFileObjs = plstFile;
		m_lstFolderObjs = plstFolder;

		// Delete All files
		szXML = ComposeDeleteCommand();

		nRet = DeleteServerObj( szXML );
		
		return nRet;
	}
	
	/**
	 * Creates the printer list on first use only; PrinterHandler receives this object and is the
	 * one that fills the list from the native XML.
	 */
	public void GetPrinters()
	{
		String szPrinters;

		if( m_lstPrinter == null )
		{
			m_lstPrinter = new ArrayList<String>();
		}
                
		szPrinters = GetPrinter();

		ParsePrintersXML( szPrinters );
	}
	
	/**
	 * Prints the files in order and stops at the first non-zero status, which it returns. Null
	 * entries are skipped but still reported as progress; a file whose print fails is not
	 * reported, because the loop breaks before the callback.
	 */
	public int PrintFiles( List<File> plstFile, String szPrinter )
	{
		int nRet = 0;
	
		File pFile;
		String szEncoding;
		String szFileName;
		String szFilePath;
		int nFileLength;
		
		Log.d( "PrintFiles", szPrinter );
		int i;
		for( i = 0; i < plstFile.size(); i ++ )
		{
			Log.d( "PrintFiles","1" );
			pFile = plstFile.get( i );
			Log.d( "PrintFiles","2" );
			if( pFile != null )
			{
            try
		    {
		        Log.d( "PrintFiles","3" );

		        szEncoding = System.getProperty("file.encoding");
		        // The name's bytes in the file.encoding charset are decoded as UTF-8; when that
		        // property is UTF-8, the strings come out unchanged.
		        szFileName = new String(pFile.getName().getBytes(szEncoding),"UTF-8");
		        szFilePath = new String(pFile.getPath().getBytes(szEncoding),"UTF-8");
		        nFileLength = (int)pFile.length();

		        // print through UNI function
		        nRet = PrintFile( szFileName, szFilePath, nFileLength, szPrinter ); // file name, file path, file size, printer device name

		    }
		    catch (Exception e)
		    {
		        // Any exception raised in this block is rethrown as this RuntimeException, and the
		        // original cause is not attached.
		        throw   new   RuntimeException("Unsupported   encoding   type.");
		    }
		    
		    if( nRet != 0 )
		    {
		    	break;
		    }
			}
		    
			 m_pCallBack.OnProcessReport( "PrintFiles", i + 1, plstFile.size() );
		}
	    
		return nRet;
	}
	
	public int StopFileTransfer()
	{
		return BreakFileTransfer();
	}

	/**
	 * One login thread object is created on first use and then reused for every later proxy login.
	 */
	private int LoginProxy(String szDeviceName, String szHmsPwd, String szStaticPort )
	{
	    if( m_pLoginThread == null )
	    {
	        m_pLoginThread = new HMLoginThread();
	    }
	    
	    return m_pLoginThread.LoginProxy( m_szHmsDirSvr, szDeviceName, szHmsPwd, szStaticPort );
	}
	
	/**
	 * Returns 0 without restarting once a start has succeeded; after a failed start the flag stays
	 * false, so the next call tries again.
	 */
	private int StartHermesProxy()
	{
	    int nRet = 0;
	    
	    if( m_bHermesProxyLanuch == true ) return 0;
	    
	    nRet = StartServer( m_szHmsDirSvr, m_szHmsDirSvrPort, m_szHmsDirSvrPort2, m_szHmsLSPort, m_szHmsUpnpPort  ); 
        if( nRet == 0 )
        {
            m_bHermesProxyLanuch = true;
        }
        
        return nRet;
	}

	private boolean StopHermesProxy()
    {
        m_bHermesProxyLanuch = false;
        
        return StopServer();
    }
	
	/**
	 * A parser is built for each call, but one handler is shared across calls. Its owner and
	 * command type are reset each time, because the same handler serves directory queries (0) and
	 * download replies (1).
	 */
	private void ParseXML(int nCmdType,String szXML )
	{
    	try
	    {	
	 	    // 建立SAXParserFactory
		    SAXParserFactory factory=SAXParserFactory.newInstance();
		    factory.setNamespaceAware(false);
		    factory.setValidating(false); 
		    // 建立SAXParser
            SAXParser parser=factory.newSAXParser();
            XMLReader reader=parser.getXMLReader();

            try
            {
                // Do not resolve external entities from the received XML
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch(SAXException e){}

            if( m_pSvrDirHandle == null )
			{
            	m_pSvrDirHandle = new ServerDirectoryHandler();
			}
            m_pSvrDirHandle.SetParam( this );
            m_pSvrDirHandle.m_nCmdType = nCmdType; 
	        reader.setContentHandler(m_pSvrDirHandle);
        	
            InputSource is=new InputSource(new StringReader(szXML));
            // IO, SAX and configuration errors are all swallowed, so callers cannot tell a
            // malformed reply from an empty one.
            reader.parse(is);
               
	    }
	    catch(IOException e){}
	    catch(SAXException e){}
	    catch(ParserConfigurationException e){}
	}
	
	/**
	 * Same parse setup as ParseXML, but it uses the printer handler, which has no command type.
	 */
	private void ParsePrintersXML( String szXML )
	{
    	try
	    {	
	 	    // 建立SAXParserFactory
		    SAXParserFactory factory = SAXParserFactory.newInstance();
		    factory.setNamespaceAware(false);
		    factory.setValidating(false); 
		    // 建立SAXParser
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();

            try
            {
                // Do not resolve external entities from the received XML
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch(SAXException e){}

            if( m_pPrinterHandle == null )
			{
            	m_pPrinterHandle = new PrinterHandler();
			}
            m_pPrinterHandle.SetParam( this );
            
	        reader.setContentHandler(m_pPrinterHandle);
            
        	
            InputSource is = new InputSource(new StringReader(szXML));
            reader.parse(is);
               
	    }
	    catch(IOException e){}
	    catch(SAXException e){}
	    catch(ParserConfigurationException e){}
	}
	
	/**
	 * Starts the folder and file fragments, runs ParserDirectory for each top-level item and joins
	 * the result into one UploadFiles message. Returns an empty string for an empty list.
	 */
	private String ComposeUploadCommand()
	{
	    String  szXML = "<UniMSG>";
	    File    pFile;
	    
		szXML += "<Command>UpLoadFiles</Command>";
		szXML += "<TargetPath>"+ HMLoginThread.escapeXml( m_szServerPath ) +"</TargetPath>";
		szXML += "<SourcePath>"+ HMLoginThread.escapeXml( m_szClientPath ) +"</SourcePath>";
		
		// Upload Folder
		if( !m_lstObjFiles.isEmpty() )
		{
			m_szFolders = "<Folders>";
			m_szFiles = "<Files>";
			
			for( int i = 0; i < m_lstObjFiles.size(); i ++ )
			{
			    pFile = m_lstObjFiles.get( i );
			    
			    if( pFile == null )
			    {
			        // The walk stops at the first null entry, so any items after it are left out.
			        break;
			    }
			    
			    m_szFolderName = pFile.getName();
			    m_szFolderPath = pFile.getPath();
			    
			    ParserDirectory( pFile.getPath() );
			}
			
			m_szFolders += "</Folders>";
			m_szFiles += "</Files>";
			
	        szXML += m_szFolders;
	        szXML += m_szFiles;
		
		    szXML += "</UniMSG>";
		
		    Log.d( "UniMSG", szXML );
		 
		    return szXML;
		}
		
		return "";
	}
	
	/**
	 * TotalSize is the m_nTotalSize left by the upload walk, so this message must be built after
	 * ComposeUploadCommand.
	 */
	private String ComposeCheckServerDiskFreeSpaceCommand()
	{
	    String szXML = "<UniMSG>";
	    
	    szXML += "<TotalSize>"+ String.valueOf( m_nTotalSize ) +"</TotalSize>";
	    szXML += "<TargetPath>"+ HMLoginThread.escapeXml( m_szServerPath ) +"</TargetPath>"; 
	    szXML += "<Command>CheckDiskFreeSpace</Command>";
	    szXML +=  "</UniMSG>"; 
	    
	    return szXML;
	}
	
	/**
	 * Returns -1 when the path does not exist or is neither listable nor a plain file, and 0
	 * otherwise. The results of the recursive calls are ignored.
	 */
	private int ParserDirectory( String szPath )
	{
	    int nRet = 0;
	    File    root = new File( szPath );
	    File[]  currentFiles;
	    String  szName;
	    
	    Log.d( "ParserDirectory", szPath );
	    
	    if( !root.exists() )
	    {
	        return -1;
	    }
	    
	    currentFiles = root.listFiles();

	    
	    if( currentFiles != null )
        {
    	for(int i=0;i<currentFiles.length;i++)
    	{	
    		if(currentFiles[i].isDirectory())
    		{	    
    			szName = HMLoginThread.escapeXml( TransformFolderPath( currentFiles[ i ].getPath() ) ); 
    			
    			m_szFolders += "<Line>"+ szName +"</Line>";
    			    			
    			// Folders are recorded before their contents, so a parent's Line always comes
    			// before its children's Lines.
    			ParserDirectory( currentFiles[ i ].getPath() + "/" );
    			
    		}
    		else if ( currentFiles[i].isFile() && currentFiles[i].length() != 0) // Only add non-empty files
    		{
    			szName = HMLoginThread.escapeXml( TransformFolderPath( currentFiles[ i ].getPath() ) );    // FolderName

    			m_szFiles += "<Line Size=\"" + currentFiles[i].length() + "\">";   // Add Filesize
    			m_szFiles += szName +"</Line>";
    			
    			// Only non-empty files are added here and to the total, so zero-length files are
    			// never uploaded.
    			m_lstszFilesName.add( currentFiles[i].getPath() );
    			m_nTotalSize +=  currentFiles[i].length();
    		}
    		
    	}

        }
	    else 
	    {
	        // listFiles returns null for a plain file, so a top-level item that is a single file
	        // is handled in this branch.
	        if (root.isFile())
	        {
	            if(root.length() == 0)
	            {
	                // Only add non-empty files
	                return 0;
	            }
	            
	            szName = HMLoginThread.escapeXml( TransformFolderPath( root.getPath() ) );
	            
	            m_szFiles += "<Line Size=\"" + root.length() + "\">";  // add Filesize
                m_szFiles += szName +"</Line>";  // Filename
	            
	            m_lstszFilesName.add( root.getPath() );
	            m_nTotalSize +=  root.length();
	        }
	        else
	        {
	            nRet = -1;
	        }
	    }

	    return nRet;
	}
	
	/**
	 * For example, with m_szFolderPath "/sdcard/docs" and m_szFolderName "docs", the path
	 * "/sdcard/docs/a/b.txt" becomes "docs/a/b.txt" and then "docs\a\b.txt".
	 */
	private String TransformFolderPath( String szPath )
	{
	    String szRet = szPath;
	    
	    int nIndex = szRet.indexOf( m_szFolderPath );
	    
	    szRet = szRet.substring( nIndex + m_szFolderPath.length() );
	    
	    szRet = m_szFolderName + szRet;
	    
	    if( szRet.substring( 0, 1 ).equals("/") )
	    {
            szRet = szRet.substring( 1, szRet.length()-1 );     
	    }
  
	    // Both arguments are regex and replacement escapes for one backslash, so each "/" becomes
	    // a single backslash.
	    return szRet.replaceAll("/", "\\\\"); 
	}
	
	/**
	 * Deletes depth-first and stops at the first failure, returning false then; it also returns
	 * false for a path that does not exist.
	 */
	private boolean DeleteDirectory( File dirFile )
    {
        boolean f = true;

        if( dirFile.isFile() && dirFile.exists() )
        {
            dirFile.delete();
        }
	    else if( dirFile.exists() && dirFile.isDirectory() )
	    {
	    	File[] files = dirFile.listFiles();
	    	
	    	for (int i = 0; files != null && i < files.length; i++)
	    	{
	    		if( files[i].isFile() )
	    		{
                    f = deleteFile( files[i] );
			
                    if (!f)
                        break;
	    		}
	    		else
	    		{
                    f = DeleteDirectory( files[i] );

                    if (!f)
                        break;
	    		}
	    	}

	    	if (!f)
                return false;

	    	if(!dirFile.delete())
	    	{
                return false;
	    	}
	    }
	    else
	    {
	    	return false;
	    }

        return true;
    }
	
	/**
	 * Returns true for null, and true after asking to delete an existing file whatever that delete
	 * reports; it returns false only for a missing or non-file path.
	 */
	private boolean deleteFile(File file)
	{
	    boolean bRet = false;

	    if(file==null)
	    {
	        bRet = true;
	    }
	    else
	    {
	    	Log.d( "deleteFile", file.getPath() );
	        if(file.isFile()&&file.exists())
	        {
	            file.delete();
	            bRet = true;
	        }
	    }
	    return bRet;
	}

	/**
	 * Reverses the upload roles: the target is the local path and the source is the server path.
	 */
	private String ComposeDownLoadCommand()
	{
		String szXML = "<UniMSG>";
		int i;

		szXML += "<Command>DownLoadFiles</Command>";
		szXML += "<TargetPath>"+ HMLoginThread.escapeXml( m_szClientPath ) +"</TargetPath>";
		szXML += "<SourcePath>"+ HMLoginThread.escapeXml( m_szServerPath ) +"</SourcePath>";
	
		// Init folders & files XML for download
		m_szFolders = "<Folders>";
		m_szFiles = "<Files>";
	
		for( i = 0; i < m_lstFolderObjs.size(); i ++ )
		{
			m_szFolders += "<Line>"+ HMLoginThread.escapeXml( m_lstFolderObjs.get( i ) ) +"</Line>";
		}
	
		for( i = 0; i < m_lstFileObjs.size(); i ++ )
		{
            m_szFiles += "<Line>"+ HMLoginThread.escapeXml( m_lstFileObjs.get( i ) ) +"</Line>";
		}
	
		m_szFolders += "</Folders>";
		m_szFiles += "</Files>";

		szXML += m_szFolders;
		szXML += m_szFiles;
		szXML += "</UniMSG>";
	
		return szXML;
	}
	
	/**
	 * Returns -3 when local space is short and -1 when the start request fails or any folder or
	 * file is rejected or fails. A failed file does not stop the loop, but a file name that climbs
	 * out of the local path does.
	 */
	public int DownloadFiles()
	{  
	    Log.d( "DownloadFiles", "Start" );
	    
	    int nIdx = 0;
	    boolean bOk = true;
	    int nRes = 0;
	    String szXML = "";
	    String szProcessType = "DownloadFiles";
	    
	    // Check disk free space
        if( CheckClientDiskFreeSpace() != 0 )
        {
        	m_nDownloadStatus = -3;
            return -3; 
        }

        Log.d( "DownloadFiles", "1" );
        szXML = ComposeStartDownloadCommand();

        if( StartFileDownLoad( szXML ) == 0 )
        { 
            Log.d( "DownloadFiles", "2" );
            
            // Create folders under local path
            for( nIdx = 0; nIdx < m_lstFolders.size(); nIdx ++ )
            {
                String szFolder = m_lstFolders.get( nIdx ).replaceAll("\\\\", "/");
                // Wrapping the name in slashes lets one check catch "..", "../x", "x/.." and
                // "a/../b"; for example "a\..\b" becomes "/a/../b/". A folder like this is
                // skipped, and the loop goes on.
                if( ("/" + szFolder + "/").contains("/../") )
                {
                    bOk = false;   // keep the server's folders inside the local path
                    continue;
                }
                szFolder = m_szClientPath + "/" + szFolder;
                
                File  file = new File( szFolder );  // folder path
                
                if( !file.exists() )
                {
                    file.mkdirs();
                }
            }
            
            
            Log.d( "DownloadFiles", "3" );
            
            // Download files
            int nCount = m_lstFiles.size();
            if( nCount == 0 )
            {
            	m_pCallBack.OnProcessReport( szProcessType, 0, 0 );
            }
            
            for( nIdx = 0; nIdx < m_lstFiles.size(); nIdx ++ )
            {
            	String szFile = m_lstFiles.get( nIdx ).m_szFilePath.replaceAll("\\\\", "/");
                if( ("/" + szFile + "/").contains("/../") )
                {
                    bOk = false;   // keep the server's files inside the local path
                    // Unlike the folder check, a file that climbs out ends the whole file loop.
                    break;
                }

                // Adds a "/" only when the local path does not end with one and the name does not
                // start with one; for example "/sdcard" and "x/y.txt" give "/sdcard/x/y.txt".
                if( m_szClientPath.substring( m_szClientPath.length()-1 ).compareTo("/") == 0 ||
                    szFile.substring(0, 1).compareTo("/") == 0 )
                {
                    szFile = m_szClientPath + szFile;
                }
                else
                {
                    szFile = m_szClientPath + "/" + szFile;
                }
                
                
                // Create folder if need
                String szPath = GetFolder( szFile );
                
                File  file = new File( szPath );  // SD card directory
                
                if( !file.exists() )
                {
                    file.mkdirs();
                }
                
                Log.d( "1", szFile );
                Log.d( "2", m_lstFiles.get( nIdx ).m_szFileLength );
                
                // save file to client
                nRes = FileDownLoad( szFile, m_lstFiles.get( nIdx ).m_szFileLength );
                
                if( nRes != 0 )
                {
                    bOk = false;
                }
                
                m_pCallBack.OnProcessReport( szProcessType, nIdx + 1, nCount );
            }
        }
        else
        {
            m_nDownloadStatus = -1;
        	return -1;
        }
        
        if( bOk == false )
        {
        	m_nDownloadStatus = -1;
            return -1;
        }
		
        m_nDownloadStatus = 0;

        return 0;
	}
	
    /**
     * Returns the text before the last "/", for example "/sdcard/a/b.txt" gives "/sdcard/a". A
     * name with no slash, or with a slash only at the start such as "/x.txt", gives "//".
     */
    private String GetFolder( String szFileName  )
    {
        String szDir = szFileName;

        int nBegin = 0;
        int nFound = -1;
        
        // Find the position of the last "/"
        while( nBegin > -1 )
        {
            nBegin = szDir.indexOf( "/", nBegin );
            
            if( nBegin > -1 )
            {
                nFound = nBegin;
              
                nBegin ++;
            }
            else if( nBegin == -1 )
            {
                break;
            }
        }
        
        if( nFound == -1 )
        {
            szDir = "//";
        }
        else
        {
            szDir = szDir.substring( 0, nFound );
            
            if( szDir.isEmpty() )
            {
                szDir = "//";
            }
        }
        
        return szDir;
    }
	
	private String ComposeDeleteCommand()
	{
		int i;
		// Only this message carries an XML declaration.
		String szXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><UniMSG><Command>DeleteFolder</Command>";

		szXML += "<TargetPath>"+ HMLoginThread.escapeXml( m_szServerPath ) +"</TargetPath>";

		szXML += "<Folders>";

		for( i = 0; i < m_lstFolderObjs.size(); i ++ )
		{
			szXML += "<Line>"+ HMLoginThread.escapeXml( m_lstFolderObjs.get( i ) ) +"</Line>";
		}

		szXML += "</Folders>";
		szXML += "<Files>";

		for( i = 0; i < m_lstFileObjs.size(); i ++ )
		{
			szXML += "<Line>"+ HMLoginThread.escapeXml( m_lstFileObjs.get( i ) ) +"</Line>";
		}

		szXML += "</Files>";
		szXML += "</UniMSG>";
		
		Log.d( "ComposeDeleteCommand", szXML );

		return szXML;
	}
	
	/**
	 * Sums the parsed file lengths into TotalSize; Long.parseLong throws NumberFormatException on
	 * a length that is not numeric.
	 */
	private String ComposeStartDownloadCommand()
	{
        String szRes = "";
        
        int    nCount = 0;
        int    nIdx = 0;
        
        JFileInfo pFileInfo;
        
        long    nTotalSize = 0;
        
        String szPath;
        
        szRes = "<UniMSG>";
        szRes += "<Command>StartDownLoadFiles</Command>";
        szRes += "<TargetPath>"+ HMLoginThread.escapeXml( m_szClientPath ) +"</TargetPath>";
        szRes += "<SourcePath>"+ HMLoginThread.escapeXml( m_szABSServerPath ) +"</SourcePath>";
        szRes += "<Folders>";
        
        for (nIdx = 0; nIdx < m_lstFolders.size(); nIdx ++)
        {
            szPath = m_lstFolders.get( nIdx );
            
            szRes += "<Line>"+ HMLoginThread.escapeXml( szPath ) +"</Line>";
        }
        
        szRes += "</Folders>";
        szRes += "<Files>";
        
        nCount = m_lstFiles.size();
        
        for (nIdx = 0; nIdx < nCount; nIdx ++)
        {
            pFileInfo = m_lstFiles.get( nIdx );
            
            if (pFileInfo != null)
            {
                nTotalSize +=  Long.parseLong( pFileInfo.m_szFileLength );
                
                szRes += "<Line Size=\"" + pFileInfo.m_szFileLength + "\">";   // Add Filesize
                szRes += HMLoginThread.escapeXml( pFileInfo.m_szFilePath );
                szRes += "</Line>";
            }
        }
        
        szRes += "</Files>";
        szRes += "<TotalSize>"+ String.valueOf( nTotalSize ) +"</TotalSize>";
        szRes += "</UniMSG>"; 
        
        return szRes;
     
	}
	
	private int CheckServerDiskFreeSpace() 
	{
	    int nRet = 0;
	    String szXML = ComposeCheckServerDiskFreeSpaceCommand();
	    
	    nRet = CheckServerDiskFreeSpace( szXML );
	    
	    return nRet;
	}
	
	/**
	 * Compares free space on external storage with the sum of the m_lstFiles lengths and returns
	 * -1 when the space is smaller. If the storage is not mounted, the free space counts as 0, so
	 * only a zero total passes.
	 */
	private int CheckClientDiskFreeSpace()
    {
        long nSDFreeSize = 0;
        long nTotalSize = 0;
        
        // Get client disk free space
        if( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) 
        {
            File  pathFile = Environment.getExternalStorageDirectory();
            StatFs statfs = new StatFs(pathFile.getPath()); 
            
            // Block size
            long nBlocSize = statfs.getBlockSize(); 
            
            // Free block size
            long nAvailaBlock = statfs.getAvailableBlocks(); 
    
            // For example, 1000 available blocks of 4096 bytes give 4,096,000 free bytes.
            nSDFreeSize = nAvailaBlock * nBlocSize; 
        }
        
        // Get total files size
        for( int i = 0; i < m_lstFiles.size(); i ++ )
        {
            JFileInfo pFileInfo = m_lstFiles.get( i );
            
            if( pFileInfo != null )
            {
                nTotalSize +=  Long.parseLong( pFileInfo.m_szFileLength );
            }
        }
        
        Log.e( "nSDFreeSize", String.valueOf( nSDFreeSize ) );
        Log.e( "nTotalSize", String.valueOf( nTotalSize ) );
        
        if( nSDFreeSize < nTotalSize )
        {   
            return -1;
        }
        
        return 0;
        
    }
	

}
