/*
 * Loads an XML fenbeza file into a FenbeZaPatch. loadFenbeza parses the stream into a DOM and
 * reads the root element's format and version through detectFormat and readVersion. It can then
 * validate the DOM against the XSD that xsdStreams holds for that format. It then passes the DOM,
 * format and version to StrictPatchParser for 1.1 or LenientPatchParser for 1.2, each given
 * patchContext as its decoder. PatchException, SAXException, IOException and
 * ParserConfigurationException raised along the way all leave as FenbezaParseException, often
 * wrapped more than once. All logging goes through log, which reaches the LogcatLogger held by
 * patcher.
 */
package app.fenbeza;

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

import app.cos.task.Base64Decoder;
import app.cos.task.LogHolder;
import app.cos.task.LogcatLogger;
import app.cos.task.Logger;

// Class to load the XML fenbeza file and to analyze, transform the content according to fenbeza format (1.1, 1.2,..)
public class FenbezaLoader extends XmlParser
{
  /**
   * Handed to each FenbeZaPatch and parser and used by log; log tolerates it being null.
   */
  public LogHolder patcher = null;
  
  /**
   * Callers fill this before a load with verify set; a format without an entry, or mapped to null,
   * fails verification with FenbezaParseException.
   */
  public HashMap<FenbezaFormat,FileInputStream> xsdStreams = new HashMap<FenbezaFormat,FileInputStream>();

  public boolean useStandardSchema = true;

  // Schema built from each stream of xsdStreams, since a stream can be read only once.
  private HashMap<FileInputStream,Schema> schemas = new HashMap<FileInputStream,Schema>();
 
  /**
   * Copied into the 1.1 and 1.2 parsers as their decoder; null unless the caller sets it.
   */
  public Base64Decoder patchContext = null;
  
  // ---------------------------------------------------------------------------------
  
  public FenbezaLoader(LogHolder aPatcher)
  {
    this.patcher = aPatcher;

  }
    
  // ---------------------------------------------------------------------------------
    
  public FenbeZaPatch loadFenbeza(InputStream fileStream,boolean verify) throws FenbezaParseException,FenbezaInputException
  {
    // The 1.1 and 1.2 branches below replace this object with the parser's result.
    FenbeZaPatch fenbeZaPatch = new FenbeZaPatch(patcher);   // Create empty fenbeza object

    // The only failure not wrapped in FenbezaParseException: a null stream is reported directly as
    // FenbezaInputException.
    if (fileStream == null)
    {
      throw new FenbezaInputException("InputStream for loading fenbeza is null !");
    }
    
    log(4, "Initialize XML components");

    // Create XML Doc Builder Factory => parser
    DocumentBuilderFactory factory;
    factory = DocumentBuilderFactory.newInstance();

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

    DocumentBuilder builder;

    try
    {
      // A ParserConfigurationException here skips the inner handlers and is wrapped by the
      // outermost catch.
      builder = factory.newDocumentBuilder();

      String version = null; // Default update file version
      FenbezaFormat fenbezaFormat = FenbezaFormat.UNKNOWN_FORMAT; // Format to parse XML update file

      // Start loading XML fenbeza file
      try
      {
        // Load the fenbeza XML file
        log(4, "Loading XML fenbeza file ...");
        // A SAXException for malformed XML and an IOException from the stream are each wrapped by
        // the handlers at the end of this try.
        Document document = builder.parse(fileStream);
        // Analyze XML document header to determine document format
        try
        {
          fenbezaFormat = detectFormat(document);
          log(4, "XML Fenbeza Format used : "+fenbezaFormat);

          // Checked before readVersion runs, so an unrecognised format is reported without a
          // version lookup.
          if (fenbezaFormat == FenbezaFormat.UNKNOWN_FORMAT)
          {
            throw new FenbezaParseException("Unknown or unsupported XML Fenbeza format !");
          }
          
          // Need to lookup version
          version = readVersion(document);

          // A missing version attribute stops the load, even though the version is used only later
          // by the parsers.
          if (version == null)
          {
            throw new FenbezaParseException("fenbeza version not defined !");
          }
          
        } catch (PatchException e)
        {
          // Also catches the two exceptions thrown just above, since FenbezaParseException is
          // a PatchException, so they arrive wrapped a second time.
          log(5, "XML fenbeza header is incorrect : "+e.getMessage());

          throw new FenbezaParseException(" XML fenbeza header is incorrect",e);
        }
        
        
        // Start analyzing XML document content only if required by user
        if (verify == true)
        {
          try
          {
            log(4, "Need to verify XML patch ...");

            // Get the XSD stream corresponding to the XML update file format
            FileInputStream xsdFileStream = null;
            
            if (xsdStreams.containsKey(fenbezaFormat) == true)
            {
              xsdFileStream =  xsdStreams.get(fenbezaFormat);
            }

            if (xsdFileStream == null)
            {
              // Caught by the PatchException handler below and rewrapped as
              // FenbezaParseException.
              throw new PatchException("XSD fileStream not defined !");
            }
            
            log(4, "Initialize XSD component ...");

            // Load the WXS schema
            String schemaName = "http://www.w3.org/2001/XMLSchema";
            
            if (useStandardSchema == false)
            {
              schemaName = "http\\://www.w3.org/2001/XMLSchema=org.acme.foo.XSSchemaFactory";
            }
            
            SchemaFactory schemaFactory = null;
            // Schema reuse matters because newSchema reads the XSD stream to its end; a second
            // load of the same format would otherwise read an exhausted stream.
            try
            {
              Schema schema = schemas.get(xsdFileStream);
              if (schema == null)
              {
                schemaFactory = SchemaFactory.newInstance(schemaName);
                schema = schemaFactory.newSchema(new StreamSource(xsdFileStream));
                schemas.put(xsdFileStream, schema);
              }
              // Create  a  validator  based on the above schema
              Validator validator = schema.newValidator();
              // Validate the  input (DOMSource) against the schema
              try
              {
                log(4, "Do XML verification with XSD ...");
                validator.validate(new DOMSource(document));
                log(4, "XML validated");
              } catch (SAXException e)
              {
                log(5, "XML file is not compliant with XSD : "+e.getMessage());

                // Rewrapped by the catch (Exception) below and again by the PatchException
                // handler, so callers find this compliance error two causes below the exception
                // they catch.
                throw new FenbezaParseException("XML file is not compliant with XSD",e);
              }
            }
            catch (Exception e)
            {
              log(5, "Unable to initialize XSD component => XML file not verified with XSD, Exception="+e.getMessage());
            
              // Any failure while building the factory or schema also ends here, such as an
              // unsupported schema language name or an invalid XSD.
              throw new FenbezaParseException("Unable to verify XML file with XSD",e);
            }
          } catch (PatchException e)
          {
            log(5, "XML fenbeza verification FenbezaPatchException : "+e.getMessage());

            throw new FenbezaParseException(" XML fenbeza verification FenbezaPatchException",e);
          }        
        }
        
        // Start document loading and analyse
        
        try
        {
          // Format and version reach the parser already checked; each parser is built fresh per
          // call and given the loader's decoder before parsePatch runs.
          switch (fenbezaFormat)
          {
            case FORMAT_1_0:
            {
              break;
            }

            case FORMAT_1_1:
            {
              log(4, "Using FenbezaPatchFileFormat1X component to manage XML fenbeza");
              
              StrictPatchParser fenbezaFormat1X = new StrictPatchParser();
              
              // Set before parsePatch, so the parser runs with whatever decoder the loader holds
              // at this moment, null included.
              fenbezaFormat1X.decoder = this.patchContext;

              // Start loading XML fenbeza file
              fenbeZaPatch = fenbezaFormat1X.parsePatch(patcher, document, FenbezaFormat.FORMAT_1_1,version);
     
              break;
            }
            
            case FORMAT_1_2:
            {
              log(4, "Using FenbezaPatchFileFormat1_2 component to manage XML fenbeza");
              
              LenientPatchParser fenbezaFormat1_2 = new LenientPatchParser();
              
              fenbezaFormat1_2.decoder = this.patchContext;

              // Start loading XML fenbeza file
              fenbeZaPatch = fenbezaFormat1_2.parsePatch(patcher, document, FenbezaFormat.FORMAT_1_2,version);                                   
             
              break;
            }
              
            default:
            {
            }
            
           
          }
        } catch (PatchException e)
        {
          log(5, "Unable to load successfully XML fenbeza file : "+e.getMessage());

          // Parser failures reported as PatchException are wrapped here after their message is
          // logged.
          throw new FenbezaParseException("Unable to load successfully XML fenbeza file",e);
        }
      } catch (SAXException e)
      {
        // The stack trace goes to standard error in addition to the log call.
        e.printStackTrace();
        log(5, "Unable to load XML fenbeza file (SAXException) : "+e.getMessage());

        throw new FenbezaParseException("Unable to load XML fenbeza file (SAXException)",e);

      } catch (IOException e)
      {
        e.printStackTrace();
        log(5, "Unable to load XML fenbeza file (IOException) : "+e.getMessage());

        throw new FenbezaParseException("Unable to load XML fenbeza file (IOException)",e);
      }
    }
    catch (ParserConfigurationException e)
    {
      e.printStackTrace();
      log(5, "Unable to load XML fenbeza file (ParserConfigurationException) : "+e.getMessage());

      throw new FenbezaParseException("Unable to load XML fenbeza file (ParserConfigurationException)",e);
          
    }
        
    return fenbeZaPatch;
  }
  
  // ---------------------------------------------------------------------------------
  
  public final FenbezaFormat detectFormat(Document document)
  {
    // Stays UNKNOWN_FORMAT when getAttribute gives null or any value other than "1.0", "1.1" or
    // "1.2" after trimming: " 1.2 " maps to FORMAT_1_2, while "1.2.0" does not.
    FenbezaFormat multiscriptformat = FenbezaFormat.UNKNOWN_FORMAT;
    
    Element root = document.getDocumentElement();

    log(4, "XML root element:" + root.getNodeName());

    // search the "format" attribute
    String xmlFormatVersion = getAttribute(root, "format");
    log(4, "XML FENBEZA Format:" + (xmlFormatVersion != null ? xmlFormatVersion : "null"));
    
    if (xmlFormatVersion != null)
    {
      switch (xmlFormatVersion.trim())
      {
        case "1.0":
        {
          multiscriptformat = FenbezaFormat.FORMAT_1_0;
          break;
        }
        case "1.1":
        {
          multiscriptformat = FenbezaFormat.FORMAT_1_1;
          break;
        }
        case "1.2":
        {
          multiscriptformat = FenbezaFormat.FORMAT_1_2;
          break;
        }
     
    }
        
    }
    
    return multiscriptformat;
  }
  
  // ---------------------------------------------------------------------------------

  public final void log(int logMode, String message)
  {
    // Messages are dropped when patcher or its log is null; otherwise the log must be a
    // LogcatLogger, or the cast throws ClassCastException.
    if (this.patcher != null)
    {
      Logger log = patcher.log;

      if (log != null)
        ((LogcatLogger) log).log(logMode, message);
    }
  }

  /**
   * Returns the root's version attribute exactly as getAttribute gives it, without trimming, and
   * logs it; loadFenbeza treats null as a header error.
   */
  public final String readVersion(Document document)
  {
    Element root = document.getDocumentElement();

    log(4, "XML root element:" + root.getNodeName());

    String version = getAttribute(root, "version");

    log(4, "XML FENBEZA Version:" + (version != null ? version : "null"));

    return version;
  }

  
}
