// Stand-in for the XML editor, which can't be had here: it does the editor's part of running a
// pipeline from the command line, and prints what the editor would show.
package ro.dalvetec.xml.transformer.xproc.api;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ro.dalvetec.document.DocumentPositionedInfo;
import ro.dalvetec.exml.editor.results.iterator.ResultItem;
import ro.dalvetec.xml.transformer.xproc.calabash3.CalabashXProcTransformer;

/**
 * Runs a pipeline as the editor does:
 * PIPELINE [-i port=url]... [-o port=url]... [-v port=url]... [-p name=value]... [-s name=value]...
 */
public final class RunXProc {

  /**
   * Private constructor.
   */
  private RunXProc() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * Runs the pipeline and prints each port's results, then each problem.
   *
   * @param args The pipeline, then the ports, options and serialization properties.
   */
  public static void main(String[] args) {
    if (args.length == 0 || args.length % 2 == 0) {
      System.err.println("Usage: PIPELINE [-i port=url]... [-o port=url]... [-v port=url]..."
          + " [-p name=value]... [-s name=value]...");
      System.exit(2);
    }
    Map<String, List<String>> inputs = new LinkedHashMap<>();
    List<XProcOutputPort> outputs = new ArrayList<>();
    List<XProcOption> options = new ArrayList<>();
    Map<String, String> serialization = new LinkedHashMap<>();
    for (int i = 1; i < args.length; i += 2) {
      String[] pair = args[i + 1].split("=", 2);
      String value = pair.length > 1 ? pair[1] : "";
      switch (args[i]) {
        case "-i":
          inputs.computeIfAbsent(pair[0], k -> new ArrayList<>()).add(value);
          break;
        case "-o":
        case "-v":
          // The editor hands absolute URLs.
          String url = value.isEmpty() || value.contains(":") ? value : new File(value).toURI().toString();
          outputs.add(new XProcOutputPort(pair[0], url, "-v".equals(args[i])));
          break;
        case "-p":
          int end = pair[0].indexOf('}');
          options.add(new XProcOption(end < 0 ? "" : pair[0].substring(1, end),
              pair[0].substring(end + 1), value));
          break;
        case "-s":
          serialization.put(pair[0], value);
          break;
        default:
          System.err.println("Unknown argument: " + args[i]);
          System.exit(2);
      }
    }
    List<XProcInputPort> inputPorts = new ArrayList<>();
    inputs.forEach((port, urls) -> inputPorts.add(new XProcInputPort(port, urls.toArray(new String[0]))));

    Set<DocumentPositionedInfo> dpis = new LinkedHashSet<>();
    Map<String, List<ResultItem>> results = new CalabashXProcTransformer().transform(args[0],
        inputPorts.toArray(new XProcInputPort[0]), outputs.toArray(new XProcOutputPort[0]),
        options.toArray(new XProcOption[0]), serialization, dpis);

    results.forEach((port, items) -> {
      System.out.println("port " + port + ":");
      items.forEach(item -> System.out.println(item.getText()));
    });
    for (DocumentPositionedInfo dpi : dpis) {
      System.out.println(dpi.getSeverity() + " " + dpi.getSystemID() + ":" + dpi.getLine() + ":"
          + dpi.getColumn() + " " + dpi.getMessage());
    }
  }
}
