/*
 * Turns an XML input stream into a PatchDescriptor. loadXmlPatch parses a DOM with external
 * entities disabled where supported, and detectFormat reads the root's format attribute. Only
 * version 2.0 is handed to a new XmlScriptParser, together with the logger. Versions 1.0, 1.0.1
 * and 1.0.2 are recognized but rejected, and an absent or unknown version is refused. detectFormat
 * does not check the root element's name, and the logger is called without null checks, so it must
 * be set before either method runs.
 */
package app.patch.script;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import com.welrotec.handsetdev.se.core.ESIMPatchScriptException;
import app.patch.core.PatchLogSink;
import app.patch.script.error.PhenotypeException;

public class XmlPatchLoader extends ScriptParserBase
{
	/**
	 * Required: both methods log through it unconditionally, so it must be non-null before use.
	 */
	public PatchLogSink logger = null;

    /**
     * Never throws for a bad version; a missing attribute or any value outside the four listed
     * gives UNKNOWN_FORMAT.
     */
    public final FormatVersion detectFormat(final Document document)
    {
    	FormatVersion           xmlFormatVersion;
    	final Element           root;

    	xmlFormatVersion = FormatVersion.UNKNOWN_FORMAT;

        root = document.getDocumentElement();
        this.logger.log(3, "XML root element:"+root.getNodeName());

        String format = this.getAttribute(root, "format");
        this.logger.log(3, "xmlFormatVersion:"+(format==null?"null":format));

        if (format!=null)
        {
        	xmlFormatVersion = FormatVersion.UNKNOWN_FORMAT;

        	// Values are trimmed first, so " 1.0.1 " maps to FORMAT_1_0_1, while 1.0.3 stays
        	// UNKNOWN_FORMAT.
        	switch (format.trim())
            {
            	case "1.0" : xmlFormatVersion = FormatVersion.FORMAT_1_0; break;
            	case "1.0.1" : xmlFormatVersion = FormatVersion.FORMAT_1_0_1; break;
            	case "1.0.2" : xmlFormatVersion = FormatVersion.FORMAT_1_0_2; break;
            	case "2.0" : xmlFormatVersion = FormatVersion.FORMAT_2_0; break;
            	default:
            		break;
            }
        }

        return xmlFormatVersion;
    }
	
	/**
	 * This function loads xml patch
	 * @param inputStream input stream to load
	 * @return patch descriptor
	 */
	public PatchDescriptor loadXmlPatch(final InputStream inputStream)
		throws ESIMPatchScriptException, IOException, ParserConfigurationException
	{
		PatchDescriptor                 patchDescriptor;
		DocumentBuilderFactory          factory;
		DocumentBuilder                 builder;
		Document                        document;
		String                          msgLog;
		FormatVersion                   xmlFormat;

		xmlFormat = FormatVersion.UNKNOWN_FORMAT;
		patchDescriptor = null;

		this.logger.log(4, "ESIMPatcherLoader::loadXMLPatch()");

		// A null stream skips all work and the method returns null without throwing, so a null
		// result can mean there was no input.
		if(inputStream!=null)
		{
			this.logger.log(4, "Initialize XML components");
	
			factory = DocumentBuilderFactory.newInstance();
			// keep external entities from being resolved
			try
			{
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (final ParserConfigurationException ignored)
			{
				// feature not supported by this parser
			}
			// A ParserConfigurationException from this call is outside every catch and reaches the
			// caller, as the signature declares.
			builder = factory.newDocumentBuilder();
	
			try
			{
				this.logger.log(4, "Loading XML patch ...");
				// A parse error becomes a ESIMPatchScriptException below; an IOException passes to the
				// caller unwrapped.
				document = builder.parse(inputStream);
	
				try
				{
	
					xmlFormat = detectFormat(document);
					msgLog = "XML Script Format used : "+xmlFormat;
					this.logger.log(4, msgLog);
				}
				catch( Exception pe )
				{
					throw new PhenotypeException( "Unable to detect XML file format", pe);
				}
	
				// Unknown versions and the 1.x family are refused with different exception types:
				// PhenotypeException here, UnsupportedFormatException below.
				if ( xmlFormat == FormatVersion.UNKNOWN_FORMAT )
				{
				    // invalid format
					throw new PhenotypeException( "Unknown or unsupported XML Script format !");
				}
				else
				{
					switch(xmlFormat)
					{
						case FORMAT_1_0:
						case FORMAT_1_0_1:
						case FORMAT_1_0_2:
							throw new UnsupportedFormatException( "XML script format 1.x is no more supported.");
						case FORMAT_2_0:
							this.logger.log(3, "Using ESIMPatcherXMLScriptFormat2X component to manage XML script");
							// A new parser for each load; it receives the same logger and returns
							// the descriptor this method hands back.
							final XmlScriptParser scriptFile2 = new XmlScriptParser();
							patchDescriptor = scriptFile2.parse(this.logger, document);
						
							break;
	
						default :
							throw new UnsupportedFormatException( "XML script format not supported !");
					}
				}
	
			}
			catch (final SAXException e)
			{
				// Lever une ESIMPatchScriptException
				msgLog = "SAXException detected : "+e.getMessage();
				// Only SAXException is caught here; it is logged at level 5 before being wrapped
				// with its cause.
				this.logger.log(5, msgLog);
				throw new ESIMPatchScriptException("Exception detected when loading XML file", e);
			}
		}

		return patchDescriptor;
	}

	/**
	 * Class constructor
	 * @param logger used to print logs
	 */
	public XmlPatchLoader(PatchLogSink logger)
	{
		// Sets the only field; no other setup happens.
		this.logger = logger;
	}
}
