/*
 * Builds and launches an ACTION_SEND chooser for composing an email. The three constructors only
 * store recipients, subject, body, chooser title and content type, and send reads them all.
 * Recipient lists that a shorter constructor does not take stay null but are still put as extras.
 */
package com.lorrira.library.seleredlibrary.email;

import android.content.Context;
import android.content.Intent;
import android.text.Html;

public class SendEmailUtils {

    public static final String PLAIN_TEXT = "plain/text";
    public static final String TEXT_HTML = "text/html";

    /**
     * Content type codes checked by send. Any other value leaves the intent with no MIME type and
     * no body text.
     */
    public static final int TYPE_HTML = 1;
    public static final int TYPE_TEXT = 2;

    //emailList, subject, text, title_chooser, type
    private String[] mEmailList, mEmailCCList, mEmailBCCList;
    private String mSubject;
    private String mText;
    private String mTitleChooser;
    private int mType;

    private Context mContext;

    public SendEmailUtils(Context pContext, String[] pEmailList, String pSubject, String pText, String pTitleChooser, int pType){
        this.mContext = pContext;
        this.mEmailList = pEmailList;
        this.mSubject = pSubject;
        this.mText = pText;
        this.mType = pType;
        this.mTitleChooser = pTitleChooser;
    }

    public SendEmailUtils(Context pContext, String[] pEmailList, String[] pEmailCCList, String pSubject, String pText, String pTitleChooser, int pType){
        this.mContext = pContext;
        this.mEmailList = pEmailList;
        this.mEmailCCList = pEmailCCList;
        this.mSubject = pSubject;
        this.mText = pText;
        this.mType = pType;
        this.mTitleChooser = pTitleChooser;
    }

    public SendEmailUtils(Context pContext, String[] pEmailList, String[] pEmailCCList, String[] pEmailBCCList, String pSubject, String pText, String pTitleChooser, int pType){
        this.mContext = pContext;
        this.mEmailList = pEmailList;
        this.mEmailCCList = pEmailCCList;
        this.mEmailBCCList = pEmailBCCList;
        this.mSubject = pSubject;
        this.mText = pText;
        this.mType = pType;
        this.mTitleChooser = pTitleChooser;
    }
    public void send(){
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, mEmailList);
        intent.putExtra(Intent.EXTRA_CC, mEmailCCList);
        intent.putExtra(Intent.EXTRA_BCC, mEmailBCCList);
        intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);

        if (mType == TYPE_HTML) {
            intent.setType(TEXT_HTML);
            // Html.fromHtml turns the markup into a styled Spanned, so receiving apps get
            // formatted rich text instead of raw tags.
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mText));
        } else if (mType == TYPE_TEXT) {
            intent.setType(PLAIN_TEXT);
            intent.putExtra(Intent.EXTRA_TEXT, mText);
        }
        // createChooser always shows an app picker with mTitleChooser as its title, even if the
        // user has a default handler.
        mContext.startActivity(Intent.createChooser(intent, mTitleChooser));
    }
}
