/*
 * Integer codes for channels and identifier kinds. Each value is derived from an earlier constant,
 * so inserting one shifts every value after it; counting up from DEFAULT = 0 gives WEB 1, ANDROID
 * 15 and IMEI 17.
 */
package ata.core.util;

public final class Channel
{
    /**
     * SYSTEM lies below DEFAULT at -1.
     */
    public static final int SYSTEM = -1;
    public static final int DEFAULT = 0;

    public static final int WEB = DEFAULT + 1;
    public static final int EMAIL = WEB + 1;
    public static final int JABBER = EMAIL + 1;
    public static final int MSN = JABBER + 1;
    public static final int SMS = MSN + 1;
    public static final int TWITTER = SMS + 1;
    public static final int BOT = TWITTER + 1;
    public static final int YAHOO = BOT + 1;
    public static final int AIM = YAHOO + 1;
    public static final int API = AIM + 1;
    public static final int EXTERNAL = API + 1;
    public static final int IPHONE = EXTERNAL + 1;
    public static final int MOCHI = IPHONE + 1;
    public static final int FACEBOOK = MOCHI + 1;
    public static final int ANDROID = FACEBOOK + 1;
    public static final int GOOGLE_PLAY_UUID = ANDROID +1;
    public static final int IMEI = GOOGLE_PLAY_UUID + 1;
    /**
     * AMAZON_UUID is IMEI + 2 = 19 and PHONE_NUMBER below is IMEI + 1 = 18, so all values stay
     * distinct. ATA_ID through GOOGLE_PLAY_REFERRER follow AMAZON_UUID as 20 to 23.
     */
    public static final int AMAZON_UUID = IMEI + 2;
    public static final int PHONE_NUMBER = IMEI + 1;
    public static final int ATA_ID = AMAZON_UUID + 1;
    public static final int IPHONE_SHA1 = ATA_ID + 1;
    public static final int MAC_ADDRESS = IPHONE_SHA1 + 1;
    public static final int GOOGLE_PLAY_REFERRER = MAC_ADDRESS + 1;
}
