// Stand-in for the maker's com.calnolio.lisa.doc.MediaDocumentProvider: something that has a document to show.
package com.calnolio.lisa.doc;

import com.calnolio.lisa.doc.html.MediaDocument;

public interface MediaDocumentProvider {

    MediaDocument getMediaDocument();
}
