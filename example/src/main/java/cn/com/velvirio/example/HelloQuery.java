package cn.com.velvirio.example;

import com.coxautodev.graphql.tools.GraphQLQueryResolver;

/**
 * The example's one query: the greeting from example.properties and the name.
 */
public class HelloQuery implements GraphQLQueryResolver {
	private String greeting;

	public void setGreeting(String greeting) {
		this.greeting = greeting;
	}

	public String hello(String name) {
		return greeting + ", " + name;
	}
}
