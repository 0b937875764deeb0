/*
 * Turns byte arrays pushed by a writer thread into one continuous InputStream for a reader thread.
 * write appends a whole array under the queue lock, counts it against an optional limit and wakes
 * the reader. Reads drain one array at a time through current and block in getNextStream while the
 * queue is empty. After close, reads return -1 once the queue runs dry. A read never spans two
 * arrays.
 */
package com.elviria.decoder.audio;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.NoSuchElementException;

//
// An InputStream fed from a queue of byte arrays
//

public class QueueInputStream extends InputStream {

  protected LinkedList queue;
  /**
   * Zero means no limit.
   */
  protected long maxSize = 0;
  /**
   * Bytes still queued; an array already moved into current has been subtracted.
   */
  protected long size = 0;

  protected boolean closed = false;
  
  public QueueInputStream() {
    queue = new LinkedList();
  }

  public QueueInputStream(long setMaxSize) {
    queue = new LinkedList();
    this.maxSize = setMaxSize;
  }

  public void write(byte[] data) throws IOException {
    if (closed) {
      throw new IOException("Stream has been closed");
    }
    synchronized (queue) {
      // With maxSize 102400 and 100000 queued, a 5000-byte array is refused whole and nothing is
      // added.
      if (maxSize != 0 && size + data.length > maxSize) {
        throw new IOException("Queue is full");
      }
      size += data.length;
      queue.addLast(data);
      queue.notifyAll();
    }
  }

  public long getMaxSize() {
    return maxSize;
  }
  public long getQueuedSize() {
    return size;
  }

  protected InputStream current = null;

  protected InputStream getCurrentStream() throws IOException {
    if (current == null) {
      return getNextStream();
    } else {
      return current;
    }
  }

  /**
   * Waits on the queue lock until an array arrives; an empty queue after close throws instead,
   * which the read methods turn into -1.
   */
  protected InputStream getNextStream() throws IOException {
    synchronized (queue) {
      while(true) {
        try {
          byte[] data = (byte[])queue.removeFirst();
          size -= data.length;
          current =  new ByteArrayInputStream(data);
          break;
        } catch (NoSuchElementException e) {
          // queue is empty
          if (closed) {
            current = null;
            throw new IOException("Stream has been closed");
          }
        }
        try {
          queue.wait();
        } catch (InterruptedException e) {
          continue;
        }
      }
    } // synchronize
    return current;
  }
  
  public int read() throws IOException {
    int data;
    try {
      data = getCurrentStream().read();
      // An exhausted array gives -1, so step to the next one, possibly blocking.
      while (data == -1) {
        data = getNextStream().read();
      }
    } catch (IOException e) {
      return -1;
    }
    return data;
  }

  public int read(byte[] buffer) throws IOException {
    if (buffer == null) {
      throw new NullPointerException();
    }

    int amount;
    try {
      amount = getCurrentStream().read(buffer);
      while (amount == -1) {
        amount = getNextStream().read(buffer);
      }
    } catch (IOException e) {
      return -1;
    }

    return amount;
  }

  public int read(byte[] buffer, int offset, int max) throws IOException {
    if (buffer == null) {
      throw new NullPointerException();
    }
    if (offset < 0 || max < 0 || max > buffer.length - offset){
      throw new IndexOutOfBoundsException();
    }

    int amount;
    try {
      amount = getCurrentStream().read(buffer, offset, max);
      while (amount == -1) {
        amount = getNextStream().read(buffer, offset, max);
      }
    } catch (IOException e) {
      return -1;
    }

    return amount;
  }

  public int available() throws IOException {
    // Reports only the bytes left in one array, not the whole queue.
    if (closed || (current == null && queue.isEmpty())) {
      return 0;
    }

    int amount = 0;
    if (current != null) {
      amount = getCurrentStream().available();
    }
    
    if (amount == 0 && !queue.isEmpty()) {
      amount = getNextStream().available();
    }

    return amount;
  }

  public void close() throws IOException {
    // Arrays already queued stay readable; only new writes fail.
    closed = true;
    synchronized (queue) {
      queue.notifyAll();
    }
  }

}
