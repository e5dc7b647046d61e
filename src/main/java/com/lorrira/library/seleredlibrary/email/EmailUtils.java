/*
 * Checks an EditText's current text against the platform EMAIL_ADDRESS pattern, returning false
 * for null text.
 */
package com.lorrira.library.seleredlibrary.email;

import android.text.Editable;
import android.util.Patterns;
import android.widget.EditText;

public class EmailUtils {

    public EmailUtils(){

    }

    public boolean isValidEmailAddress(EditText email) {
        Editable emailContent = email.getText();
        return emailContent != null && Patterns.EMAIL_ADDRESS.matcher(emailContent).matches();
    }
}
