/*
 * Answers HTTP health checks by running a probe query against data sources taken from a Spring
 * context. init runs initCheckQuery before initDataSourceBeans, and both fill fields that service
 * only reads afterwards. service replies 500 with an empty body if init failed. Otherwise it
 * replies "ok" without querying when the subclass gave no context, and when there is one it
 * queries every collected data source in turn, replying "ok" only if all succeed.
 */
package com.dorreto.common.monitor.web.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public abstract class BaseHealthCheckDispatcherServlet extends HttpServlet {
	private Logger logger = LoggerFactory
			.getLogger(BaseHealthCheckDispatcherServlet.class);
	private static final long serialVersionUID = 1L;
	/**
	 * Probe query used unless the checkQuery init parameter is non-blank.
	 */
	private String heartBeatQuery = "SELECT 1 FROM DUAL";
	/**
	 * Keyed by bean name; a HashMap, so the order in which service probes the data sources is
	 * unspecified.
	 */
	private Map<String, DataSource> dataSourceBeans = new HashMap<String, DataSource>();
	/**
	 * Set when init throws; service then answers 500 without touching any database.
	 */
	private boolean hasInitException = false;
	/**
	 * False when getAppContext returned null, which makes service answer "ok" without running any
	 * query.
	 */
	private boolean hasAppContext = false;

	public void init() throws ServletException {
		try {
			logger.info("healthCheckDispatcher init start");
			initCheckQuery();
			initDataSourceBeans();
			logger.info("healthCheckDispatcher init end");
		} catch (Throwable e) {
			hasInitException = true;
			logger.error("healthCheckDispatcher error", e);
		}
	}

	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		if (hasInitException) {
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			resp.flushBuffer();
		} else {
			if (!hasAppContext) {
				PrintWriter writer = resp.getWriter();
				resp.setStatus(HttpServletResponse.SC_OK);
				writer.print("ok");
				writer.flush();
			} else {
				Connection connection = null;
				Statement statement = null;
				// Holds the name of the data source being probed so the error log can say which
				// one failed.
				String currentDs = "";
				try {
					Set<Entry<String, DataSource>> entrySet = dataSourceBeans
							.entrySet();
					for (Entry<String, DataSource> entry : entrySet) {
						DataSource ds = entry.getValue();
						currentDs = entry.getKey();
						connection = ds.getConnection();
						statement = connection.createStatement();
						statement.execute(heartBeatQuery);
						statement.close();
						// Nulled right after closing so the finally block does not close the same
						// resources again.
						statement = null;
						connection.close();
						connection = null;
					}
					PrintWriter writer = resp.getWriter();
					resp.setStatus(HttpServletResponse.SC_OK);
					writer.print("ok");
					writer.flush();
				} catch (Throwable e) {
					logger.error(new StringBuilder("jdbc error, ")
							.append(currentDs).append(" : ").toString(), e);
					resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					resp.flushBuffer();
				} finally {
					// Closes whatever an exception left open mid-loop; errors from closing are
					// ignored because the status is already set.
					if (statement != null) {
						try {
							statement.close();
						} catch (SQLException e) {
						}
					}
					if (connection != null) {
						try {
							connection.close();
						} catch (SQLException e) {
						}
					}
				}
			}
		}
	}

	private void initDataSourceBeans() {
		String dataSourceBean = getInitParameter("dataSourceBean");
		logger.info(new StringBuilder().append(
				"init parameters dataSourceBean : ").append(dataSourceBean)
				.toString());
		ApplicationContext appContext = getAppContext();
		if (appContext == null) {
			hasAppContext = false;
		} else {
			hasAppContext = true;
			// For example "a, b" resolves beans "a" and "b"; names whose bean is not a DataSource
			// are skipped, and an unknown name makes getBean throw, which init turns into
			// hasInitException.
			if (dataSourceBean != null && !"".equals(dataSourceBean.trim())) {
				for (String s : dataSourceBean.split(",")) {
					Object bean = appContext.getBean(s.trim());
					if (bean instanceof DataSource) {
						dataSourceBeans.put(s.trim(), (DataSource) bean);
					}
				}
				logger
						.info(new StringBuilder()
								.append("instantiate dataSourceBean from config as : ")
								.append(dataSourceBeans.keySet()).toString());
			}
			// Every DataSource bean in the context is used only when the configured list resolved
			// to none.
			if (dataSourceBeans.size() > 0) {
				return;
			}
			Map<String, DataSource> beansOfType = appContext.getBeansOfType(
					DataSource.class);
			Set<Entry<String, DataSource>> entrySet = beansOfType.entrySet();
			for (Entry<String, DataSource> entry : entrySet) {
				dataSourceBeans.put(entry.getKey(), entry.getValue());
			}
			logger
					.info(new StringBuilder()
							.append("instantiate dataSourceBean from context as : ")
							.append(dataSourceBeans.keySet()).toString());
		}
	}

	/**
	 * Subclasses supply the context; returning null disables the database probes.
	 */
	protected abstract ApplicationContext getAppContext();

	private void initCheckQuery() {
		String checkQuery = getInitParameter("checkQuery");
		logger.info(new StringBuilder().append("init parameters checkQuery : ")
				.append(checkQuery).toString());
		if (checkQuery != null && !"".equals(checkQuery.trim())) {
			// The untrimmed value is stored as the query.
			this.heartBeatQuery = checkQuery;
			logger.info(new StringBuilder()
					.append("override checkQuery from config as: ").append(
							this.heartBeatQuery).toString());
		}
	}
}
