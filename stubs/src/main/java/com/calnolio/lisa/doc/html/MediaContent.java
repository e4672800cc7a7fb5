// Stand-in for the maker's com.calnolio.lisa.doc.html.MediaContent: content of a document that can be shown as text.
package com.calnolio.lisa.doc.html;

public interface MediaContent {

    String getText();
}
