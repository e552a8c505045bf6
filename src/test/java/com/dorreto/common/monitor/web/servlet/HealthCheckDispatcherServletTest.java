/*
 * Tests a health-check servlet by building a Spring web context around in-memory H2 data sources,
 * initializing the servlet with mock config and sending one GET for /health. Each test then
 * asserts the status and body it expects. Beans must be registered before the context is
 * refreshed. rootCheck publishes the refreshed context as the root web application context, while
 * restfulCheck leaves that attribute unset and only registers an AppContextHolder bean.
 */
package com.dorreto.common.monitor.web.servlet;

import static org.junit.Assert.assertEquals;

import javax.servlet.Servlet;
import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

import com.dorreto.rest.filter.AppContextHolder;

public class HealthCheckDispatcherServletTest {
	private static final String HEALTHY = "jdbc:h2:mem:healthy";
	/**
	 * H2 rejects the unknown URL setting when a connection is opened, so any probe of this source
	 * fails.
	 */
	private static final String FAILING = "jdbc:h2:mem:failing;NO_SUCH_SETTING=1";

	private final MockServletContext servletContext = new MockServletContext();
	private final GenericWebApplicationContext appContext = new GenericWebApplicationContext(servletContext);

	private void dataSource(String name, String url) {
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL(url);
		appContext.registerBean(name, DataSource.class, () -> ds);
	}

	private MockHttpServletResponse get(Servlet servlet, String... initParameters) throws Exception {
		MockServletConfig config = new MockServletConfig(servletContext);
		// Arguments are read as name/value pairs, so ("checkQuery", "SELECT 1") adds one
		// parameter; an odd count fails on the last i + 1.
		for (int i = 0; i < initParameters.length; i += 2) {
			config.addInitParameter(initParameters[i], initParameters[i + 1]);
		}
		// init runs before the single request, so the servlet has its init parameters and servlet
		// context when it answers.
		servlet.init(config);
		MockHttpServletResponse resp = new MockHttpServletResponse();
		servlet.service(new MockHttpServletRequest("GET", "/health"), resp);
		return resp;
	}

	private MockHttpServletResponse rootCheck(String... initParameters) throws Exception {
		appContext.refresh();
		// The attribute is set only after refresh, so the servlet finds a ready context under the
		// root key.
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, appContext);
		return get(new HeathCheckDispatcherServlet(), initParameters);
	}

	private static void assertAnswer(int status, String body, MockHttpServletResponse resp) throws Exception {
		assertEquals(status, resp.getStatus());
		assertEquals(body, resp.getContentAsString());
	}

	@Test
	public void healthyDataSourceAnswersOk() throws Exception {
		dataSource("dataSource", HEALTHY);
		assertAnswer(200, "ok", rootCheck());
	}

	// rules of the probe and of the init parameters

	@Test
	public void rejectedCheckQueryAnswers500WithEmptyBody() throws Exception {
		dataSource("dataSource", HEALTHY);
		assertAnswer(500, "", rootCheck("checkQuery", "SELECT 1 FROM NO_SUCH_TABLE"));
	}

	@Test
	public void namedBeansAreTheOnlyOnesProbed() throws Exception {
		dataSource("first", HEALTHY);
		dataSource("second", HEALTHY);
		dataSource("unlisted", FAILING);
		// unlisted would fail if probed, so a 200 shows that only the comma-separated names, with
		// their spaces around them, were checked.
		assertAnswer(200, "ok", rootCheck("dataSourceBean", " first , second"));
	}

	@Test
	public void unknownBeanNameFailsEveryRequest() throws Exception {
		dataSource("dataSource", HEALTHY);
		assertAnswer(500, "", rootCheck("dataSourceBean", "noSuchBean"));
	}

	@Test
	public void namedBeanThatIsNoDataSourceFallsBackToAll() throws Exception {
		appContext.registerBean("notADataSource", String.class, () -> "text");
		dataSource("dataSource", FAILING);
		// The FAILING dataSource bean is what turns this into a 500, showing that every DataSource
		// bean was probed.
		assertAnswer(500, "", rootCheck("dataSourceBean", "notADataSource"));
	}

	@Test
	public void noRootContextAnswersOkWithoutProbing() throws Exception {
		assertAnswer(200, "ok", get(new HeathCheckDispatcherServlet()));
	}

	// RestfulHeathCheckDispatcherServlet takes its context from the AppContextHolder bean

	private MockHttpServletResponse restfulCheck(String url) throws Exception {
		// On refresh the holder is handed this context and becomes the static instance, which
		// stays set for later tests.
		appContext.registerBean("appContextHolder", AppContextHolder.class);
		dataSource("dataSource", url);
		appContext.refresh();
		return get(new RestfulHeathCheckDispatcherServlet());
	}

	@Test
	public void restfulServletProbesThroughTheHolder() throws Exception {
		assertAnswer(200, "ok", restfulCheck(HEALTHY));
	}

	@Test
	public void restfulServletAnswers500WhenTheProbeFails() throws Exception {
		assertAnswer(500, "", restfulCheck(FAILING));
	}
}
