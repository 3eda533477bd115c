/*
 * Supplies the parser's type dictionary, mapping names to classes.
 */
package cn.com.velvirio.common.spring.graphql;

import java.util.Map;

public interface GraphQLDictionaryBuilder {
	Map<String, Class<?>> build();
}
