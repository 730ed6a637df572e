/*
 * Signs each POST with a MAC Authorization header before handing it to RemoteClient.
 * performRemoteCall encodes the params as a form entity, hashes that text with SHA-256, and builds
 * a nonce from server time plus random bits. It then feeds nonce, method, path, host, port and
 * body hash to computeRequestMac, which returns a Base64 HMAC-SHA256 under the key built in the
 * constructor. The access token, nonce, body hash and MAC all go into one header.
 */
package ata.squid.core.clients;

import android.util.Base64;

import ata.squid.core.application.SquidApplication;
import ata.squid.core.stores.AccountStore;

import com.google.common.io.CharStreams;
import com.google.common.primitives.Bytes;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.json.JSONObject;

public class RemoteOAuthClient extends RemoteClient {
    // Source of the random part of each request nonce
    private SecureRandom random = new SecureRandom();

    /**
     * Built once from the MAC key's UTF-8 bytes; every call to computeRequestMac initialises a new
     * Mac instance with it.
     */
    private SecretKey secretKey;

    /**
     * Sent as the id field of every Authorization header.
     */
    public String accessToken;

    public RemoteOAuthClient(String serverURL, String accessToken, String macKey, SecurityLevel level) {
        super(serverURL, level);

        try {
            this.secretKey = new SecretKeySpec(macKey.getBytes("utf-8"), "HmacSHA256");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this only turns the checked exception
            // into an unchecked one.
            throw new RuntimeException(e);
        }
        this.accessToken = accessToken;
    }

    @Override
    public void performRemoteCall(String path, @Nullable final Map<String, ? extends Object> params, @Nullable Map<String, String> headers,
                                     final Callback<JSONObject> callback) {
        // A caller-supplied map gets the Authorization header added in place.
        if (headers == null) headers = new HashMap<String, String>();

        UrlEncodedFormEntity entity;

        String nonce;
        String bodyHash;
        String mac;

        try {
            entity = convertParams(params);
            nonce = generateNonce();
            // The hash must cover the exact bytes sent, so it is taken from the encoded entity
            // itself, and that same entity object is passed on below.
            String bodyString = CharStreams.toString(new InputStreamReader(entity.getContent()));
            bodyHash = computeBodyHash(bodyString);
            // The method is always "POST". The port string follows the inherited secure flag:
            // "443" when set, "80" otherwise.
            mac = computeRequestMac(secure ? "443" : "80", "POST", path, nonce, bodyHash);
        } catch (UnsupportedEncodingException e) {
            // On any signing failure the request is not sent, and the callback, if present, gets a
            // generic failure.
            if (callback != null) callback.onFailure(new Failure("Internal error.", e));
            return;
        } catch (GeneralSecurityException e) {
            if (callback != null) callback.onFailure(new Failure("Internal error.", e));
            return;
        } catch (IOException e) {
            if (callback != null) callback.onFailure(new Failure("Internal error.", e));
            return;
        }

        headers.put("Authorization", "MAC id=" + accessToken + ", nonce=" + nonce + ", bodyhash=" + bodyHash + ", mac=" + mac);

        super.performRemoteCall(path, entity, headers, callback);
    }

    public String computeRequestMac(String port, String method, String path, String nonce, String bodyHash) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
        // Makes the signed path start with a slash, e.g. "game/logout/" becomes "/game/logout/".
        if (!path.startsWith("/")) {
            path = String.format("/%s", path);
        }

        byte[] newline = {'\n'};

        // Seven newline-terminated lines, where the final bare newline leaves an empty last field.
        // E.g. nonce "42:k3" and method "POST" start the input as "42:k3\nPOST\n".
        byte[] macInputBytes = Bytes.concat(
                nonce.getBytes("utf-8"),
                newline,
                method.getBytes("utf-8"),
                newline,
                path.getBytes("utf-8"),
                newline,
                host.getBytes("utf-8"),
                newline,
                port.getBytes("utf-8"),
                newline,
                bodyHash.getBytes("utf-8"),
                newline,
                newline
        );

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(secretKey);

        String base64mac = Base64.encodeToString(mac.doFinal(macInputBytes), Base64.NO_WRAP);
        return base64mac;
    }

    private String computeBodyHash(String entityBody) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA256");
        md.update(entityBody.getBytes("utf-8"));
        return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
    }

    public String generateNonce() {
        AccountStore accountStore = SquidApplication.sharedApplication.accountStore;
        long now = accountStore.getCurrentServerTime();
        // 130 random bits written in base 32 give at most 26 digits (26 × 5 = 130), or fewer when
        // leading digits are zero. The account store's server time comes first, before the colon.
        return now + ":" + new BigInteger(130, random).toString(32);
    }
}
