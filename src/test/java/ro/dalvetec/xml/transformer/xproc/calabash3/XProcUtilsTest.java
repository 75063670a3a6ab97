/*
 * Tests how processException picks the system ID, line, column and severity of a problem. The
 * exception's own location wins when it has one; the given system ID is used when the exception
 * has none, and -1 stands for an unknown position.
 */
package ro.dalvetec.xml.transformer.xproc.calabash3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.xmlcalabash.datamodel.Location;
import com.xmlcalabash.exceptions.XProcError;

import java.net.URI;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXParseException;

import ro.dalvetec.document.DocumentPositionedInfo;

/**
 * The rules of XProcUtils.processException.
 */
class XProcUtilsTest {

  /**
   * Asserts the position and severity of a DPI.
   */
  private static void assertDPI(DocumentPositionedInfo dpi, int severity, String sysID, int line, int column) {
    assertEquals(severity, dpi.getSeverity());
    assertEquals(sysID, dpi.getSystemID());
    assertEquals(line, dpi.getLine());
    assertEquals(column, dpi.getColumn());
  }

  @Test
  void takesTheThrowablesOwnPositionAndSeverity() {
    // The XProcException's location, p.xpl at 3:7, wins over the system ID that is passed in.
    Throwable xproc = XProcError.Companion.xsNoSteps()
        .at(new Location(URI.create("file:/p.xpl"), 3, 7)).exception();
    assertDPI(XProcUtils.processException(xproc, "file:/other.xpl", false),
        DocumentPositionedInfo.SEVERITY_ERROR, "file:/p.xpl", 3, 7);

    SAXParseException sax = new SAXParseException("bad", null, "file:/in.xml", 5, 9);
    // Passing true makes the problem a warning, and the SAX branch takes its message and position
    // from the exception.
    DocumentPositionedInfo dpi = XProcUtils.processException(sax, "file:/p.xpl", true);
    assertDPI(dpi, DocumentPositionedInfo.SEVERITY_WARNING, "file:/in.xml", 5, 9);
    assertEquals("bad", dpi.getMessage());

    // With a null system ID the given pipeline URL is used, while the line and column still come
    // from the exception.
    SAXParseException noSystemID = new SAXParseException("bad", null, null, 2, 4);
    assertDPI(XProcUtils.processException(noSystemID, "file:/p.xpl", true),
        DocumentPositionedInfo.SEVERITY_WARNING, "file:/p.xpl", 2, 4);
  }

  @Test
  void unknownPositionIsMinusOne() {
    // A type with no location falls through every branch, so the result has the given system ID
    // and -1 for the line and column.
    assertDPI(XProcUtils.processException(new IllegalStateException("x"), "file:/p.xpl", false),
        DocumentPositionedInfo.SEVERITY_ERROR, "file:/p.xpl", -1, -1);
  }
}
