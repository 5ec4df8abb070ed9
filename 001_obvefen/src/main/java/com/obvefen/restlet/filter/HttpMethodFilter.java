package com.obvefen.restlet.filter;

import org.restlet.Context;
import org.restlet.Filter;
import org.restlet.data.Form;
import org.restlet.data.Method;
import org.restlet.data.Request;
import org.restlet.data.Response;

/**
 * A filter that changes the request method based on a _method query param.
 *
 */
public class HttpMethodFilter extends Filter {

  public HttpMethodFilter(Context context) {
    super(context);
  }

  /**
   * If the request has a _method query param, its value replaces the request method.
   * @param request The incoming request
   * @param response The response to the request
   * @return CONTINUE, for normal handling of the call
   */
  @Override
  public int beforeHandle(Request request, Response response) {
    // Only the first _method value counts; the name is case-sensitive and later repeats are
    // ignored.
    Form query = request.getResourceRef().getQueryAsForm();
    String method = query.getFirstValue("_method");
    if (method != null) {
      // Method.valueOf accepts any name, so an unknown value becomes a custom method rather than
      // an error.
      request.setMethod(Method.valueOf(method));
    }
    return CONTINUE;
  }
}
