/*
 * Carries out the FileSystem jobs on the server as WebDAV requests. Each job asks the factory for
 * a fresh EFTCommand, sets any headers and calls execute(). Listing and info send PROPFIND and
 * turn the XML multistatus reply into FileInfo items. Rename and copy send MOVE and COPY with a
 * Destination header that holds an absolute URL. The factory must already hold the configuration,
 * because every command reads it when it is created.
 */
package seltavio.eft.jclient.http;

import seltavio.eft.jclient.core.EFTArrayList;
import seltavio.eft.jclient.core.EFTFactory;
import seltavio.eft.jclient.core.FileInfo;
import seltavio.eft.jclient.core.FileSystem;
import seltavio.eft.jclient.http.builtin.EFTCommand;

import java.io.StringReader;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import jfileupload.transfer.client.core.ClientException;

import org.apache.commons.httpclient.util.DateUtil;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The server's files, through WebDAV requests run by EFTCommand.
 */
public class RemoteFileSystem implements FileSystem 
{
	private final static Log log = LogFactory.getLog(RemoteFileSystem.class);
	
	/**
	 * Namespace URI of the WebDAV elements. Parsing is namespace-aware, so tags match by this URI
	 * and their local name, whatever prefix the server uses.
	 */
	private static final String DAV = "DAV:";
	
	private EFTFactory factory = null;
	
	public RemoteFileSystem(EFTFactory factory)
	{
		this.factory = factory;
	}
	
	public List listDirectory(String uri) throws ClientException
	{
		// Depth 1 returns the folder and its direct children; info() sends Depth 0, which returns
		// only the target.
		List list = propfind(uri, "1");
		// The first entry is the folder itself.
		list.remove(0);
		return list;
	}
	
	public FileInfo info(String uri) throws ClientException
	{
		return (FileInfo)propfind(uri, "0").get(0);
	}
	
	public void rename(String oldfile, String newfile) throws ClientException
	{
		runWithDestination("MOVE", oldfile, newfile);
	}
	
	public void copyFile(String oldfile, String newfile) throws ClientException
	{
		runWithDestination("COPY", oldfile, newfile);
	}
	
	/**
	 * The server deletes a folder with all its contents.
	 */
	public void delete(String uri, boolean force) throws ClientException
	{
		factory.getCommandTransferController("DELETE", uri).execute();
	}
	
	public void makeDirectory(String uri) throws ClientException
	{
		factory.getCommandTransferController("MKCOL", uri).execute();
	}
	
	private void runWithDestination(String method, String source, String target) throws ClientException
	{
		EFTCommand command = factory.getCommandTransferController(method, source);
		// Destination must be an absolute URL, so the target path is encoded and resolved against
		// the server URL.
		command.setRequestHeader("Destination", command.getAbsoluteURL(target));
		command.execute();
	}
	
	/**
	 * The entries of the server's multistatus answer, in its order.
	 */
	private List propfind(String uri, String depth) throws ClientException
	{
		EFTCommand command = factory.getCommandTransferController("PROPFIND", uri);
		command.setRequestHeader("Depth", depth);
		// execute() has already thrown on any non-2xx status, so the body here is the multistatus
		// XML.
		String body = (String)command.execute();
		
		List list = new EFTArrayList();
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			NodeList responses = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(body)))
				.getElementsByTagNameNS(DAV, "response");
			for (int i = 0; i < responses.getLength(); i++)
			{
				Element response = (Element)responses.item(i);
				// The href is percent-encoded; decoding it with the command's encoding gives back
				// a plain path such as "/a b".
				String path = URIUtil.decode(text(response, "href"), command.getEncoding());
				String name = text(response, "displayname");
				if (name == null)
					name = path.substring(path.lastIndexOf('/', path.length() - 2) + 1);
				String length = text(response, "getcontentlength");
				String modified = text(response, "getlastmodified");
				Date date = (modified == null) ? null : DateUtil.parseDate(modified);
				// An entry is a folder when its properties hold a collection element; a folder, or
				// an entry without a length, gets size 0.
				boolean folder = response.getElementsByTagNameNS(DAV, "collection").getLength() > 0;
				list.add(new FileInfo(name, path, folder, (folder || length == null) ? 0 : Long.parseLong(length),
					(date == null) ? 0 : date.getTime()));
			}
		}
		catch (Exception ex)
		{
			// Any parse, date or number failure is logged and becomes CANNOTGETINFO with the
			// requested uri.
			log.error(ex);
			throw new ClientException("CANNOTGETINFO", uri);
		}
		return list;
	}
	
	private static String text(Element parent, String tag)
	{
		NodeList nodes = parent.getElementsByTagNameNS(DAV, tag);
		// Returns the trimmed text of the first matching descendant, or null when there is none,
		// which callers read as a missing property.
		return (nodes.getLength() == 0) ? null : nodes.item(0).getTextContent().trim();
	}
}
