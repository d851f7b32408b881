/*
 * Immutable pairing of an image URI with the orientation value that PDFConverter passes to the
 * native PDF writer for that image.
 */
package jp.co.velralio.tinyboard.fcuploader;

import android.net.Uri;

public class FCFileInfo {

    private Uri _uri;
    private int _rotationAngle;

    public FCFileInfo(Uri uri, int rotationAngle) {
        _uri = uri;
        _rotationAngle = rotationAngle;
    }

    public int getRotationAngle() {
        return _rotationAngle;
    }

    public Uri getUri() {
        return _uri;
    }
}
