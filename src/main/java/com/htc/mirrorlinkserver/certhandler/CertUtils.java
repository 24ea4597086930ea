/*
 * Provides static helpers for certificate and application checks: time differences between
 * formatted date strings, a device UUID derived from ANDROID_ID, a SHA-256 digest over a JAR's
 * manifest attributes, and X.509 parsing from streams, byte arrays and PEM text. computeJarDigest
 * feeds every value through updateDigest, which prefixes each string with its byte length, and
 * finishes with an unpadded URL-safe Base64 encoder built on BASE64_ALPHABET.
 * parseCertificateChain splits PEM text, rewraps each body with wrapPemCertificate, parses it and
 * may reverse the list so issuers follow subjects. The class keeps no state besides constant
 * tables.
 */
package com.htc.mirrorlinkserver.certhandler;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class CertUtils{
	private static final String TAG = CertUtils.class.getSimpleName();
	/**
	 * Sixty-four entries indexed by a 6-bit value: 0 to 25 upper case, 26 to 51 lower case, 52 to
	 * 61 digits, 62 '-' and 63 '_'.
	 */
	private static final int[] BASE64_ALPHABET = {
		// letters
		'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
		'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
		'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm',
		'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z',

		// digits
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',

		// URL-safe symbols
		'-', '_',
	};

	/**
	 * String.compareTo orders by UTF-16 code unit, so "B.txt" sorts before "a.txt"; the JAR digest
	 * depends on this exact order.
	 */
	private static final Comparator<JarEntry> ENTRY_NAME_COMPARATOR = new Comparator<JarEntry>() {
		@Override
		public int compare(JarEntry lhs, JarEntry rhs) {
			return lhs.getName().compareTo(rhs.getName());
		}
	};

	public static int hoursBetween(String beginTime, String endTime) throws ParseException {
		// Truncates toward zero: 90 minutes between the two times gives 1, and a negative span
		// gives a negative count. Both strings must parse in the format timeDifference uses.
		return (int) TimeUnit.MILLISECONDS.toHours(timeDifference(beginTime, endTime));
	}

	public static long secondsBetween(String timeStampReceived, String lastUpdate) throws ParseException {
		return TimeUnit.MILLISECONDS.toSeconds(timeDifference(timeStampReceived, lastUpdate));
	}

	/**
	 * Lines are appended without their separators, so "a\nb" becomes "ab", and bytes are decoded
	 * with the platform default charset. On an IOException the text read so far is returned;
	 * closing the reader also closes the stream.
	 */
	public static String readToString(InputStream is) {
		StringBuilder sb = new StringBuilder();
		String line = "";
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(is));
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Derive a UUID from the device's ANDROID_ID.
	 */
	public static String deriveDeviceUuid(Context appContext) {

		// Stays null, and is returned as null, when ANDROID_ID is missing or SHA-1 is unavailable.
		String uuid = null;
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");

			String androidId = Settings.Secure.getString(appContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);
			if (androidId == null) {
				Log.w(TAG, "No ANDROID_ID available.");
			} else {
				messageDigest.update(androidId.getBytes());
				byte[] bytes = messageDigest.digest();
				// Pads the 20-byte SHA-1 result with zeros; only the first 16 bytes feed the UUID.
				bytes = Arrays.copyOf(bytes, 128);
				// Sets the version nibble to 5 and the top two variant bits to binary 10, the
				// layout of a name-based SHA-1 UUID.
				bytes[6] = (byte) ((bytes[6] & 0x0f) | 0x50);
				bytes[8] = (byte) ((bytes[8] & 0x3f) | 0x80);

				// Bytes 0 to 7 become the high long and bytes 8 to 15 the low long, each read
				// big-endian by bytesToLong.
				UUID deviceUuid = new UUID(bytesToLong(Arrays.copyOfRange(bytes, 0, 8)), bytesToLong(Arrays
					.copyOfRange(bytes, 8, 16)));
				uuid = deviceUuid.toString();
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return uuid;
	}

	/**
	 * Compute the digest of a JAR file.
	 * 
	 * @param appId
	 *            application identifier
	 * @param timeStamp
	 *            time stamp
	 * @param jarFile
	 *            JAR application file
	 * @return base64-encoded digest
	 */
	public static String computeJarDigest(String appId, long timeStamp, JarFile jarFile) throws UnsignedFileException,
			IOException, NoSuchAlgorithmException {
		// Digest input order is appId, the 8-byte big-endian timestamp, the manifest main
		// attributes between start and end markers, then each kept entry framed by markers;
		// changing any step changes every digest produced.
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		updateDigest(appId, md);
		md.update(longToBytes(timeStamp));

		updateDigest("startManifestMain", md);
		// The JAR must have a manifest. The main section's return value from
		// updateDigestWithAttributes is ignored, so a main section without a -Digest attribute is
		// still accepted.
		updateDigestWithAttributes(jarFile.getManifest().getMainAttributes(), md);
		updateDigest("endManifestMain", md);

		ArrayList<JarEntry> entries = new ArrayList<JarEntry>();
		for (Enumeration<JarEntry> e = jarFile.entries(); e.hasMoreElements();) {
			entries.add(e.nextElement());
		}
		// sort in alphabetical order
		Collections.sort(entries, ENTRY_NAME_COMPARATOR);

		for (JarEntry entry : entries) {
			// The self-signed certificate asset and everything under META-INF/ stay out of the
			// digest.
			if (entry.getName().equals("assets/self-signed.ccc.crt")) {
				continue;
			}

			if (entry.getName().startsWith("META-INF/")) {
				continue;
			}

			updateDigest("startFile", md);
			updateDigest(entry.getName(), md);

			// Each remaining entry needs per-entry manifest attributes with a name ending in
			// -Digest; the first entry without one throws UnsignedFileException naming it, and no
			// digest is returned.
			if (!updateDigestWithAttributes(entry.getAttributes(), md)) {
				throw new UnsignedFileException(entry.getName());
			}

			updateDigest("endFile", md);
		}

		// A 32-byte SHA-256 result encodes to 43 characters: ten full 3-byte groups give 40, and
		// the final 2 bytes give 3.
		return encodeBase64(md.digest());
	}

	public static class UnsignedFileException extends Exception {
		public UnsignedFileException(String file) {
			super("File has no signature: " + file);
		}
	}

	/**
	 * Parse a X509 certificate from an input stream
	 * 
	 * @throws CertificateException
	 */
	public static X509Certificate parseCertificate(InputStream input) throws CertificateException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		return (X509Certificate) cf.generateCertificate(input);
	}

	/**
	 * Parse a X509 certificate from a string in PEM format
	 * 
	 * @throws CertificateException
	 */
	private static X509Certificate parseCertificateString(String cert) throws CertificateException {
		// String.getBytes uses the platform default charset, which is UTF-8 on Android; PEM text
		// is ASCII, so the bytes match the text.
		return parseCertificate(new ByteArrayInputStream(cert.getBytes()));
	}

	/**
	 * Parse a X509 certificate from a byte array; returns null on failure
	 */
	public static X509Certificate parseCertificate(byte[ ] cert) {
		// Both a null array and an unparsable one yield null, so callers must check the result.
		if (cert == null) {
			Log.e(TAG, "ByteArray input is NULL");
			return null;
		}
		try {
			return parseCertificate(new ByteArrayInputStream(cert));
		} catch (CertificateException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Update a message digest with a length-prefixed UTF-8 string value
	 * 
	 * @param s
	 *            string value
	 * @param digest
	 *            Message digest
	 * @throws UnsupportedEncodingException
	 */
	private static void updateDigest(String s, MessageDigest digest) throws UnsupportedEncodingException {
		// Example: "abc" adds 00 00 00 00 00 00 00 03 and then 61 62 63. The length prefix keeps
		// boundaries distinct, so "ab" followed by "c" digests differently from "a" followed by
		// "bc".
		byte[ ] raw = s.getBytes("UTF-8");
		digest.update(longToBytes(raw.length));
		digest.update(raw);
	}

	/**
	 * Parse a X509 certificate chain from a string in PEM format
	 */
	public static boolean parseCertificateChain(String certChain, List<X509Certificate> certificateList) {
		// Appends to certificateList without clearing it; returns false only for null inputs or
		// when a parse or substring step throws, in which case certificates added before the
		// failure stay in the list.
		if (certChain == null || certificateList == null) {
			Log.d(TAG, "Input data is NULL");
			return false;
		}
		boolean resultFlag = false;
		boolean convertFromCrMode = false;
		String[ ] certChainContain;

		// With line breaks, each line is handled on its own and must hold a whole certificate,
		// begin marker, body and end marker, to be used. Without them, the text is split on the
		// begin marker, so each piece after the first ends with the end marker.
		if (certChain.contains("\n")) {
			certChainContain = certChain.split("\n");
			convertFromCrMode = true;
		} else {
			String NEW_PEM_CERT = "-----BEGIN CERTIFICATE-----";
			certChainContain = certChain.split(NEW_PEM_CERT);
		}

		try {
			String END_PEM_CERT = "-----END CERTIFICATE-----";
			int certCount = 0;
			for (String str : certChainContain) {
				// Pieces lacking the end marker, such as the text before the first begin marker,
				// are skipped.
				if (str.contains(END_PEM_CERT)) {
					// for pem certs stored in one line
					if (convertFromCrMode == false) {
						// remove END PEM mark string
						str = str.substring(0, str.length() - 25);
					} else {
						// Drops the 27-character begin marker, then the 25-character end marker,
						// so both must sit at the very ends of the line. A line shorter than 27
						// characters, such as a lone end marker, throws
						// StringIndexOutOfBoundsException and is reported as an unsupported
						// layout.
						str = str.substring(27);
						str = str.substring(0, str.length() - 25);
					}
					certificateList.add(parseCertificateString(wrapPemCertificate(str)));
					certCount++;
				}
			}
			// Reached even when no piece held an end marker, so true can come back with no
			// certificates added.
			resultFlag = true;
		} catch (CertificateException e) {
			Log.e(TAG, "Certificate Exception");
			e.printStackTrace();
		} catch (StringIndexOutOfBoundsException e) {
			Log.e(TAG, "Unsupported certificate chain layout");
			e.printStackTrace();
		}
		// To comply with the requirement of CertPath implementation in android,
		// the presence oder of certificates in certificateList must be: the
		// subject of the issuer certificate (issuer's public key is used to
		// verify a certificate) must be equal to the issuer subject field in
		// the next certificate!
		if (certificateList.size() > 1) {
			// Runs even after a failed parse, and only the first pair is checked. For [leaf, root]
			// the leaf's issuer equals the root's subject, so the order stays; for [root, leaf]
			// the root's issuer is itself, which differs from the leaf's subject, so the list is
			// reversed.
			if (!certificateList.get(0).getIssuerDN().toString()
				.equals(certificateList.get(1).getSubjectDN().toString())) {
				Collections.reverse(certificateList);
				Log.i(TAG, "The certificate list are reordered to fulfill the requirements of CertPath.");
			}
		}
		return resultFlag;
	}

	/**
	 * Update a message digest with the JAR attributes, sorted by name
	 * 
	 * @param attributes
	 *            JAR attributes
	 * @param digest
	 *            Message digest
	 * @return true if digest is found
	 */
	private static boolean updateDigestWithAttributes(Attributes attributes, MessageDigest digest) throws UnsupportedEncodingException {
		boolean foundDigest = false;
		// Null attributes leave the digest untouched and report false.
		if (attributes == null) {
			return foundDigest;
		}

		ArrayList<String> names = new ArrayList<String>();
		for (Object o : attributes.keySet()) {
			names.add(o.toString());
		}

		// sort names in alphabetical order
		Collections.sort(names);

		// Names are sorted so the digest does not depend on map iteration order; a null value is
		// digested as an empty string.
		for (String name : names) {
			String value = attributes.getValue(name);
			if (value == null) {
				value = "";
			}

			// Any name ending in -Digest, such as SHA-256-Digest, counts as a per-file digest.
			if (name.endsWith("-Digest")) {
				foundDigest = true;
			}

			updateDigest(name, digest);
			updateDigest(value, digest);
		}

		return foundDigest;
	}

	/**
	 * Convert a long to a big-endian byte array
	 * 
	 * @return byte array containing the long
	 */
	private static byte[ ] longToBytes(long value) {
		byte[ ] buf = new byte[8];
		for (int i = 0; i < buf.length; i++) {
			// Big-endian: byte 0 takes bits 63 to 56, so 258 yields 00 00 00 00 00 00 01 02.
			buf[i] = (byte) ((value >> (8 * (buf.length - 1 - i))) & 0xFF);
		}
		return buf;
	}

	private static String wrapPemCertificate(String originalCertificate) {
		String BEGIN_PEM_CERT = "-----BEGIN CERTIFICATE-----";
		String END_PEM_CERT = "-----END CERTIFICATE-----";
		// Rebuilds a PEM block around a bare base64 body, with a newline after each marker.
		return BEGIN_PEM_CERT + "\n" + originalCertificate + "\n" + END_PEM_CERT + "\n";
	}

	private static long timeDifference(String timeStampReceived, String lastUpdate) throws ParseException {

		// Both strings are parsed with the US medium date-time format, and a string in any other
		// layout throws ParseException. The result is end minus start in milliseconds, negative
		// when lastUpdate is earlier.
		Date start = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM,
			java.text.DateFormat.MEDIUM, Locale.US).parse(timeStampReceived);
		Date end = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.MEDIUM,
			Locale.US).parse(lastUpdate);
		long difference = (end.getTime() - start.getTime());
		return difference;
	}

	private static long bytesToLong(byte[ ] bytes) {
		// Expects exactly 8 bytes: more overflow the buffer on put, and fewer leave getLong short
		// so it throws.
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.put(bytes);
		((Buffer) buffer).flip();// need flip
		// The flip above resets the position to 0, so this reads the 8 bytes just put, in
		// ByteBuffer's default big-endian order.
		return buffer.getLong();
	}

	// Base64

	private static String encodeBase64(byte[ ] raw) {
		StringBuilder sb = new StringBuilder();
		// Turns each group of up to 3 input bytes into 6-bit indexes. paddingBytes starts at 2 and
		// grows by one per extra byte present, so a group of 1, 2 or 3 bytes emits 2, 3 or 4
		// characters, and no '=' padding is added.
		for (int i = 0; i < raw.length; i += 3) {
			int grouping = (0xFF & raw[i]) << 16;
			int paddingBytes = 2;
			if (i + 1 < raw.length) {
				grouping |= ((0xFF & raw[i + 1]) << 8);
				++paddingBytes;
			}
			if (i + 2 < raw.length) {
				grouping |= (0xFF & raw[i + 2]);
				++paddingBytes;
			}
			for (int j = 0; j < 4; ++j) {
				if (paddingBytes > 0) {
					// Shifts of 18, 12, 6 and 0 for j from 0 to 3 pick each 6-bit slice, high bits
					// first.
					sb.appendCodePoint(BASE64_ALPHABET[0x3F & (grouping >> ((3 - j) * 6))]);
				}
				--paddingBytes;
			}
		}

		return sb.toString();
	}
	
	public static byte[] readAllBytes(InputStream source) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length = 0;
		// Reads in 1024-byte chunks until end of stream; the stream is left open for the caller to
		// close.
		while ((length = source.read(buffer)) != -1) {
			output.write(buffer, 0, length);
		}
		return output.toByteArray();
	}

}
