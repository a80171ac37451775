package com.adobe.ucf;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Creates a .ucf package.
 */
public final class UCFPackager extends Packager
{
	/**
	 * Sets the namespace of the package
	 * @param namespace the package namespace
	 */
	public void setMetaInfNamespace(String namespace)
	{
		// The namespace can be set only once.
		if (m_metaInfNamespace != null)
			throw new IllegalStateException("META-INF namespace already set");
		m_metaInfNamespace = namespace;
	}
	
	/**
	 * Adds a file as META-INF data.  The path of the file in the package is
	 * calculated by relativizing source against root.
	 * @param source relative to root
	 * @param root the directory the package path is relative to
	 * @see java.net.URI#relativize
	 */
	public void addMetaInfSourceWithRoot(File source, File root)
	{
		String path;
		
		// If source is not under root, relativize returns source's URI unchanged. Its absolute
		// path is then rejected by the "/" check below.
		path = root.toURI().relativize(source.toURI()).getPath();
		
		addMetaInfSourceWithPath(source, path);
	}
	
	/**
	 * Adds a file as META-INF data.
	 * @param source the file to add
	 * @param path the relative package path for the source
	 */
	public void addMetaInfSourceWithPath(File source, String path)
	{
		if (!source.isFile())
			throw new IllegalArgumentException("File does not exist: " + source.getPath());
		
		if (path.startsWith("/"))
			throw new IllegalArgumentException("absolute path");
		
		// check for duplicate keys
		if (m_metaInfSources.containsKey(path))
		{
			File other = (File)m_metaInfSources.get(path);
			throw new IllegalArgumentException("Files \"" + other.getPath() + "\" and \"" + source.getPath() + "\" have conflicting package paths");
		}
		
		m_metaInfSources.put(path, source);
	}
	
	public void createPackage() throws Exception
	{		
		final String MIMETYPE = "application/vnd.adobe.air-ucf-package+zip";
		
		// Order is mimetype first, then META-INF files, then application files. The signature is
		// finalized last, before close.
		getStream().addMimeTypeFile(MIMETYPE, true);
		
		for (Iterator i = m_metaInfSources.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry e = (Map.Entry)i.next();
			File file = (File)e.getValue();
			String path = (String)e.getKey();
			
			getStream().addFile(file, "META-INF/" + m_metaInfNamespace + "/" + path, true);
		}
		
		for (Iterator i = getSources().entrySet().iterator(); i.hasNext();)
		{
			Map.Entry e = (Map.Entry)i.next();
			File file = (File)e.getValue();
			String path = (String)e.getKey();
			
			getStream().addFile(file, path, true);
		}
		
		getStream().finalizeSig();
		getStream().close();
		
		renameOutput();
	}
	
	/**
	 * Case-insensitive keys, so paths differing only in case are rejected as duplicates. Entries
	 * are written in case-insensitive sorted order.
	 */
	private SortedMap m_metaInfSources = new TreeMap(String.CASE_INSENSITIVE_ORDER);
	private String m_metaInfNamespace;
}
