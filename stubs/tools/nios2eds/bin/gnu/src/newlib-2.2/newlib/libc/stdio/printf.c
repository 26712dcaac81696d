/* Stand-in for a Newlib source file of the Nios II GNU toolchain (source lookup finds it here). */
