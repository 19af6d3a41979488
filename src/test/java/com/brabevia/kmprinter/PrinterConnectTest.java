/*
 * Shared fixtures, connection helpers and byte decoders for the printer tests, plus tests of
 * Bluetooth, Wi-Fi and SDK printing. start() resets static connection state, pairs a T10 and a
 * T20, starts MainActivity and puts a 48x30 text-and-barcode label in MainActivity.currentLabel.
 * The connect helpers drive the header's connection dialog and wait on mainheader.mConnectType,
 * which the waits treat as 0 for none, 1 for Bluetooth and 2 for Wi-Fi. Printer output (PNG files,
 * T10 frames, T20 byte streams) is decoded back into bitmaps by t10Pages and t20Pages and checked
 * by mismatch against a fresh render of lb. waitFor pumps the main looper between polls so work
 * posted back from printing threads can run.
 */
package com.brabevia.kmprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.generalprint.print.utils.CommonProtocolUtils;
import com.android.generalprint.print.utils.PrintUtils;
import com.brabevia.label.barcode1delement;
import com.brabevia.label.element;
import com.brabevia.label.label;
import com.brabevia.label.txtelement;
import com.brabevia.tool.utility;
import com.brabevia.ui.mainheader;
import com.dothantech.printer.IDzPrinter;
import com.google.zxing.BarcodeFormat;
import com.printer.sdk.PrinterInstance;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.WifiPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrinterConnectTest {
	/**
	 * pairPrinters names each device by the last five characters of its address, giving
	 * "T10-44:10" and "T20-44:20".
	 */
	static final String T10 = "00:11:22:33:44:10", T20 = "00:11:22:33:44:20";
	/**
	 * Read from the printer.out system property, with target/printer when it is unset.
	 */
	static final File OUT = new File(System.getProperty("printer.out", "target/printer"));
	ActivityController<MainActivity> main;
	label lb;

	@Before
	public void start() {
		// The directory is set back as the property, so the same path holds when the default was
		// used.
		System.setProperty("printer.out", OUT.getPath());
		// Static state is reset here because it outlives each test's activities.
		mainheader.mConnectType = 0;
		Global.gloablOther().printtype = "";
		Global.gloablOther().printinfo = new String[] { "", "", "" };
		Global.dataSourceList = null;
		PrinterInstance.mPrinter = null;
		pairPrinters();
		main = Robolectric.buildActivity(MainActivity.class, Start.launcherIntent()).setup();
		Start.grantStorage(main.get());
		ShadowLooper.idleMainLooper();
		// A 48x30 mm label, the printers' full width: a text and a 1D barcode.
		lb = new label("", 48, 30);
		element[] elements = { new txtelement("Price 12", 5, 5, 200, 40, 0, 1, lb.scale),
				new barcode1delement("12345678", BarcodeFormat.CODE_39, 5, 60, 200, 60, lb.scale) };
		for (int i = 0; i < elements.length; i++) {
			elements[i].id = "e" + i;
			lb.AddElement(elements[i].id, elements[i]);
		}
		// The label must be installed after MainActivity starts, as it replaces currentLabel.lb.
		MainActivity.currentLabel.lb = lb;
	}

	/** Bluetooth on, with a T10 and a T20 paired. */
	static void pairPrinters() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		HashSet<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
		for (String address : new String[] { T10, T20 }) {
			BluetoothDevice device = adapter.getRemoteDevice(address);
			// The == test works because address comes from the same constant array; substring(12)
			// of "00:11:22:33:44:10" is "44:10".
			shadowOf(device).setName((address == T10 ? "T10-" : "T20-") + address.substring(12));
			bonded.add(device);
		}
		shadowOf(adapter).setBondedDevices(bonded);
	}

	static void waitFor(BooleanSupplier done) throws Exception {
		// Up to 300 polls, each advancing the main looper by 50 ms and sleeping 20 ms of real
		// time, about 6 s in all; the final assert fails if the condition never held.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	static View dialogView(int id) {
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	void connectWifi(int port) throws Exception {
		connectWifi(main.get().findViewById(R.id.headertoolbluetooth), port);
	}

	static void connectWifi(View opener, int port) throws Exception {
		opener.performClick();
		// Opens the Wi-Fi choice and connects to the given port on the loopback address.
		dialogView(R.id.dialog_choose_type_wifi).performClick();
		((EditText) dialogView(R.id.dialog_wifi_ip)).setText("127.0.0.1");
		((EditText) dialogView(R.id.dialog_wifi_port)).setText(String.valueOf(port));
		dialogView(R.id.dialog_wifi_connect).performClick();
		waitFor(() -> mainheader.mConnectType == 2);
	}

	void pickBluetooth(String name) throws Exception {
		pickBluetooth(main.get().findViewById(R.id.headertoolbluetooth), name);
		// A connected printer shows the printblue background on the header button.
		assertEquals(R.drawable.printblue, shadowOf(main.get().findViewById(R.id.headertoolbluetooth).getBackground()).getCreatedFromResId());
	}

	static void pickBluetooth(View opener, String name) throws Exception {
		opener.performClick();
		dialogView(R.id.dialog_choose_type_bluetooth).performClick();
		LinearLayout list = (LinearLayout) dialogView(R.id.bluetoothselectcontent);
		// Exactly the two paired devices must be listed; each row whose name equals name is
		// clicked.
		assertEquals(2, list.getChildCount());
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(R.id.bluetootchlist_devicename)).getText().equals(name))
				list.getChildAt(i).performClick();
		waitFor(() -> mainheader.mConnectType == 1);
		// The connected printer's name is stored upper-cased in printinfo[0].
		assertEquals(name.toUpperCase(), Global.gloablOther().printinfo[0]);
	}

	/** Opens the print screen over the main screen and presses Print. */
	void print() {
		main.pause().stop();
		// The print screen is built with no intent, so it prints the current label as it is.
		Robolectric.buildActivity(PrintActvity.class).setup().get().findViewById(R.id.right).performClick();
	}

	void disconnect() throws Exception {
		disconnect(main.get().findViewById(R.id.headertoolbluetooth));
		// A disconnected header button goes back to the print background.
		assertEquals(R.drawable.print, shadowOf(main.get().findViewById(R.id.headertoolbluetooth).getBackground()).getCreatedFromResId());
	}

	static void disconnect(View opener) throws Exception {
		opener.performClick();
		dialogView(R.id.dialog_disconnect_disconnect).performClick();
		waitFor(() -> mainheader.mConnectType == 0);
	}

	/** The page's pixels that differ from the label drawn at the page's size by more than a pixel's shift. */
	int mismatch(Bitmap page) {
		// The label is rendered at its own size and scaled to the page, then compared both ways,
		// so missing and extra black pixels are both counted.
		Bitmap expected = Bitmap.createScaledBitmap(utility.createBitmap(lb, false), page.getWidth(), page.getHeight(), true);
		return off(page, expected) + off(expected, page);
	}

	/** The pixels of a with no pixel of their colour next to them in b. */
	static int off(Bitmap a, Bitmap b) {
		// A pixel counts only when none of the nine pixels around its spot in b, itself included,
		// has its colour class; b must be at least as large as a.
		int w = a.getWidth(), h = a.getHeight(), count = 0;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				boolean c = black(a.getPixel(x, y)), near = false;
				for (int i = 0; i < 9; i++) {
					// i % 3 - 1 and i / 3 - 1 each run from -1 to 1, covering the 3x3
					// neighbourhood; spots outside b are skipped.
					int nx = x + i % 3 - 1, ny = y + i / 3 - 1;
					near |= nx >= 0 && ny >= 0 && nx < w && ny < h && black(b.getPixel(nx, ny)) == c;
				}
				count += near ? 0 : 1;
			}
		return count;
	}

	static boolean black(int c) {
		// The weights sum to 65536, so the shift gives a weighted grey of 0 to 255; white (255) is
		// not black, while grey 128 counts as black.
		return (19661 * Color.red(c) + 38666 * Color.green(c) + 7209 * Color.blue(c)) >> 16 <= 192;
	}

	static int u(byte b) {
		return b & 0xFF;
	}

	/** The pages that T10 frames (AA cmd len data cs) draw, 48 bytes wide. */
	static List<Bitmap> t10Pages(byte[] b) {
		List<Bitmap> pages = new ArrayList<Bitmap>();
		Bitmap page = null;
		int y = 0;
		for (int i = 0; i < b.length;) {
			assertEquals(0xAA, u(b[i]));
			int cmd = u(b[i + 1]), j = i + 2, len = 0;
			for (; u(b[j]) == 0xC0; j++)
				len += 192;
			len += u(b[j++]);
			int sum = cmd + len;
			for (int k = j; k < j + len; k++)
				sum += u(b[k]);
			// For the header AA 27 01 30 A7: 0x27 + 1 + 0x30 is 0x58, whose complement's low byte
			// is 0xA7.
			assertEquals(~sum & 0xFF, u(b[j + len]));
			// The height, or the number of rows less one.
			int n = len == 1 || cmd == 0x21 ? u(b[j]) : len == 2 ? (u(b[j]) & 0x3F) << 8 | u(b[j + 1]) : 0;
			if (cmd == 0x26) {
				// 0x26 starts a white page 384 pixels wide, 48 bytes of 8 bits, and n rows high.
				page = Bitmap.createBitmap(384, n, Bitmap.Config.ARGB_8888);
				page.eraseColor(Color.WHITE);
				pages.add(page);
				y = 0;
			} else if (cmd == 0x22)
				y += n + 1;
			else if (cmd == 0x21)
				for (int r = 0; r <= n; r++, y++)
					row(page, y, (u(b[j + 1])) * 8, b, j + 2, len - 2);
			else if (cmd == 0x28)
				assertEquals(page.getHeight(), y);
			// Moves past the data and the check byte to the next frame.
			i = j + len + 1;
		}
		return pages;
	}

	/** The pages that T20 bytes draw: status requests, settings, the header 17 hL hH sL sH w 00 pages
	 * index len0..3, rows (16 n data, or 15 n blank), the end 0C. */
	List<Bitmap> t20Pages(byte[] b) {
		List<Bitmap> pages = new ArrayList<Bitmap>();
		Bitmap page = null;
		int y = 0;
		for (int i = 0; i < b.length;) {
			int c = u(b[i]);
			// 0x10 and 0x1D, status requests and settings, are skipped by their fixed sizes.
			if (c == 0x10)
				i += 3;
			else if (c == 0x1D)
				i += 8;
			else if (c == 0x17) {
				// Width is the header's byte count times 8 and height follows lb's ratio; 48 bytes
				// on a 48x30 label give 384 by 240.
				page = Bitmap.createBitmap(u(b[i + 5]) * 8, Math.round(u(b[i + 5]) * 8 * lb.Height / lb.Width), Bitmap.Config.ARGB_8888);
				page.eraseColor(Color.WHITE);
				pages.add(page);
				// The header's start row is little-endian, low byte first.
				y = u(b[i + 3]) | u(b[i + 4]) << 8;
				i += 13;
			} else if (c == 0x15) {
				y += u(b[i + 1]);
				i += 2;
			} else if (c == 0x16) {
				row(page, y++, 0, b, i + 2, u(b[i + 1]));
				i += 2 + u(b[i + 1]);
			} else {
				// Any other byte must be the 0x0C end.
				assertEquals(0x0C, c);
				i++;
			}
		}
		return pages;
	}

	static void row(Bitmap page, int y, int x, byte[] b, int from, int count) {
		for (int k = 0; k < count * 8; k++)
			if ((b[from + k / 8] >> (7 - k % 8) & 1) == 1)
				page.setPixel(x + k, y, Color.BLACK);
	}

	static byte[] read(File file) {
		try {
			// Wrapped in an unchecked exception so reads can be used inside waitFor's lambdas.
			return Files.readAllBytes(file.toPath());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static AlertDialog failure() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only the latest alert dialog with a non-empty message counts as a failure; dialogs
		// without a message give null.
		return dialog != null && shadowOf(dialog).getMessage() != null && shadowOf(dialog).getMessage().length() > 0 ? dialog : null;
	}

	/** Starts the Wi-Fi printer program on a free port, writing into file; returns the port. */
	static int startWifiPrinter(File file) throws Exception {
		// Port 0 makes the system choose a free port; the socket is closed so WifiPrinter can bind
		// that port.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		// Runs WifiPrinter on a daemon thread so it does not keep the JVM alive, and ignores its
		// exceptions; the sleep lets it start listening before the test connects.
		Thread printer = new Thread(() -> {
			try {
				WifiPrinter.main(new String[] { String.valueOf(port), file.getPath() });
			} catch (Exception e) {
			}
		});
		printer.setDaemon(true);
		printer.start();
		Thread.sleep(300);
		return port;
	}

	@Test
	public void wifiPrintArrivesAtThePrinterProgramAsT10FramesOfTheLabel() throws Exception {
		File file = new File("target/wifi-printer.bin");
		int port = startWifiPrinter(file);
		connectWifi(port);
		assertEquals("127.0.0.1", Global.gloablOther().printinfo[0]);

		print();
		// The page's success makes the print screen go on to the next page.
		waitFor(() -> PrintActvity.currentPrintIndex == 2 && file.length() > 5);
		assertNull(failure());
		// Until the END frame has arrived.
		waitFor(() -> Arrays.equals(new byte[] { (byte) 0xAA, 0x28, 0x00, (byte) 0xD7 }, Arrays.copyOfRange(read(file), (int) file.length() - 4, (int) file.length())));
		byte[] bytes = read(file);
		// The byte stream must open with the frame AA 27 01 30 A7.
		assertArrayEquals(new byte[] { (byte) 0xAA, 0x27, 0x01, 0x30, (byte) 0xA7 }, Arrays.copyOf(bytes, 5));
		assertEquals(0, mismatch(t10Pages(bytes).get(0)));

		disconnect();
	}

	@Test
	public void wifiDialogStaysOpenOnAnEmptyPort() {
		main.get().findViewById(R.id.headertoolbluetooth).performClick();
		dialogView(R.id.dialog_choose_type_wifi).performClick();
		((EditText) dialogView(R.id.dialog_wifi_port)).setText("");
		dialogView(R.id.dialog_wifi_connect).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, mainheader.mConnectType);
	}

	@Test
	public void pairedT10PrinterIsProbedAndPrintsAPngPageThroughIDzPrinter() throws Exception {
		// The first start's language choice restarts the main screen; the old one is destroyed after the new one's onCreate.
		dialogView(R.id.language_english).performClick();
		dialogView(R.id.ok).performClick();
		ActivityController<MainActivity> first = main;
		main = Robolectric.buildActivity(MainActivity.class, shadowOf(first.get()).getNextStartedActivity()).setup();
		first.pause().stop().destroy();
		MainActivity.currentLabel.lb = lb;
		pickBluetooth("T10-44:10");
		assertEquals("t10", Global.gloablOther().printtype);
		OUT.mkdirs();
		for (File f : OUT.listFiles())
			if (f.getName().endsWith(".png"))
				f.delete();

		print();
		// Index 2 and a count of 0 mean the single page was printed and the run has ended.
		waitFor(() -> PrintActvity.currentPrintIndex == 2 && PrintActvity.currentPrintCount == 0);
		assertNull(failure());
		File[] pages = OUT.listFiles((dir, name) -> name.endsWith(".png"));
		assertEquals(1, pages.length);
		assertEquals(0, mismatch(BitmapFactory.decodeFile(pages[0].getPath())));

		disconnect();
		// Disconnecting clears printinfo[1].
		assertEquals("", Global.gloablOther().printinfo[1]);
	}

	@Test
	public void pairedT20PrinterIsProbedAndPrintsItsBytesThroughPrinterInstance() throws Exception {
		File file = new File(OUT, T20.replace(':', '-') + ".bin");
		file.delete();
		pickBluetooth("T20-44:20");
		assertEquals("t20", Global.gloablOther().printtype);

		print();
		// The printer's progress for page 1 of 1 ends the job.
		waitFor(() -> PrintActvity.currentPrintIndex == 2 && PrintActvity.currentPrintCount == 0);
		assertNull(failure());
		assertEquals(1, t20Pages(read(file)).size());
		assertEquals(0, mismatch(t20Pages(read(file)).get(0)));

		disconnect();
		assertNull(PrinterInstance.mPrinter);
	}

	@Test
	public void t20RunOfMoreThan127LabelsEnds() throws Exception {
		File file = new File(OUT, T20.replace(':', '-') + ".bin");
		file.delete();
		pickBluetooth("T20-44:20");
		// A tiny 8x4 label keeps the many pages quick to send and decode.
		MainActivity.currentLabel.lb = lb = new label("", 8, 4);
		main.pause().stop();
		PrintActvity p = Robolectric.buildActivity(PrintActvity.class).setup().get();
		// By page, two copies of a label without rows are two passes of one page.
		PrintActvity.printModeByPage = 1;
		p.findViewById(R.id.imageView3).performClick();
		p.findViewById(R.id.right).performClick();
		waitFor(() -> PrintActvity.currentPrintCount == 0 && t20Pages(read(file)).size() >= 2);
		// Waits a little longer and pumps the looper to make sure no page beyond the second is
		// sent.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(2, t20Pages(read(file)).size());
		// Copies of each label.
		PrintActvity.printModeByPage = 0;
		// 126 more clicks on top of the earlier one give 128 copies, so the file must end with 2 +
		// 128 = 130 pages.
		for (int i = 2; i < 128; i++)
			p.findViewById(R.id.imageView3).performClick();
		p.findViewById(R.id.right).performClick();
		// The printer counts the pages in one byte: 128 is 0x80.
		waitFor(() -> PrintActvity.currentPrintCount == 0 && t20Pages(read(file)).size() >= 130);
		assertEquals(130, t20Pages(read(file)).size());
	}

	@Test
	public void sdkTextWiderThanItsLineIsDrawnAndItsBlankBackgroundStaysBlank() throws Exception {
		// drawText runs on its own thread with a 5 s join, so if it never returns the test fails
		// instead of hanging.
		Thread draw = new Thread(() -> PrintUtils.drawText("WW", 4, 20, 30, PrintUtils.FONT_NORMAL));
		draw.setDaemon(true);
		draw.start();
		draw.join(5000);
		assertFalse(draw.isAlive());
		Bitmap white = Bitmap.createBitmap(16, 5, Bitmap.Config.ARGB_8888);
		white.eraseColor(Color.WHITE);
		// An empty text drawn 16 wide must convert to the same bytes as a plain white 16x5 bitmap.
		assertEquals(CommonProtocolUtils.bitmapParseByteNewArray(white),
				CommonProtocolUtils.bitmapParseByteNewArray(PrintUtils.drawText("", 16, 2, 10, PrintUtils.FONT_NORMAL)));
	}

	@Test
	public void t20ImageDownloadKeepsEachRowsTrailingPixelsInItsRow() throws Exception {
		File file = new File(OUT, T20.replace(':', '-') + ".bin");
		file.delete();
		// The T20 connection is opened directly, with no screen, so the image bytes go straight to
		// its file.
		PrinterInstance.getPrinterInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(T20), null, 0, null).openConnection();
		// 12 pixels wide: a black row, then a white one.
		Bitmap image = Bitmap.createBitmap(12, 2, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.WHITE);
		for (int x = 0; x < 12; x++)
			image.setPixel(x, 0, Color.BLACK);
		com.printer.sdk.utils.PrintUtils.onDownImgIntoPrinter(image, 3);
		// The whole output file must equal the expected command bytes.
		assertArrayEquals(new byte[] { 0x1B, (byte) 0xFE, 3, 1, 0, 2, 0, (byte) 0xFF, 0 }, read(file));
	}

	@Test
	public void aSecondT20PrinterIsConnectedAtItsOwnAddress() throws Exception {
		pickBluetooth("T20-44:20");
		File other = new File(OUT, "00-11-22-33-44-21.bin");
		other.delete();
		// The broadcast names a third address, and a file named after it must appear.
		main.get().sendBroadcast(new Intent("NFC_DESCOVERED").putExtra("device", "T20-44:21").putExtra("address", "00:11:22:33:44:21"));
		waitFor(() -> other.exists());
	}

	@Test
	public void bluetoothOffOrThePrintersLinkDroppingClearsThePrinter() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		pickBluetooth("T10-44:10");
		String acl = BluetoothDevice.ACTION_ACL_DISCONNECTED;
		// A link drop from an unrelated device leaves the T10 connected.
		main.get().sendBroadcast(new Intent(acl).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:99")));
		ShadowLooper.idleMainLooper();
		assertEquals(T10, Global.gloablOther().printinfo[1]);
		main.get().sendBroadcast(new Intent(acl).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(T10)));
		ShadowLooper.idleMainLooper();
		assertEquals(0, mainheader.mConnectType);
		assertEquals("", Global.gloablOther().printinfo[1]);

		pickBluetooth("T10-44:10");
		String state = BluetoothAdapter.ACTION_STATE_CHANGED;
		// STATE_ON keeps the connection; STATE_OFF drops it and clears the name.
		main.get().sendBroadcast(new Intent(state).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		ShadowLooper.idleMainLooper();
		assertEquals(1, mainheader.mConnectType);
		main.get().sendBroadcast(new Intent(state).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		ShadowLooper.idleMainLooper();
		assertEquals(0, mainheader.mConnectType);
		assertEquals("", Global.gloablOther().printinfo[0]);
	}

	@Test
	public void wifiWriteErrorReachesThePrintScreenAsAFailedPage() throws Exception {
		// Listens on loopback with a backlog of one, so the app's Wi-Fi connection is the one
		// accepted.
		ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		connectWifi(listener.getLocalPort());
		// The printer resets the link.
		Socket link = listener.accept();
		// A zero linger time makes close() reset the link rather than close it normally, so the
		// app's next write fails.
		link.setSoLinger(true, 0);
		link.close();
		listener.close();

		print();
		waitFor(() -> failure() != null);
		// The failed page's message must name the Other reason, and the connection must be
		// dropped.
		assertTrue(shadowOf(failure()).getMessage().toString().contains(IDzPrinter.PrintFailReason.Other.name()));
		assertEquals(0, mainheader.mConnectType);
	}
}
