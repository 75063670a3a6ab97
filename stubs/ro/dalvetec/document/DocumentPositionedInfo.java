// Stand-in for the XML editor's API, which can't be had here: a problem at a position in a document.
package ro.dalvetec.document;

/**
 * A message, warning or error positioned in a document.
 */
public class DocumentPositionedInfo {

  /**
   * Severity of a warning; a plain message has severity 0.
   */
  public static final int SEVERITY_WARNING = 1;

  /**
   * Severity of an error.
   */
  public static final int SEVERITY_ERROR = 2;

  /**
   * The severity.
   */
  private final int severity;

  /**
   * The message.
   */
  private final String message;

  /**
   * The system ID of the document.
   */
  private final String systemID;

  /**
   * The line, -1 when unknown.
   */
  private int line;

  /**
   * The column, -1 when unknown.
   */
  private int column;

  /**
   * Constructor.
   *
   * @param severity The severity.
   * @param message The message.
   * @param systemID The system ID of the document.
   * @param line The line.
   * @param column The column.
   */
  public DocumentPositionedInfo(int severity, String message, String systemID, int line, int column) {
    this.severity = severity;
    this.message = message;
    this.systemID = systemID;
    this.line = line;
    this.column = column;
  }

  /**
   * @return The severity.
   */
  public int getSeverity() {
    return severity;
  }

  /**
   * @return The message.
   */
  public String getMessage() {
    return message;
  }

  /**
   * @return The system ID of the document.
   */
  public String getSystemID() {
    return systemID;
  }

  /**
   * @return The line.
   */
  public int getLine() {
    return line;
  }

  /**
   * @param line The line.
   */
  public void setLine(int line) {
    this.line = line;
  }

  /**
   * @return The column.
   */
  public int getColumn() {
    return column;
  }

  /**
   * @param column The column.
   */
  public void setColumn(int column) {
    this.column = column;
  }
}
