/*
 * Deposits to and withdraws from the vault, and reads the vault's state. After a deposit or
 * withdrawal, the account's bank account is refreshed from the raw response. Both money calls
 * parse a VaultDeposit first and then copy the deposited or withdrawn field from the response into
 * it.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.ModelException;
import ata.squid.core.models.vault.VaultDeposit;
import ata.squid.core.models.vault.VaultInfo;
import ata.squid.core.stores.AccountStore;

import org.json.JSONException;
import org.json.JSONObject;

public class VaultManager extends BaseRemoteManager {

	/**
	 * Holds the bank account that deposit and withdraw responses update.
	 */
	AccountStore accountStore;
	
	public VaultManager(Client client, AccountStore accountStore) {
		super(client);
		
		this.accountStore = accountStore;
	}

	public void deposit(long amount, RemoteClient.Callback<VaultDeposit> vaultDepositCallback) {
		Bundle data = new Bundle();
		data.putLong("amount", amount);
				
		ModelCallback<VaultDeposit> callback = new ModelCallback<VaultDeposit>(vaultDepositCallback, VaultDeposit.class){
			@Override
			public VaultDeposit chain(JSONObject response) throws ModelException{
				VaultDeposit vd = super.chain(response);
				
				// A JSONException from either step is swallowed, and the parsed VaultDeposit is
				// still returned. If the bank update throws, deposited is never set.
				try{
					accountStore.getBankAccount().update(response);
					vd.deposited = response.getLong("deposited");
				}
				catch(JSONException e){

				}
				
				return vd;
			}
		};
		
		client.performRemoteCall("game/vault/deposit_vault", data, callback);
	}
	
	/**
	 * Sends no parameters, and the response is parsed into VaultInfo without touching the store.
	 */
	public void getVaultInfo(RemoteClient.Callback<VaultInfo> vaultInfoCallback) {
		ModelCallback<VaultInfo> callback = new ModelCallback<VaultInfo>(vaultInfoCallback, VaultInfo.class);
				
		client.performRemoteCall("game/vault/get_vault_info", callback);
	}
	
	public void withdraw(long amount, RemoteClient.Callback<VaultDeposit> vaultWithdrawCallback) {
		Bundle data = new Bundle();
		data.putLong("amount", amount);
				
		ModelCallback<VaultDeposit> callback = new ModelCallback<VaultDeposit>(vaultWithdrawCallback, VaultDeposit.class){
			@Override
			public VaultDeposit chain(JSONObject response) throws ModelException{
				VaultDeposit vd = super.chain(response);
				
				// Mirrors deposit but fills withdrawn. If the bank update throws, withdrawn stays
				// unset.
				try{
					accountStore.getBankAccount().update(response);
					vd.withdrawn = response.getLong("withdrawn");
				}
				catch(JSONException e){

				}
				
				return vd;
			}
		};
		
		client.performRemoteCall("game/vault/withdraw_vault", data, callback);
	}
}
