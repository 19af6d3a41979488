/*
 * Robolectric tests drive the screens that talk to the cloud server, using a CloudServer on a free
 * local port with a temporary data folder. Before each test the server is up, its address is in
 * the "server" preferences, the main screen is launched and the user is logged out. Helpers type
 * into forms, open activities and run the main looper until background replies arrive. The tests
 * cover register and log-in, how the password is sent, sharing, previewing, deleting and
 * downloading templates, fonts and the version check.
 */
package com.brabevia.kmprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brabevia.label.element;
import com.brabevia.label.label;
import com.brabevia.label.txtelement;
import com.brabevia.tool.utility;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cloudserver.CloudServer;

/** The jobs that use the cloud server, against its stand-in started on a free port on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
	/**
	 * Each test gets a fresh folder for the server's files, so one test never sees another's
	 * uploads.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File data;
	HttpServer server;
	Activity main;

	@Before
	public void start() throws Exception {
		data = tmp.newFolder("cloud");
		// Port 0 lets the system pick a free port; the real port is read back for the URL.
		server = CloudServer.start(0, data);
		// Stored before the main screen launches, so the server address read at start points here.
		RuntimeEnvironment.getApplication().getSharedPreferences("server", 0).edit()
				.putString("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
		main = MainActivityTest.launch(Start.launcherIntent());
		// An empty UserID means logged out, as the log-out test checks.
		logIn("");
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/** Runs the main looper (and its clock) until the replies of the background requests have come. */
	static void await(Callable<Boolean> done) throws Exception {
		// Runs up to 500 rounds, each 10ms on the looper clock plus 10ms of real sleep, so the
		// HTTP client's threads can reply. The final assert fails the test on a timeout.
		for (int i = 0; i < 500 && !done.call(); i++) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		assertTrue(done.call());
	}

	static void awaitToast(int id) throws Exception {
		// Compares the resource text with the latest toast, which is null before any toast.
		await(() -> LabelSaveHistoryTest.getString(id).equals(ShadowToast.getTextOfLatestToast()));
	}

	static void logIn(String uid) {
		RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0).edit().putString("UserID", uid).commit();
	}

	/**
	 * Fills up to three fields in order (the name, then one or two password fields) and presses
	 * button1.
	 */
	static void type(Activity activity, int content, String... texts) {
		View form = activity.findViewById(content);
		int[] ids = { R.id.EditText01, R.id.editText1, R.id.EditText02 };
		for (int i = 0; i < texts.length; i++)
			((EditText) form.findViewById(ids[i])).setText(texts[i]);
		form.findViewById(R.id.button1).performClick();
	}

	static <T extends Activity> T open(Class<T> c) {
		// setup drives the activity to resumed, and the short idle lets posted work run.
		T activity = Robolectric.buildActivity(c).setup().get();
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		return activity;
	}

	/** The list a screen put into the layout, once it is there. */
	static ListView list(Activity activity, int layout) throws Exception {
		LinearLayout parent = (LinearLayout) activity.findViewById(layout);
		// The screen adds its list only after a reply arrives, so this waits for the first child.
		await(() -> parent.getChildCount() > 0);
		return (ListView) parent.getChildAt(0);
	}

	/** The server tab's categories, then the templates of the first one. */
	static ListView serverTemplates(TempleteActivity templetes) throws Exception {
		// logincontent switches to the server tab, and the click on the first category loads its
		// templates.
		templetes.findViewById(R.id.logincontent).performClick();
		ListView categories = list(templetes, R.id.templetecategory);
		categories.performItemClick(null, 0, 0);
		return list(templetes, R.id.templetelist);
	}

	@Test
	public void registerThenLogInRefusingTakenNameAndWrongPasswordThenLogOut() throws Exception {
		// Registers the same name twice: the first attempt finishes the screen and the second is
		// refused.
		RegisterActvity register = open(RegisterActvity.class);
		type(register, R.id.userregister_content, "ann", "secret", "secret");
		await(register::isFinishing);
		assertEquals(LabelSaveHistoryTest.getString(R.string.user_register_success), ShadowToast.getTextOfLatestToast());
		type(open(RegisterActvity.class), R.id.userregister_content, "ann", "other", "other");
		awaitToast(R.string.user_register_fail2);

		LoginActvity login = open(LoginActvity.class);
		// A wrong password keeps the login screen open; the right one finishes it and stores the
		// UserID.
		type(login, R.id.userlogin_content, "ann", "other");
		awaitToast(R.string.user_login_fail3);
		assertFalse(login.isFinishing());
		type(login, R.id.userlogin_content, "ann", "secret");
		await(login::isFinishing);
		assertEquals("ann", login.getSharedPreferences("UserInfo", 0).getString("UserID", null));

		TempleteActivity templetes = open(TempleteActivity.class);
		TextView user = (TextView) templetes.findViewById(R.id.yunheadertoolselectbluetooth);
		assertTrue(user.getText().toString().contains("ann"));
		// Tapping the user name asks to log out. The negative button is the one that logs out,
		// clearing UserID and showing the login entry again.
		user.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("", login.getSharedPreferences("UserInfo", 0).getString("UserID", null));
		assertEquals(View.VISIBLE, templetes.findViewById(R.id.user_login).getVisibility());
	}

	@Test
	public void passwordIsSentTrimmedInTheBodyNotTheAddress() throws Exception {
		// A copy-on-write list, because the server's handler thread adds to it while the test
		// thread reads.
		List<String> seen = new CopyOnWriteArrayList<String>();
		HttpServer recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		recorder.createContext("/", exchange -> {
			seen.add(exchange.getRequestURI().getRawQuery() + " " + new String(exchange.getRequestBody().readAllBytes()));
			// 11 is the length of {"error":1}, a reply that makes both register and login fail.
			exchange.sendResponseHeaders(200, 11);
			exchange.getResponseBody().write("{\"error\":1}".getBytes());
			exchange.close();
		});
		recorder.start();
		// Points the requests straight at the recorder, bypassing the address read at start.
		utility.serverAddr = "http://127.0.0.1:" + recorder.getAddress().getPort() + "/api";
		type(open(RegisterActvity.class), R.id.userregister_content, "ann", " secret ", " secret ");
		awaitToast(R.string.user_register_fail);
		type(open(LoginActvity.class), R.id.userlogin_content, "ann", " secret ");
		awaitToast(R.string.user_login_fail);
		recorder.stop(0);
		// Each entry is the raw query plus the body: uid goes in the address, and pwd only in the
		// body with its surrounding spaces trimmed.
		assertEquals("[action=register&uid=ann pwd=secret, action=login&uid=ann pwd=secret]", seen.toString());
	}

	@Test
	public void sharedLabelIsListedUnderItsUserPreviewedAndDeleted() throws Exception {
		// Creates the server account for the test user before sharing.
		Files.write(new File(data, "users.properties").toPath(), "ann=pw\n".getBytes());
		// The name holds an & to check that it survives the listing, preview and delete URLs.
		String lid = LabelSaveHistoryTest.save(LabelSaveHistoryTest.labelOfEveryKind(), "tea&co").getStringExtra("lid");
		logIn("ann");
		HistoryActivty history = open(HistoryActivty.class);
		history.findViewById(R.id.logincontent).performClick();
		ListView labels = (ListView) ((LinearLayout) history.findViewById(R.id.scontentlist)).getChildAt(0);
		// Measured and laid out by hand so the list has child views to click.
		labels.measure(0, 0);
		labels.layout(0, 0, 320, 2000);
		// With nothing checked, the right button shows no dialog. After the first label's box is
		// checked, it shares that label and the toast names the file.
		history.findViewById(R.id.right).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		labels.getChildAt(0).findViewById(R.id.imageView1).performClick();
		history.findViewById(R.id.right).performClick();
		await(() -> "tea&co.xlsd,shared".equals(ShadowToast.getTextOfLatestToast()));

		TempleteActivity templetes = open(TempleteActivity.class);
		ListView templates = serverTemplates(templetes);
		// The first category carries the same folder name the delete check uses below, and it
		// lists exactly the one file.
		assertEquals("\u5206\u4eab", ((Map<?, ?>) list(templetes, R.id.templetecategory).getAdapter().getItem(0)).get("category"));
		assertEquals(1, templates.getAdapter().getCount());
		View row = templates.getAdapter().getView(0, null, templates);
		assertEquals("tea&co.xlsd", ((TextView) row.findViewById(R.id.textView2)).getText().toString());
		templates.performItemClick(row, 0, 0);

		Dialog preview = ShadowDialog.getLatestDialog();
		ImageView image = (ImageView) preview.findViewById(R.id.imageviewdialog_image);
		await(() -> image.getDrawable() != null);
		String png = MainActivity.contentPathString + "/BrabeViaPrinter/labels/" + lid + ".png";
		// The preview, taken from the last line of the .xlsd, matches the PNG saved with the label
		// pixel for pixel.
		assertTrue(BitmapFactory.decodeFile(png).sameAs(((BitmapDrawable) image.getDrawable()).getBitmap()));

		preview.findViewById(R.id.imageviewdialog_delete).performClick();
		// Confirming the delete reloads the list to empty and removes the file from the user's
		// folder on the server.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> list(templetes, R.id.templetelist).getAdapter().getCount() == 0);
		assertFalse(new File(data, "Templete/\u5206\u4eab/ann/tea&co.xlsd").exists());
	}

	@Test
	public void sharedTemplateDownloadedFromItsPreviewOpensInTheEditor() throws Exception {
		label lb = LabelSaveHistoryTest.labelOfEveryKind();
		String lid = LabelSaveHistoryTest.save(lb, "crate").getStringExtra("lid");
		// The label's .xlsd is placed straight into the server's category/user folder, skipping
		// the share step.
		File served = new File(data, "Templete/\u5206\u4eab/ann/crate.xlsd");
		served.getParentFile().mkdirs();
		Files.copy(label.labelToXlsd(label.getLabelById(lid)).toPath(), served.toPath());
		logIn("ann");

		TempleteActivity templetes = open(TempleteActivity.class);
		ListView templates = serverTemplates(templetes);
		templates.performItemClick(templates.getAdapter().getView(0, null, templates), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.imageviewdialog_down).performClick();
		// The download lands under templetes in a folder named category_user. It must match the
		// served file byte for byte, and the server list shows nothing afterwards.
		File local = new File(MainActivity.contentPathString + "/BrabeViaPrinter/templetes/\u5206\u4eab_ann/crate.xlsd");
		await(local::exists);
		assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(local.toPath()));
		assertEquals(0, list(templetes, R.id.templetelist).getAdapter().getCount());

		// registercontent switches to the local tab, whose first category holds the downloaded
		// file; imageView2 opens it.
		templetes.findViewById(R.id.registercontent).performClick();
		ListView categories = list(templetes, R.id.localcontentlist);
		View category = categories.getAdapter().getView(0, null, categories);
		ListView files = (ListView) ((LinearLayout) category.findViewById(R.id.ctempletelist)).getChildAt(0);
		files.getAdapter().getView(0, null, files).findViewById(R.id.imageView2).performClick();

		Intent editor = shadowOf(templetes).getNextStartedActivity();
		assertEquals(LabelActvity.class.getName(), editor.getComponent().getClassName());
		assertEquals("edit", editor.getStringExtra("action"));
		// A template opens as a new label: no id, so saving it makes one.
		assertEquals("", editor.getStringExtra("lid"));
		assertEquals("crate", editor.getStringExtra("lname"));
		assertEquals("", editor.getStringExtra("xpath"));
		// The editor's label has the same elements with the same content, in the same order.
		assertEquals(lb.Elements.size(), MainActivity.currentLabel.lb.Elements.size());
		for (int i = 0; i < lb.Elements.size(); i++)
			assertEquals(lb.Elements.get(i)._content, MainActivity.currentLabel.lb.Elements.get(i)._content);
	}

	@Test
	public void serverFontIsListedDownloadedAndPickedForAText() throws Exception {
		// Needs this system font file on the test machine; the server serves a copy from its font
		// folder.
		File ttf = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
		new File(data, "font").mkdirs();
		Files.copy(ttf.toPath(), new File(data, "font/DejaVuSans.ttf").toPath());

		FontActivity fonts = open(FontActivity.class);
		fonts.findViewById(R.id.logincontent).performClick();
		ListView server = list(fonts, R.id.fontcategorylist);
		assertEquals(1, server.getAdapter().getCount());
		View row = server.getAdapter().getView(0, null, server);
		TextView progress = (TextView) row.findViewById(R.id.textView2);
		row.findViewById(R.id.imageView2).performClick();
		// The downloaded font leaves the server list, which reloads to empty.
		await(() -> list(fonts, R.id.fontcategorylist).getAdapter().getCount() == 0);
		File font = new File(MainActivity.contentPathString + "/BrabeViaPrinter/fonts/DejaVuSans.ttf");
		assertEquals(ttf.length(), font.length());
		// The row's progress text ends as bytes/total ( percent ).
		assertEquals(ttf.length() + "/" + ttf.length() + " ( 100% )", progress.getText().toString());

		label lb = new label("", 60, 40);
		txtelement text = new txtelement("Price 12", 5, 5, 200, 40, 0, 1, lb.scale);
		text.id = "t";
		lb.AddElement("t", text);
		MainActivity.currentLabel.lb = lb;
		// The input screen edits element t. Its font button starts FontActivity for a result, and
		// the local font picked there is fed back as that result.
		LabelInputActivity input = Robolectric.buildActivity(LabelInputActivity.class, new Intent().putExtra("id", "t")).setup().get();
		input.findViewById(R.id.fontselect).performClick();
		Intent pick = shadowOf(input).getNextStartedActivity();
		FontActivity picker = Robolectric.buildActivity(FontActivity.class, pick).setup().get();
		ListView local = list(picker, R.id.scontentlist);
		local.performItemClick(local.getAdapter().getView(0, null, local), 0, 0);
		shadowOf(input).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		// The result sets the font's file name on the text element.
		assertEquals("DejaVuSans.ttf", text.familyName);
	}

	@Test
	public void newerVersionIsOfferedAndDownloaded() throws Exception {
		File update = new File(data, "update");
		update.mkdirs();
		Files.write(new File(update, "BrabeViaPrinter_1.0.apk").toPath(), new byte[] { 1 });
		// With only version 1.0 on the server, the user-asked check reports no newer version, so
		// 1.0 does not compare as newer than appVersion.
		utility.CheckVersion(main, true);
		awaitToast(R.string.check_version_fail);

		byte[] apk = new byte[300000];
		new Random(7).nextBytes(apk);
		// 1.10 compares as newer because the parts are compared as numbers, so 1.10 ranks above
		// 1.9. The 300000 seeded random bytes must arrive unchanged.
		Files.write(new File(update, "BrabeViaPrinter_1.10.apk").toPath(), apk);
		utility.CheckVersion(main, true);
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.newvierisontip) != null);
		Dialog offer = ShadowDialog.getLatestDialog();
		// Clears earlier starts so that the next started activity is the installer from this
		// download.
		shadowOf(main).clearNextStartedActivities();
		offer.findViewById(R.id.button1).performClick();
		await(() -> shadowOf(main).peekNextStartedActivity() != null);

		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The download is saved as BrabeViaPrinter.apk and opened with the package-archive type,
		// and the dialog shows 100%.
		assertArrayEquals(apk, Files.readAllBytes(new File(MainActivity.contentPathString + "/BrabeViaPrinter/BrabeViaPrinter.apk").toPath()));
		assertEquals("100%", ((TextView) offer.findViewById(R.id.textView3)).getText().toString());
	}
}
