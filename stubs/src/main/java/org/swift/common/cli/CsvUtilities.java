// Replacement of the outside CLI library, written for this project from the calls its code makes.
package org.swift.common.cli;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.csv.QuoteMode;
import org.apache.commons.lang3.StringUtils;
import org.swift.common.cli.CliClient.ParameterClientException;

/**
 * CSV through commons-csv: comma lists on the command line (single quotes group) and the double
 * quoted CSV of list output and of runFromCsv files.
 */
public class CsvUtilities {
    public static final CSVFormat CSV = CSVFormat.DEFAULT.builder().setQuoteMode(QuoteMode.ALL)
            .setRecordSeparator("\n").get();

    /**
     * "a, 'b,c'" gives [a, b,c]; blank gives an empty list.
     */
    public static List<String> csvDataAsListWithSingleQuote(final String data) throws ParameterClientException {
        List<String> list = new ArrayList<>();
        if (StringUtils.isNotBlank(data)) {
            for (CSVRecord record : parse(data, CSVFormat.DEFAULT.builder().setQuote('\'')
                    .setIgnoreSurroundingSpaces(true).get())) {
                record.forEach(list::add);
            }
        }
        return list;
    }

    public static List<CSVRecord> parse(final String data, final CSVFormat format) throws ParameterClientException {
        try {
            return format.parse(new StringReader(data)).getRecords();
        } catch (IOException | UncheckedIOException | IllegalArgumentException e) {
            throw new ParameterClientException("Invalid CSV data: " + e.getMessage());
        }
    }
}
