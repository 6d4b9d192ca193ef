package de.ixlavan.sophia.service.download;

import android.util.Log;

import de.ixlavan.sophia.util.RemoteFileInfo;
import de.ixlavan.sophia.util.ResourceUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Instances of this class are used to represent a download of a specific file.
 * Since no download should be done twice at any time this class also
 * dispatches the state of the actual download to registered download requests.
 */
class Download implements Comparable<Download> {
    
    private static final String LOG_TAG = "Download";
    
    /**
     * The number of milliseconds to wait between failed download connection
     * attempts before trying again. 
     */
    private static final int DELAY_INTERVAL = 1000 * 30; // 30 sec.
    
    /**
     * The maximum retry count for a download after which it's marked as failed.
     */
    private static final int MAX_RETRIES = 3;
    
    /**
     * Information about the remote file to download.
     */
    private final RemoteFileInfo fileInfo;
    
    /**
     * List of all requests to this download. Contains at least the one request
     * which created this download.
     */
    private final LinkedList<DownloadRequest> requests;
    
    /**
     * The base priority of all requests comprising the priority of the first 
     * request created. If another request with higher priority is added this
     * field is updated and the pool we are in has to be re-pooled in order to
     * keep the queue ordered by priority.
     */
    private int priority;
    
    /**
     * Download listeners external to the request pool. This listener list is
     * dispatched same as the internal queue of requests. It is different from
     * the request listeners in so far as this listener listens to a specific
     * download event whereas each request has it's own list of listeners it
     * dispatches about a request event including the request. This listener 
     * list is dispatched upon a specific download (pool) event.
     */
    private final ConcurrentLinkedQueue<WeakReference<DownloadListener>> 
    externalListeners;
    
    /**
     * The current progress of the download so far.
     */
    private long progress;
    
    /**
     * The previous returned Etag or Last-Modified value to issue a partial
     * read via the Range header.
     */
    private String ifRange = null;
    
    /**
     * The current download state. This is not only used to dispatch the state
     * to every request in the queue but also to determine whether the download
     * is already finished.
     */
    private volatile DownloadState state;
    /**
     * Null means no failure; hasFailed and clearFail rely on this.
     */
    private DownloadFailReason failReason;
    private boolean isComplete = false;
    private boolean isCancelled = false;
    
    private final WeakReference<DownloadPool> poolRef;
    
    /**
     * The current delay interval after a failed attempt. It is added to the
     * priority when downloads are ordered.
     */
    private int delayInterval = 0;
    /**
     * Wall-clock start of the current delay in milliseconds; 0 together with delayInterval 0 means
     * no delay.
     */
    private long delayStart = 0;
    
    /**
     * Counts every call to fail over the whole lifetime; clearFail does not reset it.
     */
    private int retryCount = 0;
    

    /**
     * Create a new download from the given download request.
     * 
     * @param request The download request for the containing file information.
     * @param pool The download pool in order to dispatch requests.
     * @param tempDir Temporary directory for file parts. 
     */
    Download(DownloadRequest request, DownloadPool pool, File tempDir) {
        // The file is first written into the temporary directory under the same identifier;
        // offerData later renames or copies it to each request's own target.
        this.fileInfo = request.remoteInfo.retarget(tempDir);
        poolRef = new WeakReference<DownloadPool>(pool);
        progress = 0;
        requests = new LinkedList<DownloadRequest>();
        priority = request.getPriority();
        requests.add(request);
        externalListeners = new ConcurrentLinkedQueue<
                WeakReference<DownloadListener>>();
        request.setDownload(this);
        // The initial state goes through the pool rather than being set here; if the pool is
        // already gone, no state is set at all.
        internalDispatchState(request.isPaused() ? 
                DownloadState.PAUSED : DownloadState.QUEUED);
    }

    /**
     * @return The download URL.
     */
    protected URL getURL() {
        return fileInfo.url;
    }
    
    /**
     * @return The download identifier.
     */
    protected String getIdentifier() {
        return fileInfo.getIdentifier();
    }
    
    /**
     * @return All information about the remote file to download.
     */
    protected RemoteFileInfo getFileInfo() {
        return fileInfo;
    }
    
    /**
     * @return The normalized priority of this download.
     */
    protected int getPriority() {
        return priority;
    }
    
    /**
     * Get the download progress until now.
     * 
     * @return The number of bytes which have been downloaded so far.
     */
    protected long getProgress() {
        return progress;
    }
    
    /**
     * Set the current progress of this download. Note that this is only the 
     * base progress, and that the actual progress is this value incremented by
     * the given delta.
     *
     * @param base The base progress. Note that this is only the base progress,
     * and that the actual progress is this value incremented by the delta.
     * @param delta The number of bytes downloaded since the last update.
     */
    protected void setProgress(long base, long delta) {
        this.progress = base + delta;
        synchronized(requests) {
            for(DownloadRequest r : requests) {
                // Requests get the total size and the progress including the delta, while
                // external listeners below get the base and the delta.
                r.dispatchDownloadProgress(fileInfo.fileSize, this.progress);
            }
        }
        // Lock order is requests, then externalListeners, matching dispatchState and fail.
        synchronized (externalListeners) {
            for(Iterator<WeakReference<DownloadListener>> i = 
                    externalListeners.iterator(); i.hasNext(); ) {
                WeakReference<DownloadListener> ref = i.next();
                if( ref == null ) {
                    i.remove();
                } else {
                    DownloadListener l = ref.get();
                    // Listeners whose reference was cleared are skipped but stay queued until
                    // removeDownloadListener prunes them.
                    if( l != null ) {
                        l.onProgress(fileInfo.fileSize, base, delta);
                    }
                }
            }
        }
    }
    
    /**
     * Dispatch the progress.
     * @param delta The number of bytes downloaded since the last update.
     */
    protected void dispatchProgressDelta(long delta) {
        // Progress grows by the delta, e.g. progress 4096 and delta 8192 give 12288.
        setProgress(progress, delta);
    }
    
    /**
     * Set the <code>If-Range</code> value.
     * @param ifRange The value to always add as request header to Range request
     * headers.
     */
    protected void setIfRange(String ifRange) {
        this.ifRange = ifRange;
    }
    
    /**
     * @return The <code>If-Range</code> value.
     */
    protected String getIfRange() {
        return ifRange;
    }
    
    /**
     * Get the current download state.
     * @return The current download state.
     */
    protected DownloadState getState() {
        return state;
    }
    
    /**
     * Get the fail reason for this download. Only makes sense if the download
     * failed.
     * @return The {@link DownloadFailReason}.
     */
    protected DownloadFailReason getFailReason() {
        return failReason;
    }
    
    /**
     * Determine whether this download request has finished.
     * @return <code>true</code> if this download request has finished.
     */
    protected boolean isComplete() {
        return isComplete;
    }

    /**
     * Determine whether this download has been canceled.
     * @return <code>true</code> if this download has been canceled.
     */
    protected boolean isCancelled() {
        return isCancelled;
    }
    
    /**
     * Cancel this download and dispatch the cancel state.
     */
    protected synchronized void cancel() {
        internalDispatchState(DownloadState.CANCELED);
    }
    
    /**
     * Toggle whether this request is paused or (re-)queue if previously paused.
     */
    protected synchronized void togglePaused() {
        // Only PAUSED, QUEUED and STARTED change here; other states are left unchanged.
        switch(state) {
            case PAUSED:
                internalDispatchState(DownloadState.QUEUED);
                break;
            case QUEUED:
            case STARTED:
                internalDispatchState(DownloadState.PAUSED);
                break;
            default:
                break;
        }
    }

    /**
     * Add a download request. If request's download identifier does not match
     * the actual download identifier an {@link IllegalArgumentException} is 
     * thrown.
     * @param request The download request referring to the same actual 
     * download. 
     */
    protected synchronized void addRequest(DownloadRequest request) {
        // Requests are shared only when the identifiers match, so one download never serves two
        // different files.
        if( fileInfo.getIdentifier().equals(request.remoteInfo.getIdentifier()) ) {
            synchronized (requests) {
                requests.add(request);
            }
            request.setDownload(this);
            // The new request's paused flag may now make all requests agree, which pauses or
            // resumes the download.
            toggleRequestPaused(request);
        } else {
            throw new IllegalArgumentException("Download and download request" +
            		" don't match.");
        }
    }
    
    /**
     * Cancel the given download request. If this is the last download request
     * in the list of requests the entire download is canceled.
     * @param request The actual request to cancel.
     */
    protected synchronized void cancelRequest(DownloadRequest request) {
        synchronized (requests) {
            requests.remove(request);
            // Removing the last request cancels the download itself.
            if( requests.isEmpty() )
                internalDispatchState(DownloadState.CANCELED);
        }
    }
    
    /**
     * Pause or un-pause this download if the paused state of all requests
     * matches the paused state of the given request.
     * @param request The actual request to paused or un-paused.
     */
    protected synchronized void toggleRequestPaused(DownloadRequest request) {
        boolean requestState = request.isPaused();
        boolean allMatch = true;
        synchronized (requests) {
            for(DownloadRequest q : requests) {
                if( q.isPaused() != requestState ) {
                    allMatch = false;
                    break;
                }
            }
        }
        // The download changes state only when every request has the same paused flag; with mixed
        // flags it keeps its current state.
        if( allMatch ) {
            if( requestState &&
                (state == DownloadState.QUEUED || state == DownloadState.STARTED)
            ) {
                internalDispatchState(DownloadState.PAUSED);
            } else if( !requestState && state == DownloadState.PAUSED ) {
                internalDispatchState(DownloadState.QUEUED);
            }
        }
    }
    
    /**
     * Take over the priority of the given download request and re-pool this
     * download at it's new position.
     * @param request The download request whose priority is used.
     */
    protected synchronized void updateRequestPriority(DownloadRequest request) {
        // The request's priority replaces the current one even if it is lower. Re-dispatching the
        // unchanged state makes the pool re-pool this download at its new position.
        this.priority = request.getPriority();
        internalDispatchState(this.state);
    }
    
    /**
     * Hand the new state to the pool, which re-pools this download.
     * @param newState The new state to dispatch.
     */
    private synchronized void internalDispatchState(DownloadState newState) {
        // The pool is held weakly; once it has been collected, state changes are dropped.
        DownloadPool p = poolRef.get();
        if( p != null ) {
            p.repool(this, newState);
        }
    }

    /**
     * Dispatch the given state to all requests and registered listeners if it
     * differs from the current state.
     * @param newState The new state to dispatch to listeners. 
     */
    protected synchronized void dispatchState(DownloadState newState) {
        // Dispatching the current state again notifies nobody.
        if( state == newState )
            return;
        
        // isCancelled and isComplete are only ever set, never reset.
        switch(newState) {
            case CANCELED:
                isCancelled = true;
                break;
            case COMPLETE:
                isComplete = true;
                break;
            default:
                break;
        }
        this.state = newState;
        synchronized (requests) {
            for(DownloadRequest r : requests) {
                r.dispatchDownloadState(newState);
            }
        }
        synchronized (externalListeners) {
            for(Iterator<WeakReference<DownloadListener>> i = 
                    externalListeners.iterator(); i.hasNext(); ) {
                WeakReference<DownloadListener> ref = i.next();
                if( ref == null ) {
                    i.remove();
                } else {
                    DownloadListener l = ref.get();
                    if( l != null ) {
                        l.onDownloadStateChanged(newState);
                    }
                }
            }
        }
    }
    
    protected void checkIfComplete() {
        // Requires an exact match; progress that overshoots the file size never counts as
        // complete.
        if( progress == fileInfo.fileSize ) {
            internalDispatchState(DownloadState.COMPLETE);
        }
    }

    /**
     * This download has been transfered completely to its temporary file and
     * can now offer it to all requests.
     */
    protected synchronized void offerData() {
        boolean copyNeeded = true;
        synchronized (requests) {
            // With a single request the temporary file is simply renamed; if the rename fails, it
            // falls back to copying.
            if( requests.size() == 1 ) {
                if( fileInfo.targetFile.renameTo(requests.getFirst()
                        .remoteInfo.targetFile) ) {
                    copyNeeded = false;
                }
            }
            if( copyNeeded ) {
                for(DownloadRequest r : requests) {
                    try {
                        ResourceUtil.copyFile(fileInfo.targetFile, 
                                r.remoteInfo.targetFile);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "A IO error occurred while copying " + 
                                r.remoteInfo.targetFile, e);
                        r.fail(DownloadFailReason.DISK_IO);
                        
                    }
                }
            }
        }
        // Deletes the temporary file. After a successful rename it no longer exists there.
        cleanup();
    }
    
    protected void fail(DownloadFailReason fail) {
        retryCount++;
        // Temporary failures keep their reason for the first two attempts; the third becomes
        // TOO_MANY_RETIRES. Permanent failures always keep their own reason.
        if( fail.isPermanentFail || retryCount < MAX_RETRIES ) {
            failReason = fail;
        } else {
            failReason = DownloadFailReason.TOO_MANY_RETIRES;
        }
        // Only non-permanent failures get the 30 second delay before the next attempt.
        if( !failReason.isPermanentFail ) {
            delay();
        }
        Log.e(LOG_TAG, "Download failed: " + toString());
        Log.e(LOG_TAG, "Original fail reason: " + fail);
        synchronized (requests) {
            for(DownloadRequest r : requests) {
                r.fail(failReason);
            }
        }
        synchronized (externalListeners) {
            for(Iterator<WeakReference<DownloadListener>> i = 
                    externalListeners.iterator(); i.hasNext(); ) {
                WeakReference<DownloadListener> ref = i.next();
                if( ref == null ) {
                    i.remove();
                } else {
                    DownloadListener l = ref.get();
                    if( l != null ) {
                        l.onFail(failReason);
                    }
                }
            }
        }
        // A failure ends the download as COMPLETE, so hasFailed is what tells a failed download
        // from a successful one.
        if( !isCancelled ) {
            internalDispatchState(DownloadState.COMPLETE);
        }
    }
    
    protected boolean hasFailed() {
        return failReason != null;
    }

    /**
     * retryCount is kept, so the retry limit still applies across attempts.
     */
    protected void clearFail() {
        failReason = null;
        delayInterval = 0;
        delayStart = 0;
    }
    
    protected void cleanup() {
        fileInfo.targetFile.delete();
    }
    
    private void delay() {
        delayStart = System.currentTimeMillis();
        delayInterval = DELAY_INTERVAL;
    }
    
    /**
     * @return long Timespan in milliseconds to wait until this download may
     * be downloaded again.
     */
    protected long getDelay() {
        // For example, delayStart at t and now at t + 12000 gives 18000 ms; past the interval it
        // is clamped to 0.
        return Math.max(0, delayStart + delayInterval - 
                System.currentTimeMillis());
    }
    
    @Override
    public int compareTo(Download another) {
        // A delayed download gets 30000 added to its priority, so priority 5 while delayed (30005)
        // orders after priority 100 without a delay. Smaller sums come first in natural order, and
        // equal sums compare as 0.
        int sum = priority + delayInterval;
        int otherSum = another.priority + another.delayInterval;
        if( sum == otherSum ) {
            return 0;
        } else if( sum < otherSum ) {
            return -1;
        } else {
            return 1;
        }
    }
    
    /*
     * External listener management.
     */
    
    protected void addDownloadListener(DownloadListener l) {
        synchronized (externalListeners){
            // Removing first keeps a listener from being registered twice.
            removeDownloadListener(l);
            externalListeners.add(new WeakReference<DownloadListener>(l));
        }
    }
    
    protected void removeDownloadListener(DownloadListener l) {
        synchronized (externalListeners) {
            for(Iterator<WeakReference<DownloadListener>> i = 
                    externalListeners.iterator(); i.hasNext(); ) {
                WeakReference<DownloadListener> ref = i.next();
                if( ref == null ) {
                    i.remove();
                } else {
                    DownloadListener lRef = ref.get();
                    // Cleared references found on the way are pruned as well.
                    if( lRef == null ) {
                        i.remove();
                    } else if( lRef == l ) {
                        i.remove();
                        break;
                    }
                }
            }
        }
    }
    
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("Download{")
           .append(" fileInfo: ").append(fileInfo)
           .append(", requestCount: ").append(requests!=null ? requests.size() : 0)
           .append(", externalListeners: ").append(externalListeners!=null ? externalListeners.size() : 0)
           .append(", priority: ").append(priority)
           .append(", progress: ").append(progress)
           .append(", state: ").append(state)
           .append(", ifRange: ").append(ifRange)
           .append(", failReason: ").append(failReason)
           .append(", isCancelled: ").append(isCancelled)
           .append(", isComplete: ").append(isComplete)
           .append(", retryCount: ").append(retryCount)
           .append(", delayInterval: ").append(delayInterval)
           .append(" }");
        
        return str.toString();
    }
    
}
