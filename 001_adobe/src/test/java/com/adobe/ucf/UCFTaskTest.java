/*
 * Runs the UCF Ant task through a real Ant Project parsed from a build file written into a
 * temporary directory. Setup creates four source files aged ten seconds, so a package written
 * during the test is newer than its inputs, and defines one working target plus three that misuse
 * the task. run executes a target with standard output captured and returns it trimmed, so
 * assertions see only the task's one-line message. The tests cover entry order and naming, the
 * up-to-date skip and its undoing by a newer input, and three build error messages.
 */
package com.adobe.ucf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The <ucf> task as Ant runs it. */
class UCFTaskTest {
	@TempDir
	File tmp;
	Project project;

	@BeforeEach
	void configure() throws Exception {
		// Each file's content is its own relative path, so an entry's bytes show which source it
		// came from.
		for (String path : List.of("content/a.txt", "content/img/b.txt", "one.txt", "meta/info.xml")) {
			File file = new File(tmp, path);
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), path);
			// Ten seconds in the past keeps inputs older than the package built next, which the
			// up-to-date check relies on.
			file.setLastModified(System.currentTimeMillis() - 10000);
		}
		// The working target maps content under assets, one.txt to a fixed path and meta under
		// META-INF/com.example; the others each lack or misuse one attribute.
		Files.writeString(tmp.toPath().resolve("build.xml"), "<project default='package'>"
				+ "<taskdef name='ucf' classname='com.adobe.ucf.UCFTask'/>"
				+ "<target name='package'><ucf destfile='out.ucf' namespace='com.example'>"
				+ "<zipfileset dir='content' prefix='assets'/><zipfileset file='one.txt' fullpath='docs/one.txt'/>"
				+ "<metainf dir='meta'/></ucf></target>"
				+ "<target name='nodest'><ucf><zipfileset dir='content'/></ucf></target>"
				+ "<target name='nonamespace'><ucf destfile='x.ucf'><metainf dir='meta'/></ucf></target>"
				+ "<target name='fullpath'><ucf destfile='y.ucf'><zipfileset dir='content' fullpath='z'/></ucf></target>"
				+ "</project>");
		project = new Project();
		project.init();
		project.setBasedir(tmp.getPath()); // Surefire's basedir property would win otherwise
		ProjectHelper.configureProject(project, new File(tmp, "build.xml"));
	}

	/**
	 * Standard output is restored in finally, so an exception from a misuse target still
	 * propagates with the stream back in place.
	 */
	String run(String target) {
		PrintStream stdout = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			project.executeTarget(target);
		} finally {
			System.setOut(stdout);
		}
		return captured.toString().trim();
	}

	@Test
	void packagesAndSkipsWhenUpToDate() throws Exception {
		File dest = new File(tmp, "out.ucf");
		assertEquals("Packaged " + dest.getPath(), run("package"));
		Map<String, byte[]> entries = Pki.entries(dest);
		// mimetype comes first, then the META-INF files, then the filesets in the order written,
		// each with its prefix or full path applied.
		assertEquals(List.of("mimetype", "META-INF/com.example/info.xml", "assets/a.txt", "assets/img/b.txt",
				"docs/one.txt"), List.copyOf(entries.keySet()));
		assertEquals("content/img/b.txt", new String(entries.get("assets/img/b.txt")));

		long built = dest.lastModified();
		// A second run with no newer input prints the up-to-date message and leaves the file's
		// modification time unchanged.
		assertEquals(dest.getPath() + " is up-to-date", run("package"));
		assertEquals(built, dest.lastModified());

		// An input five seconds newer than the package makes the next run package again.
		new File(tmp, "one.txt").setLastModified(built + 5000);
		assertEquals("Packaged " + dest.getPath(), run("package"));
	}

	@Test
	void reportsMisuse() {
		// Each misuse target raises a BuildException with the exact message asserted; the fullpath
		// one fails during packaging because the directory holds two files.
		assertEquals("required attribute 'destfile' not set",
				assertThrows(BuildException.class, () -> run("nodest")).getMessage());
		assertEquals("must specified 'namespace' attribute when using <metainf>",
				assertThrows(BuildException.class, () -> run("nonamespace")).getMessage());
		assertEquals("packaging failed: cannot use 'fullpath' with more than one file",
				assertThrows(BuildException.class, () -> run("fullpath")).getMessage());
	}
}
