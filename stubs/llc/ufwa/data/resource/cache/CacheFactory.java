/*
 * Stand-in for the outside library llc.ufwa (not served by any registry): a file cache of streams under a folder,
 * one file a key, named by the key's SHA-1.
 */
package llc.ufwa.data.resource.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import llc.ufwa.data.exception.ResourceException;
import llc.ufwa.util.StreamUtil;

public final class CacheFactory {

    private CacheFactory() {
    }

    public static Cache<String, InputStream> getStreamHashCacheFileCache(final File dir) {
        return new Cache<String, InputStream>() {

            private File file(final String key) throws ResourceException {
                try {
                    final byte[] hash = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
                    return new File(dir, String.format("%040x", new BigInteger(1, hash)));
                } catch (NoSuchAlgorithmException e) {
                    throw new ResourceException("no SHA-1", e);
                }
            }

            @Override
            public InputStream get(final String key) throws ResourceException {
                final File file = file(key);
                try {
                    return file.isFile() ? new FileInputStream(file) : null;
                } catch (IOException e) {
                    throw new ResourceException("can't read " + file, e);
                }
            }

            @Override
            public void put(final String key, final InputStream value) throws ResourceException {
                final File file = file(key);
                dir.mkdirs();
                try (InputStream in = value; OutputStream out = new FileOutputStream(file)) {
                    StreamUtil.copyTo(in, out);
                } catch (IOException e) {
                    file.delete();
                    throw new ResourceException("can't write " + file, e);
                }
            }

            @Override
            public void remove(final String key) throws ResourceException {
                file(key).delete();
            }

            @Override
            public void clear() {
                final File[] files = dir.listFiles();
                if (files != null) {
                    for (final File file : files) {
                        file.delete();
                    }
                }
            }
        };
    }
}
