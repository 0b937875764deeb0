package com.elviria.vncviewer;

import java.io.DataInputStream;
import java.io.InputStream;

//
// The viewer's input stream over the server connection
//

public class RfbInputStream extends DataInputStream {

  /**
   * Adds nothing to DataInputStream; the decoders also play from a plain DataInputStream.
   */
  public RfbInputStream(InputStream inputstream) {
    super(inputstream);
  }

}
