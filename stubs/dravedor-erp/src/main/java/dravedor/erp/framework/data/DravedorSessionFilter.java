// Stand-in for the Dravedor ERP platform: the host's end-of-request step for database sessions
// (bound in platform-objects-data.properties; a Filter bean, so Spring Boot applies it to every request).
package dravedor.erp.framework.data;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A request that leaves a transaction open (more ttsbegin than ttscommit) has its work committed
 * when it ends normally and rolled back when it fails, so a pooled request thread never carries a
 * transaction into the next request.
 */
public class DravedorSessionFilter implements Filter {

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		boolean ok = false;
		try {
			chain.doFilter(request, response);
			ok = true;
		} finally {
			DravedorSession.finishThread(ok);
		}
	}
}
