/*
 * Rebuilds a GoogleSignInAccount from a Parcel in the SafeParcel layout. createFromParcel reads
 * the header to find where the object ends. It then loops over tagged fields up to that position,
 * storing each known field id and skipping unknown ones. Finally it checks the end position with
 * finishHeader and passes all collected values to the GoogleSignInAccount constructor. Fields that
 * are absent from the parcel keep their null or zero defaults.
 */
package app.signin.account;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import app.common.safeparcel.SafeParcelReader;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

public final class GoogleSignInAccountCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		// end is the absolute parcel position after the last field, so the loop below stops
		// exactly at this object's end.
		int end = SafeParcelReader.readHeader(parcel);
		int versionCode = 0;
		String id = null;
		String tokenId = null;
		String email = null;
		String displayName = null;
		Uri photoUrl = null;
		String serverAuthCode = null;
		long expirationTime = 0;
		String familyName = null;
		String givenName = null;
		ArrayList grantedScopes = null;
		String clientId = null;

		while (parcel.dataPosition() < end) {
			int dataPosition = parcel.readInt();

			// The low 16 bits of the field header hold the field id, so a header of 0x00040002
			// selects case 2 and reads the id string. The full header is still passed to each
			// reader call.
			switch (65535&dataPosition) {
				case 1:
					// The declared field size is checked against 4 bytes before the raw int is
					// read.
					SafeParcelReader.validateSize(parcel, dataPosition, 4);
					versionCode = parcel.readInt();

					break;
				case 2:
					id = SafeParcelReader.readString(parcel, dataPosition);
					break;
				case 3:
					tokenId = SafeParcelReader.readString(parcel, dataPosition);
					break;
				case 4:
					email = SafeParcelReader.readString(parcel, dataPosition);
					break;
				case 5:
					displayName = SafeParcelReader.readString(parcel, dataPosition);
					break;
				case 6: 
					photoUrl = SafeParcelReader.readParcelable(parcel, dataPosition, Uri.CREATOR);
					break;
				case 7:
					serverAuthCode = SafeParcelReader.readString(parcel, dataPosition);
					break;
				case 8:
					// A long field is checked against a size of 8 bytes.
					SafeParcelReader.validateSize(parcel, dataPosition, 8);
					expirationTime = parcel.readLong();
					break;
				case 9:
					familyName = SafeParcelReader.readString(parcel, dataPosition);
					break;
				case 10:
					grantedScopes = SafeParcelReader.readParcelableList(parcel, dataPosition, Scope.CREATOR);
					break;
				case 11:
					givenName = SafeParcelReader.readString(parcel, dataPosition);
					break;
				case 12:
					clientId = SafeParcelReader.readString(parcel, dataPosition);
					break;
				// Skipping unknown ids lets parcels with extra fields still decode the fields
				// listed here.
				default: 
					SafeParcelReader.skipUnknown(parcel, dataPosition);
					break;

			}

		  }

		SafeParcelReader.finishHeader(parcel, end);
		// The arguments follow field ids 1 to 12 in order, so a new field must be added both to
		// the switch and to this argument list.
		GoogleSignInAccount account = new GoogleSignInAccount(versionCode, id, tokenId, email, displayName, photoUrl, serverAuthCode, expirationTime, familyName, grantedScopes, givenName, clientId);
		return account;

	}


	@Override
	public final Object[] newArray(int size) {
		// The array has the concrete GoogleSignInAccount type, so callers can cast it to
		// GoogleSignInAccount[].
		return new GoogleSignInAccount[size]; 
	}


}
