package app.apk;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;

import java.io.InvalidObjectException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import app.archive.ArchiveState;
import app.browse.ArchivePath;
import app.device.DeviceFlags;
import app.filelist.FileItem;
import app.filelist.ThumbCallback;
import app.task.BitFlags;
import app.util2.DeviceUtils;
import ru.dornezo.zarchiver.ZApp;

/*
 * Background thubnail loader + LRU bitmap cache.
 *
 * Runs a single worker thread that decodes images and delivers results to the UI through a Handler.
 * The cache amount depends on the available heap.
 */
public final class ImageLoader {
	public ProgressNotifier progressNotifier;
	public int maxQueueSize = 10;
	public byte loadMode = 0;

	public final int maxEntries;
	public final boolean multiThreaded;
	public final BitmapLruCache memoryCache;
	public LoaderThread loaderThread;

	/**
	 * Cache budget is an eighth of the heap estimate. With a memoryClass of 64, heap is 67108864
	 * bytes and maxSize is 8388608.
	 */
	public ImageLoader(Context context) {
		long heap;
		Context appContext = ZApp.getAppContext(context);
		if (appContext != null) {
			ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
			// getMemoryClass() is in megabytes, so it is scaled to bytes here.
			heap = 1024L * 1024L * am.getMemoryClass();
		} else {
			// Fallback is a third of the reported heap, converted from KB to bytes.
			heap = DeviceUtils.getHeapSizeKb() * 1024L / 3L;
		}
		int maxSize = (int) (heap / 8L);

		this.memoryCache = new BitmapLruCache(maxSize);
		// DeviceFlags.density must be nonzero. With maxSize 8388608 and density 64, this is
		// 8388608 / 64 / 64 / 4 = 512.
		this.maxEntries = maxSize / DeviceFlags.density / DeviceFlags.density / 4;
		// Needs at least two cores and more than 300 estimated entries.
		this.multiThreaded = Runtime.getRuntime().availableProcessors() >= 2 && this.maxEntries > 300;
	}

	/** Returns a cached thumbnail, or queues a load request and returns null immediately. */
	public final Bitmap loadBitmap(FileItem fileEntry, ArchivePath location, ThumbCallback callback, int cacheKey, boolean highPriority, boolean memoryOnly) {
		Bitmap bitmap;
		try {
			// The cache lookup happens first, but an entry found here is not marked in use when
			// the archive check below returns early.
			ThumbnailLoader.ThumbnailResult tr = this.memoryCache.get(cacheKey);
			if (fileEntry.flags == 28 && location.isArchive() && !ArchiveState.getInstance().hasValueFor(location.path)) {
				return null;
			}
			// memoryOnly never queues a decode. A cache miss then just returns null.
			if (memoryOnly || tr != null) {
				if (tr != null) {
					// trimCache() keeps only entries whose orientation is 1 when it calls
					// removeUnused().
					tr.orientation = 1; // ping - keep the entry alive in the cache (used by removeUnused)
					if (tr.values != null) {
						fileEntry.tag = tr.values[0];
					}
					bitmap = tr.bitmap;
				} else {
					bitmap = null;
				}
				return bitmap;
			}
			enqueue(cacheKey, fileEntry, callback, location, highPriority);
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	public final void enqueue(int cacheKey, FileItem fileEntry, ThumbCallback callback, ArchivePath location, boolean immediate) {
		// Before start() or after stop() there is no worker, so requests are silently dropped.
		if (loaderThread == null) {
			return;
		}
		// The worker is started lazily by the first request.
		if (loaderThread.getState() == Thread.State.NEW) {
			loaderThread.start();
		}

		boolean needEnqueue = true;
		LoaderThread worker = loaderThread;
		if (loadMode == 3) {
			// A request for the same key is already queued: only hand it the new callback
			synchronized (worker.requests) {
				Iterator<LoadRequest> it = worker.requests.iterator();
				while (true) {
					if (it.hasNext()) {
						LoadRequest request = it.next();
						if (request.cacheKey == cacheKey) {
							request.callback = callback;
							needEnqueue = false;
							break;
						}
					} else {
						break;
					}
				}
			}
		}
		if (needEnqueue) {
			// The options value is 5 when immediate, otherwise 1.
			this.loaderThread.enqueue(new LoadRequest(fileEntry, location, (immediate ? LoadRequest.FLAG_IMMEDIATE : 0) | LoadRequest.FLAG_TASK, callback, cacheKey));
		}
	}

	/** Cancels pending work and trims the cache down to maxCount entries. Pass 0 to clear everything. */
	public final void trimCache(int maxCount) {
		if (loaderThread != null) {
			// Pending requests are dropped before trimming so the worker does not refill the cache
			// meanwhile.
			loaderThread.cancelAll();
		}
		BitmapLruCache cache = this.memoryCache;
		// Below API 17 any trim is a full clear.
		if (maxCount == 0 || Build.VERSION.SDK_INT < 17) {
			cache.clear();
			return;
		}
		int targetCount = maxCount;
		cache.entries.size();
		// Entries no caller has marked in use go first, then the least recently accessed ones.
		cache.removeUnused();
		int currentCount = cache.entries.size();
		while (currentCount > targetCount) {
			// The lock is taken per removal, so readers can interleave with a long trim.
			synchronized (cache) {
				Iterator<Integer> it = cache.entries.keySet().iterator();
				if (!it.hasNext()) {
					return; // Collection was empty
				}
				cache.remove(it.next());
				currentCount = cache.entries.size();
			}
		}
	}

	/** Creates the worker, which is started with the first request. A null listener disables progress reporting; queueSize <= 0 uses the density-based default. */
	public final void start(ProgressListener progressListener, int queueSize) {
		if (queueSize <= 0) {
			// queueSize is passed to ThumbnailLoader.loadFileInfo as queueCapacity.
			queueSize = DeviceFlags.density;
		}
		if (this.loaderThread == null) {
			this.loaderThread = new LoaderThread(queueSize);
			this.loaderThread.setPriority(Thread.NORM_PRIORITY - 1);
			this.loaderThread.setName("ImageLoader");
		}
		// Calling start() again keeps the existing worker but replaces the progress notifier.
		this.progressNotifier = progressListener == null ? null : new ProgressNotifier(progressListener);
	}

	/** Shuts the worker down. If clearCacheSize >= 0, the memory cache is trimmed to that many entries. */
	public final void stop(int clearCacheSize) {
		if (loaderThread != null) {
			// This wakes the worker from wait(). The worker also exits once it sees loaderThread
			// is null.
			loaderThread.interrupt();
			loaderThread = null;
		}
		if (progressNotifier != null) {
			try {
				Handler h = ZApp.getHandler();
				// Drops a delayed progress report so it does not fire after stop.
				h.removeCallbacks(progressNotifier);
			} catch (InvalidObjectException ignore) {
			}
			progressNotifier = null;
		}
		// A negative value keeps the cache, and 0 clears it.
		if(clearCacheSize >= 0)
			trimCache(clearCacheSize);
	}

	/*
	 * Background thread that drains the request queue and posts DeliverTasks back to the main thread.
	 */
	public final class LoaderThread extends Thread {
		public final LinkedList<LoadRequest> requests;
		public final int queueCapacity;
		public int flags; // bit 0 = a batch queued by enqueueAll is pending
		public byte[] decodeBuffer;

		public LoaderThread(int size) {
			this.requests = new LinkedList<>();
			this.queueCapacity = size;
			this.flags = 0;
			this.decodeBuffer = null;
		}

		/** Queues a batch of requests; a previous batch still pending is dropped first. */
		public final void enqueueAll(ArrayList<LoadRequest> requests) {
			synchronized (this.requests) {
				// A new batch replaces an unfinished previous batch.
				if (BitFlags.hasFlag(flags, 1)) {
					dropPending();
				}
				flags |= 1;
				this.requests.addAll(requests);
				if (ImageLoader.this.loadMode == 3) {
					Collections.sort(this.requests);
				}
				this.requests.notifyAll();
			}
		}

		public final void enqueue(LoadRequest loadRequest) {
			synchronized (this.requests) {
				// A single request also cancels a pending batch.
				if (BitFlags.hasFlag(flags, 1)) {
					dropPending();
				}
				this.requests.add(loadRequest);
				// The queue is capped at maxQueueSize by dropping from the head.
				while (this.requests.size() > ImageLoader.this.maxQueueSize) {
					this.requests.remove(0); // remove oldest
				}
				if (ImageLoader.this.loadMode == 3) {
					// Sorting by LoadRequest.compareTo is stable, so equal keys keep their queue
					// order.
					Collections.sort(this.requests);
				}
				this.requests.notifyAll();
			}
		}

		public final void dropPending() {
			synchronized (this.requests) {
				flags &= ~1; // clear batch mode
				// In mode 3, requests that still have a callback survive and only callback-less
				// prefetches are dropped.
				if (loadMode == 3) {
					Iterator<LoadRequest> it = this.requests.iterator();
					while (it.hasNext()) {
						if (it.next().callback == null) {
							it.remove();
						}
					}
				} else {
					requests.clear();
				}
			}
		}

		public final void cancelAll() {
			synchronized (this.requests) {
				flags &= ~1;
				this.requests.clear();
				// Wakes the worker so it re-checks the now empty queue.
				this.requests.notifyAll();
			}
		}

		@Override public final void run() {
			try {
				while (true) {
					if (this.requests.size() == 0) {
						// The 32 KB decode buffer is released while idle and reallocated on
						// demand.
						decodeBuffer = null;
						if (BitFlags.hasFlag(flags, 1)) {
							flags &= ~1;
						}
						// Progress is posted with a delay; a newer report replaces a pending one
						ProgressNotifier notifier = ImageLoader.this.progressNotifier;
						if (notifier != null) {
							try {
								Handler handler = ZApp.getHandler();
								handler.removeCallbacks(notifier);
								notifier.progress = 0;
								handler.postDelayed(notifier, 300L);
							} catch (InvalidObjectException ignore) {
							}
						}
						synchronized (this.requests) {
							// If interrupted while waiting, wait() throws, and the outer catch
							// ends the thread. A request queued since the size check above is not waited out.
							if (this.requests.isEmpty())
								this.requests.wait();
							if (isInterrupted()) {
								return;
							}
						}
					}
					if (this.requests.size() != 0) {
						boolean highPriority = BitFlags.hasFlag(flags, 1);
						LoadRequest loadRequest;
						synchronized (this.requests) {
							if (this.requests.isEmpty()) {
								continue;
							}
							// Batch mode and non-zero modes take from the head. Mode 0 takes the
							// newest request from the tail.
							int pos = (highPriority || loadMode != 0 ? 0 : this.requests.size() - 1);
							loadRequest = this.requests.remove(pos);
						}

						// Batch requests without a callback run at priority 1; everything else
						// runs at 5.
						int prio = (highPriority && loadRequest.callback == null) ? 1 : 5;
						if(prio != getPriority())
							setPriority(prio);

						if(!highPriority) {
							// With maxQueueSize 10 and 3 requests left, this gives 70.
							// maxQueueSize must be positive.
							int progress = (maxQueueSize - this.requests.size()) * 100 / maxQueueSize;
							ProgressNotifier notifier = ImageLoader.this.progressNotifier;
							if (notifier != null) {
								try {
									Handler handler = ZApp.getHandler();
									handler.removeCallbacks(notifier);
									notifier.progress = progress;
									// Each report replaces the pending one, so at most one update
									// lands per 300 ms.
									handler.postDelayed(notifier, 300L);
								} catch (InvalidObjectException ignore) {
								}
							}
						}
						if (ImageLoader.this.loaderThread == null) {
							return;
						}

						ThumbnailLoader.ThumbnailResult thumbnailResult = memoryCache.get(loadRequest.cacheKey);
						// Another request for the same key may already have filled the cache.
						if (thumbnailResult == null) {
							if(decodeBuffer == null)
								decodeBuffer = new byte[32768];
							ArchivePath location = new ArchivePath(loadRequest.fileEntry.name, loadRequest.location, loadRequest.fileEntry.linkTarget);
							thumbnailResult = ThumbnailLoader.loadFileInfo(location, loadRequest.fileEntry.size, loadRequest.fileEntry.getType(), loadRequest.options, queueCapacity, decodeBuffer);
							if (thumbnailResult != null && thumbnailResult.values != null) {
								loadRequest.fileEntry.tag = thumbnailResult.values[0];
							}
							if(thumbnailResult == null)
								thumbnailResult = new ThumbnailLoader.ThumbnailResult(null, null, null);
							ImageLoader.this.memoryCache.put(loadRequest.cacheKey, thumbnailResult);
						}

						try {
							// Results without a callback or a bitmap are cached but not delivered.
							if (thumbnailResult != null && loadRequest.callback != null && thumbnailResult.bitmap != null) {
								ZApp.getHandler().post(new DeliverTask(loadRequest, thumbnailResult));
							}
						} catch (Exception ignore) {
						}
					}
					if (!isInterrupted()) {
						continue;
					}
					return;
				}
			} catch (Exception e) {
				return;
			}
		}
	}

	/*
	 * Delivers a decoded thumbnail to its callback from the main thread and marks the cache entry as in use.
	 */
	public static final class DeliverTask implements Runnable {
		public final LoadRequest request;
		public final ThumbnailLoader.ThumbnailResult thumbnailResult;

		public DeliverTask(LoadRequest request, ThumbnailLoader.ThumbnailResult result) {
			this.request = request;
			this.thumbnailResult = result;
		}

		@Override
		public final void run() {
			ThumbnailLoader.ThumbnailResult thumbnailResult = this.thumbnailResult;
			try {
				if (this.request.callback.onThumbnailLoaded(this.request.fileEntry, thumbnailResult.bitmap, this.request.cacheKey)) {
					// Only a callback that accepts the bitmap marks the entry as in use.
					thumbnailResult.orientation = 1;
				}
			} catch (Exception er) {
			}
		}
	}

	public static final class LoadRequest implements Comparable {
		private static final int FLAG_IMMEDIATE = 4;
		private static final int FLAG_TASK = 1;

		public final FileItem fileEntry;
		public final ArchivePath location;
		public final int options;
		public ThumbCallback callback;
		public final int cacheKey;

		public LoadRequest(FileItem fileEntry, ArchivePath location, int options, ThumbCallback callback, int cacheKey) {
			this.fileEntry = fileEntry;
			this.location = location;
			this.options = options;
			this.callback = callback;
			this.cacheKey = cacheKey;
		}

		@Override
		public final int compareTo(Object o) {
			LoadRequest loadRequest = (LoadRequest) o;
			// linkTarget must be numeric or null, since null sorts last. A non-numeric value
			// throws NumberFormatException out of Collections.sort.
			int aPriority = (fileEntry.linkTarget != null) ? Integer.parseInt(fileEntry.linkTarget) : Integer.MAX_VALUE;
			int bPriority = (loadRequest.fileEntry.linkTarget != null) ? Integer.parseInt(loadRequest.fileEntry.linkTarget) : Integer.MAX_VALUE;
			if(aPriority == bPriority)
				return 0;
			return aPriority < bPriority ? -1 : 1;
		}
	}

	/** Receives progress updates on the main thread. */
	public interface ProgressListener {
		void onProgress(int percent);
	}

	/** Posts progress updates to the main thread; holds the listener weakly to avoid leaks. */
	public static final class ProgressNotifier implements Runnable {
		/**
		 * The listener is held weakly, so a collected listener just stops receiving updates.
		 */
		public final WeakReference<ProgressListener> listenerRef;
		public int progress;

		public ProgressNotifier(ProgressListener listener) {
			this.listenerRef = new WeakReference<>(listener);
			this.progress = 0;
		}

		@Override
		public final void run() {
			try {
				ProgressListener listener = this.listenerRef.get();
				if (listener != null) {
					listener.onProgress(this.progress);
				}
			} catch (Exception ignore) {
			}
		}
	}
}
