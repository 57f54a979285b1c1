/*
 * Turns an XML input stream into a FenbezaDocument. loadFenbeza builds a DOM with external
 * entities disabled where the parser allows it, then asks detectFormat for the version. Only for
 * format 2.0 does it hand the DOM to a new FenbezaParser, together with the logger and
 * scriptSettings. detectFormat requires the root element GTOFenbeZa and maps its format attribute
 * to a FormatVersion. Versions 1.0, 1.1 and 1.2 are recognized but rejected. Parsing and format
 * failures are logged at level 5 before being thrown, and each use of the optional logger is
 * null-checked.
 */
package app.fenbeza;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import app.talvato.LogDelegate;

/**
 * Loads a fenbeza XML stream and hands version 2.0 documents to FenbezaParser; older
 * versions are rejected.
 */
public class FenbezaXmlLoader extends XmlHelper
{
	/**
	 * Optional; every use in this class checks it for null, so a null logger just silences
	 * logging.
	 */
	public LogDelegate logger = null;
	/**
	 * Not set by the constructor; whatever the caller assigns is copied into
	 * FenbezaParser.systemCall for 2.0 documents.
	 */
	public SystemCallComponent scriptSettings = null;
	
	/**
	 * Throws only for a wrong root element; a missing or unrecognized format attribute gives
	 * UNKNOWN_FORMAT instead, leaving the rejection to the caller.
	 */
	public final FormatVersion detectFormat( Document document )
	throws ParseFormatException
	{
		FormatVersion fenbezaFormatVersion = FormatVersion.UNKNOWN_FORMAT;
		
		Element root = document.getDocumentElement();
		
		// Verify XML root element
		String logMessage = "XML root element:" + root.getNodeName();
		if (logger != null) {
			logger.log(2, logMessage);
		}
		
		// The match is exact and case-sensitive, so a root named gtofenbeza is rejected.
		if ( ! root.getNodeName().contentEquals("GTOFenbeZa") )
			throw new ParseFormatException("fenbeza version not defined !");
		
		
		// getAttribute is inherited from XmlHelper; a null result here leaves the version at
		// UNKNOWN_FORMAT.
		String format = getAttribute(root, "format");
		
		logMessage = "XML FENBEZA Format:" + (format ==null ? "null" : format);
		if (logger != null) {
			logger.log(3, logMessage);
		}
		
		if ( format != null )
		{
			fenbezaFormatVersion = FormatVersion.UNKNOWN_FORMAT;
			
			// Trimming lets a value of " 2.0 " match, but values such as 2 or 2.00 fall to default
			// and stay UNKNOWN_FORMAT.
			switch(format.trim())
			{
				case "1.0" :
					fenbezaFormatVersion = FormatVersion.FORMAT_1_0;
					break;
				case "1.1" :
					fenbezaFormatVersion = FormatVersion.FORMAT_1_1;
					break;
				case "1.2" :
					fenbezaFormatVersion = FormatVersion.FORMAT_1_2;
					break;
				case "2.0" :
					fenbezaFormatVersion = FormatVersion.FORMAT_2_0;
					break;
				default :
					break;
			}
		}
		
		return fenbezaFormatVersion;
	}
	
	public FenbezaDocument loadFenbeza(InputStream inputStream)
    throws ParseException
	{
		FenbezaDocument        fenbezaDocument;
		DocumentBuilderFactory          factory;
		DocumentBuilder                 builder;
		Document                        document;
		String                     msgLog;
		FormatVersion                   xmlFormat;
		
		xmlFormat = FormatVersion.UNKNOWN_FORMAT;
		
		fenbezaDocument = null;
		
		// Checked before any try block, so this InputException reaches the caller without being
		// logged or wrapped.
		if ( inputStream == null )
		{
			throw new InputException("InputStream for loading fenbeza is null !");
		}
		
		if (logger != null) {
			logger.log(3, "Initialize XML components");
		}

		try
	    {
			factory = DocumentBuilderFactory.newInstance();
			// keep external entities from being resolved
			try
			{
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException ignored)
			{
				// feature not supported by this parser
			}
			builder = factory.newDocumentBuilder();
			
			try
			{
				if (logger != null) {
					logger.log(4, "Loading XML fenbeza file ...");
				}

				// SAX and I/O failures from this call are caught below and rethrown as
				// ParseFormatException with the original as cause.
				document = builder.parse(inputStream);
				
				try
				{
					// check fenbeza format version
					xmlFormat = detectFormat( document );
					
					msgLog = "XML Fenbeza Format used : "+xmlFormat;
					if (logger != null) {
						logger.log(3, msgLog);
					}
						
					// An UNKNOWN_FORMAT result is turned into an exception here, so nothing past
					// this block ever sees that value.
					if ( xmlFormat == FormatVersion.UNKNOWN_FORMAT )
						throw new ParseFormatException("Unknown or unsupported XML Fenbeza format !");
				}
				catch ( ParseException pe )
				{
					msgLog = "XML fenbeza header is incorrect : "+pe.getMessage();
					if (logger != null) {
						logger.log(5, msgLog);
					}
					// Whatever failed in the header check, the caller receives a
					// ParseFormatException that keeps the original exception as its cause.
					throw new ParseFormatException(" XML fenbeza header is incorrect" ,pe);
				}
				
				
				try
				{
					// format detected
					
					switch(xmlFormat)
					{
						// The 1.x versions are detected only so they can be rejected with a
						// version-specific message; default catches any FormatVersion value not
						// listed.
						case FORMAT_1_0 :
						throw new ParseFormatException("Fenbeza format 1.0 is no more supported.");
						
						case FORMAT_1_1 :
						throw new ParseFormatException("Fenbeza format 1.1 is no more supported.");
						
						case FORMAT_1_2 :
						throw new ParseFormatException("Fenbeza format 1.2 is no more supported.");
						
						case FORMAT_2_0 :
							{
								// Parse document
								if (logger != null) {
									logger.log(3, "Using FenbezaFileFormat2_0 component to manage XML fenbeza");
								}
								// A fresh parser per load, so no parser state carries over between
								// documents.
								final FenbezaParser parser = new FenbezaParser();
								parser.systemCall = this.scriptSettings;
								// The logger is passed along as is, possibly null; the parser's
								// result becomes this method's return value.
								fenbezaDocument = parser.parse(this.logger, document, FormatVersion.FORMAT_2_0);
							}
							break;
						
						default :
							throw new ParseFormatException("Fenbeza format not supported");
					}
				}
				catch ( ParseException pe )
				{
					msgLog = "Unable to parse XML fenbeza : "+pe.getMessage();
					if (logger != null) {
						logger.log(5, msgLog);
					}
					// Rethrown unchanged after logging, so callers see the parser's own exception
					// type.
					throw pe;
				}
			}
			catch (SAXException e)
			{
				// The SAX, I/O and configuration branches share one pattern: log the message, then
				// wrap it in ParseFormatException with the cause kept.
				msgLog = "Unable to load and parse XML fenbeza file (SAXException : "+e.getMessage()+")";
				if (logger != null) {
					logger.log(5, msgLog);
				}
				throw new ParseFormatException("Unable to load and parse XML fenbeza file (SAXException)",e);
			}
			catch (IOException e)
			{
				msgLog = "Unable to load and parse XML fenbeza file (IOException : "+e.getMessage()+")";
				if (logger != null) {
					logger.log(5, msgLog);
				}
				throw new ParseFormatException("Unable to load and parse XML fenbeza file (IOException)",e);
			}
	    }
		catch (ParserConfigurationException pce)
	    {
			msgLog = "Unable to load and parse XML fenbeza file (ParserConfigurationException : "
					+ pce.getMessage() + ")";
			if (logger != null) {
				logger.log(5, msgLog);
			}
			throw new ParseFormatException("Unable to load and parse XML fenbeza file (ParserConfigurationException)",pce);
	    }
		
		// This is only reached after a 2.0 parse, so it holds whatever FenbezaParser returned.
		return fenbezaDocument;
	}
	
	/**
	 * Only the logger is set here; scriptSettings stays null until the caller assigns it.
	 */
	public FenbezaXmlLoader(LogDelegate logger)
	{
		// save logging delegate
		this.logger = logger;
	}
}
