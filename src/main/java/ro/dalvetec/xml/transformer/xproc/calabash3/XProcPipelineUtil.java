package ro.dalvetec.xml.transformer.xproc.calabash3;

import com.xmlcalabash.config.StepConfiguration;
import com.xmlcalabash.documents.DocumentProperties;
import com.xmlcalabash.documents.XProcDocument;
import com.xmlcalabash.io.DocumentManager;
import com.xmlcalabash.runtime.XProcPipeline;
import com.xmlcalabash.util.BufferingReceiver;
import com.xmlcalabash.util.UriUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceCopier;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmMap;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.trans.XPathException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

import ro.dalvetec.basic.io.IOUtil;
import ro.dalvetec.exml.editor.results.iterator.ResultItem;
import ro.dalvetec.xml.transformer.xproc.api.XProcInputPort;
import ro.dalvetec.xml.transformer.xproc.api.XProcOption;
import ro.dalvetec.xml.transformer.xproc.api.XProcOutputPort;

/**
 * XProc pipeline util methods.
 *
 */
final class XProcPipelineUtil {
  
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(XProcPipelineUtil.class.getName());


  /**
   * Private constructor.
   */
  private XProcPipelineUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
  
  
  /**
   * Set options to the pipeline
   * @param options
   * @param pipeline
   */
  static void setOptionsToPipeline(
      XProcOption[] options, XProcPipeline pipeline) {
    // A null or empty array sets no options.
    if (options != null && options.length != 0) {
      for (XProcOption option : options) {
        // if a parameter does not have a value, ignore it
        if (option.getValue() != null) {
          // The value is passed as xs:untypedAtomic first; if that fails, the string constructor
          // is used instead.
          XdmAtomicValue value = null;
          try {
            value = new XdmAtomicValue(
                    option.getValue(), ItemType.UNTYPED_ATOMIC);
          } catch (SaxonApiException e) {
            value = new XdmAtomicValue(option.getValue());
          }
          // The option name is built with an empty prefix, so only the namespace URI and local
          // name identify it.
          pipeline.option(
                  new QName(
                          "",
                          option.getNamespaceURI(),
                          option.getLocalName()),
                  value);
        }
      }
    }
  }
  
  /**
   * Set input ports mapping to the pipeline.
   * 
   * @param inputPortsMapping
   * @param pipeline
   * @param manager
   * @param processor
   * @param resolver 
   * @throws SaxonApiException
   */
  static void setInputPortsMappingToPipeline(
          XProcInputPort[] inputPortsMapping,
          XProcPipeline pipeline,
          DocumentManager manager,
          Processor processor, EditorResolver resolver) throws SaxonApiException {
    if (inputPortsMapping != null && inputPortsMapping.length != 0) {
      for (XProcInputPort inputPort : inputPortsMapping) {
        if (portHasInputs(inputPort)) {
          setInputsToPipeline(inputPort, pipeline, manager, processor, resolver);
        }
      }
    }
  }

  /**
   * Verifies if the input port has any InputSource objects.
   *
   * @param inputPort XProc port
   * @return true if it has, otherwise false
   */
  private static boolean portHasInputs(XProcInputPort inputPort) {
    String[] urls = inputPort.getUrls();
    if (urls != null && urls.length > 0) {
      return true;
    }

    return false;
  }

  public static XdmNode parseString(String xml, Processor processor) throws SaxonApiException {
    // The string is encoded as UTF-8 bytes and parsed from that stream.
    return parseStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), processor);
  }
  
  public static XdmNode parseStream(InputStream stream, Processor processor) throws SaxonApiException {
    InputSource is = new InputSource(stream);
    // A fixed system ID gives the parsed document a base URI, so relative references inside it
    // have something to resolve against.
    is.setSystemId("http://example.com/");
    return processor.newDocumentBuilder().build(new SAXSource(is));
  }

  public static XdmNode parseSource(Source source, Processor processor) throws SaxonApiException {
    return processor.newDocumentBuilder().build(source);
  }

  public static XProcDocument parse(URI uri, DocumentManager manager, StepConfiguration configuration) {
      return manager.load(uri, configuration, new DocumentProperties(),
              new HashMap<>());
  }
  
  private static void setInputsToPipeline(XProcInputPort inputPort,
          XProcPipeline pipeline,
          DocumentManager manager,
          Processor processor,
          EditorResolver resolver) throws SaxonApiException {
    // The port's entry is removed from the input manifold before the mapped documents are bound,
    // so the URLs below replace what was there.
    pipeline.getInputManifold().remove(inputPort.getPortName());
    XProcDocument doc = null;
    for (String uri : inputPort.getUrls()) {
      uri = uri.trim();
      // Each URL is trimmed and resolved against the current working directory, so relative paths
      // depend on it and absolute URIs stay as they are.
      URI docURI = UriUtils.Companion.cwdAsUri().resolve(uri);
      doc = parse(docURI , manager, pipeline.getConfig());
      // A document that fails to load as null is skipped, and the remaining URLs are still bound.
      if (doc != null) {
        pipeline.input(inputPort.getPortName(), doc);
      }
    }
  }
  
  static Map<String, List<XProcDocument>> setOutputPortsMappingToPipeline(
          XProcOutputPort[] outputPortsMapping,
          Processor processor,
          BufferingReceiver receiver,
          Map<String, List<ResultItem>> portsAndResults,
          Map<String, String> serialization
  ) throws SaxonApiException, UnsupportedEncodingException {
    // Mapped ports are removed from this map as they are handled, so the returned map holds only
    // ports the mapping did not name.
    Map<String, List<XProcDocument>> outputs = receiver.getOutputs();

    if (outputPortsMapping != null && outputPortsMapping.length != 0) {
      //print to URL/progressive view a specific list of xml's
      if (!outputs.isEmpty()) {
        for (XProcOutputPort outputPort : outputPortsMapping) {
          String port = outputPort.getPortName();
          List<XProcDocument> removed = outputs.remove(port);
          // A mapped port that produced no documents is neither written to a URL nor shown.
          if (removed != null && !removed.isEmpty()) {
            processOutputPort(outputPort, removed, portsAndResults, processor, serialization);
          }
        }
      }
    }
    return outputs;
  }

  /**
   * Process each output port in order to set its output destination properly:
   * print result to URL, into Progressive Viewer
   *
   * @param outputPort Configuration which defines if the port goes to progressive viewer or if it must be
   *                   saved in a file
   * @param portContent Entries that must be saved on URL
   * @param portsAndResults Entries that must be displayed in Progressive Viewer
   * @param processor Processor used to serialized entries that are displayed in Progressive Viewer
   * @throws SaxonApiException Something went wrong with Saxon.
   * @throws UnsupportedEncodingException Unsupported encoding exception.
   */
  private static void processOutputPort(XProcOutputPort outputPort,
                                 List<XProcDocument> portContent,
                                 Map<String, List<ResultItem>> portsAndResults,
                                 Processor processor,
                                 Map<String, String> serialization)
          throws SaxonApiException,
          UnsupportedEncodingException {
    String port = outputPort.getPortName();
    String output = outputPort.getUrl();
    // A null or blank URL means the port is not saved to a file.
    if (output != null) {
      output = output.trim();
      if (!output.isEmpty()) {
        StringWriter sb = new StringWriter();
        // All documents of the port are concatenated into one string, and nothing is written if
        // the result is empty.
        for (XProcDocument xProcDocument : portContent) {
          String value = serializeXProcDocument(xProcDocument, processor, serialization, true);
          sb.append(value);
        }

        if (sb.getBuffer().length() > 0) {
          try {
            IOUtil.saveInURLWithUTF8(new URL(output), sb.toString());
          } catch (IOException e) {
            // Write failures are only logged, so the port can still reach the sequence view below.
            logger.error(e.getMessage(), e);
          }
        }
      }
    }

    // This runs whether or not the port was also saved to a URL.
    if (outputPort.showInSequenceView()) {
      readPortAsSequence(port, portContent, portsAndResults, processor, serialization);
    }
  }

  /**
   * Manage ports where only the name is returned. In this case, both ports from
   * input and from output are the same.
   *
   * @param outputs Port's id's.
   * @param portsAndResults Entries that must be displayed in PV.
   * @param processor Used for serializing the content.
   * @throws SaxonApiException Something went wrong with Saxon.
   * @throws UnsupportedEncodingException Unsupported encoding exception.
   */
  static void defaultProcessOutputPorts(Map<String, List<XProcDocument>> outputs,
          Map<String, List<ResultItem>> portsAndResults,
          Processor processor,
          Map<String, String> serialization) throws SaxonApiException, UnsupportedEncodingException {
    if (outputs != null && !outputs.isEmpty()) {
      // Every port left over after the explicit mapping goes to the sequence view.
      for (String port : outputs.keySet()) {
        readPortAsSequence(port, outputs.get(port), portsAndResults, processor, serialization);
      }
    }
  }

  /**
   * Serializes the content of the specified port and stores the non-empty
   * results in the ports and results map, under the port name.
   *
   * @param portName Port id.
   * @param portContent The content of the port.
   * @param portsAndResults Entries that must be displayed in PV.
   * @throws SaxonApiException Something went wrong with Saxon.
   * @throws UnsupportedEncodingException
   */
  private static void readPortAsSequence(String portName,
          List<XProcDocument> portContent,
          Map<String, List<ResultItem>> portsAndResults,
          Processor processor,
                                 Map<String, String> serialProps)
          throws SaxonApiException, UnsupportedEncodingException {
    List<ResultItem> xmlDocsFromOutputs = new ArrayList<>();
    for (XProcDocument xdm : portContent) {
      String s = serializeXProcDocument(xdm, processor, serialProps, false);
      // Documents that serialize to an empty string are dropped.
      if (!s.isEmpty()) {
        xmlDocsFromOutputs.add(new ResultItem((short) 0, s));
      }
    }

    // The port is stored even when its list is empty, which replaces any earlier entry for the
    // same name.
    portsAndResults.put(portName, xmlDocsFromOutputs);
  }

  /**
   * Serializes the XProcDocument, using the serialization map received from
   * Oxygen.
   *
   * @param xdm XProcDocument to serialize.
   * @param processor Used for serialization.
   * @param fromOxygen Content of the property window.
   * @param forFile <code>true</code> if the result is saved in a file, so the XML declaration is kept.
   *
   * @return A serialized XProcDocument.
   */
  private static String serializeXProcDocument(final XProcDocument xdm, final Processor processor,
                                        final Map<String, String> fromOxygen,
                                        final boolean forFile) {
    try {
      Configuration config = null;

      // the Oxygen Serialization options from the property window
      // and the serialization-properties from the document itself are mixed together
      XdmValue value = xdm.getValue();

      // The first node item supplies the configuration that built the nodes. A sequence of atomic
      // values only falls back to a new configuration below.
      SequenceIterator iter = value.getUnderlyingValue().iterate();
      Item item;
      while ((item = iter.next()) != null) {
        if (item instanceof NodeInfo) {
          config = ((NodeInfo) item).getConfiguration();
          // Only the first node is needed, so the iterator is closed early.
          iter.close();
          break;
        }
      }

      if (config == null) {
        config = Configuration.newConfiguration();
      }

      StringWriter sw = new StringWriter();
      StreamResult result = new StreamResult(sw);

      // Order matters because later setProperty calls overwrite earlier ones. Defaults come first,
      // then the editor options, then the document's own serialization. For example, editor
      // indent=no and document indent=yes gives indent=yes.
      SerializationProperties properties = new SerializationProperties();
      // Set some defaults
      properties.setProperty("method", "adaptive");

      // We have to be verbose and editable
      properties.setProperty("indent", "yes");
      // A file keeps the XML declaration; the sequence view omits it.
      properties.setProperty("omit-xml-declaration",
              forFile ? "no" : "yes");
      // 1 - compute the serialization options from the proeprty window
      joinProperties(properties, fromOxygen);

      Map<String, String> props = getSerializationProperties(xdm);
      // 2 - override them with the params from the XProcDoc (if any)
      joinProperties(properties, props);

      Receiver receiver = config.getSerializerFactory().getReceiver(result, properties);

      // A new iterator is taken because the one above may have been consumed or closed.
      SequenceCopier.copySequence(value.getUnderlyingValue().iterate(), receiver);
      String output = sw.toString();
      // All trailing newlines are stripped, so "<a/>\n\n" becomes "<a/>".
      while (output.endsWith("\n")) {
        output = output.substring(0, output.length() - 1);
      }

      return output;
    } catch (XPathException e) {
      // A serialization error does not propagate; the value's plain string form is returned
      // instead.
      return xdm.getValue().toString();
    }
  }
  
  /**
   * Get the serialization map which is in the document.
   *
   * @param doc The XProcDocument
   * @return The serialization options.
   */
  public static Map<String, String> getSerializationProperties(final XProcDocument doc) {
    Map<String,String> props = new HashMap<>();
      if (doc != null) {
          // Only a "serialization" property with no namespace that holds a map is used; any other
          // value type yields no properties.
          XdmValue localSerialization = doc.getProperties().get(new QName("serialization"));

          if (localSerialization instanceof XdmMap) {
              XdmMap serializationMap = (XdmMap) localSerialization;
              if (!serializationMap.isEmptyMap()) {
                  // Keys use their string value, while values use toString of the XDM value.
                  serializationMap.entrySet().forEach(entry -> props.put(
                          entry.getKey().getStringValue(),
                          entry.getValue().toString()));
              }
          }
      }
      return props;
  }

  /**
   * Join parameters.
   *
   * @param serialization
   * @param properties
   */
  private static void joinProperties(final SerializationProperties serialization,
                          final Map<String, String> properties) {
    // An empty map leaves the properties unchanged.
    if (!properties.isEmpty()) {
      properties.forEach(serialization::setProperty);
    }
  }

}
