/*
 * Writes a ZIP-format container straight to a random-access file, one entry at a time, and can
 * collect per-entry digests for a signature that is stored as a final entry. Each add first spools
 * the entry bytes to a temporary file, feeding them on the way through the CRC, the signer and the
 * processBytes hook. It then writes a local header followed by the spooled or restored bytes and
 * keeps a FileRecord. close later writes one central directory record per kept FileRecord, then
 * the end record, all built in the shared little-endian buffer os. Calls go in this order: output
 * first, the private key before any entry, finalizeSig after the last signed entry, and close
 * last.
 */
package com.adobe.ucf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class UCFOutputStream implements IUCFOutputStream {

	/**
	 * Collects bytes in memory in little-endian order for building headers; writeLong emits only
	 * the low four bytes of its argument, which fits the four-byte ZIP fields.
	 */
	public static class LittleEndianOutputStream {

		public void writeLong(long l) {
			os.write((byte)l);
			os.write((byte)(l >> 8));
			os.write((byte)(l >> 16));
			os.write((byte)(l >> 24));
		}

		public void writeShort(int s) {
			os.write((byte)s);
			os.write((byte)(s >> 8));
		}

		public void writeString(String s) throws IOException {
			byte utf8bytes[] = s.getBytes("UTF-8");
			os.write(utf8bytes);
		}

		public void writeBuffer(byte[] buf) throws IOException {
			os.write(buf);
		}

		public void writeBuffer(byte[] buf, int offset, int length) {
			os.write(buf, offset, length);
		}

		public byte[] getBytes() {
			return os.toByteArray();
		}

		public void reset() {
			 os.reset();
		}

		ByteArrayOutputStream os = new ByteArrayOutputStream();
	}

	public static class FileRecord
	{
		public FileRecord(Date date) {
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			// Packs the time as hours from bit 11, minutes in bits 5 to 10 and halved seconds in
			// the low five bits, e.g. 14:30:45 gives 28672 + 960 + 22 = 29654.
			lastModifiedTime = c.get(Calendar.HOUR_OF_DAY) << 11
								| c.get(Calendar.MINUTE) << 5
								| c.get(Calendar.SECOND) >> 1;
			// Packs the date as years since 1980 from bit 9, the month made 1-based (Calendar
			// months start at 0) from bit 5, and the day in the low five bits.
			lastModifiedDate = (c.get(Calendar.YEAR) - 1980) << 9
								| (c.get(Calendar.MONTH) + 1) << 5
								| c.get(Calendar.DAY_OF_MONTH);
		}

		public String path;
		/**
		 * File position of this entry's local header, which the central directory record points
		 * back to.
		 */
		public long lfhOffset;
		public int lastModifiedDate;
		public int lastModifiedTime;
		public long crc32;
		public long size;
		/**
		 * Stored length; it equals size exactly when the entry is kept uncompressed, and the
		 * header picks the compression method from that equality.
		 */
		public long compressedSize;
	};

	public UCFOutputStream() {
		os = new LittleEndianOutputStream();
	}

	@Override
	public void setOutput(File output) throws FileNotFoundException {

		if (raf != null)
			throw new IllegalStateException("output already set");

		raf = new RandomAccessFile(output, "rw");
	}

	@Override
	public void setPrivateKey(PrivateKey key) {

		// Digests are only gathered while codeSigner exists, so entries added before the key would
		// be absent from the manifest.
		if (files.size() > 0)
			throw new IllegalStateException("files already added");

		if (codeSigner != null)
			throw new IllegalStateException("private key already set");

		codeSigner = new CodeSigner();
		codeSigner.setPrivateKey(key);
	}

	@Override
	public void setCertificateChain(Certificate[] certchain)
			throws CertificateException {

		if (codeSigner == null)
			throw new IllegalStateException("private key not yet set");
		
		codeSigner.setCertificateChain(certchain);
	}

	@Override
	public void setSignerCertificate(Certificate cert)
			throws CertificateException {

		if (codeSigner == null)
			throw new IllegalStateException("private key not yet set");
		
		codeSigner.setSignerCertificate(cert);
	}

	@Override
	public void setTimestampURL(String url) {

		if (codeSigner == null)
			throw new IllegalStateException("private key not yet set");
		
		codeSigner.setTimestampURL(url);
	}

	@Override
	public void addMimeTypeFile(String mimeType, boolean addToSignature) throws IOException {
		// The mimetype entry is passed compress false, so it is always stored uncompressed, and it
		// is stamped with the current time.
		addData(mimeType.getBytes("UTF-8"), UCF.PATH_MIMETYPE, new Date(), addToSignature, false);
	}

	@Override
	public void addFile(File file, String path, boolean addToSignature) throws IOException {

		FileRecord record = new FileRecord(new Date(file.lastModified()));
		record.path = path;
		// The headers use this length taken before reading, not the count of bytes actually read.
		record.size = file.length();

		addFile(record, new FileInputStream(file), addToSignature, true);
	}

	public void addString(String string, String encoding, String path, Date date, boolean addToSignature) throws IOException {

		byte[] data = string.getBytes(encoding);

		addData(data, path, date, addToSignature, true);
	}

	public void addData(byte[] data, String path, Date date, boolean addToSignature, boolean compress) throws IOException {

		FileRecord record = new FileRecord(date);
		record.path = path;
		record.size = data.length;

		addFile(record, new ByteArrayInputStream(data), addToSignature, compress);
	}

	@Override
	public void finalizeSig() throws IOException, GeneralSecurityException {

		// Without a private key no signature entry is written and the call does nothing.
		if (codeSigner != null) {

			try {
				codeSigner.sign();
			} catch (Exception e) {
				// Any exception from signing is reported as an IOException.
				throw new IOException("Unable to create signature.");
			}
			
			byte[] signature = codeSigner.getSignatureXML().getBytes("UTF-8");

			FileRecord record = new FileRecord(new Date());
			record.path = UCF.PATH_SIGNATURES;
			record.size = signature.length;

			// The signature entry is added with addToSignature false, so it is not digested into
			// the manifest it carries.
			addFile(record, new ByteArrayInputStream(signature), false, true);
		}
	}

	@Override
	public void close() throws IOException {

		if (raf != null) {

			// The central directory starts right after the last entry's data, so the current
			// position is its offset.
			long cdOffset = raf.getFilePointer();

			Iterator<FileRecord> i = files.iterator();
			while (i.hasNext())
			{
				FileRecord r = i.next();
				byte[] cdr = getCentralDirectoryRecord(r);
				raf.write(cdr);
			}

			long cdSize = raf.getFilePointer() - cdOffset;

			// write end of central directory record
			os.reset();
			os.writeLong(0x06054b50);		// signature
			os.writeShort(0);				// this disk number
			os.writeShort(0);				// start disk #
			// Entry counts take two bytes each here, while the size and offset below take four.
			os.writeShort(files.size());	// # of entries in CD on this disk
			os.writeShort(files.size());	// total # of entries in CD
			os.writeLong(cdSize);			// size of central directory
			os.writeLong(cdOffset);			// CD offset
			os.writeShort(0);				// comment length

			byte[] eocdr = os.getBytes();
			raf.write(eocdr);

			// beforeClose runs after the end record is written and before the file is closed, so a
			// subclass can still use raf.
			beforeClose();
			raf.close();
		}
	}

	protected void beforeClose() throws IOException {};

	/**
	 * Receives each uncompressed chunk after the CRC and signer have seen it; bytes in the array
	 * past numBytes are left over from earlier reads.
	 */
	protected void processBytes(byte[] bytes, int numBytes) {};

	/**
	 * Data passes twice, source to temporary file and then temporary file to raf, because the
	 * local header written before the data needs the CRC and sizes known only after the first
	 * pass.
	 */
	protected void addFile(final FileRecord record, InputStream data, boolean addToSignature, boolean compress) throws IOException {

		if (raf == null)
			throw new IllegalStateException("output not yet set");

		// Makes the Deflater and Inflater use raw deflate data without the zlib wrapper, the form
		// a ZIP entry holds.
		final boolean NO_ZLIB_HEADER = true;

		File tempFile = File.createTempFile("ucf", null);
		tempFile.deleteOnExit();
		OutputStream tempOutput = new FileOutputStream(tempFile);
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, NO_ZLIB_HEADER);
		if (compress) {
			tempOutput = new DeflaterOutputStream(tempOutput, deflater);
		}

		// The CRC object is shared across entries, so it is reset here; it covers the uncompressed
		// bytes.
		crc.reset();
		byte[] buffer = new byte[4096];
		for (;;) {

			int bytesRead = data.read(buffer);
			if (bytesRead == -1)
				break;

			crc.update(buffer, 0, bytesRead);
			tempOutput.write(buffer, 0, bytesRead);

			if (codeSigner != null && addToSignature) {
				codeSigner.updateFileDigest(buffer, 0, bytesRead);
			}

			processBytes(buffer, bytesRead);
		}
		data.close();
		tempOutput.close();
		// a Deflater (or Inflater) handed to its stream is not ended by the stream's close
		deflater.end();

		// Taken before the header is written, so it is the header's own offset.
		record.lfhOffset = raf.getFilePointer();
		record.crc32 = crc.getValue();
		// Starts by assuming the entry is stored; only a strictly smaller deflated result replaces
		// this.
		record.compressedSize = record.size;		// uncompressed size
		InputStream tempInput = new FileInputStream(tempFile);
		Inflater inflater = new Inflater(NO_ZLIB_HEADER);
		if (compress) {
			long compressedSize = tempFile.length();
			// E.g. 100 bytes that deflate to 108 are inflated back from the temp file and written
			// as 100 stored bytes, and compressedSize == size then selects method 0; with compress
			// false the temp file already holds the raw bytes.
			if (compressedSize < record.size)
				record.compressedSize = compressedSize;
			else
				tempInput = new InflaterInputStream(tempInput, inflater);
		}
		byte[] lfh = getLocalFileHeader(record);
		raf.write(lfh);
		for (;;) {
			int tempBytesRead = -1;
			try {
				// An EOFException from the inflating stream ends the copy the same way as a normal
				// end of data.
				tempBytesRead = tempInput.read(buffer);
			} catch (EOFException eof) {
				// treated as end of data
			}
			if (tempBytesRead == -1)
				break;
			raf.write(buffer, 0, tempBytesRead);
		}
		tempInput.close();
		inflater.end();
		tempFile.delete();

		// The digest was fed during the first pass; it is finished only after the entry is written
		// and is registered under the entry path.
		if (codeSigner != null && addToSignature) {
			byte[] digest = codeSigner.finalizeFileDigest();
			codeSigner.addFileDigestToManifest(digest, record.path);
		}

		// The order of this list becomes the central directory order.
		files.add(record);
	}

	protected byte[]
	getLocalFileHeader(FileRecord r) throws IOException {

		// os is shared by both header builders, so each reset discards the previous bytes; callers
		// write the returned array before building the next one.
		os.reset();
		os.writeLong(0x04034b50);		// signature

		writeCommonHeaderBlock(r);

		os.writeString(r.path);

		return os.getBytes();
	}

	protected byte[]
	getCentralDirectoryRecord(FileRecord r) throws IOException {

		os.reset();
		os.writeLong(0x02014b50);		// signature

		os.writeShort(0x3f00);			// version made by

		writeCommonHeaderBlock(r);

		os.writeShort(0);				// file comment length
		os.writeShort(0);				// disk number start
		os.writeShort(1);				// internal file attributes: 1 = ascii
		os.writeLong(0);				// external file attributes
		os.writeLong(r.lfhOffset);		// offset of local header

		os.writeString(r.path);

		return os.getBytes();
	}

	protected void
	writeCommonHeaderBlock(FileRecord r) throws IOException {

		final int NO_COMPRESSION = 0;
		final int DEFLATE = 8;

		// write common block (local and central directory)
		os.writeShort(0x0014);			// minimum version to extract
		os.writeShort(0);				// general purpose flags
		// Method 0 (stored) when the sizes match, otherwise 8 (deflate).
		os.writeShort(r.compressedSize == r.size ? NO_COMPRESSION : DEFLATE);	// compression
		os.writeShort(r.lastModifiedTime);
		os.writeShort(r.lastModifiedDate);
		os.writeLong(r.crc32);
		os.writeLong(r.compressedSize);
		os.writeLong(r.size);

		// The name length counts UTF-8 bytes, matching what writeString appends after this block.
		byte utf8name[] = r.path.getBytes("UTF-8");
		os.writeShort(utf8name.length);	// file name length
		os.writeShort(0);				// extra field length
	}

	protected RandomAccessFile raf;
	protected LittleEndianOutputStream os;
	protected CRC32 crc = new CRC32();
	protected List<FileRecord> files = new ArrayList<FileRecord>();
	protected CodeSigner codeSigner;
}
