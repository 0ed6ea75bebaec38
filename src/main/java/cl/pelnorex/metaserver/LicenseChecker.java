package cl.pelnorex.metaserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StringReader;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Checks a license against the running machine and returns its expiration time, or logs an encoded
 * fingerprint of the machine and returns 0. checkLicense takes its properties from the file found
 * by loadLicenseFile or from the caller, joins the numbered chunks, decodes them with TextCodec
 * and unpacks an Object array through deserializeLicense. The array holds the expiration time
 * followed by the same entries the fingerprint branch builds: prefix bytes, three system property
 * values, two hardware ids from readHardwareIds and pairs of interface name and address.
 * readHardwareIds runs external tools through runCommand and parses their output with
 * matchIdentifiers, and serializeLicense packs the fingerprint in the form deserializeLicense
 * reverses.
 */
final class LicenseChecker {
   /**
    * Prefix for keys and for the stored prefix entry when a license file was read.
    */
   private final static byte[] alternatePrefixBytes = new byte[] { (byte)110, (byte)101, (byte)116, (byte)115, (byte)119, (byte)105, (byte)116, (byte)99, (byte)104, (byte)46, (byte)108, (byte)105, (byte)99, (byte)101, (byte)110, (byte)115, (byte)101, (byte)46 };
   /**
    * Prefix for keys and for the stored prefix entry when the caller's properties are used.
    */
   private final static byte[] defaultPrefixBytes = new byte[] { (byte)109, (byte)101, (byte)116, (byte)97, (byte)115, (byte)101, (byte)114, (byte)118, (byte)101, (byte)114, (byte)46, (byte)108, (byte)105, (byte)99, (byte)101, (byte)110, (byte)115, (byte)101, (byte)46 };

   // the only classes that make up the serialized license data
   private final static Set<String> licenseClassNames = new HashSet<>(Arrays.asList("[Ljava.lang.Object;", "[B", "java.lang.Long", "java.lang.Number"));

   private LicenseChecker() {}

   /*
      Returns the expiration time of a valid license. Otherwise the encoded data of this machine is logged and 0 is
      returned. A readable license file replaces the given properties and the key prefix.
   */
   static long checkLicense(final Properties license, final Logger log) {
      Properties props = license;
      byte[] prefixBytes = defaultPrefixBytes;
      long license_expiration_timestamp = 0;
      try {
         // Null when the path property is missing or empty, the file is unreadable or loading
         // fails; the caller's properties are then kept.
         Properties license_out = LicenseChecker.loadLicenseFile();
         if (null != license_out) {
            prefixBytes = alternatePrefixBytes;
            props = license_out;
         }
         final String prefix = new String(prefixBytes);
         final StringBuilder license_buf = new StringBuilder(1024);
         // the encoded license is split over up to 50 numbered keys
         for (int i = 1, l = 50; i <= l; i++) {
            // Keys are the prefix followed by 1 to 50; reading stops at the first missing or empty
            // value, so if key 3 is absent then keys 4 and later are ignored even when present.
            final String idx = new StringBuilder(prefix).append(i).toString();
            String chunk = props.getProperty(idx);
            if (null != chunk && !chunk.isEmpty()) {
               license_buf.append(chunk);
            } else break;
         }
         final Object[] license_data = (Object[]) LicenseChecker.deserializeLicense(TextCodec.decode(license_buf.toString()));
         // d walks the fixed entry order: 0 expiration, 1 prefix, 2 to 4 system values, 5 id, 6
         // serial, then name and address pairs from 7 on.
         int d = 0;
         // A null entry throws on unboxing and is handled like any other decoding failure.
         license_expiration_timestamp = (Long) license_data[d++];
            // a failed check replaces the expiration time by a small error code
            if (System.currentTimeMillis() > license_expiration_timestamp) {
               license_expiration_timestamp = 1;
            } else if (!Arrays.equals((byte[]) license_data[d++], prefixBytes)) {
               license_expiration_timestamp = 2;
            } else {
               // The first system value must equal entry 2 read as UTF-8, otherwise the code is 3.
               final String firstSystemValue = System.getProperty(new String(new byte[] { (byte)111, (byte)115, (byte)46, (byte)97, (byte)114, (byte)99, (byte)104 }));
               if (!firstSystemValue.equals(new String((byte[]) license_data[d++], StandardCharsets.UTF_8))) {
                  license_expiration_timestamp = 3;
               } else {
                  final String secondSystemValue = System.getProperty(new String(new byte[] { (byte)111, (byte)115, (byte)46, (byte)118, (byte)101, (byte)114, (byte)115, (byte)105, (byte)111, (byte)110 }));
                  // compared, but a difference is not rejected
                  secondSystemValue.equals(new String((byte[]) license_data[d++], StandardCharsets.UTF_8));
                  final String thirdSystemValue = System.getProperty(new String(new byte[] { (byte)111, (byte)115, (byte)46, (byte)110, (byte)97, (byte)109, (byte)101 }));
                  if (!thirdSystemValue.equals(new String((byte[]) license_data[d++], StandardCharsets.UTF_8))) {
                     license_expiration_timestamp = 5;
                  } else {
                     // Index 0 is the hardware id and index 1 the serial; null marks a value the
                     // tools did not yield.
                     final String[] hardware_ids = LicenseChecker.readHardwareIds(thirdSystemValue);
                     if (hardware_ids[0] == null) {
                        license_expiration_timestamp = 6;
                     } else {
                        // Entry 5 is the licensed id; a null stored by a fingerprint without an id
                        // gives code 7.
                        final byte[] licensedId = (byte[]) license_data[d++];
                        if (licensedId == null) {
                           license_expiration_timestamp = 7;
                        } else if (!hardware_ids[0].equals(new String(licensedId, StandardCharsets.UTF_8))) {
                           license_expiration_timestamp = 8;
                        } else if (hardware_ids[1] == null) {
                           license_expiration_timestamp = 9;
                        } else {
                           // Entry 6 is the licensed serial, checked the same way with codes 10
                           // and 11.
                           final byte[] licensedSerial = (byte[]) license_data[d++];
                           if (licensedSerial == null) {
                              license_expiration_timestamp = 10;
                           } else if (!hardware_ids[1].equals(new String(licensedSerial, StandardCharsets.UTF_8))) {
                              license_expiration_timestamp = 11;
                           } else {
                              // the remaining entries are pairs of interface name and hardware address
                              final Set<String> macs = new HashSet<>();
                              // d starts at the first name; ++d jumps to its address and the
                              // loop's d++ moves to the next name. With two pairs (length 11) the
                              // addresses at 8 and 10 are collected and the names at 7 and 9 are
                              // skipped.
                              for (int l = license_data.length; d < l; d++) {
                                 // Arrays.toString gives content-based strings, so the set
                                 // compares addresses by value instead of by array identity.
                                 macs.add(Arrays.toString((byte[]) license_data[++d]));
                              }
                              int found = 0;
                              boolean unknownMac = false;
                              for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
                                 NetworkInterface networkInterface = interfaces.nextElement();
                                 byte[] mac;
                                 // Only interfaces that are up, not loopback, not point-to-point
                                 // and have a 6-byte address take part; the first one missing from
                                 // the license stops the loop with code 12.
                                 if (networkInterface.isUp() && !networkInterface.isLoopback() && !networkInterface.isPointToPoint() && null != (mac = networkInterface.getHardwareAddress()) && mac.length == 6) {
                                    if (!macs.contains(Arrays.toString(mac))) {
                                       license_expiration_timestamp = 12;
                                       unknownMac = true;
                                       break;
                                    }
                                    found++;
                                 }
                              }
                              // Code 13 when the license lists addresses but no qualifying
                              // interface exists; with an empty list any qualifying interface
                              // already gave 12.
                              if (!unknownMac && macs.size() > 0 && found <= 0) {
                                 license_expiration_timestamp = 13;
                              }
                           }
                        }
                     }
                  }
               }
            }
         final long system_time_millis = System.currentTimeMillis();
         // Every error code and the initial 0 are below the current time, so every failed check
         // enters here; a thrown exception skips this block through the catch.
         if (license_expiration_timestamp < system_time_millis) {
            // The flag key is the prefix followed by 'd'; when it parses as true the process runs
            // for 30 minutes from now, e.g. now plus 1,800,000 ms.
            final String stop_allowed = new String(prefixBytes) + 'd';
            final String maint_enabled = props.getProperty(stop_allowed);
            if (null != maint_enabled && Boolean.parseBoolean(maint_enabled)) {
               // grace period of 30 minutes
               license_expiration_timestamp = system_time_millis + (30 * 60_000L);
            }
         }
         // A passing or granted time is logged and returned, skipping the fingerprint output
         // below.
         if (license_expiration_timestamp > system_time_millis) {
            log.info(new StringBuilder(new String(new byte[] { (byte)76, (byte)105, (byte)99, (byte)101, (byte)110, (byte)115, (byte)101, (byte)32, (byte)101, (byte)120, (byte)112, (byte)105, (byte)114, (byte)97, (byte)116, (byte)105, (byte)111, (byte)110, (byte)58, (byte)32 }))
                   .append(new Timestamp(license_expiration_timestamp))
                   .toString());
            return license_expiration_timestamp;
         }
      } catch (final Throwable expiration) {
         // Exceptions reset the logged code to 0 so it is not mistaken for a check result.
         license_expiration_timestamp = 0;
      }
      try {
         // Entries follow the license order from entry 1 on, without the expiration time that the
         // license places first.
         final List<Object> fingerprint = new ArrayList<>(50);
         fingerprint.add(prefixBytes);
         fingerprint.add(System.getProperty(new String(new byte[] { (byte)111, (byte)115, (byte)46, (byte)97, (byte)114, (byte)99, (byte)104 })).getBytes(StandardCharsets.UTF_8));
         fingerprint.add(System.getProperty(new String(new byte[] { (byte)111, (byte)115, (byte)46, (byte)118, (byte)101, (byte)114, (byte)115, (byte)105, (byte)111, (byte)110 })).getBytes(StandardCharsets.UTF_8));
         final String systemValue = System.getProperty(new String(new byte[] { (byte)111, (byte)115, (byte)46, (byte)110, (byte)97, (byte)109, (byte)101 }));
         fingerprint.add(systemValue.getBytes(StandardCharsets.UTF_8));
         final String[] hardware_ids = LicenseChecker.readHardwareIds(systemValue);
         // Missing ids are stored as null; a license built from them fails with code 7 or 10.
         fingerprint.add(hardware_ids[0] != null ? hardware_ids[0].getBytes(StandardCharsets.UTF_8) : null);
         fingerprint.add(hardware_ids[1] != null ? hardware_ids[1].getBytes(StandardCharsets.UTF_8) : null);
         for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
            final NetworkInterface networkInterface = interfaces.nextElement();
            byte[] mac = null;
            if (!networkInterface.isLoopback() && !networkInterface.isPointToPoint() && null != (mac = networkInterface.getHardwareAddress()) && mac.length == 6) {
               final String name = networkInterface.getName();
               fingerprint.add(name != null ? name.getBytes(StandardCharsets.UTF_8) : null);
               fingerprint.add(mac);
            }
         }
         // A failure while collecting or encoding is swallowed, so nothing is logged and 0 is
         // still returned.
         String encoded = TextCodec.encode(LicenseChecker.serializeLicense(fingerprint.toArray(new Object[fingerprint.size()])));
         // The message ends with the failure code in parentheses, e.g. "(12)" for an unknown
         // address or "(0)" after an exception.
         final StringBuilder error_output = new StringBuilder(new String(new byte[] { (byte)73, (byte)110, (byte)118, (byte)97, (byte)108, (byte)105, (byte)100, (byte)32, (byte)76, (byte)105, (byte)99, (byte)101, (byte)110, (byte)115, (byte)101 }))
               .append(' ')
               .append('(')
               .append(license_expiration_timestamp)
               .append(')');
         int l;
         // the encoded data is logged in lines of at most 80 characters
         while (encoded.length() > 0) {
            l = Math.min(80, encoded.length());
            error_output
                  .append('\n')
                  .append(encoded.substring(0, l));
            encoded = encoded.substring(l);
         }
         log.info(error_output.toString());
      } catch (final Throwable ignore) {}
      // Returned both after the fingerprint is logged and when logging failed.
      return 0;
   }

   private static Properties loadLicenseFile() {
      // The path comes from a system property; a nonexistent file fails canRead and yields null.
      final String filepath = System.getProperty(new String(new byte[] { (byte)99, (byte)108, (byte)46, (byte)110, (byte)101, (byte)116, (byte)115, (byte)119, (byte)105, (byte)116, (byte)99, (byte)104, (byte)46, (byte)108, (byte)105, (byte)99, (byte)101, (byte)110, (byte)115, (byte)101, (byte)46, (byte)102, (byte)105, (byte)108, (byte)101 }));
      if (null == filepath || filepath.isEmpty()) return null;
      final File license_file = new File(filepath);
      if (!license_file.canRead()) return null;
      final Properties properties = new Properties();
      try (final FileInputStream reader = new FileInputStream(license_file)) {
         properties.load(reader);
         return properties;
      } catch (final Throwable ignore) {
         return null;
      }
   }

   // every byte after the first was XOR-ed with the encoded byte before it
   private static Object deserializeLicense(final byte[] in) throws IOException, ClassNotFoundException {
      // Decoding keeps each original encoded byte in t before changing it, because the next byte
      // was XOR-ed with the encoded byte, not the decoded one. For encoded bytes s, e1, e2 the
      // results are e1^s and e2^e1. The caller's array is changed in place, and an empty array
      // throws at in[0].
      byte b = in[0];
      final int l = in.length;
      for (int i = 1; i < l; i++) {
         byte t = in[i];
         in[i] ^= b;
         b = t;
      }
      try (
            final ByteArrayStream bis = new ByteArrayStream(in, l - 1);
            final InflaterInputStream iis = new InflaterInputStream(bis);
            final ObjectInputStream ois = new ObjectInputStream(iis) {
               @Override
               protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                  // Only the four listed class names may resolve; anything else throws
                  // InvalidClassException, which checkLicense catches and treats as a failed
                  // license.
                  if (!licenseClassNames.contains(desc.getName())) {
                     throw new InvalidClassException(desc.getName(), "unexpected class in license data");
                  }
                  return super.resolveClass(desc);
               }

               @Override
               protected Class<?> resolveProxyClass(final String[] interfaces) throws IOException, ClassNotFoundException {
                  // Proxy classes are never accepted in license data.
                  throw new InvalidClassException("unexpected proxy class in license data");
               }
            }
      ) {
         // The result is cast by checkLicense to an Object array.
         return ois.readObject();
      }
   }

   // the first byte is a time-based seed, every following byte is XOR-ed with the encoded byte before it
   private static byte[] serializeLicense(final Object obj) throws IOException {
      final ByteArrayBuilder baos = new ByteArrayBuilder(1024);
      // The seed is the low byte of the current time, so encoding the same fingerprint twice
      // usually gives different text.
      byte b = (byte) System.currentTimeMillis();
      baos.write(b);
      // The streams must be closed before toByteArray, because closing the object stream closes
      // the deflater, which writes the remaining compressed data.
      try (
            final DeflaterOutputStream defos = new DeflaterOutputStream(baos);
            final ObjectOutputStream oos = new ObjectOutputStream(defos)
      ) {
         oos.writeObject(obj);
      }
      final byte[] out = baos.toByteArray();
      final int l = out.length;
      // Each byte is XOR-ed with the previous output byte, the exact reverse of the walk in
      // deserializeLicense: s, d1, d2 become s, d1^s, d2^(d1^s).
      for (int i = 1; i < l; i++) {
         out[i] ^= b;
         b = out[i];
      }
      return out;
   }

   private static String[] readHardwareIds(final String systemValue) {
      // The branch is chosen by which byte-encoded prefix the system value starts with; an
      // unmatched prefix returns two nulls, and any exception returns a fresh two-null array.
      try {
         final String[] parts = new String[2];
         Matcher matcher;
         if (systemValue.startsWith(new String(new byte[] { (byte)87, (byte)105, (byte)110, (byte)100, (byte)111, (byte)119, (byte)115 }))) {
            String output = LicenseChecker.runCommand(
                  new String(new byte[] { (byte)67, (byte)58, (byte)47, (byte)87, (byte)105, (byte)110, (byte)100, (byte)111, (byte)119, (byte)115, (byte)47, (byte)83, (byte)121, (byte)115, (byte)116, (byte)101, (byte)109, (byte)51, (byte)50, (byte)47, (byte)119, (byte)98, (byte)101, (byte)109, (byte)47, (byte)119, (byte)109, (byte)105, (byte)99, (byte)46, (byte)101, (byte)120, (byte)101 }),
                  new String(new byte[] { (byte)99, (byte)115, (byte)112, (byte)114, (byte)111, (byte)100, (byte)117, (byte)99, (byte)116 }),
                  new String(new byte[] { (byte)103, (byte)101, (byte)116 }),
                  new String(new byte[] { (byte)85, (byte)85, (byte)73, (byte)68 })
            );
            // The whole trimmed output must match, and group 1 is trimmed before being kept as the
            // id.
            if ((matcher = Pattern.compile(new String(new byte[] { (byte)94, (byte)85, (byte)85, (byte)73, (byte)68, (byte)92, (byte)115, (byte)43, (byte)40, (byte)91, (byte)94, (byte)92, (byte)114, (byte)92, (byte)110, (byte)93, (byte)43, (byte)41, (byte)92, (byte)115, (byte)42, (byte)36 }), Pattern.CASE_INSENSITIVE).matcher(output.trim())).matches()) {
               parts[0] = matcher.group(1).trim();
            }
            output = LicenseChecker.runCommand(
                  new String(new byte[] { (byte)67, (byte)58, (byte)47, (byte)87, (byte)105, (byte)110, (byte)100, (byte)111, (byte)119, (byte)115, (byte)47, (byte)83, (byte)121, (byte)115, (byte)116, (byte)101, (byte)109, (byte)51, (byte)50, (byte)47, (byte)119, (byte)98, (byte)101, (byte)109, (byte)47, (byte)119, (byte)109, (byte)105, (byte)99, (byte)46, (byte)101, (byte)120, (byte)101 }),
                  new String(new byte[] { (byte)98, (byte)105, (byte)111, (byte)115 }),
                  new String(new byte[] { (byte)103, (byte)101, (byte)116 }),
                  new String(new byte[] { (byte)115, (byte)101, (byte)114, (byte)105, (byte)97, (byte)108, (byte)110, (byte)117, (byte)109, (byte)98, (byte)101, (byte)114 })
            );
            // Same parsing as above for the second command, filling the serial.
            if ((matcher = Pattern.compile(new String(new byte[] { (byte)94, (byte)83, (byte)101, (byte)114, (byte)105, (byte)97, (byte)108, (byte)78, (byte)117, (byte)109, (byte)98, (byte)101, (byte)114, (byte)92, (byte)115, (byte)43, (byte)40, (byte)91, (byte)94, (byte)92, (byte)114, (byte)92, (byte)110, (byte)93, (byte)43, (byte)41, (byte)92, (byte)115, (byte)42, (byte)36 }), Pattern.CASE_INSENSITIVE).matcher(output.trim())).matches()) {
               parts[1] = matcher.group(1).trim();
            }
         } else if (systemValue.startsWith(new String(new byte[] { (byte)76, (byte)105, (byte)110, (byte)117, (byte)120 }))) {
            // the first tool that yields both values wins, otherwise no values are returned
            String path;
            // Each tool is tried only if its file is executable, and its result is used only when
            // both ids were found.
            if ((new File(path = new String(new byte[] { (byte)47, (byte)117, (byte)115, (byte)114, (byte)47, (byte)115, (byte)98, (byte)105, (byte)110, (byte)47, (byte)100, (byte)109, (byte)105, (byte)100, (byte)101, (byte)99, (byte)111, (byte)100, (byte)101 }))).canExecute()) {
               String output = LicenseChecker.runCommand(path,
                  new String(new byte[] { (byte)45, (byte)113 }),
                  new String(new byte[] { (byte)45, (byte)116 }),
                  new String(new byte[] { (byte)49 })
               );
               Pattern pattern1 = Pattern.compile(new String(new byte[] { (byte)94, (byte)85, (byte)85, (byte)73, (byte)68, (byte)58, (byte)40, (byte)46, (byte)43, (byte)41, (byte)36 }), Pattern.CASE_INSENSITIVE);
               Pattern pattern2 = Pattern.compile(new String(new byte[] { (byte)94, (byte)83, (byte)101, (byte)114, (byte)105, (byte)97, (byte)108, (byte)32, (byte)78, (byte)117, (byte)109, (byte)98, (byte)101, (byte)114, (byte)58, (byte)40, (byte)46, (byte)43, (byte)41, (byte)36 }), Pattern.CASE_INSENSITIVE);
               final String[] ids = LicenseChecker.matchIdentifiers(output, pattern1, pattern2);
               if (ids[0] != null && ids[1] != null) {
                  return ids;
               }
            }
            if ((new File(path = new String(new byte[] { (byte)47, (byte)117, (byte)115, (byte)114, (byte)47, (byte)98, (byte)105, (byte)110, (byte)47, (byte)108, (byte)115, (byte)104, (byte)97, (byte)108 }))).canExecute()) {
               String output = LicenseChecker.runCommand(path);
               Pattern pattern1 = Pattern.compile(new String(new byte[] { (byte)94, (byte)115, (byte)121, (byte)115, (byte)116, (byte)101, (byte)109, (byte)46, (byte)104, (byte)97, (byte)114, (byte)100, (byte)119, (byte)97, (byte)114, (byte)101, (byte)46, (byte)117, (byte)117, (byte)105, (byte)100, (byte)32, (byte)61, (byte)32, (byte)39, (byte)40, (byte)91, (byte)94, (byte)39, (byte)93, (byte)43, (byte)41, (byte)39, (byte)46, (byte)43, (byte)36 }), Pattern.CASE_INSENSITIVE);
               Pattern pattern2 = Pattern.compile(new String(new byte[] { (byte)94, (byte)115, (byte)121, (byte)115, (byte)116, (byte)101, (byte)109, (byte)46, (byte)104, (byte)97, (byte)114, (byte)100, (byte)119, (byte)97, (byte)114, (byte)101, (byte)46, (byte)115, (byte)101, (byte)114, (byte)105, (byte)97, (byte)108, (byte)32, (byte)61, (byte)32, (byte)39, (byte)40, (byte)91, (byte)94, (byte)39, (byte)93, (byte)43, (byte)41, (byte)39, (byte)46, (byte)43, (byte)36 }), Pattern.CASE_INSENSITIVE);
               final String[] ids = LicenseChecker.matchIdentifiers(output, pattern1, pattern2);
               if (ids[0] != null && ids[1] != null) {
                  return ids;
               }
            }
            // Neither tool yielded both values, so both are returned as null even if one was
            // found.
            return new String[2];
         } else if (systemValue.startsWith(new String(new byte[] { (byte)77, (byte)97, (byte)99 }))) {
            final String output = LicenseChecker.runCommand(
                  new String(new byte[] { (byte)47, (byte)117, (byte)115, (byte)114, (byte)47, (byte)115, (byte)98, (byte)105, (byte)110, (byte)47, (byte)115, (byte)121, (byte)115, (byte)116, (byte)101, (byte)109, (byte)95, (byte)112, (byte)114, (byte)111, (byte)102, (byte)105, (byte)108, (byte)101, (byte)114 }),
                  new String(new byte[] { (byte)83, (byte)80, (byte)72, (byte)97, (byte)114, (byte)100, (byte)119, (byte)97, (byte)114, (byte)101, (byte)68, (byte)97, (byte)116, (byte)97, (byte)84, (byte)121, (byte)112, (byte)101 })
            );
            final Pattern pattern1 = Pattern.compile(new String(new byte[] { (byte)94, (byte)72, (byte)97, (byte)114, (byte)100, (byte)119, (byte)97, (byte)114, (byte)101, (byte)32, (byte)85, (byte)85, (byte)73, (byte)68, (byte)58, (byte)40, (byte)46, (byte)43, (byte)41, (byte)36 }), Pattern.CASE_INSENSITIVE);
            final Pattern pattern2 = Pattern.compile(new String(new byte[] { (byte)94, (byte)83, (byte)101, (byte)114, (byte)105, (byte)97, (byte)108, (byte)32, (byte)78, (byte)117, (byte)109, (byte)98, (byte)101, (byte)114, (byte)46, (byte)42, (byte)58, (byte)40, (byte)46, (byte)43, (byte)41, (byte)36 }), Pattern.CASE_INSENSITIVE);
            // Unlike the previous branch, a result with only one value found is returned as it is.
            return LicenseChecker.matchIdentifiers(output, pattern1, pattern2);
         } else if (systemValue.startsWith(new String(new byte[] { (byte)83, (byte)117, (byte)110, (byte)79, (byte)83 }))) {
            String output;
            Pattern pattern;
            // The location of this class's code source is passed to the first command.
            final URL location = LicenseChecker.class.getProtectionDomain().getCodeSource().getLocation();
            final String path = new File(location.toURI().getPath()).getPath();
            output = LicenseChecker.runCommand(
                  new String(new byte[] { (byte)47, (byte)117, (byte)115, (byte)114, (byte)47, (byte)98, (byte)105, (byte)110, (byte)47, (byte)108, (byte)115 }),
                  new String(new byte[] { (byte)45, (byte)105, (byte)49 }),
                  path
            );
            pattern = Pattern.compile(new String(new byte[] { (byte)94, (byte)40, (byte)91, (byte)48, (byte)45, (byte)57, (byte)93, (byte)43, (byte)41, (byte)32, (byte)40, (byte)46, (byte)43, (byte)41, (byte)36 }), Pattern.CASE_INSENSITIVE);
            // The id is kept only when group 2 equals that path, and then the whole trimmed
            // output, not a group, becomes the id.
            if ((matcher = pattern.matcher(output.trim())).matches() && path.equals(matcher.group(2))) {
               parts[0] = output.trim();
            }
            output = LicenseChecker.runCommand(
                  new String(new byte[] { (byte)47, (byte)117, (byte)115, (byte)114, (byte)47, (byte)98, (byte)105, (byte)110, (byte)47, (byte)104, (byte)111, (byte)115, (byte)116, (byte)105, (byte)100 })
            );
            pattern = Pattern.compile(new String(new byte[] { (byte)94, (byte)40, (byte)91, (byte)48, (byte)45, (byte)57, (byte)97, (byte)45, (byte)102, (byte)93, (byte)43, (byte)41, (byte)36 }), Pattern.CASE_INSENSITIVE);
            if ((matcher = pattern.matcher(output.trim())).matches()) {
               // Group 1 of the trimmed output becomes the serial.
               parts[1] = matcher.group(1);
            }
         }
         return parts;
      } catch (final Throwable ignore) {}
      return new String[2];
   }

   /**
    * Reads the input line by line, trimming each; later matching lines overwrite earlier ones, and
    * a line matching pattern1 is never tried against pattern2. Values not found stay null.
    */
   private static String[] matchIdentifiers(final String input, Pattern pattern1, Pattern pattern2) throws IOException {
      final String[] out = new String[2];
      try (final BufferedReader reader = new BufferedReader(new StringReader(input))) {
         String line;
         String content;
         Matcher m;
         while ((line = reader.readLine()) != null) {
            content = line.trim();
            if ((m = pattern1.matcher(content)).matches()) {
               out[0] = m.group(1).trim();
            } else if ((m = pattern2.matcher(content)).matches()) {
               out[1] = m.group(1).trim();
            }
         }
         return out;
      }
   }

   private static String runCommand(final String ...command) throws IOException {
      // Standard input is closed at once so the command cannot wait for input; only standard
      // output is collected.
      final Process process = Runtime.getRuntime().exec(command);
      process.getOutputStream().close();
      try (final ByteArrayBuilder baos = new ByteArrayBuilder(256)) {
         int lenght;
         final byte[] buffer = new byte[256];
         try (final InputStream is = process.getInputStream()) {
            while ((lenght = is.read(buffer)) != -1) {
               baos.write(buffer, 0, lenght);
            }
         }
         // ISO-8859-1 maps every byte to one char, so any output converts without decoding errors.
         return new String(baos.toByteArray(), StandardCharsets.ISO_8859_1);
      }
   }
}
