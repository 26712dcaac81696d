/*
 * Wraps the client with typed console operations: each method names a TclCommand, buildCommand
 * joins it with its arguments into one newline-terminated line, the client sends it, and the
 * interpreter turns the reply future into a list of strings. connect must run before any command,
 * and it immediately calls init, which requires the server's systemconsole package to report
 * exactly the version in AlteraVersion.VERSION. Path arguments are brace-quoted so each reaches
 * Tcl as a single word.
 */
package com.torrazo.sbt4e.systemconsole;

import com.torrazo.version.AlteraVersion;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public class SystemConsoleCommand
{
	public enum AccessType
	{
		EXCLUSIVE,
		READWRITE,
		READONLY
	}
	/**
	 * toString yields the lowercase name, e.g. MASTER becomes master, as passed to
	 * get_service_paths and claim_service.
	 */
	public enum ServiceType
	{
		PROCESSOR,
		MASTER,
		BYTESTREAM;
		
		@Override
		public String toString()
		{
			return name().toLowerCase();
		}
	}

	/**
	 * Each constant's lowercase name is the Tcl command sent, e.g. MASTER_READ_32 is sent as
	 * master_read_32.
	 */
	public enum TclCommand
	{
		PACKAGE,
		REFRESH_CONNECTIONS,
		GET_VERSION,
		DESIGN_LOAD,
		MARKER_GET_ASSIGNMENTS,
		MARKER_GET_INFO,
		MARKER_GET_TYPE,
		MARKER_NODE_INFO,
		GET_SERVICE_PATHS,
		ADD_SERVICE,
		CLAIM_SERVICE,
		CLOSE_SERVICE,
		MASTER_READ_8,
		MASTER_READ_16,
		MASTER_READ_32,
		MASTER_READ_MEMORY,
		MASTER_WRITE_8,
		MASTER_WRITE_16,
		MASTER_WRITE_32,
		MASTER_WRITE_MEMORY,
		PROCESSOR_RESET,
		PROCESSOR_RUN,
		PROCESSOR_STOP,
		PROCESSOR_DOWNLOAD_ELF
		;

		@Override
		public String toString()
		{
			return name().toLowerCase();
		}
	};

	final SystemConsoleClient client;
	final SimpleTCLInterpreter interp;
	
	public SystemConsoleCommand(SystemConsoleClient client, SimpleTCLInterpreter interp)
	{
		this.client = client;
		this.interp = interp;
	}
	
	public SystemConsoleClient getClient()
	{
		return client;
	}

	public void connect() throws SystemConsoleAccessException, SystemConsoleTCLException
	{
		client.connect();
		init();
	}
	
	/**
	 * An IOException from close is ignored, so disconnect reports no failures.
	 */
	public void disconnect()
	{
		try
		{
			client.close();
		}
		catch (IOException e)
		{
		}
	}
	
	/**
	 * Sends "package require systemconsole <version>" and expects the first result to equal the
	 * version string; a Tcl error, a different version or an empty reply each become
	 * SystemConsoleAccessException.
	 */
	public void init() throws SystemConsoleAccessException, SystemConsoleTCLException
	{
		String requiredVersion = AlteraVersion.VERSION.toString();
		List<String> results = null;
		
		try
		{
			results = sendCommand(TclCommand.PACKAGE.toString(), "require systemconsole", requiredVersion);
		}
		catch (SystemConsoleTCLException e)
		{
			throw new SystemConsoleAccessException("Unable to get required System Console version " + requiredVersion);
		}
		
		if (results != null && !results.isEmpty())
		{
			String version = results.get(0);
			
			if (!requiredVersion.equals(version))
			{
				throw new SystemConsoleAccessException("Unable to get required System Console version " + requiredVersion);
			}
		}
		else
		{
			throw new SystemConsoleAccessException("Unable to get a response from System Console server");
		}
	}

	public void refreshConnections() throws SystemConsoleAccessException, SystemConsoleTCLException
	{
		sendCommand(TclCommand.REFRESH_CONNECTIONS.toString());
	}
	
	public String designLoad(String path) throws SystemConsoleAccessException, SystemConsoleTCLException
	{
		List<String> paths = sendCommand(TclCommand.DESIGN_LOAD.toString(), quote(path));
		
		if (paths != null && !paths.isEmpty())
		{
			return paths.get(0);
		}
		else
		{
			throw new SystemConsoleAccessException("Unable to load design");
		}
	}
	
	public Map<String, String> markerGetInfo(String path) throws SystemConsoleAccessException, SystemConsoleTCLException
	{
		return getKeyValuePairs(TclCommand.MARKER_GET_INFO, path);
	}

	public Map<String, String> markerNodeInfo(String path) throws SystemConsoleAccessException, SystemConsoleTCLException
	{
		return getKeyValuePairs(TclCommand.MARKER_NODE_INFO, path);
	}

	/**
	 * Reads the reply as alternating keys and values, e.g. [a, 1, b, 2] gives {a=1, b=2}; an empty
	 * or odd-length list yields an empty map, and a repeated key keeps its last value. The list
	 * from the interpreter is emptied in the process.
	 */
	Map<String, String> getKeyValuePairs(TclCommand command, String path) throws SystemConsoleAccessException, SystemConsoleTCLException
	{
		Map<String, String> kvp = new HashMap<String, String>();
		List<String> keyValuePairs = sendCommand(command.toString(), quote(path));
		
		if (keyValuePairs != null && !keyValuePairs.isEmpty() && keyValuePairs.size() % 2 == 0)
		{
			while (!keyValuePairs.isEmpty())
			{
				kvp.put(keyValuePairs.remove(0), keyValuePairs.remove(0));
			}
		}
		
		return kvp;
	}
	
	public List<String> getServicePaths(ServiceType service) throws SystemConsoleAccessException, SystemConsoleTCLException
	{
		return sendCommand(TclCommand.GET_SERVICE_PATHS.toString(), service.toString());
	}

	/**
	 * Adds only a missing brace on each side, e.g. dir/x.sof becomes {dir/x.sof} and {x becomes
	 * {x}; text already in braces is unchanged.
	 */
	static String quote(String string)
	{
		if (!string.startsWith("{"))
		{
			string = "{" + string;
		}

		if (!string.endsWith("}"))
		{
			string = string + "}";
		}
		
		return string;
	}
	
	/**
	 * Send failures become SystemConsoleAccessException; parsing the reply, and any wait for it,
	 * are left to interp.getResult.
	 */
	List<String> sendCommand(String command, String...options) throws SystemConsoleAccessException, SystemConsoleTCLException
	{
		String cmd = buildCommand(command, options);
		Future<String> futureResponse;

		try
		{
			futureResponse = client.sendCommand(cmd);
		}
		catch (IOException e)
		{
			throw new SystemConsoleAccessException("Error occured when sending data to System Console server", e);
		}

		return interp.getResult(futureResponse);
	}
	
	/**
	 * Joins with single spaces and ends with a newline, e.g. design_load with {a.sof} gives
	 * "design_load {a.sof}\n".
	 */
	static String buildCommand(String command, String...options)
	{
		StringBuffer cmd = new StringBuffer();
		cmd.append(command);
		
		for (String option : options)
		{
			cmd.append(" ");
			cmd.append(option);
		}
		
		cmd.append("\n");
		
		return cmd.toString();
	}
}
