// Stand-in for the XML editor's API, which can't be had here: an option of a pipeline.
package ro.dalvetec.xml.transformer.xproc.api;

/**
 * A pipeline option: its name and value.
 */
public class XProcOption {

  /**
   * The namespace URI of the name, empty for none.
   */
  private final String namespaceURI;

  /**
   * The local name.
   */
  private final String localName;

  /**
   * The value.
   */
  private final String value;

  /**
   * Constructor.
   *
   * @param namespaceURI The namespace URI of the name, empty for none.
   * @param localName The local name.
   * @param value The value.
   */
  public XProcOption(String namespaceURI, String localName, String value) {
    this.namespaceURI = namespaceURI;
    this.localName = localName;
    this.value = value;
  }

  /**
   * @return The namespace URI of the name, empty for none.
   */
  public String getNamespaceURI() {
    return namespaceURI;
  }

  /**
   * @return The local name.
   */
  public String getLocalName() {
    return localName;
  }

  /**
   * @return The value.
   */
  public String getValue() {
    return value;
  }
}
