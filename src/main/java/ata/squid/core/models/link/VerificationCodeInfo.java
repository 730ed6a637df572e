/*
 * Holds a verification code's expiry time and the auth token for the request.
 */
package ata.squid.core.models.link;

import ata.core.meta.Model;

public class VerificationCodeInfo extends Model
{
    public long codeExpirationTime;

    public String requestAuthToken;
}
