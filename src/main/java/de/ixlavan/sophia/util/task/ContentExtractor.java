/*
 * Unpacks a series of zip archives into their target directories and reports progress to a weakly
 * held listener. For each entry, a zip whose path has the asset prefix is first copied into the
 * external cache. The code then sizes the archive, ensures the target directory exists, checks
 * free space, unpacks into a cache directory and moves the content subdirectory into the target. A
 * failure sets the entry's error, publishes a report and moves on to the next entry, while
 * cancel() stops the work at the next interrupt check or after the current entry. Temporary files
 * from one entry are deleted when the next entry starts and again after the loop.
 */
package de.ixlavan.sophia.util.task;

import android.content.Context;
import android.util.Log;

import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.util.ResourceUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class ContentExtractor
{
	private static final String ASSET_PATH = "file:///android_asset/";
	private static final String LOG_TAG = "ContentExtractor";

	/**
	 * Weak references keep the extractor from holding the context or listener alive; once they are
	 * collected, asset entries fail and progress reports are dropped.
	 */
	private final WeakReference<Context> contextRef;
	private final WeakReference<ContentExtractorListener> listenerRef;

	/**
	 * These three fields are shared with the progress callback inside extractEntries; currentEntry
	 * is the 1-based index of the entry being processed.
	 */
	int entryCount;
	int currentEntry;
	float totalProgress;
	/**
	 * Volatile so that a cancel() from another thread is seen by the loop and by the interrupt
	 * callback.
	 */
	private volatile boolean isCancelled = false;
	private boolean isRunninng = false;
	private final File tempPath;

	public ContentExtractor(Context context, ContentExtractorListener listener)
	{
		this.contextRef = new WeakReference<>(context);
		this.listenerRef = new WeakReference<>(listener);
		tempPath = context.getExternalCacheDir();
	}

	public boolean extractEntries(ContentEntry... entries)
	{
		//------------------------------------------------------------------------------------------
		// Extract the entries and update the progress.
		//------------------------------------------------------------------------------------------
		boolean success = true;
		File tempZipFile = null;
		File tempExtractDir = null;
		isRunninng = true;
		// With no entries the loop never runs and the method returns true.
		entryCount = entries.length;
		currentEntry = 0;

		for (ContentEntry entry : entries)
		{
			// Set before the increment, so it is the fraction of entries finished; the third of
			// four entries starts at 2/4 = 0.5.
			totalProgress = (float) currentEntry / entryCount;
			currentEntry++;

			//----------------------------------------------------------------------------------
			// Cleanup after last extraction
			//----------------------------------------------------------------------------------
			if (tempZipFile != null)
			{
				tempZipFile.delete();
				tempZipFile = null;
			}

			if (tempExtractDir != null)
			{
				ResourceUtil.deleteDir(tempExtractDir, true);
				tempExtractDir = null;
			}

			long extractedSize = 0;
			try
			{
				//--------------------------------------------------------------------------
				// Locate the zip file, copying it out of the assets if needed.
				//--------------------------------------------------------------------------
				File currentZipFile = null;
				// Asset zips cannot be opened as files, so they are copied out first;
				// openAssetStream strips this prefix.
				if (entry.zipPath.startsWith(ASSET_PATH))
				{
					InputStream stream = openAssetStream(entry.zipPath);
					// The context has been collected, so the remaining entries are not processed and
					// the extraction fails.
					if (stream == null)
					{
						success = false;
						break;
					}

					// Assigned to tempZipFile as well so the copy is deleted at the next iteration
					// or after the loop.
					tempZipFile = currentZipFile = new File(tempPath, new File(entry.zipPath).getName());
					ResourceUtil.saveStream(stream, currentZipFile);
					stream.close();
				}
				else
					currentZipFile = new File(entry.zipPath);

				//--------------------------------------------------------------------------
				// Determine the extracted size and check the target directory.
				//--------------------------------------------------------------------------
				extractedSize = ResourceUtil.getZipExtractedSize(currentZipFile);
				// Passes if the directory already exists or mkdirs creates it; otherwise the entry
				// fails.
				if (!entry.targetDir.exists() && !entry.targetDir.mkdirs())
				{
					entry.error = ContentEntry.ExtractError.IO_FAILED;
					publishProgress(new ContentExtractionProgress(entry, entryCount, currentEntry, extractedSize, 0, totalProgress));
					success = false;
					// Skips to the next entry; success stays false for the whole run.
					continue;
				}

				if (!ResourceUtil.isStorageSpaceAvailable(entry.targetDir.getAbsolutePath(), extractedSize))
				{
					entry.error = ContentEntry.ExtractError.NOT_ENOUGH_SPACE;
					publishProgress(new ContentExtractionProgress(entry, entryCount, currentEntry, extractedSize, 0, totalProgress));
					success = false;
					continue;
				}

				tempExtractDir = new File(tempPath, entry.targetDir.getName());
				publishProgress(new ContentExtractionProgress(entry, entryCount, currentEntry, extractedSize, 0, totalProgress));
				// Copied into a final local because the callback changes totalProgress and needs
				// the value the entry started at.
				float baseProgress = totalProgress;

				//--------------------------------------------------------------------------
				// Extract the content of the zip
				//--------------------------------------------------------------------------
				ResourceUtil.zipExtract(currentZipFile, tempExtractDir, new ResourceUtil.ZipExtractProgressListener()
				{
					@Override
					public void onProgress(long max, long progress)
					{
						// With 4 entries, on the second (base 0.25), progress 100 of max 200 gives
						// 0.25 + 0.25 * 100 / 200 = 0.375.
						totalProgress = baseProgress + 1.0F / entryCount * progress / max;
						// At progress == max, max - 1 is reported so isEntryExtracted stays false
						// until the move below has finished.
						publishProgress(new ContentExtractionProgress(entry, entryCount, currentEntry, max, max == progress ? progress - 1 : progress, totalProgress));
					}
				}, new ResourceUtil.ZipExtractInterruptor()
				{
					@Override
					public boolean interrupt()
					{
						// Gives the cancel flag to zipExtract through its interruptor callback.
						return isCancelled;
					}
				});

				//--------------------------------------------------------------------------
				// Move the content of the subdir
				//--------------------------------------------------------------------------
				if (isCancelled)
				{
					success = false;
					break;
				}
				else
				{
					ResourceUtil.moveDir(ResourceUtil.findContentSubdir(tempExtractDir), entry.targetDir);
					// Snaps to the exact entry fraction, e.g. 2/4 = 0.5 after the second of four.
					// This is the one report with extractedBytes equal to totalBytes.
					totalProgress = (float) currentEntry / entryCount;
					publishProgress(new ContentExtractionProgress(entry, entryCount, currentEntry, extractedSize, extractedSize, totalProgress));
				}
			}
			catch (IOException e)
			{
				// An IOException from any step logs, marks the entry IO_FAILED, reports zero
				// extracted bytes and continues with the next entry.
				Log.e(LOG_TAG, "Failed to extract zip file " + entry.zipPath, e);
				entry.error = ContentEntry.ExtractError.IO_FAILED;
				publishProgress(new ContentExtractionProgress(entry, entryCount, currentEntry, extractedSize, 0, totalProgress));
				success = false;
			}

			// Checked after every entry, failed ones too, so a cancel stops the run before the
			// next entry.
			if (isCancelled)
			{
				success = false;
				break;
			}
		}

		//------------------------------------------------------------------------------------------
		// Cleanup after the last extraction
		//------------------------------------------------------------------------------------------
		if (tempZipFile != null)
			tempZipFile.delete();
		if (tempExtractDir != null)
			ResourceUtil.deleteDir(tempExtractDir, true);
		isRunninng = false;

		return success;
	}

	public void publishProgress(ContentExtractionProgress... progress)
	{
		ContentExtractorListener listener = listenerRef.get();
		// Only progress[0] is delivered.
		if (listener != null)
			listener.onEntryExtractProgress(progress[0]);
	}

	public void cancel()
	{
		isCancelled = true;

		ContentExtractorListener listener = listenerRef.get();
		// The listener hears of the cancel at once, before the running loop has reached a
		// checkpoint.
		if (listener != null)
			listener.onExtractionCancelled();
	}

	private InputStream openAssetStream(String zipPath) throws IOException
	{
		Context context = contextRef.get();
		return context != null ? context.getAssets().open(zipPath.replaceFirst(ContentExtractor.ASSET_PATH, ""))
				: null;
	}

	public ContentExtractorListener getExtractorListener()
	{
		return listenerRef.get();
	}

	public boolean isCancelled()
	{
		return isCancelled;
	}

	public boolean isRunning()
	{
		return isRunninng;
	}

	public interface ContentExtractorListener
	{
		void onEntryExtractProgress(ContentExtractionProgress progress);

		void onExtractionCancelled();
	}

	public static class ContentExtractionProgress
	{
		public final int entryIndex;
		public final long totalBytes;
		public final long extractedBytes;
		public final int totalEntries;
		public final ContentEntry entry;
		public final float totalProgress;

		private ContentExtractionProgress(ContentEntry entry, int totalEntries, int entryIndex, long totalBytes,
		                                  long extractedBytes, float totalProgress)
		{
			this.entry = entry;
			this.totalBytes = totalBytes;
			this.extractedBytes = extractedBytes;
			this.totalProgress = totalProgress;
			this.totalEntries = totalEntries;
			this.entryIndex = entryIndex;
		}

		public boolean isEntryExtracted()
		{
			// True only when the entry had no error and the bytes reported match the size.
			return entry.error == ContentEntry.ExtractError.NONE && totalBytes == extractedBytes;
		}

		public boolean isExtractionComplete()
		{
			// Also true when the last entry (entryIndex == totalEntries) fails, e.g. entry 3 of 3
			// with NOT_ENOUGH_SPACE, so a listener can end on failure.
			return isEntryExtracted() || (entry.error != ContentEntry.ExtractError.NONE && entryIndex == totalEntries);
		}
	}

	public static class ContentEntry
	{
		public final String zipPath;
		public final File targetDir;
		public final ContentIdentifier identifier;
		/**
		 * Starts as NONE and is set only by ContentExtractor when this entry fails.
		 */
		protected ExtractError error = ExtractError.NONE;

		public ContentEntry(String zipPath, File targetDir, ContentIdentifier identifier)
		{
			this.zipPath = zipPath;
			this.targetDir = targetDir;
			this.identifier = identifier;
		}

		public ExtractError getError()
		{
			return error;
		}

		public boolean hasError()
		{
			return error != ExtractError.NONE;
		}

		public enum ExtractError
		{
			NONE,
			IO_FAILED,
			NOT_ENOUGH_SPACE,
		}
	}
}
