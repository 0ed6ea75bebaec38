package cl.pelnorex.metaserver;

import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.CodeSigner;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Checks that every entry of the jar holding a class, but its manifest and signature files, is
 * signed by one of three fixed certificates.
 */
final class JarSignatureVerifier {
    
    private static final Certificate[] trustedCertificates = new Certificate[3];
    
    static
    {
        try{
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            trustedCertificates[0] = factory.generateCertificate(new ByteArrayStream(CertificateData.certificate));
            trustedCertificates[1] = factory.generateCertificate(new ByteArrayStream(CertificateData2.certificateBytes));
            trustedCertificates[2] = factory.generateCertificate(new ByteArrayStream(CertificateHolder.certificateDer));
        }
        catch(Throwable throwable){
            throw new InternalError(throwable.getMessage());
        }
    }

    /**
     * Returns false on any exception, including a class not loaded from a jar or having no code
     * source.
     */
    static boolean isSignedByTrustedCertificate(Class<?> clazz) {
        try{
            URL classLocation = clazz.getProtectionDomain().getCodeSource().getLocation();
            if(!"jar".equals(classLocation.getProtocol()))
                classLocation = new java.net.URI("jar:" + classLocation.toExternalForm() + "!/").toURL();
            JarURLConnection connection = (JarURLConnection)classLocation.openConnection();
            // Caching is disabled so a shared JarFile is not returned and then closed by the try
            // block below.
            connection.setUseCaches(false);
            byte[] bytes = new byte[8192];
            try(JarFile jarFile = connection.getJarFile()) {
                for(final Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements();) {
                    JarEntry jarEntry = entries.nextElement();
                    // The manifest and the signature files directly under META-INF are not signed.
                    if (!jarEntry.isDirectory() && !jarEntry.getName().toUpperCase(Locale.ROOT)
                            .matches("META-INF/(MANIFEST\\.MF|[^/]*\\.(SF|DSA|RSA|EC)|SIG-[^/]*)")) {
                        // the entry must be read completely before its code signers are available
                        try (final InputStream input = jarFile.getInputStream(jarEntry);) {
                            while(input.read(bytes) != -1);
                        }
                        CodeSigner[] codeSigners = jarEntry.getCodeSigners();
                        boolean matches = false;
                        if(codeSigners != null && codeSigners.length > 0) {
                            //if all jar entries are signed and every entry has at least one signer with trusted certificate, then we consider jar authentic
                            calc: for(CodeSigner codeSigner : codeSigners) {
                                CertPath certPath = codeSigner.getSignerCertPath();
                                List<? extends Certificate> certificateChain = certPath.getCertificates();
                                if(certificateChain != null && certificateChain.size() > 0) {
                                    // Only the leaf certificate of each signer chain is compared;
                                    // issuers further up the chain are ignored.
                                    Certificate certificate = certificateChain.get(0);
                                    for(Certificate trustedCertificate : trustedCertificates) {
                                        if(trustedCertificate.equals(certificate)) {
                                            //a jar entry has a trusted signer
                                            matches = true;
                                            break calc;
                                        }
                                    }
                                }
                            }
                        }
                        if(!matches) {
                            //there exists a jar entry not signed by a trusted certificate
                            return false;
                        }
                    }
                }
                // An empty jar, or one with only directories, a manifest and signature files, passes.
                return true;
            }
        }
        catch(Throwable throwable) {
            return false;
        }
    }
}
