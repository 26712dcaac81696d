/*
 * Controls a processor through a claimed processor service: claim must first succeed with
 * EXCLUSIVE access, after which reset, run, stop and downloadElf each send one command naming the
 * claimed path.
 */
package com.torrazo.sbt4e.systemconsole;

import java.util.List;

public class SystemConsoleProcessorService extends SystemConsoleService
{
	
	public SystemConsoleProcessorService(SystemConsoleClient client, SimpleTCLInterpreter interp, String path)
	{
		super(client, interp, path);
	}

	@Override
	public ServiceType getType()
	{
		return ServiceType.PROCESSOR;
	}

	@Override
	public String claim(String claimGroup, AccessType access) throws SystemConsoleAccessException, SystemConsoleTCLException
	{
		if (claimGroup == null)
		{
			// null becomes the Tcl empty-string literal "", an empty claim group.
			claimGroup = "\"\"";
		}
		
		// Any other access type, including null, fails before anything is sent.
		if (access != AccessType.EXCLUSIVE)
		{
			throw new SystemConsoleAccessException("Unsupported access type for claim");
		}
		
		List<String> paths = sendCommand(TclCommand.CLAIM_SERVICE.toString(), getType().toString(), getPath(), claimGroup);
		
		if (paths != null && !paths.isEmpty())
		{
			// Stored so the later processor commands name the claimed path.
			claimedPath = paths.get(0);
			return claimedPath;
		}
		else
		{
			throw new SystemConsoleAccessException("Unable to claim processor service for " + getPath());
		}		
	}
	
	public void reset() throws SystemConsoleAccessException, SystemConsoleTCLException
	{
		sendCommand(TclCommand.PROCESSOR_RESET.toString(), getClaimedPath());
	}
	
	public void run() throws SystemConsoleAccessException, SystemConsoleTCLException
	{
		sendCommand(TclCommand.PROCESSOR_RUN.toString(), getClaimedPath());
	}
	
	public void stop() throws SystemConsoleAccessException, SystemConsoleTCLException
	{
		sendCommand(TclCommand.PROCESSOR_STOP.toString(), getClaimedPath());
	}
	
	public void downloadElf(String elfFile) throws SystemConsoleAccessException, SystemConsoleTCLException
	{
		// The ELF path is brace-quoted so that spaces in it do not split it into several Tcl
		// words.
		sendCommand(TclCommand.PROCESSOR_DOWNLOAD_ELF.toString(), getClaimedPath(), quote(elfFile));
	}
}
