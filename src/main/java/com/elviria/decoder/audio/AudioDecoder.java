package com.elviria.decoder.audio;

import com.elviria.vncviewer.RfbInputStream;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

//
// Audio Decoder base class
//

public class AudioDecoder {

  // Input is via an RfbInputStream (preferred), or a DataInputStream
  // Handling of audio data packets is the same for both cases
  protected RfbInputStream rfbis = null;
  protected DataInputStream dis = null;
  protected DataOutput dos = null;

  // Input is buffered in a queue and decoded on a separate thread
  protected QueueInputStream decodingQueue;

  // The maximum size of the queue
  protected static int DECODING_QUEUE_LIMIT = 102400; // in bytes

  // Decoding thread.
  protected Thread decodingThread = null;

  // The decoding thread of the latest run, kept after a disable so that the next enable can wait
  // for it: the threads of two runs would share the fields below.
  protected Thread lastDecodingThread = null;

  // Output format.
  protected AudioFormat outputFormat;

  // Output data buffer.
  // Size, only used for accounting, is the sum of the lengths of the byte[] objects in the queue
  protected LinkedList outputBuffer;
  protected int outputBufferTargetLength = 50; // in hundredths of a second
  protected int outputBufferTargetSize;
  protected int outputBufferSize;

  // Output thread
  protected Thread outputThread;

  // The local sound interface to write sound output to
  protected SourceDataLine localSoundSystem;

  // Output statistics: total number of output bytes written
  public static long statNumBytesOut = 0;

  // Constructor (setting audio data input via an RfbInputStream)
  public AudioDecoder(RfbInputStream inputstream) {
    setRfbInputStream(inputstream);
    setDefaultOutputFormat();
  }

  public void setRfbInputStream(RfbInputStream inputstream) {
    rfbis = inputstream;
  }

  // Constructor (setting audio data input via a DataInputStream)
  public AudioDecoder(DataInputStream inputstream) {
    setDataInputStream(inputstream);
    setDefaultOutputFormat();
  }

  public void setDataInputStream(DataInputStream inputstream) {
    dis = inputstream;
  }

  public void setDataOutputStream(DataOutput outputstream) {
    dos = outputstream;
  }

  // Audio enable request handler
  public void handleEnableMsg() {
    if (decodingThread != null) {
      System.out.println("Server attempted to enable audio, but audio is already enabled");
      return;
    }

    // The previous run plays out what it has before this one begins.
    while (lastDecodingThread != null && lastDecodingThread.isAlive()) {
      try {
        lastDecodingThread.join();
      } catch (InterruptedException e) {
        // ignore
      }
    }

    // A fresh queue is made on every enable, and the decoding thread started next reads from it.
    decodingQueue = new QueueInputStream(DECODING_QUEUE_LIMIT);

    decodingThread = new Thread(new decodingClass());
    lastDecodingThread = decodingThread;
    decodingThread.start();
  }

  // Audio disable request handler
  public void handleDisableMsg() {
    if (decodingThread == null) {
      System.out.println("Server attempted to disable audio, but audio is already disabled");
      return;
    }

    // Only the flag is cleared here. The decoding thread keeps running until it has decoded
    // whatever is still queued, because the queue reports end of stream only once it is closed and
    // empty.
    decodingThread = null; // marks audio as disabled

    // Closing the queue unblocks the decoding thread.
    if (decodingQueue != null) {
      try {
        decodingQueue.close();
      } catch (IOException e) {
        // ignore
      }
    }
  }

  // Audio data handler
  public void handleMsg(int bytes) throws IOException, Exception {

    if (bytes < 0) {
      throw new IOException("Invalid audio data length: " + bytes);
    }

    // Even an oversized message must be consumed from the stream so the next message starts at the
    // right byte. It is read in pieces of at most DECODING_QUEUE_LIMIT bytes, then discarded.
    if (bytes > DECODING_QUEUE_LIMIT) {
      // The message can never fit in the decoding queue: read it from the
      // network in pieces and drop it
      int remaining = bytes;
      byte[] chunk = new byte[DECODING_QUEUE_LIMIT];
      while (remaining > 0) {
        if (remaining < chunk.length) {
          // The last piece shrinks to exactly what is left, so readFully never reads past this
          // message. For example, 250000 bytes are read as 102400, 102400 and 45200.
          chunk = new byte[remaining];
        }
        if (rfbis != null) { rfbis.readFully(chunk); } else { dis.readFully(chunk); }
        // Every byte read is mirrored to dos when one is set, including data that is then dropped.
        if (dos != null) { dos.write(chunk); }
        remaining -= chunk.length;
      }
      if (decodingThread == null) {
        System.out.println("Server sent audio data, but audio is disabled");
      } else if (decodingQueue != null) {
        System.out.println("Hit audio queuing limit, dropping an audio data message");
      }
      return;
    }

    // Read from network
    byte[] audioData = new byte[bytes];
    // The payload is read before the enabled checks below, so the stream stays aligned even when
    // the data is thrown away.
    if (rfbis != null) { rfbis.readFully(audioData); } else { dis.readFully(audioData); }
    if (dos != null) { dos.write(audioData); }

    // Note: This handler intentionally does not acquire any locks regarding the decodingThread
    // reference. This is handled in QueueInputStream.*.

    if (decodingThread == null) {
      System.out.println("Server sent audio data, but audio is disabled");
      return;
    }

    if (decodingQueue == null) {
      // It is possible for the queue to disappear at any time, probably due to a decoding error -
      // ignore this and let data be discarded
      return;
    }

    try {
      decodingQueue.write(audioData);
    } catch (IOException queueerror) {
      // Hitting the queue limit is not a fatal error condition
      // So just ignore this message
      System.out.println("Hit audio queuing limit, dropping an audio data message");
    }
  }

  // By default: use 44100Hz stereo 16-bit signed audio
  public void setDefaultOutputFormat() {
    setOutputFormat(2, 44100, 16, true, true);
  }

  // Set output format. Lots of parameters, but they roughly map to the
  // parameters of the Java Sound API's AudioFormat constructor.
  // Data is assumed PCM.
  public void setOutputFormat(int nChannels,
                 int samplesPerSec,
                 int bitsPerSample,
                 boolean signed,
                 boolean bigendian) {
    outputFormat = new AudioFormat(samplesPerSec,
      bitsPerSample,
      nChannels, // channels
      signed, // sample type
      bigendian);
    updateBufferTargetSize();
    // A running decoder is restarted so that a new thread rebuilds the decoder and sound line for
    // this format.
    if (decodingThread != null) { // audio is currently up and running
      // restart its management thread so it picks up the new format
      handleDisableMsg();
      handleEnableMsg();
    }
  }

  // Set audio quality.
  // Parameter: target length of the decoded audio buffer, in hundredths of a second
  public void setBufferLength(int newBufferLength) {
    outputBufferTargetLength = newBufferLength;
    updateBufferTargetSize();
    if (decodingThread != null) { // audio is currently up and running
      // restart its management thread so it picks up the new buffer size
      handleDisableMsg();
      handleEnableMsg();
    }
  }

  /**
   * Worked example with the default format and 50 hundredths: 50 * 44100 * 2 bytes * 2 channels /
   * 100 = 88200 bytes. Multiplication runs in int before the division, so the product must stay
   * below Integer.MAX_VALUE.
   */
  private void updateBufferTargetSize() {
    // Size for buffers is bytes, and audio is per second; just multiply it out
    // This doesn't handle huge values of either well
    outputBufferTargetSize = outputBufferTargetLength
      * (int)(outputFormat.getSampleRate())
      * (outputFormat.getSampleSizeInBits() / 8)
      * outputFormat.getChannels()
      / 100;
  }

  // Decode input into PCM, producing InputStream
  protected InputStream prepareDecoder(InputStream input, AudioFormat targetformat) {

    AudioInputStream sourceAudio;
    try {
      // The buffering is needed because format detection from an InputStream requires mark/reset
      // support. A null return from this method disables audio in the caller.
      sourceAudio = AudioSystem.getAudioInputStream(new BufferedInputStream(input));
    } catch (UnsupportedAudioFileException e) {
      System.out.println("Disabling audio: Server is using an unsupported audio format");
      return null;
    } catch (IOException e) {
      System.out.println("Disabling audio: IO Error while detecting audio format");
      return null;
    }
    AudioInputStream decodedAudio = sourceAudio;
    // Conversion is only set up when the detected format differs from the target.
    if (!targetformat.matches(sourceAudio.getFormat())) {
      // Conversion is needed
      try {
        decodedAudio = AudioSystem.getAudioInputStream(targetformat, sourceAudio);
      } catch (IllegalArgumentException e) {
        System.out.println("Disabling audio: No appropriate audio decoder is available");
        return null;
      }
    }

    return decodedAudio;

  }

  // Decoding thread
  protected class decodingClass implements Runnable {
    // The actual decoding thread: decode the input audio data, and pass it on to the output queue.
    // Note, this starts on every audio enable message
    public void run() {

      // Output format is preset for this instance, see prepareDecoder
      InputStream decoder = prepareDecoder(decodingQueue, outputFormat);

      localSoundSystem = prepareSoundSystem(outputFormat);

      // If either setup step fails, nulling the queue makes handleMsg discard all further audio
      // data.
      if (decoder == null || localSoundSystem == null) {
        // Disable audio
        decodingQueue = null;
        if (localSoundSystem != null) {
          localSoundSystem.close(); // the line opened, but nothing will be played on it
        }

        // No need to run the rest of this
        return;
      }

      outputBufferSize = 0;
      outputBuffer = new LinkedList();

      outputThread = new Thread(new outputClass());
      outputThread.start();

      // Run the decoding loop
      int maxDecodedPacket = 4096;
      int decodedBytes;
      byte[] decodedAudio = new byte[maxDecodedPacket];
      byte[] audioCopy;

      while(true) {
        // Read the bytes that are available, treating the decoding queue as a stream
        // Note, this can/will return < full packet (does not block until packet is complete)
        // Note: Any IOException at this point is not treated as a fatal error
        try {
          // Reads after the queue has been closed and emptied yield -1, which ends the loop below.
          decodedBytes = decoder.read(decodedAudio);
        } catch (IOException e) {
          // Treat this as ignorable and retry.
          System.out.println("IO Error reading/decoding audio data, will retry");
          continue;
        }

        if (decodedBytes == -1) {
          // Can only happen after the input to the decoder was closed
          break;
        }

        // The copy is needed because decodedAudio is reused on the next read while this chunk sits
        // in the output buffer.
        audioCopy = new byte[decodedBytes];
        System.arraycopy(decodedAudio, 0, audioCopy, 0, decodedBytes);

        synchronized (outputBuffer) {
          // This waits only when the buffer is already above target and the chunk would push it
          // past twice the target. At or below target, any chunk is accepted. For example, with a
          // target of 88200, a buffer of 100000 plus 4096 (104096) is still accepted, since it is
          // under 176400.
          while (outputBufferSize > outputBufferTargetSize
            && decodedBytes + outputBufferSize > outputBufferTargetSize * 2) {
            // Adding a new chunk of data will make the pending output data more than twice the
            // target size. Block until the output thread has removed data and notified us
            try {
              outputBuffer.wait();
            } catch (InterruptedException e) {
              // ignore
            }
          }
          outputBufferSize += decodedBytes;
          outputBuffer.addLast(audioCopy);
          // This wakes the output thread, which may be waiting for the prebuffer to fill.
          outputBuffer.notifyAll();
        }
      }

      // A null outputThread tells the output loop that no more data will arrive. It then plays
      // what remains without prebuffering and exits when the buffer is empty.
      Thread output = outputThread;
      synchronized (outputBuffer) {
        outputThread = null; // ensure that output thread stops
        outputBuffer.notifyAll(); // attempt to unblock output thread
      }

      // This run ends only once its output thread has played the rest and closed the line.
      while (output.isAlive()) {
        try {
          output.join();
        } catch (InterruptedException e) {
          // ignore
        }
      }

      // Disable queuing of audio data since no more will be played
      decodingQueue = null;

    }
  }

  // Open a sound output line for the given format
  protected SourceDataLine prepareSoundSystem(AudioFormat format) {
    try {
      SourceDataLine.Info formatInfo = new DataLine.Info(SourceDataLine.class, format);
      SourceDataLine soundSystem = (SourceDataLine)(AudioSystem.getLine(formatInfo));
      soundSystem.open(format);
      return soundSystem;
    } catch (IllegalArgumentException e) {
      System.out.println("Disabling audio: Sound card does not support specified output format");
    } catch (LineUnavailableException e) {
      System.out.println("Disabling audio: Sound card busy");
    } catch (SecurityException e) {
      System.out.println("Disabling audio: Sound card inaccessible due to security restrictions");
    }
    return null;
  }

  // Output thread: plays decoded audio from the output buffer, so that blocking
  // writes to the sound system do not hold up decoding
  protected class outputClass implements Runnable {
    public void run() {

      boolean initialPrebufferFilled = false;

      localSoundSystem.start();

      while (true) {
        // The block is taken under the lock but written outside it, so a blocking write never
        // keeps the decoding thread from adding data.
        byte[] dataBlock;
        synchronized (outputBuffer) {
          // Playback states: the thread waits until the buffer reaches the target size, then plays
          // blocks until the buffer runs empty, then returns to prebuffering.
          if (outputThread == null || initialPrebufferFilled) {
            // No more playback if the buffer is empty, and no more decoding will occur
            try {
              dataBlock = (byte[])(outputBuffer.removeFirst());
              outputBufferSize -= dataBlock.length;
              // Notify decoding thread that it waiting for buffer space
              outputBuffer.notifyAll();
            } catch (NoSuchElementException e) {
              if (outputThread == null) {
                break;
              } else {
                // An underrun returns to prebuffering instead of playing tiny fragments.
                initialPrebufferFilled = false;
                continue;
              }
            }
          } else if (outputBufferSize < outputBufferTargetSize) {
            // Wait until initial buffering (up to the target size) is performed
            try {
              outputBuffer.wait();
            } catch (InterruptedException e) {
              // ignore
            }
            continue;
          } else {
            initialPrebufferFilled = true;
            continue;
          }
        }

        // Write to sound system
        int bytesWritten = localSoundSystem.write(dataBlock, 0, dataBlock.length);
        statNumBytesOut += bytesWritten;
        if (bytesWritten != dataBlock.length) {
          // Should not happen; just throw a warning
          System.out.println("Warning: Only wrote " + bytesWritten
            + " of " + dataBlock.length + "bytes of audio data");
        }
      }

      // No more audio data will come in - shut down output
      localSoundSystem.drain(); // finish off anything from the previous buffer
      // Teardown happens only after the decoder has ended and the buffer has been emptied.
      localSoundSystem.stop();
      localSoundSystem.close();
      localSoundSystem = null;
      outputBuffer = null;
    }
  }

}
