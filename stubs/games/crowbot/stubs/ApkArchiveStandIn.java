// Stand-in for two device parts that Robolectric's host lacks when PackageManager reads an APK
// archive (getPackageArchiveInfo): the framework's APK signature check maps the file into an
// Android DirectByteBuffer, which the JVM refuses, and Robolectric's SigningInfo shadow drops the
// signers that the framework found. These shadows let the framework's own parse and v2/v3
// signature verification run: the mapped range is read from the file, and SigningInfo answers from
// its SigningDetails. Register them on a test with @Config(shadows = {...}).
package games.crowbot.stubs;

import android.content.pm.SigningInfo;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

public final class ApkArchiveStandIn {
    private ApkArchiveStandIn() {
    }

    /** android.util.apk.MemoryMappedFileDataSource: the range is read instead of mapped. */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class MappedFile {
        @RealObject private Object real;

        @Implementation
        protected void feedIntoDataDigester(
                @ClassName("android.util.apk.DataDigester") Object digester, long offset, int size)
                throws Exception {
            FileDescriptor fd = (FileDescriptor) field("mFd").get(real);
            long position = (long) field("mFilePosition").get(real) + offset;
            ByteBuffer data = ByteBuffer.allocate(size);
            // The channel is not closed: the descriptor belongs to the verifier.
            FileChannel channel = new FileInputStream(fd).getChannel();
            while (data.hasRemaining()) {
                if (channel.read(data, position + data.position()) < 0) throw new IOException("EOF");
            }
            data.flip();
            Method consume = digester.getClass().getMethod("consume", ByteBuffer.class);
            consume.setAccessible(true);
            consume.invoke(digester, data);
        }

        private Field field(String name) throws NoSuchFieldException {
            Field field = real.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field;
        }
    }

    /** android.content.pm.SigningInfo as the framework has it: no shadowed members. */
    @Implements(SigningInfo.class)
    public static class Signers {
    }
}
