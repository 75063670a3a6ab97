/*
 * Tests how XProcErrorListener turns XML Calabash reports into positioned problems, and how
 * CalabashMessageReporter filters messages by verbosity before printing them. Each problem is
 * formatted as "severity systemID:line:column message", so a whole run can be checked with one
 * list.
 */
package ro.dalvetec.xml.transformer.xproc.calabash3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.xmlcalabash.datamodel.Location;
import com.xmlcalabash.io.MessagePrinter;
import com.xmlcalabash.util.Report;
import com.xmlcalabash.util.Verbosity;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXParseException;

import ro.dalvetec.document.DocumentPositionedInfo;
import ro.dalvetec.xml.transformer.xproc.calabash3.messages.CalabashMessageReporter;

/**
 * How reports become problems, and how messages are printed.
 */
class XProcErrorListenerTest {

  /**
   * AT stands for a step in the pipeline and INPUT for a place in an input document.
   */
  private static final Location AT = new Location(URI.create("file:/step.xpl"), 8, 3);
  private static final Location INPUT = new Location(URI.create("file:/in.xml"), 2, 5);

  /**
   * Formats a DPI as severity systemID:line:column message.
   */
  private static String format(DocumentPositionedInfo dpi) {
    return dpi.getSeverity() + " " + dpi.getSystemID() + ":" + dpi.getLine() + ":" + dpi.getColumn()
        + " " + dpi.getMessage();
  }

  @Test
  void reportsBecomePositionedProblems() {
    // The linked set keeps insertion order, so the expected list below is also the order of the
    // reports.
    Set<DocumentPositionedInfo> dpis = new LinkedHashSet<>();
    XProcErrorListener listener = new XProcErrorListener(dpis, "file:/p.xpl");
    // With both locations given, the expected problem uses INPUT, the second one.
    listener.report(Verbosity.ERROR, () -> new Report(Verbosity.ERROR, () -> "both", AT, INPUT));
    listener.report(Verbosity.WARN, () -> new Report(Verbosity.WARN, () -> "at", AT));
    // With no location, the expected problem falls back to the listener's pipeline URL and -1 for
    // the line and column.
    listener.report(Verbosity.ERROR, () -> new Report(Verbosity.ERROR, () -> "nowhere"));
    // The cause's system ID, line and message are expected, and its unknown column -1 is taken
    // from AT, which gives column 3.
    listener.report(Verbosity.WARN, () -> new Report(Verbosity.WARN, () -> "cause", AT,
        new SAXParseException("parse", null, "file:/bad.xml", 4, -1)));
    // No DEBUG entry appears in the expected list, while INFO becomes severity 0.
    listener.report(Verbosity.DEBUG, () -> new Report(Verbosity.DEBUG, () -> "debug", AT));
    listener.report(Verbosity.INFO, () -> new Report(Verbosity.INFO, () -> "info", AT));

    List<String> found = new ArrayList<>();
    dpis.forEach(dpi -> found.add(format(dpi)));
    assertEquals(List.of(
        "2 file:/in.xml:2:5 both",
        "1 file:/step.xpl:8:3 at",
        "2 file:/p.xpl:-1:-1 nowhere",
        "1 file:/bad.xml:4:3 parse",
        "0 file:/step.xpl:8:3 info"), found);
  }

  @Test
  void messageReporterPrintsWhatPassesItsThreshold() {
    List<String> printed = new ArrayList<>();
    // The printer collects messages in a list in place of printing them, so the test can check
    // what got through.
    CalabashMessageReporter reporter = new CalabashMessageReporter(new MessagePrinter() {
      public String getEncoding() {
        return "UTF-8";
      }

      public void print(String message) {
        printed.add(message);
      }

      public void println(String message) {
        printed.add(message);
      }
    });
    // At the default threshold, DEBUG is dropped and INFO is printed.
    reporter.report(Verbosity.DEBUG, () -> new Report(Verbosity.DEBUG, () -> "debug"));
    reporter.report(Verbosity.INFO, () -> new Report(Verbosity.INFO, () -> "info"));
    // Raising the threshold to ERROR drops the WARN report that comes next.
    reporter.setThreshold(Verbosity.ERROR, false);
    reporter.report(Verbosity.WARN, () -> new Report(Verbosity.WARN, () -> "warn"));
    reporter.report(Verbosity.ERROR, () -> new Report(Verbosity.ERROR, () -> "error"));
    assertEquals(List.of("info", "error"), printed);
  }
}
