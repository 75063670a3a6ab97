// Stand-in for the XML editor's API, which can't be had here: the documents bound to an input port.
package ro.dalvetec.xml.transformer.xproc.api;

/**
 * An input port and the URLs of the documents bound to it.
 */
public class XProcInputPort {

  /**
   * The port name.
   */
  private final String portName;

  /**
   * The URLs of the documents, in order.
   */
  private final String[] urls;

  /**
   * Constructor.
   *
   * @param portName The port name.
   * @param urls The URLs of the documents, in order.
   */
  public XProcInputPort(String portName, String[] urls) {
    this.portName = portName;
    this.urls = urls;
  }

  /**
   * @return The port name.
   */
  public String getPortName() {
    return portName;
  }

  /**
   * @return The URLs of the documents, in order.
   */
  public String[] getUrls() {
    return urls;
  }
}
