/*
 * Reads, rebuilds and re-encodes a signed package. It is modelled as a two-element ASN.1 sequence:
 * the package data, then an optional signature octet string. The file constructor walks the
 * decoded tree and checks the EDP, DPO, JCI and CCI string tags. It then rebuilds the objects
 * bottom-up: update control entries, control image, update scripts, delivery package, customer
 * control image, and finally the package data. Encodings are never cached; getEncoding and getTag
 * rebuild the sequence from the fields on every call. Any ScriptException raised while parsing
 * reaches the caller as an InvalidSignatureException.
 */
package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class ExtendedDeliveryPackage implements Asn1Node {

	public final ExtendedDeliveryPackageData packageData;
	public Asn1Bytes signature;
	/**
	 * Kept and carried through clone, but toSequence never writes it, so it never appears in the
	 * encoding.
	 */
	private Asn1Bytes privateKey;
	
	public DeliveryPackage getPackageObject() {
		return packageData.deliveryPackageObject;
	}

	/**
	 * Passing both values throws. Passing neither is accepted and leaves both fields null, so the
	 * encoding then has only one element.
	 */
	public ExtendedDeliveryPackage(ExtendedDeliveryPackageData data, Asn1Bytes privateKey, Asn1Bytes signature) throws ScriptException {
		int flag = HexUtil2.ZERO;
		if (privateKey != null && signature != null) {
			throw new ScriptException("Exactly one of privateKey and signature has to be defined!");
		}
		// The data is cloned, so this package does not share the caller's object.
		this.packageData = data.clone();
		if (privateKey != null) {
			this.privateKey = privateKey.clone();
		} else if (signature != null) {
			this.signature = signature.clone();
		}
	}
	
	public ExtendedDeliveryPackage(ExtendedDeliveryPackageData data) {
		int flag = HexUtil2.ZERO;
		this.packageData = data.clone();
	}
	
	/**
	 * Builds the package from an encoded file. A missing file fails with FileNotFoundException
	 * before anything is read.
	 */
	public ExtendedDeliveryPackage(File file) throws IOException, InvalidSignatureException {
		if (!file.exists()) {
			throw new FileNotFoundException(file.getAbsolutePath() + "- File does not exist");
		}
		// Parse encoded ASN1 to create object
		Asn1Constructed deliveryPackage;
		try {
			// The canonical file is read, so relative paths and links resolve before reading.
			Asn1Bytes fileBytes = Asn1Bytes.readFile(file.getCanonicalFile());
			Asn1Node parsed = KeyHelper.decode(fileBytes, false);
			HexUtil2.requireNonNull(parsed);
			deliveryPackage = (Asn1Sequence)parsed;
			// ExtendedDeliveryPackageData EDP::= Asn1.Sequence
			Asn1Node edpNode = deliveryPackage.getElement(0);
			HexUtil2.requireNonNull(edpNode);
			Asn1Sequence extendedDelivery = (Asn1Sequence)edpNode;
			// ExtendedDeliveryPackageData Tag
			String edpTag = ((Asn1Ia5String)extendedDelivery.getElement(0)).getStringValue();
			if (!edpTag.equals("EDP")) {
				throw new ScriptException("ExtendedDeliveryPackageData Tag did not match expected value. Expected EDP, but was " + edpTag + ".");
			}
			// ExtendedDeliveryPackageData Version
			int edpVersion = ((Asn1Integer)extendedDelivery.getElement(1)).getValueLength();
			// DeliveryPackage DPO::= Asn1.Sequence
			Asn1Node dpoNode = extendedDelivery.getElement(2);
			HexUtil2.requireNonNull(dpoNode);
			Asn1Sequence deliveryPackageObject = (Asn1Sequence)dpoNode;
			// DeliveryPackage Tag
			String dpoTag = ((Asn1Ia5String)deliveryPackageObject.getElement(0)).getStringValue();
			if (!dpoTag.equals("DPO")) {
				throw new ScriptException("DeliveryPackageObject Tag did not match expected value. Expected DPO, but was " + dpoTag + ".");
			}
			// DeliveryPackage Version
			int dpVersion = ((Asn1Integer)deliveryPackageObject.getElement(1)).getValueLength();
			// JcopControlImage::= Asn.Sequence
			Asn1Node jciNode = deliveryPackageObject.getElement(2);
			HexUtil2.requireNonNull(jciNode);
			if (!(jciNode instanceof Asn1Sequence)) {
				throw new ScriptException(String.format("Element was expected to be %s but was %s", "Asn1Sequence", jciNode.getClass()));
			}
			// Control image layout: index 0 is the image data, and index 1, when present, is its
			// signature.
			Asn1Constructed jci = (Asn1Sequence)jciNode;
			// JcopControlImageData::= Asn.Sequence
			Asn1Node jciDataNode = jci.getElement(0);
			HexUtil2.requireNonNull(jciDataNode);
			if (!(jciDataNode instanceof Asn1Sequence)) {
				throw new ScriptException(String.format("Element was expected to be %s but was %s", "Asn1Sequence", jciDataNode.getClass()));
			}
			Asn1Sequence jciSeq = (Asn1Sequence)jciDataNode;
			// JCOPControlImageData Tag
			String jciTag = ((Asn1Ia5String)jciSeq.getElement(0)).getStringValue();
			if (!jciTag.equals("JCI")) {
				throw new ScriptException("JCOPControlImageData Tag did not match expected value. Expected JCI, but was " + jciTag + ".");
			}
			// JCOPControlImageData Version
			int jciVersion = ((Asn1Integer)jciSeq.getElement(1)).getValueLength();
			// UpdateControlData::= Asn1.SequenceOf OctetStrings (UpdateControlElement)
			Asn1Node updateControlNode = jciSeq.getElement(2);
			HexUtil2.requireNonNull(updateControlNode);
			if (!(updateControlNode instanceof Asn1Sequence)) {
				throw new ScriptException(String.format("Element was expected to be %s but was %s", "Asn1Sequence", updateControlNode.getClass()));
			}
			Asn1Sequence updateControlData = (Asn1Sequence)updateControlNode;
			List<?> updateControlElements = updateControlData.elements;
			
			//UpdateControlData
			List<UpdateControlEntry> element = new LinkedList<UpdateControlEntry>();
			Iterator<?> iterator = updateControlElements.iterator();
			while (iterator.hasNext()) {
				// UpdateControlElement::= Asn1.OctetString
				Asn1Node elementNode = (Asn1Node)iterator.next();
				HexUtil2.requireNonNull(elementNode);
				if (!(elementNode instanceof Asn1OctetString)) {
					throw new ScriptException(String.format("Element was expected to be %s but was %s", "Asn1OctetString", elementNode.getClass()));
				}
				Asn1OctetString updateControlElement = (Asn1OctetString)elementNode;
				// Content layout: four length-prefixed lists of 16-bit values (OS IDs, RSNs, CSNs,
				// FSNs), then a length-prefixed script index, then a length-prefixed hash. Each
				// readLengthValues call returns the offset just past its list, which becomes the
				// next call's start.
				byte[] rawBytes = updateControlElement.getTag().toByteArray();
				//OS ID
				List<Integer> OSIDs = new LinkedList<Integer>();
				int k = EncodedUpdateControlEntry.readLengthValues(rawBytes, 0, OSIDs);
				//RSN
				List<Integer> RSNs = new LinkedList<Integer>();
				k = EncodedUpdateControlEntry.readLengthValues(rawBytes, k, RSNs);
				//CSNs
				List<Integer> CSNs = new LinkedList<Integer>();
				k = EncodedUpdateControlEntry.readLengthValues(rawBytes, k, CSNs);
				//FSNs
				List<Integer> FSNs = new LinkedList<Integer>();
				k = EncodedUpdateControlEntry.readLengthValues(rawBytes, k, FSNs);
				//Script index
				int posIndex = 0;
				for (int n = rawBytes[k++] & 0xFF; n > 0; n--) {
					posIndex = posIndex << 8 | rawBytes[k++] & 0xFF;
				}
				//Media Hash
				int postHashLength = rawBytes[k] & 0xFF;
				Asn1Bytes postHash = Asn1Bytes.wrap(rawBytes).sliceFrom(k + 1);
				if (postHash.length() != postHashLength) {
					throw new ScriptException("Length of hash array does not match with length of data. Should be " + postHashLength + " but is " + postHash.length());
				}
				element.add(new EncodedUpdateControlEntry(OSIDs, RSNs, CSNs, FSNs, posIndex, postHash));			
			}
			// JCI::= Asn.Sequence
			UpdateControlData updateControlDataElement = new UpdateControlData(element);
			// Constraints are parsed only when the image data sequence has a fourth element;
			// otherwise they stay null.
			int jciExtension = jciSeq.size() > 3 ? 3 : -1;
			Constrains jciConstrains = jciExtension == -1 ? null : Constrains.fromSequence(jciSeq.getElement(jciExtension));
			JcopControlImageData jciElement = new JcopControlImageData(jciVersion, updateControlDataElement, jciConstrains);
			// A one-element image has no signature. Otherwise the content of element 1 becomes the
			// signature.
			JcopControlImage jci2 = jci.size() == 1 ? new JcopControlImage(jciElement, null) : new JcopControlImage(jciElement, jci.getElement(1).getTag());
			// DataPackage Postcards::= Asn.SequenceOf UpdateScripts (PostcardScript)
			Asn1Node updateScriptsNode = deliveryPackageObject.getElement(3);
			HexUtil2.requireNonNull(updateScriptsNode);
			Asn1Sequence updateScripts = (Asn1Sequence)updateScriptsNode;
			List<?> postcardScriptElements = updateScripts.elements;
			
			List<UpdateScript> postcardScriptElement = new LinkedList<UpdateScript>();
			for (Object object : postcardScriptElements) {
				// UpdateScript::= Asn1.Sequence
				Asn1Node scriptNode = (Asn1Node)object;
				HexUtil2.requireNonNull(scriptNode);
				Asn1Sequence updateScript = (Asn1Sequence)scriptNode;
				// PostcardScript Stage
				int ds = updateScript.getElement(0).getTag().intValue();
				Stage stage = ds == 0 ? Stage.PREFLIGHT : ds == 1 ? Stage.IMAGE : ds == 2 ? Stage.POSTFLIGHT : ds == 3 ? Stage.IMAGE_NO_RESET : Stage.IGNORE;

				// Ignored scripts are dropped without reading their name, sequence number or
				// commands. The rebuilt package therefore no longer contains them.
				if (!stage.equals(Stage.IGNORE)) {
					// PostcardScript PostcardName
					String psName = ((Asn1StringValue)updateScript.getElement(1)).getStringValue();
					// PostcardScript Sequence
					int psSequence = ((Asn1Integer)updateScript.getElement(2)).getValueLength();
					// UpdateCommands::= Asn.SequenceOf UpdateCommand (APDU)
					Asn1Sequence apduSequence = (Asn1Sequence)updateScript.getElement(3);
					// UpdateCommand::= Asn1OctetString
					List<?> asn1Elements = apduSequence.elements;
					List<String> psAPDU = new LinkedList<String>();
					for(Object o : asn1Elements) {
						Asn1Node apduElement = (Asn1Node)o;
						// Each command is kept as the hex string of its octet string content.
						// ScriptEntryList turns it back into bytes when encoding.
						psAPDU.add(HexUtil2.toHex(apduElement.getTag().toByteArray()));
					}
					// PostcardScript::= Asn.Sequence
					UpdateScript psElement = new UpdateScript(stage, psName, psSequence, psAPDU);
					postcardScriptElement.add(psElement);
				}
			}
			UpdateScripts postcardScripts = new UpdateScripts(postcardScriptElement);
			// DeliveryPackage::= Asn.Sequence
			DeliveryPackage deliverPackage = new DeliveryPackage(dpVersion, jci2, postcardScripts);

			// CustomerControlImage::= Asn.Sequence
			Asn1Node cciNode = extendedDelivery.getElement(3);
			HexUtil2.requireNonNull(cciNode);
			Asn1Sequence customerControlImage = (Asn1Sequence)cciNode;
			// CustomerControlImageData::= Asn.Sequence
			Asn1Node cciDataNode = customerControlImage.getElement(0);
			HexUtil2.requireNonNull(cciDataNode);
			Asn1Sequence customerControlImageData = (Asn1Sequence)cciDataNode;
			// CustomerControlImageData Tag
			String customerControlImageDataTag = ((Asn1Ia5String)customerControlImageData.getElement(0)).getStringValue();
			if (!customerControlImageDataTag.equals("CCI")) {
				throw new ScriptException("CustomerControlImageData Tag did not match expected value. Expected CCI, but was " + customerControlImageDataTag + ".");
			}
			// CustomerControlImageData Version
			int cciVersion = ((Asn1Integer)customerControlImageData.getElement(1)).getValueLength();
			// CustomerControlImage Hash
			Asn1Bytes cciHash = customerControlImageData.getElement(2).getTag();
			// CustomerControlImage Extensions
			int cciExtension = customerControlImageData.size() > 3 ? 3 : -1;
			// As with the image data, constraints are read only when a fourth element exists.
			Constrains cciConstrains = cciExtension == -1 ? null : Constrains.fromSequence(customerControlImageData.getElement(cciExtension));
			CustomerControlImageData ccImageData = new CustomerControlImageData(cciVersion, cciHash, cciConstrains);
			// CustomerControlImage Signature
			Asn1Bytes cciSignature = customerControlImage.getElement(1).getTag();
			CustomerControlImage ccImage = new CustomerControlImage(ccImageData, cciSignature);
			// ExtendedDeliveryPackageData::= Asn.Sequence
			ExtendedDeliveryPackageData edp = new ExtendedDeliveryPackageData(edpVersion, deliverPackage, ccImage);
			// ExtendedDeliveryPackage::= Asn.Sequence
			ExtendedDeliveryPackage extDeliveryPackage = deliveryPackage.size() == 2 ? new ExtendedDeliveryPackage(edp, null, deliveryPackage.getElement(1).getTag()) : new ExtendedDeliveryPackage(edp);
			this.packageData = extDeliveryPackage.packageData;
			Asn1Bytes extDeliveryPackagePrivateKey = extDeliveryPackage.privateKey;
			Asn1Bytes extDeliveryPackageSignature = extDeliveryPackage.signature;
			// The temporary never has a private key here, because null is passed for it. Only the
			// signature branch can apply.
			if (extDeliveryPackagePrivateKey != null) {
				this.privateKey = extDeliveryPackagePrivateKey.clone();
			} else if (extDeliveryPackageSignature != null) {
				this.signature = extDeliveryPackageSignature.clone();
			}
		}
		catch(ScriptException ex) {
			throw new InvalidSignatureException("Error while reading extended delivery package", ex);
		}
	}
	
	/**
	 * Always returns exactly 2*partLength bytes. Longer values keep their trailing, least
	 * significant bytes, and shorter ones are left-padded with zeros. With partLength 16, a
	 * 33-byte value keeps its last 32 bytes.
	 */
	public static final Asn1Bytes toFixedLength(BigInteger value, int partLength) {
		Asn1Bytes val = Asn1Bytes.fromBigInteger(value);
		if (val.length() >= 2*partLength) {
			val = val.sliceFrom(val.length() - 2*partLength);
		}
		else if (val.length() < 2*partLength) {
			// In this branch the length is below 2*partLength, so the modulo equals the length and
			// rem pads to exactly 2*partLength. For example, 30 bytes give rem 2 and a 32-byte
			// result with two leading zeros; an empty value becomes 32 zero bytes.
			int rem = 2*partLength - val.bytes.length % (2*partLength);
			byte[] data = new byte[val.bytes.length + rem];
			System.arraycopy(val.bytes, 0, data, data.length - val.bytes.length, val.bytes.length);
			Arrays.fill(data, 0, data.length - val.bytes.length, (byte)0);
			val = new Asn1Bytes(data);
		}
		return val;
	}
	
	/**
	 * Fixes the output at 32 bytes.
	 */
	public static final Asn1Bytes toDefaultLength(BigInteger value) {
		return toFixedLength(value, 16);
	}
	
	/**
	 * The signature is appended only when set, so an unsigned package encodes as a one-element
	 * sequence.
	 */
	private final Asn1Sequence toSequence() {
		List<Object> sequence = new LinkedList<Object>();
		sequence.add(packageData);
		if (signature != null) {
			sequence.add(new Asn1OctetString(signature));
		}
		return new Asn1Sequence(sequence);
	}
	
	@Override
	public final Asn1Bytes getEncoding() {
		return toSequence().getEncoding();
	}
	
	@Override
	public final Asn1Bytes getTag() {
		// Returns the sequence's content rather than its full encoding.
		return toSequence().value;
	}
	
	@Override
	public final Asn1Node copy() {
		return clone();
	}

	@Override
	public final String formatHeader(int indent) {
		String spaces = Strings.repeat(' ', indent);
		StringBuilder sb = new StringBuilder();
		sb.append(spaces);
		sb.append("ExtendedDeliveryPackage \n");
		sb.append(packageData.formatHeader(indent + 2));
		sb.append("\n");
		sb.append(spaces);
		// String concatenation prints "null" when there is no signature.
		sb.append("  Signature" + " [" + signature + "]\n");
		sb.append(spaces);
		sb.append("End of ExtendedDeliveryPackage");
		return sb.toString();
	}

	public final String toString() {
		return formatHeader(0);
	}
	
	@Override
	public final ExtendedDeliveryPackage clone() {
		try	{
			// Goes through the checking constructor, which clones the data and whichever of key or
			// signature is set.
			return new ExtendedDeliveryPackage(this.packageData, this.privateKey, this.signature);
		}
		catch(ScriptException e) {
			// Cannot occur: at most one of {privateKey, signature} is ever set
		}
		return null;
	}
}
