/*
 * Stand-in for the OpenIntents file manager's org.openintent.filemanager.util.MimeTypeParser (not a
 * Maven artifact): reads res/xml/mimetypes.xml, written from the app's callers.
 */
package org.openintent.filemanager.util;

import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Reads {@code <MimeTypes><type extension=".mp3" mimetype="audio/mpeg"/>...</MimeTypes>} into a
 * {@link MimeTypes} table.
 */
public class MimeTypeParser {

    public MimeTypes fromXmlResource(XmlResourceParser in) throws XmlPullParserException, IOException {
        MimeTypes mimeTypes = new MimeTypes();
        for (int event = in.getEventType(); event != XmlPullParser.END_DOCUMENT; event = in.next()) {
            if (event == XmlPullParser.START_TAG && "type".equals(in.getName())) {
                String extension = in.getAttributeValue(null, "extension");
                String mimeType = in.getAttributeValue(null, "mimetype");
                if (extension != null && mimeType != null) {
                    mimeTypes.put(extension, mimeType);
                }
            }
        }
        return mimeTypes;
    }
}
