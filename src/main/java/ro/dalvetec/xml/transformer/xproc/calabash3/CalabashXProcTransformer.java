package ro.dalvetec.xml.transformer.xproc.calabash3;

import com.xmlcalabash.XmlCalabash;
import com.xmlcalabash.XmlCalabashBuilder;
import com.xmlcalabash.runtime.XProcPipeline;
import com.xmlcalabash.util.BufferingReceiver;
import com.xmlcalabash.util.UriUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.s9api.Processor;

import ro.dalvetec.document.DocumentPositionedInfo;
import ro.dalvetec.exml.editor.results.iterator.ResultItem;
import ro.dalvetec.xml.transformer.xproc.api.XProcInputPort;
import ro.dalvetec.xml.transformer.xproc.api.XProcOption;
import ro.dalvetec.xml.transformer.xproc.api.XProcOutputPort;

/**
 * Runs an XProc 3 pipeline with XML Calabash 3 for the editor.
 */
public class CalabashXProcTransformer {

  /**
   * Runs a pipeline.
   *
   * @param pipelineURL        The pipeline URL, relative to the working directory or absolute.
   * @param inputPortsMapping  The documents bound to input ports.
   * @param outputPortsMapping Where the output ports go; the other ports are shown.
   * @param options            The pipeline options.
   * @param serialization      The editor's serialization properties.
   * @param dpis               Receives the problems reported while parsing and running.
   *
   * @return The documents shown in the sequence view, by output port.
   */
  public Map<String, List<ResultItem>> transform(String pipelineURL,
      XProcInputPort[] inputPortsMapping,
      XProcOutputPort[] outputPortsMapping,
      XProcOption[] options,
      Map<String, String> serialization,
      Set<DocumentPositionedInfo> dpis) {
    Map<String, List<ResultItem>> portsAndResults = new LinkedHashMap<>();
    try {
      XmlCalabashBuilder builder = new XmlCalabashBuilder();
      builder.getMessageReporter().set(new XProcErrorListener(dpis, pipelineURL));
      XmlCalabash calabash = builder.build();
      XProcPipeline pipeline = calabash.newXProcParser()
          .parse(UriUtils.Companion.cwdAsUri().resolve(pipelineURL.trim()))
          .runtime().executable();
      Processor processor = pipeline.getConfig().getProcessor();
      XProcPipelineUtil.setInputPortsMappingToPipeline(inputPortsMapping, pipeline,
          pipeline.getConfig().getEnvironment().getDocumentManager(), processor, new EditorResolver());
      XProcPipelineUtil.setOptionsToPipeline(options, pipeline);
      BufferingReceiver receiver = new BufferingReceiver();
      pipeline.setReceiver(receiver);
      pipeline.run();
      XProcPipelineUtil.defaultProcessOutputPorts(
          XProcPipelineUtil.setOutputPortsMappingToPipeline(
              outputPortsMapping, processor, receiver, portsAndResults, serialization),
          portsAndResults, processor, serialization);
    } catch (Exception e) {
      dpis.add(XProcUtils.processException(e, pipelineURL, false));
    }
    return portsAndResults;
  }
}
