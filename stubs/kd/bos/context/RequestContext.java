/* Stand-in for the host platform's RequestContext: the one current context, holding the org id. */
package kd.bos.context;

public class RequestContext {
	private static final RequestContext CURRENT = new RequestContext();
	private long orgId;

	public static RequestContext get() {
		return CURRENT;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}
}
