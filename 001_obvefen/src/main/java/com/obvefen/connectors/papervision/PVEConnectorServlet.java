/*
 * Builds the router with three routes, /test, /pid/{projid} and /list, each reaching its resource
 * class through its own HttpMethodFilter, and initializes PaperVisionUtil with the application
 * context.
 */
package com.obvefen.connectors.papervision;

import com.obvefen.papervision.util.PaperVisionUtil;
import com.obvefen.restlet.filter.HttpMethodFilter;
import com.noelios.restlet.ext.servlet.ServletContextAdapter;

import org.restlet.Application;
import org.restlet.Context;
import org.restlet.Restlet;
import org.restlet.Router;

public class PVEConnectorServlet extends Application {

    public PVEConnectorServlet() {
        super();
    }    

    public PVEConnectorServlet(Context context) {
        super(context);
    }    

	@Override
	public Restlet createRoot() {
        Router router = new Router(getContext());
        // Each route gets its own filter instance.
        HttpMethodFilter hmf = new HttpMethodFilter(getContext());
        hmf.setNext(PVEConnectorTestResource.class);
        router.attach("/test",hmf);

        hmf = new HttpMethodFilter(getContext());
        hmf.setNext(PVEAddDocumentToProjectResource.class);
        router.attach("/pid/{projid}",hmf);

        hmf = new HttpMethodFilter(getContext());
        hmf.setNext(PVEListProjectsResource.class);
        router.attach("/list",hmf);
    
        // The cast requires the context to be a ServletContextAdapter, so this works only when the
        // application runs under the servlet adapter.
        PaperVisionUtil.initialize((ServletContextAdapter)getContext());
        return router;
	}

}
