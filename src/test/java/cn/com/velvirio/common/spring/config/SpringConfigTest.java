/*
 * Covers two startup pieces. FirstPropertyPlaceholderConfigurer must resolve ${...} placeholders
 * in bean definitions before any other BeanDefinitionRegistryPostProcessor reads them.
 * PrepareConfigPathListener sets the user.conf system property from servlet init parameters when
 * the web context starts.
 */
package cn.com.velvirio.common.spring.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.support.GenericApplicationContext;

public class SpringConfigTest {

	@Test
	public void placeholdersAreResolvedBeforeOtherRegistryPostProcessors() {
		Properties properties = new Properties();
		properties.setProperty("greeting", "hello");
		AtomicReference<Object> seen = new AtomicReference<Object>();
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBeanDefinition("configurer", BeanDefinitionBuilder
				.genericBeanDefinition(FirstPropertyPlaceholderConfigurer.class)
				.addPropertyValue("properties", properties).getBeanDefinition());
		// StringBuilder keeps its constructor argument as its text, so toString shows the value
		// that was injected.
		context.registerBeanDefinition("greeting", BeanDefinitionBuilder.genericBeanDefinition(StringBuilder.class)
				.addConstructorArgValue("${greeting}").getBeanDefinition());
		// This processor records the argument as it sits in the registry; seeing "hello" instead
		// of "${greeting}" proves the configurer ran first.
		context.registerBean("reader", BeanDefinitionRegistryPostProcessor.class, () -> new BeanDefinitionRegistryPostProcessor() {
			@Override
			public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) {
				seen.set(registry.getBeanDefinition("greeting").getConstructorArgumentValues()
						.getIndexedArgumentValue(0, null).getValue());
			}

			@Override
			public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
			}
		});

		context.refresh();

		assertEquals("hello", seen.get());
		assertEquals("hello", context.getBean("greeting").toString());
		context.close();
	}

	private static String userConf(String path, String base, String name) {
		ServletContext context = mock(ServletContext.class);
		when(context.getInitParameter("userConfigPath")).thenReturn(path);
		when(context.getInitParameter("userConfigBase")).thenReturn(base);
		when(context.getInitParameter("userConfigName")).thenReturn(name);
		when(context.getContextPath()).thenReturn("/ctx");
		new PrepareConfigPathListener().contextInitialized(new ServletContextEvent(context));
		// user.conf is a JVM-wide system property, so each call overwrites the value from the
		// previous one.
		return System.getProperty("user.conf");
	}

	@Test
	public void userConfigPathIsSetAtContextStart() {
		// With no init parameters the path is a fixed default followed by the context path without
		// its slash; a base and name are trimmed and joined; a full path wins over both and is
		// trimmed.
		assertEquals("/icooper/config/ctx", userConf(null, null, null));
		assertEquals("/base/app", userConf(null, " /base ", "app"));
		assertEquals("/full", userConf(" /full ", "/base", "app"));
	}
}
