// Stand-in for the XML editor's API, which can't be had here: one item of the sequence view.
package ro.dalvetec.exml.editor.results.iterator;

/**
 * A result shown in the editor's sequence view.
 */
public class ResultItem {

  /**
   * The kind of item.
   */
  private final short type;

  /**
   * The text of the item.
   */
  private final String text;

  /**
   * Constructor.
   *
   * @param type The kind of item.
   * @param text The text of the item.
   */
  public ResultItem(short type, String text) {
    this.type = type;
    this.text = text;
  }

  /**
   * @return The text of the item.
   */
  public String getText() {
    return text;
  }
}
