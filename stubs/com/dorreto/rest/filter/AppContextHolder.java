/*
 * Stand-in for the REST framework's AppContextHolder, which can't be had here. Declared as a bean,
 * it keeps the application context it is given and becomes the holder that getInstanse() returns.
 */
package com.dorreto.rest.filter;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class AppContextHolder implements ApplicationContextAware {
	private static AppContextHolder instance;
	private ApplicationContext appContext;

	public static AppContextHolder getInstanse() {
		return instance;
	}

	public ApplicationContext getAppContext() {
		return appContext;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.appContext = applicationContext;
		instance = this;
	}
}
