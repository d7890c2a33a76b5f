/*
 * Handles a Struts form post. It reads a name and an optional uploaded file from a DynaActionForm,
 * leaves a greeting and, when a file was sent, its name and contents as request attributes for the
 * view. It then forwards to the "done" mapping.
 */
package samples;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.upload.FormFile;

/**
 * Sample content of the Struts and page-flow portlets: greets the posted name, reports an uploaded
 * file (only a multipart request carries one) and forwards to "done".
 */
public class HelloAction extends Action
{
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                 HttpServletResponse response) throws Exception
    {
        DynaActionForm f = (DynaActionForm) form;
        request.setAttribute("greeting", "Hello, " + f.get("name"));
        FormFile file = (FormFile) f.get("file");
        // A blank file input gives an empty file name, so nothing is reported. The file's bytes
        // are decoded as UTF-8.
        if (file != null && file.getFileName().length() > 0)
            request.setAttribute("upload", file.getFileName() + ": " + new String(file.getFileData(), "UTF-8"));
        return mapping.findForward("done");
    }
}
