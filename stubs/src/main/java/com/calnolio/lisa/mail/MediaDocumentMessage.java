// Stand-in for the maker's com.calnolio.lisa.mail.MediaDocumentMessage: a mail whose text is a document.
package com.calnolio.lisa.mail;

public class MediaDocumentMessage {
}
