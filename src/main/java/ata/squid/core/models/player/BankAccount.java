/*
 * Holds the player's bank balance, points and vault, refreshed from "bank_account" responses;
 * every update notifies observers.
 */
package ata.squid.core.models.player;

import ata.core.clients.ResponseHooks;

import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class BankAccount extends Observable implements ResponseHooks.Hook {
	private long balance = 0, points = 0, vault = 0;

	public BankAccount() {
		ResponseHooks.register("bank_account", this);
	}

	@Override
	public String friendlyName() {
		return "balance";
	}

	public synchronized long getBalance() {
		return balance;
	}

	public synchronized long getPoints() {
		return points;
	}

	public synchronized long getVault() {
		return vault;
	}

	@Override
	public void responseHookTriggered(JSONObject response) throws JSONException {
		update(response);
	}

	/**
	 * With a "difference" value, only balance changes and is reduced by it: 500 with a difference
	 * of 120 becomes 380, and a negative difference raises it. Otherwise balance, points and vault
	 * are all replaced from the response.
	 */
	public synchronized void update(JSONObject data) throws JSONException {
		if (!data.isNull("difference")) {
			balance -= data.getInt("difference");
			setChanged();
			notifyObservers();
		} else {
			balance = data.getLong("balance");
			points = data.getLong("points");
			vault = data.getLong("vault");
			setChanged();
			notifyObservers();
		}
	}
}
