package com.galdalin.agile.cli.helpers;

import com.galdalin.agile.cli.AgileClient;

import org.swift.common.cli.helpers.DefaultCrossClientHelper;

/**
 * Gives the agile client for run lines that name it or no client.
 */
public class CrossClientHelper extends DefaultCrossClientHelper {

    public CrossClientHelper(AgileClient client) {
        super(client);
    }
}
