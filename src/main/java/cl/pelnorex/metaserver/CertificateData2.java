package cl.pelnorex.metaserver;

// Placeholder: the maker's trusted signing certificates are not in these sources. This holds the
// DER bytes of a public CA root certificate from Debian's ca-certificates (GlobalSign ECC Root CA R4),
// whose key nobody here holds, so no jar here passes the signature check.
final class CertificateData2 {

  /**
   * Decoded at class initialization. Invalid Base64 makes the decoder throw
   * IllegalArgumentException, so the class could not initialize. The array is shared, so callers
   * must not write into it.
   */
  static final byte[] certificateBytes = TextCodec.decode(
      "MIIB3DCCAYOgAwIBAgINAgPlfvU/k/2lCSGypjAKBggqhkjOPQQDAjBQMSQwIgYDVQQLExtHbG9iYWxTaWduIEVDQyBSb290IENBIC0gUjQxEzARBgNVBAoTCkdsb2JhbFNpZ24xEzARBgNVBAMTCkdsb2JhbFNpZ24wHhcNMTIxMTEzMDAwMDAwWhcNMzgwMTE5MDMxNDA3WjBQMSQwIgYDVQQLExtHbG9iYWxTaWduIEVDQyBSb290IENBIC0gUjQxEzARBgNVBAoTCkdsb2JhbFNpZ24xEzARBgNVBAMTCkdsb2JhbFNpZ24wWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAAS4xnnTj2wlDp8uORkcA6SumuU5BwkWymOxuYb4ilfBV85C+nOh92VC/x7BALJucw7/xyHlGKSq2XE/qNS5zowdo0IwQDAOBgNVHQ8BAf8EBAMCAYYwDwYDVR0TAQH/BAUwAwEB/zAdBgNVHQ4EFgQUVLB7rUW44kB/+wpu+74zyTyjhNUwCgYIKoZIzj0EAwIDRwAwRAIgIk90crlgr/HmnKAWBVBfw147bmF0774BxL4YSFlhgjICICadVGNA3jdgUM/I2O2dgq43mLyjj0xMqTQrbO/7lZsm");

  /**
   * No instances; only the static field is used.
   */
  private CertificateData2() {}
}
