/*
 * Cloud edition of the agile client, named "agilecloud", which reports Cloud without asking the
 * server and has its own main.
 */
package com.galdalin.agile.cli;

import org.swift.common.cli.Base;

public class AgileCloudClient extends AgileClient {

    public AgileCloudClient(Base base) {
        super(base);
    }

    public static void main(final String[] args) {
        System.exit(new AgileCloudClient(new Base()).doWork(args).value());
    }

    public String getClientName() {
        return "agilecloud";
    }

    public boolean isCloud() throws ClientException, RemoteRestException {
        return true;
    }
}
