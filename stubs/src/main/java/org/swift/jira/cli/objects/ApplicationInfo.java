// Replacement of the outside Jira client, written for this project from the calls its code makes.
package org.swift.jira.cli.objects;

public class ApplicationInfo {
    protected final String pickerDateFormat;

    public ApplicationInfo(String pickerDateFormat) {
        this.pickerDateFormat = pickerDateFormat;
    }

    /**
     * The Java date format of the server's date picker.
     */
    public String getPickerDateFormat() {
        return pickerDateFormat;
    }
}
