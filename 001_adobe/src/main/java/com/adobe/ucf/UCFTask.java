/*
 * Ant task that feeds ZIP file sets into a UCFPackager: nested metainf sets go to its META-INF
 * sources and the others to ordinary sources. The package is built only when some included file is
 * newer than destfile. addFilesets registers every included file and reports whether all were up
 * to date, and execute runs it for both lists before deciding.
 */
package com.adobe.ucf;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.ZipFileSet;
import org.apache.tools.ant.util.FileUtils;

/**
 * Ant task to create a .ucf file.
 */
public class UCFTask extends Task
{
	/**
	 * required unless metainf is omitted
	 * @param namespace
	 */
	public void setNamespace(String namespace)
	{
		m_namespace = namespace;
	}
	
	/**
	 * required
	 * @param dest .ucf file to create
	 */
	public void setDestfile(File dest)
	{
		m_dest = dest;
	}
	
	/**
	 * @param fileset of files to package
	 */
	public void addZipFileSet(ZipFileSet fileset)
	{
		m_filesets.add(fileset);
	}
	
	/**
	 * 0 or more
	 * @param fileset of files to package to META-INF
	 */
	public void addMetainf(ZipFileSet fileset)
	{
		m_metainfFilesets.add(fileset);
	}
	
	public void execute() throws BuildException
	{
		// error-check the parameters
		{
			if (m_dest == null)
				throw new BuildException("required attribute 'destfile' not set");
			
			// The namespace forms part of each META-INF entry path, so it is required only when
			// metainf sets exist.
			if (m_metainfFilesets.size() > 0 && m_namespace == null)
				throw new BuildException("must specified 'namespace' attribute when using <metainf>");
		}
		
		UCFPackager p = new UCFPackager();
		
		if (m_namespace != null)
			p.setMetaInfNamespace(m_namespace);
		
		boolean upToDate = true;
		
		try {
			// Both addFilesets calls below run even after upToDate turns false, because &= always
			// evaluates its right side, so every file is registered and checked.
			p.setOutput(m_dest);
			
			// metainf
			upToDate &= addFilesets(p, m_metainfFilesets, true);
			
			// app files
			upToDate &= addFilesets(p, m_filesets, false);
			
			// With no included files at all, upToDate stays true and no package is built.
			if (!upToDate)
				p.createPackage();
		}
		catch (IOException ex)
		{
			// IOExceptions are reported with a fixed message; other exceptions, caught next, carry
			// their own message.
			throw new BuildException("could not create output file");
		}
		catch (Exception ex)
		{
			throw new BuildException("packaging failed: " + ex.getMessage());
		}
		finally {
			// Runs on both the success and the failure paths.
			p.close();
		}
		
		// if we reach this point, we succeeded
		if (upToDate)
			System.out.println(m_dest.getPath() + " is up-to-date");
		else
			System.out.println("Packaged " + m_dest.getPath());
	}
	
	private boolean addFilesets(UCFPackager p, List filesets, boolean isMetaInf)
	{
		boolean upToDate = true;
		
		for (Iterator i = filesets.iterator(); i.hasNext();)
		{
			ZipFileSet fileset = (ZipFileSet)i.next();
			DirectoryScanner ds = fileset.getDirectoryScanner(getProject());
			
			String[] paths = ds.getIncludedFiles();
			if (paths.length == 0)
				continue;
			
			// fullpath gives the single file's exact package path, ignoring its directory and any
			// prefix.
			if (fileset.getFullpath(getProject()).length() > 0)
			{
				// when using fullpath, expect one file per fileset
				if (paths.length > 1)
					throw new BuildException("cannot use 'fullpath' with more than one file");
				
				File src = new File(ds.getBasedir(), paths[0]);
				
				// Ant's isUpToDate is true only when destfile exists and is not older than src, so
				// a missing destfile forces packaging.
				upToDate &= FileUtils.getFileUtils().isUpToDate(src, m_dest);
				
				if (isMetaInf)
					p.addMetaInfSourceWithPath(src, fileset.getFullpath(getProject()));
				else
					p.addSourceWithPath(src, fileset.getFullpath(getProject()));
			}
			else
			{
				// add each file individually
				for (int j = 0; j < paths.length; ++j)
				{
					File src = new File(ds.getBasedir(), paths[j]);
					
					upToDate &= FileUtils.getFileUtils().isUpToDate(src, m_dest);
					
					// Relativizing the URIs gives a forward-slash path; e.g. prefix "lib" and
					// included file "a/b.txt" give "lib/a/b.txt".
					String path = ds.getBasedir().toURI().relativize(src.toURI()).getPath();
					if (fileset.getPrefix(getProject()).length() > 0)
						path = fileset.getPrefix(getProject()) + "/" + path;
					
					// A META-INF path already used, compared case-insensitively, throws
					// IllegalArgumentException, which execute reports as a packaging failure.
					if (isMetaInf)
						p.addMetaInfSourceWithPath(src, path);
					else
						p.addSourceWithPath(src, path);
				}
			}
		}
		
		return upToDate;
	}
	
	private String m_namespace;
	private File m_dest;
	private List m_filesets = new ArrayList();
	private List m_metainfFilesets = new ArrayList();
}
