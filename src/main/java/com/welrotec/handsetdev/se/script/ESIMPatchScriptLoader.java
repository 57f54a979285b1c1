/*
 * Parses an XML stream into a DOM document, reads the root element's format attribute, and passes
 * the document to the parser for that format, which builds the returned ESIMPatchScript. Only
 * format 2.0 gives a result. 1.x and unknown formats throw. The logger from the constructor is
 * used on every call, so it must be non-null before loadXMLPatch runs.
 */
package com.welrotec.handsetdev.se.script;

import com.welrotec.handsetdev.se.core.ESIMPatchScriptException;
import com.welrotec.handsetdev.se.core.ILogPatcher;
import com.welrotec.handsetdev.se.script.extension.ESIMXMLPatchScriptInvalidFileException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ESIMPatchScriptLoader extends AbstractESIMPatcherXMLScriptFormat
{

	// Private attributes ...
	private ILogPatcher _logPatcher = null;

	/*
	 * Constructor ...
	 */
	public ESIMPatchScriptLoader( ILogPatcher logPatcher )
	{
		// Not checked for null; loadXMLPatch uses it in its first statement, so a null logger
		// causes a NullPointerException there.
		_logPatcher = logPatcher;
	}

	/*
	 * loadXMLPatch() ...
	 */
	public ESIMPatchScript loadXMLPatch( InputStream inputStreamXML ) throws ESIMPatchScriptException, IOException, ParserConfigurationException
	{
		// Returns null for a null stream, where FenbezaFileLoader throws instead. SAXException
		// is wrapped. IOException from parse and ParserConfigurationException from
		// newDocumentBuilder reach the caller unwrapped.
		ESIMPatchScript eSIMPatchScript = null;

		_logPatcher.writeInfo( "ESIMPatcherLoader::loadXMLPatch()" );

		if( inputStreamXML != null )
		{
			_logPatcher.writeInfo( "Initialize XML components" );
			javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
			// Turning off both external-entity features stops the parser from loading outside
			// content named in the document; a parser that rejects these features is still used,
			// with its defaults.
			try
			{
				// Do not resolve external entities ...
				factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
				factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			}
			catch( ParserConfigurationException featureException )
			{
				// Features not supported by this parser ...
			}
			// A ParserConfigurationException from here is not caught and reaches the caller, as
			// the throws clause declares.
			DocumentBuilder builder = factory.newDocumentBuilder();

			ESIMPatchScriptFileFormat esimPatchScriptFileFormat = ESIMPatchScriptFileFormat.UNKNOWN_FORMAT;

			try
			{
				_logPatcher.writeInfo( "Loading XML patch ..." );
				// An IOException from parse is not caught in this method; a SAXException is caught
				// below and wrapped.
				Document document = builder.parse( inputStreamXML );

				try
				{
					esimPatchScriptFileFormat = extractFileFormat( document );
					_logPatcher.writeInfo( "XML Script Format used : " + esimPatchScriptFileFormat );

				}
				catch( Exception exception )
				{
					// Any exception from extractFileFormat, including runtime ones, is wrapped
					// with the original kept as the cause.
					throw new ESIMXMLPatchScriptInvalidFileException( "Unable to detect XML file format", exception );
				}

				// A missing format attribute and an unmatched format string both end here, since
				// extractFileFormat returns UNKNOWN_FORMAT for both.
				if( esimPatchScriptFileFormat == ESIMPatchScriptFileFormat.UNKNOWN_FORMAT )
				{
					throw new ESIMXMLPatchScriptInvalidFileException( "Unknown or unsupported XML Script format !" );
				}

				// OK - Just create correct parser for managing file format ...
				switch( esimPatchScriptFileFormat )
				{
				// All three 1.x values share one case that throws, so no 1.x document reaches a
				// parser.
				case FORMAT_1_0:
				case FORMAT_1_0_1:
				case FORMAT_1_0_2:
				{
					// NOT SUPPORTED ANYMORE !
					throw new ESIMXMLPatchScriptUnsupportedFileFormatException( "XML script format 1.x is no more supported." );
				}

				case FORMAT_2_0:
				{
					_logPatcher.writeDebug( "Using ESIMPatcherXMLScriptFormat2X component to manage XML script" );
					ESIMPatcherXMLScriptFormat2X eSIMPatcherXMLScriptFormat2X = new ESIMPatcherXMLScriptFormat2X();
					// The 2.0 parser gets the same logger and the whole document, and its result
					// becomes the return value.
					eSIMPatchScript = eSIMPatcherXMLScriptFormat2X.extractScript( _logPatcher, document );		
					break;
				}

				// Reached only by enum values not listed above, because UNKNOWN_FORMAT is rejected
				// before the switch.
				default:
				{
					// Secu ...
					throw new ESIMXMLPatchScriptUnsupportedFileFormatException( "XML script format not supported !" );
				}
				}

			}
			catch( SAXException saxException )
			{
				// The SAX message is logged as a warning, and the exception is kept as the cause
				// of the rethrown one.
				_logPatcher.writeWarning( "SAXException detected : " + saxException.getMessage() );
				throw new ESIMPatchScriptException( "Exception detected when loading XML file", saxException );
			}
		}

		// Null when the input stream was null; otherwise execution reaches here only after the 2.0
		// branch has set the script.
		return eSIMPatchScript;
	}


	/*
	 * extractFileFormat() : returns file format ...
	 */
	private ESIMPatchScriptFileFormat extractFileFormat( Document document )
	{
		ESIMPatchScriptFileFormat esimPatchScriptFileFormat = ESIMPatchScriptFileFormat.UNKNOWN_FORMAT;

		// Retrieve root element ...
		Element xmlRootElement = document.getDocumentElement();

		// Unlike the fenbeza loader, this method only logs the root element's name and never
		// checks it, so any root with a recognized format attribute is accepted.
		_logPatcher.writeDebug( "XML root element:" + xmlRootElement.getNodeName() );

		// Extract XML patch file format ...
		String xmlFormatVersion = getNodeAttribute( xmlRootElement, "format" );
		_logPatcher.writeDebug( "xmlFormatVersion:" + (xmlFormatVersion != null ? xmlFormatVersion : "null" ) );


		// A null attribute value stays UNKNOWN_FORMAT rather than going to the helper, which would
		// throw on trim().
		if( xmlFormatVersion != null )
		{
			esimPatchScriptFileFormat = ESIMPatchScriptFileFormatHelper.getESIMPatchScriptFileFormat( xmlFormatVersion );
		}

		return esimPatchScriptFileFormat;
	}


}
