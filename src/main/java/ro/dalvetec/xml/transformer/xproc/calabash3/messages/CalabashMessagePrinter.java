package ro.dalvetec.xml.transformer.xproc.calabash3.messages;

import com.xmlcalabash.io.MessagePrinter;

import org.jetbrains.annotations.NotNull;

/**
 * Prints XML Calabash messages to the standard error.
 */
public class CalabashMessagePrinter implements MessagePrinter {

  /**
   * @return The encoding of the messages, UTF-8.
   */
  @NotNull
  @Override
  public String getEncoding() {
    return "UTF-8";
  }

  /**
   * Prints a message.
   *
   * @param message The message.
   */
  @Override
  public void print(@NotNull String message) {
    System.err.print(message);
  }

  /**
   * Prints a message and ends the line.
   *
   * @param message The message.
   */
  @Override
  public void println(@NotNull String message) {
    System.err.println(message);
  }
}
