/*
 * Supplies the root Spring web context registered in the servlet context, which may be null if
 * none was registered.
 */
package com.dorreto.common.monitor.web.servlet;

import javax.servlet.ServletContext;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class HeathCheckDispatcherServlet extends BaseHealthCheckDispatcherServlet {
	
	private static final long serialVersionUID = 1L;
	@Override
	protected ApplicationContext getAppContext(){
		ServletContext application = this.getServletContext();
		// A null result makes the base servlet answer "ok" without database probes.
		WebApplicationContext wac =  WebApplicationContextUtils.getWebApplicationContext(application);
		return wac;
	}
}
