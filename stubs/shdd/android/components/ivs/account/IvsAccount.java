// Stands in for the IVS account of the component library (shdd.android.components, not published): the signed-in account, kept in the config's store.
package shdd.android.components.ivs.account;

import shdd.android.components.ivs.IvsConfig;
import shdd.android.components.ivs.api.IvsApi;

public class IvsAccount {
    private static final String KEY = "ivs_account";

    private final String name;

    private IvsAccount(String name) {
        this.name = name;
    }

    /** Signs in on the IVS server and keeps the account. */
    public static IvsAccount login(IvsConfig config, String login, String password) throws IvsApi.AuthException {
        final IvsAccount account = new IvsAccount(new IvsApi(config).login(login, password));
        config.putString(KEY, account.name);
        return account;
    }

    /** The kept account, or null. */
    public static IvsAccount getCurrent(IvsConfig config) {
        final String name = config.getString(KEY);
        return name == null ? null : new IvsAccount(name);
    }

    public static void clear(IvsConfig config) {
        config.putString(KEY, null);
    }

    public String getName() {
        return name;
    }
}
