package ro.dalvetec.xml.transformer.xproc.calabash3;

/**
 * The editor's resolver, handed on to the pipeline's inputs.
 */
public class EditorResolver {
}
