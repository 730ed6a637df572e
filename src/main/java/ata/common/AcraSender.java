package ata.common;

import ata.squid.core.Utility;
import ata.squid.core.clients.RemoteClient;

import java.util.Map;
import java.util.TreeMap;

import org.acra.CrashReportData;
import org.acra.ReportField;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.json.JSONObject;

/**
 * Forwards each crash report to the game server's metrics endpoint through a RemoteClient.
 */
public class AcraSender implements ReportSender {
	RemoteClient client;

	public AcraSender(String serverURL, String hostName) {
		client = new RemoteClient(serverURL, RemoteClient.SecurityLevel.INSECURE);
		client.setHost(hostName);
		// Runs the call synchronously so the report is sent before send() returns.
		client.setAsync(false);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void send(CrashReportData report) throws ReportSenderException {
		try {
			// A TreeMap keeps the fields ordered by name; each ReportField is keyed by its
			// lowercased name.
			Map<String, Object> crashReport = new TreeMap<String, Object>();
			for (Map.Entry<ReportField, String> entry : report.entrySet()) {
				crashReport.put(entry.getKey().toString().toLowerCase(),
						entry.getValue());
			}
			crashReport.put("uuid", Utility.getUuid());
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
