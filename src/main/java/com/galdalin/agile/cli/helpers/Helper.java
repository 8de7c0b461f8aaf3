package com.galdalin.agile.cli.helpers;

import com.galdalin.agile.cli.AgileClient;

/**
 * Base of the action helpers: each works for one client.
 */
public class Helper {
    protected AgileClient client;

    public Helper(AgileClient client) {
        this.client = client;
    }
}
