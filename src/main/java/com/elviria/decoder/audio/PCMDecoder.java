/*
 * Plays audio that already arrives as raw PCM, using the base decoder's queuing and playback
 * unchanged.
 */
package com.elviria.decoder.audio;

import com.elviria.vncviewer.RfbInputStream;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;

public class PCMDecoder extends AudioDecoder {

  public PCMDecoder(RfbInputStream audiosource) {
    super(audiosource);
  }

  public PCMDecoder(DataInputStream audiosource) {
    super(audiosource);
  }

  /**
   * Bytes pass straight through, so they must already be in the target format.
   */
  protected InputStream prepareDecoder(InputStream data, 
                                       AudioFormat targetformat) {
    // data is already PCM - no need to do anything
    return data;
  }
  
}
