package ro.dalvetec.xml.transformer.xproc.calabash3;

import com.xmlcalabash.datamodel.Location;
import com.xmlcalabash.exceptions.XProcException;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXParseException;

import ro.dalvetec.document.DocumentPositionedInfo;

/**
 * XProc utility methods.
 */
final class XProcUtils {

  /**
   * Private constructor.
   */
  private XProcUtils() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * Create a DPI from an exception, at the exception's own position where it has one.
   *
   * @param ex        The exception.
   * @param sysID     System ID used when the exception has no URI of its own.
   * @param asWarning <code>true</code> for a warning, <code>false</code> for an error.
   *
   * @return The DPI; an unknown line or column is -1.
   */
  static DocumentPositionedInfo processException(Throwable ex, String sysID, boolean asWarning) {
    String systemID = null;
    int line = -1;
    int column = -1;
    if (ex instanceof XProcException) {
      Location location = ((XProcException) ex).getError().getErrorLocation();
      if (location.getBaseUri() != null) {
        systemID = location.getBaseUri().toString();
      }
      line = location.getLineNumber();
      column = location.getColumnNumber();
    } else if (ex instanceof SAXParseException) {
      SAXParseException spe = (SAXParseException) ex;
      systemID = spe.getSystemId();
      line = spe.getLineNumber();
      column = spe.getColumnNumber();
    } else if (ex instanceof TransformerException
        && ((TransformerException) ex).getLocator() != null) {
      SourceLocator locator = ((TransformerException) ex).getLocator();
      systemID = locator.getSystemId();
      line = locator.getLineNumber();
      column = locator.getColumnNumber();
    }
    return new DocumentPositionedInfo(
        asWarning ? DocumentPositionedInfo.SEVERITY_WARNING : DocumentPositionedInfo.SEVERITY_ERROR,
        ex.getMessage(),
        systemID != null ? systemID : sysID,
        line,
        column);
  }
}
