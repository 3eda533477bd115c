package cn.com.velvirio.common.spring.graphql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;

import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.coxautodev.graphql.tools.GraphQLQueryResolver;
import com.fasterxml.jackson.databind.ObjectMapper;

import graphql.GraphQL;
import graphql.schema.GraphQLSchema;
import graphql.servlet.AbstractGraphQLHttpServlet;

public class GraphQLSpringConfigurationTest {

	public static class Query implements GraphQLQueryResolver {
		public String hello(String name) {
			return "Hello, " + name;
		}
	}

	private static AnnotationConfigApplicationContext context(ClassLoader classLoader) {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// The class loader is set before refresh, and the failure test relies on schema files
		// being looked up through it.
		context.setClassLoader(classLoader);
		context.registerBean(ObjectMapper.class);
		context.registerBean(Query.class);
		context.register(GraphQLSpringConfiguration.class);
		context.refresh();
		return context;
	}

	@Test
	public void buildsSchemaAndRegistersServlet() {
		AnnotationConfigApplicationContext context = context(getClass().getClassLoader());
		GraphQLSchema schema = context.getBean(GraphQLSchema.class);
		Object data = GraphQL.newGraphQL(schema).build().execute("{hello(name: \"Ann\")}").getData();
		assertEquals(Collections.singletonMap("hello", "Hello, Ann"), data);

		ServletContext servletContext = mock(ServletContext.class);
		ServletRegistration.Dynamic registration = mock(ServletRegistration.Dynamic.class);
		AbstractGraphQLHttpServlet servlet = context.getBean(AbstractGraphQLHttpServlet.class);
		// addServlet is stubbed only for this exact name and servlet bean, so getting the mocked
		// registration back shows the registration bean used both.
		when(servletContext.addServlet("graphQLHttpServlet", servlet)).thenReturn(registration);
		context.getBean(GraphQLServletRegistration.class).setServletContext(servletContext);
		verify(registration).addMapping("/graphql/*");
		context.close();
	}

	@Test
	public void unreadableSchemaFails(@TempDir File dir) throws Exception {
		// A directory named like a schema file matches the pattern but cannot be read.
		new File(dir, "broken.graphqls").mkdir();
		// Delegating to the test class loader keeps the rest of the classpath visible; dir adds
		// only the broken entry.
		ClassLoader classLoader = new URLClassLoader(new URL[] { dir.toURI().toURL() }, getClass().getClassLoader());

		BeanCreationException e = assertThrows(BeanCreationException.class, () -> context(classLoader));
		// The read failure is expected to surface as an IllegalStateException somewhere in the
		// cause chain of the bean creation error.
		assertTrue(e.contains(IllegalStateException.class));
	}
}
