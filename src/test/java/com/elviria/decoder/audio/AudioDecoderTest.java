/*
 * Drives AudioDecoder and PCMDecoder through their message handlers the way a server connection
 * would. Each test builds the connection's bytes in memory, enables the decoder, hands it data
 * messages and disables it. It then checks the bytes the decoder played, what was written to the
 * sound card's output file, or marker ints read back from the connection. Because statNumBytesOut
 * is static and shared by every decoder, tests compare it before and after a run rather than to
 * zero.
 */
package com.elviria.decoder.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elviria.vncviewer.RfbInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

// The decoders play on the stand-in sound card (stubs/alsa/asoundrc), which writes what reaches
// the line to the file AUDIO_OUT, as little-endian samples.
public class AudioDecoderTest {

  // A 16-bit mono tone of amplitude 10000
  static byte[] tone(int frames, ByteOrder order) {
    // Two bytes per frame. One period of sin(i/8) spans about 50 frames, and its peaks come within
    // rounding of ±10000.
    ByteBuffer samples = ByteBuffer.allocate(frames * 2).order(order);
    for (int i = 0; i < frames; i++) {
      samples.putShort((short)(10000 * Math.sin(i / 8.0)));
    }
    return samples.array();
  }

  static byte[] noise(int length) {
    byte[] data = new byte[length];
    // Seeding with the length makes the bytes repeatable: the same length always yields the same
    // data.
    new Random(length).nextBytes(data);
    return data;
  }

  // Hands length bytes to the decoder as audio data messages of at most 4096 bytes
  static void send(AudioDecoder decoder, int length) throws Exception {
    // For example, 20000 bytes go as four messages of 4096 and one of 3616.
    for (int sent = 0; sent < length; sent += 4096) {
      decoder.handleMsg(Math.min(4096, length - sent));
    }
  }

  static void disableAndWait(AudioDecoder decoder) throws InterruptedException {
    decoder.handleDisableMsg();
    // After a disable, the decoding thread ends on its own. The join waits up to ten seconds, and
    // the assertion fails if the thread is still running.
    decoder.lastDecodingThread.join(10000);
    assertFalse("a decoder thread is left behind", decoder.lastDecodingThread.isAlive());
  }

  static byte[] played() throws IOException {
    return Files.readAllBytes(Paths.get(System.getenv("AUDIO_OUT")));
  }

  // What a big-endian 16-bit stream looks like on the line
  static byte[] swapped(byte[] data) {
    // Swaps each pair of bytes, so {1, 2, 3, 4} becomes {2, 1, 4, 3}; the length is taken to be
    // even.
    byte[] swapped = new byte[data.length];
    for (int i = 0; i < data.length; i += 2) {
      swapped[i] = data[i + 1];
      swapped[i + 1] = data[i];
    }
    return swapped;
  }

  static long play(AudioDecoder decoder, int length) throws Exception {
    // The counter is static and counts bytes written by all decoders, so the result is the
    // difference over this one run.
    long before = AudioDecoder.statNumBytesOut;
    decoder.handleEnableMsg();
    send(decoder, length);
    disableAndWait(decoder);
    return AudioDecoder.statNumBytesOut - before;
  }

  @Test
  public void wavIsConvertedToTheOutputFormatAndPlayed() throws Exception {
    // half a second of 22050 Hz mono
    AudioInputStream source = new AudioInputStream(
      new ByteArrayInputStream(tone(11025, ByteOrder.LITTLE_ENDIAN)),
      new AudioFormat(22050, 16, 1, true, false), 11025);
    ByteArrayOutputStream wav = new ByteArrayOutputStream();
    AudioSystem.write(source, AudioFileFormat.Type.WAVE, wav);

    long out = play(new AudioDecoder(new RfbInputStream(new ByteArrayInputStream(wav.toByteArray()))),
      wav.size());

    // Half a second in the 44100 Hz, 16-bit stereo output is 0.5 × 44100 × 4 = 88200 bytes; the
    // 64-byte margin lets the converted length differ slightly.
    assertEquals(88200, out, 64);
    byte[] played = played();
    assertEquals(out, played.length);
    ShortBuffer samples = ByteBuffer.wrap(played).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
    int peak = 0;
    // Frames are four bytes, left then right. The mono source must come out equal in both
    // channels, and its peak must stay near the tone's 10000.
    for (int i = 0; i < samples.limit(); i += 2) {
      assertEquals(samples.get(i), samples.get(i + 1));
      peak = Math.max(peak, samples.get(i));
    }
    assertEquals(10000, peak, 200);
  }

  @Test
  public void auStreamOfUnknownLengthPlaysToItsEnd() throws Exception {
    ByteArrayOutputStream au = new ByteArrayOutputStream();
    DataOutputStream header = new DataOutputStream(au);
    // An AU header of six big-endian ints, followed by 16000 bytes of big-endian samples.
    header.writeInt(0x2e736e64); // ".snd"
    header.writeInt(24); // data offset
    header.writeInt(-1); // data size unknown
    header.writeInt(3); // 16-bit linear
    header.writeInt(8000);
    header.writeInt(1);
    au.write(tone(8000, ByteOrder.BIG_ENDIAN)); // one second

    long out = play(new AudioDecoder(new RfbInputStream(new ByteArrayInputStream(au.toByteArray()))),
      au.size());

    // One second of 8000 Hz mono becomes 44100 × 4 = 176400 bytes in the output format.
    assertEquals(176400, out, 128);
  }

  @Test
  public void pcmReachesTheLineUnchanged() throws Exception {
    byte[] pcm = noise(44100);

    long out = play(new PCMDecoder(new RfbInputStream(new ByteArrayInputStream(pcm))), pcm.length);

    assertEquals(pcm.length, out);
    // Raw PCM is taken as 16-bit big-endian, so the little-endian output file holds each sample
    // with its two bytes swapped.
    assertArrayEquals(swapped(pcm), played());
  }

  @Test
  public void playsFromAPlainDataInputStream() throws Exception {
    // The decoder needs only a DataInputStream, not an RfbInputStream.
    assertEquals(44100,
      play(new PCMDecoder(new DataInputStream(new ByteArrayInputStream(noise(44100)))), 44100));
  }

  @Test
  public void recordsEveryByteReadDroppedDataIncluded() throws Exception {
    byte[] input = noise(100 + 250000 + 8192);
    AudioDecoder decoder = new PCMDecoder(new DataInputStream(new ByteArrayInputStream(input)));
    ByteArrayOutputStream recorded = new ByteArrayOutputStream();
    // Every byte read from the connection goes to the recording stream. This includes the 100
    // bytes sent while disabled and the dropped 250000-byte message, so the recording must equal
    // all 258292 input bytes.
    decoder.setDataOutputStream(new DataOutputStream(recorded));

    decoder.handleMsg(100); // while disabled
    decoder.handleEnableMsg();
    decoder.handleMsg(250000); // over the queue limit
    send(decoder, 8192);
    disableAndWait(decoder);

    assertArrayEquals(input, recorded.toByteArray());
  }

  @Test
  public void droppedMessagesKeepTheStreamAligned() throws Exception {
    // 150 full messages of 4096 bytes, 614400 in all, sent faster than real time.
    int queueFilling = 150 * 4096;
    ByteArrayOutputStream input = new ByteArrayOutputStream();
    DataOutputStream stream = new DataOutputStream(input);
    stream.write(noise(100 + 250000 + queueFilling));
    // The marker after the audio shows whether each message consumed exactly its length.
    stream.writeInt(0x12345678);
    DataInputStream connection = new DataInputStream(new ByteArrayInputStream(input.toByteArray()));
    AudioDecoder decoder = new PCMDecoder(connection);
    long before = AudioDecoder.statNumBytesOut;

    decoder.handleMsg(100); // while disabled
    decoder.handleDisableMsg(); // a second disable only prints its message
    decoder.handleEnableMsg();
    Thread running = decoder.decodingThread;
    decoder.handleEnableMsg(); // a second enable only prints its message
    assertEquals(running, decoder.decodingThread);
    decoder.handleMsg(250000); // over the queue limit
    try {
      // The negative length is refused with an IOException and consumes nothing, as the marker
      // read below confirms.
      decoder.handleMsg(-1);
      fail("a negative length is accepted");
    } catch (IOException e) {
      // expected
    }
    send(decoder, queueFilling); // faster than it plays: the queue fills
    // Reading the marker right after the last message proves the dropped messages were still read
    // off the connection in full.
    assertEquals(0x12345678, connection.readInt());
    disableAndWait(decoder);

    long out = AudioDecoder.statNumBytesOut - before;
    // Some of the queued data played but not all of it: the rest was dropped once the queue
    // filled.
    assertTrue("played " + out, out > 0 && out < queueFilling);
  }

  @Test
  public void newOutputFormatTakesEffectWhilePlaying() throws Exception {
    byte[] first = noise(44100);
    // 11024 bytes is 5512 whole frames of 16-bit mono.
    byte[] second = noise(11024);
    ByteArrayOutputStream input = new ByteArrayOutputStream();
    input.write(first);
    input.write(second);
    AudioDecoder decoder = new PCMDecoder(new DataInputStream(new ByteArrayInputStream(input.toByteArray())));
    long before = AudioDecoder.statNumBytesOut;

    decoder.handleEnableMsg();
    send(decoder, first.length);
    // Set while the first run may still be playing: mono, 22050 Hz, 16-bit signed.
    decoder.setOutputFormat(1, 22050, 16, true, false);
    send(decoder, second.length);
    disableAndWait(decoder);

    assertEquals(first.length + second.length, AudioDecoder.statNumBytesOut - before);
    // the line of the second run was opened in the new format, little-endian as given
    assertArrayEquals(second, played());
  }

  @Test
  public void givesUpCleanlyOnAnUnknownFormatOrAnUnusableLine() throws Exception {
    ByteArrayOutputStream input = new ByteArrayOutputStream();
    DataOutputStream stream = new DataOutputStream(input);
    // The unknown-format decoder reads 20000 noise bytes plus one 4096-byte message, and the
    // unusable-line decoder reads another 4096-byte message; each is followed by a marker.
    stream.write(noise(20000 + 4096));
    stream.writeInt(0x12345678);
    stream.write(noise(4096));
    stream.writeInt(0x12345678);
    DataInputStream connection = new DataInputStream(new ByteArrayInputStream(input.toByteArray()));
    AudioDecoder unknown = new AudioDecoder(connection);
    AudioDecoder noLine = new PCMDecoder(connection);
    // 12-bit samples are a format the sound card cannot open, so this decoder gives up before it
    // receives any data.
    noLine.setOutputFormat(2, 44100, 12, true, true);
    long before = AudioDecoder.statNumBytesOut;
    PrintStream console = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // The decoders report giving up on standard output, which is captured here and restored in
    // finally.
    System.setOut(new PrintStream(printed, true));
    try {
      for (AudioDecoder decoder : new AudioDecoder[] {unknown, noLine}) {
        decoder.handleEnableMsg();
        if (decoder == unknown) {
          send(decoder, 20000);
        }
        // Once the thread has ended, the message that follows must still be read off the
        // connection in full, as the marker check shows.
        decoder.lastDecodingThread.join(10000); // gives up
        send(decoder, 4096);
        assertEquals(0x12345678, connection.readInt());
        disableAndWait(decoder);
      }
    } finally {
      System.setOut(console);
    }

    // No byte from either decoder reached the line.
    assertEquals(before, AudioDecoder.statNumBytesOut);
    assertTrue(printed.toString(),
      printed.toString().contains("Disabling audio: Server is using an unsupported audio format"));
    assertTrue(printed.toString(),
      printed.toString().contains("Disabling audio: Sound card does not support specified output format"));
  }

}
