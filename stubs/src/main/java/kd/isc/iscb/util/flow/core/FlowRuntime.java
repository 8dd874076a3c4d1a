// Stand-in for the product core's FlowRuntime: a flow instance: its id, memory (its variables' values read and set), activities and whether it is suspended.
package kd.isc.iscb.util.flow.core;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.util.except.IscBizException;

public class FlowRuntime {
	private final long id;
	private final DataArea rootMemory;
	private final boolean suspended;
	private final Map<String, Execution> executions = new LinkedHashMap<>();

	public FlowRuntime(long id, DataArea rootMemory, boolean suspended) {
		this.id = id;
		this.rootMemory = rootMemory;
		this.suspended = suspended;
	}

	public long getId() {
		return id;
	}

	public Flow getFlow() {
		return rootMemory.getFlow();
	}

	public DataArea getRootMemory() {
		return rootMemory;
	}

	public boolean isSuspended() {
		return suspended;
	}

	/** A variable's value in the root memory. */
	public Object get(String name) {
		return rootMemory.get(name);
	}

	/** Sets a variable's value in the root memory. */
	public void set(String name, Object value) {
		if (getFlow().getVariable(name) == null) {
			throw new IscBizException("流程实例(" + id + ")中没有变量：" + name);
		}
		rootMemory.set(name, value);
	}

	public void addExecution(Execution e) {
		executions.put(e.getId(), e);
	}

	public Execution getExecution(String id) {
		Execution e = executions.get(id);
		if (e == null) {
			throw new IscBizException("流程实例(" + this.id + ")中没有活动：" + id);
		}
		return e;
	}
}
