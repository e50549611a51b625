/*
 * Describes one picked image or file by path, Uri, base64 payload and size. Its extension comes
 * from fileExtension when set, otherwise from the filename PhotoHandler finds for the Uri, falling
 * back to JPG; getContentType maps that extension to a content type.
 */
package com.gardafen.members.sdk.data;

import android.content.Context;
import android.net.Uri;

import com.gardafen.members.sdk.api.ResponseFile;
import com.gardafen.members.sdk.utils.PhotoHandler;

public final class Photo {
    public String uuid;
    public String pathTo;
    public String title;
    public String type;
    public String base64;
    public Uri uri;
    public long fileSize = 0;
    public String uploadFilename = "";
    public int base64hashCode;

    public ResponseFile.Extensions fileExtension;

    public Photo(String pathTo, String title, String uuid) {
        super();
        this.pathTo = pathTo;
        this.title = title;
        this.uuid = uuid;
    }

    /**
     * Linear scan comparing each getExt() with the argument by String.equals, so case must match;
     * an unmatched or null argument returns JPG.
     */
    public static ResponseFile.Extensions getExtensionFromString(String extension) {
        for (ResponseFile.Extensions ext : ResponseFile.Extensions.values()) {
            if(ext.getExt().equals(extension)){
                return ext;
            }
        }
        return ResponseFile.Extensions.JPG;
    }

    public ResponseFile.Extensions getFileExtension(Context context) {
        // An explicit fileExtension wins and the Uri is never read.
        if(fileExtension != null){
            return fileExtension;
        }

        String filename = PhotoHandler.getFileNameFromUri(context, uri);
        // With no dot, lastIndexOf gives -1 and the substring starts at 0, so the whole name is
        // used; "scan.pdf.png" yields "png".
        String extension = filename.substring(filename.lastIndexOf(".")+1);

        return getExtensionFromString(extension);
    }

    String getContentType(Context context) {
        ResponseFile.Extensions extension = getFileExtension(context);

        // PNG reports JPG's content type; every other extension reports its own.
        if(extension.equals(ResponseFile.Extensions.PNG)){
            extension = ResponseFile.Extensions.JPG;
        }

        return extension.getContentType();
    }
}
