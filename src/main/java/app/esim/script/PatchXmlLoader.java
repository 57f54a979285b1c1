/*
 * Turns an XML patch script stream into a PatchDocument. loadPatch parses the stream into a DOM
 * and gets the script version from the root element's format attribute through detectFormat. It
 * can then validate the DOM against the XSD that formatStreams holds for that version. Finally it
 * hands the DOM to XmlScriptParser for the 1.0, 1.0.1 and 1.0.2 formats, or to XmlScriptParserV2
 * for 2.0. Compiled schemas are cached per XSD stream. Every log call casts logger to
 * COSTask.LogPatcherWrapper, so the logger given to the constructor must be a non-null instance of
 * that type.
 */
package app.esim.script;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import app.cos.task.COSTask;
import app.esim.script.exception.PatchValidationException;
import app.transport.PatchLogger;
import app.transport.SessionException;

public class PatchXmlLoader extends PatchParser
{

  /**
   * Callers fill this before a load with validation; a format without an entry, or mapped to null,
   * makes loadPatch throw SessionException instead of validating.
   */
  public HashMap<PatchFormat,FileInputStream> formatStreams = new HashMap<PatchFormat,FileInputStream>();

  public PatchLogger logger = null;

  public boolean useStandardSchema = true;

  /**
   * Keyed by the stream object itself: newSchema reads the stream to its end, so a later
   * validation for the same format reuses the compiled Schema instead of reading the exhausted
   * stream again.
   */
  private HashMap<FileInputStream,Schema> schemaCache = new HashMap<FileInputStream,Schema>();

  public PatchXmlLoader(PatchLogger aLogger)
  {
    logger = aLogger;
  }

  // -------------------------------------------------------------------
  public final PatchFormat detectFormat(Document document)
  {
    // Stays UNKNOWN_FORMAT when getAttribute gives null or any value other than the four cases
    // below, such as "2.1" or "1.0.3".
    PatchFormat transformationFormat = PatchFormat.UNKNOWN_FORMAT;

    Element root = document.getDocumentElement();

    ((COSTask.LogPatcherWrapper) logger).writeLog(4, "XML root element:" + root.getNodeName());

    // Recupere format du patch
    String xmlFormatVersion = getAttribute(root, "format");
    ((COSTask.LogPatcherWrapper) logger).writeLog(4, "xmlFormatVersion:" + (xmlFormatVersion != null ? xmlFormatVersion : "null"));

    if (xmlFormatVersion != null)
    {
      // Only surrounding whitespace is ignored: " 1.0.1 " maps to FORMAT_1_0_1, while "1.00" falls
      // to default.
      switch (xmlFormatVersion.trim())
      {
        case "1.0":
        {
          transformationFormat = PatchFormat.FORMAT_1_0;
          break;
        }
        case "1.0.1":
        {
          transformationFormat = PatchFormat.FORMAT_1_0_1;
          break;
        }
        case "1.0.2":
        {
          transformationFormat = PatchFormat.FORMAT_1_0_2;
          break;
        }
        case "2.0":
        {
          transformationFormat = PatchFormat.FORMAT_2_0;
          break;
        }
        default:
          break;
      }
    }

    return transformationFormat;
  }

  // -------------------------------------------------------------------

  public PatchDocument loadPatch(InputStream fileStream, boolean isValidate) throws SessionException, IOException, ParserConfigurationException
  {
    // Left null when fileStream is null: the whole load is skipped and the method returns null
    // without throwing.
    PatchDocument patch = null;

    ((COSTask.LogPatcherWrapper) logger).writeLog(4, "ESIMPatcherLoader::loadXMLPatch()");

    PatchFormat detectedFormat = PatchFormat.UNKNOWN_FORMAT;

    FileInputStream xsdFileStream = null;

    if (fileStream != null)
    {
      ((COSTask.LogPatcherWrapper) logger).writeLog(4, "Initialize XML components");

      // Create XML Doc Builder Factory => parser
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

      // Do not resolve external entities; parsers that don't know these features keep their defaults
      try
      {
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      }
      catch (ParserConfigurationException e)
      {
        // feature not supported by this parser
      }

      DocumentBuilder builder = factory.newDocumentBuilder();

      // Ouverture du fichier XML
      try
      {
        ((COSTask.LogPatcherWrapper) logger).writeLog(4, "Loading XML patch ...");

        // An IOException from reading the stream leaves as declared; a SAXException for malformed
        // XML reaches the outer handler and becomes a SessionException.
        Document document = builder.parse(fileStream);

        try
        {
          detectedFormat = detectFormat(document);

          ((COSTask.LogPatcherWrapper) logger).writeLog(4, "XML Script Format used : " + detectedFormat);
        }
        catch (Exception e)
        {
          throw new PatchValidationException("Unable to detect XML file format", e);
        }

        // Rejected before validation, so no XSD lookup is made for a format the loader cannot map.
        if (detectedFormat == PatchFormat.UNKNOWN_FORMAT)
        {
          throw new PatchValidationException("Unknown or unsupported XML Script format !");
        }

        if (isValidate == true)
        {

          ((COSTask.LogPatcherWrapper) logger).writeLog(4, "Need to verify XML patch ...");

          if (formatStreams.containsKey(detectedFormat) == true)
          {
            xsdFileStream = formatStreams.get(detectedFormat);
          }

          // For example, validation requested for a 2.0 script while formatStreams only holds
          // FORMAT_1_0 ends here.
          if (xsdFileStream == null)
          {
            throw new SessionException("XSD fileStream not defined !");
          }

          ((COSTask.LogPatcherWrapper) logger).writeLog(4, "Initialize XSD component ...");

          // Load the WXS schema
          String schemaName = "http://www.w3.org/2001/XMLSchema";

          if (useStandardSchema == false)
          {
            schemaName = "http\\://www.w3.org/2001/XMLSchema=org.acme.foo.XSSchemaFactory";

          }

          try
          {
            Schema schema = schemaCache.get(xsdFileStream);
            if (schema == null)
            {
              SchemaFactory factorySchema = SchemaFactory.newInstance(schemaName);

              schema = factorySchema.newSchema(new StreamSource(xsdFileStream));
              schemaCache.put(xsdFileStream, schema);
            }

            // Create  a  validator  based on the above schema
            Validator validator = schema.newValidator();
            // Validate the  input (DOMSource) against the schema
            try
            {
              ((COSTask.LogPatcherWrapper) logger).writeLog(4, "Do XML verification with XSD ...");
              // Validates the DOM that is already parsed, so the patch stream is not read a second
              // time.
              validator.validate(new DOMSource(document));
              ((COSTask.LogPatcherWrapper) logger).writeLog(4, "XML validated");
            }
            catch (SAXException e)
            {
              ((COSTask.LogPatcherWrapper) logger).writeLog(5, "XML file is not compliant with XSD : " + e.getMessage());

              // This exception is itself caught by the catch (Exception) just below, so callers
              // get the "Unable to verify" PatchValidationException with this one as its cause.
              throw new PatchValidationException("XML file is not compliant with XSD", e);
            }
          }
          catch (Exception e)
          {
            ((COSTask.LogPatcherWrapper) logger).writeLog(5, "Unable to initialize XSD component => XML file not verified with XSD, Exception=" + e.getMessage());

            throw new PatchValidationException("Unable to verify XML file with XSD", e);
          }

        }

        // UNKNOWN_FORMAT was rejected above, so no value that detectFormat returns reaches the
        // default branch.
        switch (detectedFormat)
        {

          case FORMAT_1_0:
          case FORMAT_1_0_1:
          case FORMAT_1_0_2:
          {
            ((COSTask.LogPatcherWrapper) logger).writeLog(4, "Using ESIMPatcherXMLScriptFormat1X component to manage XML script");
            
            // A new parser is built on each call, so nothing is kept between loads.
            XmlScriptParser mop = new XmlScriptParser();

            patch = mop.parse(logger, document);

            break;
          }

          case FORMAT_2_0:
          {
            ((COSTask.LogPatcherWrapper) logger).writeLog(4, "Using ESIMPatcherXMLScriptFormat2X component to manage XML script");

            patch = new XmlScriptParserV2().parse(logger, document);

            break;
          }

          default:
          {
            throw new PatchValidationException("XML script format not supported !");

          }
        }

      }
      catch (SAXException e)
      {
        ((COSTask.LogPatcherWrapper) logger).writeLog(5, "SAXException detected : " + e.getMessage());

        // Only SAXExceptions that escape the steps above end here; detection and validation
        // failures have already left as PatchValidationException.
        throw new SessionException("Exception detected when loading XML file", e);
      }
    }

    return patch;
  }
  // -------------------------------------------------------------------
}
