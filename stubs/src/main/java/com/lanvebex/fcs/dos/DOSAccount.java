// Stand-in for the maker's file-store (DOS) account lookup: not the real product. Accounts come
// from settings that point at this machine.
package com.lanvebex.fcs.dos;

/**
 * A tenant's file-store account, from the system properties {@code stubs.dos.<tenant>.url|keyId|keyValue}
 * or, for every tenant, {@code stubs.dos.url|keyId|keyValue}. A tenant without a URL has no account.
 */
public class DOSAccount {
    public final String dosurl;
    public final String keyId;
    public final String keyValue;

    private DOSAccount(String dosurl, String keyId, String keyValue) {
        this.dosurl = dosurl;
        this.keyId = keyId;
        this.keyValue = keyValue;
    }

    public static DOSAccount get(String tenant) {
        String url = setting(tenant, "url");
        if (url == null || url.isBlank()) {
            throw new IllegalStateException("no file-store account for tenant " + tenant);
        }
        return new DOSAccount(url, setting(tenant, "keyId"), setting(tenant, "keyValue"));
    }

    private static String setting(String tenant, String name) {
        return System.getProperty("stubs.dos." + tenant + "." + name, System.getProperty("stubs.dos." + name));
    }
}
