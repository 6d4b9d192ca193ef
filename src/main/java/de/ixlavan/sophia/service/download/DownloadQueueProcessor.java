/*
 * Runs queued downloads one at a time on the looper it is given, and registers itself with the
 * pool so that queuing a download restarts processing. processQueue posts queueProcessor, which
 * pulls downloads from the pool, waits out any retry delay and runs processDownload. It then puts
 * back every download that is not complete, cancelled or paused. processDownload fetches the file
 * over HTTP into its temporary file, resuming with a Range request, and reports progress, failure
 * and completion through the Download. isRunning and isConnected are shared between the caller's
 * thread and the looper thread, and both must be true for work to go on.
 */
package de.ixlavan.sophia.service.download;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.ixlavan.sophia.util.RemoteFileInfo;
import de.ixlavan.sophia.util.ResourceUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

class DownloadQueueProcessor extends Handler 
implements DownloadPool.DownloadQueueListener {

    private static final String LOG_TAG = "DownloadQueueProcessor";
    
    /**
     * Set when queueProcessor is posted and cleared when it ends or by stopProcessing, so no more
     * than one processor runnable is posted from processQueue at a time; clearing it also ends the
     * byte loop in processDownload after its current chunk.
     */
    private volatile boolean isRunning = false;
    private volatile boolean isConnected = false;
    
    private final DownloadPool pool;
    
    private final DownloadQueueCompleteListener queueListener;
    
    public DownloadQueueProcessor(Looper looper, DownloadPool pool, 
            DownloadQueueCompleteListener queueListener) {
        super(looper);
        this.pool = pool;
        this.queueListener = queueListener;
        
        pool.setDownloadQueueListener(this);
    }
    
    /**
     * A connected network with an empty queue also goes to stopProcessing; onQueue restarts
     * processing once something is queued.
     */
    public void setConnectionAvailable(boolean isConnected) {
        this.isConnected = isConnected;
        if( this.isConnected && pool.getQueueSize() != 0 ) {
            processQueue();
        } else {
            stopProcessing();
        }
    }
    
    /**
     * Holding the monitor lets notify wake a runnable that is waiting out a retry delay, so a new
     * download or connection change is seen at once rather than after the full delay.
     */
    private synchronized void processQueue() {
        notify();
        if ( !isRunning ) {
            isRunning = true;
            post(queueProcessor);
        }
    }

    public void stopProcessing() {
        isRunning = false;
    }
    
    /* (non-Javadoc)
     * @see de.ixlavan.sophia.service.download.DownloadPool.DownloadQueueListener#onQueue()
     */
    @Override
    public void onQueue() {
        processQueue();
    }

    private final Runnable queueProcessor = new Runnable() {
        
        @Override
        public void run() {
            while( isRunning && isConnected ) {
                Download dl = pool.getNext();
                if( dl == null ) {
                    break;
                }
                // Example: a download that failed 10 seconds ago reports about 20000 ms of its
                // 30-second retry delay left, so the loop waits on this object for up to that
                // long.
                long delay = dl.getDelay();
                if(delay > 0) {
                    try {
                        // Waits on the processor, which processQueue notifies when something is
                        // queued or the connection changes.
                        synchronized(DownloadQueueProcessor.this) {
                            DownloadQueueProcessor.this.wait(delay);
                            // Whether the wait times out or is woken by notify, delay becomes 0
                            // and the download is processed; only an InterruptedException keeps it
                            // positive, so processDownload is skipped and the download is put back
                            // in the queue.
                            delay = 0;
                        }
                    } catch (InterruptedException e) { }
                }
                if(delay == 0) {
                    processDownload(dl);
                }
                // Downloads that stopped part way, for instance because the connection dropped, go
                // back to the queue so a later pass can resume them.
                if(!(dl.isComplete() || dl.isCancelled() || 
                        dl.getState() == DownloadState.PAUSED)) {
                    pool.repool(dl, DownloadState.QUEUED);
                }
            }
            // Cleared so a later processQueue can post the runnable again. This happens under
            // processQueue's lock, after looking at the queue once more, so a download queued
            // after the loop found the queue empty is still processed.
            synchronized (DownloadQueueProcessor.this) {
                if (isRunning && isConnected && pool.getQueueSize() != 0) {
                    post(this);
                    return;
                }
                isRunning = false;
            }
            // Only reached with an empty queue; a loop ended by lost connection or stopProcessing
            // with downloads left does not report completion.
            if( pool.getQueueSize() == 0 && queueListener!=null ) {
                queueListener.onDownloadQueueComplete();
            }
        }
    };
    
    /**
     * Timeout for opening a connection
     */
    static final int CONNECT_TIMEOUT = 1000 * 3; // 3sec
    
    /**
     * Timeout for reading data
     */
    static final int READ_TIMEOUT = 1000 * 30; // 30sec
    
    /**
     * Resumes from the bytes already in the temporary file when possible and leaves the file
     * length equal to the download's progress, which the next call checks before it resumes.
     */
    private void processDownload(Download dl) {
        if(dl == null) {
            return;
        }
        // clean up subsequent failure state
        dl.clearFail();

        // Get all information relevant to this download.
        final RemoteFileInfo fileInfo = dl.getFileInfo();
        final File downloadTarget = fileInfo.targetFile;
        final long totalBytes = fileInfo.fileSize;

        // If the information on this download's state is wrong we reset
        if(downloadTarget.length() != dl.getProgress() ) {
            dl.setIfRange(null);
            dl.setProgress(0, 0);
        }
        
        // If there's not enough space for downloading this resource we stop.
        long byteCount = totalBytes - dl.getProgress();
        // Nothing is left to fetch, so completion is checked without opening a connection.
        if( byteCount == 0 ) {
            dl.checkIfComplete();
            return;
        }
        if( !ResourceUtil.isStorageSpaceAvailable(
                downloadTarget.getParent(), byteCount) ) {
            Log.e(LOG_TAG, "Not enough space for downloading " +
                    fileInfo.targetFile.getName());
            dl.fail(DownloadFailReason.DISK_IO);
            return;
        }
        
        // Prepare for optimistic download: We assume we can successfully
        // process the download. If this fails we check for reason of fail.
        HttpURLConnection urlConn = null;
        try {
            try {
                Log.d(LOG_TAG, "Opening URL connection: " + fileInfo.url);
                
                urlConn = (HttpURLConnection) fileInfo.url.openConnection();
                urlConn.setConnectTimeout(CONNECT_TIMEOUT);
                urlConn.setReadTimeout(READ_TIMEOUT);
                urlConn.setRequestMethod("GET");
                urlConn.setRequestProperty("Accept-Encoding", "gzip");
                
                String ifRange = dl.getIfRange();
                boolean partialDownload = byteCount < totalBytes;
                if( partialDownload ){
                    long startOffset = totalBytes - byteCount;
                    
                    urlConn.setRequestProperty("Range", "bytes=" + 
                            startOffset + "-");
                    // The offset counts decoded bytes, so the range must not be of gzip-encoded
                    // content.
                    urlConn.setRequestProperty("Accept-Encoding", "identity");
                    
                    // With If-Range the server answers 200 with the whole file if the resource
                    // changed since the stored ETag or Last-Modified value, instead of a range
                    // that would not fit the bytes on disk.
                    if( ifRange != null ) {
                        urlConn.setRequestProperty("If-Range", ifRange);
                    }
                }
                
                int responseCode = urlConn.getResponseCode();
                // Any other code is passed to Download.fail, which applies the retry count and
                // delay.
                if( responseCode != 200 && responseCode != 206 ) {
                    Log.e(LOG_TAG, "Download " + fileInfo.targetFile.getName() + 
                            " failed. Server response: " + responseCode);
                    dl.fail(DownloadFailReason.INVALID_SERVER_RESPONSE);
                    return;
                }

                // If everything went ok and this is a partial download we 
                // can append to the file.
                partialDownload = responseCode == 206;
                
                // A full response rewrites the file from the start.
                if( !partialDownload && dl.getProgress() != 0 ) {
                    dl.setProgress(0, 0);
                }
                
                // Stored for the next resume; ETag is preferred and Last-Modified is the fallback,
                // and null clears it.
                ifRange = urlConn.getHeaderField("ETag");
                if( ifRange == null ) {
                    ifRange = urlConn.getHeaderField("Last-Modified");
                }
                dl.setIfRange(ifRange);
                

                FileOutputStream fos = new FileOutputStream(
                        downloadTarget, partialDownload);
                BufferedOutputStream bOut = new BufferedOutputStream(fos, 8192);
                byte[] bytes = new byte[8192];
                int read;
                InputStream in = null;
                try {
                    // Gzip can only arrive on a full request, because partial requests ask for
                    // identity encoding.
                    if("gzip".equals(urlConn.getContentEncoding())) {
                        in = new GZIPInputStream(urlConn.getInputStream());
                    } else {
                        in = urlConn.getInputStream();
                    }
                    // The loop also ends when the download leaves STARTED, for example on pause or
                    // cancel, leaving the bytes written so far in the file for a later resume.
                    while( isRunning && isConnected &&
                        dl.getState() == DownloadState.STARTED ) {
                        try {
                            read = in.read(bytes);
                        } catch (IOException e) {
                            Log.w(LOG_TAG, "Download interrupted: " + 
                                    fileInfo.targetFile.getName(), e);
                            dl.fail(DownloadFailReason.INTERRUPTED);
                            break;
                        }
                        if(read == -1) {
                            break;
                        }
                        try {
                            bOut.write(bytes, 0, read);
                            // Progress counts bytes handed to the buffer; the flush in the finally
                            // block puts them on disk, so the file length matches progress for the
                            // check at the next run.
                            dl.dispatchProgressDelta(read);
                        } catch (IOException e) {
                            Log.e(LOG_TAG, "A IO error occurred while writing " +
                                    fileInfo.targetFile.getName(), e);
                            dl.fail(DownloadFailReason.DISK_IO);
                            break;
                        }
                    }
                } finally {
                    try {
                        if(in != null) {
                            in.close();
                        }
                    } finally {
                        bOut.flush();
                        bOut.close();
                    }
                }

            } catch (IOException e) {
                Log.w(LOG_TAG, "A IO error occurred while downloading " +
                        fileInfo.targetFile.getName(), e);
                // Failures to connect or open the stream are treated as interrupted.
                dl.fail(DownloadFailReason.INTERRUPTED);
            }
        } finally {
            if( urlConn != null ) {
                urlConn.disconnect();
            }
        }
        // checkIfComplete compares progress with fileSize, so a loop stopped early by pause or
        // lost connection does not mark the download complete.
        if( !dl.hasFailed() ) {
            dl.checkIfComplete();
        }
    }

    /**
     * Callback for when the queue has been processed once.
     *
     */
    interface DownloadQueueCompleteListener {
        /**
         * Called on the looper thread when the processor finds the pool's queue empty.
         */
        void onDownloadQueueComplete();
    }
    
}
