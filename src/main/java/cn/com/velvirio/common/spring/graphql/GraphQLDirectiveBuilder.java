/*
 * Supplies named directive wirings that the schema parser registers one by one.
 */
package cn.com.velvirio.common.spring.graphql;

import graphql.schema.idl.SchemaDirectiveWiring;

import java.util.Map;

public interface GraphQLDirectiveBuilder {
	Map<String, SchemaDirectiveWiring> build();
}
