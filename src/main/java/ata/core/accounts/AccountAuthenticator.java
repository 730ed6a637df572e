/*
 * Serves two callers. The static helpers read and write the token through AccountManager from
 * within the app, while the overridden methods answer the system's requests for this account type.
 * getAuthToken hands back the stored password and hasFeatures denies every feature. editProperties
 * throws, and the add, confirm and update requests return null.
 */
package ata.core.accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

/**
 * Keeps the login refresh token of each game server in the device's account store: one account
 * per server URL, of the app's own account type (its package name), with the token as password.
 * Accounts are only made by the game itself, on login; the system's account screens cannot add
 * one.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {
    private final Context context;

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    private static String accountType(Context context) {
        // Accounts filed under any other package name are never returned by the lookups here.
        return context.getPackageName();
    }

    /**
     * The refresh token stored for the server, or null when there is none.
     */
    public static String refreshToken(Context context, String serverUrl) {
        AccountManager accountManager = AccountManager.get(context);
        // Accounts are matched by exact name against the server URL, so with several servers
        // stored, only the one named serverUrl is read.
        for (Account account : accountManager.getAccountsByType(accountType(context))) {
            if (account.name.equals(serverUrl)) {
                return accountManager.getPassword(account);
            }
        }
        return null;
    }

    /**
     * Stores the refresh token for the server, adding its account the first time.
     */
    public static void updateRefreshToken(Context context, String serverUrl, String refreshToken) {
        AccountManager accountManager = AccountManager.get(context);
        Account account = new Account(serverUrl, accountType(context));
        // addAccountExplicitly returns false when the account already exists, and then only the
        // password is replaced, so repeated logins keep a single account per server.
        if (!accountManager.addAccountExplicitly(account, refreshToken, null)) {
            accountManager.setPassword(account, refreshToken);
        }
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    /**
     * The stored refresh token is the account's token.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        // The password is read at request time, so the value from the latest updateRefreshToken is
        // returned.
        result.putString(AccountManager.KEY_AUTHTOKEN, AccountManager.get(context).getPassword(account));
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The label shown for a token type is the type string itself.
        return authTokenType;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // Answers false for any list of features, including an empty one.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
