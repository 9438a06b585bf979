/* Stand-in for AppLovin's debugger data of one mediated network: name, adapter, status, instructions. */
package com.applovin.impl.mediation.debugger.a.b;

import com.applovin.impl.sdk.l;

public class b {

    public enum b_2 {
        MISSING, INVALID_INTEGRATION, DISABLED, READY
    }

    final l sdk;
    final String name;
    final String adapterVersion;
    final b_2 status;
    final String instructions;

    public b(l sdk, String name, String adapterVersion, b_2 status, String instructions) {
        this.sdk = sdk;
        this.name = name;
        this.adapterVersion = adapterVersion;
        this.status = status;
        this.instructions = instructions;
    }

    /** The network's name. */
    public String h() {
        return name;
    }

    public String i() {
        return adapterVersion;
    }

    public String j() {
        return instructions;
    }

    /** The integration status. */
    public b_2 c() {
        return status;
    }

    /** The SDK it belongs to. */
    public l s() {
        return sdk;
    }
}
