/*
 * Holds the value types and checks behind native updates. Installed is a snapshot of an installed
 * package, and Release rejects a malformed release description when it is built. verifyPackage
 * throws a coded IOException when a package does not fit the installed one and the release.
 * installationObserved compares before and after snapshots, and copyVerified streams a download
 * while enforcing its size and SHA-256. The exception messages are codes that the controller
 * relays to the page.
 */
package games.crowbot.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

final class NativeUpdatePolicy {
    static final String BRIDGE = "CrowBotNativeUpdates";
    static final String EVENT = "crowbot:native-update";

    /**
     * signers is copied into an unmodifiable set; the four-argument constructor sets
     * lastUpdateTimeMs to 0, and a reinstall compared against such a snapshot can never count as
     * observed.
     */
    static final class Installed {
        final String packageName;
        final String versionName;
        final long versionCode;
        final long lastUpdateTimeMs;
        final Set<String> signers;

        Installed(
                String packageName,
                String versionName,
                long versionCode,
                Set<String> signers
        ) {
            this(packageName, versionName, versionCode, signers, 0L);
        }

        Installed(
                String packageName,
                String versionName,
                long versionCode,
                Set<String> signers,
                long lastUpdateTimeMs
        ) {
            this.packageName = packageName;
            this.versionName = versionName;
            this.versionCode = versionCode;
            this.lastUpdateTimeMs = lastUpdateTimeMs;
            this.signers = Collections.unmodifiableSet(
                    new HashSet<>(signers));
        }
    }

    static final class Release {
        final String versionName;
        final long versionCode;
        final String path;
        final long bytes;
        final String sha256;

        Release(
                String versionName,
                long versionCode,
                String path,
                long bytes,
                String sha256
        ) throws IOException {
            // For example, versionName "1.4.2" needs path exactly
            // "/downloads/CrowBot-Android-1.4.2.apk", a versionCode from 1 to 2,100,000,000 and a
            // 64-character lowercase hex sha256.
            if (versionName == null
                    || !versionName.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                    || versionName.length() > 80
                    || versionCode < 1L
                    || versionCode > 2_100_000_000L
                    || bytes < 1L
                    || !("/downloads/CrowBot-Android-"
                    + versionName + ".apk").equals(path)
                    || sha256 == null
                    || !sha256.matches("[a-f0-9]{64}")) {
                throw new IOException("invalid_release");
            }
            this.versionName = versionName;
            this.versionCode = versionCode;
            this.path = path;
            this.bytes = bytes;
            this.sha256 = sha256;
        }
    }

    /**
     * Same as the four-argument form with reinstall false.
     */
    static void verifyPackage(
            Installed before,
            Installed after,
            Release release
    ) throws IOException {
        verifyPackage(before, after, release, false);
    }

    /**
     * The checks run in order and the first failure wins. Before 12, after 12 and reinstall false
     * gives update_not_newer; with reinstall true it goes on to need release code 12 and a
     * matching versionName.
     */
    static void verifyPackage(
            Installed before,
            Installed after,
            Release release,
            boolean reinstall
    ) throws IOException {
        if (after == null || before == null
                || !before.packageName.equals(after.packageName)) {
            throw new IOException("package_mismatch");
        }
        if (before.signers.isEmpty()
                || !before.signers.equals(after.signers)) {
            throw new IOException("signature_mismatch");
        }
        if (after.versionCode < before.versionCode
                || (!reinstall && after.versionCode == before.versionCode)) {
            throw new IOException("update_not_newer");
        }
        if (after.versionCode != release.versionCode
                || !release.versionName.equals(after.versionName)) {
            throw new IOException("version_mismatch");
        }
    }

    static boolean installationObserved(
            Installed before,
            Installed after,
            Release release,
            boolean reinstall
    ) {
        // With release 13, after 14 passes this gate and after 12 fails it, while after 13 also
        // needs the same versionName.
        if (before == null || after == null
                || !before.packageName.equals(after.packageName)
                || before.signers.isEmpty()
                || !before.signers.equals(after.signers)
                || after.versionCode < release.versionCode
                || (after.versionCode == release.versionCode
                && !release.versionName.equals(after.versionName))) {
            return false;
        }
        // A reinstall keeps the versionCode, so it only counts as observed
        // when the last update time has moved forward.
        return after.versionCode > before.versionCode
                || reinstall && after.versionCode == before.versionCode
                && after.versionCode == release.versionCode
                && before.lastUpdateTimeMs > 0L
                && after.lastUpdateTimeMs > before.lastUpdateTimeMs;
    }

    /**
     * Returns the number of bytes copied once the stream ends with the exact size and hash; the
     * output is flushed but never closed here.
     */
    static long copyVerified(
            InputStream input,
            OutputStream output,
            Release release,
            BooleanSupplier active
    ) throws IOException {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (Exception thrown) {
            throw new IOException("hash_unavailable");
        }
        byte[] buffer = new byte[65536];
        long total = 0L;
        // When active turns false between reads, the loop ends and "cancelled" is thrown.
        while (active.getAsBoolean()) {
            int count = input.read(buffer);
            if (count < 0) {
                if (!active.getAsBoolean()) {
                    throw new IOException("cancelled");
                }
                if (total != release.bytes) {
                    throw new IOException("size_mismatch");
                }
                if (!hex(digest.digest()).equals(release.sha256)) {
                    throw new IOException("hash_mismatch");
                }
                output.flush();
                return total;
            }
            // A zero-length read is retried rather than treated as end of stream.
            if (count == 0) {
                continue;
            }
            // Checked before writing, so the output never exceeds release.bytes; for example, with
            // 100 expected and 90 already read, a 20-byte chunk fails.
            if (count > release.bytes - total) {
                throw new IOException("size_mismatch");
            }
            output.write(buffer, 0, count);
            digest.update(buffer, 0, count);
            total += count;
        }
        throw new IOException("cancelled");
    }

    static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        for (byte item : bytes) {
            // Two lowercase hex digits per byte, the same form that Release requires of sha256.
            value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return value.toString();
    }

    private NativeUpdatePolicy() {
    }
}
