package cn.com.velvirio.common.spring.graphql;

import graphql.servlet.AbstractGraphQLHttpServlet;

import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;

import org.springframework.web.context.ServletContextAware;

/**
 * Registers the GraphQL servlet under its mapping in the web application's ServletContext, which
 * Spring hands in while a web application context (e.g. from ContextLoaderListener) starts.
 */
public class GraphQLServletRegistration implements ServletContextAware {
	private static final String SERVLET_NAME = "graphQLHttpServlet";

	private final AbstractGraphQLHttpServlet servlet;
	private final String mapping;

	public GraphQLServletRegistration(AbstractGraphQLHttpServlet servlet, String mapping) {
		this.servlet = servlet;
		this.mapping = mapping;
	}

	@Override
	public void setServletContext(ServletContext servletContext) {
		ServletRegistration.Dynamic registration = servletContext.addServlet(SERVLET_NAME, servlet);
		registration.addMapping(mapping);
		// graphql.servlet.async=true needs an async-capable servlet.
		registration.setAsyncSupported(true);
	}
}
