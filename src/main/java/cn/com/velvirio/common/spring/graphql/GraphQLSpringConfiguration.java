/*
 * Builds the GraphQL stack as a chain of Spring beans. Schema files found on the classpath,
 * together with resolver beans, feed a SchemaParser, which yields the executable schema. That
 * schema and a GraphQLObjectMapper form a GraphQLConfiguration, which backs the HTTP servlet and
 * its registration under the configured mapping. Optional collaborators (error handler, listeners,
 * scalars, dictionary, directives, context and root-object builders, query invoker) are injected
 * only if they exist and are applied when non-null. Property defaults cover the schema pattern,
 * the servlet mapping and the async flag.
 */
package cn.com.velvirio.common.spring.graphql;

import com.coxautodev.graphql.tools.GraphQLResolver;
import com.coxautodev.graphql.tools.SchemaParser;
import com.coxautodev.graphql.tools.SchemaParserBuilder;
import com.fasterxml.jackson.databind.InjectableValues;
import com.fasterxml.jackson.databind.ObjectMapper;

import graphql.schema.GraphQLScalarType;
import graphql.schema.GraphQLSchema;
import graphql.schema.idl.SchemaDirectiveWiring;
import graphql.servlet.AbstractGraphQLHttpServlet;
import graphql.servlet.GraphQLConfiguration;
import graphql.servlet.GraphQLContextBuilder;
import graphql.servlet.GraphQLErrorHandler;
import graphql.servlet.GraphQLHttpServlet;
import graphql.servlet.GraphQLObjectMapper;
import graphql.servlet.GraphQLQueryInvoker;
import graphql.servlet.GraphQLRootObjectBuilder;
import graphql.servlet.GraphQLServletListener;
import graphql.servlet.ObjectMapperConfigurer;
import graphql.servlet.ObjectMapperProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;

/**
 * Spring Java Configuration for GraphQL.
 * 
 */
@Configuration
public class GraphQLSpringConfiguration {
	private final Logger logger = LoggerFactory.getLogger(GraphQLSpringConfiguration.class);
	
	@Autowired
	private ApplicationContext applicationContext;

	/**
	 * Searched with classpath*:, so matching schema files from every jar and directory on the
	 * classpath are combined.
	 */
	@Value("${graphql.tools.schemaLocationPattern:**/*.graphqls}")
	private String schemaLocationPattern;

	@Value("${graphql.servlet.mapping:/graphql/*}")
	private String servletMapping;

	@Value("${graphql.servlet.async:false}")
	private boolean asyncSupport = false;

	@Autowired(required = false)
	private GraphQLErrorHandler graphQLErrorHandler;

	@Autowired(required = false)
	private ObjectMapperConfigurer objectMapperConfigurer;

	@Autowired(required = false)
	private List<GraphQLServletListener> listeners;

	@Autowired(required = false)
	private GraphQLContextBuilder graphQLContextBuilder;

	@Autowired(required = false)
	private GraphQLRootObjectBuilder graphQLRootObjectBuilder;

	@Autowired(required = false)
	private GraphQLQueryInvoker graphQLQueryInvoker;

	@Autowired(required = false)
	private List<GraphQLScalarType> graphQLScalarTypes;
	
	@Autowired(required = false)
	private GraphQLDictionaryBuilder graphQLDictionaryBuilder;
	
	@Autowired(required = false)
	private GraphQLDirectiveBuilder graphQLDirectiveBuilder;

	public GraphQLSpringConfiguration() {
		logger.info("GraphQLSpringConfiguration.constructor()");
	}

	@Bean
	public SchemaParser schemaParser(List<GraphQLResolver<?>> resolvers) throws IOException {
		// If no file matches, the array is empty and the parser receives no schema strings.
		Resource[] resources = applicationContext.getResources("classpath*:" + schemaLocationPattern);
		SchemaParserBuilder parserBuilder = SchemaParser.newParser();
		for (Resource res : resources) {
			parserBuilder.schemaString(readSchema(res));
		}
		
		// Each optional extension is applied only when a bean of that kind exists; a missing one
		// is simply skipped.
		if(graphQLScalarTypes != null) {
			parserBuilder.scalars(graphQLScalarTypes.toArray(new GraphQLScalarType[graphQLScalarTypes.size()]));
		}
		
		if(graphQLDictionaryBuilder != null) {
			parserBuilder.dictionary(graphQLDictionaryBuilder.build());
		}
		
		if(graphQLDirectiveBuilder != null) {
			for(Map.Entry<String, SchemaDirectiveWiring> ent : graphQLDirectiveBuilder.build().entrySet()) {
				parserBuilder.directive(ent.getKey(), ent.getValue());
			}
		}

		// Resolvers are added after all schema strings, and build() then parses them together.
		return parserBuilder.resolvers(resolvers).build();
	}

	@Bean
	public GraphQLSchema graphQLSchema(SchemaParser schemaParser) {
		// Combines the parsed type definitions with the resolvers into a schema that can execute
		// queries.
		return schemaParser.makeExecutableSchema();
	}

	/**
	 * Reads the whole resource as UTF-8 text. Any read failure becomes an IllegalStateException
	 * naming the resource, which fails bean creation.
	 */
	private String readSchema(Resource resource) {
		StringWriter writer = new StringWriter();
		InputStream inputStream = null;
		try {
			inputStream = resource.getInputStream();
			IOUtils.copy(inputStream, writer, Charset.forName("UTF-8"));
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read graphql schema from resource " + resource, e);
		} finally {
			// Closes the stream on both success and failure; closeQuietly ignores null when
			// getInputStream itself threw.
			IOUtils.closeQuietly(inputStream);
		}
		return writer.toString();
	}

	@Bean
	public ObjectMapperProvider objectMapperProvider(ObjectMapper objectMapper) {
		// Registers the shared ObjectMapper as an injectable value on itself, so Jackson can
		// inject it into types that ask for an ObjectMapper during deserialisation. This changes
		// the application's ObjectMapper bean itself.
		InjectableValues.Std injectableValues = new InjectableValues.Std();

		injectableValues.addValue(ObjectMapper.class, objectMapper);
		objectMapper.setInjectableValues(injectableValues);

		return new ObjectMapperProvider() {
			@Override
			public ObjectMapper provide() {
				return objectMapper;
			}
		};
	}

	@Bean
	public GraphQLObjectMapper graphQLObjectMapper(ObjectMapperProvider objectMapperProvider) {
		GraphQLObjectMapper.Builder builder = GraphQLObjectMapper.newBuilder();
		if (graphQLErrorHandler != null) {
			builder.withGraphQLErrorHandler(graphQLErrorHandler);
		}
		// A provider takes precedence over a configurer, so only one of them is set on the
		// builder.
		if (objectMapperProvider != null) {
			builder.withObjectMapperProvider(objectMapperProvider);
		} else if (objectMapperConfigurer != null) {
			builder.withObjectMapperConfigurer(objectMapperConfigurer);
		}

		return builder.build();
	}

	@Bean
	public GraphQLConfiguration graphQLConfiguration(GraphQLSchema schema, GraphQLObjectMapper graphQLObjectMapper) {
		// Schema, async flag and object mapper are always set; the optional pieces below are added
		// only when present.
		GraphQLConfiguration.Builder builder = GraphQLConfiguration.with(schema).with(asyncSupport)
				.with(graphQLObjectMapper);

		if (listeners != null) {
			builder.with(listeners);
		}
		if (graphQLQueryInvoker != null) {
			builder.with(graphQLQueryInvoker);
		}
		if (graphQLContextBuilder != null) {
			builder.with(graphQLContextBuilder);
		}
		if (graphQLRootObjectBuilder != null) {
			builder.with(graphQLRootObjectBuilder);
		}

		return builder.build();
	}

	@Bean
	public AbstractGraphQLHttpServlet graphQLHttpServlet(GraphQLConfiguration graphQLConfiguration) {
		return GraphQLHttpServlet.with(graphQLConfiguration);
	}

	@Bean
	public GraphQLServletRegistration graphQLServletRegistration(AbstractGraphQLHttpServlet servlet) {
		return new GraphQLServletRegistration(servlet, servletMapping);
	}
}
