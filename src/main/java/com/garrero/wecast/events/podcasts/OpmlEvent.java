/*
 * Start, failure and completion signals for import and export. Only ExportCompleted carries data,
 * a file name that can be set only through its constructor.
 */
package com.garrero.wecast.events.podcasts;

public class OpmlEvent {
    public static class ImportStarted {
    }

    public static class ImportFailed {
    }

    public static class ImportCompleted {
    }

    public static class ExportStarted {
    }

    public static class ExportFailed {
    }

    public static class ExportCompleted {
        private String fileName;

        public String getFileName() {
            return fileName;
        }

        public ExportCompleted(String fileName) {
            this.fileName = fileName;
        }
    }
}
