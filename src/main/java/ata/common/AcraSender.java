/*
 * Forwards each crash report from the ACRA library to a remote endpoint as a POST. send copies
 * every report field into a Bundle, adds a "uuid" entry and passes the bundle to the single
 * RemoteClient built in the constructor. The callback results are only logged; any exception
 * thrown while building or sending is logged and rethrown as ReportSenderException, so ACRA sees
 * the failure.
 */
package ata.common;

import android.os.Bundle;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.core.util.Utility;

import java.util.Map;

import org.acra.CrashReportData;
import org.acra.ReportField;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.json.JSONObject;

public class AcraSender implements ReportSender {
	RemoteClient client;

	public AcraSender(String serverURL, String hostName) {
		// Plain http on port 80, with every call made as a POST.
		client = new RemoteClient("http", serverURL, 80, RemoteClient.Method.POST);
		client.setHost(hostName);
		client.setAsync(false);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void send(CrashReportData report) throws ReportSenderException {
		try {
			// Each ReportField is keyed by its lowercased name.
			Bundle crashReport = new Bundle();
			for (Map.Entry<ReportField, String> entry : report.entrySet()) {
				crashReport.putString(entry.getKey().toString().toLowerCase(),
						entry.getValue());
			}
			// Put after the copy loop, so it replaces any report field whose lowercased name is
			// "uuid".
			crashReport.putString("uuid", Utility.getUuid());
			client.performRemoteCall("game/metrics/acra_crash_report/", crashReport, new RemoteClient.Callback<JSONObject>(){

				@Override
				public void onFailure(RemoteClient.Failure error) {
					DebugLog.d("ACRA fail", error.friendlyMessage.toString());
				}

				@Override
				public void onSuccess(JSONObject callback)
						throws RemoteClient.FriendlyException {
					DebugLog.d("ACRA success", callback.toString());
				}
			});

		} catch (Exception e) {
			DebugLog.d("acrasender crash", e.toString());
			throw new ReportSenderException("AcraSender crashed while sending", e);
		}
	}

}
