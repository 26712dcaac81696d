// Stand-in for a libstdc++ source header of the Nios II GNU toolchain (source lookup maps its folder).
