package ak.im.module

import ak.im.res.BroadcastHelper
import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * The app's own (private CA) client certificates, kept in the app's "certs" folder.
 */
object AkeyChatX509PrivateCA {
    private fun certDir(): File = File(BroadcastHelper.get().filesDir, "certs")

    /**
     * A readable account of the local certificates: subject, issuer and validity of each, for the
     * certificate debug screen.
     */
    @JvmStatic
    fun localCertInfo(): String {
        val files = certDir().listFiles()?.filter { it.isFile }?.sortedBy { it.name } ?: emptyList()
        if (files.isEmpty()) return "no local certificate in " + certDir().path
        val cf = CertificateFactory.getInstance("X.509")
        val sb = StringBuilder()
        for (f in files) {
            sb.append(f.name).append('\n')
            try {
                f.inputStream().use { input ->
                    for (c in cf.generateCertificates(input)) {
                        val x = c as X509Certificate
                        sb.append("  subject: ").append(x.subjectX500Principal.name).append('\n')
                        sb.append("  issuer: ").append(x.issuerX500Principal.name).append('\n')
                        sb.append("  valid: ").append(x.notBefore).append(" - ").append(x.notAfter).append('\n')
                    }
                }
            } catch (e: Exception) {
                sb.append("  unreadable: ").append(e.message).append('\n')
            }
        }
        return sb.toString()
    }
}
