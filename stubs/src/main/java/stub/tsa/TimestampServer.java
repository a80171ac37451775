/*
 * Stand-in for a timestamp authority (see README, stubs/): RFC 3161 over HTTP on 127.0.0.1, for
 * trying "ucf -package ... -tsa URL" where no public authority can be reached. Its key and
 * certificate are made at start; tokens are made with BouncyCastle's tsp classes.
 *
 * java -cp "001_adobe/target/lib/*" stub.tsa.TimestampServer PORT
 */
package stub.tsa;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.CollectionStore;

/**
 * Runs a local RFC 3161 timestamp authority: start makes a new RSA key and a one-year self-signed
 * certificate marked for timestamping, then answers each posted request with a token signed by
 * that key, or with a bodiless 400 when the request cannot be parsed or answered.
 */
public final class TimestampServer {

	private TimestampServer() {
	}

	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	/** Starts the authority on 127.0.0.1:port (0 for a free port). */
	public static HttpServer start(int port) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
		X500Name name = new X500Name("CN=Timestamp Authority Stand-in");
		Date now = new Date();
		X509CertificateHolder cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, now,
				new Date(now.getTime() + 365L * 86400000L), name, keys.getPublic())
				.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
				.build(signer);
		DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
				new SignerInfoGeneratorBuilder(digests).build(signer, cert),
				digests.get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
				new ASN1ObjectIdentifier("1.3.6.1.4.1.0.1"));
		tokens.addCertificates(new CollectionStore<X509CertificateHolder>(Collections.singletonList(cert)));
		TimeStampResponseGenerator responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
		AtomicLong serial = new AtomicLong();

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			byte[] reply;
			try {
				TimeStampRequest request = new TimeStampRequest(exchange.getRequestBody().readAllBytes());
				// Serials begin again at 1 on each start, so unlike a real authority's they repeat
				// across runs.
				reply = responses.generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date()).getEncoded();
			} catch (Exception e) {
				exchange.sendResponseHeaders(400, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		return server;
	}
}
