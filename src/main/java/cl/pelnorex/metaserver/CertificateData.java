package cl.pelnorex.metaserver;

// Placeholder: the maker's trusted signing certificates are not in these sources. This holds the
// DER bytes of a public CA root certificate from Debian's ca-certificates (Amazon Root CA 3),
// whose key nobody here holds, so no jar here passes the signature check.
final class CertificateData {

  /**
   * Decoded once when the class initializes. Text that is not valid Base64 makes the decoder
   * throw, and then every use of this class fails with an initialization error.
   */
  static final byte[] certificate = TextCodec.decode(
      "MIIBtjCCAVugAwIBAgITBmyf1XSXNmY/Owua2eiedgPySjAKBggqhkjOPQQDAjA5MQswCQYDVQQGEwJVUzEPMA0GA1UEChMGQW1hem9uMRkwFwYDVQQDExBBbWF6b24gUm9vdCBDQSAzMB4XDTE1MDUyNjAwMDAwMFoXDTQwMDUyNjAwMDAwMFowOTELMAkGA1UEBhMCVVMxDzANBgNVBAoTBkFtYXpvbjEZMBcGA1UEAxMQQW1hem9uIFJvb3QgQ0EgMzBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABCmXp8ZBf8ANm+gBG1bG8lKlui2yEujSLtf6ycXYqm0fc4E7O5hrOXwzpcVOho6AF2hiRVd9RFgdszflZwjrZt6jQjBAMA8GA1UdEwEB/wQFMAMBAf8wDgYDVR0PAQH/BAQDAgGGMB0GA1UdDgQWBBSrttvXBp43rDCGB5Fwx5zEGbF4wDAKBggqhkjOPQQDAgNJADBGAiEA4IWSoxe3jfkrBqWTrBqYaGFy+uGh0PsceGCmQ5nFuMQCIQCcAu/xlJyzlvnrxir4tiz+OpAUFteMYyRIHN8wfdVoOw==");

  /**
   * No instances; the bytes are read only through the static field.
   */
  private CertificateData() {}
}
