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
     * The file's bytes are read here only for the CRC and the signature digest. The zip command
     * reads the file again, by path, from Packager.root.
     */
    public void addFile(File file, String path, boolean addToSignature) throws IOException
    {        
        UCFOutputStream.FileRecord record = new UCFOutputStream.FileRecord(new Date(file.lastModified()));
        record.path = path;
        record.size = file.length();
        addFile(record, new FileInputStream(file), addToSignature, true);
    }

    /**
     * For paths other than mimetype and signatures, these bytes are not written anywhere. Zip
     * reads the entry from Packager.root under the same path.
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
	// mimetype and signatures are written to a temporary directory and zipped from there
	if (record.path.equals(UCF.PATH_MIMETYPE) || record.path.equals(UCF.PATH_SIGNATURES)) {
	   
	    // The temp file is created and deleted only to get a unique name, which mkdirs below turns
	    // into a directory. Zipping from there gives the entry exactly record.path, for example
	    // META-INF/signatures.xml.
	    File ucftmp = File.createTempFile( "ucftemp", null );
	    ucftmp.delete();
	    cdToFile = ucftmp;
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

	    if (record.path.equals(UCF.PATH_MIMETYPE) || record.path.equals(UCF.PATH_SIGNATURES)) {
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

       if (record.path.equals(UCF.PATH_MIMETYPE) || record.path.equals(UCF.PATH_SIGNATURES)) {
        specialFileStream.close();
	// The stream is closed first so zip sees the complete file.
	addToZip(record.path, cdToFile, outputZip);
        } else {
	    addToZip(record.path, Packager.root, outputZip);
	}
    }

    public void addMimeTypeFile(String mimeType, boolean addToSignature) throws IOException
    {
      addData(mimeType.getBytes("UTF-8"), UCF.PATH_MIMETYPE, new Date(), addToSignature, false);
    }

    public void close() throws IOException
    {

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

    // runs zip in cdFrom to add the entry at the given path to the output package
    private void addToZip(String second, File cdFrom, File outputPackage) throws IOException {

	String whichSignaturesZip = "";
	DataInputStream zip;
	try {
                String whichSignaturesLine =  "";
		String[] envp = new String[0];
		String[] command = new String[] { "zip", "-r", "-y", "--compression-method", "deflate",
		                                  outputPackage.getAbsolutePath(), second };
		Process which_signatures = Runtime.getRuntime().exec(command, envp, cdFrom);
                zip = new DataInputStream(
                which_signatures.getInputStream());
		while ((whichSignaturesLine = zip.readLine()) !=null) {
			whichSignaturesZip += whichSignaturesLine;
		}
	} catch (Exception e) {
		throw new IOException("Failed to add file " + second + " to package.");
	}
    }    
}
