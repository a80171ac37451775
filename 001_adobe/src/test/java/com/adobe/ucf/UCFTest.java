/*
 * Runs the command-line packager through the shared helper for help and usage errors, plain, -C
 * and -e file arguments, signing from keystores made by keytool or by the helpers, and the Mac
 * output stream. Entry lists are compared in zip order: mimetype first, then the other files
 * sorted by name, with META-INF/signatures.xml last when signing. Failures are checked by exit
 * code, by the start of the captured standard error and by the absence of the output file. Two
 * tests create directories under target in the working directory, since plain arguments are taken
 * relative to it.
 */
package com.adobe.ucf;

import static com.adobe.ucf.Pki.PASS;
import static com.adobe.ucf.Pki.entries;
import static com.adobe.ucf.Pki.keytool;
import static com.adobe.ucf.Pki.ucf;
import static com.adobe.ucf.Pki.verify;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UCFTest {
	@TempDir
	File tmp;

	/**
	 * Creates parent directories as needed and returns the file, so its parent or path can be used
	 * as an argument.
	 */
	File write(String path, String text) throws Exception {
		File file = new File(tmp, path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}

	String out(String name) {
		return new File(tmp, name).getPath();
	}

	@Test
	void helpAndUsageErrors() {
		// Help and an empty command line print usage and exit 0; usage errors exit 2 with the
		// message before the usage text.
		assertEquals(0, ucf("-help"));
		assertTrue(Pki.err.startsWith("usage:\n  ucf -package"));
		assertEquals(0, ucf());
		assertTrue(Pki.err.startsWith("usage:"));
		assertEquals(2, ucf("-unknown"));
		assertTrue(Pki.err.startsWith("unexpected argument -unknown\nusage:"));
		assertEquals(2, ucf("-package", out("out.ucf")));
		assertTrue(Pki.err.startsWith("at least one file is required\nusage:"));
		// An output in a directory that does not exist exits 6, even with a valid input.
		assertEquals(6, ucf("-package", out("no/such/dir/out.ucf"), "pom.xml"));
	}

	@Test
	void packsFilesDirectoriesChangedDirsAndRenamed() throws Exception {
		// plain file arguments are named relative to the working directory
		File plain = new File("target/test-plain");
		Files.createDirectories(plain.toPath().resolve("dir/sub"));
		Files.writeString(plain.toPath().resolve("a.txt"), "a");
		Files.writeString(plain.toPath().resolve("dir/sub/b.txt"), "b".repeat(1000));
		Files.writeString(plain.toPath().resolve("dir/.hidden"), "h");
		write("other/x.txt", "x");
		File some = write("some/file.bin", "bin");
		String ucf = out("out.ucf");

		// Mixes a plain file, a plain directory, a file under -C and a file renamed with -e in one
		// run.
		assertEquals(0, ucf("-package", ucf, "target/test-plain/a.txt", "target/test-plain/dir",
				"-C", new File(tmp, "other").getPath(), "x.txt", "-e", some.getPath(), "renamed/file.bin"));
		Map<String, byte[]> entries = entries(new File(ucf));
		// Names come out sorted after mimetype, not in argument order, and the dot file in the
		// directory is left out.
		assertEquals(List.of("mimetype", "renamed/file.bin", "target/test-plain/a.txt",
				"target/test-plain/dir/sub/b.txt", "x.txt"), List.copyOf(entries.keySet()));
		assertEquals("application/vnd.adobe.air-ucf-package+zip", new String(entries.get("mimetype")));
		assertEquals("b".repeat(1000), new String(entries.get("target/test-plain/dir/sub/b.txt")));
		try (ZipFile zip = new ZipFile(ucf)) {
			// mimetype is stored uncompressed while a large repetitive file is deflated.
			assertEquals(ZipEntry.STORED, zip.getEntry("mimetype").getMethod());
			assertEquals(ZipEntry.DEFLATED, zip.getEntry("target/test-plain/dir/sub/b.txt").getMethod());
		}

		// A missing input is a usage error reported with its full path.
		assertEquals(2, ucf("-package", out("missing.ucf"), "-C", tmp.getPath(), "no-such-file"));
		assertTrue(Pki.err.startsWith("no such file " + new File(tmp, "no-such-file")));
		// The same entry named twice is refused and no package file is created.
		assertEquals(2, ucf("-package", out("twice.ucf"), "-C", tmp.getPath(), "other/x.txt",
				"-C", tmp.getPath(), "other/x.txt"));
		assertFalse(new File(out("twice.ucf")).exists());
	}

	@Test
	void signsFromAKeystore() throws Exception {
		String ks = out("ks.p12");
		// A PKCS12 store from keytool with one RSA key; signing then succeeds without -alias.
		assertEquals(0, keytool("-genkeypair", "-keyalg", "RSA", "-alias", "me", "-dname", "CN=Me",
				"-storetype", "pkcs12", "-keystore", ks, "-storepass", "secret"));
		write("files/a.txt", "a");
		write("files/d/b.txt", "b");
		String ucf = out("signed.ucf");

		assertEquals(0, ucf("-package", "-storetype", "pkcs12", "-keystore", ks, "-storepass", "secret",
				ucf, "-C", new File(tmp, "files").getPath(), "a.txt", "d"));
		// Directory d is expanded to d/b.txt, and the signature file is the last entry.
		assertEquals(List.of("mimetype", "a.txt", "d/b.txt", "META-INF/signatures.xml"),
				List.copyOf(entries(new File(ucf)).keySet()));
		verify(new File(ucf));
	}

	@Test
	void signingOptions() throws Exception {
		// a JKS store whose key password differs from the store password, with two entries
		String ks = out("ks.jks");
		for (String alias : new String[] { "other", "me" }) {
			assertEquals(0, keytool("-genkeypair", "-keyalg", "RSA", "-alias", alias, "-dname", "CN=" + alias,
					"-storetype", "jks", "-keystore", ks, "-storepass", "secret", "-keypass", "keysecret"));
		}
		String dir = write("a.txt", "a").getParent();
		// Naming the alias and the key password picks the me entry, as the signer subject shows.
		assertEquals(0, ucf("-package", "-storetype", "jks", "-keystore", ks, "-storepass", "secret",
				"-alias", "me", "-keypass", "keysecret", "-providerName", "SUN", out("1.ucf"), "-C", dir, "a.txt"));
		assertEquals("CN=me", Pki.x509(java.util.Base64.getDecoder().decode(Pki.texts(verify(new File(out("1.ucf"))),
				"X509Certificate").get(0))).getSubjectX500Principal().getName());

		// An unknown provider, a wrong store password and a missing key password each exit with 7.
		assertEquals(7, ucf("-package", "-storetype", "jks", "-keystore", ks, "-storepass", "secret",
				"-providerName", "NoSuchProvider", out("2.ucf"), "-C", dir, "a.txt"));
		assertEquals(7, ucf("-package", "-storetype", "jks", "-keystore", ks, "-storepass", "wrong",
				out("3.ucf"), "-C", dir, "a.txt"));
		assertEquals(7, ucf("-package", "-storetype", "jks", "-keystore", ks, "-storepass", "secret",
				"-alias", "me", out("4.ucf"), "-C", dir, "a.txt"));

		// without -storepass the password is read from standard input
		InputStream in = System.in;
		// Without -storepass the password line is read from this stream; System.in is restored in
		// finally.
		System.setIn(new ByteArrayInputStream("secret\n".getBytes()));
		try {
			assertEquals(0, ucf("-package", "-storetype", "jks", "-keystore", ks, "-alias", "me",
					"-keypass", "keysecret", out("5.ucf"), "-C", dir, "a.txt"));
		} finally {
			System.setIn(in);
		}
		verify(new File(out("5.ucf")));

		String expired = out("expired.p12");
		// Valid from two days ago for one day, so the certificate has already expired.
		assertEquals(0, keytool("-genkeypair", "-keyalg", "RSA", "-alias", "me", "-dname", "CN=Me", "-startdate",
				"-2d", "-validity", "1", "-storetype", "pkcs12", "-keystore", expired, "-storepass", "secret"));
		// An expired signer certificate exits with 8.
		assertEquals(8, ucf("-package", "-storetype", "pkcs12", "-keystore", expired, "-storepass", "secret",
				out("6.ucf"), "-C", dir, "a.txt"));
		// No failed run leaves an output file.
		for (String failed : List.of("2", "3", "4", "6")) {
			assertFalse(new File(out(failed + ".ucf")).exists());
		}
	}

	@Test
	void macPathWithExternalZip() throws Exception {
		File plain = new File("target/test-mac");
		Files.createDirectories(plain.toPath());
		Files.writeString(plain.toPath().resolve("a.txt"), "a".repeat(500));
		write("c/x.txt", "x");
		write("c/-notes.txt", "n");
		File some = write("some/file.bin", "bin");
		KeyPair keys = Pki.rsa();
		File ks = Pki.store(tmp, keys.getPrivate(), Pki.cert("CN=Me", keys.getPublic(), "CN=Me", keys.getPrivate(), null));
		String os = System.getProperty("os.name");
		// Pretending to run on a Mac makes the packager choose its Mac output stream; the real
		// name is restored in finally.
		System.setProperty("os.name", "Mac OS X");
		try {
			assertTrue(new UCFPackager().getStream() instanceof UCFMacOutputStream);
			// files from the working directory, a -C directory and -e, in one run
			assertEquals(0, ucf("-package", out("plain.ucf"), "target/test-mac/a.txt", "-C", new File(tmp, "c").getPath(),
					"x.txt", "-notes.txt", "-e", some.getPath(), "renamed/file.bin"));
			assertEquals(0, ucf("-package", "-storetype", "pkcs12", "-keystore", ks.getPath(), "-storepass", PASS,
					out("signed.ucf"), "-C", new File(tmp, "c").getPath(), "x.txt"));
		} finally {
			System.setProperty("os.name", os);
		}
		Map<String, byte[]> entries = entries(new File(out("plain.ucf")));
		// -notes.txt after -C is taken as a file name, not an option, and sorts first.
		assertEquals(List.of("mimetype", "-notes.txt", "renamed/file.bin", "target/test-mac/a.txt", "x.txt"),
				List.copyOf(entries.keySet()));
		// Contents must come through the Mac stream unchanged.
		assertArrayEquals("a".repeat(500).getBytes(), entries.get("target/test-mac/a.txt"));
		assertEquals("bin", new String(entries.get("renamed/file.bin")));
		assertEquals(List.of("mimetype", "x.txt", "META-INF/signatures.xml"),
				List.copyOf(entries(new File(out("signed.ucf"))).keySet()));
		verify(new File(out("signed.ucf")));

		// a mime type that deflate would shrink is still stored
		UCFMacOutputStream stream = new UCFMacOutputStream();
		stream.setOutput(new File(out("type.zip")));
		stream.addMimeTypeFile("application/vnd.openxmlformats-officedocument.presentationml.presentation", false);
		// Closing finishes the zip so it can be opened and inspected.
		stream.close();
		try (ZipFile zip = new ZipFile(out("type.zip"))) {
			assertEquals(ZipEntry.STORED, zip.getEntry("mimetype").getMethod());
		}
	}
}
