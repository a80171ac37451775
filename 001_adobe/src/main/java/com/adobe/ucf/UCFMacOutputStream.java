package com.adobe.ucf;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Builds the package by running the external zip command for each entry.
 */
public class UCFMacOutputStream implements IUCFOutputStream {

    /**
     * The file's bytes are read here for the CRC and the signature digest. The zip command reads
     * the file again, from the directory that holds it under path; a file stored under another
     * path is copied to a temporary directory first, like mimetype.
     */
    public void addFile(File file, String path, boolean addToSignature) throws IOException
    {        
        UCFOutputStream.FileRecord record = new UCFOutputStream.FileRecord(new Date(file.lastModified()));
        record.path = path;
        record.size = file.length();
        String location = file.getAbsolutePath();
        zipFrom = location.endsWith(File.separator + path) ? new File(location.substring(0, location.length() - path.length())) : null;
        addFile(record, new FileInputStream(file), addToSignature, true);
    }

    /**
     * The bytes are written to a temporary directory, from which zip adds them under path.
     */
    public void addData(byte[] data, String path, Date date, boolean addToSignature, boolean compress) throws IOException
    {
        UCFOutputStream.FileRecord record = new UCFOutputStream.FileRecord(date);
        record.path = path;
        record.size = data.length;
        addFile(record, new ByteArrayInputStream(data), addToSignature, compress); 
    }
    

    /**
     * Throws if setOutput has not been called.
     */
    protected void addFile(UCFOutputStream.FileRecord record, InputStream data, boolean addToSignature, boolean compress) throws IOException
    {
        if (raf == null)
            throw new IllegalStateException("output not yet set");

        // The CRC object is shared across entries and must be reset for each one.
        crc.reset();

	File specialFile = null;
	FileOutputStream specialFileStream = null;
	File cdToFile = null;
	// zipFrom is taken once, for this entry alone
	File from = zipFrom;
	zipFrom = null;
	// data with no directory to zip it from (mimetype, signatures) is written to a temporary
	// directory and zipped from there
	if (from == null) {
	   
	    // The temp file is created and deleted only to get a unique name, which mkdirs below turns
	    // into a directory. Zipping from there gives the entry exactly record.path, for example
	    // META-INF/signatures.xml.
	    cdToFile = File.createTempFile( "ucftemp", null );
	    cdToFile.delete();
	    specialFile = new File(cdToFile.getAbsolutePath() + File.separatorChar + record.path);
	    specialFile.getParentFile().mkdirs();
	    specialFileStream = new FileOutputStream(specialFile, true);
	}

        byte[] chunk = new byte[4096];
        int lenGot = 0;
        while ((lenGot = data.read(chunk)) != -1)
        {
            crc.update(chunk, 0, lenGot);
            if(codeSigner != null && addToSignature)
              codeSigner.updateFileDigest(chunk, 0, lenGot);

	    if (from == null) {
            	// Only the first lenGot bytes of chunk are valid after the final read.
            	byte[] toWrite = Arrays.copyOf(chunk, lenGot);
	    	specialFileStream.write(toWrite);
	    }
        }

        data.close();

        record.lfhOffset = raf.getFilePointer();

        record.crc32 = crc.getValue();
        // The sizes are recorded as equal because compression is done by zip.
        record.compressedSize = record.size;
        // Each file's digest is finalized and added to the manifest under its path. This has to
        // happen before finalizeSig signs.
        if(codeSigner != null && addToSignature) {
          byte[] digest = codeSigner.finalizeFileDigest();
          codeSigner.addFileDigestToManifest(digest, record.path);
        }
        files.add(record);

       if (from == null) {
        specialFileStream.close();
	// The stream is closed first so zip sees the complete file.
	addToZip(record.path, cdToFile, outputZip, compress);
	for (File f = specialFile; !f.equals(cdToFile.getParentFile()); f = f.getParentFile())
	    f.delete();
        } else {
	    addToZip(record.path, from, outputZip, compress);
	}
    }

    public void addMimeTypeFile(String mimeType, boolean addToSignature) throws IOException
    {
      addData(mimeType.getBytes("UTF-8"), UCF.PATH_MIMETYPE, new Date(), addToSignature, false);
    }

    public void close() throws IOException
    {
        if (raf != null)
            raf.close();
    }

    /**
     * Signs only when a key was set. The signature entry is added with addToSignature false. Any
     * signing failure becomes an IOException without its cause.
     */
    public void finalizeSig() throws IOException, GeneralSecurityException
    {
      if (codeSigner != null) {
        byte[] signature;
        try {
          codeSigner.sign();
       } catch (Exception e) {
           throw new IOException("Unable to create signature.");
        }

        signature = codeSigner.getSignatureXML().getBytes("UTF-8");

        UCFOutputStream.FileRecord record = new UCFOutputStream.FileRecord(new Date());
        record.path = UCF.PATH_SIGNATURES;
        record.size = signature.length;
        addFile(record, new ByteArrayInputStream(signature), false, true);
      }
    }

    /**
     * Output can be set only once. The file is deleted right after it is opened, so the zip
     * command creates the package itself, and a non-null raf records that output was set.
     */
    public void setOutput(File output) throws FileNotFoundException
    {
        if (raf != null)
            throw new IllegalStateException("output already set");

        raf = new RandomAccessFile(output, "rw");
	output.delete();
	outputZip = output;
    }

    /**
     * The key must come before any file, because digests are collected as files are added. This
     * creates the CodeSigner, so certificates and the TSA can only be set after it.
     */
    public void setPrivateKey(PrivateKey key)
    {
      if(files.size() > 0)
        throw new IllegalStateException("files already added");
      if(this.codeSigner != null)
        throw new IllegalStateException("private key already set");
      this.codeSigner = new CodeSigner();
      this.codeSigner.setPrivateKey(key);
    }

    public void setCertificateChain(Certificate[] certchain) throws CertificateException
    {
      if(this.codeSigner != null)
        this.codeSigner.setCertificateChain(certchain);
      else
        throw new IllegalStateException("private key not yet set");
    }

    public void setSignerCertificate(Certificate cert) throws CertificateException
    {
      if(this.codeSigner != null)
        this.codeSigner.setSignerCertificate(cert);
      else
        throw new IllegalStateException("private key not yet set");
    }

    public void setTimestampURL(String url)
    {
      if(this.codeSigner != null)
        this.codeSigner.setTimestampURL(url);
      else
        throw new IllegalStateException("private key not yet set");
    }

    protected RandomAccessFile raf;
    protected CRC32 crc = new CRC32();
    protected List<UCFOutputStream.FileRecord> files = new ArrayList<UCFOutputStream.FileRecord>();
    protected CodeSigner codeSigner;
    protected File outputZip;
    // the directory that zip adds the next file from, set by addFile(File, ...); null for data
    // written to a temporary directory
    protected File zipFrom;

    // runs zip in cdFrom to add the entry at the given path to the output package; "--" keeps a
    // path that begins with - from being read as an option
    private void addToZip(String path, File cdFrom, File outputPackage, boolean compress) throws IOException {

	String zipOutput = "";
	DataInputStream zipStdout;
	int status;
	try {
                String line =  "";
		String[] envp = new String[0];
		String[] command = new String[] { "zip", "-r", "-y", "--compression-method", compress ? "deflate" : "store",
		                                  outputPackage.getAbsolutePath(), "--", path };
		Process zipProcess = Runtime.getRuntime().exec(command, envp, cdFrom);
                zipStdout = new DataInputStream(
                zipProcess.getInputStream());
		while ((line = zipStdout.readLine()) !=null) {
			zipOutput += line.trim() + " ";
		}
		// zip tells its warnings on stdout, its errors on stderr, and fails with its exit status
		zipOutput += UCF.stringFromInputStream(zipProcess.getErrorStream());
		status = zipProcess.waitFor();
	} catch (Exception e) {
		throw new IOException("Failed to add file " + path + " to package.");
	}
	if (status != 0)
		throw new IOException("Failed to add file " + path + " to package: " + zipOutput.trim());
    }    
}
