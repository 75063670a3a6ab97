package ro.dalvetec.xml.transformer.xproc.calabash3;

import com.xmlcalabash.api.MessageReporter;
import com.xmlcalabash.datamodel.Location;
import com.xmlcalabash.io.MessagePrinter;
import com.xmlcalabash.util.Report;
import com.xmlcalabash.util.Verbosity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

import ro.dalvetec.document.DocumentPositionedInfo;
import ro.dalvetec.xml.transformer.xproc.calabash3.messages.CalabashMessagePrinter;

/**
 * Message reporter that collects the reported messages as document positioned infos.
 */
public class XProcErrorListener implements MessageReporter {

  /**
   * The collected XProc messages.
   */
  private final Set<DocumentPositionedInfo> dpis;

  /**
   * Pipeline url.
   */
  private final String pipelineURI;
  
  /**
   * Error levels used to filter the errors.
   */
  private static Map<Verbosity, Integer> levels = new HashMap<>();
  static {
    // Severity ranks compared in report; a larger number means more severe.
    levels.put(Verbosity.ERROR, 5);
    levels.put(Verbosity.WARN, 4);
    levels.put(Verbosity.INFO, 3);
    levels.put(Verbosity.DEBUG, 2);
    levels.put(Verbosity.TRACE, 1);    
  }

  private MessagePrinter printer;
  private Verbosity threshold = Verbosity.INFO;

  /**
   * Constructor.
   * 
   * @param dpis List of XProc errors.
   * @param pipelineURI Pipeline url.
   */
  public XProcErrorListener(Set<DocumentPositionedInfo> dpis, String pipelineURI) {
    this.dpis = dpis;
    this.pipelineURI = pipelineURI;
    this.printer = new CalabashMessagePrinter();
  }
  
  public void error(@NotNull Function0<? extends Report> message) {
    report(Verbosity.ERROR, message);
  }

  public void warn(@NotNull Function0<? extends Report> message) {
    report(Verbosity.WARN, message);
  }

  public void info(@NotNull Function0<? extends Report> message) {
    report(Verbosity.INFO, message);
  }

  public void debug(@NotNull Function0<? extends Report> message) {
    report(Verbosity.DEBUG, message);
  }

  public void trace(@NotNull Function0<? extends Report> message) {
    report(Verbosity.TRACE, message);
  }

  /**
   * Create a DPI based on a message.
   * 
   * @param message Details about the exception.
   * @param sysID   Source system ID.
   * @param line    Start line.
   * @param column  Start column.
   * @param asWarning Type of message.
   * 
   * @return The error.
   */
  private static DocumentPositionedInfo createDPI(Report message, String sysID, int line, int column, boolean asWarning) {
    DocumentPositionedInfo dpi = null;
    if (message.getCause() != null) {
      message.getCause().printStackTrace();
      dpi = XProcUtils.processException(message.getCause(), sysID, asWarning);
      // The exception's own position wins; only an unknown (-1) line or column is taken from the
      // report.
      if (dpi.getLine() == -1) {
        dpi.setLine(line);
      }
      if (dpi.getColumn() == -1) {
        dpi.setColumn(column);
      }
    } else {
      dpi = new DocumentPositionedInfo(
          asWarning ? DocumentPositionedInfo.SEVERITY_WARNING : DocumentPositionedInfo.SEVERITY_ERROR,
          message.getMessage().invoke(),
          sysID,
          line,
          column);
    }
    return dpi;
  }
  
  @Override
  public void report(@NotNull Verbosity verbosity, @NotNull Function0<? extends Report> message) {
    // Higher ranks are more severe; a message passes only when its rank is at least the
    // threshold's. With the default INFO (3), DEBUG (2) and TRACE (1) are dropped. The report
    // supplier is invoked only after this check, so filtered messages are never built.
    if (levels.get(verbosity) >= levels.get(threshold)) {
      Report report = message.invoke();
      Location location = report.getInputLocation();
      // The input location is preferred; the report's own location is used only when there is
      // none (Calabash gives Location.NULL for a missing location).
      if (location == null || location == Location.Companion.getNULL()) {
         location = report.getLocation();
      }

      // Without a location or base URI, the pipeline URI is used with line and column -1.
      String systemID = pipelineURI;
      int line = -1;
      int column = -1;
      if (location != null) {
        if (location.getBaseUri() != null) {
          systemID = location.getBaseUri().toString();
        }
        line = location.getLineNumber();
        column = location.getColumnNumber();
      }

      switch (verbosity) {
      case ERROR:
        dpis.add(createDPI(report, systemID, line, column, false));
        break;

      case WARN:
        dpis.add(createDPI(report, systemID, line, column, true));
        break;

      // INFO, DEBUG and TRACE are recorded as plain messages with severity 0, and any cause is
      // ignored.
      default:
          dpis.add(new DocumentPositionedInfo(
              0,
              report.getMessage().invoke(),
              systemID,
              line,
              column));
        break;
      }
    }
  }

  @NotNull
  public MessagePrinter getMessagePrinter() {
    return this.printer;
  }

  @NotNull
  public Verbosity getThreshold() {
    return this.threshold;
  }

  public void setThreshold(@NotNull final Verbosity verbosity, final boolean applyDownstream) {
    this.threshold = verbosity;
  }
  
  public void setMessagePrinter(@NotNull MessagePrinter messagePrinter) {
    this.printer = messagePrinter;
  }
}
