/*
 * Opens a transferred file in another app by wrapping it in a FileProvider content URI and sending
 * a view intent whose type comes from the file's extension.
 */
package com.share.files.it.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.share.files.it.p2pmanager.model.P2PFileInfo;

import java.io.File;

public class CommonUtils {

    /** Opens the file in a viewer for its MIME type, handing it on through the app's provider. */
    public static void openFile(Context context, P2PFileInfo info) {
        File file = new File(info.path);
        // The authority must match the provider declared for this package, or getUriForFile
        // throws.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        String name = file.getName();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // An unknown extension falls back to any type.
        intent.setDataAndType(uri, mime == null ? "*/*" : mime);
        // The read grant lets the viewer open the content URI; NEW_TASK allows starting from a
        // context that is not an activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.showTextToast(context, "No app found to open " + name);
        }
    }
}
