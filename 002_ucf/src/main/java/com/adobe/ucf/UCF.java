package com.adobe.ucf;

import com.adobe.argv.Arguments;
import com.adobe.argv.UsageError;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;

/**
 * Entry point of the UCF packaging tool. The process exits with 0 on
 * success and with a non-zero code otherwise.
 */
public class UCF {
    /**
     * the pathname (within the zip file) of the mime-type entry.
     */
    public static final String PATH_MIMETYPE = "mimetype";

    /**
     * the pathname (within the zip file) of the signatures xml
     */
    public static final String PATH_SIGNATURES = "META-INF/signatures.xml";

    /**
     * generic error exit code
     */
    public static final int ERROR_UNKNOWN = 5;

    /**
     * error exit code to indicate that the destination file cannot be created.
     */
    public static final int ERROR_DEST = 6;

    /**
     * error exit code to indicate that the certificate or its key could not be
     * accessed.
     */
    public static final int ERROR_CERT_ACCESS = 7;

    /**
     * error exit code to indicate that the certificate is invalid.
     */
    public static final int ERROR_INVALID_CERT = 8;

    /**
     * error exit code to indicate that code signing failed.
     */
    public static final int ERROR_CODE_SIGN = 9;

    public static final int ERROR_TIMESTAMP_GEN = 10;
    public static final int ERROR_CERTIFICATE_GEN = 11;
    public static final int ERROR_INVALID_INPUT = 12;

    /**
     * Command-line argument tokens.
     */
    protected static final String ARG_STORETYPE = "-storetype"; //$NON-NLS-1$
    protected static final String ARG_KEYSTORE = "-keystore"; //$NON-NLS-1$
    protected static final String ARG_STOREPASS = "-storepass"; //$NON-NLS-1$
    protected static final String ARG_KEYPASS = "-keypass"; //$NON-NLS-1$
    protected static final String ARG_PROVIDER_NAME = "-providerName"; //$NON-NLS-1$
    protected static final String ARG_ALIAS = "-alias"; //$NON-NLS-1$
    protected static final String ARG_TIMESTAMPURL = "-tsa"; //$NON-NLS-1$
    protected static final String CHANGE_DIR = "-C"; //$NON-NLS-1$
    protected static final String RENAME = "-e"; //$NON-NLS-1$
    protected static final String HELP = "-help"; //$NON-NLS-1$

    /**
     * Special value for -tsa option to disable timestamp generation.
     */
    protected static final String TSA_NONE = "none"; //$NON-NLS-1$

    /**
     * Argument iterator passed to each parseXXX method.
     */
    protected Arguments args;

    /**
     * Current base directory for calculating relative paths to files.
     */
    protected File cwd = new File(System.getProperty("user.dir")); //$NON-NLS-1$

    /**
     * Retrieves the entire contents of a given InputStream in the form of a
     * String
     *
     * @param is the InputStream from which the string will be fetched
     * @return String the contents of the given InputStream
     * @throws IOException - if any problem encountered while reading from the specified stream
     */
    public static String stringFromInputStream(InputStream is) throws IOException {
        StringBuffer buf = new StringBuffer();
        InputStreamReader in = new InputStreamReader(is);
        char[] b = new char[4096];
        int n;

        // Reads to end of stream using the platform default charset. The stream is not closed
        // here, so the caller keeps ownership.
        while ((n = in.read(b)) != -1) {
            buf.append(b, 0, n);
        }
        return buf.toString();
    }

    /**
     * Runs the packaging tool with the standard JVM arguments, and then exits
     * with the appropriate status code.
     *
     * @param args The command-line arguments
     */
    public static void main(String[] args) {
        // The exit status is 0, ERROR_UNKNOWN or the code carried by a UsageError.
        System.exit(new UCF().doPackage(args));
    }

    /**
     * Prints usage information to stderr.
     */
    protected void printUsage() {
        System.err.println("usage:"); //$NON-NLS-1$
        System.err.println("  ucf -package" + //$NON-NLS-1$
                " ( " + ARG_STORETYPE + " <type>" + //$NON-NLS-1$ //$NON-NLS-2$
                " ( " + ARG_KEYSTORE + " <store> )?" + //$NON-NLS-1$ //$NON-NLS-2$
                " ( " + ARG_STOREPASS + " <pass> )?" + //$NON-NLS-1$ //$NON-NLS-2$
                " ( " + ARG_KEYPASS + " <pass> )?" + //$NON-NLS-1$ //$NON-NLS-2$
                " ( " + ARG_PROVIDER_NAME + " <name> )?" + //$NON-NLS-1$ //$NON-NLS-2$
                " ( " + ARG_TIMESTAMPURL + " <url> )?" + //$NON-NLS-1$ //$NON-NLS-2$
                " )?" + //$NON-NLS-1$
                " <ucf-file> <fileOrDir>*" + //$NON-NLS-1$
                " (( " + CHANGE_DIR + " <dir> <fileOrDir>+ )" + //$NON-NLS-1$ //$NON-NLS-2$
                " | ( " + RENAME + " < file> <path> ))*"); //$NON-NLS-1$ //$NON-NLS-2$
        System.err.println("  ucf " + HELP); //$NON-NLS-1$
    }

    /**
     * Performs packaging. Provides error messages to stderr if anything goes
     * wrong.
     *
     * @param argv command-line arguments from main method (JVM arguments)
     * @return exit code for standard OSes
     */
    protected int doPackage(String[] argv) {
        args = new Arguments(argv);
        try {
            // Reset on each call because -C arguments reassign cwd while parsing.
            cwd = new File(System.getProperty("user.dir")); //$NON-NLS-1$
            if (!args.peek()) {
                printUsage();
            } else if (args.peek(HELP)) {
                // ucf -help
                parseUsage();
            } else if (args.peek("-package")) {
                // ucf -package ...
                parsePackage();

                // The cast holds only while getPackager returns a UCFPackager, as the default
                // implementation does.
                getUCFPackager().createPackage();
            } else {
                // Any first token other than -help or -package is rejected.
                throw new UsageError("unexpected argument " + args.accept()); //$NON-NLS-1$
            }
        } catch (UsageError e) {
            System.err.println(e.getMessage());
            printUsage();
            // Usage errors exit with their own code, such as ERROR_DEST or ERROR_CERT_ACCESS,
            // after printing the usage.
            return e.getExitCode();
        } catch (Exception e) {
            // Any other exception, including failures in createPackage, exits with ERROR_UNKNOWN.
            System.err.println("Packaging failed: " + e.getMessage());
            e.printStackTrace();
            return ERROR_UNKNOWN;
        } finally {
            // Runs on every path, including usage errors and -help, so the packager is created
            // here even when parsing never touched it.
            getPackager().close();
        }
        return 0;
    }

    /**
     * Consumes -help and prints the usage; the exit status stays 0.
     */
    protected void parseUsage() throws UsageError {
        args.accept(HELP);
        printUsage();
    }

    /**
     * The -package usage is:
     * <p>
     * -package ( <tt>ARG_STORETYPE</tt> <type> ( <tt>ARG_KEYSTORE</tt> <store> )? ( <tt>ARG_STOREPASS</tt> <pass> )? ( <tt>ARG_ALIAS</tt> <name> )? ( <tt>ARG_KEYPASS</tt> <pass> )? (
     * <tt>ARG_PROVIDER_NAME</tt> <name> )? ( <tt>ARG_TIMESTAMPURL</tt> <url> )? )? <ucf-file> <file>* (( <tt>CHANGE_DIR</tt> <dir> <file>+ ) | ( <tt>RENAME</tt> < file> <alias> ))*
     *
     * @throws UsageError if the arguments are invalid or the output cannot be set
     */
    private void parsePackage() throws UsageError {
        args.accept("-package"); //$NON-NLS-1$

        if (args.peek(ARG_STORETYPE)) {
            // Signing options must precede the output file. The option loop ends at the first
            // unrecognised token, which is then taken as the ucf-file.
            parseSigningOptions(getPackager());
        }

        try {
            // The first token after any signing options is the output file. An IOException here
            // becomes exit code ERROR_DEST.
            getPackager().setOutput(new File(args.accept()));
        } catch (IOException e) {
            throw new UsageError("unable to create temp file in output directory", ERROR_DEST);
        }

        parseFileArguments();
    }

    /**
     * Parses <tt>SigningOptions</tt> as specified above and passes the loaded
     * key, certificates and timestamp URL to the given signer.
     *
     * @throws UsageError if an option is repeated or missing, or the keystore, key or certificate cannot be used
     */
    protected void parseSigningOptions(ISigner s) throws UsageError {
        // SigningOptions => ( ( <tt>ARG_STORETYPE</tt> <type> | <tt>ARG_KEYSTORE</tt> <store> |
        // <tt>ARG_STOREPASS</tt> <pass> | <tt>ARG_KEYPASS</tt> <pass> |
        // <tt>ARG_PROVIDER_NAME</tt> <name> | <tt>ARG_ALIAS</tt> <name> | <tt>ARG_TIMESTAMPURL</tt> <url> ) )+

        String sType = null;
        String sKeyStore = null;
        String sStorePass = null;
        String sKeyPass = null;
        String sProvName = null;
        String sAlias = null;
        String sTimestampURL = null;

        // Options may come in any order, each at most once. The loop ends at the first token that
        // is not one of them.
        while (true) {
            if (args.peek(ARG_STORETYPE)) {
                if (sType != null) {
                    throw new UsageError("-storetype already specified"); //$NON-NLS-1$
                }
                args.accept(ARG_STORETYPE);
                sType = args.accept();
            } else if (args.peek(ARG_KEYSTORE)) {
                if (sKeyStore != null) {
                    throw new UsageError("-keystore already specified"); //$NON-NLS-1$
                }
                args.accept(ARG_KEYSTORE);
                sKeyStore = args.accept();
            } else if (args.peek(ARG_STOREPASS)) {
                if (sStorePass != null) {
                    throw new UsageError("-storepass already specified"); //$NON-NLS-1$
                }
                args.accept(ARG_STOREPASS);
                sStorePass = args.accept();
            } else if (args.peek(ARG_KEYPASS)) {
                if (sKeyPass != null) {
                    throw new UsageError("-keypass already specified"); //$NON-NLS-1$
                }
                args.accept(ARG_KEYPASS);
                sKeyPass = args.accept();
            } else if (args.peek(ARG_PROVIDER_NAME)) {
                if (sProvName != null) {
                    throw new UsageError("-providerName already specified"); //$NON-NLS-1$
                }
                args.accept(ARG_PROVIDER_NAME);
                sProvName = args.accept();
            } else if (args.peek(ARG_ALIAS)) {
                if (sAlias != null) {
                    throw new UsageError("-alias already specified"); //$NON-NLS-1$
                }
                args.accept(ARG_ALIAS);
                sAlias = args.accept();
            } else if (args.peek(ARG_TIMESTAMPURL)) {
                if (sTimestampURL != null) {
                    throw new UsageError("-tsa already specified"); //$NON-NLS-1$
                }
                args.accept(ARG_TIMESTAMPURL);
                sTimestampURL = args.accept();
            } else {
                break;
            }
        }

        // Checked here as well because callers other than parsePackage need not have seen
        // -storetype first.
        if (sType == null) {
            throw new UsageError("-storetype is required"); //$NON-NLS-1$
        }

        // Without -storepass the password is prompted for, even when no -keystore file is given.
        if (sStorePass == null) {
            sStorePass = readPassword();
        }

        KeyStore ks = null;
        try {
            if (sProvName == null) {
                ks = KeyStore.getInstance(sType);
            } else {
                ks = KeyStore.getInstance(sType, sProvName);
            }
        } catch (KeyStoreException e) {
            throw new UsageError("requested keystore type is not available", ERROR_CERT_ACCESS); //$NON-NLS-1$
        } catch (NoSuchProviderException e) {
            throw new UsageError("requested provider is not available", ERROR_CERT_ACCESS); //$NON-NLS-1$
        }

        try {
            InputStream is = null;
            // Without -keystore the store is loaded from a null stream. A file-based store type
            // then stays empty, and the alias check below reports it.
            if (sKeyStore != null) {
                is = new FileInputStream(sKeyStore);
            }
            ks.load(is, sStorePass.toCharArray());
        } catch (IOException e) {
            throw new UsageError("could not load keystore file" //$NON-NLS-1$
                            + " (password may be incorrect)", ERROR_CERT_ACCESS); //$NON-NLS-1$
        } catch (CertificateException e) {
            throw new UsageError("unable to load a certificate" //$NON-NLS-1$
                            + " in this file", ERROR_CERT_ACCESS); //$NON-NLS-1$
        } catch (NoSuchAlgorithmException e) {
            throw new UsageError("required crypto" //$NON-NLS-1$
                            + " algorithm not available", ERROR_CERT_ACCESS); //$NON-NLS-1$
        }

        if (sAlias == null) {
            try {
                // An empty store leaves no alias to default to, so this fails with
                // ERROR_CERT_ACCESS.
                if (!ks.aliases().hasMoreElements()) {
                    throw new UsageError("The key could not be obtained. You may need to use the -keystore argument with the specified keystore type.", //$NON-NLS-1$
                                    ERROR_CERT_ACCESS);
                }
                // aliases() returns a fresh enumeration, so this takes the first alias in the
                // order the store type lists them.
                sAlias = ks.aliases().nextElement();
            } catch (KeyStoreException e) {
                // wouldn't happen... if it does then it's a programming error.
                throw new RuntimeException("aliases accessed before keystore was loaded"); //$NON-NLS-1$
            }
        }

        // The key password defaults to the store password.
        if (sKeyPass == null) {
            sKeyPass = sStorePass;
        }
        try {
            PrivateKey key = null;
            // KeyStore.getKey returns null for an alias without a key entry; that null is passed
            // on to the signer unchanged.
            key = (PrivateKey) ks.getKey(sAlias, sKeyPass.toCharArray());
            // The key is handed over before the certificates and timestamp URL, because the shown
            // output stream rejects those setters until a key is set.
            if (s != null) {
                s.setPrivateKey(key);
            }
        } catch (UnrecoverableKeyException e) {
            throw new UsageError("unable to retrieve key" //$NON-NLS-1$
                            + " (password may be incorrect)", ERROR_CERT_ACCESS); //$NON-NLS-1$
        } catch (KeyStoreException e) {
            // getKey throws KeyStoreException only for an unloaded store, which the load above
            // rules out.
            throw new RuntimeException("aliases accessed before keystore was loaded"); //$NON-NLS-1$
        } catch (NoSuchAlgorithmException e) {
            throw new UsageError("required crypto algorithm not available", ERROR_CERT_ACCESS); //$NON-NLS-1$
        }

        try {
            if (s != null) {
                s.setSignerCertificate(ks.getCertificate(sAlias));
            }
            if (s != null) {
                s.setCertificateChain(ks.getCertificateChain(sAlias));
            }
        } catch (KeyStoreException e) {
            throw new RuntimeException("aliases accessed before keystore was loaded"); //$NON-NLS-1$
        } catch (CertificateExpiredException e) {
            // Expiry and not-yet-valid are caught before CertificateException, their supertype, so
            // each keeps its own message.
            throw new UsageError("certificate has expired", ERROR_INVALID_CERT); //$NON-NLS-1$
        } catch (CertificateNotYetValidException e) {
            throw new UsageError("certificate is not yet valid", ERROR_INVALID_CERT); //$NON-NLS-1$
        } catch (CertificateException e) {
            throw new UsageError("not an X509 code-signing certificate", ERROR_INVALID_CERT); //$NON-NLS-1$
        }

        // Without -tsa the signer keeps its own timestamp setting; "-tsa none" passes null to turn
        // timestamping off.
        if (sTimestampURL != null) {
            s.setTimestampURL(TSA_NONE.equals(sTimestampURL) ? null : sTimestampURL);
        }
    }

    protected UCF() {
    }

    /**
     * Recursively add a file or directory to the ucf.
     *
     * @param root physical/relocation root directory
     * @param fileOrDir file or directory to add
     * @throws UsageError if something goes wrong
     */
    protected void addFileOrDir(File root, File fileOrDir) throws UsageError {
        // Relative paths resolve against root, the current -C directory; absolute ones are used as
        // given.
        if (!fileOrDir.isAbsolute()) {
            fileOrDir = new File(root, fileOrDir.getPath());
        }
        // Existence is checked before normalisation, on the path as the user wrote it.
        if (!fileOrDir.exists()) {
            throw new UsageError("no such file " + fileOrDir.getPath()); //$NON-NLS-1$
        }

        // remove /./ and /../
        fileOrDir = new File(fileOrDir.toURI().normalize().getPath());

        // Hidden entries are skipped silently. For a hidden directory, its whole subtree is left
        // out.
        if (fileOrDir.isHidden()) {
            return;
        }

        if (fileOrDir.isFile()) {
            try {
                // root is passed along with the file. An IllegalArgumentException from the
                // packager becomes a usage error naming the file.
                getPackager().addSourceWithRoot(fileOrDir, root);
            } catch (IllegalArgumentException e) {
                throw new UsageError(e.getLocalizedMessage() + ": " + fileOrDir.getPath());
            }
        } else {
            // Directories recurse into every child with the same root.
            File[] children = fileOrDir.listFiles();
            for (int i = 0; i < children.length; ++i) {
                addFileOrDir(root, children[i]);
            }
        }
    }

    /**
     * Parses the remaining arguments as interpreted by the Arguments class as a series on file arguments. fileArguments => <file>* (( <tt>CHANGE_DIR</tt> <dir> <file>+ ) | ( <tt>RENAME</tt> <
     * file> <alias> ))*
     *
     * @throws UsageError if the arguments do not match the required structure.
     */
    protected void parseFileArguments() throws UsageError {
        // After the output file at least one more token must follow, either a file or a -C/-e
        // group.
        if (!args.peek()) {
            throw new UsageError("at least one file is required"); //$NON-NLS-1$
        }

        // Files before the first -C or -e resolve against the process working directory.
        parseOptionalFileList();

        // Every remaining token must start a -C or -e group; anything else fails in parseCORE.
        while (args.peek()) {
            parseCORE();
        }
    }

    /**
     * Parses one required file or directory followed by any further ones.
     *
     * @throws UsageError if a file does not exist or cannot be added
     */
    protected void parseFileList() throws UsageError {
        // -C needs at least one file, so the first token is taken without checking for -C or -e.
        addFileOrDir(cwd, new File(args.accept()));
        parseOptionalFileList();
    }

    /**
     * Created lazily and kept, so parsing, packaging and the final close all use one instance.
     */
    protected Packager getPackager() {
        if (m_packager == null) {
            m_packager = new UCFPackager();
        }
        return m_packager;
    }

    private Packager m_packager;

    /**
     * Adds files and directories until the next <tt>CHANGE_DIR</tt> or <tt>RENAME</tt> token or the end of the arguments.
     *
     * @throws UsageError if a file does not exist or cannot be added
     */
    protected void parseOptionalFileList() throws UsageError {
        // Stops at -e, -C or the end of the arguments, leaving that token for parseCORE.
        while (!args.peek(RENAME) && !args.peek(CHANGE_DIR) && args.peek()) {
            addFileOrDir(cwd, new File(args.accept()));
        }
    }

    /**
     * Parses either a <tt>CHANGE_DIR</tt> group or a <tt>RENAME</tt> entry.
     *
     * @throws UsageError if neither token is next or a file cannot be added
     */
    protected void parseCORE() throws UsageError {
        if (args.peek(CHANGE_DIR)) {
            args.accept(CHANGE_DIR);
            // The new directory stays in effect for all later files until the next -C. A relative
            // one resolves against the process working directory, not against the previous -C.
            cwd = new File(args.accept());
            parseFileList();
        } else if (args.peek(RENAME)) {
            args.accept(RENAME);
            // Java evaluates arguments left to right: the first token is the file, the second its
            // path in the archive. The file is not resolved against cwd.
            getPackager().addSourceWithPath(new File(args.accept()), args.accept());
        } else {
            throw new UsageError("unexpected argument " + args.accept()); //$NON-NLS-1$
        }
    }

    /**
     * Utility method to read a password from input when no -storepass option is provided. The password is read using Console.readPassword where a console is available; otherwise it is
     * read as a line from System.in.
     *
     * @return password
     * @throws UsageError if the password cannot be read from System.in
     */
    protected String readPassword() throws UsageError {
        String password = null;

        // the console is looked up reflectively and may be unavailable
        try {
            // System.console() returns null when there is no interactive console, which falls
            // through to reading System.in.
            Object console = System.class.getMethod("console").invoke((Object)null, (Object[])null); //$NON-NLS-1$
            if (console != null) {
                char[] pass = (char[]) console.getClass().getMethod("readPassword", String.class, Object[].class) //$NON-NLS-1$
                                .invoke(console, "password: ", null); //$NON-NLS-1$
                password = String.copyValueOf(pass);
            }
        } catch (IllegalArgumentException e) {
        } catch (SecurityException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        } catch (NoSuchMethodException e) {
        }

        // Reached with no console or when the reflective calls failed; the password is then read
        // as a plain line.
        if (password == null) {
            // fall back to standard input
            try {
                BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
                // The prompt goes to stdout, whereas usage text goes to stderr.
                System.out.print("password: "); //$NON-NLS-1$
                password = input.readLine();
            } catch (IOException e) {
                throw new UsageError("could not read" //$NON-NLS-1$
                                + " password from console", ERROR_CERT_ACCESS); //$NON-NLS-1$
            }
        }

        return password;
    }

    private UCFPackager getUCFPackager() {
        return (UCFPackager)getPackager();
    }
}
