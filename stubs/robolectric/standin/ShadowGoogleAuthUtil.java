package standin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

/**
 * Stand-in for Google sign-in (Play services' GoogleAuthUtil, which needs Google Play services):
 * an OAuth token for a Google account that is on the device, made here; no account, no token.
 */
@Implements(value = GoogleAuthUtil.class, isInAndroidSdk = false)
public class ShadowGoogleAuthUtil {

    @Implementation
    protected static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        Account account = new Account(accountName, "com.google");
        if (!Arrays.asList(AccountManager.get(context).getAccountsByType("com.google")).contains(account))
            throw new GoogleAuthException("BadUsername");
        return "standin-" + Integer.toHexString((account.name + scope).hashCode());
    }
}
