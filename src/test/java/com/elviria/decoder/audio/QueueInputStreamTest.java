/*
 * Checks QueueInputStream, a bounded byte queue written on one side and read as an InputStream on
 * the other. A write past its limit is refused whole, and reads return bytes in write order. A
 * read on an empty open queue blocks until a write arrives, and after close every read reports end
 * of stream.
 */
package com.elviria.decoder.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class QueueInputStreamTest {

  @Test
  public void handsOutQueuedDataInOrderThenEndsAfterClose() throws Exception {
    QueueInputStream queue = new QueueInputStream(4);
    queue.write(new byte[] {1, 2, 3});
    try {
      // 3 + 2 = 5 bytes would pass the limit of 4.
      queue.write(new byte[] {4, 5});
      fail("a write past the limit is accepted");
    } catch (IOException e) {
      // refused whole
    }
    assertEquals(3, queue.getQueuedSize());

    byte[] buffer = new byte[2];
    assertEquals(2, queue.read(buffer));
    assertArrayEquals(new byte[] {1, 2}, buffer);

    // an empty queue blocks the reader until data is written
    Thread writer = new Thread(() -> {
      try {
        Thread.sleep(200);
        queue.write(new byte[] {4});
        queue.close();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    assertEquals(3, queue.read());
    writer.start();
    assertEquals(4, queue.read());
    assertEquals(-1, queue.read());
    assertEquals(-1, queue.read());
    assertEquals(-1, queue.read(buffer, 0, 2));
    writer.join();
  }

}
