package com.adobe.ucf;

import com.adobe.pki.TimestampException;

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
 * Packager output that appends each entry by running the external zip program on the destination
 * file. Entries are not written through raf.
 */
public class UCFMacOutputStream implements IUCFOutputStream {
    /**
     * Adds a file to the archive.
     *
     * @param input the file to add
     * @param path a path always using / as the path separator for the contents
     *            of the file within the zip.
     * @param code <tt>true</tt> if the input file contents need to be included
     *            in the code signature
     * @throws IOException in case it is unable to open the file
     */
    @Override
	public void addFile(File input, String path, boolean code) throws IOException {
        // The record keeps the file's modification time; size is the byte length on disk.
        UCFOutputStream.FileRecord file = new UCFOutputStream.FileRecord( new Date(input.lastModified()) );
        file.path = path;
        file.size = input.length();
        // zip reads the file from the directory that holds it under path; a file stored under
        // another path is copied to a temporary directory first, like mimetype.
        String location = input.getAbsolutePath();
        zipFrom = location.endsWith(File.separator + path) ? new File(location.substring(0, location.length() - path.length())) : null;

        addFile(file, new FileInputStream(input), code, true);
    }

    /**
     * Adds a data member to the archive.
     *
     * @param input the data to add
     * @param path a path always using / as the path separator for the contents
     *            of the file within the zip.
     * @param ts the timestamp to use for the data member.
     * @param code <tt>true</tt> if the input file contents need to be included
     *            in the code signature
     * @param compress <tt>false</tt> to store the data uncompressed
     * @throws IOException in case it is unable to write the data
     */
    public void addData(byte[] input, String path, Date ts, boolean code,
                        boolean compress) throws IOException {
        UCFOutputStream.FileRecord file = new UCFOutputStream.FileRecord( ts );
        file.path = path;
        file.size = input.length;

        addFile(file, new ByteArrayInputStream(input), code, compress);
    }

    /**
     * (Internal Only) Reads the contents of the file, updates the checksum and
     * code signature digest, and adds the file to the archive.
     *
     * @param file the file record (initialized with time and sizing info).
     * @param i the input stream for the file
     * @param code whether to also add this file to the code signature
     * @param compress <tt>false</tt> to store the entry uncompressed
     * @throws IOException
     */
    protected void addFile(UCFOutputStream.FileRecord file, InputStream i, boolean code, boolean compress)
                    throws IOException {
        // setOutput must run first.
        if (raf == null) {
            throw new IllegalStateException("output not yet set");
        }

        crc.reset();
        FileOutputStream tempOut = null;
        byte[] buf = new byte[4096];
        int n;

        File tempDir = null;
        // zipFrom is taken once, for this entry alone.
        File from = zipFrom;
        zipFrom = null;

        // Data with no directory to zip it from (mimetype and signatures.xml exist only in memory)
        // is written to a temp directory from which zip can read it.
        if (from == null) {
        	/* Dynamically-created files need to be stored temporarily so they can be added
        	 * to the archive later when we see the order the user wants files to appear */
            tempDir =  File.createTempFile("ucftemp", null);
            // The temp file is created only to obtain a unique name. It is deleted, and mkdirs
            // below recreates that name as a directory.
            tempDir.delete();
        	// For example ucftemp123.tmp/META-INF/signatures.xml, so zip run inside ucftemp123.tmp
        	// stores the entry as META-INF/signatures.xml.
        	File tempFile = new File(tempDir.getAbsolutePath() + File.separatorChar + file.path);
        	/* If the path contains a directory structure, we want to create that structure
        	 * under tempDir. This operation implicitly creates directories that traverse to tempFile. */
        	tempFile.getParentFile().mkdirs();
            // The directory is new on each call, so append mode still starts with an empty file.
            tempOut = new FileOutputStream(tempFile, true);
        }
        
        // The CRC and, for code entries, the file digest cover every byte of the input.
        while ((n = i.read(buf)) != -1) {
            crc.update(buf, 0, n);
            if (codeSigner != null && code) {
                codeSigner.updateFileDigest(buf, 0, n);
            }
            
            if (from == null) {
            	/* copyOf retrieves only the new output */ 
            	tempOut.write(Arrays.copyOf(buf, n));
            }   
        }
        // The input stream is closed here, so callers hand over ownership.
        i.close();

        file.lfhOffset = raf.getFilePointer();
        file.crc32 = crc.getValue();
        file.compressedSize = file.size;

        // The digest is finished only after the whole input is read, and is recorded in the
        // manifest under the archive path.
        if (codeSigner != null && code) {
            byte[] fileDigest = codeSigner.finalizeFileDigest();
            codeSigner.addFileDigestToManifest(fileDigest, file.path);
        }

        // Once a record is added, setPrivateKey refuses to run.
        files.add(file);
        if (from == null) {
        	/* now flush temporary storage and add to archive, then remove it */
        	tempOut.close();
            addToZip(file.path, tempDir, outputZip, compress);
            for (File f = new File(tempDir, file.path); !f.equals(tempDir.getParentFile()); f = f.getParentFile()) {
                f.delete();
            }
        }
        else
        {
            // zip runs in the directory that holds the file under file.path.
            addToZip(file.path, from, outputZip, compress);
        }
    }

    /**
     * Adds the mimetype member to the archive with the current time stamp value
     *
     * @param mimeType the mime type to store
     * @param code <tt>true</tt> to include this in the code signature, <tt>false</tt> otherwise
     * @throws IOException in case it is unable to write the data
     */
    @Override
	public void addMimeTypeFile(String mimeType, boolean code) throws IOException {
        // The mime type is stored uncompressed as UTF-8 bytes with the current time.
        addData(mimeType.getBytes("UTF-8"), UCF.PATH_MIMETYPE, new Date(),
                code, false);
    }

    /**
     * Closes the file opened by setOutput; every file is added to the archive as soon as it is
     * written.
     *
     * @throws IOException
     */
    @Override
	public void close() throws IOException {
        if (raf != null) {
            raf.close();
        }
    }

    /**
     * Finalizes the signature. If a private key was configured, this method
     * signs the package and adds the signatures file to the archive.
     *
     * @throws IOException in case signing fails or the signatures.xml file cannot be added
     * @throws GeneralSecurityException
     * @throws TimestampException
     */
    @Override
	public void finalizeSig() throws IOException, GeneralSecurityException, TimestampException {
        if (codeSigner != null) {
            try {
				// Any failure during signing is reported as an IOException.
				codeSigner.sign();
			} catch (Exception e) {
				throw new IOException("Unable to create signature.");
			}

            byte[] sigBytes = codeSigner.getSignatureXML().getBytes("UTF-8");

            UCFOutputStream.FileRecord file = new UCFOutputStream.FileRecord(new Date());
            file.path = UCF.PATH_SIGNATURES;
            file.size = sigBytes.length;

            // signatures.xml is added with code false, so it is never part of the digest it
            // carries.
            addFile(file, new ByteArrayInputStream(sigBytes), false, true);
        }
    }

    /**
     * Establish output to the given file.
     *
     * @param file the file to write to
     */
    @Override
	public void setOutput(File file) throws FileNotFoundException {
        if (raf != null) {
            throw new IllegalStateException("output already set");
        }
        // Opening in "rw" mode creates the file, so an unwritable destination fails here. The file
        // is then deleted so zip starts a new archive at that path.
        raf = new RandomAccessFile(file, "rw");
        file.delete();
        outputZip = file;
    }

    /**
     * Configures the packager to sign the ucf file with the given private key.
     *
     * @param key the private key to sign with
     */
    @Override
	public void setPrivateKey(final PrivateKey key) {
        // The key must come before any file, because file digests are only gathered while a
        // codeSigner exists.
        if (files.size() > 0) {
            throw new IllegalStateException("files already added"); //$NON-NLS-1$
        }
        if (codeSigner != null) {
            throw new IllegalStateException("private key already set");
        }
        codeSigner = new CodeSigner();
        codeSigner.setPrivateKey(key);
    }

    /**
     * Sets the chain of code-signing certificates.
     *
     * @param chain the chain of signature certificates
     * @throws CertificateException in case of incorrect certificate format
     */
    @Override
	public void setCertificateChain(final Certificate[] chain) throws CertificateException {
        if (codeSigner == null) {
            throw new IllegalStateException("private key not yet set");
        }
        codeSigner.setCertificateChain(chain);
    }

    /**
     * Sets the signer's X.509 certificate.
     *
     * @param cert signer's certificate
     * @throws CertificateException for invalid content in cert
     */
    @Override
	public void setSignerCertificate(final Certificate cert) throws CertificateException {
        if (codeSigner == null) {
            throw new IllegalStateException("private key not yet set");
        }
        codeSigner.setSignerCertificate(cert);
    }

    /**
     * Set the URL of the timestamp server to be used to obtain a signed
     * timestamp.
     */
    @Override
	public void setTimestampURL(String timestampURL) {
        if (codeSigner == null) {
            throw new IllegalStateException("private key not yet set");
        }
        codeSigner.setTimestampURL(timestampURL);
    }
    
    /**
     * Adds the file to the zipfile using the external zip command.
     * 
     * @param filename path of the file relative to dir
     * @param dir working directory of the zip command
     * @param zipFile the archive to add to
     * @param compress <tt>false</tt> to store the file uncompressed
     * @throws IOException if the zip command cannot be run or fails
     */
    private void addToZip(String filename, File dir, File zipFile, boolean compress) throws IOException
    {
    	String result = "";
    	int status;

        try {
            Process p;
            String line = "";
            DataInputStream op = null;

        	// The archive path is absolute because zip runs in dir. -y stores symbolic links as
        	// links and -r recurses into directories. "--" keeps a filename that begins with - from
        	// being read as an option.
        	String[] cmd = { "zip", "-r", "-y", "--compression-method", compress ? "deflate" : "store", zipFile.getAbsolutePath(), "--", filename };

            // The child runs with an empty environment in dir.
            p = Runtime.getRuntime().exec(cmd, new String[0], dir);
            op = new DataInputStream(p.getInputStream());

            // zip's standard output (its warnings) is drained until it closes the stream, then
            // its standard error, and its exit status tells whether the file was added.
            while ((line = op.readLine()) != null) {
                result += line.trim() + " ";
            }
            result += UCF.stringFromInputStream(p.getErrorStream());
            status = p.waitFor();

        } catch (Exception e) {
        	// Any failure to start or read from zip becomes an IOException naming the entry.
        	throw new IOException("Failed to add file " + filename + " to package.");
        }
        if (status != 0) {
            throw new IOException("Failed to add file " + filename + " to package: " + result.trim());
        }
    }

    /**
     * Opened by setOutput; the other methods treat a non-null raf as output being set.
     */
    protected RandomAccessFile raf;

    /**
     * The CRC stream for the current entry we are working on.
     */

    protected CRC32 crc = new CRC32();

    /**
     * List of all entries in the zip file.
     */
    protected List<UCFOutputStream.FileRecord> files = new ArrayList<UCFOutputStream.FileRecord>();

    /**
     * The private key used for signing the package
     */
    protected CodeSigner codeSigner;
    
    protected File outputZip;

    /**
     * The directory that zip adds the next file from, set by addFile(File, ...); null for data
     * written to a temp directory.
     */
    protected File zipFrom;
}
