/*
 * Routes a status path and two query templates to their resources, through a Finder that hands
 * each resource it creates to the Spring bean factory for autowiring before that resource handles
 * the request. Spring supplies the application context through setApplicationContext, which has to
 * happen before the first request, because the Finder reads that field.
 */
package com.obvefen.connectors.database;

import org.restlet.Application;
import org.restlet.Context;
import org.restlet.Finder;
import org.restlet.Handler;
import org.restlet.Restlet;
import org.restlet.Router;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Resource;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * The Restlet application of the database connector. Each resource is autowired by the
 * application context as it is created.
 */
public class DatabaseConnectorServlet extends Application implements ApplicationContextAware {

	private ApplicationContext applicationContext;

	public DatabaseConnectorServlet() {
		super();
	}

	public DatabaseConnectorServlet(Context context) {
		super(context);
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	@Override
	public Restlet createRoot() {
		// The anonymous Router replaces createFinder, so every route attached below gets the
		// autowiring Finder.
		Router router = new Router(getContext()) {
			@Override
			protected Finder createFinder(Class<? extends Resource> targetClass) {
				return new Finder(getContext(), targetClass) {
					@Override
					public Handler createTarget(Class<? extends Handler> targetClass, Request request, Response response) {
						// When super.createTarget answers null, that null is returned as is,
						// without autowiring.
						Handler resource = super.createTarget(targetClass, request, response);
						if (resource != null) {
							applicationContext.getAutowireCapableBeanFactory().autowireBean(resource);
						}
						return resource;
					}
				};
			}
		};
		router.attach("/status", DBConnectorStatusResource.class);
		// The refresh route has a third path segment, so its requests reach CacheRefreshResource
		// rather than QueryResource.
		router.attach("/{querySetName}/{queryName}/refresh", CacheRefreshResource.class);
		router.attach("/{querySetName}/{queryName}", QueryResource.class);
		return router;
	}
}
