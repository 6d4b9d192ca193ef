package de.ixlavan.sophia.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StatFs;
import android.util.Base64;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.app.AppConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import timber.log.Timber;

/**
 * Helper class for reading resources.
 */
public final class ResourceUtil {

    public static final String ASSET_FILE_SCHEMA = "file:///android_asset/";

    public static final String CONTENT_IDENTIFIER_FILE_NAME = "content.identifier";

    private static final int SIZE_4K = 1024 * 4;
    private static final int SIZE_8K = 1024 * 8;
    private static final int SIZE_64K = 1024 * 64;

    private static final String HIDDEN_FILE_ENTRY = "/.";

    private static final float KB = 1024f;

    /**
     * GB is computed from MB once at class initialisation, so later assignments to MB do not
     * change GB.
     */
    public static float MB = KB * KB;

    private static final float GB = KB * MB;

    private static final String B_LABEL = " Bytes";
    private static final String GB_LABEL = " GB";
    private static final String MB_LABEL = " MB";
    private static final String KB_LABEL = " KB";

    private ResourceUtil() {
    }

    public enum TabIcon {
        BOOK("tab_icon_book", "icon_tab_book", R.drawable.tab_icon_book),
        CALENDAR("tab_icon_calendar", "icon_tab_calendar", R.drawable.tab_icon_calendar),
        FOOD("tab_icon_food", "icon_tab_food", R.drawable.tab_icon_food),
        GUIDE("tab_icon_guide", "icon_tab_guide", R.drawable.tab_icon_guide),
        HEADPHONES("tab_icon_headphones", "icon_tab_headphones", R.drawable.tab_icon_headphones),
        HIGHLIHGHT("tab_icon_highlight", "icon_tab_star", R.drawable.tab_icon_highlight),
        HIGHLIGHTS("tab_icon_highlights", "icon_tab_highlights", R.drawable.tab_icon_highlights),
        HOME("tab_icon_home", "icon_tab_home", R.drawable.tab_icon_home),
        INFO_CLASSIC("tab_icon_info_classic", "icon_tab_info", R.drawable.tab_icon_info_classic),
        INFO_MODERN("tab_icon_info_modern", "icon_tab_info_modern", R.drawable.tab_icon_info_modern),
        KEYPAD("tab_icon_keypad", "icon_tab_keypad", R.drawable.tab_icon_keypad),
        LIST("tab_icon_list", "icon_tab_list", R.drawable.tab_icon_list),
        MAP("tab_icon_map", "icon_tab_map", R.drawable.tab_icon_map),
        MOVIE("tab_icon_movie", "icon_tab_movie", R.drawable.tab_icon_movie),
        MOVIE2("tab_icon_movie2", null, R.drawable.tab_icon_movie2),
        PLAY("tab_icon_play", "icon_tab_media", R.drawable.tab_icon_play),
        ;
        public final int resourceId;
        public final String resourceName;
        public final String alternateName;

        /**
         * The first argument becomes resourceName and the second becomes alternateName.
         */
        TabIcon(String resourceName, String alternateName, int resourceId) {
            this.resourceId = resourceId;
            this.resourceName = resourceName;
            this.alternateName = alternateName;
        }

        public static int getResourceId(String name) {
            if (name != null) {
                for (TabIcon icon : TabIcon.values()) {
                    // Both names are checked. The first icon in declaration order wins, and a null
                    // alternateName never matches.
                    if (name.equals(icon.resourceName) || name.equals(icon.alternateName)) {
                        return icon.resourceId;
                    }
                }
            }
            // 0 means no icon was found, either because the name is null or because it is unknown.
            return 0;
        }
    }

    /**
     * Creates a bitmap from an url string with base64 encode. A html-entity '\n' will be replaced by '\n'.
     *
     * @param base64Image string with a url
     * @return Bitmap or null, if image creation fails
     */
    @Deprecated
    public static Bitmap createImage(String base64Image) {
        if (base64Image != null && base64Image.length() > 4) {
            // Two characters are stripped from each end, so the input must be longer than 4 to
            // leave any payload.
            String imageBytes = base64Image.substring(2, base64Image.length() - 2);
            // Literal backslash-n sequences are turned into real newlines before decoding.
            byte[] decodedBytes = Base64.decode(Pattern.compile("\\\\n").matcher("").reset(imageBytes)
                    .replaceAll("\n"), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        }
        return null;
    }

    /**
     * This method checks whether the given string exists in the resource.
     *
     * @param name    the string name to lookup
     * @param context the android context
     * @return true, if the string was found in the resource
     */
    public static boolean hasString(String name, Context context) {
        final Resources resources = context.getResources();
        final int resourceId = resources
                .getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 when no string resource has that name.
        if(resourceId > 0) {
            return true;
        }

        return false;
    }

    /**
     * This method looks for the string in the resource.
     *
     * @param name    the string name to lookup
     * @param context the android context
     * @return the string or the name if it was not found
     */
    public static String getString(String name, Context context) {
        final Resources resources = context.getResources();
        final int resourceId = resources
                .getIdentifier(name, "string", context.getPackageName());
        if (resourceId > 0) {
            return context.getString(resourceId);
        }

        // When no resource is found, the lookup key itself is returned.
        return name;
    }

    public static String readTextFile(File txtFilePath) throws IOException {
        if (txtFilePath.exists() && txtFilePath.isFile() && txtFilePath.canRead()) {
            StringBuffer fileData = new StringBuffer();
            BufferedReader reader = new BufferedReader(
                    new FileReader(txtFilePath.getAbsoluteFile()), 4096);
            String line = null;
            // readLine drops line terminators, so the lines are joined with no separator.
            while ((line = reader.readLine()) != null) {
                fileData.append(line);
            }
            reader.close();
            return fileData.toString();
        }

        // null means the path is missing, is not a file, or is unreadable.
        return null;
    }

    public static String readStream(InputStream txtStream) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(txtStream), 4096);
        StringBuilder sb = new StringBuilder();
        String line = null;
        // Line terminators are dropped here too. The stream is left open for the caller to close.
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }

        return sb.toString();
    }

    public static void writeTextFile(File target, String text) throws IOException {
        // The target is created or truncated, so existing content is replaced.
        PrintWriter writer = new PrintWriter(target);
        writer.write(text);
        writer.close();
    }

    /**
     * Convert byte array to hex string
     *
     * @param bytes toConvert bytes array
     * @return hexadecimal representation
     */
    private static String checksumToString(byte[] bytes) {
        // Capacity 32 fits an MD5 digest: 16 bytes times 2 hex characters.
        final StringBuilder checksum = new StringBuilder(32);
        for (int i = 0; i < bytes.length; i++) {
            // The mask with 0xFF stops sign extension of negative bytes. For example, byte -1
            // becomes 255, giving "ff" rather than "ffffffff". Single digits are zero-padded, so
            // 10 gives "0a".
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                // could use a for loop, but we're only dealing with a single byte
                checksum.append("0");
            }
            checksum.append(hex);
        }
        return checksum.toString();
    }

    /**
     * Create the md5 checksum for a given string.
     *
     * @param data toConvert string
     * @return md5 checksum
     */
    static String getMD5Hash(final String data) {
        if (data != null) {
            try {
                // getBytes() uses the platform default charset, so the hash depends on that
                // encoding for non-ASCII text.
                return checksumToString(MessageDigest.getInstance("MD5").digest(data.getBytes()));
            } catch (final NoSuchAlgorithmException e) {
                Timber.e(e, "Could not generate the md5 checksum.");
            }
        }
        return null;
    }

    /**
     * Create the md5 checksum for the content of a file.
     *
     * @param file toConvert input file
     * @return md5 checksum
     */
    private static String getMD5Hash(final File file) {
        if (file != null) {
            try {
                final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                InputStream sourceStream = null;
                try {
                    final byte[] buffer = new byte[SIZE_8K];
                    sourceStream = new FileInputStream(file);
                    int count;
                    while ((count = sourceStream.read(buffer)) != -1) {
                        messageDigest.update(buffer, 0, count);
                    }
                    return checksumToString(messageDigest.digest());
                } catch (final IOException e) {
                    Timber.e(e, "Failed to read the file for generating the md5 checksum: %s",
                            file.toString());
                } finally {
                    // A failure while closing is ignored because the digest has already been
                    // returned or the read failure logged.
                    if (sourceStream != null) try {
                        sourceStream.close();
                    } catch (final IOException ioe) {
                    }
                }
            } catch (final NoSuchAlgorithmException e) {
                Timber.e(e, "Could not generate the md5 checksum.");
            }
        }

        return null;
    }

    /**
     * This method validates the md5 checksum of a file
     *
     * @param md5                  md5 checksum to verify
     * @param fileForVerification  the file to verify
     * @return true, if the md5 checksum matches to the checksum of the file
     */
    static boolean isValidMD5Checksum(String md5, File fileForVerification) {
        if (fileForVerification.exists() && fileForVerification.isFile()) {
            String downloadedMd5 = getMD5Hash(fileForVerification);
            // The hex is lowercase, so the comparison ignores case. A null hash from a read
            // failure compares unequal. md5 must be non-null.
            return md5.equalsIgnoreCase(downloadedMd5);
        }

        return false;
    }

    /**
     * Delete a file or folder.
     *
     * @param target toConvert file or folder
     */
    public static void delete(File target) {
        // Directories are removed recursively with all their contents, and files are deleted
        // directly.
        if (target.isDirectory()) {
            deleteDir(target, true);
        } else {
            target.delete();
        }
    }

    /**
     * Delete a directory, optional with all files and subdirectory.
     *
     * @param dir             toConvert directory
     * @param includeSubFiles true, if subfiles and directories should also be deleted
     */
    public static void deleteDir(File dir, boolean includeSubFiles) {
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            int size = children.length;
            if (includeSubFiles) {
                for (int i = 0; i < size; i++) {
                    File child = children[i];
                    if (child.isDirectory()) {
                        deleteDir(child, includeSubFiles);
                    } else {
                        child.delete();
                    }
                }
            }

            // Without includeSubFiles the directory is removed only when it is already empty. A
            // non-empty directory is left untouched.
            if (includeSubFiles || size == 0) {
                dir.delete();
            }
        }
    }

    /**
     * Move a directory.
     *
     * @param source toConvert directory
     * @param target target directory
     * @throws IOException
     */
    public static void moveDir(File source, File target) throws IOException {
        if (source.equals(target)) {
            return;
        }

        // renameTo is the fast path. When it fails, for example across file systems, the tree is
        // copied entry by entry instead.
        if (!source.renameTo(target)) {
            if (!target.exists()) {
                target.mkdirs();
            }

            File[] files = source.listFiles();
            if (files != null) {
                for (File child : files) {
                    File copy = new File(target, child.getName());
                    if (child.isDirectory()) {
                        moveDir(child, copy);
                    } else {
                        moveFile(child, copy);
                    }
                    // After the recursive move the child directory is empty, so this plain delete
                    // removes it.
                    child.delete();
                }
            }
            // The source is empty now and goes too, as after a rename.
            source.delete();
        }
    }

    /**
     * Move a file.
     *
     * @param source toConvert file
     * @param target target file
     * @throws IOException
     */
    private static void moveFile(File source, File target) throws IOException {
        // If the rename fails the file is copied and then the source is deleted, so both exist
        // briefly.
        if (!source.renameTo(target)) {
            copyFile(source, target);
            source.delete();
        }
    }

    /**
     * Copy a file.
     *
     * @param source toConvert file
     * @param target target file
     * @throws IOException
     */
    public static void copyFile(File source, File target) throws IOException {
        if (source.equals(target)) {
            return;
        }

        // The parent is created before the space check because the check queries that directory on
        // disk.
        File parent = target.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }

        if (!isStorageSpaceAvailable(parent.getAbsolutePath(), source.length())) {
            throw new IOException("Cannot copy file because there's not enough space available");
        }
        InputStream sourceStream = new FileInputStream(source);
        // saveStream closes sourceStream through its buffered wrapper, so no separate close is
        // needed here.
        saveStream(sourceStream, target);
    }

    /**
     * Save a stream in a file.
     *
     * @param sourceStream input stream
     * @param target       target file
     * @throws IOException
     */
    public static void saveStream(InputStream sourceStream, File target) throws IOException {
        File parent = target.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }

        InputStream in = null;
        OutputStream out = null;

        try {
            byte[] buf = new byte[SIZE_8K];
            int len;
            in = new BufferedInputStream(sourceStream, SIZE_8K);
            out = new BufferedOutputStream(new FileOutputStream(target), SIZE_8K);
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Join together all the strings with a separator.
     *
     * @param list      toConvert string list
     * @param separator separator string
     * @return concatenated string
     */
    public static CharSequence join(List<?> list, CharSequence separator) {
        final StringBuilder result = new StringBuilder();
        final Iterator<?> in = list.iterator();
        while (in.hasNext()) {
            // A separator is written only between elements. For example, [a, b, c] with ", " gives
            // "a, b, c". An empty list gives "", and a null element appears as "null".
            result.append(in.next());
            if (!in.hasNext()) {
                break;
            }
            result.append(separator);
        }

        return result;
    }

    /**
     * Determine the uncompressed size of a zip file.
     *
     * @param zipFile the zip file
     * @return uncompressed size
     * @throws IOException
     */
    public static long getZipExtractedSize(final File zipFile) throws IOException {
        long size = 0;
        ZipFile archive = new ZipFile(zipFile);
        Enumeration<? extends ZipEntry> entries = archive.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            // Every entry is summed, including directories and hidden entries, which matches how
            // zipExtract accounts for skipped entries.
            size += entry.getSize();
        }
        archive.close();

        return size;
    }

    /**
     * Determine the uncompressed size of a zip file.
     *
     * @param zipStream the zip file as a stream
     * @return uncompressed size
     * @throws IOException
     */
    public static long getZipExtractedSize(final InputStream zipStream) throws IOException {
        long size = 0;

        ZipInputStream zis = new ZipInputStream(zipStream);
        try {
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                if (!ze.isDirectory()) {
                    long fileSize = ze.getSize();
                    // For a stream, getSize() returns -1 until the entry data has been read when
                    // sizes sit in a trailing data descriptor. Only positive sizes are added, so
                    // such entries count as zero. The stream is consumed and closed, so it cannot
                    // be reused for extraction.
                    if (fileSize > 0) size += fileSize;
                }
            }
        } finally {
            zis.close();
        }

        return size;
    }

    private static boolean isHiddenFile(String entry) {
        // An entry counts as hidden when it starts with a dot, lies anywhere under "__MACOSX", or
        // has any path segment starting with a dot. For example, "docs/.DS_Store" matches through
        // "/.".
        return entry.startsWith(".") || entry.contains("__MACOSX") || entry.contains(HIDDEN_FILE_ENTRY);
    }

    private static File resolveZipEntry(File destinationDir, String entryName) throws IOException {
        File extractedFile = new File(destinationDir, entryName);
        String canonicalDir = destinationDir.getCanonicalPath();
        String canonicalFile = extractedFile.getCanonicalPath();
        // Resolving both paths canonically collapses ".." segments and symlinks, so an entry such
        // as "../x" resolves outside destinationDir and is rejected. The separator is appended
        // before the prefix test so that a sibling like "/data/contentX" does not pass as being
        // inside "/data/content". An entry that resolves to the directory itself is allowed.
        if (!canonicalFile.equals(canonicalDir)
                && !canonicalFile.startsWith(canonicalDir.endsWith(File.separator)
                ? canonicalDir : canonicalDir + File.separator)) {
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
        }
        return extractedFile;
    }

    public static interface ZipExtractProgressListener {
        /**
         * Notify current progress.
         *
         * @param totalSize   total size of zip file
         * @param currentSize current size already extracted
         */
        public void onProgress(long totalSize, long currentSize);
    }

    public static interface ZipExtractInterruptor {
        /**
         * @return implements logic to interrupt unpacking of zip file
         */
        public boolean interrupt();
    }

    /**
     * Extract all items of a zip file.
     *
     * @param zipFile            the zip file
     * @param destinationDir     the target directory for extracted files
     * @param progressListener   the listener for extracting progress
     * @param zipExtractInterruptor the interruptor of unpacking
     * @throws IOException
     */
    public static void zipExtract(File zipFile, File destinationDir,
                                  final ZipExtractProgressListener progressListener,
                                  final ZipExtractInterruptor zipExtractInterruptor) throws IOException {
        if (!destinationDir.exists()) {
            destinationDir.mkdirs();
        }

        ZipFile archive = new ZipFile(zipFile);
        final byte[] buffer = new byte[SIZE_64K];
        InputStream in = null;
        OutputStream out = null;
        int count;
        // The total comes from a separate pass over the archive's central directory, before any
        // data is read.
        long totalSize = getZipExtractedSize(zipFile);
        long currentSize = 0L;
        Enumeration<? extends ZipEntry> entries = archive.entries();
        try {
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                if (isHiddenFile(entry.getName())) {
                    // do not extract files under this directory. These are Mac
                    // files
                    if (progressListener != null) {
                        // A skipped hidden entry still advances progress by its declared size, so
                        // currentSize can reach the totalSize counted over all entries.
                        currentSize += entry.getSize();
                        progressListener.onProgress(totalSize, currentSize);
                    }
                    continue;
                }

                String entryName = entry.getName();
                File extractedFile = resolveZipEntry(destinationDir, entryName);
                if (entry.isDirectory()) {
                    if (!extractedFile.mkdirs()) {
                        Timber.e("Failed to create directory %s", extractedFile.getAbsolutePath());
                    }
                } else {
                    File dir = extractedFile.getParentFile();
                    if (dir != null && !dir.exists()) {
                        if (!dir.mkdirs()) {
                            Timber.e("Failed to create directory %s", extractedFile.getAbsolutePath());
                        }
                    }
                    try {
                        Timber.d("Extracting: %s", extractedFile);
                        in = archive.getInputStream(entry);
                        out = new BufferedOutputStream(new FileOutputStream(extractedFile), SIZE_64K);
                        boolean interrupted = false;
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                            if (progressListener != null) {
                                // Progress counts uncompressed bytes written, the same unit as
                                // getSize() in totalSize.
                                currentSize += count;
                                progressListener.onProgress(totalSize, currentSize);
                            }
                            // Dump unpacking if requested
                            if (zipExtractInterruptor != null && zipExtractInterruptor.interrupt()) {
                                interrupted = true;
                                break;
                            }
                        }
                        out.flush();
                        // deal with interruptor
                        if (interrupted) {
                            break;
                        }
                    } finally {
                        if (out != null) {
                            out.close();
                            // Streams are reset to null after closing so the outer finally does
                            // not close them a second time. The outer finally only acts when an
                            // exception escapes between opening and the inner finally.
                            out = null;
                        }
                        if (in != null) {
                            in.close();
                            in = null;
                        }
                    }
                }
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            archive.close();
        }
    }

    /**
     * Extract all items of a zip input stream.
     * Using this method is risky since uncompressed size is not a known info. Use with care.
     *
     * @param zipInputStream the zip file as a stream
     * @param destinationDir the target directory for extracted files
     * @throws IOException
     */
    public static void zipExtract(InputStream zipInputStream, File destinationDir) throws IOException {
        if (!destinationDir.exists()) {
            destinationDir.mkdirs();
        }
        ZipInputStream in = new ZipInputStream(zipInputStream);
        OutputStream out = null;
        final byte[] buffer = new byte[SIZE_64K];
        ZipEntry zipEntry;

        try {
            while ((zipEntry = in.getNextEntry()) != null) {
                if (isHiddenFile(zipEntry.getName())) {
                    // do not extract files under this directory. These are Mac
                    // files
                    continue;
                }

                String entryName = zipEntry.getName();
                File extractedFile = resolveZipEntry(destinationDir, entryName);
                if (zipEntry.isDirectory()) {
                    if (!extractedFile.mkdirs()) {
                        Timber.e("Failed to create directory %s", extractedFile.getAbsolutePath());
                    }
                } else {
                    File dir = extractedFile.getParentFile();
                    if (dir != null && !dir.exists()) {
                        if (!dir.mkdirs()) {
                            Timber.e("Failed to create directory %s", extractedFile.getAbsolutePath());
                        }
                    }
                    try {
                        out = new FileOutputStream(extractedFile);
                        int size;
                        // ZipInputStream.read returns -1 at the end of the current entry, not of
                        // the whole archive. closeEntry then positions the stream for
                        // getNextEntry.
                        while ((size = in.read(buffer)) != -1) {
                            out.write(buffer, 0, size);
                        }
                        out.flush();
                    } finally {
                        if (out != null) {
                            out.close();
                            out = null;
                        }
                    }
                    in.closeEntry();
                }
            }
        } finally {
            if (in != null) {
                // Closing the ZipInputStream also closes the caller's zipInputStream.
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Converts a value in bytes to mega bytes.
     *
     * @param value the number of bytes
     * @return the number of mb as long
     */
    public static long bytesToMb(final long value) {
        // (int) MB is 1048576, and integer division truncates. For example, 1572864 bytes gives 1.
        return value / (int) MB;
    }

    public static CharSequence getHumanReadableSize(long sizeB) {
        final StringBuilder sb = new StringBuilder();
        float humanSize = sizeB;
        String label = null;
        // Thresholds are powers of 1024. For example, 1536 gives "1.50 KB". Values below 1024
        // still get two decimals, as in "512.00 Bytes".
        if (sizeB >= GB) {
            humanSize /= GB;
            label = GB_LABEL;
        } else if (sizeB >= MB) {
            humanSize /= MB;
            label = MB_LABEL;
        } else if (sizeB >= KB) {
            humanSize /= KB;
            label = KB_LABEL;
        } else {
            label = B_LABEL;
        }

        // String.format uses the default locale, so the decimal separator may be a comma.
        sb.append(String.format("%.2f", humanSize));
        sb.append(label);

        return sb;
    }

    /**
     * Checks whether the storage has enough free space.
     *
     * @param path        the directory to check
     * @param sizeInBytes the file size in bytes
     * @return true, if enough space is available
     */
    public static boolean isStorageSpaceAvailable(String path, long sizeInBytes) {
        StatFs fileStats = new StatFs(path);
        // The cast to long comes before the multiplication so large volumes do not overflow int.
        // For example, 1,000,000 blocks × 4096 bytes = 4,096,000,000, which exceeds
        // Integer.MAX_VALUE.
        long availableSpace = (long) fileStats.getAvailableBlocks() * fileStats.getBlockSize();
        return sizeInBytes <= availableSpace;
    }

    public static File findContentSubdir(File contentFolder) {
        File singleChild = null;
        String singleChildPath = null;
        File[] children = contentFolder.listFiles();
        if (children != null) {
            int count = children.length;
            singleChildPath = contentFolder.getAbsolutePath();
            for (File file : children) {
                // Absolute paths are tested here, so a dot-prefixed ancestor of contentFolder
                // makes every child count as hidden and the method returns contentFolder
                // unchanged.
                if (file.isHidden() || isHiddenFile(file.getAbsolutePath())) {
                    count--;
                } else {
                    singleChildPath = file.getAbsolutePath();
                }
            }

            // The method descends only while exactly one visible child remains and that child is a
            // directory. With content/__MACOSX and content/bundle/, for example, it recurses into
            // bundle. A single visible file stops the descent. singleChildPath holds the last
            // visible child, which is the only one when count is 1.
            if (count == 1) {
                singleChild = new File(singleChildPath);
                if (singleChild.isDirectory()) {
                    return findContentSubdir(singleChild);
                }
            }
        }

        return contentFolder;
    }

    public static File getContentDestination(Context context, String relativePath) {
        return new File(AppConfig.getExternalDocumentsDir(context), relativePath);
    }
}
