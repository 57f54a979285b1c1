package com.welrotec.handsetdev.se.fenbeza;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Parses a fenbeza XML stream and checks the root element and its "format" attribute. It then
 * passes the document to the reader for that format.
 */
public class FenbezaFileLoader extends AbstractFenbezaPatchXmlFileFormat
{
	private IFenbezaLogger _fenbezaLogger = null;
	private IFenbezaSystemCall _fenbezaSystemCall = null;
	
	public FenbezaFileLoader( IFenbezaLogger fenbezaLogger )
	{
		_fenbezaLogger = fenbezaLogger;
	}
	
	public void setFenbezaSystemCall( IFenbezaSystemCall fenbezaSystemCall )
	{
		_fenbezaSystemCall = fenbezaSystemCall;
	}
	
	/**
	 * Only format 2.0 returns a result. Every other path throws a FenbezaException subtype,
	 * and parser exceptions are wrapped as FenbezaFileFormatException with the cause kept.
	 */
	public IFenbeza load( InputStream inputStreamFenbezaPatchFile ) throws FenbezaException
	{
		// A null stream is rejected before any parser is created.
		if( inputStreamFenbezaPatchFile == null )
		{
			throw new FenbezaFileNotFoundException( "InputStream for loading fenbeza is null !" );
		}
		
		logMessage( 3, "Initialize XML components" );
		try
		{
			javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
			// If the parser rejects either feature, loading goes on with the parser's default
			// entity handling.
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
			DocumentBuilder builder = factory.newDocumentBuilder();
			FenbezaFileFormat fenbezaFileFormat = FenbezaFileFormat.UNKNOWN_FORMAT;

			try
			{
				logMessage( 4, "Loading XML fenbeza file ..." );
				Document document = builder.parse( inputStreamFenbezaPatchFile );
				
				// Every FenbezaException from the header check is logged and rewrapped with
				// the first one as its cause. This includes the unknown-format exception thrown
				// just below.
				try
				{
					fenbezaFileFormat = extractFenbezaFileFormat( document );
					logMessage( 3, "XML Fenbeza Format used : " + fenbezaFileFormat );
					
					if( fenbezaFileFormat == FenbezaFileFormat.UNKNOWN_FORMAT )
					{
						throw new FenbezaFileFormatException( "Unknown or unsupported XML Fenbeza format !" );
					}
				}
				catch( FenbezaException fenbezaPatchException )
				{
					logMessage( 5, "XML fenbeza header is incorrect : " + fenbezaPatchException.getMessage() );
					throw new FenbezaFileFormatException( " XML fenbeza header is incorrect", fenbezaPatchException );
				}
				
				try
				{
					// Formats 1.0 to 1.2 are recognised only so they can be rejected with a
					// message naming the version.
					switch( fenbezaFileFormat )
					{
						case FORMAT_1_0:
						{
							// NOT SUPPORTED ANYMORE !
							throw new FenbezaFileFormatException( "Fenbeza format 1.0 is no more supported." );
						}
						
						case FORMAT_1_1:
						{
							// NOT SUPPORTED ANYMORE !
							throw new FenbezaFileFormatException( "Fenbeza format 1.1 is no more supported." );
						}
						
						case FORMAT_1_2:
						{
							// NOT SUPPORTED ANYMORE !
							throw new FenbezaFileFormatException( "Fenbeza format 1.2 is no more supported." );
						}

						case FORMAT_2_0:
						{
							logMessage( 3, "Using FenbezaFileFormat2_0 component to manage XML fenbeza" );
							FenbezaFileFormat2_0 xmlFenbezaFormat = new FenbezaFileFormat2_0();
							// Passed on as it stands, so it is null when setFenbezaSystemCall
							// was never called.
							xmlFenbezaFormat.setFenbezaSystemCall( _fenbezaSystemCall );
							return xmlFenbezaFormat.extractXmlFenbeza( _fenbezaLogger, document, FenbezaFileFormat.FORMAT_2_0 );
						}
						
						default:
						{
							throw new FenbezaFileFormatException( "Fenbeza format not supported" );
						}
						
					}
				}
				catch( FenbezaException fenbezaException )
				{
					// Exceptions from the switch or the 2.0 reader are logged, then rethrown
					// unchanged.
					logMessage( 5, "Unable to parse XML fenbeza : " + fenbezaException.getMessage() );
					throw fenbezaException;
				}
			}
			catch( SAXException saxException )
			{
				printExceptionStackTrace( saxException );
				logMessage( 5, "Unable to load and parse XML fenbeza file (SAXException : " + saxException.getMessage() + ")" );
				throw new FenbezaFileFormatException( "Unable to load and parse XML fenbeza file (SAXException)", saxException );
			}
			catch( IOException iOException )
			{
				printExceptionStackTrace( iOException );
				logMessage( 5, "Unable to load and parse XML fenbeza file (IOException : " + iOException.getMessage() + ")" );
				throw new FenbezaFileFormatException( "Unable to load and parse XML fenbeza file (IOException)", iOException );
			}
		}
		catch( ParserConfigurationException parserConfigurationException )
		{
			printExceptionStackTrace( parserConfigurationException );
			logMessage( 5, "Unable to load and parse XML fenbeza file (ParserConfigurationException : " + parserConfigurationException.getMessage() + ")" );
			throw new FenbezaFileFormatException( "Unable to load and parse XML fenbeza file (ParserConfigurationException)", parserConfigurationException );
		}
	}
	
	/**
	 * The root must be named exactly "GTOFenbeZa", or this throws. A missing "format"
	 * attribute returns UNKNOWN_FORMAT, which load then rejects.
	 */
	private FenbezaFileFormat extractFenbezaFileFormat( Document document ) throws FenbezaFileFormatException
	{
		String xmlFileFormat = null;
		FenbezaFileFormat fenbezaFileFormat = FenbezaFileFormat.UNKNOWN_FORMAT;
		
		Element xmlRootElement = document.getDocumentElement();
		
		logMessage( 2, "XML root element:" + xmlRootElement.getNodeName() );
		
		if( !xmlRootElement.getNodeName().contentEquals( "GTOFenbeZa" ) )
		{
			throw new FenbezaFileFormatException( "fenbeza version not defined !" );
		}
		
		xmlFileFormat = getNodeAttribute( xmlRootElement, "format" );
		logMessage( 3, "XML FENBEZA Format:" + (xmlFileFormat != null ? xmlFileFormat : "null" ) );
		
		if( xmlFileFormat != null )
		{
			fenbezaFileFormat = FenbezaFileFormatHelper.getFenbezaFileFormat( xmlFileFormat );
		}
		
		return fenbezaFileFormat;
	}
	
	
	private void printExceptionStackTrace( Exception exception )
	{
	}

	
	/**
	 * Without a logger, messages are dropped, so a null logger is accepted.
	 */
	private void logMessage( int logLevel, String message )
	{
		if( _fenbezaLogger != null )
		{
			_fenbezaLogger.write( logLevel, message );
		}
	}
}
