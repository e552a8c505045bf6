/*
 * Finds the Spring context through a holder class loaded by reflection, so that class is needed
 * only at runtime. Any failure or null along the way yields null, which turns off the database
 * probes.
 */
package com.dorreto.common.monitor.web.servlet;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class RestfulHeathCheckDispatcherServlet extends BaseHealthCheckDispatcherServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(RestfulHeathCheckDispatcherServlet.class);

    @Override
    protected ApplicationContext getAppContext() {
        try {

            Class<?> appContextHolderCls = Class.forName("com.dorreto.rest.filter.AppContextHolder");
            Method getInstanse = appContextHolderCls.getMethod("getInstanse");
            // Invoking with a null target works only because getInstanse is static.
            Object appContextHolderInstance = getInstanse.invoke(null);
            if (appContextHolderInstance == null) {
                return null;
            }
            Method getContext = appContextHolderCls.getMethod("getAppContext");
            Object appContextInstance = getContext.invoke(appContextHolderInstance);
            if (appContextInstance == null) {
                return null;
            }
            return (ApplicationContext)appContextInstance;
        } catch (Exception e) {
            logger.error("restful servlet get applicatio context error:", e);
        }
        return null;
    }
}
