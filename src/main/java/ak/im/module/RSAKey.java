package ak.im.module;

/**
 * An RSA key pair of the account: the public key as given to the server, and the modulus n and
 * private exponent d kept on the phone.
 */
public class RSAKey {
    private final String publicKey;
    private final String n;
    private final String d;

    public RSAKey(String publicKey, String n, String d) {
        this.publicKey = publicKey;
        this.n = n;
        this.d = d;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getN() {
        return n;
    }

    public String getD() {
        return d;
    }
}
