/*
 * Stand-in for the phone's signature check when it reads an APK archive. Robolectric, the host,
 * parses the archive's manifest with the framework's own parser, but the framework's signature
 * verifiers need the device's native file mapping, which the host lacks. This shadow parses the
 * archive without them, verifies its APK signature with apksig instead, and hands on the signer
 * certificates as the phone would; an archive that fails verification reads as null.
 */
package example;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.android.apksig.ApkVerifier;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class Archives extends ShadowApplicationPackageManager {
  private static final int CERTIFICATES =
    PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES;

  @Implementation
  @Override protected PackageInfo getPackageArchiveInfo(String path, int flags) {
    PackageInfo info = super.getPackageArchiveInfo(path, flags & ~CERTIFICATES);
    if (info == null || (flags & CERTIFICATES) == 0) return info;
    try {
      ApkVerifier.Result result = new ApkVerifier.Builder(new File(path)).build().verify();
      if (!result.isVerified()) return null;
      List<Signature> signers = new ArrayList<>();
      for (X509Certificate certificate : result.getSignerCertificates()) {
        signers.add(new Signature(certificate.getEncoded()));
      }
      info.signatures = signers.toArray(new Signature[0]);
      info.signingInfo = new SigningInfo();
      Shadows.shadowOf(info.signingInfo).setSignatures(info.signatures);
      return info;
    } catch (Exception e) {
      return null;
    }
  }
}
