/*
 * Drives one printer: it picks a transport from the port string, queues encoded commands for a
 * page, and sends them when the page ends. startPage creates the command list and, for label
 * pages, a PrintCanvas; sendCommand appends to that list; endPage adds the canvas raster and the
 * end command, then passes the list to a transfer chosen by TemplateMode. Command bytes come from
 * TemplateEncoder, keyed by printerName, and DeviceConfig limits which channels and raster
 * versions are used.
 */
package rego.printlib.printdeviceorganizer.device;

import java.util.ArrayList;

import rego.printlib.barcode.PrintCanvas;
import rego.printlib.encoding.TemplateEncoder;
import rego.printlib.export.TemplateMode;
import rego.printlib.printdeviceorganizer.interacion.BluetoothChannel;
import rego.printlib.printdeviceorganizer.interacion.PrinterChannel;
import rego.printlib.printdeviceorganizer.interacion.SerialPort;
import rego.printlib.printdeviceorganizer.interacion.SocketChannel;
import rego.printlib.printdeviceorganizer.interacion.UsbChannel;
import rego.printlib.transfer.ChunkedTransfer;
import rego.printlib.transfer.HandshakeTransfer;
import rego.printlib.transfer.PayloadTransfer;
import rego.printlib.transfer.ReadTransfer;

/**
 * 对单个打印机的操作程序
 * 
 */
public final class Printer {

	/**
	 * Key for both the config lookup and the command encoder; package-private so DeviceConfig can
	 * read it.
	 */
	String printerName;
	public PrintCanvas canvas;
	private PrinterChannel transport;
	private TemplateEncoder commandBuilder;
	private DeviceConfig config;
	/**
	 * Byte arrays for the current page, in send order; it is null until startPage, and while it is
	 * null sendCommand and endPage do nothing.
	 */
	private ArrayList commandList;

	/**
	 * 根据配置的打印机模板，创建打印机的名称，打印机的配置文件，对单页的图文进行绑定
	 * 
	 * @param printerName
	 *            打印机名称
	 */
	public Printer(String printerName) {
		this.printerName = printerName;
		transport = null;
		commandBuilder = new TemplateEncoder();
		config = new DeviceConfig(this);
		commandList = null;	
	}

	public final int connect(String port) {
		// Starts from the current transport, so a port whose interface the config does not list
		// keeps the previous channel, or null.
		PrinterChannel printChannel = transport;
		int channelType = 0;

		// 0: bluetooth, 1: ethernet (a.b.c.d:port), 2: usb, 3: serial
		if (port.contains("usb") || port.contains("USB"))
			channelType = 2;
		else if (port.contains("/dev") || port.contains("/DEV"))
			channelType = 3;
		else {
			// Counting dots and colons recognises an IPv4 host:port, which has 3 dots and 1 colon;
			// a Bluetooth MAC, with five colons and no dots, stays type 0.
			int dotCount = 0;
			int colonCount = 0;
			for (int i = 0; i < port.length(); i++) {
				if (port.charAt(i) == '.') {
					dotCount++;
				}
				if (port.charAt(i) == ':') {
					colonCount++;
				}
			}
			if (dotCount == 3 && colonCount == 1)
				channelType = 1;
		}

		switch (channelType) {
		case 0:
			if (config.supportsInterface("bluetooth")) {
				printChannel = new BluetoothChannel();
			}
			break;
		case 1:
			if (config.supportsInterface("ethernet")) {
				printChannel = new SocketChannel();
			}
			break;
		case 2:
			if (config.supportsInterface("usb")) {
				printChannel = new UsbChannel();
			}
			break;
		case 3:
			if (config.supportsInterface("serial")) {
				printChannel = new SerialPort();
			}
			break;
		default:
			printChannel = null;
			break;
		}

		transport = printChannel;
		// Returns the channel's own connect result; 0 means no usable channel for this port.
		if (transport != null)
			return transport.connect(port);
		else
			return 0;
	}

	public final int disconnect() {
		if (transport != null) {
			int i = transport.disconnect();
			transport = null;
			return i;
		} else {
			return 0;
		}
	}

	public final int sendCommand(String commandName, Integer[] args, String text,
			String charset) {
		byte[] command = null;
		// Nothing is queued before connect and startPage, and 0 signals that the command was
		// dropped.
		if (transport == null || commandList == null)
			return 0;
		if (commandName != null && (command = commandBuilder.encode(printerName, commandName, args, text,
				charset)) != null) {
			commandList.add(command);
			return 1;
		} else {
			return 0;
		}
	}

	public final int startPage(boolean isLabel, int width, int height) {
		// Clears the previous page's canvas so endPage rasterizes only one made for this page.
		canvas = null;
		commandList = new ArrayList();
		// A zero height sends the label start command without creating a canvas, so endPage
		// appends no raster.
		if (height == 0) {
			byte[] command = null;
			if ((command = commandBuilder.encode(printerName, "labelstartascii", null, null,
					null)) != null) {
				commandList.add(command);
			}
		} else if (isLabel) { // label
			byte[] command = null;
			if ((command = commandBuilder.encode(printerName, "labelstartascii", null, null,
					null)) != null) {
				commandList.add(command);
			}
			float scaleX = 1, scaleY = 1;
			if (config.stretch != null) {
				// Stretch is read as "x,y" floats, e.g. "1.5,1", and passed to PrintCanvas.create
				// as the x and y scale; both parts must be present.
				String[] stretchValue = config.stretch.split(",");
				scaleX = Float.parseFloat(stretchValue[0]);
				scaleY = Float.parseFloat(stretchValue[1]);
			}
			canvas = PrintCanvas.create(width, height, scaleX, scaleY);
		} else { // paper
			// Paper pages pass their width and height as the two arguments of the page-start
			// command.
			Integer[] pageSize = new Integer[2];
			pageSize[0] = width;
			pageSize[1] = height;
			byte[] command = null;
			if ((command = commandBuilder.encode(printerName, "labelstartpage", pageSize,
					null, null)) != null) {
				commandList.add(command);
			}
		}

		return 1;
	}

	public final int endPage(TemplateMode mode) {
		PayloadTransfer pkgSender;
		if (commandList == null)
			return 0;
		if (transport == null || !transport.isConnected())
			return 0;
		// Only label pages have a canvas; its raster goes after all queued commands and before the
		// end command.
		if (canvas != null) { // label
			int version = 1;
			// The first listed version wins, so a config with both v1 and v6 uses v1; if it lists
			// none of them, version stays 1.
			if (config.supportsGraphic("v1"))
				version = 1;
			else if (config.supportsGraphic("v5"))
				version = 5;
			else if (config.supportsGraphic("v6"))
				version = 6;
			byte[] pic = null;
			if ((pic = canvas.toRasterBytes(version)) != null)
				commandList.add(pic);
		}
		byte[] command = null;
		if ((command = commandBuilder.encode(printerName, "labelend", null, null, null)) != null) {
			commandList.add(command);
		}
		switch (mode) {
		case TM_NONE:
			pkgSender = new ReadTransfer(transport, commandList);
			break;
		case TM_DT_V1:
			pkgSender = new ChunkedTransfer(transport, commandList);
			break;
		case TM_DT_V2:
			pkgSender = new HandshakeTransfer(transport, commandList);
			break;
		default:
			pkgSender = new ReadTransfer(transport, commandList);
			break;
		}

		// ChunkedTransfer reports 0 on success, so its result is flipped so that 1 means success.
		int ret = pkgSender.send(0);
		if (pkgSender instanceof ChunkedTransfer)	// 0: the page is through, else a failure code
			ret = (ret == 0) ? 1 : 0;
		// Only 0 is reported as failure; any other result counts as success.
		switch (ret) {
		case 0:
			return 0;

		case 1:
			return 1;

		default:
			return 1;
		}
	}

	/**
	 * Returns 1 when there is no channel, no template or no full reply, 3 when the reply differs
	 * from statusreply, and 0 when it matches byte for byte.
	 */
	public final int queryStatus() {
		if (transport == null)
			return 1;
		byte[] queryCommand = commandBuilder.encode(printerName, "status", null, null,
				null);
		byte[] expectedReply = commandBuilder.encode(printerName, "statusreply", null,
				null, null);
		if (queryCommand != null && expectedReply != null) {
			// The buffer is sized to the expected reply, so a shorter read is treated as no reply.
			byte[] replyBuffer = new byte[expectedReply.length];
			if (transport.write(queryCommand, 0, queryCommand.length) <= 0)	
				return 1;
			if (transport.read(replyBuffer, replyBuffer.length) == replyBuffer.length) {
				for (int i = 0; i < expectedReply.length; i++) {
					if (expectedReply[i] != replyBuffer[i])
						return 3;
				}
				return 0;
			}
		}
		return 1;
	}
	
	public final int writeBytes(byte src[], int offset, int count){
		// Needs a connected transport; before connect or after disconnect, transport is null.
		return transport.write(src, offset, count);
	}
	
}
