// Stand-in TLS for the cloud stand-ins: one self-signed certificate (made with keytool at run time) for the cloud host names, and the trust settings so the app's clients accept it.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StandInTls {

    public static final String PASSWORD = "standin";
    public static final String HOSTS = "dns:cloud.vendor.example,dns:store.vendor.example,"
            + "dns:sns.us-west-2.amazonaws.com,dns:localhost,ip:127.0.0.1";

    private static SSLContext serverContext;

    private StandInTls() {
    }

    /** Folder holding the key store and trust store: target/standin-tls when there is a target/, else in java.io.tmpdir. */
    public static File dir() {
        File target = new File("target");
        return target.isDirectory() ? new File(target, "standin-tls")
                : new File(System.getProperty("java.io.tmpdir"), "standin-tls");
    }

    public static File keyStoreFile() {
        return new File(dir(), "server.p12");
    }

    public static File trustStoreFile() {
        return new File(dir(), "trust.p12");
    }

    /**
     * Makes the stores if missing, points javax.net.ssl.trustStore at the trust store (the JDK's
     * cacerts plus the stand-in certificate), makes that the default SSLContext too, and gives
     * the servers' SSLContext.
     */
    public static synchronized SSLContext setUp() throws Exception {
        if (serverContext != null) {
            return serverContext;
        }
        File dir = dir();
        dir.mkdirs();
        if (!keyStoreFile().isFile()) {
            makeKeyStore(dir);
        }
        Certificate cert = load(keyStoreFile()).getCertificate("standin");
        if (!trustStoreFile().isFile() || !cert.equals(load(trustStoreFile()).getCertificate("standin"))) {
            makeTrustStore(dir, cert);
        }
        System.setProperty("javax.net.ssl.trustStore", trustStoreFile().getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(keyStoreFile()), PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(trustStoreFile()));

        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        // Clients that already took the JVM's default context before the properties were set.
        SSLContext.setDefault(client);

        SSLContext server = SSLContext.getInstance("TLS");
        server.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        serverContext = server;
        return server;
    }

    /** The key store's bytes, for servers that read a key store themselves. */
    public static byte[] keyStoreBytes() throws IOException {
        return Files.readAllBytes(keyStoreFile().toPath());
    }

    private static void makeKeyStore(File dir) throws Exception {
        File tmp = File.createTempFile("server", ".p12", dir);
        tmp.delete();
        String keytool = new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=cloud.vendor.example",
                "-ext", "SAN=" + HOSTS, "-storetype", "PKCS12", "-keystore", tmp.getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0 || !tmp.isFile()) {
            throw new IOException("keytool failed: " + out);
        }
        // Rename into place, so two JVMs starting at once never see half a file.
        Files.move(tmp.toPath(), keyStoreFile().toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
    }

    private static void makeTrustStore(File dir, Certificate cert) throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
        if (cacerts.isFile()) {
            KeyStore jdk = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(cacerts)) {
                jdk.load(in, null);
            }
            for (String alias : Collections.list(jdk.aliases())) {
                if (jdk.isCertificateEntry(alias)) {
                    trust.setCertificateEntry(alias, jdk.getCertificate(alias));
                }
            }
        }
        trust.setCertificateEntry("standin", cert);
        File tmp = File.createTempFile("trust", ".p12", dir);
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            trust.store(out, PASSWORD.toCharArray());
        }
        Files.move(tmp.toPath(), trustStoreFile().toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
    }

    private static KeyStore load(File file) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        return ks;
    }
}
