/*
 * Stand-in for CDT's debug target: the debugged program in the Debug view. It has no threads; its
 * label shows its state and the temporary breakpoint set in it.
 */
package org.eclipse.cdt.debug.internal.core.model;

import org.eclipse.cdt.debug.core.cdi.ICDILocation;
import org.eclipse.cdt.debug.core.cdi.model.ICDITarget;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IThread;

public class CDebugTarget extends DebugElement implements IDebugTarget {
	private final ILaunch launch;
	private final ICDITarget cdiTarget;
	private final String name;
	private final IProcess process;
	private final boolean allowTerminate;
	private String state = "suspended";
	private ICDILocation temporaryBreakpoint;

	public CDebugTarget(ILaunch launch, ICDITarget cdiTarget, String name, IProcess process, boolean allowTerminate) {
		super(null);
		this.launch = launch;
		this.cdiTarget = cdiTarget;
		this.name = name;
		this.process = process;
		this.allowTerminate = allowTerminate;
	}

	public ICDITarget getCDITarget() {
		return cdiTarget;
	}

	public void setInternalTemporaryBreakpoint(ICDILocation location) throws DebugException {
		// Only stored for the label, whereas CDT sets the breakpoint through the debugger.
		temporaryBreakpoint = location;
	}

	@Override
	public String getName() {
		return name + " (" + state + (temporaryBreakpoint == null ? "" : ", temporary breakpoint at " + temporaryBreakpoint.getFunction()) + ")";
	}

	@Override
	public IDebugTarget getDebugTarget() {
		return this;
	}

	@Override
	public ILaunch getLaunch() {
		return launch;
	}

	@Override
	public String getModelIdentifier() {
		return "org.eclipse.cdt.debug.core";
	}

	@Override
	public IProcess getProcess() {
		return process;
	}

	@Override
	public IThread[] getThreads() {
		// Always empty, whereas CDT lists the debugger's threads.
		return new IThread[0];
	}

	@Override
	public boolean hasThreads() {
		return false;
	}

	@Override
	public boolean supportsBreakpoint(IBreakpoint breakpoint) {
		// Refuses every breakpoint, whereas CDT accepts C breakpoints.
		return false;
	}

	private void setState(String newState, int event) {
		state = newState;
		fireEvent(new DebugEvent(this, event));
	}

	@Override
	public boolean canTerminate() {
		return allowTerminate && !isTerminated();
	}

	@Override
	public boolean isTerminated() {
		return state.equals("terminated");
	}

	@Override
	public void terminate() {
		// Only relabels and fires TERMINATE, whereas CDT also ends the debug session.
		setState("terminated", DebugEvent.TERMINATE);
	}

	@Override
	public boolean canResume() {
		return isSuspended();
	}

	@Override
	public boolean canSuspend() {
		return state.equals("running");
	}

	@Override
	public boolean isSuspended() {
		return state.equals("suspended");
	}

	@Override
	public void resume() {
		// Resume and suspend only relabel and fire an event, whereas CDT commands the debugger.
		setState("running", DebugEvent.RESUME);
	}

	@Override
	public void suspend() {
		setState("suspended", DebugEvent.SUSPEND);
	}

	@Override
	public void breakpointAdded(IBreakpoint breakpoint) {
	}

	@Override
	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
	}

	@Override
	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
	}

	@Override
	public boolean canDisconnect() {
		return false;
	}

	@Override
	public void disconnect() {
	}

	@Override
	public boolean isDisconnected() {
		return false;
	}

	@Override
	public boolean supportsStorageRetrieval() {
		return false;
	}

	@Override
	public IMemoryBlock getMemoryBlock(long startAddress, long length) {
		return null;
	}
}
