package stubserver;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the app's server: its self-signed certificate (for 127.0.0.1 to 127.0.0.254, the loopback
 * addresses a stand-in may take, localhost and the XMPP domain), made by the JDK's keytool at the first start, and a trust store that holds it for clients.
 */
public class Certificate {
    public static File ensure(File dir, String domain, String password) throws IOException, InterruptedException {
        File ks = new File(dir, "server.p12");
        File trust = new File(dir, "trust.p12");
        if (ks.exists() && trust.exists()) return ks;
        dir.mkdirs();
        ks.delete();
        trust.delete();
        File cer = new File(dir, "server.cer");
        StringBuilder san = new StringBuilder();
        for (int i = 1; i < 255; i++) san.append("ip:127.0.0.").append(i).append(',');
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + domain, "-ext", "SAN=" + san + "dns:localhost,dns:" + domain,
                "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", password, "-keypass", password);
        keytool("-exportcert", "-alias", "server", "-keystore", ks.getPath(), "-storepass", password, "-file", cer.getPath());
        keytool("-importcert", "-noprompt", "-alias", "server", "-file", cer.getPath(),
                "-storetype", "PKCS12", "-keystore", trust.getPath(), "-storepass", password);
        return ks;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        String[] cmd = new String[args.length + 1];
        cmd[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + String.join(" ", args));
    }
}
