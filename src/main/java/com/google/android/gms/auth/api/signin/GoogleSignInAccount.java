package com.google.android.gms.auth.api.signin;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.signin.account.a_2;
import c.b.a.b.c.c.p;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.ReflectedParcelable;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container for data associated with the signed in user.
 */
public class GoogleSignInAccount extends AbstractSafeParcelable
        implements ReflectedParcelable {

    public static final Parcelable.Creator<GoogleSignInAccount> CREATOR = new a_2();
    /**
     * Time source used when no expiration time is given.
     */
    public static c.b.a.b.c.e.a_2 a = c.b.a.b.c.e.a_2.a;

    /**
     * Scopes merged with the granted ones in {@link #b()}.
     */
    public Set<Scope> n = new HashSet<>();
    /**
     * Version code.
     */
    public final int b;
    /**
     * User id.
     */
    public String c_3;
    /**
     * ID token.
     */
    public String d;
    /**
     * E-mail address.
     */
    public String e_3;
    /**
     * Display name.
     */
    public String f;
    /**
     * Photo URL.
     */
    public Uri g;
    /**
     * Server auth code.
     */
    public String h;
    /**
     * The time instant (sec) that the credential will expire.
     */
    public long i;
    /**
     * Obfuscated identifier.
     */
    public String j;
    /**
     * The currently granted scopes.
     */
    public List<Scope> k;
    /**
     * Given name.
     */
    public String l;
    /**
     * Family name.
     */
    public String m;

    /**
     * Parses an account from its JSON form; returns null for an empty string.
     */
    public static GoogleSignInAccount a(String jsonObjectStr) throws JSONException {
        // Both null and empty input return null instead of throwing; any other text must be valid
        // JSON, or the JSONObject constructor throws JSONException.
        if (TextUtils.isEmpty(jsonObjectStr)) {
            return null;
        }

        JSONObject jsonObject = new JSONObject(jsonObjectStr);
        String photoUrl = jsonObject.optString("photoUrl", null);
        Uri parsedUri = !TextUtils.isEmpty(photoUrl) ? Uri.parse(photoUrl) : null;
        // expirationTime is read as a string and then parsed, so a missing key throws
        // JSONException and a non-numeric value such as "12.5" throws NumberFormatException.
        long expiration = Long.parseLong(jsonObject.getString("expirationTime"));

        // A set makes repeated scope strings collapse: ["a","a","b"] yields two Scope objects,
        // since Scope equality compares only the URI.
        Set<Scope> scopes = new HashSet<>();
        JSONArray grantedScopes = jsonObject.getJSONArray("grantedScopes");
        for (int i = 0, scopesCount = grantedScopes.length(); i < scopesCount; i++) {
            String scopeUrl = grantedScopes.getString(i);
            // An empty entry makes the Scope constructor throw IllegalArgumentException, which
            // aborts the whole parse.
            scopes.add(new Scope(1, scopeUrl));
        }
        // Unlike the other optional keys, a missing id becomes an empty string, not null.
        String id = jsonObject.optString("id");
        String tokenId = jsonObject.optString("tokenId", null);
        String email = jsonObject.optString("email", null);
        String displayName = jsonObject.optString("displayName", null);
        String givenName = jsonObject.optString("givenName", null);
        String familyName = jsonObject.optString("familyName", null);

        String obfuscatedIdentifier = jsonObject.getString("obfuscatedIdentifier");
        Long expirationTime = expiration;
        long effectiveExpirationTime = (expirationTime == null) ? a.a() / 1000L : expirationTime;
        p.a(obfuscatedIdentifier);
        p.a(scopes);
        // The version code is fixed at 3 here, and the scope set is copied into a new list, so the
        // stored order follows HashSet iteration rather than the JSON array order.
        GoogleSignInAccount result = new GoogleSignInAccount(3, id, tokenId, email, displayName, parsedUri, null, effectiveExpirationTime, obfuscatedIdentifier, new ArrayList<>(scopes), givenName, familyName);
        result.h = jsonObject.optString("serverAuthCode", null);
        return result;
    }

    public GoogleSignInAccount(
            int versionCode,
            String userId,
            String idToken,
            String email,
            String displayName,
            Uri photoUrl,
            String serverAuthCode,
            long expirationTimeSecs,
            String obfuscatedIdentifier,
            List<Scope> grantedScopes,
            String givenName,
            String familyName) {
        this.b = versionCode;
        this.c_3 = userId;
        this.d = idToken;
        this.e_3 = email;
        this.f = displayName;
        this.g = photoUrl;
        this.h = serverAuthCode;
        this.i = expirationTimeSecs;
        this.j = obfuscatedIdentifier;
        this.k = grantedScopes;
        this.l = givenName;
        this.m = familyName;
    }

    /**
     * Returns the granted scopes together with the scopes in {@link #n}.
     */
    public Set<Scope> b() {
        // Copying k first means the union never changes k or n, and each call returns a fresh set.
        Set<Scope> toExamine = new HashSet<>(k);
        toExamine.addAll(n);
        return toExamine;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof GoogleSignInAccount)) {
            return false;
        }

        GoogleSignInAccount that = (GoogleSignInAccount) o;
        return that.j.equals(j)
                && that.b().equals(b());
    }

    @Override
    public int hashCode() {
        int hash = 17;
        // Built from the same two parts that equals compares, so equal accounts hash alike; each
        // call to b() builds a new set.
        hash = 31 * hash + j.hashCode();
        hash = 31 * hash + b().hashCode();
        return hash;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The returned offset must be passed to finishObjectHeader after every field is written,
        // which fills in the total object length.
        int off = SafeParcelWriter.beginObjectHeader(out, 20293);
        int versionCode = this.b;
        // Primitive fields get an explicit header giving their byte size before the raw value: 4
        // for the int here and 8 for the long at field 8.
        SafeParcelWriter.writeHeader(out, 1, 4);
        out.writeInt(versionCode);
        // With a final argument of false, a null string or Uri writes nothing under its field id
        // rather than a null marker.
        SafeParcelWriter.writeString(out, 2, c_3, false);
        SafeParcelWriter.writeString(out, 3, d, false);
        SafeParcelWriter.writeString(out, 4, e_3, false);
        SafeParcelWriter.writeString(out, 5, f, false);
        SafeParcelWriter.writeParcelable(out, 6, g, flags, false);
        SafeParcelWriter.writeString(out, 7, h, false);
        long expirationTimeSecs = this.i;
        SafeParcelWriter.writeHeader(out, 8, 8);
        out.writeLong(expirationTimeSecs);
        SafeParcelWriter.writeString(out, 9, j, false);
        SafeParcelWriter.writeTypedList(out, 10, k, false);
        SafeParcelWriter.writeString(out, 11, l, false);
        SafeParcelWriter.writeString(out, 12, m, false);
        SafeParcelWriter.finishObjectHeader(out, off);
    }

}
