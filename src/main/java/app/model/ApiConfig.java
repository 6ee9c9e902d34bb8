/*
 * Plain holder pairing an AdSwitcher network value with a key string, read and written through
 * getters and setters.
 */
package app.model;

import app.ads.AdSwitcher;

public class ApiConfig {
    private AdSwitcher.AdNetwork network;

    private String key;

    public String getKey() {
        return key;
    }

    public AdSwitcher.AdNetwork getNetwork() {
        return network;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setNetwork(AdSwitcher.AdNetwork network) {
        this.network = network;
    }
}
