package com.dalnefen.core.netport.beehive.controler;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Stand-in for the host framework's bean lookup: declared as a bean in a Spring context, it keeps
 * that context and hands bean lookups on to it.
 */
public class SpringBeanHelper implements ApplicationContextAware {

	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}

	/**
	 * The bean of that name, or null when there is no context or no such bean.
	 */
	public static Object getBean(String name) {
		if (context == null || !context.containsBean(name)) {
			return null;
		}
		return context.getBean(name);
	}

}
