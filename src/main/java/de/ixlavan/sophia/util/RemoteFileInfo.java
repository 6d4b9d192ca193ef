package de.ixlavan.sophia.util;

import java.io.File;
import java.net.URL;

/**
 * A remote file to download: its URL, the local file it goes to, its exact size and its MD5 hash.
 */
public class RemoteFileInfo {

    public final URL url;
    public final File targetFile;
    public final long fileSize;
    public final String hash;

    public RemoteFileInfo(URL url, File targetFile, long fileSize, String hash) {
        this.url = url;
        this.targetFile = targetFile;
        this.fileSize = fileSize;
        this.hash = hash;
    }

    /**
     * @return the identifier of the remote file, the same for every download of its URL
     */
    public String getIdentifier() {
        return ResourceUtil.getMD5Hash(url.toString());
    }

    /**
     * @param dir the directory of the new target file
     * @return a copy whose target file lies in the given directory, named after the identifier
     */
    public RemoteFileInfo retarget(File dir) {
        return new RemoteFileInfo(url, new File(dir, getIdentifier()), fileSize, hash);
    }

    /**
     * @return whether the target file exists and matches the MD5 hash
     */
    public boolean isValid() {
        return hash != null && ResourceUtil.isValidMD5Checksum(hash, targetFile);
    }

    @Override
    public String toString() {
        return "RemoteFileInfo{ url: " + url + ", targetFile: " + targetFile + ", fileSize: " + fileSize
            + ", hash: " + hash + " }";
    }
}
