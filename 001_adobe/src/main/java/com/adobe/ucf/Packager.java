/*
 * Collects source files under package-relative paths and passes signing settings to an
 * IUCFOutputStream chosen at construction. Sources live in a case-insensitive sorted map, so paths
 * that differ only in letter case clash and iterate in case-insensitive order. Output goes first
 * to a temp file in the target's directory. Subclasses call renameOutput to put it in place of the
 * real output, and close() releases the stream and deletes the temp file. Subclasses reach the
 * sources, stream and output through the protected getters.
 */
package com.adobe.ucf;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class Packager
implements ISigner
{
    /**
     * Maps package path to File, ordered by String.CASE_INSENSITIVE_ORDER.
     */
    private SortedMap m_sources;
    private IUCFOutputStream m_stream;
    /**
     * Static, so the last addSourceWithRoot call on any Packager instance sets it.
     */
    public static File root;
    private File m_output;
    /**
     * Created in the output's own directory, so renameOutput moves it within that directory.
     */
    private File m_tempFile;

    
    public Packager() {
        m_sources = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        // newUCFOutputStream is an overridable method called from the constructor, so an override
        // runs before the subclass's field initializers.
        m_stream = newUCFOutputStream();
    }
    
    /**
     * May be called only once; the writability check applies only when the file already exists.
     */
    public void setOutput(File output) throws FileNotFoundException, IOException {
        
        if (m_output != null) {
            throw new IllegalStateException("output already set");
        }
        
        if (output.exists() && !output.canWrite()) {
            throw new IOException("cannot overwrite an existing, read-only file");
        }
        
        m_output = output;
        
        // create temporary file in the output directory
        m_tempFile = File.createTempFile("ucf", null, output.getAbsoluteFile().getParentFile());
        
        // The stream writes to the temp file, never straight to the output.
        m_stream.setOutput(m_tempFile);
    }
    
    public void setPrivateKey(PrivateKey key)
    {
        m_stream.setPrivateKey(key);
    }
    
    public void setCertificateChain(Certificate[] certchain) throws CertificateException
    {
        m_stream.setCertificateChain(certchain);
    }
    
    public void setSignerCertificate(Certificate cert) throws CertificateException
    {
        m_stream.setSignerCertificate(cert);
    }
    
    public void setTimestampURL(String url)
    {
        m_stream.setTimestampURL(url);
    }
    
    
    public void addSourceWithRoot(File source, File root)
    {
        Packager.root = root;
        // Example: root /proj (an existing directory, so its URI ends in "/") with source
        // /proj/res/a.png gives "res/a.png". A source outside root comes back unrelativized, e.g.
        // "/other/b.png", which addSourceWithPath rejects as absolute.
        String path = root.toURI().relativize(source.toURI()).getPath();
        
        addSourceWithPath(source, path);
    }
    
    public void addSourceWithPath(File source, String path)
    {
        if (!source.isFile()) {
            throw new IllegalArgumentException("File does not exist: " + source.getPath());
        }
        
        // Rejects file names whose first character is whitespace, e.g. " a.txt"; only the file
        // name is checked, not the package path.
        if (source.getName().matches("^\\s.*")) {
            throw new IllegalArgumentException("Filename contains leading whitespace");
        }
        
        if (path.startsWith("/")) {
            throw new IllegalArgumentException("absolute path");
        }
        
        // Compared in upper case, so "meta-inf/x" is rejected too.
        if (path.toUpperCase().startsWith("META-INF/")) {
            throw new IllegalArgumentException("Paths beginning with META-INF/ are reserved");
        }
        
        // The lookup uses the case-insensitive comparator, so "Img/A.png" conflicts with an
        // existing "img/a.png".
        if (m_sources.containsKey(path)) {
            File other = (File)m_sources.get(path);
            throw new IllegalArgumentException("Files \"" + other.getPath() + "\" and \"" + source.getPath() +
                                               "\" have conflicting package paths");
        }
        
        m_sources.put(path, source);
    }
    
    /**
     * Errors are swallowed. If setOutput was never called, the null temp file fails inside the try
     * and is ignored too. After a successful renameOutput the temp file is gone and delete just
     * returns false.
     */
    public void close() {
        
        try {
            if (m_stream != null) {
                m_stream.close();
            }
            
            // remove the temporary file
            m_tempFile.delete();
        } catch (Exception e) {
            // do nothing
        }
    }
    
    /**
     * Requires setOutput. An existing output is deleted first because File.renameTo may not
     * replace an existing target on every platform; either failure throws IOException naming the
     * output path.
     */
    protected void renameOutput() throws IOException
    {
        boolean deleteSucceeded;
        boolean renameSucceeded;
        if (m_output.exists()) {
            deleteSucceeded = m_output.delete();
            if( !deleteSucceeded ) {
			    throw new IOException( "Unable to create output file: " + m_output.getPath() );
            }
        }
        
        // rename temporary file to output file
        renameSucceeded = m_tempFile.renameTo(m_output);
        if ( !renameSucceeded )
        {
            throw new IOException("Unable to create output file: " + m_output.getPath());
        }
    }
    
    /**
     * On OS X, returns UCFMacOutputStream only when "which zip" prints a path ending in "/zip",
     * e.g. "/usr/bin/zip". Otherwise, including after any exception, it returns UCFOutputStream.
     * The console notice is printed only when running "which zip" throws.
     */
    protected IUCFOutputStream newUCFOutputStream() {
        //check if 'os.name' system property indicates MacOS
        String osName = System.getProperty("os.name");
        
        //if it does look for the "zip" command line utility in the user's $PATH
        if (osName.toLowerCase().contains("os x")) {
            
            String which_zip_output = "";
            try {
                
                String which_zip_line = "";
                Process which_zip = Runtime.getRuntime().exec("which zip");
                DataInputStream which_zip_in = new DataInputStream(which_zip.getInputStream());
                try {
                    //read output of "which zip"
                    while ((which_zip_line = which_zip_in.readLine()) != null) {
                        // Lines are joined without separators, so only the end of the last line is
                        // tested.
                        which_zip_output += which_zip_line;
                    }
                    
                    
                } catch (IOException ie) {
                    //do nothing
                }
                which_zip_in.close();
                // Waits for the process only after its output has been drained.
                which_zip.waitFor();
                
                
                
            } catch (Exception es) {
                //"which zip" could not be run, so indicate this by printing to system.out and continue
                System.out.println("System zip utility unavailable, so falling back to Java zip. UCF packages cannot contain symbolic links.");
            }
            
            //if the output ends with "/zip", the path to the zip executable was found
            if (which_zip_output.endsWith("/zip")) {
                return new UCFMacOutputStream();
            }
            
        }
        
        //if MacOS wasn't indicated, or if, for whatever reason, the executable can't be found, fall back to Java zip utility
        return new UCFOutputStream();
    }
    
    /**
     * Returns the live map, not a copy, so changes made through it affect later duplicate checks.
     */
    protected SortedMap getSources() {
        return m_sources;
    }
    
    protected IUCFOutputStream getStream() {
        return m_stream;
    }
    
    protected File getOutput() {
        return m_output;
    }
}
