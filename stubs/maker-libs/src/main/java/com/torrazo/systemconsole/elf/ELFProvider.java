/*
 * Stand-in for the maker's ELF library: reads the sections of a little-endian ELF32 file. The
 * application's values are text sections named .cpu_name, .stdout_dev, .stdin_dev, .stderr_dev,
 * .thread_model, .quartus_project_dir, .sopc_system_name, .simulation_enabled and
 * .profiling_enabled (see the example project's Makefile).
 */
package com.torrazo.systemconsole.elf;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class ELFProvider {

	/**
	 * @throws IOException when the file cannot be read
	 * @throws IllegalArgumentException when it is not a little-endian ELF32 file
	 */
	public static IELF open(File file) throws IOException {
		ByteBuffer elf = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		if (elf.limit() < 52 || elf.getInt(0) != 0x464c457f || elf.get(4) != 1 || elf.get(5) != 1) {
			throw new IllegalArgumentException(file + " is not a little-endian ELF32 file");
		}
		Map<String, ISection> sections = new HashMap<String, ISection>();
		try {
			int shoff = elf.getInt(0x20);
			int shentsize = elf.getShort(0x2e) & 0xffff;
			int names = elf.getInt(shoff + (elf.getShort(0x32) & 0xffff) * shentsize + 16);
			for (int i = 0; i < (elf.getShort(0x30) & 0xffff); i++) {
				int header = shoff + i * shentsize;
				int name = names + elf.getInt(header);
				int end = name;
				while (elf.get(end) != 0) {
					end++;
				}
				int size = elf.getInt(header + 4) == 8 ? 0 : elf.getInt(header + 20);
				ByteBuffer payload = elf.slice(elf.getInt(header + 16), size).order(ByteOrder.LITTLE_ENDIAN);
				sections.put(new String(elf.array(), name, end - name, StandardCharsets.ISO_8859_1), () -> payload.duplicate().order(ByteOrder.LITTLE_ENDIAN));
			}
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalArgumentException(file + " has a broken section table", e);
		}
		return new IELF() {
			@Override
			public ISection getSection(String name) {
				return sections.get(name);
			}

			private String text(String name) {
				ISection section = sections.get(name);
				return section == null ? null : StandardCharsets.ISO_8859_1.decode(section.getPayload()).toString().replace("\0", "").trim();
			}

			private Boolean flag(String name) {
				String value = text(name);
				return value == null ? null : Boolean.valueOf(value.equals("1") || value.equalsIgnoreCase("true"));
			}

			@Override
			public String getCpuName() {
				return text(".cpu_name");
			}

			@Override
			public String getStdoutDev() {
				return text(".stdout_dev");
			}

			@Override
			public String getStdinDev() {
				return text(".stdin_dev");
			}

			@Override
			public String getStderrDev() {
				return text(".stderr_dev");
			}

			@Override
			public String getThreadModel() {
				return text(".thread_model");
			}

			@Override
			public Boolean getProfilingEnabled() {
				return flag(".profiling_enabled");
			}

			@Override
			public Boolean getSimulationEnabled() {
				return flag(".simulation_enabled");
			}

			@Override
			public String getQuartusProjectDir() {
				return text(".quartus_project_dir");
			}

			@Override
			public String getSopcSystemName() {
				return text(".sopc_system_name");
			}

			@Override
			public void close() {
				sections.clear();
			}
		};
	}
}
