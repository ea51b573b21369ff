package de.elbevia.ccuser2.clientcrypt;

/**
 * The client script of the client side encryption with its crypt setting and version.
 */
public class CcUser2ClientCryptJS {

    private final String javascript;

    private final CcUser2CryptSetting cryptSetting;

    private final String version;

    /**
     * The fields are final and not checked for null; the getters return the values as given.
     */
    public CcUser2ClientCryptJS( String javascript, CcUser2CryptSetting cryptSetting, String version ) {

        this.javascript = javascript;
        this.cryptSetting = cryptSetting;
        this.version = version;
    }

    public String getJavascriptAsString() {

        return javascript;
    }

    public CcUser2CryptSetting getCryptSetting() {

        return cryptSetting;
    }

    public String getVersion() {

        return version;
    }

}
