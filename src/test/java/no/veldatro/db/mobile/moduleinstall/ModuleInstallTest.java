/*
 * Checks the module password screen and the module download screen under Robolectric, with a local
 * ModuleMirror serving the URLs in the static BibleConfig.mirrorUrls. setUp points mirrors 0 and 2
 * at a missing folder and mirror 1 at the served ssm folder. tearDown restores the saved URLs,
 * because every test shares the array. archive(), zip() and bible() build the files the installer
 * reads, and await() runs the download task to its end.
 */
package no.veldatro.db.mobile.moduleinstall;

import static app.TestModules.GEN_1_1;
import static app.TestModules.JOH_1_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import app.AppHost;
import app.TestModules;
import app.bible.settings.ModuleSetting;
import app.dict.format.Cursor;
import app.dict.format.ModuleWriter;
import app.module.index.ModuleIndexer;
import app.module.index.ModuleRecord;
import app.pool.PoolManager;
import app.scan.ExceptionLog;
import app.storage.BibleConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ModuleMirror;

@RunWith(RobolectricTestRunner.class)
public class ModuleInstallTest {
	/**
	 * The copy is taken when the test instance is made, so tearDown can put back the URLs that
	 * each test overwrites in place.
	 */
	final String[] mirrors = BibleConfig.mirrorUrls.clone();
	File served;
	ModuleMirror mirror;

	@Before
	public void setUp() throws IOException {
		TestModules.write(TestModules.folder());
		ExceptionLog.recentExceptions.clear();
		served = Files.createTempDirectory("mirror").toFile();
		new File(served, "ssm").mkdir();
		mirror = new ModuleMirror(served, 0);
		// Nothing exists under gone/, so the mirror answers 404 there and only the second URL can
		// deliver a module.
		BibleConfig.mirrorUrls[0] = mirror.url() + "gone/";
		BibleConfig.mirrorUrls[1] = mirror.url() + "ssm/";
		BibleConfig.mirrorUrls[2] = mirror.url() + "gone/";
	}

	@After
	public void tearDown() {
		mirror.stop();
		System.arraycopy(mirrors, 0, BibleConfig.mirrorUrls, 0, mirrors.length);
	}

	/**
	 * A module archive as ArchiveExtractor reads it: header (length, key seed, name check, header
	 * check, title), then per file an entry head and its bytes in "*K" chunks of 1022, each byte
	 * XORed with the byte stored before it.
	 */
	static File archive(File file, boolean validHeader, File... members) throws IOException {
		int seed = 0x3700, nameCheck = 0;
		String name = file.getName().toUpperCase();
		for (int i = 0; i < name.length(); i++) {
			// Characters at index 1, 4, 7 and so on count half (shifted right once), the others in
			// full; for ABC that is 65 + 33 + 67 = 165.
			nameCheck += i % 3 == 1 ? name.charAt(i) >> 1 : name.charAt(i);
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (File member : members) {
			byte[] n = member.getName().getBytes(StandardCharsets.ISO_8859_1), data = Files.readAllBytes(member.toPath());
			// The entry head is 14 bytes plus the name: five shorts, the name, then the data
			// length as an int, all little-endian. The buffer size has to match these puts
			// exactly, because array() writes the whole backing array.
			body.write(le(14 + n.length).putShort((short) 0xFFFF).putShort((short) 0).putShort((short) (44 << 9 | 1 << 5 | 1))
					.putShort((short) 0x4FAE).putShort((short) n.length).put(n).putInt(data.length).array());
			// The key starts anew for each member but runs on across that member's chunks. Each
			// written byte is therefore its plain byte XORed with the previous written byte, and
			// the first with the starting key.
			int key = (seed >> 8) ^ 0xAA;
			// A member of 2500 bytes gives chunks of 1022, 1022 and 456, each led by *K, so 2506
			// bytes go to the body.
			for (int at = 0; at < data.length; at += 1022) {
				ByteArrayOutputStream chunk = new ByteArrayOutputStream();
				chunk.write('*');
				chunk.write('K');
				chunk.write(data, at, Math.min(1022, data.length - at));
				for (byte b : chunk.toByteArray()) {
					key ^= b & 0xff;
					body.write(key);
				}
			}
		}
		byte[] title = "Test".getBytes(StandardCharsets.ISO_8859_1);
		// Length counts the 18-byte header, the title and the body, kept to 15 bits, so a total
		// past 32767 wraps around.
		int length = (18 + title.length + body.size()) & 0x7FFF;
		// The check combines the name check, the seed and the length. An invalid header gets check
		// + 1, so that archive is built the same way except for a header check that is off by one.
		int check = 0x7FFF & ((nameCheck ^ 68 ^ 0xFF) + seed + length);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(le(18).putInt(0).putShort((short) length).putShort((short) seed).putShort((short) nameCheck)
					.putShort((short) (validHeader ? check : check + 1)).putInt(0).putShort((short) title.length).array());
			out.write(title);
			body.writeTo(out);
		}
		return file;
	}

	static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** The zip a mirror serves: one entry, the file. */
	static void zip(File zip, File file) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.setLevel(0);
			out.putNextEntry(new ZipEntry(file.getName()));
			out.write(Files.readAllBytes(file.toPath()));
		}
	}

	static File bible(File dir, String name, int verse, String text) throws IOException {
		return new ModuleWriter(name).bible(new File(dir, name), Map.of(verse, text));
	}

	static void await(ModuleDownloadActivity activity) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// Idling the main looper lets the task's main-thread callbacks run, and the short sleep
		// gives its background thread time. After 20 seconds the loop gives up, and the assertion
		// below fails.
		while (activity.downloader.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(AsyncTask.Status.FINISHED, activity.downloader.getStatus());
	}

	@Test
	public void theGateRefusesACodeAfterItsPause() {
		// Clears any username another test left in the static setting, so the null checked at the
		// end comes from this screen alone.
		ModuleSetting.MODULS_USERNAME.value = null;
		for (String action : new String[] { "com.example.db.mobile.intent.action.MODULE_PASSWORD",
				"no.veldatro.db.mobile.intent.action.MODULE_PASSWORD" }) {
			assertEquals(ModulePasswordInputActivity.class.getName(), RuntimeEnvironment.getApplication()
					.getPackageManager().resolveActivity(new Intent(action), 0).activityInfo.name);
		}
		ModulePasswordInputActivity activity = Robolectric.buildActivity(ModulePasswordInputActivity.class,
				new Intent("no.veldatro.db.mobile.intent.action.MODULE_PASSWORD")).setup().get();
		activity.usernameField.setText("Test User");
		activity.passwordField.setText("9ABC-4567-8WXY-ZEFG");
		assertEquals(View.GONE, activity.errorView.getVisibility());
		long start = System.currentTimeMillis();
		activity.findViewById(R.id.modulsLogin).performClick();
		// performClick returns only after at least five seconds, and only then is the refusal
		// shown.
		assertTrue(System.currentTimeMillis() - start >= 5000);
		assertEquals(View.VISIBLE, activity.errorView.getVisibility());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(ModuleSetting.MODULS_USERNAME.value);
		assertFalse(activity.getSharedPreferences("MBConfig", 0).contains("modules.username"));
		activity.findViewById(R.id.modulsCancel).performClick();
		assertTrue(activity.isFinishing());
	}

	/**
	 * Started from the main screen: one module (with a file named without a dot) from the second
	 * mirror after the first serves a zip that doesn't unpack, one from the copy already in the
	 * module folder, two on no mirror; Close makes the new ones readable.
	 */
	@Test
	public void installsFromTheMirrorsAndTheFolderAndCloseReindexes() throws Exception {
		File work = Files.createTempDirectory("modules").toFile();
		new File(served, "bad").mkdir();
		// Mirror 0 serves 2000 zero bytes under the expected zip name. The download succeeds but
		// unpacking fails, and the console then shows a second download, from mirror 1.
		Files.write(new File(served, "bad/nsambib6.zip").toPath(), new byte[2000]);
		BibleConfig.mirrorUrls[0] = mirror.url() + "bad/";
		Files.write(new File(work, "LESMEG").toPath(), "Les meg".getBytes(StandardCharsets.ISO_8859_1));
		zip(new File(served, "ssm/nsambib6.zip"), archive(new File(work, "NSAMBIB6.ARC"), true,
				bible(work, "NSAMBIB6.DAT", GEN_1_1, "Algus"), new File(work, "LESMEG")));
		// An archive already in the module folder is installed from there, with no download.
		archive(new File(TestModules.folder(), "GRESKNTO.ARC"), true, bible(work, "GRESKNTO.DAT", JOH_1_1, "En arkhe"));
		TestModules.reset();
		AppHost host = AppHost.launch(AppHost.launcher());
		ModuleSetting.MODULS_USERNAME.value = "Test User";
		ModuleSetting.MODULS_PASSWORD.value = "CODE-1234";
		host.main().startActivity(new Intent(host.main(), ModuleDownloadActivity.class));
		host.follow();
		ModuleDownloadActivity activity = (ModuleDownloadActivity) host.top();
		await(activity);
		assertEquals(activity.getString(R.string.modulsInstallResult2), activity.resultText.getText().toString());
		assertEquals(Color.RED, activity.resultText.getCurrentTextColor());
		assertEquals(1000, activity.overallProgress.getProgress());
		assertEquals("Modul 3 av 4 | Ingen modul under arbeid | Ferdig", activity.counterText.getText() + " | "
				+ activity.currentItemText.getText() + " | " + activity.statusText.getText());
		// Each module tries the mirrors in turn. Modules that no mirror has get three unanswered
		// mirrors and then the no-working-mirror line. Samisk bibel gets the failed install from
		// mirror 0 before the one from mirror 1.
		assertEquals(String.join("\n", "Et speil svarte ikke: Bibelen 1978", "Et speil svarte ikke: Bibelen 1978",
				"Et speil svarte ikke: Bibelen 1978", "Fant ikke noe speil som virker: Bibelen 1978",
				"Lastet ned: Samisk bibel", "Installasjonen mislyktes: Samisk bibel", "Lastet ned: Samisk bibel",
				"Installert: Samisk bibel",
				"Finnes allerede på enheten: Gresk grunntekst, Det nye testamente",
				"Installert: Gresk grunntekst, Det nye testamente", "Et speil svarte ikke: Kryssreferanser",
				"Et speil svarte ikke: Kryssreferanser", "Et speil svarte ikke: Kryssreferanser",
				"Fant ikke noe speil som virker: Kryssreferanser", "Installasjonen er ferdig.", "Installert:",
				" * Samisk bibel", " * Gresk grunntekst, Det nye testamente", "Ikke installert:", " * Bibelen 1978",
				" * Kryssreferanser"), activity.consoleText.getText().toString());
		byte[] brand = new byte[14];
		// The installed module is expected to hold the user name, upper-cased, at offset 1696, and
		// the code at the start of the line at offset 1760.
		try (RandomAccessFile f = new RandomAccessFile(new File(TestModules.folder(), "NSAMBIB6.DAT"), "r")) {
			f.seek(1696);
			f.readFully(brand, 0, 14);
			f.seek(1760);
			assertEquals("CODE-1234", f.readLine().substring(0, 9));
		}
		assertEquals("\0;!$TEST USER\0", new String(brand, StandardCharsets.ISO_8859_1));
		assertEquals("Les meg", Files.readString(new File(TestModules.folder(), "LESMEG").toPath()));
		// The index is not rebuilt until Close, so the new module is not found yet.
		assertNull(ModuleIndexer.getBibleSet().findByName("NSAMBIB6.DAT"));
		activity.findViewById(R.id.modulsClose).performClick();
		host.follow();
		ModuleRecord installed = ModuleIndexer.getBibleSet().findByName("NSAMBIB6.DAT");
		// Reading the one verse back through the pool shows that the installed file opens as a
		// readable module.
		Cursor verse = PoolManager.openReader(installed).createView();
		verse.seek(GEN_1_1);
		assertEquals("Algus", verse.getText());
		assertNotNull(ModuleIndexer.getBibleSet().findByName("GRESKNTO.DAT"));
		assertEquals("DNB78BOK.DAT", host.main().bibleView.documentModel.module.getUpperFileName());
	}

	/** A zip that doesn't unpack and an archive whose header check fails: both failed, nothing made. */
	@Test
	public void corruptArchivesAreReportedAsFailed() throws Exception {
		// The only answering mirror serves 2000 zero bytes as the zip, and mirrors 0 and 2 answer
		// 404, so the downloadable module cannot be installed.
		Files.write(new File(served, "ssm/nsambib6.zip").toPath(), new byte[2000]);
		File work = Files.createTempDirectory("modules").toFile();
		archive(new File(TestModules.folder(), "GRESKNTO.ARC"), false, bible(work, "GRESKNTO.DAT", JOH_1_1, "En arkhe"));
		TestModules.index();
		ModuleDownloadActivity activity = Robolectric.buildActivity(ModuleDownloadActivity.class).setup().get();
		await(activity);
		// All four modules end in the failed list: the two that no mirror has, the one whose zip
		// does not unpack, and the archive with the bad header check.
		assertEquals(4, activity.downloader.progress.failed.size());
		assertEquals(activity.getString(R.string.modulsInstallResult3), activity.resultText.getText().toString());
		assertEquals(Color.RED, activity.resultText.getCurrentTextColor());
		String console = activity.consoleText.getText().toString();
		assertTrue(console, console.contains("Lastet ned: Samisk bibel\nInstallasjonen mislyktes: Samisk bibel\n"));
		assertTrue(console, console.contains("Installasjonen mislyktes: Gresk grunntekst"));
		// No partial files remain: neither the archive from the failed unzip nor the module the
		// bad archive would have produced.
		assertFalse(new File(TestModules.folder(), "NSAMBIB6.ARC").exists());
		assertFalse(new File(TestModules.folder(), "GRESKNTO.DAT").exists());
		// the archive's own error only, not a missing file after the failed unzip
		assertEquals(1, ExceptionLog.recentExceptions.size());
		assertTrue(String.valueOf(ExceptionLog.recentExceptions.get(0)).contains(" 4: "));
	}
}
