# Example board for the System Console stand-in server: one FPGA on one cable with a Nios II
# processor (also a master), a JTAG UART, on-chip memory and a System ID peripheral.
# 1: the board answers marker_node_info; 0: clients fall back to marker_get_info
set node_info 1
set device {/devices/EP4CE22@1#USB-0}
set cpu "$device/(link)/JTAG/(110:132 v1 #0)"
set uart "$device/(link)/JTAG/(110:128 v1 #0)"
# marker info by path: the device, each SLD node, each service path
set markers [list \
	$device {JTAG_CABLE_NAME {USB-Blaster [USB-0]} DEVICE_NAME EP4CE22@1#USB-0} \
	$cpu {SLD_INSTANCE 0 TYPE_NAME nios2_oci VERSION 1} \
	$cpu/nios2_0 {FULL_HPATH example_sys:inst|nios2_0} \
	$uart {SLD_INSTANCE 0 TYPE_NAME jtag_uart VERSION 1} \
	$uart/jtag_uart_0 {FULL_HPATH example_sys:inst|jtag_uart_0}]
# service paths by type
set services [list processor $cpu/nios2_0 master $cpu/nios2_0 bytestream $uart/jtag_uart_0]
# on-chip memory: base address and size in bytes
set memory {0x00000000 0x10000}
# System ID peripheral: base address, unique ID, timestamp
set sysid {0x00011000 0xc0ffee42 1765800000}
