// Stand-in for MirrorLink apps installed on the phone: writes their APK files and installs them in Robolectric's package manager.
package com.htc.mirrorlinkserver.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.htc.mirrorlinkserver.certhandler.CertUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Installs MirrorLink apps as a phone has them: a LAUNCH and a TERMINATE activity, the Common API
 * permission, and an APK file (a zip written at run time, ApplicationInfo.sourceDir) whose
 * manifest carries a digest per entry and whose assets/self-signed.ccc.crt is the app's
 * self-signed certificate. Its XML (extension 1.3.6.1.4.1.41577.2.1) names the signing entity
 * and the appID, the APK's digest as CertUtils computes it. The certificate is handed to the
 * certificate server, as a developer submits it.
 */
public final class MirrorLinkApps {
    /** The developer ID of the apps installed with the DEVELOPER entity. */
    public static final String DEVELOPER_ID = "dev.example.com";

    private static KeyPair key;

    private MirrorLinkApps() {
    }

    /**
     * Installs the app and returns its appID. entity: ACMS, CCC or DEVELOPER (the developer ID
     * extension is then added).
     */
    public static String install(Context context, String packageName, String label, int versionCode, String entity) {
        return install(context, packageName, label, versionCode, entity, "14");
    }

    /** Installs the app, its certificate blacklisting the platform versions given (comma-separated SDK levels). */
    public static String install(Context context, String packageName, String label, int versionCode, String entity,
            String blacklistedPlatformVersions) {
        try {
            File apk = new File(context.getCacheDir(), packageName + ".apk");
            Map<String, byte[]> entries = new LinkedHashMap<>();
            entries.put("AndroidManifest.xml", ("<manifest package=\"" + packageName + "\"/>").getBytes(StandardCharsets.UTF_8));
            // classes.dex holds only a dex-style header line and the package name, with no
            // bytecode, unlike a real APK's dex file.
            entries.put("classes.dex", ("dex\n035\0" + packageName).getBytes(StandardCharsets.UTF_8));
            entries.put("res/values/strings.xml", ("<string name=\"app_name\">" + label + "</string>").getBytes(StandardCharsets.UTF_8));
            writeApk(apk, entries);
            String appId;
            try (JarFile jar = new JarFile(apk)) {
                appId = CertUtils.computeJarDigest(packageName, versionCode, jar);
            }
            X509Certificate selfSigned = selfSigned(packageName, label, appId, entity, blacklistedPlatformVersions);
            entries.put("assets/self-signed.ccc.crt", selfSigned.getEncoded());
            writeApk(apk, entries);
            CertificateServer.start().register(selfSigned);

            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.versionCode = versionCode;
            info.versionName = versionCode + ".0";
            info.requestedPermissions = new String[] {"android.permission.INTERNET",
                    "com.mirrorlink.android.service.ACCESS_PERMISSION"};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = packageName;
            info.applicationInfo.nonLocalizedLabel = label;
            info.applicationInfo.sourceDir = apk.getPath();
            info.applicationInfo.publicSourceDir = apk.getPath();
            // Only the PackageInfo built here is registered in Robolectric's package manager, and
            // nothing parses the APK written above, unlike Android's installer, which reads the
            // package from the file itself.
            shadowOf(context.getPackageManager()).installPackage(info);
            activity(context, info, ".Launch", "com.mirrorlink.android.app.LAUNCH");
            activity(context, info, ".Terminate", "com.mirrorlink.android.app.TERMINATE");

            // The icon is a plain 96×96 bitmap filled with a colour taken from the package name's
            // hash, not an image from the app's resources.
            Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(Math.abs(packageName.hashCode()) % 200, 120, 200));
            BitmapDrawable icon = new BitmapDrawable(context.getResources(), bitmap);
            shadowOf(context.getPackageManager()).setApplicationIcon(packageName, icon);
            // The activity's icon, which falls back to the application's.
            shadowOf(context.getPackageManager()).setUnbadgedApplicationIcon(packageName, icon);
            return appId;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void remove(Context context, String packageName) {
        // Removing a package removes its activities.
        shadowOf(context.getPackageManager()).removeActivity(new ComponentName(packageName, packageName + ".Launch"));
        shadowOf(context.getPackageManager()).removeActivity(new ComponentName(packageName, packageName + ".Terminate"));
        shadowOf(context.getPackageManager()).removePackage(packageName);
    }

    /** Adds the app's activity answering the MirrorLink action. */
    private static ActivityInfo activity(Context context, PackageInfo info, String name, String action) throws Exception {
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = info.packageName;
        activity.name = info.packageName + name;
        activity.applicationInfo = info.applicationInfo;
        activity.exported = true;
        activity.enabled = true;
        shadowOf(context.getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(
                new ComponentName(activity.packageName, activity.name), filter);
        return activity;
    }

    /** A jar whose manifest holds a SHA-256 digest for each entry, as a signed APK's does. */
    private static void writeApk(File apk, Map<String, byte[]> entries) throws Exception {
        // The manifest carries a SHA-256 digest for each entry, but no signature file or signature
        // block is written, so the jar is unsigned, unlike an installable APK, which Android
        // requires to be signed.
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Created-By", "MirrorLinkApps");
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            Attributes attributes = new Attributes();
            attributes.putValue("SHA-256-Digest", Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(entry.getValue())));
            manifest.getEntries().put(entry.getKey(), attributes);
        }
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(apk), manifest)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new JarEntry(entry.getKey()));
                out.write(entry.getValue());
                out.closeEntry();
            }
        }
    }

    private static X509Certificate selfSigned(String packageName, String label, String appId, String entity,
            String blacklistedPlatformVersions) throws Exception {
        if (key == null) {
            key = CertificateServer.newKey();
        }
        String xml = "<certificate><version><majorVersion>1</majorVersion><minorVersion>1</minorVersion></version>"
                + "<appIdentifier>" + appId + "</appIdentifier>"
                + "<appListEntry><name>" + label + "</name><providerName>Example</providerName>"
                + "<providerURL>http://www.example.com</providerURL><description>" + label + " for the car</description>"
                + "<appInfo><appCategory>0x00010001</appCategory></appInfo>"
                + "<displayInfo><contentCategory>0x00010000</contentCategory><orientation>Landscape</orientation></displayInfo>"
                + "</appListEntry>"
                + "<appCertInfoEntry><appUUID>" + java.util.UUID.nameUUIDFromBytes(packageName.getBytes()) + "</appUUID>"
                + "<entity><name>" + entity + "</name><targetList><target>EU</target></targetList>"
                + "<restricted>0x00000001</restricted><nonRestricted>0x00000002</nonRestricted>"
                + "<serviceList><service>com.mirrorlink.service</service></serviceList></entity>"
                + "<properties>navigation</properties></appCertInfoEntry>"
                + "<serverProperties><platform><platformID>Android</platformID><runtimeID>Native</runtimeID>"
                + "<blacklistedPlatformVersions>" + blacklistedPlatformVersions + "</blacklistedPlatformVersions></platform></serverProperties>"
                + "</certificate>";
        X500Name name = new X500Name("O=Example,CN=" + packageName);
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 3600000L), new Date(now + 365L * 24 * 3600000L), name, key.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        builder.addExtension(new Extension(new ASN1ObjectIdentifier("1.3.6.1.4.1.41577.2.1"), false,
                new DEROctetString(xml.getBytes(StandardCharsets.UTF_8))));
        if (entity.equals("DEVELOPER")) {
            builder.addExtension(new Extension(new ASN1ObjectIdentifier("1.3.6.1.4.1.41577.3.1"), false,
                    new DEROctetString(DEVELOPER_ID.getBytes(StandardCharsets.UTF_8))));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
    }
}
