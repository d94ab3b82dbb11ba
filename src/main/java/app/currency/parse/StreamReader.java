package app.currency.parse;

import lib.core.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamReader {

  private static final String TAG = Logger.tagFor(StreamReader.class);

  private final InputStream stream;

  public StreamReader(InputStream stream) {
    this.stream = stream;
  }

  /**
   * Reads in 200-byte chunks until read() returns -1 or 0, then decodes the whole with the platform
   * default charset. The stream is not closed here.
   */
  public String readToString() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[200];
    int bytesRead;
    while ((bytesRead = stream.read(buffer)) > 0) {
      out.write(buffer, 0, bytesRead);
    }
    return out.toString();
  }
}
