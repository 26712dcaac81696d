/*
 * Reads memory through a claimed master service: claim sends claim_service and keeps the returned
 * path, and each read sends that path, a hex base address and a count, then decodes every returned
 * string into a number. The base address is checked before any command is sent.
 */
package com.torrazo.sbt4e.systemconsole;

import java.util.ArrayList;
import java.util.List;

public class SystemConsoleMasterService extends SystemConsoleService
{
	public SystemConsoleMasterService(SystemConsoleClient client, SimpleTCLInterpreter interp, String path)
	{
		super(client, interp, path);
	}

	@Override
	public ServiceType getType()
	{
		return ServiceType.MASTER;
	}

	@Override
	public String claim(String claimGroup, AccessType access) throws SystemConsoleAccessException, SystemConsoleTCLException
	{
		if (claimGroup == null)
		{
			// null becomes the two-character Tcl literal "", an empty claim group.
			claimGroup = "\"\"";
		}
		
		if (access == null)
		{
			access = AccessType.READONLY;
		}
		
		List<String> paths = sendCommand(TclCommand.CLAIM_SERVICE.toString(), getType().toString(), getPath(), claimGroup);
		
		if (paths != null && !paths.isEmpty())
		{
			// The returned path is stored in claimedPath for the later read commands.
			claimedPath = paths.get(0);
			return claimedPath;
		}
		else
		{
			throw new SystemConsoleAccessException("Unable to claim master service for " + getPath());
		}
	}
	
	public List<Short> read8(long baseAddress, int numBytes) throws SystemConsoleAccessException, SystemConsoleTCLException
	{
		checkBaseAddress(baseAddress);
		// For example a base of 4096 is sent as 0x1000; Short.decode accepts decimal or
		// 0x-prefixed results, such as 0xff giving 255.
		List<String> results = sendCommand(TclCommand.MASTER_READ_8.toString(), getClaimedPath(), String.format("0x%x", baseAddress & 0xffffffffL), String.valueOf(numBytes));
		
		List<Short> shorts = new ArrayList<Short>(results.size());
		
		for (String result : results)
		{
			shorts.add(Short.decode(result));
		}
		
		return shorts;
	}

	public List<Integer> read16(long baseAddress, int numWords) throws SystemConsoleAccessException, SystemConsoleTCLException
	{
		checkBaseAddress(baseAddress);
		List<String> results = sendCommand(TclCommand.MASTER_READ_16.toString(), getClaimedPath(), String.format("0x%x", baseAddress & 0xffffffffL), String.valueOf(numWords));
		
		List<Integer> integers = new ArrayList<Integer>(results.size());
		
		for (String result : results)
		{
			integers.add(Integer.decode(result));
		}
		
		return integers;
	}

	public List<Long> read32(long baseAddress, int numWords) throws SystemConsoleAccessException, SystemConsoleTCLException
	{
		checkBaseAddress(baseAddress);
		// Long is used because a 32-bit word such as 0xffffffff does not fit a signed int.
		List<String> results = sendCommand(TclCommand.MASTER_READ_32.toString(), getClaimedPath(), String.format("0x%x", baseAddress & 0xffffffffL), String.valueOf(numWords));
		
		List<Long> values = new ArrayList<Long>(results.size());
		
		for (String result : results)
		{
			values.add(Long.decode(result));
		}
		
		return values;
	}
	
	/**
	 * Accepts 0 through 0xffffffff; for example 0x100000000 has a bit above bit 31 set and is
	 * rejected.
	 */
	private void checkBaseAddress(long baseAddress) throws IllegalArgumentException
	{
		if (baseAddress < 0)
		{
			throw new IllegalArgumentException("Base address should not be negative");
		}
		if ((baseAddress & ~0xffffffffL) > 0)
		{
			throw new IllegalArgumentException("Base address should not be more than 32-bit");
		}
	}
}
