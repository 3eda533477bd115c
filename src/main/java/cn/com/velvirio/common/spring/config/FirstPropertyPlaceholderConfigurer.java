/*
 * Resolves property placeholders during bean definition registry post-processing, which Spring
 * runs before ordinary bean factory post-processors. It then skips the later pass so that
 * placeholders are substituted only once.
 */
package cn.com.velvirio.common.spring.config;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;

public class FirstPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer implements BeanDefinitionRegistryPostProcessor {
	/**
	 * Set only after the early pass has run, and read by postProcessBeanFactory to avoid a second
	 * substitution.
	 */
	private boolean initialized = false;
	
	@Override
	public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
	    // Only a registry that is also a bean factory can be processed here. Otherwise initialized
	    // stays false and the normal pass in postProcessBeanFactory still runs.
	    if (registry instanceof ConfigurableListableBeanFactory) {
	        super.postProcessBeanFactory((ConfigurableListableBeanFactory) registry);
	        
	        initialized = true;
	    }
	}
	
	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
	    if (initialized) {
	        return;
	    }
	    
	    super.postProcessBeanFactory(beanFactory);
	}
}
