// Stand-in for the maker's com.calnolio.lisa.mail.MediaDocumentMessage: a mail whose text is a document.
package com.calnolio.lisa.mail;

import com.calnolio.lisa.doc.html.MediaDocument;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DataFormatContext;
import ln.mail.DefaultMailRecipient;

public class MediaDocumentMessage {
    private final UIText subject;
    private final DataFormatContext dataFormatContext;
    private final MediaDocument document;
    private final DefaultMailRecipient recipient;

    public MediaDocumentMessage(UIText subject, DataFormatContext dataFormatContext, MediaDocument document,
            DefaultMailRecipient recipient) {
        this.subject = subject;
        this.dataFormatContext = dataFormatContext;
        this.document = document;
        this.recipient = recipient;
    }

    public UIText getSubject() {
        return subject;
    }

    public DataFormatContext getDataFormatContext() {
        return dataFormatContext;
    }

    public MediaDocument getDocument() {
        return document;
    }

    public DefaultMailRecipient getRecipient() {
        return recipient;
    }
}
