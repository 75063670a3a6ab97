/*
 * Tests the whole run of a pipeline through CalabashXProcTransformer.transform, with real
 * pipelines written to a temporary folder and parsed by XML Calabash. Each test writes p.xpl with
 * pipeline, calls run to turn the result map into texts by port, and then checks the shown ports,
 * the saved files or the problems gathered in dpis. The cases are input sequences with an option,
 * a port saved to a URL next to a port that is shown, serialization properties from the document
 * against the editor's, and a pipeline that reports a message and then fails.
 */
package ro.dalvetec.xml.transformer.xproc.calabash3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.dalvetec.document.DocumentPositionedInfo;
import ro.dalvetec.exml.editor.results.iterator.ResultItem;
import ro.dalvetec.xml.transformer.xproc.api.XProcInputPort;
import ro.dalvetec.xml.transformer.xproc.api.XProcOption;
import ro.dalvetec.xml.transformer.xproc.api.XProcOutputPort;

/**
 * The jobs of the plug-in, through CalabashXProcTransformer.
 */
class CalabashXProcTransformerTest {

  /**
   * JUnit gives each test its own empty temporary folder, so every test writes its own p.xpl and
   * sees no earlier files.
   */
  @TempDir
  Path dir;

  /**
   * Problems collected by the last run.
   */
  private final Set<DocumentPositionedInfo> dpis = new HashSet<>();

  /**
   * Writes a pipeline with the given body.
   */
  private Path pipeline(String body) throws IOException {
    return Files.writeString(dir.resolve("p.xpl"),
        "<p:declare-step xmlns:p='http://www.w3.org/ns/xproc' version='3.1'>\n" + body + "</p:declare-step>\n");
  }

  /**
   * Runs a pipeline and returns the texts of the shown ports.
   */
  private Map<String, List<String>> run(Path pipeline, XProcInputPort[] inputs, XProcOutputPort[] outputs,
      XProcOption[] options, Map<String, String> serialization) {
    // The temporary path is absolute, so resolving it against the working directory inside
    // transform leaves it as it is.
    Map<String, List<ResultItem>> results = new CalabashXProcTransformer().transform(
        pipeline.toString(), inputs, outputs, options, serialization, dpis);
    // Collecting into a new map drops the order of the ports and the type of each item, so tests
    // compare by port name and text only.
    return results.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
        e -> e.getValue().stream().map(ResultItem::getText).collect(Collectors.toList())));
  }

  @Test
  void runsWithInputsAndOptions() throws IOException {
    Path p = pipeline("<p:input port='source' sequence='true'/>\n"
        + "<p:output port='result' sequence='true'/>\n"
        + "<p:option name='tag' required='true'/>\n"
        + "<p:for-each><p:output port='result'/>"
        + "<p:add-attribute attribute-name='tag' attribute-value='{$tag}'/></p:for-each>\n");
    String a = Files.writeString(dir.resolve("a.xml"), "<a/>").toString();
    String b = Files.writeString(dir.resolve("b.xml"), "<b/>").toString();
    // The empty namespace gives the option a name with no namespace, so it binds $tag; with no
    // output mappings, result is shown.
    Map<String, List<String>> results = run(p,
        new XProcInputPort[] {new XProcInputPort("source", new String[] {a, b})},
        new XProcOutputPort[0], new XProcOption[] {new XProcOption("", "tag", "x")}, new HashMap<>());
    // The for-each keeps the order of the input URLs, so a.xml comes before b.xml, each with
    // tag="x".
    assertEquals(Map.of("result", List.of("<a tag=\"x\"/>", "<b tag=\"x\"/>")), results);
    assertTrue(dpis.isEmpty());
  }

  @Test
  void savesAMappedPortAndShowsTheOthers() throws IOException {
    Path p = pipeline("<p:output port='result' primary='true'/>\n"
        + "<p:output port='other' pipe='result@other'/>\n"
        + "<p:identity name='other'><p:with-input><o/></p:with-input></p:identity>\n"
        + "<p:identity><p:with-input><doc>\u0103</doc></p:with-input></p:identity>\n");
    // The out folder does not exist yet, so the run must create it before it can write the file.
    Path saved = dir.resolve("out/result.xml");
    Map<String, List<String>> results = run(p, new XProcInputPort[0],
        new XProcOutputPort[] {new XProcOutputPort("result", saved.toUri().toString(), false)},
        new XProcOption[0], new HashMap<>());
    // result is saved and not shown, so only other is left in the map.
    assertEquals(Map.of("other", List.of("<o/>")), results);
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<doc>\u0103</doc>",
        Files.readString(saved, StandardCharsets.UTF_8));
  }

  @Test
  void documentSerializationWinsOverTheEditors() throws IOException {
    Path p = pipeline("<p:output port='result' sequence='true'/>\n"
        + "<p:identity name='plain'><p:with-input><doc><a/></doc></p:with-input></p:identity>\n"
        + "<p:set-properties name='own' properties=\"map{'serialization': map{'indent': 'yes'}}\">"
        + "<p:with-input><doc><a/></doc></p:with-input></p:set-properties>\n"
        + "<p:identity><p:with-input pipe='result@plain result@own'/></p:identity>\n");
    Map<String, List<String>> results = run(p, new XProcInputPort[0], new XProcOutputPort[0],
        new XProcOption[0], Map.of("indent", "no"));
    // The plain document follows the editor's indent=no, while the one with its own serialization
    // property is indented with three spaces.
    assertEquals(List.of("<doc><a/></doc>", "<doc>\n   <a/>\n</doc>"), results.get("result"));
  }

  @Test
  void reportsMessagesAndAFailingPipeline() throws IOException {
    Path p = pipeline("<p:output port='result'/>\n"
        + "<p:identity message='Hello'><p:with-input><doc/></p:with-input></p:identity>\n"
        + "  <p:error code='failed'/>\n");
    // The failure is caught inside transform, which returns the map still empty, since no port was
    // processed.
    assertTrue(run(p, new XProcInputPort[0], new XProcOutputPort[0], new XProcOption[0], new HashMap<>())
        .isEmpty());
    assertEquals(2, dpis.size());
    for (DocumentPositionedInfo dpi : dpis) {
      // Severity 0 is the plain message from the identity step; the other problem is the error.
      if (dpi.getSeverity() == 0) {
        assertEquals("Hello", dpi.getMessage());
      } else {
        assertEquals(DocumentPositionedInfo.SEVERITY_ERROR, dpi.getSeverity());
        assertEquals(p, Path.of(URI.create(dpi.getSystemID())));
        assertEquals(4, dpi.getLine());
        // "  <p:error code='failed'/>" is 26 characters long, so column 27 is just past the end of
        // the tag.
        assertEquals(27, dpi.getColumn());
        assertFalse(dpi.getMessage().isEmpty());
      }
    }
  }
}
