/*
 * Builds the GET URL for one ad request from the device snapshot in RequestData, the ad unit id,
 * the keywords and optional extra parameters. getAdRequestUrl reads every device value anew on
 * each call, so a network, orientation or location change appears in the next request. The method
 * is synchronized on the builder. Device, ad unit and caller values are percent-encoded with
 * Uri.encode before they are appended. Extra parameters must be set before the URL is built to be
 * included.
 */
package com.obtavel.android.sdk.internal;

import android.content.Context;
import android.net.Uri;

import com.obtavel.android.sdk.ObtaVelSettings;

import java.util.Date;
import java.util.Map;

public final class AdRequestUrlBuilder {
	private Context context;
	private String adUnitId;
	private String keywords;
	private Map<String, String> extraParams;

    protected AdRequestUrlBuilder(Context context, String adUnitId, String keywords) {
        // Storing the application context rather than the one passed in keeps the builder from
        // holding an Activity alive.
        this.context = context.getApplicationContext();
        this.adUnitId = adUnitId;
        this.keywords = keywords;
    }

	protected final synchronized String getAdRequestUrl() {
        RequestData requestData = RequestData.getInstance(context);

        StringBuilder sb = new StringBuilder();
        
        String wwanMobileCountryCode;

        wwanMobileCountryCode = requestData.getNetworkOperator();

        String id = adUnitId;

        String udid = requestData.getUserIdentifier();

        String dnt = requestData.isDoNotTrack() ? "1" : "0";

        // Manufacturer, model and product are joined by single spaces, and String.format writes a
        // null part as the text null.
        String dn = String.format("%s %s %s", requestData.getDeviceManufacturer(),
        		requestData.getDeviceModel(), requestData.getDeviceProduct());

        NetworkType connType = requestData.getNetworkType();
        // Only WIFI sends "2"; ETHERNET, MOBILE and UNKNOWN all send "3".
        String ct = connType == NetworkType.WIFI ? "2" : "3";

        String wwanCarrierName = requestData.getNetworkOperatorName();

        String wwanISOCountryCode = requestData.getIsoCountryCode();

        String wwanMobileNetworkCode;

        if (wwanMobileCountryCode == null) {
            wwanMobileNetworkCode = "";
        }
        else {
            // The first three characters of the operator string are sent as mcc and the remainder
            // as mnc. For example "310260" gives mcc "310" and mnc "260"; a string shorter than
            // 3 characters gives an empty mnc.
            wwanMobileNetworkCode = wwanMobileCountryCode.substring(Math.min(3, wwanMobileCountryCode.length()));
            wwanMobileCountryCode = wwanMobileCountryCode.substring(0, Math.min(3, wwanMobileCountryCode.length()));
        }

        String w = String.valueOf(requestData.getScreenWidth());
        
        String h = String.valueOf(requestData.getScreenHeight());
        
        String sc = String.valueOf(requestData.getDensity());
        
        String o = requestData.getOrientation();
        String pn = requestData.getPackageName();
        String z = requestData.getTimeZone();

        String ll = requestData.getLocation();

        // The scheme follows the secure-connection setting. v and mr are written without encoding,
        // and mr is always "1".
        sb.append(String.format("%s://%s?v=%s&mr=%s",
                ObtaVelSettings.isSecureConnection() ? "https" : "http",
                "ads.obtavel.com/m/v1/ad",
                ObtaVelSettings.SDK_VERSION,
                "1"));
        sb.append(String.format("&id=%s", Uri.encode(id)));
        sb.append(String.format("&udid=%s", Uri.encode(udid)));
        sb.append(String.format("&dnt=%s", Uri.encode(dnt)));
        sb.append(String.format("&dn=%s", Uri.encode(dn)));
        sb.append(String.format("&ct=%s", Uri.encode(ct)));
        sb.append(String.format("&cn=%s", Uri.encode(wwanCarrierName)));
        sb.append(String.format("&iso=%s", Uri.encode(wwanISOCountryCode)));
        sb.append(String.format("&mnc=%s", Uri.encode(wwanMobileNetworkCode)));
        sb.append(String.format("&mcc=%s", Uri.encode(wwanMobileCountryCode)));
        sb.append(String.format("&w=%s", Uri.encode(w)));
        sb.append(String.format("&h=%s", Uri.encode(h)));
        sb.append(String.format("&sc=%s", Uri.encode(sc)));
        sb.append(String.format("&o=%s", Uri.encode(o)));
        sb.append(String.format("&pn=%s", Uri.encode(pn)));
        sb.append(String.format("&z=%s", Uri.encode(z)));
        sb.append(String.format("&ll=%s", Uri.encode(ll)));
        // Null keywords are sent as an empty q rather than omitted.
        sb.append(String.format("&q=%s", Uri.encode(keywords != null ? keywords : "")));

        // Extra parameters follow the fixed ones in the map's iteration order. A null value is
        // sent as empty, and a key that matches a fixed name adds a second copy of that parameter.
        if (extraParams != null && !extraParams.isEmpty()) {
        	for (String key : extraParams.keySet()) {
        		String value = extraParams.get(key);
        		sb.append(String.format("&%s=%s", Uri.encode(key), Uri.encode(value != null ? value : "")));
        	}
        }

        // The current time in milliseconds is appended as a bare segment with no name, so URLs
        // built in different milliseconds differ.
        sb.append(String.format("&%d", new Date().getTime()));

        return sb.toString();
    }
	
	/**
	 * The map is stored by reference, so later changes to it show up in URLs built afterwards.
	 */
	protected final void setExtraParams(Map<String, String> extraParams) {
		this.extraParams = extraParams;
	}
}
