// Stand-in for the maker's com.calnolio.lisa.mail.CalnoLioMetaDataMailHelper: marks a mail as sent by the product
// (a subject prefix and a footer naming the server).
package com.calnolio.lisa.mail;

import ln.base_data.i18n.UITextBlock;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.mail.MailMessage;

public final class CalnoLioMetaDataMailHelper {
    private static final String SUBJECT_PREFIX = "[CalnoLio] ";

    private CalnoLioMetaDataMailHelper() {
    }

    public static void addSubjectWithCalnoLioMetaData(MailMessage message) {
        if (!message.getSubject().startsWith(SUBJECT_PREFIX)) {
            message.setSubject(SUBJECT_PREFIX + message.getSubject());
        }
    }

    /**
     * The body's text in the given context, then a footer naming the server it was sent from.
     */
    public static String addFooterWithCalnoLioMetaData(UITextBlock body, DataFormatContext context, String serverName) {
        return DisplayDataFormatContextManager.toDisplayString(body) + "\n\n--\nCalnoLio Server " + serverName;
    }
}
