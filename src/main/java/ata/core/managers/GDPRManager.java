/*
 * Decides whether the user should see a data-sharing consent dialog and records the user's
 * acceptance. The decision compares gdprLastMessageId, the last accepted message version, against
 * a fixed current version of 2. It shows the dialog only if that version is newer and either the
 * locale country is in a fixed list or the caller has forced it with setShowGDPRDialog.
 * sendGDPRAcceptance stores the current version locally and posts it under the static API_URL
 * prefix.
 */
package ata.core.managers;

import android.os.Bundle;

import ata.core.ATAApplication;
import ata.core.clients.Client;

import java.util.Arrays;
import java.util.List;

public class GDPRManager extends BaseRemoteManager
{
	/**
	 * Last consent version the user accepted, where 0 means none. It is set by callers through
	 * setGdprLastMessageId or by sendGDPRAcceptance.
	 */
	private int gdprLastMessageId;
	private boolean showGDPRDialog;
	/**
	 * Static, so the prefix from the most recently constructed GDPRManager is shared by all
	 * instances.
	 */
	private static String API_URL;

	public GDPRManager(Client client, String API_URL) {
		super(client);
		GDPRManager.API_URL = API_URL;
		this.gdprLastMessageId = 0;
	}

	/**
	 * Returns dialog text for message ids 1 and 3. Any other id returns an empty string.
	 */
	public String getGDPRMessage(int gdprMessageId)
	{
		String gdprMessage = "";
		if (gdprMessageId == 1)
		{
			gdprMessage = "To serve offers, we need to let our advertisers know about you. Do you allow us to pass along your information to our partners, who maintain a profile of you and provide targeted advertising?";
		}
		else if (gdprMessageId == 3)
		{
			gdprMessage = "To serve offers and video rewards, we need to let our advertisers know about you. Do you allow us to pass along your information to our partners, who maintain a profile of you and provide targeted advertising?\n\nYou can disable video rewards from the Settings menu at any time.";
		}
		return gdprMessage;
	}

	private int getGDPRMessageVersion()
	{
		return 2;
	}

	public boolean hasAcceptedGDPRDiaog()
	{
		// With current version 2, a stored id of 1 gives false, while 2 or 3 gives true.
		return (gdprLastMessageId >= getGDPRMessageVersion());
	}

	public boolean isEuropean()
	{
		// The country comes from the app's configured locale, so it follows the device language
		// settings rather than where the device is. A locale with no country gives "", which
		// matches nothing in the list.
		String region = ATAApplication.sharedApplication.getResources().getConfiguration().locale.getCountry();
		List<String> europeanCountries = Arrays.asList(
				"AT",   // Austria
				"BE",   // Belgium
				"BG",   // Bulgaria
				"HR",   // Croatia
				"CY",   // Cyprus
				"CZ",   // Czech Republic
				"DK",   // Denmark
				"EE",   // Estonia
				"FI",   // Finland
				"FR",   // France
				"DE",   // Germany
				"GR",   // Greece
				"HU",   // Hungary
				"IE",   // Ireland
				"IT",   // Italy
				"LV",   // Latvia
				"LT",   // Lithuania
				"LU",   // Luxembourg
				"MT",   // Malta
				"NL",   // Netherlands
				"PL",   // Poland
				"PT",   // Portugal
				"RO",   // Romania
				"SK",   // Slovakia
				"SI",   // Slovenia
				"ES",   // Spain
				"SE",   // Sweden
				"CH",   // Switzerland
				"GB");  // United Kingdom
		return europeanCountries.contains(region);
	}

	public void sendGDPRAcceptance()
	{
		// Recorded before the request is sent, so hasAcceptedGDPRDiaog() returns true even if the
		// request later fails.
		gdprLastMessageId = getGDPRMessageVersion();

		Bundle data = new Bundle();
		data.putInt("message_id", getGDPRMessageVersion());

		RequestBundles.send(null, client, API_URL + "/message_accepted/", data);
	}

	public void setGdprLastMessageId(int lastMessageId)
	{
		gdprLastMessageId = lastMessageId;
	}

	public void setShowGDPRDialog(boolean show)
	{
		showGDPRDialog = show;
	}

	public boolean shouldShowGDPRDialog()
	{
		// Example: a stored id of 0 with an "FR" locale gives 2 > 0 and true, so the dialog shows.
		// A stored id of 2 gives false whatever the region or flag.
		return (getGDPRMessageVersion() > gdprLastMessageId) && (isEuropean() || showGDPRDialog);
	}
}
