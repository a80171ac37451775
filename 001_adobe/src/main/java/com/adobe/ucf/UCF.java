/*
 * Turns command-line arguments into packaging instructions for a Packager and returns a process
 * exit code. main builds the command with a UCFPackager, and doPackage looks at the first token:
 * none or -help prints usage, and -package reads optional signing options, the output file and
 * then the file arguments before createPackage runs. All parse methods share the args token cursor
 * and the cwd field, and a -C argument changes cwd for the files that follow it. Parse and
 * keystore failures become UsageErrors carrying an exit code, and the packager is closed in a
 * finally block whichever way doPackage ends.
 */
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
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;

public class UCF
{
    //error codes
    public static final int ERROR_UNKNOWN = 5;
    /**
     * Returned when setOutput cannot create its file in the output directory.
     */
    public static final int ERROR_DEST = 6;
    /**
     * Used for keystore, provider, key and password-reading failures, including a wrong password.
     */
    public static final int ERROR_CERT_ACCESS = 7;
    /**
     * Used when the signer rejects the certificate: expired, not yet valid or otherwise unusable.
     */
    public static final int ERROR_INVALID_CERT = 8;
    public static final int ERROR_CODE_SIGN = 9;
    public static final int ERROR_TIMESTAMP_GEN = 10;
    public static final int ERROR_CERTIFICATE_GEN = 11;
    public static final int ERROR_INVALID_INPUT = 12;

    /**
     * Reads to end of stream in 4096-char chunks, decoding with the platform default charset; the
     * caller keeps ownership of the stream, which is not closed here.
     */
    static public String stringFromInputStream(InputStream is) throws IOException
    {
        StringBuffer contents = new StringBuffer();

        InputStreamReader reader = new InputStreamReader(is);

        char[] charBuf = new char[4096];
        int len;

        while((len = reader.read(charBuf)) != -1) {
            contents.append(charBuf, 0, len);
        }

        return contents.toString();
    }


    /**
     * The exit status is 0 on success, the UsageError's code on bad input, or ERROR_UNKNOWN for
     * any other exception.
     */
    static public void main(String[] argv)
    {
        UCF ucf = new UCF(new UCFPackager());
        int exitCode = ucf.doPackage(argv);
        System.exit(exitCode);
    }

    protected UCF(Packager packager)
    {
        m_packager = packager;
    }

    /**
     * The option names come from the ARG_ constants, so renaming a constant also changes the
     * printed text.
     */
    protected void printUsage()
    {
        System.err.println("usage:");
        System.err.println("  ucf -package ( " + ARG_STORETYPE + " <type> ( " + ARG_KEYSTORE + " <store>" +
	                                      " )? ( " + ARG_STOREPASS + " <pass> )? ( " + ARG_KEYPASS + " <pass>" +
	                                      " )? ( " + ARG_PROVIDER_NAME + " <name> )? ( " + ARG_TIMESTAMPURL + " <url> )?" +
	                                      " )? <ucf-file> <fileOrDir>* (( " + CHANGE_DIR + " <dir>" +
	                                      " <fileOrDir>+ ) | ( " + RENAME + " < file> <path> ))*");
        System.err.println("  ucf " + HELP);
    }

    protected int doPackage(String[] argv)
    {
        args = new Arguments(argv);
        try
        {
            // cwd is reset on each call because -C arguments overwrite it during parsing.
            cwd = new File(System.getProperty("user.dir"));

            // An empty argument list prints usage and still returns 0.
            if (!args.peek())
            {
                printUsage();
            }
            else if (args.peek(HELP))
            {
                parseUsage();
            }
            else if (args.peek("-package") )
            {
                parsePackage();
                ((UCFPackager)m_packager).createPackage();
            }
            else
            {
                // accept() consumes the unrecognised token so the message can name it.
                throw new UsageError("unexpected argument " + args.accept());
            }
        }
        catch (UsageError e)
        {
            System.err.println(e.getMessage());
            printUsage();
            return e.getExitCode();
        }
        catch (Exception e)
        {
            // catch all other exceptions
            System.err.println("Packaging failed: " + e.getMessage());
            e.printStackTrace();
            return ERROR_UNKNOWN;
        }
        finally
	    {
	        // close runs on every path, including when parsing failed before setOutput was ever
	        // called.
	        m_packager.close();
        }

        return 0;
    }

    /**
     * Tokens after -help are never read, so "-help x" still prints usage and exits 0.
     */
    protected void parseUsage() throws UsageError
    {
        args.accept(HELP);
        printUsage();
    }


    /**
     * Signing options are looked for only when -storetype comes straight after -package; in
     * "-package -keystore k.p12 -storetype pkcs12 out.ucf a" the token -keystore is taken as the
     * output file name.
     */
    private void parsePackage() throws UsageError
    {
        // -package
        args.accept("-package");

        if (args.peek(ARG_STORETYPE))
        {
            parseSigningOptions(getPackager());
        }

        // <ucf-file>
        try
        {
            // The next token is always the output file, even if it starts with a dash.
            m_packager.setOutput(new File( args.accept() ));
        } catch (IOException ex) {
            throw new UsageError("unable to create temp file in output directory", ERROR_DEST);
        }

        // <fileOrDir>*
        parseFileArguments();
    }

    /**
     * Reads option/value pairs in any order, then loads the keystore and passes the key, signer
     * certificate, chain and timestamp URL to the signer, in that order. Each option may appear
     * only once, and a repeat raises a UsageError.
     */
    protected void parseSigningOptions(ISigner signer) throws UsageError
    {
        // -storetype, -keystore, -storepass, -keypass, -providerName -alias -tsa

        String keyStoreType = null;
        String keyStoreFile = null;
        String storePass = null;
        String keyPass = null;
        String providerName = null;
        String alias = null;
        String timestampURL = null;

        boolean done = false;
        // The loop stops at the first token that is not one of these options. For "-storetype
        // pkcs12 -keystore k.p12 out.ucf" it stops at out.ucf. A value is taken as it stands, even
        // one that looks like an option.
        do
        {
            if (args.peek(ARG_STORETYPE))
            {
                if (keyStoreType != null)
                    throw new UsageError("-storetype already specified");
                args.accept(ARG_STORETYPE);
                keyStoreType = args.accept();
            }
            else if (args.peek(ARG_KEYSTORE))
            {
                if (keyStoreFile != null)
                    throw new UsageError("-keystore already specified");
                args.accept(ARG_KEYSTORE);
                keyStoreFile = args.accept();
            }
            else if (args.peek(ARG_STOREPASS))
            {
                if (storePass != null)
                    throw new UsageError("-storepass already specified");
                args.accept(ARG_STOREPASS);
                storePass = args.accept();
            }
            else if (args.peek(ARG_KEYPASS))
            {
                if (keyPass != null)
                    throw new UsageError("-keypass already specified");
                args.accept(ARG_KEYPASS);
                keyPass = args.accept();
            }
            else if (args.peek(ARG_PROVIDER_NAME))
            {
                if (providerName != null)
                    throw new UsageError("-providerName already specified");
                args.accept(ARG_PROVIDER_NAME);
                providerName = args.accept();
            }
            else if (args.peek(ARG_ALIAS))
            {
                if (alias != null)
                    throw new UsageError("-alias already specified");
                args.accept(ARG_ALIAS);
                alias = args.accept();
            }
            else if (args.peek(ARG_TIMESTAMPURL))
            {
                if (timestampURL != null)
                    throw new UsageError("-tsa already specified");
                args.accept(ARG_TIMESTAMPURL);
                timestampURL = args.accept();
            }
            else
            {
                done = true;
            }
        }
        while (!done);

        // '-storetype' is required
        if (keyStoreType == null)
            throw new UsageError("-storetype is required");

        // if no store pass defined, prompt for password
        if (storePass == null)
            storePass = readPassword();

        // try to get the key store implementation object
        KeyStore keyStore = null;
        try
        {
            // Naming a provider limits the lookup to that provider, and an unknown name ends in
            // ERROR_CERT_ACCESS.
            keyStore = providerName == null
                ? KeyStore.getInstance(keyStoreType)
                : KeyStore.getInstance(keyStoreType, providerName);
        }
        catch (KeyStoreException ex)
        {
            throw new UsageError("requested keystore type is not available", ERROR_CERT_ACCESS);
        }
        catch (NoSuchProviderException ex)
        {
            throw new UsageError("requested provider is not available", ERROR_CERT_ACCESS);
        }

        try
        {
            // open the keystore and attempt to load it with the store password.
            // without a keystore file the store is loaded from no stream (for platform-based key stores).
            try
            {
                // A missing keystore file throws FileNotFoundException, which is an IOException,
                // so it gets the same "password may be incorrect" message.
                keyStore.load(keyStoreFile == null ? null : new FileInputStream(keyStoreFile),
                              storePass.toCharArray());
            }
            catch (IOException ex)
            {
                throw new UsageError("could not load keystore file (password may be incorrect)", ERROR_CERT_ACCESS);
            }
            catch (CertificateException ex)
            {
                throw new UsageError("unable to load a certificate in this file", ERROR_CERT_ACCESS);
            }

            // if -alias was not defined, find an alias using the enumerator
            if (alias == null)
            {
                // aliases() is called twice, and each call returns a new enumeration, so the alias
                // taken is the first one the KeyStore implementation lists.
                if (keyStore.aliases().hasMoreElements())
                    alias = keyStore.aliases().nextElement();
                else
                {
                    throw new UsageError("The key could not be obtained. You may need to use the -keystore argument with the specified keystore type.", ERROR_CERT_ACCESS);
                }
            }

            // find the appropriate key for this alias and password
            try
            {
                // Without -keypass the store password is also used as the key password.
                String pass = (keyPass != null) ? keyPass : storePass;
                PrivateKey key = (PrivateKey)keyStore.getKey(alias, pass.toCharArray());
                // The key is fetched before the null check, so the password is still checked when
                // there is no signer.
                if(signer != null)
                    signer.setPrivateKey(key);
            }
            catch (UnrecoverableKeyException ex)
            {
                throw new UsageError("unable to retrieve key (password may be incorrect)", ERROR_CERT_ACCESS);
            }

            // grab the certificate chain
            try
            {
                // The key has already been set at this point. UCFMacOutputStream, for example,
                // rejects a certificate or chain that arrives before a private key.
                if(signer != null)
                    signer.setSignerCertificate(keyStore.getCertificate(alias));
                if(signer != null)
                    signer.setCertificateChain(keyStore.getCertificateChain(alias));
            }
            catch (CertificateExpiredException ex)
            {
                // The two validity exceptions are subclasses of CertificateException and must be
                // caught before it; all three exit with ERROR_INVALID_CERT.
                throw new UsageError("certificate has expired", ERROR_INVALID_CERT);
            }
            catch (CertificateNotYetValidException ex)
            {
                throw new UsageError("certificate is not yet valid", ERROR_INVALID_CERT);
            }
            catch (CertificateException ex)
            {
                throw new UsageError("not an X509 code-signing certificate", ERROR_INVALID_CERT);
            }

            // set timestamping
            if(timestampURL != null)
                signer.setTimestampURL(TSA_NONE.equals(timestampURL) ? null : timestampURL);
        }
        catch (KeyStoreException ex)
        {
            // we don't have a loaded key store
            throw new RuntimeException("aliases accessed before keystore was loaded");
        }
        catch (NoSuchAlgorithmException ex)
        {
            // Can come from load or from getKey when the store needs an algorithm the runtime
            // lacks.
            throw new UsageError("required crypto algorithm not available", ERROR_CERT_ACCESS);
        }
    }

    /**
     * Accepts plain files first, resolved against the starting cwd, then any number of "-C dir
     * files+" or "-e file path" groups, e.g. "a.txt -C build b c -e x.xml META-INF/x.xml".
     */
    protected void parseFileArguments() throws UsageError
    {
        // <file-arg>
        // <file-arg> = ( -C <dir> <file-list> ) | ( -e <file> <path> )

        if (!args.peek()) {
            // An output file with nothing after it ends here.
            throw new UsageError("at least one file is required");
        }

        parseOptionalFileList(); // <fileOrDir>*
        while (args.peek()) {
            parseCORE();
        }
    }

    /**
     * After -C at least one file must follow; the rest of the list is optional.
     */
    protected void parseFileList() throws UsageError
    {
        // cwd here is the directory that parseCORE has just set.
        addFileOrDir(cwd, new File(args.accept()));
        parseOptionalFileList();
    }

    protected void parseOptionalFileList() throws UsageError
    {
        // Stops at -e, -C or the end; any other token, even one with a dash, is treated as a file
        // name.
        while(!(args.peek(RENAME) || args.peek(CHANGE_DIR)) && args.peek()) {
            addFileOrDir(cwd, new File(args.accept()));
        }
    }

    /**
     * The -C directory stays in cwd for every later file, not only for its own group, until
     * another -C replaces it.
     */
    protected void parseCORE() throws UsageError
    {
        if (args.peek(CHANGE_DIR)) {
            args.accept(CHANGE_DIR);
            // A relative -C directory is resolved against the process working directory, not the
            // previous -C directory: in "-C a x -C b y", b means ./b, not a/b.
            cwd = new File(args.accept());
            parseFileList();
        }
        else if (args.peek(RENAME)) {
            args.accept(RENAME);
            // Java evaluates arguments from left to right, so the first token is the source file
            // and the second is the entry path. The file is not resolved against cwd.
            m_packager.addSourceWithPath(new File(args.accept()), args.accept());
        }
        else {
            // Reached when a plain token follows an -e pair, e.g. "-e a.xml p/a.xml b.txt" reports
            // b.txt.
            throw new UsageError("unexpected argument " + args.accept());
        }

    }

    /**
     * Reads the password from the console if one is available, otherwise from standard input.
     */
    protected String readPassword() throws UsageError
    {
        // System.console is looked up by reflection, so a runtime without it, or a null console,
        // falls through to reading standard input.
        String password=null;
        // see if a Console exists
        try
        {
            Object theConsole = System.class.getMethod( "console" ).invoke(null, (Object[])null);
            if (theConsole != null)
            {
                Method readPasswordMethod = theConsole.getClass().getMethod("readPassword", new Class[]{String.class, Object[].class});
                // The console prompt is "password: " with no format arguments, and the typed
                // characters are not echoed.
                password = String.copyValueOf((char[])readPasswordMethod.invoke(theConsole, new Object[]{"password: ", null}));
            }
        } catch (IllegalArgumentException e) {
            // console not available
        } catch (SecurityException e) {
            // console not available
        } catch (IllegalAccessException e) {
            // console not available
        } catch (InvocationTargetException e) {
            // console not available
        } catch (NoSuchMethodException e) {
            // console not available
        }
        // The fallback reads one line from standard input, where the typed characters are not
        // hidden.
        if (password == null)
        {
            try
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                System.out.print("password: ");
                password = in.readLine();
            } catch (IOException iox) {
                throw new UsageError("could not read password from console", ERROR_CERT_ACCESS);
            }
        }
        return password;
    }



    /**
     * The base for relative file arguments and the root passed with each added file.
     */
    protected File cwd = new File(System.getProperty("user.dir"));
    /**
     * The token cursor shared by all parse methods; every accept moves it on by one token.
     */
    protected Arguments args;
    private Packager m_packager;

    /**
     * Relative paths are resolved against cwd, and ".." segments are then collapsed, e.g. cwd /p
     * with "src/../a.txt" becomes /p/a.txt. Hidden files are skipped, and so is the whole tree
     * under a hidden directory. Each regular file is added with cwd as its root.
     */
    protected void addFileOrDir(File cwd, File file) throws UsageError
    {
        if (!file.isAbsolute())
            file = new File(cwd, file.getPath());
        if (!file.exists())
            throw new UsageError("no such file " + file.getPath());

        // replace any instances of .. in the URI to point to the real file name
        file = new File(file.toURI().normalize().getPath());

        // exclude hidden files from packaging
        if (file.isHidden())
            return;

        if (file.isFile())
        {
            try
            {
                m_packager.addSourceWithRoot(file, cwd);
            }
            catch (IllegalArgumentException ex)
            {
                // A rejection from the packager becomes a usage error that names the file.
                throw new UsageError(ex.getLocalizedMessage() + ": " + file.getPath());
            }
        }
        else
        {
            // listFiles gives no set order, so entries are added in whatever order it returns.
            File[] dirContents = file.listFiles();
            for (int i=0; i < dirContents.length; ++i)
            {
                addFileOrDir(cwd, dirContents[i]);
            }
        }
    }

    protected static final String ARG_STORETYPE = "-storetype";
    protected static final String ARG_KEYSTORE = "-keystore";
    protected static final String ARG_STOREPASS = "-storepass";
    protected static final String ARG_KEYPASS = "-keypass";
    protected static final String ARG_PROVIDER_NAME = "-providerName";
    protected static final String ARG_ALIAS = "-alias";
    protected static final String ARG_TIMESTAMPURL = "-tsa";

    /**
     * Starts a group whose files are resolved against the given directory.
     */
    protected static final String CHANGE_DIR = "-C";
    /**
     * Adds one file under an explicit entry path.
     */
    protected static final String RENAME = "-e";
    protected static final String HELP = "-help";
    /**
     * "-tsa none" passes null to setTimestampURL.
     */
    protected static final String TSA_NONE = "none";

    protected Packager getPackager()
    {
        return m_packager;
    }

    /**
     * The entry name addMimeTypeFile writes, stored uncompressed.
     */
    public static final String PATH_MIMETYPE = "mimetype";
    /**
     * The entry name finalizeSig writes the signature XML under.
     */
    public static final String PATH_SIGNATURES = "META-INF/signatures.xml";
}
