// Stand-in for the XML editor's API, which can't be had here: where an output port goes.
package ro.dalvetec.xml.transformer.xproc.api;

/**
 * An output port, the URL it is saved to and whether it is shown in the sequence view.
 */
public class XProcOutputPort {

  /**
   * The port name.
   */
  private final String portName;

  /**
   * The URL the port is saved to, null or empty when it is not saved.
   */
  private final String url;

  /**
   * <code>true</code> when the port is shown in the sequence view.
   */
  private final boolean showInSequenceView;

  /**
   * Constructor.
   *
   * @param portName The port name.
   * @param url The URL the port is saved to, null or empty when it is not saved.
   * @param showInSequenceView <code>true</code> when the port is shown in the sequence view.
   */
  public XProcOutputPort(String portName, String url, boolean showInSequenceView) {
    this.portName = portName;
    this.url = url;
    this.showInSequenceView = showInSequenceView;
  }

  /**
   * @return The port name.
   */
  public String getPortName() {
    return portName;
  }

  /**
   * @return The URL the port is saved to, null or empty when it is not saved.
   */
  public String getUrl() {
    return url;
  }

  /**
   * @return <code>true</code> when the port is shown in the sequence view.
   */
  public boolean showInSequenceView() {
    return showInSequenceView;
  }
}
