/*
 * Part of the System Console stand-in: the simulated board, read from a board file (a Tcl script
 * setting version, node_info, markers, services, memory and sysid), and its state: claimed
 * services, processor states, memory.
 */
package stubs.systemconsole;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.torrazo.version.AlteraVersion;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

class Board {
	final String version;
	final boolean nodeInfo;
	private final Map<String, List<String>> markers = new LinkedHashMap<String, List<String>>();
	private final Map<String, List<String>> services = new HashMap<String, List<String>>();
	private final long memoryBase;
	private final byte[] memory;
	private final long sysidBase;
	private final int[] sysidWords = new int[2];
	private final Map<String, String[]> claims = new HashMap<String, String[]>(); // claimed path -> type, path
	private final Map<String, Session> owners = new HashMap<String, Session>();
	private final Map<String, String> processorStates = new HashMap<String, String>();
	private int claimCount;

	Board(File file) throws TclException {
		Interp interp = new Interp();
		interp.evalFile(file.getPath());
		interp.eval("info exists version");
		version = interp.getResult().toString().equals("1") ? var(interp, "version") : AlteraVersion.VERSION.toString();
		nodeInfo = var(interp, "node_info").equals("1");
		List<String> list = list(interp, var(interp, "markers"));
		for (int i = 0; i + 1 < list.size(); i += 2) {
			markers.put(list.get(i), list(interp, list.get(i + 1)));
		}
		list = list(interp, var(interp, "services"));
		for (int i = 0; i + 1 < list.size(); i += 2) {
			services.computeIfAbsent(list.get(i), k -> new ArrayList<String>()).add(list.get(i + 1));
		}
		list = list(interp, var(interp, "memory"));
		memoryBase = Long.decode(list.get(0));
		memory = new byte[Long.decode(list.get(1)).intValue()];
		list = list(interp, var(interp, "sysid"));
		sysidBase = Long.decode(list.get(0));
		sysidWords[0] = Long.decode(list.get(1)).intValue();
		sysidWords[1] = Long.decode(list.get(2)).intValue();
		interp.dispose();
	}

	private static String var(Interp interp, String name) throws TclException {
		return interp.getVar(name, TCL.LEAVE_ERR_MSG).toString();
	}

	static List<String> list(Interp interp, String value) throws TclException {
		List<String> strings = new ArrayList<String>();
		for (TclObject element : TclList.getElements(interp, TclString.newInstance(value))) {
			strings.add(element.toString());
		}
		return strings;
	}

	List<String> servicePaths(String type) throws TclException {
		// Only these three service types are known here; any other type fails, though the real
		// tool offers further ones.
		if (!type.matches("processor|master|bytestream")) {
			throw new TclException(null, "Unknown service type: " + type);
		}
		return services.getOrDefault(type, new ArrayList<String>());
	}

	List<String> markers(String path) throws TclException {
		List<String> info = markers.get(path);
		if (info == null) {
			throw new TclException(null, "No marker found at path " + path);
		}
		return info;
	}

	/** Node info joins the markers of the device, of the SLD node and of the service path. */
	List<String> nodeInfo(String path) throws TclException {
		if (!nodeInfo) {
			throw new TclException(null, "invalid command name \"marker_node_info\"");
		}
		Map<String, String> device = map(markers(path.substring(0, Math.max(path.indexOf("/(link)/"), 0))));
		Map<String, String> node = map(markers(path.substring(0, path.lastIndexOf('/'))));
		String deviceName = device.get("DEVICE_NAME");
		List<String> info = new ArrayList<String>(List.of("JTAG_CABLE_NAME", device.get("JTAG_CABLE_NAME"),
				"JTAG_DEVICE_INDEX", deviceName.substring(deviceName.indexOf('@') + 1, deviceName.indexOf('#'))));
		for (String key : new String[] { "SLD_INSTANCE", "TYPE_NAME", "VERSION" }) {
			info.add(key);
			info.add(node.get(key));
		}
		info.add("FULL_HPATH");
		info.add(map(markers(path)).get("FULL_HPATH"));
		return info;
	}

	private static Map<String, String> map(List<String> pairs) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i + 1 < pairs.size(); i += 2) {
			map.put(pairs.get(i), pairs.get(i + 1));
		}
		return map;
	}

	synchronized String claim(Session owner, String type, String path) throws TclException {
		if (!servicePaths(type).contains(path)) {
			throw new TclException(null, "Not a " + type + " service path: " + path);
		}
		for (Map.Entry<String, String[]> claim : claims.entrySet()) {
			if (claim.getValue()[0].equals(type) && claim.getValue()[1].equals(path) && owners.get(claim.getKey()) != owner) {
				throw new TclException(null, "Service " + path + " is already claimed by another client");
			}
		}
		String claimed = "/channels/local/" + type + "_" + (++claimCount);
		claims.put(claimed, new String[] { type, path });
		owners.put(claimed, owner);
		return claimed;
	}

	/** The service path behind a claimed path of this owner and type. */
	synchronized String claimed(Session owner, String type, String claimed) throws TclException {
		String[] claim = claims.get(claimed);
		if (claim == null || owners.get(claimed) != owner || !claim[0].equals(type)) {
			throw new TclException(null, "Not a claimed " + type + " service: " + claimed);
		}
		return claim[1];
	}

	synchronized void close(Session owner, String type, String claimed) throws TclException {
		claimed(owner, type, claimed);
		claims.remove(claimed);
		owners.remove(claimed);
	}

	synchronized void closeAll(Session owner) {
		owners.values().removeIf(o -> o == owner);
		claims.keySet().retainAll(owners.keySet());
	}

	/**
	 * Stop, run and reset only record a state here and print it; no processor is driven, and only
	 * downloadElf ever reads the state back.
	 */
	synchronized void setProcessorState(String path, String state) {
		processorStates.put(path, state);
		System.out.println("processor " + path + ": " + state);
	}

	/** Loads each PT_LOAD segment of an ELF32 file into memory; the processor must be stopped. */
	synchronized void downloadElf(String path, String elfFile) throws TclException {
		if (!"stopped".equals(processorStates.get(path))) {
			throw new TclException(null, "Processor " + path + " must be stopped to download");
		}
		ByteBuffer elf;
		try {
			elf = ByteBuffer.wrap(Files.readAllBytes(new File(elfFile).toPath())).order(ByteOrder.LITTLE_ENDIAN);
		} catch (IOException e) {
			throw new TclException(null, "Cannot read " + elfFile);
		}
		if (elf.limit() < 52 || elf.getInt(0) != 0x464c457f || elf.get(4) != 1) {
			throw new TclException(null, elfFile + " is not an ELF32 file");
		}
		int phoff = elf.getInt(0x1c);
		for (int i = 0; i < (elf.getShort(0x2c) & 0xffff); i++) {
			int ph = phoff + i * (elf.getShort(0x2a) & 0xffff);
			if (elf.getInt(ph) != 1) {
				continue;
			}
			long address = elf.getInt(ph + 12) & 0xffffffffL;
			int fileSize = elf.getInt(ph + 16);
			int memorySize = elf.getInt(ph + 20);
			if (address < memoryBase || address + memorySize > memoryBase + memory.length) {
				throw new TclException(null, String.format("Segment at 0x%08x is outside memory", address));
			}
			int offset = (int) (address - memoryBase);
			Arrays.fill(memory, offset, offset + memorySize, (byte) 0);
			elf.get(elf.getInt(ph + 4), memory, offset, fileSize);
		}
		System.out.println("processor " + path + ": downloaded " + elfFile);
	}

	/** Little-endian words of the given width, from memory or the System ID registers. */
	synchronized List<String> read(long address, int count, int width) throws TclException {
		List<String> words = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			long word = 0;
			for (int b = 0; b < width; b++) {
				word |= (readByte(address + (long) i * width + b) & 0xffL) << (8 * b);
			}
			words.add(String.format("0x%0" + (2 * width) + "x", word));
		}
		return words;
	}

	/**
	 * Reads come from one memory range and the two sysid words; any other address fails as
	 * unmapped rather than reaching a real device.
	 */
	private byte readByte(long address) throws TclException {
		if (address >= memoryBase && address < memoryBase + memory.length) {
			return memory[(int) (address - memoryBase)];
		}
		if (address >= sysidBase && address < sysidBase + 8) {
			int offset = (int) (address - sysidBase);
			return (byte) (sysidWords[offset / 4] >>> (8 * (offset % 4)));
		}
		throw new TclException(null, String.format("Address 0x%08x is not mapped", address));
	}
}
