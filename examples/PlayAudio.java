// Plays an audio file the way a viewer hands a server's audio messages to a decoder:
//   java -cp target/classes examples/PlayAudio.java FILE [pcm]
// With pcm, the file is raw PCM in the default output format (PCMDecoder); else Java Sound detects
// its format (AudioDecoder).

import com.elviria.decoder.audio.AudioDecoder;
import com.elviria.decoder.audio.PCMDecoder;
import com.elviria.vncviewer.RfbInputStream;

import java.io.File;
import java.io.FileInputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

public class PlayAudio {

  public static void main(String[] args) throws Exception {
    File file = new File(args[0]);
    boolean pcm = args.length > 1 && args[1].equals("pcm");
    RfbInputStream input = new RfbInputStream(new FileInputStream(file));
    AudioDecoder decoder = pcm ? new PCMDecoder(input) : new AudioDecoder(input);

    // Messages are paced as a server streams them: as long as each takes to play
    AudioFormat format = new AudioFormat(44100, 16, 2, true, true);
    if (!pcm) {
      try {
        format = AudioSystem.getAudioFileFormat(file).getFormat();
      } catch (Exception e) {
        // not a format Java Sound knows: the file is still sent, so that the decoder reports it
      }
    }
    // The default 44100 Hz stereo 16-bit format gives 44100 × 4 = 176400 bytes per second.
    float bytesPerSecond = format.getFrameRate() * format.getFrameSize();

    // Enabling comes first, because messages handed over while disabled are read off the stream
    // and dropped.
    decoder.handleEnableMsg();
    long remaining = file.length();
    while (remaining > 0) {
      int length = (int)Math.min(4096, remaining);
      decoder.handleMsg(length);
      remaining -= length;
      // Each message is at most 4096 bytes, so 4096 bytes at 176400 bytes per second sleep about
      // 23 ms.
      Thread.sleep((long)(length * 1000 / bytesPerSecond));
    }
    decoder.handleDisableMsg();
  }

}
