package com.gardafen.members.sdk.api;

import java.io.File;

/**
 * A file that an API call downloaded, with its content type. Extensions lists the file types the
 * SDK saves, uploads and previews, each with its extension and content type.
 */
public final class ResponseFile {
    public final File file;
    public final String type;

    public ResponseFile(File file, String type) {
        this.file = file;
        this.type = type;
    }

    /**
     * The extension saved for a content type, or null for a type not listed.
     */
    public static String fileNameForType(String contentType) {
        Extensions extension = Extensions.findByType(contentType);
        return extension != null ? extension.getExt() : null;
    }

    public enum Extensions {
        PDF("pdf", "application/pdf"),
        DOC("doc", "application/msword"),
        DOCX("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
        XLS("xls", "application/vnd.ms-excel"),
        XLSX("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
        GIF("gif", "image/gif"),
        PNG("png", "image/png"),
        JPG("jpg", "image/jpeg"),
        JPEG("jpeg", "image/jpeg");

        private final String ext;
        private final String contentType;

        Extensions(String ext, String contentType) {
            this.ext = ext;
            this.contentType = contentType;
        }

        public String getExt() {
            return ext;
        }

        public String getContentType() {
            return contentType;
        }

        public static Extensions findByExtension(String ext) {
            for (Extensions extension : values()) {
                if (extension.ext.equals(ext)) {
                    return extension;
                }
            }
            return null;
        }

        /**
         * Parameters after the media type, such as "; charset=utf-8", are not compared.
         */
        static Extensions findByType(String contentType) {
            if (contentType == null) {
                return null;
            }
            String mediaType = contentType.split(";")[0].trim();
            for (Extensions extension : values()) {
                if (extension.contentType.equalsIgnoreCase(mediaType)) {
                    return extension;
                }
            }
            return null;
        }

        public static boolean containsType(String contentType) {
            return findByType(contentType) != null;
        }

        /**
         * The content type for an extension, or null for an extension not listed.
         */
        public static String typeForExtension(String ext) {
            Extensions extension = findByExtension(ext);
            return extension != null ? extension.contentType : null;
        }
    }
}
