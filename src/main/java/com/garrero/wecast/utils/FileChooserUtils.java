/*
 * Builds a system file-picking intent; CATEGORY_OPENABLE limits the choice to content that can be
 * opened as a stream, and the caller starts it for a result.
 */
package com.garrero.wecast.utils;

import android.content.Intent;

public class FileChooserUtils {

    /**
     * Asks for one openable file of the given MIME type; a wildcard type accepts any file.
     */
    public static Intent createGetContentIntent(String mimeType) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }
}
