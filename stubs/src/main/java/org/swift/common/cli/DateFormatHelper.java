// Replacement of the outside CLI library, written for this project from the calls its code makes.
package org.swift.common.cli;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.swift.common.cli.CliClient.ParameterClientException;

/**
 * Reads dates in the format given by --dateFormat (default yyyy-MM-dd).
 */
public class DateFormatHelper {
    protected final String format;

    public DateFormatHelper(final String format) {
        this.format = format;
    }

    /**
     * The date, read with this helper's format, written in the given one; null stays null.
     */
    public String convertDateString(final String date, final String toFormat) throws ParameterClientException {
        if (date == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(toFormat).format(new SimpleDateFormat(format).parse(date));
        } catch (ParseException e) {
            throw new ParameterClientException("Date " + CliUtils.quoteString(date) + " does not match the date format "
                    + CliUtils.quoteString(format) + ".");
        }
    }
}
