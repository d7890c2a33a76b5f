/*
 * Validates an XMLBeans document against its compiled schema, collecting errors through an error
 * listener in XmlOptions. When it is invalid, logs one line naming the web application and file,
 * then each error message with its zero-based index.
 */
package com.bea.wsrp.util;

import com.bea.wsrp.transport.i18n.CommonLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

/**
 * Validates descriptor documents against their schemas.
 */
public final class DescriptorUtils
{
    private DescriptorUtils()
    {
    }

    /** Validates the document, logging each error against the web application and file; true if valid. */
    public static boolean validate(String webAppName, String filePath, XmlObject document)
    {
        List<XmlError> errors = new ArrayList<XmlError>();
        XmlOptions options = new XmlOptions();
        options.setErrorListener(errors);
        boolean valid = document.validate(options);
        if (!valid)
        {
            CommonLogger.logInvalidEntity(webAppName, filePath);
            for (int i = 0; i < errors.size(); i++)
                CommonLogger.logInvalidEntityErrorMessage(i, errors.get(i).getMessage());
        }
        return valid;
    }
}
