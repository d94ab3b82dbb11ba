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
    ByteArrayOutputStream source = new ByteArrayOutputStream();
    byte[] buffer = new byte[200];
    int charRead;
    while ((charRead = stream.read(buffer)) > 0) {
      source.write(buffer, 0, charRead);
    }
    return source.toString();
  }
}
