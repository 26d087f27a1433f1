/*
 * Serves reads from a stream that arrives on an adopted descriptor as a seekable proxy file. Bytes
 * are pulled in chunks into a fixed memory buffer. When a read needs data past that buffer, the
 * full buffer is appended to a uniquely named temporary file and then reused. onRead serves
 * offsets below writtenBytes from the temporary file and later offsets from the buffer, calling
 * fillBuffer and flushBuffer as needed. Once the source ends or fails, its descriptor and the
 * archive are closed; onRelease then drops the buffer and closes the temporary file, and cleanup
 * deletes it and quits the handler thread.
 */
package app.archive;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.os.ProxyFileDescriptorCallback;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.InterruptedIOException;

import ru.dornezo.zarchiver.archiver.NArc;

import app.task.BitFlags;
import app.util2.TextHelper;
import io.norvania.IoUtils;
import task.BackgroundTask;

/**
 * Provides access to data read from a descriptor, kept in a memory buffer
 * and moved to a temporary file when the buffer is full.
 *
 * @see NArc
 */
public final class BufferedFileCallback extends ProxyFileDescriptorCallback implements Runnable, FileCallback {

   /**
    * Index 0 holds the descriptor to adopt, index 1 a total size (zero or less when unknown), and
    * index 2 the value returned by getLength.
    */
   public final long[] info;
   public final NArc archive;
   public final ParcelFileDescriptor pfd;
   /**
    * Set to null on release or once all data has moved to the temporary file; onGetSize reads it
    * into a local first because it can be cleared from another thread.
    */
   public volatile byte[] buffer;
   /**
    * Temporary file descriptor, opened lazily on the first flush.
    */
   public FileDescriptor fd;
   /**
    * Set once the source has ended or failed, or on release; after that fillBuffer reads nothing
    * more.
    */
   public boolean closed;
   /**
    * Number of valid bytes at the start of buffer; they belong at stream offset writtenBytes.
    */
   public int bufferLength;
   public long writtenBytes;// Counts all written bytes
   public HandlerThread thread;
   public String tempPath;

   public BufferedFileCallback(long[] info, int bufferSize, NArc archive) {
      this.info = info;
      this.buffer = new byte[bufferSize];
      this.bufferLength = 0;
      this.fd = null;
      this.writtenBytes = 0;
      this.archive = archive;
      // The ParcelFileDescriptor takes ownership of that raw descriptor, so closing pfd closes it.
      this.pfd = ParcelFileDescriptor.adoptFd((int) info[0]);
      this.closed = false;
      this.thread = null;
      this.tempPath = null;
   }


   /**
    * Can run more than once, since the thread and the path are cleared after use; a failed remove
    * is ignored and leaves tempPath set.
    */
   public void cleanup() {
      HandlerThread thr = this.thread;
      this.thread = null;
      if (thr != null) {
         thr.quitSafely();
      }
      try {
         final String path = this.tempPath;
         if (path != null) {
            Os.remove(path);
            this.tempPath = null;
         }
      } catch (ErrnoException e) {
      }
   }

   @Override
   public void finalize() {
      // Deletes the temporary file and stops the thread if the object is collected without cleanup
      // having run.
      cleanup();
   }

   /**
    * Reads at most 2048 bytes per Os.read until bufferLength reaches neededLength. neededLength
    * must not exceed buffer.length, or the read size becomes zero and the loop ends as if at end
    * of data.
    */
   public void fillBuffer(int neededLength) throws ErrnoException {

      if (this.closed) {
         return;
      }
      while (this.bufferLength < neededLength) {
         // Stays -1 when the read is interrupted, so an interruption is handled like end of data.
         int readLength = -1;
         try {
            readLength = Os.read(pfd.getFileDescriptor(), this.buffer, this.bufferLength,
                  Math.min(2048, this.buffer.length - this.bufferLength));
         } catch (InterruptedIOException e) {
         }
         if (readLength > 0) {
            this.bufferLength += readLength;
            continue;
         }
         // Read all data or error
         if (!this.closed) {
            this.closed = true;
            IoUtils.closeQuietly(pfd);
            try {
               Thread.sleep(50);
            } catch (InterruptedException e) {
            }
            IoUtils.closeQuietly(this.archive);
         }
         break;
      }
   }

   /**
    * Returns false without writing when info[1] says the whole stream fits in the buffer, so such
    * streams never touch disk. Otherwise it appends the valid bytes, e.g. 8192 already written
    * plus 4096 buffered makes writtenBytes 12288 and leaves the buffer empty.
    */
   public boolean flushBuffer() throws ErrnoException {
      if ((this.info[1] > 0) && (buffer.length >= this.info[1])) {
         return false; // All data is stored in memory buffer
      }
      if (this.fd == null) {
         String path = null;
         if (!TextHelper.isNullOrEmpty(path)) {
            IoUtils.getTempDir();
            BitFlags.reportInvalidPath(null);
            throw null;
         }
         // The name carries the current time in milliseconds. O_EXCL makes creation fail with
         // EEXIST if that name is taken, and the loop then tries a newer time; any other error
         // propagates.
         do {
            path = BitFlags.joinPath(IoUtils.getTempDir(), "~" + System.currentTimeMillis() + ".tmp");
            try {
               this.fd = Os.open(path, OsConstants.O_RDWR | OsConstants.O_CREAT | OsConstants.O_EXCL, 0);
            } catch (ErrnoException e) {
               if (e.errno != OsConstants.EEXIST) {
                  throw e;
               }
            }
         } while (this.fd == null);
         this.tempPath = path;
         if (this.fd == null) {
            return false;
         }
      }
      // Seeking to the end is needed because onRead moves the same descriptor to arbitrary
      // offsets.
      Os.lseek(this.fd, 0, OsConstants.SEEK_END);
      try {
         Os.write(this.fd, this.buffer, 0, this.bufferLength);
      } catch (InterruptedIOException e) {
         // On interruption nothing is counted, so writtenBytes and bufferLength stay unchanged.
         return false;
      }
      this.writtenBytes += bufferLength;
      this.bufferLength = 0;
      return true;
   }

   @Override
   public void onRelease() {
      this.buffer = null; // Clear RAM memory
      if (!this.closed) {
         this.closed = true;
         IoUtils.closeQuietly(pfd);
         try {
            Thread.sleep(50);
         } catch (InterruptedException e) {
         }
         IoUtils.closeQuietly(this.archive);
      }
      try {
         if (this.fd != null) {
            Os.close(this.fd);
            this.fd = null;
         }
      } catch (ErrnoException e) {
      }
      cleanup();
   }

   @Override
   public Handler getHandler() {
      // Each call starts a new thread, and only the latest is kept in thread for cleanup to quit.
      this.thread = new HandlerThread("NFileDescriptorBufferedCallback");
      thread.start();
      return new Handler(this.thread.getLooper());
   }

   @Override
   public void release() {
      // With a temporary file, this Runnable goes to BackgroundTask.execute, and its run method
      // performs onRelease; without one, onRelease runs at once on the caller's thread.
      if (this.tempPath != null) {
         BackgroundTask.execute(this);
      } else {
         this.onRelease();
      }
   }

   @Override
   public long onGetSize() {
      // An unknown size reports the buffer length, or the flushed length once the buffer is dropped.
      final byte[] buf = this.buffer;
      return ((this.info[1] <= 0) ? ((buf != null) ? buf.length : this.writtenBytes) : this.info[1]);
   }

   @Override
   public long getLength() {
      return this.info[2];
   }

   @Override
   public int onRead(long dataOffset, int size, byte[] buffer) throws ErrnoException {
      int result = 0;

      if (dataOffset < this.writtenBytes) {
         int sz = Math.min(size, (int) (this.writtenBytes - dataOffset));
         Os.lseek(this.fd, dataOffset, OsConstants.SEEK_SET);
         try {
            Os.read(this.fd, buffer, 0, sz);
         } catch (InterruptedIOException e) {
            return 0;
         }
         result += sz;
         if (sz == size) {// This all data
            return result;
         }
      }
      if (this.buffer == null)// Released
      {
         return result;
      }
      // Loops while the requested end lies past what the buffer window can cover. Each pass fills
      // the buffer, copies any needed part, then flushes to move the window forward. With
      // writtenBytes 0 and a request of 100 at 5000, one pass flushes 4096 bytes and the copy
      // below starts at srcPos 904.
      while ((dataOffset + size) > (this.writtenBytes + this.buffer.length)) {
         this.fillBuffer(this.buffer.length);
         if (this.bufferLength <= 0) {
            return result;
         }
         if ((dataOffset + result) >= this.writtenBytes && (dataOffset + result) < (this.writtenBytes + this.bufferLength)) {
            // Equals dataOffset + result - writtenBytes, the buffer position of the next byte
            // still owed.
            int offs = (int) ((this.writtenBytes - dataOffset) * (-1) + result);
            System.arraycopy(this.buffer, offs, buffer, result, this.bufferLength - offs);
            result += (this.bufferLength - offs);
         }
         if (!this.flushBuffer()) {
            return result;
         }
      }
      if (this.writtenBytes <= (dataOffset + result)) {
         // The remaining bytes start inside the buffer window, and srcPos is their position in it.
         int srcPos = (int) ((dataOffset + result) - this.writtenBytes);
         size = Math.min(this.buffer.length - srcPos, size - result);
         if (size == 0) {
            return result;
         }
         if ((srcPos + size) > bufferLength) {
            this.fillBuffer(srcPos + size);
         }
         if ((srcPos + size) > bufferLength) {
            size = bufferLength - srcPos;
         }
         // Negative when srcPos lies past the bytes the source could still supply; this reports 0
         // even if bytes were already copied from the file.
         if (size < 0) {
            return 0;
         }
         System.arraycopy(this.buffer, srcPos, buffer, result, size);
         result += size;
         // After the source has ended, the rest of the buffer goes to the temporary file and the
         // memory is dropped; if flushBuffer returns false, the data stays in memory.
         if (this.closed && flushBuffer()) {
            this.buffer = null; // Clear RAM memory
         }
      }

      return result;
   }

   @Override
   public boolean hasArchive() {
      return (this.archive != null);
   }

   @Override
   public boolean isOpen() {
      // True while either store of read data still exists.
      return ((this.fd != null) || (this.buffer != null));
   }

   @Override
   public boolean isActive() {
      return !this.closed;
   }

   @Override
   public void run() {
      this.onRelease();
   }
}
