package com.tortano.keyboard.qr;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.util.List;

import unnamed.FileUriHelper;
import unnamed.QrInvitationFiles;

public final class QrShareProvider extends FileUriHelper {
    @Override public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        // Only read-only opens of exactly shared_invites/<name> pass, and only while isFreshExport
        // accepts that name at the current time. Everything else is reported as not found.
        if (!"r".equals(mode) || segments.size() != 2 ||
                !"shared_invites".equals(segments.get(0)) ||
                !QrInvitationFiles.isFreshExport(
                        segments.get(1), System.currentTimeMillis())) {
            throw new FileNotFoundException(
                    "QR export unavailable; create a new invitation image");
        }
        return super.openFile(uri, mode);
    }
}
