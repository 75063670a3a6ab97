// Stand-in for the XML editor's API, which can't be had here: saving text to a URL.
package ro.dalvetec.basic.io;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Input and output utility methods.
 */
public final class IOUtil {

  /**
   * Private constructor.
   */
  private IOUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * Saves a text as UTF-8 to a URL. A file URL writes that file, creating its folder.
   *
   * @param url The URL.
   * @param text The text.
   * @throws IOException When the text can't be written.
   */
  public static void saveInURLWithUTF8(URL url, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    if ("file".equals(url.getProtocol())) {
      Path path;
      try {
        path = Path.of(url.toURI());
      } catch (URISyntaxException e) {
        throw new IOException(e);
      }
      if (path.getParent() != null) {
        Files.createDirectories(path.getParent());
      }
      Files.write(path, bytes);
    } else {
      URLConnection connection = url.openConnection();
      connection.setDoOutput(true);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(bytes);
      }
    }
  }
}
